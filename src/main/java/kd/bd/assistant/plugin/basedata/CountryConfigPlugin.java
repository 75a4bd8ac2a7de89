/*
 * Edits a single record of the country configuration entity, which holds a grid of country rows.
 * Before the form opens, it switches to edit mode and points at the first stored record, if one
 * exists. The no-op operation is used as the save button: it checks each row for a filled,
 * non-duplicate country, then saves and shows a success tip. After binding and after each such
 * save, the stored rows' country cells are disabled. A row index kept in the page cache lets newly
 * added rows stay editable.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CountryConfigPlugin extends AbstractFormPlugin {
    public static final String BD_COUNTRY_CONFIG = "bd_country_config";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        BaseShowParameter formShowParameter = (BaseShowParameter)e.getFormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        // Only the first loaded record is used. If none exists, the form opens in edit mode with
        // no primary key.
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_COUNTRY_CONFIG, "", null);
        if (load == null || load.length == 0)
        {
            return;
        }
        formShowParameter.setPkId(load[0].getPkValue());

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The save happens here, before the operation runs. Cancelling on a validation failure
        // stops the operation, and with it the locking in afterDoOperation.
        if (source instanceof Donothing) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryentity = (DynamicObjectCollection)dataEntity.get(ENTRY_ENTITY);
            if (!validEntryEntity(entryentity)) {
                args.setCancel(true);
                return;
            }
            SaveServiceHelper.save(new DynamicObject[] {dataEntity});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CountryConfigPlugin_0", "bos-i18nbd-formplugin"));
        }
    }
    /**
     * Stops at the first bad row, showing a one-based row number. Duplicates are found by country
     * number: with rows numbered A, B, A, the third row fails with "A-name: already exists".
     */
    private Boolean validEntryEntity(DynamicObjectCollection entryentity) {
        // 检查 国家编码重复
        Set<String> existNumberSet = new HashSet<>(16);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            DynamicObject country = dynamicObject.getDynamicObject("country");
            if (country == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行国家编码不能为空。", "CountryConfigPlugin_2", "bos-i18nbd-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            String number = country.getString("number");
            String name = country.getLocaleString("name").getLocaleValue();
            if (!existNumberSet.add(number)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 配置已存在。", "CountryConfigPlugin_3", "bos-i18nbd-formplugin"), number + "-" + name));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // The row index is kept in the page cache because afterDoOperation for the new-entry
        // operation reads it again to re-enable that row's country cell.
        getPageCache().put("index", e.getRowDataEntities()[0].getRowIndex() + "");
        this.getView().setEnable(Boolean.TRUE, Integer.parseInt(getPageCache().get("index")),
            new String[] {"country"});
    }

    // 保存后锁定已有行，新增行可编辑
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The grid view is refreshed after locking so the disabled cells show at once.
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();

        if(source instanceof Donothing){
            lockCell();
            this.getView().updateView();
        }
        if (source instanceof NewEntry) {
            this.getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")),
                new String[]{"country"});
        }
    }

    // 加载锁定
    @Override
    public void afterBindData(EventObject e) {
        lockCell();
    }

    /**
     * Reads the saved record again rather than the form's model, so only rows 0 to n-1, where n is
     * the stored entry count, are disabled. Rows added after the last save stay editable.
     */
    private void lockCell() {
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_COUNTRY_CONFIG, ENTRY_ENTITY, null);
        if(load == null || load.length == 0){
            return;
        }
        DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
        for(int i = 0; i < entryentity.size(); i++){
            this.getView().setEnable(Boolean.FALSE,i,new String[]{"country"});
        }
    }
}
