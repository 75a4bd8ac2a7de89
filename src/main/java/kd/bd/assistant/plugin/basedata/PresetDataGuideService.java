/*
 * Static helpers shared by the guide, history and version log plugins. They map a source key to
 * the preset list form or to the update log form, and they build red-font cell styles for changed
 * report cells. The two constants name the custom parameter and the field that the history list
 * uses to limit rows to a version time.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.orm.util.CollectionUtils;

/**
 * 预置数据指南的通用方法
 */
public class PresetDataGuideService {
    // 行政区域
    private static final String BD_ADMIN_DIVISION_ENTITY = "bd_admindivision";
    // 国别地区
    private static final String BD_COUNTRY_ENTITY = "bd_country";
    // 预置国家列表
    private static final String PRESET_COUNTRY_ENTITY = "bd_country_preset_data";
    // 预置行政区域地址
    private static final String PRESET_ADMIN_DIVISION_ENTITY = "bd_admindivision_preset";
    /**
     * The guide plugin sets this parameter by its literal name, and the history plugin reads it
     * through this constant, so both must stay the same.
     */
    public static final String VERSION_TIMESTAMP = "versionTimestamp";
    public static final String VERSION_COLUMN = "createtime";
    private static final String UPDATE_COLOR = "red";
    private static final String ADMIN_PRE_DATA_LOG = "bd_admin_predata_log";
    private static final String COUNTRY_PRE_DATA_LOG = "bd_country_predata_log";

    /**
     * 获取预置列表的表单标识
     *
     * @param source 单据来源
     */
    public static String getPreSetFormId(String source) {
        // Source must be non-null. The result stays empty when neither check matches.
        String billFormId = "";
        // The admin division check is a substring match, so any source containing that key maps to
        // the admin preset list; the country check below needs an exact match.
        if (source.contains(BD_ADMIN_DIVISION_ENTITY)) {
            billFormId = PRESET_ADMIN_DIVISION_ENTITY;
        }
        if (BD_COUNTRY_ENTITY.equals(source)) {
            billFormId = PRESET_COUNTRY_ENTITY;
        }
        return billFormId;
    }

    /**
     * 设置改变列字体
     */
    public static ArrayList<CellStyle> getCellStyles(Map<Integer, List<String>> changeCellMap) {
        // Makes one style for each row and column pair, in map order. For example,
        // {2:["name","code"], 5:[]} gives two styles for row 2, and row 5 is skipped because its
        // list is empty.
        ArrayList<CellStyle> changeCellStyles = new ArrayList<>(16);
        for (Map.Entry<Integer, List<String>> entry : changeCellMap.entrySet()) {
            Integer rowIndex = entry.getKey();
            List<String> columns = entry.getValue();
            if (CollectionUtils.isEmpty(columns)) {
                continue;
            }
            for (String column : columns) {
                CellStyle cellStyle = getCellStyle(rowIndex, column);
                changeCellStyles.add(cellStyle);
            }
        }
        return changeCellStyles;
    }

    private static CellStyle getCellStyle(Integer rowIndex, String column) {
        // 设置改变的单元格的样式
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(UPDATE_COLOR);
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(column);
        return cellStyle;
    }

    /**
     * 获取单据来源的预置数据更新日志编码
     */
    public static String getPreSetLogFormNumber(String source) {
        String billNumber = "";
        // A switch on a null source throws NullPointerException; any unmatched source returns an
        // empty string.
        switch (source) {
            case BD_ADMIN_DIVISION_ENTITY:
                billNumber = ADMIN_PRE_DATA_LOG;
                break;
            case BD_COUNTRY_ENTITY:
                billNumber = COUNTRY_PRE_DATA_LOG;
                break;
            default:
                break;
        }
        return billNumber;
    }

}
