/*
 * List of preset data update logs linked to versions, split by whether the version's source is the
 * country entity. beforeBindData caches the id of the newest log whose restore status is '1'.
 * packageData, on non-country lists, shows and relabels the open-form action only on the row with
 * that id. beforeDoOperation records the selected row and points the open-form operation at the
 * log form for the source, in a new main tab. setFilter keeps country versions and all others in
 * separate lists.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;

/**
 * 预置数据更新版本和预置数据更新日志关联列表插件 <br/>
 */
public class PresetVersionLogListPlugin extends AbstractListPlugin {

    /**
     * Operation key both matched on the operation column item and checked as the operation type.
     */
    private static final String OP_OPEN_FORM = "openform";
    private static final String SHOW_TYPE = "showtype";
    private static final String SOURCE = "source";
    /**
     * Page cache key for the primary key of the first selected row when the open-form operation
     * runs.
     */
    private static final String VERSION_LOG_ID = "versionLogId";
    private static final String FORM = "form";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 缓存最后一次的预置数据更新日志
        String sql = "select fid from t_bd_preset_log where frestorestatus = '1' order by fupdatetime desc";
        String logId = DB.query(DBRoute.basedata, sql, rs -> {
                    if (rs.next()) {
                        return rs.getString("fid");
                    }
                    return null;
                }
        );
        this.getPageCache().put("logId", logId);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        String source = (String) getView().getFormShowParameter().getCustomParam(SOURCE);
        // Country lists keep the operation column exactly as configured.
        if ("bd_country".equals(source)) {
            return;
        }
        String logId = e.getRowData().getString("id");
        String status = e.getRowData().getString("restorestatus");
        // Only operation column cells carry OperationColItem lists; the first item is the one
        // checked for the open-form key.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            @SuppressWarnings("unchecked") List<OperationColItem> items = (List<OperationColItem>) e.getFormatValue();
            OperationColItem item = items.get(0);
            // All three must hold: the open-form action, restore status '1', and the row being the
            // newest such log. The item is only ever made visible here, never hidden.
            if (OP_OPEN_FORM.equals(item.getOperationKey())
                    && "1".equals(status)
                    && logId.equals(this.getPageCache().get("logId"))) {
                item.setVisible(true);
                item.setOperationName(new LocaleString(ResManager.loadKDString("查看细节 / 恢复", "PresetVersionLogListPlugin_0", "bos-i18nbd-formplugin", new Object[0])));
            }
        }
        super.packageData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        FormOperate operate = (FormOperate) args.getSource();
        // With no selection, or with another operation, the parameters are left untouched; only
        // the first selected row is used.
        if (!listSelectedData.isEmpty() && OP_OPEN_FORM.equals(operate.getType())) {
            Map<String, Object> parameter = operate.getParameter();
            this.getPageCache().put(VERSION_LOG_ID, listSelectedData.get(0).getPrimaryKeyValue().toString());
            // The show type is passed as the string form of the enum's value.
            parameter.put(SHOW_TYPE, String.valueOf(ShowType.MainNewTabPage.getValue()));
            String source = (String) getView().getFormShowParameter().getCustomParam(SOURCE);
            String logFormNumber = PresetDataGuideService.getPreSetLogFormNumber(source);
            // Sources that map to no log form leave the target form parameter unset.
            if (!StringUtils.isEmpty(logFormNumber)) {
                parameter.put(FORM, MetadataDao.getIdByNumber(logFormNumber, MetaCategory.Form));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String source = (String) getView().getFormShowParameter().getCustomParam(SOURCE);
        // Country versions go to one list and all other sources to the other, so each log shows in
        // exactly one of them.
        if ("bd_country".equals(source)) {
            qFilters.add(new QFilter("versionid.source", "=", "bd_country"));
        } else {
            qFilters.add(new QFilter("versionid.source", "!=", "bd_country"));
        }
    }
}
