/*
 * Compares a chosen preset version of administrative-division data with the system-preset
 * divisions already stored for the same country, and applies the rows a user selects. The nested
 * list provider rebuilds the whole comparison on each page request. It sorts rows into insert,
 * update (with the changed columns) and disable, and stores those lists in the page cache, where
 * groupSelectedRow later reads them to classify selected rows. A toolbar click opens a
 * confirmation form. When that form is confirmed, a background task runs in one transaction: it
 * writes a version log, applies updates in batches of 100 while refreshing descendants' full
 * names, disables rows together with their enabled descendants, inserts new rows and records a
 * detail log per touched row. Progress counts and skipped duplicate numbers go through a
 * distributed cache that a progress form reads.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.helper.CacheHelper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * @Description 行政组织预置数据同步插件
 */
public class AdminDivisionPresetListPlugin extends AbstractListPlugin {

    /**
     * Used only by the sync path, to record a failure before the progress cache is cleared.
     */
    private static final Log logger = LogFactory.getLog(AdminDivisionPresetListPlugin.class);

    /**
     * 同步预置数据任务名
     */
    private static final String SYNC_PRESET_DATA = "syncPresetData";

    /**
     * 过滤国家字段
     */
    private static final String COUNTRY = "country";

    /**
     * 显示国家字段
     */
    private static final String COUNTRY_NAME = "country.name";

    /**
     * 主版本字段
     */
    private static final String MASTER_ID = "masterid";

    /**
     * 市级字段
     */
    private static final String IS_CITY = "iscity";

    /**
     * 分布式缓存
     */
    private final DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();

    /**
     * 更新
     */
    private static final String UPDATE = "update";

    /**
     * 新增
     */
    private static final String INSERT = "insert";

    /**
     * 禁用
     */
    private static final String DISABLE = "disable";

    /**
     * 预置数据同步按钮
     */
    private static final String BTN_PRE_DATA_SYNC = "btn_predata_sync";

    /**
     * 需比较的字段
     */
    private static final List<String> compareFields = new ArrayList<>(15);

    /**
     * 变更后影响子级的字段
     */
    private static final List<String> relatedChildFields = new ArrayList<>(5);

    /**
     * 更新方式
     */
    private static final String UPDATE_MODE = "updatemode";

    /**
     * id字段
     */
    private static final String ID = "id";

    /**
     * 编码字段
     */
    private static final String NUMBER = "number";

    /**
     * 名称字段
     */
    private static final String NAME = "name";

    /**
     * 行政区划代码字段
     */
    private static final String AREA_CODE = "areacode";

    /**
     * 是否末级
     */
    private static final String IS_LEAF = "isleaf";

    /**
     * 上级区域字段
     */
    private static final String PARENT_ID = "parent";

    /**
     * 级次字段
     */
    private static final String ADMIN_DIVISION_LEVEL = "basedatafield";

    /**
     * 全拼字段
     */
    private static final String FULL_SPELL = "fullspell";

    /**
     * 变化前全拼
     */
    private static final String ORIGIN_FULL_SPELL = "originfullspell";

    /**
     * 三拼字段
     */
    private static final String SIMPLE_SPELL = "simplespell";

    /**
     * 描述
     */
    private static final String DESCRIPTION = "description";

    /**
     * 城市编码字段
     */
    private static final String CITY_NUMBER = "citynumber";

    /**
     * 是否系统预置数据字段
     */
    private static final String IS_SYSTEM = "issystem";

    /**
     * 零值
     */
    private static final String ZERO = "0";

    /**
     * 行政区划实体
     */
    private static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";

    /**
     * 行政区划预置数据实体
     */
    private static final String ADMIN_DIVISION_PRESET_ENTITY = "bd_admindivision_preset";

    /**
     * 行政区划级次实体
     */
    private static final String ADMIN_DIVISION_LEVEL_ENTITY = "bd_admindivisionlevel";

    /**
     * 新增行政区划预置数据主键缓存key
     */
    private static final String CACHE_KEY_INSERT_PK = "insert_pk";

    /**
     * 禁用行政区划预置数据主键缓存key
     */
    private static final String CACHE_KEY_DEL_PK = "del_pk";

    /**
     * 数据发生变化列map 缓存
     */
    private static final String CACHE_CHANGE_COLUMN_MAP = "change_column_map";

    /**
     * 比较后的数据缓存key
     */
    private static final String CACHE_COMPARE_LIST = "compare_list";

    /**
     * 预置数据版本日志id
     */
    private static final String CACHE_VERSION_LOG_ID = "version_log_id";

    /**
     * 是否启用
     */
    private static final String ENABLE = "enable";

    /**
     * 最后修改时间字段
     */
    private static final String MODIFY_TIME = "modifytime";

    /**
     * 修改人字段
     */
    private static final String MODIFIER = "modifier";

    /**
     * 创建时间字段
     */
    private static final String CREATE_TIME = "createtime";

    /**
     * 创建人字段
     */
    private static final String CREATOR = "creator";

    /**
     * 移交日志相关字段 箭头分隔符
     */
    private static final char SEPARATOR_ARROW = '→';

    /**
     * 移交日志相关字段 分号分隔符
     */
    private static final String SEPARATOR_SEMICOLON = ";";

    /**
     * iMeta本地资源项目名称
     */
    private static final String PROJECT_NAME = "bos-i18nbd-formplugin";

    /**
     * 预置版本id缓存key
     */
    private static final String VERSION_ID = "versionId";

    /**
     * 全名
     */
    private static final String FULL_NAME = "fullname";

    /**
     * 级次
     */
    private static final String LEVEL = "level";

    /**
     * 用来制定分页查询分页总数大小
     */
    private static final String LIST_SIZE = "listSize";

    /**
     * 同步进度缓存key
     */
    private static final String PROGRESS_CACHE_KEY = "adminPreSetProgress";

    /**
     * 重复编码缓存key
     */
    private static final String NUMBER_CACHE_KEY = "adminPreSetRepeatNumbers";


    /**
     * 弹窗确认回调id
     */
    private static final String CONFIRM_CALLBACK_ID = "confirmCallback";

    /**
     * 刷新列表
     */
    private static final String LIST_REFRESH = "listRefresh";

    /**
     * 预置数据同步进度条
     */
    private static final String ADMIN_PRE_PROGRESS = "bd_admin_pre_progress";

    /**
     * 操作确认弹窗
     */
    private static final String OPERATION_CONFIRM_ENTITY = "bd_operationconfirm";

    /**
     * 弹窗提示
     */
    private static final String CONTENT = "content";

    /**
     * 预置日志子行政区划字段
     */
    private static final String IS_CHILDREN = "ischildren";


    /**
     * 变化前全名
     */
    private static final String ORIGIN_FULL_NAME = "originfullname";

    /**
     * 变化前名
     */
    private static final String ORIGIN_NAME = "originname";

    /**
     * 变化前上级行政组织
     */
    private static final String ORIGIN_PARENT_ID = "originparentid";

    /**
     * 变化前级次
     */
    private static final String ORIGIN_LEVEL = "originlevel";

    /**
     * 级次字段
     */
    private static final String ADMINDIVISION_LVID = "basedatafield";

    /**
     * 变化前级次id
     */
    private static final String ORIGIN_ADMINDIVISION_LVID = "originadmindivisionlvid";

    /**
     * 变化前简拼
     */
    private static final String ORIGIN_SIMPLE_SPELL = "originsimplespell";

    /**
     * 长编码
     */
    private static final String LONG_NUMBER = "longnumber";

    /**
     * 变化前长编码
     */
    private static final String ORIGIN_LONG_NUMBER = "originlongnumber";

    /**
     * 变化前区域码
     */
    private static final String ORIGIN_AREA_CODE = "originareacode";

    /**
     * 变化前描述
     */
    private static final String ORIGIN_DESCRIPTION = "origindescription";

    /**
     * 预置数据版本
     */
    private static final String BD_PRE_DATA_VERSION = "bd_predata_version";

    // 变化的列缓存
    private HashMap<String, String> changeColumnsMap = new HashMap<>(16);

    /**
     * 预置来源与国家id的映射
     */
    private static final Map<String, Long> SOURCE_COUNTRY_MAP = new HashMap<>(26);

