/*
 * Prepares and guards the form for an administrative division level. When the form opens with a
 * country id, it fills in the country and proposes the next free level from that country's saved
 * levels. Before a save, it cancels when the country is missing, when another record of the same
 * country already has this level, or when the lock for that country and level cannot be taken.
 * Closing the form refreshes the parent list. The form model's country and level fields are the
 * state these handlers share.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminDivisionLevelEditPagePlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log logger = LogFactory.getLog(AdminDivisionLevelEditPagePlugin.class);//日志

    private static final String COUNTRY = "country";

    @Override
    public void initialize()
    {
        super.initialize();
    }
    private static final String LEVEL = "LEVEL";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The id arrives as a text custom parameter; when it is missing or empty, neither country
        // nor level is filled in.
        String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
        if (id==null||"".equals(id)) {return;}
        Long countryId=Long.valueOf(id);
        this.getModel().setValue(COUNTRY, countryId);
        // Loads only the level field of every level record for this country.
        DynamicObject[] dos = BusinessDataServiceHelper.load("bd_admindivisionlevel", "LEVEL",
                new QFilter[] { new QFilter(COUNTRY, "=", countryId) });

        List<Integer> levels = new ArrayList<>(dos.length);
        for (DynamicObject dynamicObject : dos) {
            levels.add((Integer) dynamicObject.get(LEVEL));
        }
        // The HashSet drops duplicates, so count is the number of distinct levels. For example,
        // {1,1,2} becomes {1,2}: count is 2 and max is 2, so 3 is proposed.
        levels = new ArrayList<>(new HashSet<>(levels));
        int count = levels.size();
        // The country has no levels yet, so numbering starts at 1.
        if (count <= 0){
            this.getModel().setValue(LEVEL, 1);
            return;
        }
        // levels 1..count are all taken: propose the next one
        if (Collections.max(levels) == count){
            this.getModel().setValue(LEVEL, count+1);
            return;
        }
        // otherwise propose the first gap in the sorted levels
        levels = levels.stream().sorted().collect(Collectors.toList());
        // Example {1,2,4}: count is 3 but max is 4; in sorted order 2 and 4 differ by 2, so 3 is
        // proposed.
        for (int i = 0;i<levels.size()-1;i++){
            if (levels.get(i+1) - levels.get(i) > 1){
                this.getModel().setValue(LEVEL, levels.get(i)+1);
                return;
            }
        }
        // Fallback when no adjacent pair differs by more than one.
        this.getModel().setValue(LEVEL, 1);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        // 刷新父页面
        this.getView().getParentView().updateView("billlistap");
        this.getView().sendFormAction(this.getView().getParentView());
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String KEY_OPKEY="save";

        // Only the save operation is checked; every other operation passes through untouched.
        FormOperate formOperate = (FormOperate) args.getSource();
        if(StringUtils.equals(KEY_OPKEY, formOperate.getOperateKey())) {
            String errorMSG=ResManager.loadKDString("行政级次已存在。","AdminDivisionLevelEditPagePlugin_0","bos-i18nbd-formplugin");
            // The unboxing cast to int throws if the level field is null.
            int newLevel = (int) this.getModel().getValue("level");
            DynamicObject country = (DynamicObject)this.getModel().getValue(COUNTRY);
            // Without a country there is nothing to check against: the save stops with a message.
            if (country == null) {
                String countryMSG = ResManager.loadKDString("请填写“国家/地区”。","AdminDivisionLevelEditPagePlugin_2","bos-i18nbd-formplugin");
                args.setCancel(true);
                args.setCancelMessage(countryMSG);
                this.getView().showErrorNotification(countryMSG);
                return;
            }
            // Assumes the country's primary key is a Long.
            Long countryId = (Long) country.getPkValue();
            Object id = this.getModel().getValue("id");
            QFilter qFilter = new QFilter(COUNTRY, "=",countryId);
            qFilter.and(new QFilter("level", "=", newLevel));
            // For a record that is already saved, its own id is excluded, so saving it again
            // unchanged is not reported as a duplicate. A new record has a null id and matches
            // every record of that country and level.
            if (null!=id) {
                qFilter.and("id", "!=", id);
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_admindivisionlevel", "id", new QFilter[] {qFilter});
            if(dynamicObjects.length>0) {
                args.setCancel(true);
                args.setCancelMessage(errorMSG);
                this.getView().showErrorNotification(errorMSG);
                return;
            }
            // The key appends the country id and level as text, so saves of the same pair contend
            // for one lock. The finally block releases it when this check ends; the save
            // operation (AdminDivisionLevelPlugin) takes the same key again and holds it through
            // the save.
            String lockKey = "bos/adminDivisionLevel/save" + countryId + "_" + newLevel;
            DLock lock = DLock.create(lockKey);
            try{
                // tryLock returns at once instead of waiting; if the key is held elsewhere, the
                // save is cancelled with the same duplicate message.
                if (!lock.tryLock()) {
                    logger.info("===========新增失败，行政区划级次已存在===========");
                    args.cancel = true;
                    args.setCancel(true);
                    args.setCancelMessage(errorMSG);
                    this.getView().showErrorNotification(errorMSG);
                }
            }catch(Exception ex) {
                args.cancel = true;
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("行政区划新增异常，请联系管理员。","AdminDivisionLevelEditPagePlugin_1","bos-i18nbd-formplugin"));
                this.getView().showErrorNotification(ResManager.loadKDString("行政区划新增异常，请联系管理员。","AdminDivisionLevelEditPagePlugin_1","bos-i18nbd-formplugin"));
            }finally {
                lock.unlock();
            }

        }

    }

}
