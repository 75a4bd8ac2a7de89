/*
 * Holds the string keys used by the country plugins: the bd_country entity and its field keys,
 * operation and control keys, log entity names, and the COUNTRY_SYSTEM_FIELD array that the edit
 * page locks for system records and the import checks before overwriting a record.
 */
package kd.bd.assistant.plugin.basedata;

/**
 * 国家常量
 */
public final class CountryConst {

    /**
     * Resource project passed to ResManager.loadKDString with each localized message key in the
     * country plugins.
     */
    public static final String BOS_BD_FORMPLUGIN = "bos-i18nbd-formplugin";
    /**
     * Entity key used for every load and query of country records.
     */
    public static final String COUNTRY_ENTITY = "bd_country";
    public static final String ID = "id";

    /**
     * Field keys of bd_country. The first six here, plus AREA_CODE, make up
     * COUNTRY_SYSTEM_FIELD.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String FULL_NAME = "fullname";
    public static final String TWO_COUNTRY_CODE = "twocountrycode";
    public static final String THREE_COUNTRY_CODE = "threecountrycode";
    public static final String NUMERIC_CODE = "numericcode";
    public static final String SIMPLE_SPELL = "simplespell";
    public static final String DESCRIPTION = "description";
    public static final String FORMAT_PLAN_ID = "formatplanid";
    /**
     * Stored in COUNTRY_SYSTEM_FIELD, so it is locked and import-protected like the code fields
     * above it.
     */
    public static final String AREA_CODE = "areacode";
    public static final String LOGO = "logo";


    /**
     * 标记是否在预置表中存在
     */
    public static final String IS_SYSTEM = "issystem";

    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";

    public final static String STATUS = "status";
    /**
     * Compared against the FormOperate key in the edit page; only this operation triggers the copy
     * reset and the name checks.
     */
    public final static String SAVE = "save";
    public final static String DELETE = "delete";
    public final static String BILL_PARAM_IS_USE_PRESET_DATA = "isusepresetdata";
    /**
     * 以下为国家预置数据通知相关的常量：
     */
    public static final String BTN_ENABLE_NOTIFY = "btn_enable_notify";
    public static final String BTN_DISABLE_NOTIFY = "btn_disable_notify";
    public static final String BTN_UPDATE_LOG = "btn_update_log";
    public static final String PRESET_VERSION_LOG_ENTITY = "bd_preset_version_log";
    public static final String COUNTRY_PRE_DATA_LOG = "bd_country_predata_log";

    /**
     * 预置数据中不可修改的系统字段：
     * number("编码", "number"),
     * name("名称", "name"),
     * fullname("全称", "fullname"),
     * twocountrycode("2位国家代码", "twocountrycode"),
     * threecountrycode("3位国家代码", "threecountrycode"),
     * numericcode("数字国家代码", "numericcode"),
     * areacode("区号","areacode")
     */
    protected static final String[] COUNTRY_SYSTEM_FIELD = {
        NUMBER,
        NAME,
        FULL_NAME,
        TWO_COUNTRY_CODE,
        THREE_COUNTRY_CODE,
        NUMERIC_CODE,
        AREA_CODE
    };
}
