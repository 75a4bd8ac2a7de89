/*
 * After a save transaction ends, collects the primary keys of the saved exchange-rate records
 * whose datasource is not "FX_002" and passes them to CrossRateUtil.handleCrossRate. Any exception
 * there is logged and not rethrown.
 */
package kd.bd.assistant.plugin.basedata.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.CrossRateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 保存操作插件
 */
public class ExRateSaveOP extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(ExRateSaveOP.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        try {
            DynamicObject[] dynamicObjectArray = e.getDataEntities();
            // The primary key is cast straight to Long, so each entity's key must be a Long.
            List<Long> exRatePkList = Arrays.stream(dynamicObjectArray)
                .filter(i -> !"FX_002".equals(i.getString("datasource")))
                .map(i -> (Long)i.getPkValue())
                .collect(Collectors.toList());
            CrossRateUtil.handleCrossRate(exRatePkList);
        } catch (Exception exp) {
            logger.error("保存操作保存交叉汇率失败", exp);
        }

    }
}
