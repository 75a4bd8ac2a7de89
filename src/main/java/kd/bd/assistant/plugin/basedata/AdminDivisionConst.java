/*
 * Holds the string keys and fixed values shared by the administrative-division plugins. These
 * include entity identifiers, field keys passed to getModel().getValue/setValue and getControl,
 * operation keys compared with FormOperate.getOperateKey, and marker values such as level 1, the
 * upper-level type codes A and B, and the enable flags "1" and "0". All members but the last are
 * static final strings or ints, so the edit plugin pulls them in with a static import and uses
 * them unqualified. The level-record field key ADMIN_DIVISION_LEVEL is "basedatafield", while
 * LEVEL ("level") is the integer level number on both the division and the level record.
 */
package kd.bd.assistant.plugin.basedata;

/**
 * 行政区划基础常量类
 */
public class AdminDivisionConst {

	/**
	 * Resource project passed as the third argument to every ResManager.loadKDString call in the
	 * edit plugin, so each localized message is looked up under this project together with its own
	 * resource key.
	 */
	public static final String BOS_BD_FORMPLUGIN = "bos-i18nbd-formplugin";

	/**
	 * 国家基础资料标识
	 */
	public static final String COUNTRY_ENTITY = "bd_country";

	/**
	 * 行政级次
	 */
	public static final String ADMIN_DIVISION_LEVEL_ENTITY = "bd_admindivisionlevel";

	/**
	 * 行政区划基础资料标识
	 */
	public static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";

	/**
	 * 上级区划级次
	 */
	public static final String UP_LEVEL_NUM = "uplevelnum";

	/**
	 * 上级区划类型
	 */
	public static final String UP_LEVEL_TYPE = "upleveltype";

	/**
	 * 是否系统预设
	 */
	public static final String IS_SYSTEM = "issystem";

	/**
	 * 主键字段
	 */
	public static final String ID = "id";

	/**
	 * 区划编码字段
	 */
	public static final String NUMBER = "number";

	/**
	 * 区划名称字段
	 */
	public static final String NAME = "name";

	/**
	 * 级次字段
	 */
	public static final String LEVEL = "level";

	/**
	 * 是否城市编码字段
	 */
	public static final String IS_CITY = "iscity";

	/**
	 * 标准时区字段
	 */
	public static final String TIME_ZONE = "timezone";

	/**
	 * 国家字段
	 */
	public static final String COUNTRY = "country";

	/**
	 * 父级字段
	 */
	public static final String PARENT = "parent";

	/**
	 * 启用字段
	 */
	public static final String ENABLE = "enable";

	/**
	 * 级次标识字段
	 */
	public static final String ADMIN_DIVISION_LEVEL = "basedatafield";

	/**
	 * 导入字段
	 */
	public static final String IMPORT_PROP = "importprop";

	/**
	 * 状态字段
	 */
	public static final String STATUS = "status";

	/**
	 * 禁用人字段
	 */
	public static final String DISABLER = "disabler";

	/**
	 * 禁用日期字段
	 */
	public static final String DISABLE_DATE = "disabledate";

	/**
	 * 行政区划全称字段
	 */
	public static final String FULL_NAME = "fullname";

	/**
	 * 长编码字段
	 */
	public static final String LONG_NUMBER = "longnumber";

	/**
	 * 是否末级字段
	 */
	public static final String IS_LEAF = "isleaf";

	/**
	 * 全拼字段
	 */
	public static final String FULL_SPELL = "fullspell";

	/**
	 * 简拼字段
	 */
	public static final String SIMPLE_SPELL = "simplespell";

	/**
	 * 描述字段
	 */
	public static final String DESCRIPTION = "description";

	/**
	 * 城市编码字段
	 */
	public static final String CITY_NUMBER = "citynumber";

	/**
	 * 行政区划编码（电话区号）
	 */
	public static final String AREA_CODE = "areacode";

	/**
	 * 标准时区字段
	 */
	public static final String INTE_TIMEZONE = "inte_timezone";

	/**
	 * 横向绑定：浏览页面保存
	 */
	public static final String SAVE = "save";

	/**
	 * 横向绑定：浏览页面覆盖
	 */
	public static final String OVERRIDE = "override";

	/**
	 * 横向绑定：浏览页面新增
	 */
	public static final String NEW = "new";

	/**
	 * 横向绑定：主数据库覆盖且新增
	 */
	public static final String OVERRIDENEW = "overridenew";

	/**
	 * 横向绑定：浏览页面删除
	 */
	public static final String DELETE = "delete";

	/**
	 * 横向绑定：浏览页面禁用
	 */
	public static final String DISABLE = "disable";
	
	/**
	 * 导入类型字段
	 */
	public static final String IMPORT_TYPE = "importtype";

	/**
	 * 第一级
	 */
	public static final int FIRST_LEVEL = 1;

	/**
	 * A 国家
	 */
	public static final String UP_LEVEL_TYPE_COUNTRY = "A";

	/**
	 * B 行政区划
	 */
	public static final String UP_LEVEL_TYPE_DIVISION = "B";

	/**
	 * 有效值
	 */
	public static final String ENABLE_VAL = "1";

	/**
	 * 无效值
	 */
	public static final String DISABLE_VAL = "0";

	/**
	 * 字段注册时，map的初始容量
	 */
	public static final int INITIAL_CAPACITY = 16;

	/**
	 * 英文语言code
	 */
	public static final String EN_US = "en_US";

	/**
	 * 中文语言code
	 */
	public static final String ZH_CN = "zh_CN";

	/**
	 * 表单插件参数是否开启预置功能
	 */
	public static final String BILL_PARAM_IS_USE_PRESET_DATA = "isusepresetdata";

	/**
	 * Groups the keys number, name, simplespell and fullspell as one set of import-related fields.
	 * Being protected, it is visible only inside this package and to subclasses, and its array
	 * elements can still be reassigned by code that can see it.
	 */
	protected static final String[] IMPORT_SYSTEM_FIELD = { "number", "name", "simplespell", "fullspell" };
}