    static {
        // Order matters: getData builds each comparison row from these fields in this order. The
        // id entry lets the cached compare list be keyed by id later, and trans2LogDy drops it
        // before copying the remaining fields into a log row.
        compareFields.add(ID);
        compareFields.add(NUMBER);
        compareFields.add(NAME);
        compareFields.add(PARENT_ID);
        compareFields.add(ADMIN_DIVISION_LEVEL);
        compareFields.add(SIMPLE_SPELL);
        compareFields.add(FULL_SPELL);
        compareFields.add(AREA_CODE);

        // A preset update that changes any of these three columns makes getAllChildrenUpdateMaps
        // gather every descendant, so their full names get rebuilt and saved as well. Changes to
        // other columns touch only the row itself.
        relatedChildFields.add(NUMBER);
        relatedChildFields.add(NAME);
        relatedChildFields.add(PARENT_ID);

        //初始化预置基准国家map
        //中国
        SOURCE_COUNTRY_MAP.put("bd_admindivision", 1000001L);
        // getData looks up the preset version's source in this map and uses the resulting id as
        // the country filter on both the preset query and the stored-division query.
        SOURCE_COUNTRY_MAP.put("bd_admindivision_us", 1000002L);
        //加拿大
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ca", 1000006L);
        //韩国
        SOURCE_COUNTRY_MAP.put("bd_admindivision_kr", 1000007L);
        //新加坡
        SOURCE_COUNTRY_MAP.put("bd_admindivision_sg", 1000008L);
        // 日本
        SOURCE_COUNTRY_MAP.put("bd_admindivision_jp", 1000009L);
        //泰国
        SOURCE_COUNTRY_MAP.put("bd_admindivision_th", 1000010L);
        // 德国
        SOURCE_COUNTRY_MAP.put("bd_admindivision_de", 1000011L);
        // 澳大利亚
        SOURCE_COUNTRY_MAP.put("bd_admindivision_au", 1000019L);

        // 巴西
        SOURCE_COUNTRY_MAP.put("bd_admindivision_br", 804166862903449600L);
        // 柬埔寨
        SOURCE_COUNTRY_MAP.put("bd_admindivision_kh", 804166864144963585L);
        // 东帝汶
        SOURCE_COUNTRY_MAP.put("bd_admindivision_tl", 804166864178518016L);

        // 埃及
        SOURCE_COUNTRY_MAP.put("bd_admindivision_eg", 804166864245626880L);
        // 蒙古
        SOURCE_COUNTRY_MAP.put("bd_admindivision_mn", 804166864262404097L);
        // 墨西哥
        SOURCE_COUNTRY_MAP.put("bd_admindivision_mx", 804166864321125376L);
        // 匈牙利
        SOURCE_COUNTRY_MAP.put("bd_admindivision_hu", 804166864337902593L);
        // 缅甸
        SOURCE_COUNTRY_MAP.put("bd_admindivision_mm", 804166864363067393L);
        // 马来西亚
        SOURCE_COUNTRY_MAP.put("bd_admindivision_my", 804166864388234241L);
        // 菲律宾
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ph", 804166864405010432L);
        // 文莱
        SOURCE_COUNTRY_MAP.put("bd_admindivision_bn", 804166864413399040L);
        // 越南
        SOURCE_COUNTRY_MAP.put("bd_admindivision_vn", 804166864430177281L);
        // 老挝
        SOURCE_COUNTRY_MAP.put("bd_admindivision_la", 804166864438564865L);
        // 印度
        SOURCE_COUNTRY_MAP.put("bd_admindivision_in", 804166864446954496L);
        // 印度尼西亚
        SOURCE_COUNTRY_MAP.put("bd_admindivision_id", 804166864480507905L);
        // 沙特
        SOURCE_COUNTRY_MAP.put("bd_admindivision_sa", 804166864514062338L);
        // 阿联酋
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ae", 804166864530839552L);
        // 亚美尼亚
        SOURCE_COUNTRY_MAP.put("bd_admindivision_am", 804166864329513984L);
        // 阿塞拜疆
        SOURCE_COUNTRY_MAP.put("bd_admindivision_az", 804166864547617792L);
        // 巴林
        SOURCE_COUNTRY_MAP.put("bd_admindivision_bh", 804166864195296256L);
        // 塞浦路斯
        SOURCE_COUNTRY_MAP.put("bd_admindivision_cy", 804166864530840577L);
        // 格鲁吉亚
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ge", 804166864488897536L);
        // 以色列
        SOURCE_COUNTRY_MAP.put("bd_admindivision_il", 804166864312736769L);
        // 伊拉克
        SOURCE_COUNTRY_MAP.put("bd_admindivision_iq", 804166864430177280L);
        // 伊朗
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ir", 804166864455343105L);
        // 约旦
        SOURCE_COUNTRY_MAP.put("bd_admindivision_jo", 804166864144964608L);
        // 科威特
        SOURCE_COUNTRY_MAP.put("bd_admindivision_kw", 804166864572782592L);
        // 黎巴嫩
        SOURCE_COUNTRY_MAP.put("bd_admindivision_lb", 804166864287570944L);
        // 阿曼
        SOURCE_COUNTRY_MAP.put("bd_admindivision_om", 804166864279181312L);
        // 巴勒斯坦
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ps", 804166864270793729L);
        // 卡塔尔
        SOURCE_COUNTRY_MAP.put("bd_admindivision_qa", 804166864186906624L);
        // 叙利亚
        SOURCE_COUNTRY_MAP.put("bd_admindivision_sy", 804166864245626881L);
        // 土耳其
        SOURCE_COUNTRY_MAP.put("bd_admindivision_tr", 804166864228850688L);
        // 也门
        SOURCE_COUNTRY_MAP.put("bd_admindivision_ye", 804166864472120321L);
    }

    /**
     * The custom parameter is copied into the page cache because the provider's getData runs later
     * and reads the version id only from there.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 获取预置版本主键
        String versionId = (String) getView().getFormShowParameter().getCustomParam(VERSION_ID);
        getPageCache().put(VERSION_ID, versionId);
        // Replaces the default provider, so list rows come from the in-memory comparison rather
        // than a direct table query.
        args.setListDataProvider(new AdminDivisionPresetListProvider());
    }

    /**
     * 重写列表数据绑定后的方法 同步界面样式
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // 对比出变化内容列的map，给相关内容列设置颜色
        reduceDataChangeColor();
    }


    /**
     * 列表上的工具栏按钮点击事件回调
     *
     * @param evt 返回的事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the preset sync button is handled; every other toolbar item falls through with no
        // action.
        String itemKey = evt.getItemKey();
        if (BTN_PRE_DATA_SYNC.equals(itemKey)) {
            // 获取选择行
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                // 请选择要执行的数据。
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "AdminDivisionPresetListPlugin_0",
                        PROJECT_NAME));
                return;
            }
            // Classifies the selected keys against the insert and disable key lists that getData
            // cached for this page. Any key in neither list counts as an update.
            Map<String, List<String>> selectedRowMap = groupSelectedRow(listSelectedRows);
            List<String> selectedInsertPks = selectedRowMap.get(INSERT);
            List<String> selectedUpdatePks = selectedRowMap.get(UPDATE);
            List<String> selectedDelPks = selectedRowMap.get(DISABLE);

            // Collects the numbers of selected disable rows that still have enabled children, so
            // the confirmation can warn that those children will be disabled too.
            List<String> adminNumbers = new ArrayList<>(10);
            for (int i = 0; i < selectedDelPks.size(); i++) {
                String id = selectedDelPks.get(i);
                QFilter parentF = new QFilter(PARENT_ID, "=", Long.valueOf(id));
                // The exists check matches any child, enabled or not. childIdMap below returns
                // only enabled children, so a row whose children are all disabled produces no
                // warning.
                if (QueryServiceHelper.exists(ADMIN_DIVISION_ENTITY, parentF.toArray())) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id)), ADMIN_DIVISION_ENTITY);
                    Map<Object, DynamicObject> childIdMap = childIdMap(Collections.singletonList(id));

                    if (childIdMap.size() == 0) {
                        continue;
                    }
                    String number = dynamicObject.getString(NUMBER);
                    adminNumbers.add(number);
                }
            }

            // 构造确认提示
            String confirmTip = buildConfirmTip(selectedUpdatePks.size(), selectedInsertPks.size(), selectedDelPks.size(), adminNumbers);
            // 创建参数
            FormShowParameter parameter = new FormShowParameter();
            // The confirmation form receives the prepared HTML text through its content parameter.
            // Its close callback id tells closedCallBack that this close comes from the
            // confirmation.
            parameter.setFormId(OPERATION_CONFIRM_ENTITY);
            parameter.setCustomParam(CONTENT, confirmTip);
            // 弹窗
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置回调
            parameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_CALLBACK_ID));
            // Nothing is written at this point. The sync starts only in closedCallBack, after the
            // user returns true from this form.
            this.getView().showForm(parameter);
        }
    }

    /**
     * 同步预置数据的回调方法
     *
     * @param e 完成动作
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Two different forms close into this method. The progress form closes with the
        // LIST_REFRESH action, and the confirmation form returns a Boolean.
        BillList billList = this.getView().getControl("billlistap");
        Object returnData = e.getReturnData();
        // 刷新列表
        if (LIST_REFRESH.equals(e.getActionId())) {
            // Clearing the selection before refreshing keeps rows that were just synced, and may
            // have left the comparison, from staying selected.
            billList.clearSelection();
            billList.refresh();
        }
        // A true return value means the user confirmed. The rows still selected on the list are
        // then passed to the sync.
        if (returnData != null && (boolean) returnData) {
            // 执行同步方法
            reducePreDataSync(billList.getSelectedRows());
        }
    }

    /**
     * 构造tip
     *
     * @param update     更新数量
     * @param insert     添加数量
     * @param disable    禁用的数量
     * @param adminNumbers    存在下级的行政区划编码
     * @return 格式化的提示
     */
    private String buildConfirmTip(int update, int insert, int disable, List<String> adminNumbers) {
        // Each line ends with an HTML break, because the confirmation form shows the text as
        // markup.
        StringBuilder builder = new StringBuilder();
        if (update > 0) {
            builder.append(String.format(ResManager.loadKDString("更新数据%s条, 请确保更新内容不会影响业务单据数据;",
                            "AdminDivisionPresetListPlugin_1",
                            PROJECT_NAME),
                    update))
                .append("<br/>");
        }
        if (insert > 0) {
            builder.append(String.format(ResManager.loadKDString("新增数据%s条, 请确认您未自行增加过该批数据;",
                            "AdminDivisionPresetListPlugin_3",
                            PROJECT_NAME),
                    insert))
                .append("<br/>");
        }
        // 确认是否有下级行政组织
        StringBuilder numberString = new StringBuilder();
        // Joins the numbers with commas and trims the trailing comma below. Example: [A,B] builds
        // "A,B," and the trim leaves "A,B".
        for (String number : adminNumbers) {
            numberString.append(number).append(',');
        }
        String numberstr = "";
        String childrenTip = "";
        if (numberString.length() != 0) {
            numberstr = numberString.substring(0, numberString.length() - 1);
            childrenTip = ResManager.loadKDString("行政区划【%s】存在下级行政区划，此次操作将禁用所选行政区划的所有下级行政区划，是否继续？",
                    "AdminDivisionPresetListPlugin_5",
                    PROJECT_NAME);
        }

        if (disable > 0) {
            String disableTip = ResManager.loadKDString("%s条数据已禁用。",
                    "AdminDivisionPresetListPlugin_6",
                    PROJECT_NAME);
            // childrenTip stays empty when no disabled row has enabled children, so formatting it adds
            // nothing. The numbers are listed only together with the disable count.
            builder.append(String.format(disableTip, disable)).append(String.format(childrenTip, numberstr)).append("<br/>");
        }
        // The closing confirmation question is always appended, even when every count is zero.
        builder.append(ResManager.loadKDString("确定更新数据？",
            "AdminDivisionPresetListPlugin_7",
            PROJECT_NAME));
        return builder.toString();
    }

