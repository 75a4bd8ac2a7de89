/*
 * Edits a fixed-date holiday given by a month and one or more days of that month, with optional
 * shift rules per weekday kept in entry rows. The day combo is rebuilt from the month, and
 * choosing several days clears and hides the shift rules. On bind, the stored extendrules string
 * is expanded into rows. On save, the holiday name is built from month and day, and for a single
 * day the rows are validated and packed back into extendrules. A save click first checks for a
 * repeated name and date through PublicHolidayUtil and asks for confirmation before saving.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.plugin.calendar.enums.Week;
import kd.bd.assistant.plugin.util.PublicHolidayUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 固定日期节假日编辑页面插件
 *
 */
public class FixedDateFormPlugin extends AbstractFormPlugin {
    /**顺延规则编号**/
    private static final String EXTEND_RULES= "extendrules";
    /**
     * Months with 31 days, held as unpadded strings to match the month field's values.
     */
    private static final Set<String> BIG_MONTH
            = new HashSet<>(Arrays.asList("1", "3", "5", "7", "8", "10", "12"));
    /**
     * Day values 1 to 31. The combo takes a prefix of this list whose length comes from
     * getDayComboItemSize.
     */
    private static final List<String> DAY_OF_MONTH_LIST
            = Arrays.asList("1", "2", "3", "4", "5", "6", "7",
            "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
            "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31");


    @Override
    public void afterBindData(EventObject e) {
        Object monthValue = this.getModel().getValue("month");
        if (monthValue != null) {
            // false keeps the bound day value while the combo items are rebuilt for the loaded
            // month.
            setDayComboItem(monthValue.toString(), false);
        }
        String dayOfMonth = (String) this.getModel().getValue("dayofmonth");
        // A stored multi-day value clears the rules and entry rows and hides the advanced panel,
        // the same way propertyChanged does.
        if (isSetDayOfMonthMul(dayOfMonth)) {
            // 清空高级顺延规则
            this.getModel().setValue(EXTEND_RULES, null);
            // 清除分录
            deleteRows();
            // 隐藏高级顺延规则
            this.getView().setVisible(false, new String[]{"advconap"});
            return;
        } else {
            String rules = (String) this.getModel().getValue(EXTEND_RULES);
            if (StringUtils.isNotBlank(rules)) {
                // Each comma-separated token is a one-digit weekday code followed by a
                // two-character shift, the format built on save. For example, "602" gives a row
                // for code 6 with rule "02".
                String[] split = rules.split(",");
                batchCreateNewEntryRow(split);
            }
        }

        // Rebuilding rows from the stored string changes the model, so the form is marked
        // unchanged to keep it from appearing edited on open.
        this.getModel().setDataChanged(false);
    }

    /**
     * 新建指定行
     * @param split 顺延规则
     */
    private void batchCreateNewEntryRow(String[] split) {
        // The returned row indexes pair by position with the tokens in split.
        int[] rowSeq = this.getModel().batchCreateNewEntryRow("entryentity", split.length);
        int i = 0;
        for (String rule : split) {
            //首位为星期编码
            String value = Week.getValueByCode(Integer.parseInt(rule.substring(0, 1)));
            this.getModel().setValue("dayofweek", value, rowSeq[i]);
            //后两位为顺延规则
            this.getModel().setValue("rule", rule.substring(1, 3), rowSeq[i]);
            i++;
        }

    }

    /**
     * 设置日列表
     *
     * @param month    月
     * @param clearDay 是否清空日
     */
    private void setDayComboItem(String month, Boolean clearDay) {
        ComboEdit dayOfMonth = this.getControl("dayofmonth");
        List<ComboItem> list = new ArrayList<>(42);
        int dayComboItemSize = getDayComboItemSize(month);
        for (int i = 0; i < dayComboItemSize; i++) {
            String dayLabel = formatDay(DAY_OF_MONTH_LIST.get(i));
            list.add(new ComboItem(new LocaleString(dayLabel), DAY_OF_MONTH_LIST.get(i)));
        }
        // formatDay zero-pads the labels ("05") while the values stay unpadded ("5").
        dayOfMonth.setComboItems(list);
        //修改 月份 时清空天数
        if (clearDay) {
            // The previous day may not exist in the new month, such as 31 after switching to a
            // 30-day month, so a month change clears it.
            this.getModel().setValue("dayofmonth", null);
        }
    }

    private int getDayComboItemSize(String month) {
        int length = 0;
        // A blank month gets all 31 days. Other months outside BIG_MONTH get 30, and February gets
        // 29, which includes the leap day.
        if (!StringUtils.isBlank(month) && !BIG_MONTH.contains(month)) {
            length = DAY_OF_MONTH_LIST.size() - 1;
            if (2 == Integer.parseInt(month)) {
                //2月设置29天
                length = DAY_OF_MONTH_LIST.size() - 2;
            }
        } else {
            //1,3,5,7,8,10,12
            length = DAY_OF_MONTH_LIST.size();
        }
        return length;
    }

