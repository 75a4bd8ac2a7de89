package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保持国家级次下级次唯一
 * 行政区划级次保存 添加校验
 * 同一国家下行政级次数据不允许重复
 */
public class AdminDivisionLevelPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(AdminDivisionLevelPlugin.class);
    // The locks taken below, held through the save and released in endOperationTransaction.
    private final List<DLock> locks = new ArrayList<>();

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> successObjs = new ArrayList<>();
        String lockKey = "bos/adminDivisionLevel/save";
        for (DynamicObject dataEntity : e.getDataEntities()) {
            int newLevel = (int) dataEntity.get("level");
            DynamicObject country = (DynamicObject) dataEntity.get("country");
            Long countryId = (Long) country.getPkValue();
            // One lock per country and level. For example, country 100 and level 3 give
            // "bos/adminDivisionLevel/save100_3".
            lockKey = "bos/adminDivisionLevel/save" + countryId + "_" + newLevel;
            DLock lock = DLock.create(lockKey);
            locks.add(lock);
            //尝试加锁
            try {
                // Another holder has this country and level, or another record has stored it: the
                // exception is logged below and fails the whole save.
                if (!lock.tryLock() || QueryServiceHelper.exists("bd_admindivisionlevel", new QFilter[] {new QFilter("country", "=", countryId)
                        .and("level", "=", newLevel).and("id", "!=", dataEntity.getPkValue())})) {
                    throw new KDBizException(new ErrorCode("Sample_BeginOperationTransaction_AddErrorInfo",
                            ResManager.loadKDString("行政级次已存在。", "AdminDivisionLevelPlugin_0", "bos-i18nbd-formplugin", new Object[0])));
                }
                successObjs.add(dataEntity);
            } catch (Exception e1) {
                logger.info("新增行政区划异常:" + e1.getMessage());
                //释放锁
                locks.forEach(DLock::unlock);
                throw e1;
            }
        }
        // Only entities that obtained their lock go on to be saved.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //释放锁: the save is done
        locks.forEach(DLock::unlock);
    }
}