    /**
     * 展示进度条
     */
    private void showProgressForm() {
        // Opens the modal progress form. Its close callback uses LIST_REFRESH, so the list is
        // cleared of selection and reloaded once the user closes it.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADMIN_PRE_PROGRESS);
        // 弹窗
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置回调
        parameter.setCloseCallBack(new CloseCallBack(this, LIST_REFRESH));
        this.getView().showForm(parameter);
    }

    /**
     * 执行同步预置数据
     *
     * @param listSelectedRows 已选行数据
     */
    private void reducePreDataSync(ListSelectedRowCollection listSelectedRows) {
        // Gathers everything the background task needs on the calling thread first: the grouped
        // keys, a snapshot of enabled numbers and the shared repeat list. The task then works from
        // those captured values.
        try {
            Map<String, List<String>> selectedRowMap = groupSelectedRow(listSelectedRows);
            List<String> selectedInsertPks = selectedRowMap.get(INSERT);
            List<String> selectedUpdatePks = selectedRowMap.get(UPDATE);
            List<String> selectedDelPks = selectedRowMap.get(DISABLE);

            // 查询已启用的行政区划编码，用于判断编码重复
            QFilter[] qFilters = new QFilter[]{new QFilter(ENABLE, "=", '1')};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ADMIN_DIVISION_ENTITY, NUMBER, qFilters);
            List<String> adminNumbers = dynamicObjects.stream().map(e1 -> e1.getString(NUMBER)).collect(Collectors.toList());
            // The background steps fill this list with one [number, name] pair per selected row
            // skipped for a number clash. It is later written to the cache for display.
            List<List<String>> repeatNumbers = new ArrayList<>(16);

            // 设置进度条缓存数据
            int count = listSelectedRows.size();
            // The progress counter starts at "0_total" before the progress form opens, so the form
            // has a value to read right away.
            setProcessCache(0, count);
            // 提示一个进度条弹窗
            showProgressForm();

            // Work runs on a pool thread so the request returns and the progress form can poll the
            // cache. Any exception thrown inside stays on that thread.
            ThreadPools.executeOnce(SYNC_PRESET_DATA, () -> {
                // Opens one transaction around the log and all three kinds of change. A failure in
                // any step marks the whole sync for rollback.
                try (TXHandle h = TX.required()) {
                    try {
                        // 生成一个预置数据版本日志
                        // 从页面参数中拿versionId
                        String versionId = (String) getView().getFormShowParameter().getCustomParam(VERSION_ID);
                        // 生成全局ID
                        long versionLogId = DB.genGlobalLongId();
                        getPageCache().put(CACHE_VERSION_LOG_ID, String.valueOf(versionLogId));
                        // 插入预置日志
                        savePresetVersionLog(versionLogId, versionId, RequestContext.get().getCurrUserId());

                        // Updates run first, with progress reported per batch. Disables follow,
                        // then inserts, so progress reaches update+disable before inserts add
                        // their share.
                        batchReduceUpdate(selectedUpdatePks, count, adminNumbers, repeatNumbers);
                        // 禁用预置数据中已不存在的行政区划
                        reduceDel(selectedDelPks);

                        // 已执行完成数量
                        int reduceSize = selectedUpdatePks.size() + selectedDelPks.size();
                        setProcessCache(reduceSize, count);
                        // 预置数据同步时，预置数据插入行政组织
                        reduceInsert(selectedInsertPks, adminNumbers, repeatNumbers);
                        // Duplicates are cached only when at least one was found, so the progress
                        // form sees the key only after a run that skipped rows.
                        if (repeatNumbers.size() > 0) {
                            // 存入缓存
                            cache.put(NUMBER_CACHE_KEY, SerializationUtils.toJsonString(repeatNumbers));
                        }
                        reduceSize = reduceSize + selectedInsertPks.size();
                        // 更新进度
                        setProcessCache(reduceSize, count);

                        // When the number of skipped rows equals the number of rows selected, the
                        // version log written above is deleted again and the version is not marked
                        // as updated.
                        if (repeatNumbers.size() == count) {
                            // 全部重复时删除预置日志
                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_preset_log");
                            DeleteServiceHelper.delete(dataEntityType, new Object[]{versionLogId});
                        } else {
                            // 设置预置数据是否已更新
                            updateVersionInfo(versionId);
                        }
                    } catch (Exception e1) {
                        // Both progress and duplicate keys are removed so the progress form does
                        // not keep showing a running sync after a failure. The transaction is then
                        // marked for rollback and the exception is rethrown.
                        logger.error("AdminDivisionPresetListPlugin_323", e1);
                        // 为防止出现异常，导致一直提示执行中，此处需要处理缓存
                        cache.remove(PROGRESS_CACHE_KEY);
                        cache.remove(NUMBER_CACHE_KEY);
                        h.markRollback();
                        throw e1;
                    }
                }
            });

            // 设置计数缓存
            cache.put(UPDATE, selectedUpdatePks.size() + "");
            cache.put(INSERT, selectedInsertPks.size() + "");
            cache.put(DISABLE, selectedDelPks.size() + "");

        } catch (Exception e) {
            // 同步预置数据失败
            logger.error(ResManager.loadKDString(String.format("同步预置数据失败: %s", e.getMessage()),
                "AdminDivisionPresetListPlugin_9",
                PROJECT_NAME));
            // This catch handles failures in the setup on the calling thread. It clears the
            // progress key and shows an error to the user.
            cache.remove(PROGRESS_CACHE_KEY);
            getView().showErrorNotification(ResManager.loadKDString("同步预置数据失败", "AdminDivisionPresetListPlugin_9", PROJECT_NAME));
        }
    }

    /**
     * 保存预置数据版本日志
     *
     * @param versionLogId 预置数据日志id
     * @param versionId    预置数据版本id
     * @param userId       用户id
     */
    private void savePresetVersionLog(long versionLogId, String versionId, long userId) {
        // 创造实体
        DynamicObject presetVersionLogDy = new DynamicObject(
            EntityMetadataCache.getDataEntityType("bd_preset_log"));
        // 塞入数据
        presetVersionLogDy.set(ID, versionLogId);
        // The version id arrives as a string from the form parameters and must parse as a long.
        presetVersionLogDy.set("versionid", Long.parseLong(versionId));
        presetVersionLogDy.set("updater", userId);
        presetVersionLogDy.set("updatetime", new Date());
        // 是否还原
        presetVersionLogDy.set("restorestatus", "1");
        // 保存预置数据版本日志
        SaveServiceHelper.save(new DynamicObject[]{presetVersionLogDy});
    }

    /**
     * 插入pre日志
     *
     * @param dys      行政组织更新集合
     * @param selectedIds 选中的id
     * @param updateMode  更新方式
     */
    private void insertLog(ArrayList<DynamicObject> dys, List<String> selectedIds, String updateMode) {
        // Logs the primary keys of whatever objects are about to be saved. The selected ids are
        // passed on so that rows outside the selection can be flagged as children.
        List<String> pks = dys.stream().map(dynamicObject -> dynamicObject.getPkValue().toString()).collect(Collectors.toList());
        saveAdminPresetVersionLog(getPageCache().get(CACHE_VERSION_LOG_ID), pks, selectedIds, updateMode);
    }

    /**
     * 保存预置数据版本变更日志之预置数据版本详细日志
     *
     * @param versionLogId 预置数据版本日志id
     * @param ids          需要保存日志的行政组织id
     * @param selectedIds  选中的id
     * @param updateMode   更新方式
     */
    private void saveAdminPresetVersionLog(String versionLogId, List<String> ids, List<String> selectedIds, String updateMode) {
        // 需要保存的日志
        ArrayList<DynamicObject> logDys = new ArrayList<>(16);
        // An empty id list writes nothing. The compare list and stored divisions are loaded only
        // when there is something to log.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // 从页面缓存中取比较后的数据记录
        String compareListJson = getPageCache().get(CACHE_COMPARE_LIST);
        // The compare list is the filtered comparison that getData cached for this page. It holds
        // each row's displayed values, in "current→preset" form for changed columns.
        List<Map<String, String>> compareList = JSON.parseObject(compareListJson, new TypeReference<ArrayList<Map<String, String>>>() {
        });
        // Every caller runs this before its save. The loaded divisions therefore carry the stored
        // values from before the change, and newly inserted ids are not found, so their origin
        // fields stay empty.
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache(
            ids.stream().map(Long::parseLong).toArray(), ADMIN_DIVISION_ENTITY);
        // 需要比较的是流中的id 和 传入的id
        Map<String, Map<String, String>> compareListMap = compareList.stream().collect(
            Collectors.toMap(map -> map.get(ID), Function.identity(), (key1, key2) -> key1));
        for (String id : ids) {
            // 创造日志实体
            DynamicObject presetAdminLogDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_admin_predata_log"));

            // 塞入数据
            // 行政组织预置日志序列
            presetAdminLogDy.set("presetlogid", Long.parseLong(versionLogId));
            // 行政组织id
            presetAdminLogDy.set("admindivisionid", Long.parseLong(id));
            // 更新方式
            presetAdminLogDy.set(UPDATE_MODE, updateMode);
            // 塞入字段
            Map<String, String> logMap = compareListMap.get(id);
            trans2LogDy(presetAdminLogDy, logMap);

            // 创建人
            presetAdminLogDy.set(CREATOR, RequestContext.get().getCurrUserId());
            // 创建时间
            presetAdminLogDy.set(CREATE_TIME, new Date());
            // 查询出行政组织已有信息存入变化前*字段
            DynamicObject oldDy = dyMap.get(Long.parseLong(id));
            if (oldDy != null) {
                presetAdminLogDy.set(ORIGIN_NAME, oldDy.get(NAME));
                presetAdminLogDy.set(ORIGIN_FULL_NAME, oldDy.get(FULL_NAME));
                DynamicObject parent = (DynamicObject) oldDy.get(PARENT_ID);
                if (parent != null) {
                    presetAdminLogDy.set(ORIGIN_PARENT_ID, parent.getLong(ID));
                }
                DynamicObject level = (DynamicObject) oldDy.get(ADMIN_DIVISION_LEVEL);
                if (level != null) {
                    presetAdminLogDy.set(ORIGIN_ADMINDIVISION_LVID, level.getLong(ID));
                }
                // The origin block saves the name, full name, parent, level reference, level,
                // spells, long number, area code and description as they were, giving the log a
                // before-image of each row.
                presetAdminLogDy.set(ORIGIN_LEVEL, oldDy.getLong(LEVEL));
                presetAdminLogDy.set(ORIGIN_SIMPLE_SPELL, oldDy.getString(SIMPLE_SPELL));
                presetAdminLogDy.set(ORIGIN_FULL_SPELL, oldDy.getString(FULL_SPELL));
                presetAdminLogDy.set(ORIGIN_LONG_NUMBER, oldDy.getString(LONG_NUMBER));
                presetAdminLogDy.set(ORIGIN_AREA_CODE, oldDy.getString(AREA_CODE));
                presetAdminLogDy.set(ORIGIN_DESCRIPTION, oldDy.getString(DESCRIPTION));
            }
            // Any logged id not among the user's selected rows was swept in through a parent, so
            // the log marks it as a child row.
            if (!selectedIds.contains(id)) {
                presetAdminLogDy.set(IS_CHILDREN, 1);
            }
            // 数据结束后加入到保存队列中
            logDys.add(presetAdminLogDy);
        }
        // Log rows are saved in a single call, within the sync transaction.
        if (!logDys.isEmpty()) {
            SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新日志表字段
     *
     * @param presetAdminLogDy 预置中间表实体
     * @param logMap           更新数据
     */
    private void trans2LogDy(DynamicObject presetAdminLogDy, Map<String, String> logMap) {
        // Copies the compare row's displayed values into the log. Update mode is added and id is
        // left out, because the log row has its own id and stores the division id in a separate
        // field.
        if (CollectionUtils.isEmpty(logMap)) {
            return;
        }
        ArrayList<String> fields = new ArrayList<>(compareFields);
        fields.add(UPDATE_MODE);
        fields.remove(ID);
        for (String field : fields) {
            // In the cached compare row, the name is held as a JSON object keyed by locale, so
            // only the value for the current request locale is stored.
            if (DESCRIPTION.equals(field) || NAME.equals(field)) {
                String localeStr = logMap.get(field);
                Map<String, String> localeMap = JSON.parseObject(localeStr, new TypeReference<Map<String, String>>() {
                });
                Locale locale = Lang.get().getLocale();
                presetAdminLogDy.set(field, localeMap.get(locale.toString()));
            } else {
                presetAdminLogDy.set(field, logMap.get(field));
            }
        }
    }

    /**
     * 分割选中任务集合，从缓存的页面信息判断属于更新，创建还是禁用
     *
     * @param listSelectedRows 选中的任务行
     * @return 分好类后的选中的任务行
     */
    private Map<String, List<String>> groupSelectedRow(ListSelectedRowCollection listSelectedRows) {
        // The checks run in this order: the disable list wins over the insert list, and any other
        // key counts as an update. Example: key K in neither cached list goes to update. When a
        // cached list is missing or empty, none of its keys are matched.
        HashMap<String, List<String>> selectedRowMap = new HashMap<>(5);
        List<String> selectedInsertPks = new ArrayList<>(16);
        List<String> selectedDelPks = new ArrayList<>(16);
        List<String> selectedUpdatePks = new ArrayList<>(16);
        // 需禁用的主键
        String delPkStr = getPageCache().get(CACHE_KEY_DEL_PK);
        // These key lists are the ones getData wrote for this page. Grouping reflects the
        // comparison from the most recent data load.
        List<String> delCachePks = JSON.parseObject(delPkStr, new TypeReference<ArrayList<String>>() {
        });
        // 需新增的主键
        String insertPkStr = getPageCache().get(CACHE_KEY_INSERT_PK);
        List<String> insertCachePks = JSON.parseObject(insertPkStr, new TypeReference<ArrayList<String>>() {
        });
        listSelectedRows.forEach(selectedRow -> {
            String pk = selectedRow.getPrimaryKeyValue().toString();
            if (!CollectionUtils.isEmpty(delCachePks) && delCachePks.contains(pk)) {
                selectedDelPks.add(pk);
            } else if (!CollectionUtils.isEmpty(insertCachePks) && insertCachePks.contains(pk)) {
                selectedInsertPks.add(pk);
            } else {
                selectedUpdatePks.add(pk);
            }
        });
        selectedRowMap.put(INSERT, selectedInsertPks);
        selectedRowMap.put(UPDATE, selectedUpdatePks);
        selectedRowMap.put(DISABLE, selectedDelPks);
        return selectedRowMap;
    }

    /**
     * 分批次处理更新数据
     *
     * @param selectedUpdatePks 需要更新的id集合
     * @param count             总数
     * @param adminNumbers      编码集合
     * @param repeatNumbers     重复的编码集合
     */
    private void batchReduceUpdate(List<String> selectedUpdatePks, int count, List<String> adminNumbers,
        List<List<String>> repeatNumbers) {
        // Splits updates into chunks of 100 to limit how many objects each reduceUpdate call loads
        // and saves. Example: 250 keys give chunks of 100, 100 and 50, with progress set to 100,
        // 200 and 250.
        int pointsDataLimit = 100;
        List<String> tempList = new ArrayList<>(16);
        // The id→parent map is read once for the whole run and shared by every chunk, so it
        // reflects the tree as it stood before any change in this run.
        Map<String, String> idAndParentIdMap = getIdAndParentIdMap();
        for (int i = 0; i < selectedUpdatePks.size(); i++) {
            tempList.add(selectedUpdatePks.get(i));
            // The second condition flushes the last partial chunk when the key count is not a
            // multiple of 100.
            if (pointsDataLimit == tempList.size() || i == selectedUpdatePks.size() - 1) {
                // 更新之前需要确定更新的id所对应的需要更新的子行政组织
                HashMap<String, Set<String>> childrenMaps =
                    getAllChildrenUpdateMaps(tempList, idAndParentIdMap);
                reduceUpdate(tempList, childrenMaps, adminNumbers, repeatNumbers);
                tempList.clear();
                setProcessCache(i + 1, count);
            }
        }
    }

    /**
     * 批量存储id和parentId的map（减少数据库操作）
     *
     * @return 查询的id和parent的map
     */
    private Map<String, String> getIdAndParentIdMap() {
        // Reads id and parent for every division with no filter, so child lookups need no further
        // queries. Ids are kept as strings, and on a duplicate id the first row wins.
        Map<String, String> res = new HashMap<>();
        DynamicObjectCollection queryUsedList =
            QueryServiceHelper.query(ADMIN_DIVISION_ENTITY, String.join(",", ID, PARENT_ID), new QFilter[]{});
        if (!CollectionUtils.isEmpty(queryUsedList)) {
            res = queryUsedList.stream().collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getString(ID), dynamicObject -> dynamicObject.getString(PARENT_ID), (key1, key2) -> key1));
        }
        return res;
    }

    /**
     * 获取预置版本 更新预置版本已更新字段
     *
     * @param versionId 预置版本id
     */
    private void updateVersionInfo(String versionId) {
        // An empty version id skips the update. The SQL changes only rows still flagged '0', so
        // running it twice has no further effect.
        if (StringUtils.isEmpty(versionId)) {
            return;
        }
        String updateSql = "UPDATE T_BD_PRESET_VERSION SET FISUPDATE = '1' WHERE FISUPDATE = '0' AND FID = ? ";
        DB.update(DBRoute.basedata, updateSql, new Object[]{Long.parseLong(versionId)});
    }

    /**
     * 获取更新所需要的所有子节点
     *
     * @param updatePks       更新的行政组织id
     * @param idAndParentIdMap id与上级id的映射
     * @return 获取更新的行政组织id的所有子节点
     */
    private HashMap<String, Set<String>> getAllChildrenUpdateMaps(List<String> updatePks, Map<String, String> idAndParentIdMap) {
        // Returns a map from each updated key, and from every descendant reached, to a set of
        // keys. A key whose changed columns miss the three related fields maps to an empty set.
        HashMap<String, Set<String>> res = new HashMap<>(16);
        if (CollectionUtils.isEmpty(updatePks)) {
            return res;
        }
        // 所有作为上级的id
        Set<String> parentSet = new HashSet<>(idAndParentIdMap.values());
        updatePks.forEach(pk -> {
            // getChangeColumns parses a fresh list each time, so the retainAll below does not
            // alter the cached JSON.
            List<String> changeColumns = getChangeColumns(pk);
            if (CollectionUtils.isEmpty(changeColumns)) {
                return;
            }
            // 过滤相关的字段传参
            changeColumns.retainAll(relatedChildFields);
            if (changeColumns.size() > 0) {
                Set<String> children = new LinkedHashSet<>();
                // After recursion, the key's entry is replaced with all of its descendants.
                // Example: A has children B and C, and B has child D. res ends as A→{B,C,D},
                // B→{D}, C→{}, D→{}, and reduceUpdate loads all four.
                res.put(pk, selectChildrenUpdatePks(pk, children, res, idAndParentIdMap, parentSet));
            } else {
                res.put(pk, new LinkedHashSet<>(0));
            }
        });
        return res;
    }

    /**
     * 获取改变的列
     *
     * @param pk 主键
     * @return 变更的列
     */
    private List<String> getChangeColumns(String pk) {
        // The instance field is reused while it holds entries. When it is empty, it is reloaded
        // from the page cache that getData filled, so this works even on a plugin instance that
        // never ran getData.
        if (CollectionUtils.isEmpty(changeColumnsMap)) {
            String changeColumnsMapJson = getPageCache().get(CACHE_CHANGE_COLUMN_MAP);
            changeColumnsMap = JSON.parseObject(changeColumnsMapJson, new TypeReference<HashMap<String, String>>() {
            });
        }
        String changeColumnsJson = changeColumnsMap.get(pk);
        return JSON.parseObject(changeColumnsJson, new TypeReference<ArrayList<String>>() {
        });
    }

    /**
     * 递归循环获取所有子节点id
     *
     * @param pk           更新的主键id
     * @param childrenSet  所有子节点集合，原set
     * @param res          每个更新PK对应的相关的所有子节点
     * @param idAndParentIdMap id与上级id的映射
     * @param parentSet    所有作为上级的id
     * @return 所有子节点的主键 (去重之后的)
     */
    private Set<String> selectChildrenUpdatePks(String pk, Set<String> childrenSet,
        HashMap<String, Set<String>> res, Map<String, String> idAndParentIdMap, Set<String> parentSet) {
        // An empty key returns the collected set unchanged.
        if (StringUtils.isEmpty(pk)) {
            return childrenSet;
        }
        // 判断是不是有子级
        if (!parentSet.contains(pk)) {
            res.put(pk, new LinkedHashSet<>(0));
            return childrenSet;
        }
        // Each call scans the whole id→parent map, so the cost grows with the number of divisions
        // times the number of nodes visited.
        List<String> pks = getChildren(pk, idAndParentIdMap);
        if (!CollectionUtils.isEmpty(pks)) {
            // 存入集合去重
            childrenSet.addAll(pks);
            res.put(pk, new LinkedHashSet<>(pks));
            // 递归相同逻辑
            pks.forEach(
                id -> selectChildrenUpdatePks(id, childrenSet, res, idAndParentIdMap, parentSet));
        }
        return childrenSet;
    }

    /**
     * 根据一个ID查找对应的所有子ID
     *
     * @param pk              ID
     * @param idAndParentIdMap id和parentId的映射map
     * @return 对应的所有子ID
     */
    private List<String> getChildren(String pk, Map<String, String> idAndParentIdMap) {
        // Empty input or an empty map yields an empty list, and the recursion stops at such a
        // node.
        List<String> childrenIds = new ArrayList<>();
        if (StringUtils.isEmpty(pk) || CollectionUtils.isEmpty(idAndParentIdMap)) {
            return childrenIds;
        }
        for (Map.Entry<String, String> entry : idAndParentIdMap.entrySet()) {
            if (pk.equals(entry.getValue())) {
                childrenIds.add(entry.getKey());
            }
        }
        return childrenIds;
    }

    /**
     * InsertPks  需要同步到系统的数据查找并且对基础资料进行插入（直接从预置表查到基础资料）
     *
     * @param selectedInsertPks 需要的数据
     * @param adminNumbers      编码集合
     * @param repeatNumbers     需要重复编码的集合
     */
    private void reduceInsert(List<String> selectedInsertPks, List<String> adminNumbers, List<List<String>> repeatNumbers) {
        // Inserted divisions take the preset row's primary key as their own id, so the same key
        // links preset and stored data from then on.
        if (CollectionUtils.isEmpty(selectedInsertPks)) {
            return;
        }
        // 将需要存储的预置数据集合存储到集合内
        ArrayList<DynamicObject> adds = new ArrayList<>(16);
        Long[] insertLongPks =
            selectedInsertPks.stream().map(Long::parseLong).toArray(Long[]::new);
        // Parents are looked up among stored divisions by the parent id held on each preset row.
        // Only a parent that already exists there gives a prefixed full name.
        Map<Object, DynamicObject> preEntityMap = BusinessDataReader
            .loadFromCache(insertLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY));

        // 上级行政区划
        Map<Object, DynamicObject> parentDyMap = BusinessDataReader
            .loadFromCache(preEntityMap.values().stream().map(dy -> dy.getLong(PARENT_ID)).distinct().toArray(Long[]::new),
                EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY));
        for (String pk : selectedInsertPks) {
            // A fresh list per row: transferPreDy2UseDy fills it with [number, name] on a clash,
            // and a non-empty list causes the row to be skipped.
            List<String> repeatAdmin = new ArrayList<>(8);
            DynamicObject preAllDy = preEntityMap.get(Long.parseLong(pk));
            DynamicObject useEntityDy =
                new DynamicObject(EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY));
            // The clash check compares the preset number with the enabled-number snapshot. On a
            // match, copying stops, so only some fields of this object are set.
            transferPreDy2UseDy(preAllDy, useEntityDy, adminNumbers, repeatAdmin);
            // 创建日期、创建人、主版本
            useEntityDy.set(CREATE_TIME, new Date());
            useEntityDy.set(CREATOR, RequestContext.get().getCurrUserId());
            // The master id equals the primary key, which transferPreDy2UseDy has just copied from
            // the preset row.
            useEntityDy.set(MASTER_ID, useEntityDy.getPkValue());
            // 拿到父级全名重新修改自己的全名
            DynamicObject parentDy =
                parentDyMap.get(preAllDy.getLong(PARENT_ID));
            if (parentDy != null) {
                // Full names chain with underscores. Example: parent full name "P_Q" and own name
                // "R" give "P_Q_R".
                useEntityDy.set(FULL_NAME, parentDy.get(FULL_NAME) + "_" + useEntityDy.get(NAME));
            }
            // Clashing rows are recorded and left out of the save. They still count toward the
            // total used by the all-duplicate check.
            if (repeatAdmin.size() > 0) {
                repeatNumbers.add(repeatAdmin);
                continue;
            }
            adds.add(useEntityDy);
        }
        if (!CollectionUtils.isEmpty(adds)) {
            // Logging runs before the save, so the logged origin fields stay empty for these new
            // ids.
            insertLog(adds, selectedInsertPks, INSERT);
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));
        }
    }

    /**
     * DelPks  需要禁用到系统的数据查找并且对基础资料进行禁用
     * <p>
     * 注：所选数据的所有已启用下级也一并禁用。
     *
     * @param selectedDelPks 需要的数据
     */
    private void reduceDel(List<String> selectedDelPks) {
        // Disabling is applied to the selected keys plus every enabled descendant. Descendants are
        // found level by level through childMap.
        List<Object> ids = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(selectedDelPks)) {
            return;
        }
        ids.addAll(selectedDelPks);
        Map<Object, DynamicObject> childMap = childMap(ids);

        // 需要保存的集合
        ArrayList<DynamicObject> dls = new ArrayList<>(16);

        // 关联实际数据
        Long[] delLongPks = selectedDelPks.stream().map(Long::parseLong).toArray(Long[]::new);
        // Merging the descendants into the map of loaded selected rows leaves one key per division
        // to disable, even where a selected row is also a descendant of another.
        Map<Object, DynamicObject> useEntityMap =
            BusinessDataReader.loadFromCache(delLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY));
        useEntityMap.putAll(childMap);

        // 塞入字段
        Set<Object> pkIds = useEntityMap.keySet();
        for (Object pk : pkIds) {
            // A fresh object carries only the id, enable flag, modify time and modifier, and these
            // are the only fields this step sets.
            DynamicObject useEntityDy =
                BusinessDataServiceHelper.newDynamicObject(ADMIN_DIVISION_ENTITY);
            useEntityDy.set(ID, Long.parseLong(pk.toString()));
            useEntityDy.set(ENABLE, "0");
            useEntityDy.set(MODIFY_TIME, new Date());
            useEntityDy.set(MODIFIER, RequestContext.get().getCurrUserId());
            dls.add(useEntityDy);
        }
        if (!CollectionUtils.isEmpty(dls)) {
            // The log is written from this list before the municipality step adds more objects, so
            // those extra objects are saved but not logged as disables.
            insertLog(dls, selectedDelPks, DISABLE);
            enableMunicipalityCitySwitch(dls, selectedDelPks, true);
            // Persists the partial objects through the update service, within the sync
            // transaction.
            SaveServiceHelper.update(dls.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 对直辖市对应的市级数据设置市级标识，并加入更新集合
     *
     * @param dls 更新的数据集合
     * @param ids 对应的更新的数据id集合
     * @param isEnable 是否展示市级标签
     */
    public static void enableMunicipalityCitySwitch(List<DynamicObject> dls, List<String> ids, boolean isEnable){
        // For each passed id found in this fixed list, the division whose id is one less is
        // loaded. Example: passing "142" loads 141. Its city flag is then set to isEnable and it
        // is appended to dls, so it is saved along with the rest.
        List<String> municipalityIds = Arrays.asList("124", "142", "2676", "3135");
        DynamicObject[] dynamicObjects = BusinessDataReader.load(
                ids.stream().filter(municipalityIds::contains).map(e -> Long.parseLong(e) - 1).toArray(),
                EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY),
                Boolean.FALSE
        );
        // When no listed id is passed, nothing is loaded and dls is left unchanged.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set(IS_CITY, isEnable);
                dynamicObject.set(MODIFY_TIME, new Date());
                dynamicObject.set(MODIFIER, RequestContext.get().getCurrUserId());
                dls.add(dynamicObject);
            }
        }
    }

    /**
     * 获取禁用信息下所有子数据的集合
     *
     * @param parentIds 父级id集合
     * @return 下属子数据
     */
    private Map<Object, DynamicObject> childMap(List<Object> parentIds) {
        // Walks the tree one level per query: the children of the current ids become the next ids.
        // Example: parents [A] find [B,C], then [B,C] find [D], then [D] finds nothing and the
        // loop ends with {B,C,D}.
        Map<Object, DynamicObject> childMap = new HashMap<>(64);
        List<Object> ids = parentIds;
        do {
            Map<Object, DynamicObject> childsMap = childIdMap(ids);
            if (childsMap == null || childsMap.size() == 0) {
                ids = null;
            } else {
                childMap.putAll(childsMap);
                ids = new ArrayList<>(childsMap.keySet());
            }
        } while (ids != null && ids.size() != 0);
        return childMap;
    }

    /**
     * 根据parentId查询已启用的子级数据
     *
     * @param parentIds 父级id集合
     * @return 子级数据
     */
    private Map<Object, DynamicObject> childIdMap(List<Object> parentIds) {
        // Ids may come in as strings or numbers and are normalized to Long for the "in" filter.
        // Only enabled children are returned.
        List<Long> ids = parentIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter(PARENT_ID, "in", ids);
        qFilter.and(new QFilter(ENABLE, "=", '1'));
        return BusinessDataServiceHelper.loadFromCache(ADMIN_DIVISION_ENTITY, "", qFilter.toArray());
    }

    /**
     * reduceUpdate 需要移交到系统的数据查找并且对基础资料进行该数据更新
     *
     * @param selectedUpdatePks 需要移交的更新行政组织id
     * @param childrenMaps      更新行政组织ID所属的子集map
     * @param adminNumbers      基础资料行政组织编码集合
     * @param repeatNumbers     重复的编码,不能同步
     */
    private void reduceUpdate(List<String> selectedUpdatePks,
        HashMap<String, Set<String>> childrenMaps, List<String> adminNumbers, List<List<String>> repeatNumbers) {
        // Handles one chunk: preset rows are loaded by the chunk keys, and stored rows by the
        // chunk keys plus every descendant collected for them.
        if (CollectionUtils.isEmpty(selectedUpdatePks)) {
            return;
        }

        // 需要保存的集合
        ArrayList<DynamicObject> updateFields = new ArrayList<>(16);

        // 更新的预置数据
        Long[] updateLongPks =
            selectedUpdatePks.stream().map(Long::parseLong).toArray(Long[]::new);
        // Both maps are keyed by primary key value. The lookups below use a long, relying on the
        // keys being Long.
        Map<Object, DynamicObject> preEntityMap =
            Arrays.stream(BusinessDataServiceHelper
                    .load(updateLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY)))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        // 匹配真实数据
        Long[] childrenLongPks =
            childrenMaps.keySet().stream().map(Long::parseLong).toArray(Long[]::new);
        Map<Object, DynamicObject> useEntityMap =
            Arrays.stream(BusinessDataServiceHelper
                    .load(childrenLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY)))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

        // 刷新更新数据及其子级的fullname
        refreshFullName(preEntityMap, childrenMaps, useEntityMap);

        // 对基础资料进行更新
        for (String pk : selectedUpdatePks) {
            List<String> repeatAdmin = new ArrayList<>(8);
            long longPK = Long.parseLong(pk);
            DynamicObject preAllDy = preEntityMap.get(longPK);
            DynamicObject useEntityDy = useEntityMap.get(longPK);

            // 如果有一个为空，则跳过
            if (preAllDy == null || useEntityDy == null) {
                continue;
            }
            // These fields are taken from the stored row into the preset object, so the
            // common-field copy below keeps the current enable state, city number, leaf flag, city
            // flag and refreshed full name instead of the preset values.
            preAllDy.set(ENABLE, useEntityDy.get(ENABLE));
            preAllDy.set(CITY_NUMBER, useEntityDy.get(CITY_NUMBER));
            preAllDy.set(IS_LEAF, useEntityDy.get(IS_LEAF));
            preAllDy.set(IS_CITY, useEntityDy.get(IS_CITY));
            preAllDy.set(FULL_NAME, useEntityDy.get(FULL_NAME));
            List<String> changeColumns = getChangeColumns(pk);
            // The clash test applies only when the number itself changed and the new number
            // belongs to an enabled division in the snapshot. The row is recorded and skipped only
            // when its preset name is present; otherwise the update goes ahead.
            if (changeColumns != null && changeColumns.contains(NUMBER) && adminNumbers.contains(
                preAllDy.getString(NUMBER))) {
                repeatAdmin.add(preAllDy.getString(NUMBER));
                Object o = preAllDy.get(NAME);
                if (o != null) {
                    repeatAdmin.add(((OrmLocaleValue) o).getLocaleValue());
                    repeatNumbers.add(repeatAdmin);
                    continue;
                }
            }
            // Calls the overload without a number list, so every common field is copied.
            transferPreDy2UseDy(preAllDy, useEntityDy);
            useEntityDy.set(MODIFY_TIME, new Date());
            useEntityDy.set(MODIFIER, RequestContext.get().getCurrUserId());
            updateFields.add(useEntityDy);
        }
        // 没有需要更新的数据时直接返回
        if (CollectionUtils.isEmpty(updateFields)) {
            return;
        }
        // 将只需刷新全名的子级数据加入保存队列中
        List<DynamicObject> fullNameList = useEntityMap.values().stream()
            .filter(dynamicObject -> {
                String pk = dynamicObject.getPkValue().toString();
                return !selectedUpdatePks.contains(pk);
            }).collect(Collectors.toList());
        updateFields.addAll(fullNameList);
        insertLog(updateFields, selectedUpdatePks, UPDATE);
        // Modify time and modifier of those descendants are captured before the save. After the
        // save they are written back by SQL, so the stored values match what was captured.
        List<Object[]> times = getAdminDivisionTime(fullNameList);
        // 变更后的数据保存到数据库
        batchUpdate(updateFields);
        // 更新时间和修改人信息
        updateAdminDivisionTime(times);
    }

    /**
     * 刷新更新和需要更新子节点的fullname字段
     *
     * @param preEntity   需要更新的预置数据值
     * @param childrenMaps 更新的预置数据的子节点集合
     * @param useEntityMap   真实数据的查询结果
     */
    private void refreshFullName(Map<Object, DynamicObject> preEntity, HashMap<String, Set<String>> childrenMaps,
                                 Map<Object, DynamicObject> useEntityMap) {
        // Parents must be handled before children, so rows are sorted by ascending level. A
        // parent's new full name is then ready when a child in the same chunk reads it.
        if (CollectionUtils.isEmpty(preEntity)) {
            return;
        }
        // 将获得到的预置数据的集合遍历 然后由上级刷新到下级
        List<String> sortedPks = preEntity.values().stream()
            // 级次字段进行升序
            .sorted(Comparator.comparingInt(dy -> dy.getInt(LEVEL))).map(dynamicObject -> dynamicObject.getPkValue().toString()).collect(Collectors.toList());
        for (String pk : sortedPks) {
            long longPK = Long.parseLong(pk);
            DynamicObject self = useEntityMap.get(longPK);
            List<String> changeColumns = getChangeColumns(pk);
            // The parent id is taken from the preset row, so a preset parent change is reflected
            // here.
            long parentPk = preEntity.get(longPK).getLong(PARENT_ID);
            DynamicObject parent;
            // The parent is found in order: a loaded row from this chunk, then a cache load when
            // the parent column changed, otherwise the stored row's current parent.
            DynamicObject parentDy = useEntityMap.get(parentPk);
            //如果父级在本次更新数据中，直接使用
            if (parentDy != null) {
                parent = parentDy;
            } else if (changeColumns.contains(PARENT_ID) && !useEntityMap.containsKey(parentPk)) {
                //如果父级发生变更，从缓存中查询
                parent = BusinessDataServiceHelper.loadSingleFromCache(parentPk, ADMIN_DIVISION_ENTITY);
            } else {
                parent = self.getDynamicObject(PARENT_ID);
            }
            if (parent != null) {
                // A row without a parent uses just its own name, so a top-level division's full
                // name equals its name.
                self.set(FULL_NAME,
                    parent.get(FULL_NAME).toString() + "_" + preEntity.get(longPK).get(NAME));
            } else {
                self.set(FULL_NAME, preEntity.get(longPK).get(NAME));
            }
            // 处理该行政组织的所有子节点的fullname
            if (childrenMaps.containsKey(pk)) {
                // Descendants are visited in their set order, where parents come first. Each one
                // takes its stored parent's freshly set full name plus its own stored name.
                // Example: parent now "P_R2" and child "S" give "P_R2_S".
                Set<String> children = childrenMaps.get(pk);
                for (String child : children) {
                    long childPk = Long.parseLong(child);
                    DynamicObject childrenDy = useEntityMap.get(childPk);
                    long parentLong =
                        Long.parseLong(childrenDy.getDynamicObject(PARENT_ID).getPkValue().toString());
                    // 找到拿到fullname更新并且存储
                    childrenDy.set(FULL_NAME, useEntityMap.get(parentLong).get(FULL_NAME).toString() + "_"
                        + childrenDy.get(NAME));
                }
            }
        }
    }

    /**
     * 获取行政组织时间
     *
     * @param dataEntitiesTime 行政区划
     * @return 更新时间参数
     */
    private List<Object[]> getAdminDivisionTime(List<DynamicObject> dataEntitiesTime) {
        // Each entry is ordered as modify time, modifier id, division id to match the SQL
        // placeholders. A missing modifier is written as 0.
        List<Object[]> updateKeys = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntitiesTime) {
            // 行政组织id
            long id = dataEntity.getLong(ID);
            // 修改人
            DynamicObject user = (DynamicObject) dataEntity.get(MODIFIER);
            long userId = 0;
            if (user != null) {
                userId = user.getLong(ID);
            }
            // 修改时间
            Object modifyTime = dataEntity.get(MODIFY_TIME);
            updateKeys.add(new Object[]{modifyTime, userId, id});
        }
        return updateKeys;
    }

    /**
     * 更新fmodifytime  fmodifierid
     *
     * @param updateKeys 更新的数据行政组织id
     */
    private void updateAdminDivisionTime(List<Object[]> updateKeys) {

        // A null or empty list skips the batch.
        if (updateKeys != null && updateKeys.size() > 0) {
            String sql = "update t_bd_admindivision set fmodifytime = ?,fmodifierid = ? "
                + "WHERE fid = ?";
            DB.executeBatch(DBRoute.basedata, sql, updateKeys);
        }

    }

    /**
     * 批量更新大容量数据 防止占用资源过多
     *
     * @param updates 变更的数据
     */
    private void batchUpdate(List<DynamicObject> updates) {
        // Saves in chunks of 100 by cutting the list's head after each save, so the caller's list
        // ends up empty. Example: 250 items give two saves of 100 and a final save of 50. Exactly
        // 100 items are saved in one call through the else branch.
        if (CollectionUtils.isEmpty(updates)) {
            return;
        }
        // 单次提交的对数
        int batchSize = 100;
        int size = updates.size();
        if (batchSize < size) {
            // 将updates分成若干份作长度是batchSize的数据
            int part = size / batchSize;
            for (int i = 0; i < part; i++) {
                SaveServiceHelper.save(
                    updates.subList(0, batchSize).toArray(new DynamicObject[0]));
                // Clearing the sublist removes those items from the underlying list, so the next
                // pass again starts at index 0. The list must be mutable for this.
                updates.subList(0, batchSize).clear();
            }
            if (!updates.isEmpty()) {
                SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
            }
        } else {
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 设置进度
     *
     * @param reduceSize 完成的数据集合
     * @param count      总数
     */
    private void setProcessCache(int reduceSize, int count) {
        // Progress is stored as "done_total". Example: "100_250". A zero total writes nothing.
        if (count != 0) {
            cache.put(PROGRESS_CACHE_KEY, reduceSize + "_" + count);
        }
    }

    /**
     * 将prePYdy转变成useEntityDy
     *
     * @param preAllDy   预置数据实体
     * @param useEntityDy 需要用到的基础资料实体
     */
    private void transferPreDy2UseDy(DynamicObject preAllDy, DynamicObject useEntityDy) {
        transferPreDy2UseDy(preAllDy, useEntityDy, null, null);
    }

    /**
     * 将prePYdy转变成useEntityDy
     *
     * @param preAllDy   预置数据实体
     * @param useEntityDy 需要用到的基础资料实体
     * @param adminNumbers userEntityDy编码集合
     * @param repeatAdmin  重复的编码集合
     */
    private void transferPreDy2UseDy(DynamicObject preAllDy, DynamicObject useEntityDy, List<String> adminNumbers, List<String> repeatAdmin) {
        // id
        useEntityDy.set(ID, preAllDy.getPkValue());
        // 查询两个实体的共有字段
        Map<String, IDataEntityProperty> preFieldsMap =
            EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY).getAllFields();
        Map<String, IDataEntityProperty> useFieldsMap =
            EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY).getAllFields();
        Set<String> preFields = preFieldsMap.keySet();
        Set<String> useFields = useFieldsMap.keySet();
        Set<String> commonFields = new HashSet<>(useFields);
        // Only field keys present in both entities are copied. Preset-only fields such as update
        // mode are never set on the stored object.
        commonFields.retainAll(preFields);

        // 塞入字段
        for (String field : commonFields) {

            Object value = preAllDy.get(field);
            // With a number list, a number that is already taken ends the copy. Because the fields
            // are iterated in HashSet order, which other fields were copied before the return is
            // not fixed. Callers skip such rows instead of saving them.
            if (adminNumbers != null) {
                if (NUMBER.equals(field) && adminNumbers.contains(value.toString())) {
                    repeatAdmin.add((String) value);
                    Object o = preAllDy.get(NAME);
                    if (o != null) {
                        repeatAdmin.add(((OrmLocaleValue) o).getLocaleValue());
                    }
                    return;
                }
            }

            useEntityDy.set(field, preAllDy.get(field));
        }
    }

    /**
     * 将变化情况和实体对比后的更改后的数据变色
     */
    private void reduceDataChangeColor() {
        // Colours the changed cells of the current page using the instance's change map, which
        // getData filled during this load.
        BillList billList = this.getControl("billlistap");
        DynamicObjectCollection preDynamicObjects =
            billList.getListModel().getQueryResult().getCollection();
        Map<Integer, List<String>> changeCellMap = new HashMap<>(16);
        // 数据为空 不执行
        if (CollectionUtils.isEmpty(preDynamicObjects)) {
            return;
        }
        // 如果preDynamicObjects.get(i).getPkValue().toString()存在于change_column_map中，则证明已发生变化，需要特殊显示。
        for (int i = 0; i < preDynamicObjects.size(); i++) {
            DynamicObject dynamicObject = preDynamicObjects.get(i);
            // Rows with no entry, such as inserts and disables, give no change list and are not
            // styled.
            String changeColumnsJson = changeColumnsMap.get(dynamicObject.getPkValue().toString());
            List<String> changeColumns = JSON.parseObject(changeColumnsJson, new TypeReference<ArrayList<String>>() {
            });
            if (!CollectionUtils.isEmpty(changeColumns)) {
                // Grid rows are numbered across pages, so the page's starting offset is added to
                // the row index within the page.
                changeCellMap.put(getStartLine() + i, changeColumns);
            }
        }

        // 根据变化的单元格生成样式
        ArrayList<CellStyle> changeCellStyles = PresetDataGuideService.getCellStyles(changeCellMap);
        if (!CollectionUtils.isEmpty(changeCellStyles)) {
            billList.setCellStyle(changeCellStyles);
        }
    }

    /**
     * 获取开始的行索引
     */
    private int getStartLine() {
        // Pages are counted from 1. Example: page 3 with 20 rows per page starts at row 40, and
        // page 1 (or 0) starts at 0.
        BillList billList = this.getControl("billlistap");
        AbstractGrid.GridState entryState = billList.getEntryState();
        if (entryState.getCurrentPageIndex() <= 1) {
            return 0;
        }
        return (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
    }

    /**
     * Builds a display row for an insert or disable, holding plain values with no arrows. Parent
     * and level are shown by name, and "None" is used when none can be resolved.
     */
    private DynamicObject queryDy2PresetEntityDy(DynamicObject queryDy, String updateMode,
        Map<Object, DynamicObject> levelMap, Map<Object, DynamicObject> queryPreMap) {
        // 预置中间表的实例
        DynamicObject presetEntityDy = new DynamicObject(
            EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY));
        // 数据初始化
        for (String compareField : compareFields) {
            Object obj = queryDy.get(compareField);
            // 处理上级行政组织
            boolean parentEquals = PARENT_ID.equals(compareField);
            boolean levelEquals = ADMIN_DIVISION_LEVEL.equals(compareField);
            if (parentEquals || levelEquals) {
                // A String value is treated as an id and looked up in the preset map for parent or
                // the level map for level. A DynamicObject value is used directly for its name.
                if (obj instanceof String) {
                    Map<Object, DynamicObject> map = parentEquals ? queryPreMap : levelMap;
                    obj = map.get(Long.valueOf(obj.toString()));
                }
                if (obj != null) {
                    obj = ((DynamicObject) obj).getString(NAME);
                }
                // 为空就默认显示“无”
                if (obj == null) {
                    obj = ResManager.loadKDString("无",
                        "AdminDivisionPresetListPlugin_8",
                        PROJECT_NAME);
                }
            }
            presetEntityDy.set(compareField, obj);
        }
        // The update mode drives both the list's mode filter and the later grouping via the cached
        // key lists.
        presetEntityDy.set(UPDATE_MODE, updateMode);
        presetEntityDy.set("countryname", queryDy.get(COUNTRY_NAME));
        return presetEntityDy;
    }

    /**
     * 将parentid转成上级行政组织名称
     *
     * @param id     基础资料上级行政组织id
     * @param source 预置上级行政组织id
     * @return 上级行政组织名称
     */
    private String getParentNameById(String id, Map<Object, DynamicObject> source) {
        // An empty id, "0", or an id missing from the map all give the localized "None".
        String none = ResManager.loadKDString("无",
            "AdminDivisionPresetListPlugin_8",
            PROJECT_NAME);
        if (StringUtils.isEmpty(id) || ZERO.equals(id)) {
            return none;
        }
        DynamicObject dynamicObject = source.get(Long.parseLong(id));
        if (dynamicObject == null) {
            return none;
        } else {
            return dynamicObject.getString(NAME);
        }
    }

    /**
     * 将级次id转成级次名称
     *
     * @param id         基础资料级次id
     * @param levelMap 预置级次map
     * @return 基础资料级次名称
     */
    private String getAdminDivisionLevelNameById(String id, Map<Object, DynamicObject> levelMap) {
        // Unlike the parent lookup, an empty id, "0", or an unknown id gives an empty string, and
        // a match gives its name in the current locale.
        if (StringUtils.isEmpty(id) || ZERO.equals(id)) {
            return "";
        }
        DynamicObject dynamicObject = levelMap.get(Long.valueOf(id));
        if (dynamicObject == null) {
            return "";
        } else {
            return dynamicObject.getLocaleString(NAME).getLocaleValue();
        }
    }

    /**
     * Builds an update display row and appends to changeColumns each compared column whose
     * displayed value differs. The caller treats an empty result as "no change" and drops the row.
     */
    private DynamicObject getChangeColumnsAndSetChangeValue(List<String> changeColumns,
        DynamicObject dynamicObject, DynamicObject usedDy, Map<Object, DynamicObject> levelMap, Map<Object, DynamicObject> queryPreMap) {
        // 预置中间表的实例
        DynamicObject presetEntityDy = new DynamicObject(EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY));
        // 数据初始化
        for (String column : compareFields) {
            if (NAME.equals(column)) {
                ILocaleString preObj = dynamicObject.getLocaleString(NAME);
                ILocaleString useObj = usedDy.getLocaleString(NAME);
                // Name is compared per locale over the sorted union of both locale key sets,
                // leaving out the "GLang" key. A blank value on either side is treated as a single
                // space, so blank and missing count as equal.
                Set<String> set = new TreeSet<>();
                set.addAll(preObj.keySet());
                set.addAll(useObj.keySet());
                List<String> list = new ArrayList<>(10);
                set.remove("GLang");
                for (String s : set) {
                    String s1 = preObj.get(s);
                    String s2 = useObj.get(s);
                    if (StringUtils.isBlank(s1)) {
                        s1 = " ";
                    }
                    if (StringUtils.isBlank(s2)) {
                        s2 = " ";
                    }
                    if (!Objects.equals(s1, s2)) {
                        // Each differing locale adds "current→preset", and the entries are joined
                        // by semicolons. Example: stored "Old", preset "New" gives "Old→New".
                        list.add(s2 + SEPARATOR_ARROW + s1);
                    }
                }
                if (!list.isEmpty()) {
                    changeColumns.add(column);
                    presetEntityDy.set(column, String.join(SEPARATOR_SEMICOLON, list));
                } else {
                    presetEntityDy.set(column, dynamicObject.getString(column));
                }
                continue;
            }
            String none = ResManager.loadKDString("无",
                "AdminDivisionPresetListPlugin_8",
                PROJECT_NAME);
            // Both sides start as the localized "None", so a missing parent or level on one side
            // compares as "None" against the other side's name.
            String preObj = none;
            String useObj = none;
            // The preset side holds parent and level as ids, resolved through the preset map or
            // the level map. The stored side holds referenced objects, so both are compared by
            // name.
            if (PARENT_ID.equals(column)) {
                String pre = dynamicObject.getString(PARENT_ID);
                if (StringUtils.isNotBlank(pre)) {
                    DynamicObject preDy = queryPreMap.get(Long.valueOf(pre));
                    if (preDy != null) {
                        preObj = preDy.getString(NAME);
                    }
                }
                DynamicObject cur = usedDy.getDynamicObject(PARENT_ID);
                if (cur != null) {
                    useObj = cur.getString(NAME);
                }
            } else if (ADMIN_DIVISION_LEVEL.equals(column)) {
                String pre = dynamicObject.getString(ADMIN_DIVISION_LEVEL);
                if (StringUtils.isNotBlank(pre)) {
                    DynamicObject preDy = levelMap.get(Long.valueOf(pre));
                    if (preDy != null) {
                        preObj = preDy.getString(NAME);
                    }
                }
                DynamicObject cur = usedDy.getDynamicObject(ADMIN_DIVISION_LEVEL);
                if (cur != null) {
                    useObj = cur.getString(NAME);
                }
            } else {
                preObj = dynamicObject.getString(column);
                useObj = usedDy.getString(column);
            }
            // A difference is shown as "current→preset". Example: area code stored "X1", preset
            // "X2" gives "X1→X2". An equal value is shown once.
            if (!Objects.equals(preObj, useObj)) {
                changeColumns.add(column);
                presetEntityDy.set(column, useObj + SEPARATOR_ARROW + preObj);
            } else {
                presetEntityDy.set(column, useObj);
            }
        }
        presetEntityDy.set(UPDATE_MODE, UPDATE);
        presetEntityDy.set("countryname", dynamicObject.get(COUNTRY_NAME));
        return presetEntityDy;
    }

    /**
     * 预置数据与已有数据对比结果的列表数据提供者
     */
    class AdminDivisionPresetListProvider extends ListDataProvider {

        /**
         * Reports the filtered comparison size that the last getData stored, and falls back to the
         * default count before any load.
         */
        @Override
        public int getRealCount() {
            String listSize = getPageCache().get(LIST_SIZE);
            return listSize != null ? Integer.parseInt(listSize) : super.getRealCount();
        }

        /**
         * Runs the full comparison on every page request. It loads all preset rows for the country
         * and all system-preset stored rows, diffs them, applies the list filters in memory,
         * caches the results, and returns only the requested slice.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 从页面缓存中拿预置版本，再取预置来源
            String versionId = getPageCache().get(VERSION_ID);
            // The version's source field picks the country through SOURCE_COUNTRY_MAP, and the
            // same country id filters both queries.
            DynamicObject preDataVersion = BusinessDataServiceHelper.loadSingle(versionId, BD_PRE_DATA_VERSION);
            String source = preDataVersion.getString("source");
            QFilter presetQFilter = new QFilter(COUNTRY, "=", SOURCE_COUNTRY_MAP.get(source));
            // 拉取数据库预置系统预置的数据 issystem == '1', 关联行政国家两个字段
            QFilter adminQFilter = new QFilter(IS_SYSTEM, "=", "1").and(COUNTRY, "=",
                SOURCE_COUNTRY_MAP.get(source));
            // 查询字段处理出共有字段
            ArrayList<String> fields = new ArrayList<>(compareFields);
            fields.add(ENABLE);
            fields.add(COUNTRY_NAME);
            // 级次数据集合
            Map<Object, DynamicObject> levelMap = Arrays.stream(BusinessDataServiceHelper.load(
                    ADMIN_DIVISION_LEVEL_ENTITY, "id,name,number", new QFilter[]{}))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            // 根据过滤条件查询的预置数据
            Map<Object, DynamicObject> queryPreMap = Arrays.stream(BusinessDataServiceHelper.load(ADMIN_DIVISION_PRESET_ENTITY,
                    String.join(",", fields),
                    presetQFilter.toArray(), "AREACODE ASC")).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v,
                    (v1, v2) -> v1, LinkedHashMap::new));
            // 根据预置数据国家查询的行政组织
            Map<Object, DynamicObject> usedDynamicMap =
                Arrays.stream(BusinessDataServiceHelper.load(ADMIN_DIVISION_ENTITY,
                        String.join(",", fields),
                        adminQFilter.toArray()))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

            List<DynamicObject> compareList = new ArrayList<>(16);
            // 删除数据id
            List<String> delPks = new ArrayList<>(16);
            // 插入数据id
            List<String> insertPks = new ArrayList<>(16);
            // 遍历预置数据，与已有数据比较
            for (DynamicObject preDy : queryPreMap.values()) {
                Object pk = preDy.get(ID);
                DynamicObject usedDy = usedDynamicMap.get(pk);
                DynamicObject addDy;
                if (usedDy != null) {
                    List<String> changeColumns = new ArrayList<>(10);
                    addDy = getChangeColumnsAndSetChangeValue(changeColumns, preDy, usedDy, levelMap, queryPreMap);
                    // A preset row identical to its stored row produces no list row.
                    if (changeColumns.isEmpty()) {
                        continue;
                    }
                    // 增加发生变化的地方
                    String changeColumnsJson = SerializationUtils.toJsonString(changeColumns);
                    // The change map is keyed by primary key string. Its JSON column lists later
                    // colour cells, decide child refreshes and trigger the number-clash test.
                    changeColumnsMap.put(pk.toString(), changeColumnsJson);
                } else {
                    addDy = queryDy2PresetEntityDy(preDy, INSERT,
                        levelMap, queryPreMap);
                    insertPks.add(pk.toString());
                }
                compareList.add(addDy);
            }
            // 基础存在，预置没有
            for (Map.Entry<Object, DynamicObject> entry : usedDynamicMap.entrySet()) {
                DynamicObject delDy = entry.getValue();
                // 基础资料有并且预置没有
                boolean isDel = delDy.getBoolean(ENABLE)
                    && !changeColumnsMap.containsKey(entry.getKey().toString())
                    && !queryPreMap.containsKey(entry.getKey());
                // 作为禁用数据加入对比列表
                if (isDel) {
                    DynamicObject presetEntityDy =
                        queryDy2PresetEntityDy(delDy, DISABLE, null, null);
                    compareList.add(presetEntityDy);
                    delPks.add(entry.getKey().toString());
                }
            }

            // 把插入的pks和需要被禁用的pk进行存储
            getPageCache().put(CACHE_KEY_INSERT_PK, SerializationUtils.toJsonString(insertPks));
            getPageCache().put(CACHE_KEY_DEL_PK, SerializationUtils.toJsonString(delPks));
            // 将变换的内容存到缓存中
            getPageCache().put(CACHE_CHANGE_COLUMN_MAP,
                SerializationUtils.toJsonString(changeColumnsMap));
            // 取出过滤信息中的ftlike信息
            List<QFilter> ftLikeFilters = this.getQFilters().stream().filter(qFilter -> "ftlike".equals(qFilter.getCP())).collect(Collectors.toList());
            List<QFilter> quickFilters = recombineFastQFilter(ftLikeFilters);
            for (QFilter qFilter : quickFilters) {
                if (NAME.equals(qFilter.getProperty())) {
                    Object filter = qFilter.getValue();
                    if (filter != null) {
                        String filterStr = filter.toString().replaceAll("%", "");
                        compareList = compareList.stream().filter(e -> e.getString(NAME).contains(filterStr)).collect(Collectors.toList());
                    }
                }
            }
            // 取出过滤信息的updatemode信息
            for (QFilter qFilter : this.getQFilters()) {
                if (UPDATE_MODE.equals(qFilter.getProperty())) {
                    String filter = qFilter.getValue().toString();
                    if (filter != null) {
                        compareList = compareList.stream().filter(e -> filter.equals(e.getString(UPDATE_MODE))).collect(Collectors.toList());
                    }
                }
                if (NUMBER.equals(qFilter.getProperty())) {
                    Object filter = qFilter.getValue();
                    if (filter != null) {
                        String filterStr = filter.toString().replaceAll("%", "");
                        compareList = compareList.stream().filter(e -> e.getString(NUMBER).contains(filterStr)).collect(Collectors.toList());
                    }
                }
            }
            // 分片
            List<DynamicObject> pageCollect = compareList.stream().skip(start).limit(limit).collect(Collectors.toList());
            // 把对比后的数据缓存起来方便执行中数据提取
            getPageCache().put(CACHE_COMPARE_LIST, SerializationUtils.toJsonString(compareList));
            // 返回动态集合
            DynamicObjectCollection collections = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY), null, pageCollect);
            // The size is stored first because getRealCount reads it from the page cache on the
            // next line.
            getPageCache().put(LIST_SIZE, Integer.toString(compareList.size()));
            this.getQueryResult().setDataCount(getRealCount());
            this.getQueryResult().setCollection(collections);
            return collections;
        }
    }

    /**
     * 一键转换过滤器
     *
     * @param qFilters 结构化《"属性1,属性2#值"》的过滤条件
     * @return 转换后的like过滤条件
     */
    public static List<QFilter> recombineFastQFilter(List<QFilter> qFilters) {
        // A value of the form "p1,p2#v" becomes an OR of "like %v%" filters, one per property and
        // value. Example: "number,name#ab" gives number like %ab% OR name like %ab%.
        List<QFilter> fastQFilters = new ArrayList<>(10);
        for (QFilter qFilter : qFilters) {
            String originStr = qFilter.getValue().toString();
            int index = originStr.indexOf('#');
            // A value without '#' keeps its filter object, which is changed in place to "like",
            // along with any nested full-text filters.
            if (index == -1) {
                // 改变原来的cp 直接返回原来的过滤器
                qFilter.__setCP("like");
                if (qFilter.getNests(true).size() > 0) {
                    for (QFilter.QFilterNest filter : qFilter.getNests(true)) {
                        if ("ftlike".equals(filter.getFilter().getCP())) {
                            filter.getFilter().__setCP("like");
                        }
                    }
                }
                fastQFilters.add(qFilter);
                continue;
            }
            String[] propertySplit = originStr.substring(0, index).split(",");
            // The text after '#' is split on the backspace character, so it can carry several
            // values. The split always yields at least one element, so the reduce below always has
            // something to combine.
            String[] valueSplit = originStr.substring(index + 1).split("\b");
            List<QFilter> tempQFilters = Arrays.stream(propertySplit).map(
                property -> Arrays.stream(valueSplit).map(value -> new QFilter(property, "like", String.format("%%%s%%", value))).collect(Collectors.toList())
            ).flatMap(Collection::stream).collect(Collectors.toList());
            QFilter orQFilter = tempQFilters.stream().reduce((x1, x2) -> x1.or(x2)).get();
            fastQFilters.add(orQFilter);
        }
        return fastQFilters;
    }
}