    /**
     * 字段值变化事件
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();

        //月改变时,总日数改变
        if ("month".equals(name)) {
            setDayComboItem((String) newValue, true);
        }
        if ("dayofmonth".equals(name)) {
            //选择多天时不支持高级顺延规则
            if (isSetDayOfMonthMul((String) newValue)) {
                // 清空高级顺延规则
                this.getModel().setValue(EXTEND_RULES, null);
                //清除分录
                deleteRows();
                //隐藏高级顺延规则
                this.getView().setVisible(false, new String[]{"advconap"});
            } else {
                //显示高级顺延规则
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
            }
        }
    }

    //是否多天,true-是
    private Boolean isSetDayOfMonthMul(String newValue) {
        // Counts the non-blank pieces between commas and returns true as soon as a second one
        // appears. For example, "5,,6" is multi-day, while "5," or null is not.
        if (StringUtils.isNotBlank(newValue)) {
            int i = 0;
            for (String s : newValue.split(",")) {
                if (StringUtils.isNotBlank(s)) {
                    i++;
                    if (i > 1) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    //删除所有分录
    private void deleteRows() {
        EntryGrid entryentity = getView().getControl("entryentity");
        // Row indexes 0 to n-1 are built from the grid's current entry data so that all rows are
        // deleted in one call.
        int length = entryentity.getEntryData().getDataEntitys().length;
        int[] rows = new int[length];
        for (int i = 0; i < length; i++) {
            rows[i] = i;
        }
        this.getModel().deleteEntryRows("entryentity", rows);
    }

    /**
     * 注册界面事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button save = getControl("save");
        save.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("save".equals(key)) {
            // Edit status is passed to the repeat check along with the whole data entity and the
            // fixed-date type.
            boolean isEditStatus = OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
            String errorInfo = PublicHolidayUtil.checkRepeatNameAndDate(this.getModel().getDataEntity(true),
                    PublicHolidayPlugin.HolidayType.FIXED_DATE, isEditStatus);
            // A non-empty message cancels this click and shows an OK/Cancel confirmation;
            // confirmCallBack then starts the save.
            if (!StringUtils.isEmpty(errorInfo)) {
                ConfirmCallBackListener saveConfirmCallBack = new ConfirmCallBackListener("save", this);
                this.getView().showConfirm(errorInfo, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, saveConfirmCallBack);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On confirmation, save runs directly through invokeOperation rather than through a second
        // button click.
        if (StringUtils.equalsIgnoreCase("save", callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("save");
        }
    }

    /*保存时生成节日名称；单日时校验顺延规则：星期不能重复，顺延后的星期不能与已选星期重叠
    */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if ("save".equals(operateKey)) {
            String month = (String) this.getModel().getValue("month");
            String dayOfMonth = (String) this.getModel().getValue("dayofmonth");
            // The name is written before any validation, using the month and day values as they
            // stand, so a multi-day value appears in the name with its commas.
            this.getModel().setValue("holiday", String.format(ResManager.loadKDString("%1$s月%2$s日", "FixedDateFormPlugin_0", "bos-i18nbd-formplugin", new Object[0]), month, dayOfMonth));
            // For a multi-day value extendrules is left untouched here; propertyChanged and
            // afterBindData clear it when several days are chosen.
            if (Boolean.FALSE.equals(isSetDayOfMonthMul(dayOfMonth))) {
                // 单日才有顺延规则设置
                /**已选星期**/
                List<String> selectedWeek = new ArrayList<>();
                /**顺延后的星期**/
                List<String> calculateRules = new ArrayList<>();
                /**全部顺延规则**/
                List<String> rules = new ArrayList<>(8);
                DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                /**已选星期，用于校验重复**/
                Set<String> set = new HashSet<>();
                boolean hasRepeatedWeek = false;
                for (DynamicObject dynamicObject : collection) {
                    String dayOfWeek = dynamicObject.getString("dayofweek");
                    String rule = dynamicObject.getString("rule");
                    // Only rows with both a weekday and a rule feed the overlap check and the
                    // saved tokens. A row with only a weekday still counts toward the duplicate
                    // check.
                    if (StringUtils.isNotBlank(dayOfWeek) && StringUtils.isNotBlank(rule)) {
                        selectedWeek.add(dayOfWeek);
                        calculateRules.add(getCal(rules, dayOfWeek, rule));
                    }
                    if (StringUtils.isNotBlank(dayOfWeek)) {
                        // The first repeated weekday ends the scan, so later rows are neither
                        // checked nor collected.
                        if (set.contains(dayOfWeek)) {
                            hasRepeatedWeek = true;
                            break;
                        } else {
                            set.add(dayOfWeek);
                        }
                    }
                }
                // Save fails if a weekday appears twice or if any shifted weekday is itself one of
                // the selected weekdays. Otherwise the collected tokens are joined with commas
                // into extendrules.
                if (Collections.disjoint(selectedWeek, calculateRules) && !hasRepeatedWeek) {
                    this.getModel().setValue(EXTEND_RULES, StringUtils.join(rules.toArray(), ","));
                } else {
                    throw new KDBizException(ResManager.loadKDString("顺延规则存在重叠，请检查顺延规则。", "FixedDateFormPlugin_2", "bos-i18nbd-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 计算顺延后的星期
     *
     * @param rules 规则合集
     * @param week  星期
     * @param rule  顺延天数
     * @return 顺延后的星期
     */
    private String getCal(List<String> rules, String week, String rule) {
        // Week.get maps the stored weekday value to its code. The saved token is that code
        // followed by the rule text, so code 6 with rule "02" gives "602".
        int code = Week.get(week).getCode();
        rules.add(code + rule);
        /* 顺延后的星期编码=(星期编码+顺延天数)%7，结果为0时取7 */
        int cal = (code + Integer.parseInt(rule)) % 7;
        // Java's % keeps the sign, so a zero or negative remainder is moved into 1 to 7. For
        // example, code 6 with rule "01" gives 7 % 7 = 0, which becomes 7, while code 6 with rule
        // "02" gives 1.
        if (cal <= 0) {
            cal += 7;
        }
        return Week.getValueByCode(cal);
    }


    // 格式化为两位数
    private String formatDay(String day) {
        // Parses the day and pads it to two digits, so "5" becomes "05".
        return String.format("%02d", Integer.parseInt(day));
    }

}
