/*
 * Guards the country edit form. When a record opens in edit status and CountryService reports it
 * as a system record, the system fields are disabled. Before a save, a form opened as a copy first
 * resets issystem to '0'. Then a chain of checks runs on the name in the current language:
 * existsName stops the chain when no country has that name, checkEdit handles edit status by
 * looking for another enabled country with it, and checkName handles every other status by looking
 * for any enabled country with it. A duplicate cancels the save and shows an error.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 国家编辑页面插件
 *
 *   功能描述:校验名称是否已存在
 */
public class CountryEditPagePlugin extends AbstractFormPlugin {

    private static final String OPT_EDIT = "EDIT";
    private static final String IS_SYSTEM = "issystem";
    private static final String IS_TRUE = "true";
    private static final String IS_COPY = "iscopy";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Only records opened for editing are locked; new or copied forms keep the system fields
        // editable.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            String countryId = getModel().getDataEntity().getPkValue().toString();
            CountryService service = new CountryService();
            if (service.isSystemFromId(countryId)) {
                // 禁用系统字段编辑
                getView().setEnable(Boolean.FALSE, CountryConst.COUNTRY_SYSTEM_FIELD);
            }
        }
    }

    /**
     * 在提交前校验名称是否已存在
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if (CountryConst.SAVE.equals(operateKey)) {
                // 如果是复制操作，单据保存时将系统字段标识的值置为0
                Object iscopy = this.getView().getFormShowParameter().getCustomParam(IS_COPY);
                // The custom parameter is compared by its text, so both Boolean true and the
                // string "true" count as a copy.
                if (iscopy != null && iscopy.toString().equals(IS_TRUE)) {
                    // Set before the checks so the copied record is saved as non-system even
                    // though its field values came from a system record.
                    this.getModel().setValue(IS_SYSTEM, Character.valueOf('0'));
                }
                handleBeforeSave(args);
            }
        }
    }

    private void handleBeforeSave(BeforeDoOperationEventArgs args) {
        Object name = getModel().getValue(CountryConst.NAME);
        // A name that is not a multilingual value skips all duplicate checks and the save
        // proceeds.
        if (!(name instanceof OrmLocaleValue)) {
            return;
        }
        String localeName = currentName((OrmLocaleValue)name);
        if (!existsName(args, localeName)) {
            return;
        }
        if (!checkEdit(args, localeName)) {
            return;
        }
        checkName(args, localeName);
    }

    private String currentName(OrmLocaleValue localeValue) {
        // The current locale's text is the key into the multilingual name, so only the name in the
        // user's language is checked.
        String language = Lang.get().getLocale().toString();
        return localeValue.getItem(language);
    }

    private Boolean existsName(BeforeDoOperationEventArgs args, String name) {
        QFilter langNameF = new QFilter(CountryConst.NAME, QCP.equals, name);
        DynamicObject[] load = BusinessDataServiceHelper.load(CountryConst.COUNTRY_ENTITY,
                CountryConst.ENABLE, new QFilter[] {langNameF});
        // No country of any enable state has this name, so there is no conflict: the base handler
        // runs and false ends the chain.
        if (load == null || load.length == 0) {
            super.beforeDoOperation(args);
            return false;
        }
        return true;
    }

    private Boolean checkEdit(BeforeDoOperationEventArgs args, String name) {
        Object pkid = getModel().getValue(CountryConst.ID);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OPT_EDIT.equals(status.toString())) {
            DynamicObject single = BusinessDataServiceHelper.loadSingle(pkid, CountryConst.COUNTRY_ENTITY);
            String enable = single.getString(CountryConst.ENABLE);
            // The stored record, not the form value, decides: when it is not enabled ("1"), its
            // name may repeat an enabled one and the check ends.
            if (!"1".equals(enable)) {
                super.beforeDoOperation(args);
                return false;
            }
            QFilter nameF = new QFilter(CountryConst.NAME, QCP.equals, name);
            // Excludes the record being saved, so keeping its own unchanged name is not a
            // duplicate.
            QFilter idF = new QFilter(CountryConst.ID, QCP.not_equals, pkid);
            QFilter enableF = new QFilter(CountryConst.ENABLE, QCP.equals, '1');
            DynamicObject[] load = BusinessDataServiceHelper.load(CountryConst.COUNTRY_ENTITY, CountryConst.ENABLE,
                    new QFilter[] {nameF, idF, enableF});
            if (load != null && load.length > 0) {
               getView().showErrorNotification(ResManager.loadKDString("\"名称\"已存在，请修改。", "CountryEditPagePlugin_0", CountryConst.BOS_BD_FORMPLUGIN));
               args.setCancel(true);
               return false;
            }
        }
        return true;
    }

    private void checkName(BeforeDoOperationEventArgs args, String name) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only non-edit statuses reach this query; with no own id to exclude, any enabled country
        // with the name cancels the save.
        if (!OPT_EDIT.equals(status.toString())) {
            QFilter eFilter = new QFilter(CountryConst.ENABLE, QCP.equals, '1');
            QFilter langName = new QFilter(CountryConst.NAME, QCP.equals, name);
            DynamicObject[] load = BusinessDataServiceHelper.load(CountryConst.COUNTRY_ENTITY, CountryConst.ENABLE,
                    new QFilter[] {langName, eFilter});
            if (load != null && load.length > 0) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("\"名称\"已存在，请修改。", "CountryEditPagePlugin_0", CountryConst.BOS_BD_FORMPLUGIN));
            }
        }
    }
}
