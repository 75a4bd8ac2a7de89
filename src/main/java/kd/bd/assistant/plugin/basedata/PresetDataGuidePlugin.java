/*
 * Shows the guide text of the newest preset data version for the source the caller passes in, then
 * lets the user go on to that source's preset list. afterCreateNewData looks up the newest version
 * and its localized guide text, and caches the version id in the page cache. It also caches, as
 * JSON, the newest older version that is not yet updated. confirm later reads that cache: if an
 * older version is cached, it opens the history list modally and waits for closedCallBack.
 * Otherwise it opens the preset list in the parent view and closes this form.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预置数据指南表单
 */
public class PresetDataGuidePlugin extends AbstractFormPlugin {
    /**
     * Key of the button whose click runs confirm.
     */
    private static final String CONFIRM = "confirm";
    private static final String CONTENT = "content";
    private static final String SOURCE = "source";
    /**
     * GUIDE_INFO and VERSION_ID are keys in the map from getLatestVersionInfo; VERSION_ID is also
     * the page cache key and the custom parameter name passed to the preset list.
     */
    private static final String GUIDE_INFO = "guideInfo";
    private static final String VERSION_ID = "versionId";
    private static final String BD_PRE_DATA_VERSION = "bd_predata_version";
    private static final String HISTORY_CALL_BACK = "historyCallBack";
    /**
     * Page cache key for the JSON of an older version that is not yet updated; whether it is set
     * decides which path confirm takes.
     */
    private static final String LAST_UN_UPDATE_VERSION_CACHE = "lastUnUpdateVersion";
    private static final String BD_PRESET_HISTORY_ENTITY = "bd_preset_list_history";
    private static final String P_STYLE_COLOR_RED = "<p style=\"color: red\">";
    private static final String P = "</p>";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With a missing or empty source, both lookups below return empty results, so the version
        // id and guide text are null and no older version is cached.
        String source = (String) getView().getFormShowParameter().getCustomParam(SOURCE);
        Map<String, String> versionInfo = getLatestVersionInfo(source);
        String versionId = versionInfo.get(VERSION_ID);
        // Cached because confirm runs in a later request and must pass this id on to the preset
        // list.
        this.getPageCache().put(VERSION_ID, versionId);
        Html info = this.getView().getControl(CONTENT);
        String guideInfo = versionInfo.get(GUIDE_INFO);
        // 获取当前source下所有版本，取最新版本之外的第一个
        List<DynamicObject> versions = getAllPreVersionsBySource(source);
        // The list is sorted by createtime descending, so the first entry whose id differs from
        // the latest version and that is not yet updated is the newest older version to show.
        Optional<DynamicObject> lastUnUpdateVersion = versions.stream().filter(dy -> {
            String pk = dy.getPkValue().toString();
            return !pk.equals(versionId) && !dy.getBoolean("isupdate");
        }).findFirst();
        lastUnUpdateVersion.ifPresent(dynamicObject
                -> this.getPageCache().put(LAST_UN_UPDATE_VERSION_CACHE, SerializationUtils.toJsonString(dynamicObject)));
        // Html.setConent puts the guide text, which may hold HTML, into the content control.
        info.setConent(guideInfo);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONFIRM.equals(key)) {
            confirm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // The history list returns Boolean.TRUE when its OK button opens the preset list, so this
        // guide closes as well; a null return, such as closing the history without confirming,
        // leaves the guide open.
        if (returnData != null && (Boolean) returnData) {
            this.getView().close();
        }
    }

    private void confirm() {
        String source = (String) getView().getFormShowParameter().getCustomParam(SOURCE);
        // Without a source there is no form to open, so the click does nothing and the guide stays
        // open.
        if (source == null) {
            return;
        }
        String lastUnUpdateVerJson = this.getPageCache().get(LAST_UN_UPDATE_VERSION_CACHE);
        if (!StringUtils.isEmpty(lastUnUpdateVerJson)) {
            Map<String, Object> lastUnUpdateMap = SerializationUtils.fromJsonString(lastUnUpdateVerJson, Map.class);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BD_PRESET_HISTORY_ENTITY);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The history list reads this value as a String and parses it with Timestamp.valueOf,
            // so the cached create time (milliseconds, a date or text) is turned into that form.
            parameter.setCustomParam("versionTimestamp",
                    new Timestamp(TypeUtils.castToDate(lastUnUpdateMap.get("createtime")).getTime()).toString());
            // The callback id routes the history form's return value back to closedCallBack on
            // this plugin.
            parameter.setCloseCallBack(new CloseCallBack(this, HISTORY_CALL_BACK));
            getView().showForm(parameter);
            // Returns without closing, because the guide must stay open to receive the history
            // form's callback.
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        // An empty id comes back for a source that matches neither the admin division nor the
        // country keys.
        String billFormId = PresetDataGuideService.getPreSetFormId(source);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(VERSION_ID, this.getPageCache().get(VERSION_ID));
        // The list opens from the parent view, so it stays open after this form closes;
        // sendFormAction then pushes that pending action to the parent's client before the close.
        this.getView().getParentView().showForm(parameter);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * Returns an empty map for an empty source or when the source has no version. TOP 1 with
     * descending create time picks the newest version. The LEFT JOIN keeps that version even when
     * it has no text row for the current locale, such as zh_CN, and then the guide text is null.
     */
    private Map<String, String> getLatestVersionInfo(String source) {
        String lang = Lang.get().getLocale().toString();
        HashMap<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(source)) {
            return result;
        }
        String sql = "SELECT TOP 1 p.fid, pl.fguideinfo FROM t_bd_preset_version p LEFT JOIN t_bd_preset_version_l pl ON p.fid = pl.fid and pl.flocaleid = ? WHERE p.fsource = ? ORDER BY p.fcreatetime DESC";
        return DB.query(DBRoute.basedata, sql, new Object[]{lang, source}, rs -> {
            // TOP 1 allows at most one row, so the loop stores the values once or not at all.
            while (rs.next()) {
                result.put(VERSION_ID, rs.getString(1));
                result.put(GUIDE_INFO, rs.getString(2));
            }
            return result;
        });
    }

    /**
     * Loads only the id, create time and update flag of the source's versions, newest first,
     * because afterCreateNewData relies on that order. Returns an empty list when the source is
     * empty or has no versions.
     */
    private List<DynamicObject> getAllPreVersionsBySource(String source) {
        List<DynamicObject> versions = new ArrayList<>();
        if (StringUtils.isEmpty(source)) {
            return versions;
        }
        QFilter sourceFilter = new QFilter(SOURCE, "=", source);
        DynamicObject[] preDataVersionArray = BusinessDataServiceHelper.load(BD_PRE_DATA_VERSION, "id,createtime,isupdate", sourceFilter.toArray(), "createtime desc");
        if (preDataVersionArray.length > 0) {
            // Arrays.asList gives a fixed-size view of the loaded array.
            versions = Arrays.asList(preDataVersionArray);
        }
        return versions;
    }
}
