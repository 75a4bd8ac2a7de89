/*
 * Filters a list of preset data to the source of the guide form that opened it and to rows created
 * at or before the version time the guide passes in. It strips HTML from the guide info column of
 * each page. On OK it opens the preset list from the guide's own parent, using the version id the
 * guide cached. It then returns TRUE so the guide closes as well. Both the source and the version
 * id are read from the parent view, so this list only works when a guide form opens it.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;

/**
 * 历史预置数据
 * 该表单仅用于展示当前来源下，指定版本时间及之前的全部预置数据
 */
public class PresetDataHistoryPlugin extends AbstractListPlugin {

    /**
     * Field key of the guide text column in this list.
     */
    private static final String GUIDE_INFO = "guideinfo";
    private static final String CONFIRM = "btnok";
    private static final String SOURCE = "source";
    private static final String VERSION_ID = "versionId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Binds this plugin's own methods to the list control, so the filter and the HTML
        // stripping run whenever that control binds or packages data.
        BillList billList = this.getView().getControl("billlistap");
        billList.addBeforeBindDataListener(this::beforeBindData);
        billList.addBeforePackageDataListener(this::beforePackageData);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONFIRM.equals(key)) {
            confirm();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        FilterParameter parameter = billList.getFilterParameter();
        // The source comes from the opening guide form's parameters, not from this list's own
        // parameters.
        String source = (String) getView().getParentView().getFormShowParameter().getCustomParam(SOURCE);
        parameter.setFilter(new QFilter(SOURCE, "=", source));
        String versionTime = (String) getView().getFormShowParameter().getCustomParam(PresetDataGuideService.VERSION_TIMESTAMP);
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form that the guide produces with
        // Timestamp.toString; a missing or differently formatted value throws
        // IllegalArgumentException.
        Timestamp versionTimestamp = Timestamp.valueOf(versionTime);
        // Combines the filters with AND on top of the source filter set above, so only versions up
        // to and including the cached time are listed.
        parameter.setFilter(parameter.getFilter().and(new QFilter(PresetDataGuideService.VERSION_COLUMN, "<=", versionTimestamp)));
    }

    /**
     * Runs for each page of rows before they go to the client; null or empty guide text is left
     * unchanged.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection data = e.getPageData();
        for (DynamicObject row : data) {
            String text = row.getString(GUIDE_INFO);
            if (!StringUtils.isEmpty(text)) {
                row.set(GUIDE_INFO, replaceHtmlStr(text));
            }
        }
    }

    private void confirm() {
        String source = (String) getView().getParentView().getFormShowParameter().getCustomParam(SOURCE);
        if (source == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        String billFormId = PresetDataGuideService.getPreSetFormId(source);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The version id lives in the guide form's page cache, and the list opens in the guide's
        // parent so it outlives both modal forms.
        parameter.setCustomParam(VERSION_ID, getView().getParentView().getPageCache().get(VERSION_ID));
        this.getView().getParentView().getParentView().showForm(parameter);
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
        // The guide's closedCallBack closes the guide when it receives this TRUE.
        this.getView().returnDataToParent(Boolean.TRUE);
        this.getView().close();
    }

    private String replaceHtmlStr(String str) {
        // Order matters. Named entities of 1–10 letters go first, then whole tags, then stray ( )
        // / < > characters. Example: "<p>a&nbsp;(b)</p>" becomes "a(b)" and then "ab". Numeric
        // entities such as &#160; are not matched.
        return str.replaceAll("&[a-zA-Z]{1,10};", "" )
                .replaceAll("<[^>]*>", "" ).replaceAll("[(/>)<]", "");
    }

}
