/*
 * Form plugin for editing a single exchange-rate record. It keeps the direct rate (excval) and the
 * indirect rate (indirectexrate) as reciprocals of each other and rounds them to a precision taken
 * from ExchangeRateService or from the field. It also locks or fills both rates from the source
 * currency, target currency, rate table and effective date. Form events drive it: preOpenForm may
 * turn an edit into a view, the bind events set visibility, precision and date bounds,
 * propertyChanged sends every field change through lockSrcTarCur and then exratePropertyChanged,
 * and beforeDoOperation checks rates and overlapping validity periods on save. The isFirst field
 * is the only instance state, a guard shared by the two rate branches so that writing one rate
 * from the other does not recompute it again. afterImportData repeats the save checks for imported
 * rows against the database, taking missing values from the model when a row updates an existing
 * record.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;

/**
 * 汇率单据界面插件
 */
public class ExRateEditPlugin extends AbstractFormPlugin {
    /**
     * Used only to record failures while parsing the fixed date bounds in exratePropertyChanged.
     */
    private static final Log logger = LogFactory.getLog(ExRateEditPlugin.class);
    /** 汇率表 */
    private static final String EXCTABLE = "exctable";
    /** 币别 */
    private static final String BD_CURRENCY = "bd_currency";
    /** 间接汇率 */
    private static final String INDIRECTEXRATE = "indirectexrate";
    /** 直接汇率 */
    private static final String EXCVAL = "excval";
    /** 源币别 */
    private static final String ORGCUR = "orgcur";
    /** 目标币别 */
    private static final String CUR = "cur";
    /** 汇率表体 */
    private static final String BD_EXRATE_TREE = "bd_exrate_tree";
    /** 生效日期 */
    private static final String EFFECTDATE = "effectdate";
    /** 失效日期 */
    public static final String EXPIRY_DATE = "expirydate";
    /** 保存新增 */
    private static final String BTNSAVE1 = "btnsave1";
    /** 保存 */
    private static final String BTNSAVE = "btnsave";
    /** 汇率配置 */
    public static final String BD_EXRATE_CONFIG = "bd_exrate_config";
    /** 汇率精度管控 */
    private static final String PRECISION_CONTROL = "precisioncontrol";
    /**
     * Fallback scale for reciprocal division when neither the precision control nor the field's
     * own property supplies one; zero constants are also set to this scale before comparisons.
     */
    private static final int DEFAULT_SCALE = 10;
    /** 汇率表 */
    public static final String BD_EXRATETABLE = "bd_exratetable";
    /** 主键 */
    public static final String ID = "id";
    /**
     * Re-entry guard for the two rate branches of exratePropertyChanged: true means no reciprocal
     * update is in progress; initialize resets it for each form instance.
     */
    private boolean isFirst = true;

    /**
     * Same key as EXPIRY_DATE; the methods of this class read and write through this constant.
     */
    public static final String EXPIRYDATE = "expirydate";

    /**
     * Runs before the form opens, so changing the status on the show parameter here makes the
     * record open read-only. Only opens in edit status that carry a primary key are checked, and a
     * key with no stored record leaves the status unchanged.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	super.preOpenForm(e);
        BaseShowParameter parameter = (BaseShowParameter) e.getFormShowParameter();
        // 如果是编辑状态则根据主键查询
        // 如果受控会计平台中引用
        if(parameter.getStatus().equals(OperationStatus.EDIT)) {
            Object pkId = parameter.getPkId();
            if(pkId != null) {
                // The whole tree record is loaded only to read its datasource value.
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, BD_EXRATE_TREE);
                if (dy != null) {
                    // 汇率源  “FX_002受控会计进行维护”
                    if ("FX_002".equals(dy.getString("datasource"))) {
                        // 如果是 FX_002 控制会计进行维护
                        // 更改状态为只读
                        parameter.setStatus(OperationStatus.VIEW);
                    }
                }
            }
        }
    }

    /**
     * Resets the guard so a new form instance never starts with a stale false left by an
     * interrupted rate update.
     */
    @Override
    public void initialize() {
        isFirst = true;
    }

    /**
     * Only Save operations are checked. Both checks run even when the first one has already
     * cancelled, so the rate tip and the overlap error can appear together.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            BigDecimal exrate = (BigDecimal) this.getModel().getValue(EXCVAL);
            BigDecimal indirectExrate = (BigDecimal) this.getModel().getValue(INDIRECTEXRATE);
            // compareTo ignores scale, so 0, 0.00 and 0E-10 all count as zero, and an empty rate
            // counts as zero too. Saving is blocked only when both rates are zero.
            if ((exrate == null || BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(exrate) == 0)
                    && (indirectExrate == null || BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(indirectExrate) == 0)) {
                getView().showTipNotification(ResManager.loadKDString("直接汇率和间接汇率不能同时为空。", "ExRateEditPlugin_0",
                        "bos-i18nbd-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 保存时校验：同一个汇率表&相同币别下 生效期不能重叠
            if (!checkValueRepeat()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns false and shows an error when another record in the same rate table, with the same
     * source and target currency, has a validity period overlapping this one. The check runs only
     * when an expiry date is filled; without one it returns true at once. Candidate records are
     * loaded with just id and the two dates, and each is tested by dateIsOverlap.
     */
    private boolean checkValueRepeat() {
        // 同一个汇率表&相同币别下 生效期不能重叠
        // 读取失效日期
        Object value = getModel().getValue(EXPIRYDATE);
        // 读取汇率表
        DynamicObject excTable = (DynamicObject) getModel().getValue(EXCTABLE);
        // 源币别
        DynamicObject orgCur = (DynamicObject) getModel().getValue(ORGCUR);
        // 目标币别 cur
        DynamicObject cur = (DynamicObject) getModel().getValue(CUR);
        // 读取生效日期
        Date effectDate1 = (Date) getModel().getValue(EFFECTDATE);
        // 判断是否有相同的数据
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        // Bill status and primary key decide below whether the record being edited is among the
        // loaded rows and must be skipped.
        BillOperationStatus billStatus = baseShowParameter.getBillStatus();
        Object pkId = baseShowParameter.getPkId();
        if (value != null) {
            Date expiryDate1 = (Date) value;
            QFilter qFilter = new QFilter(EXCTABLE, "=", excTable.getPkValue());
            qFilter.and(ORGCUR, "=", orgCur.getPkValue());
            qFilter.and(CUR, "=", cur.getPkValue());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BD_EXRATE_TREE, ID + ","
                    + EFFECTDATE + "," + EXPIRYDATE, qFilter.toArray());
            // A row is compared unless it is the record being edited: on add-new or with no
            // primary key every row counts, otherwise the row whose key equals pkId is skipped. A
            // stored row with a missing date counts as overlapping, because dateIsOverlap returns
            // true for any null bound.
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 修改时排除它自己
                if (BillOperationStatus.ADDNEW.equals(billStatus) || pkId == null || !pkId.equals(dynamicObject.getPkValue())) {
                    Date effectDate2 = dynamicObject.getDate(EFFECTDATE);
                    Date expiryDate2 = dynamicObject.getDate(EXPIRYDATE);
                    boolean dateIsOverlap = dateIsOverlap(effectDate1, expiryDate1, effectDate2, expiryDate2);
                    if (dateIsOverlap) {
                        // The message names the pair by the currencies' name fields and stops at
                        // the first overlapping row.
                        String message = String.format(ResManager.loadKDString("“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。", "ExRateEditPlugin_1",
                                "bos-i18nbd-formplugin", new Object[0]), orgCur.getString("name"), cur.getString("name"));
                        getView().showErrorNotification(message);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * When the new record already carries a rate table, the target currency defaults to that
     * table's own currency, read by a light query that returns only cur.id under the alias curid.
     * lockSrcTarCur then sets the rate fields' enabled state and values for the new record.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject exRateTableItem = (DynamicObject) this.getModel().getValue(EXCTABLE);
        if (exRateTableItem != null) {
            QFilter qFilter = new QFilter(ID, "=", exRateTableItem.get(ID));
            exRateTableItem = QueryServiceHelper.queryOne(BD_EXRATETABLE, "cur.id curid", new QFilter[]{qFilter});
            this.getModel().setValue(CUR, exRateTableItem.get("curid"));
        }
        lockSrcTarCur(false);
    }

    /**
     * Prepares the rate fields before data is shown. Save buttons are disabled when either rate is
     * empty or zero, which is stricter than the save check that blocks only when both are zero;
     * exratePropertyChanged enables the buttons again after any rate edit.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 如果启用了精度管控，则隐藏精度
        QFilter qFilter = new QFilter(PRECISION_CONTROL, "=", true);
        // Any config row with precision control switched on is enough to hide the precision field.
        if (QueryServiceHelper.exists(BD_EXRATE_CONFIG, qFilter.toArray())) {
        	this.getView().setVisible(false, new String[]{"precision"});
       }

       lockSrcTarCur(false);
       // Both calls patch control metadata of the two rate fields: the first sets their scale, the
       // second applies the precision-control patch.
       setExRatePrecision();
       setExRateShowTailZero();
       // 汇率为空或为0时不允许保存
       BigDecimal exrate = (BigDecimal) this.getModel().getValue(EXCVAL);
       BigDecimal indirectExrate = (BigDecimal) this.getModel().getValue(INDIRECTEXRATE);
       if (exrate == null || indirectExrate == null
               || BigDecimal.ZERO.compareTo(exrate) == 0
               || BigDecimal.ZERO.compareTo(indirectExrate) == 0) {
           getView().setEnable(false, BTNSAVE1, BTNSAVE);
       }
    }

    /**
     * The rate table's expirydate flag decides the expiry field: hidden when the flag is off or
     * the table has no such property, mandatory when it is on. Afterwards each date control is
     * bounded by the other date, so the effective date cannot be picked after the expiry date and
     * the expiry date cannot be picked before the effective date.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取控件
        // 读取汇率表
        DynamicObject excTable = (DynamicObject) getModel().getValue(EXCTABLE);
        DateEdit expiryDateEdit = (DateEdit) this.getView().getControl(EXPIRYDATE);
        if (excTable != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATETABLE, new QFilter(ID, "=",
                    excTable.getPkValue()).toArray());
            if (dynamicObject != null) {
                boolean isContains = dynamicObject.containsProperty(EXPIRYDATE);
                if (isContains) {
                    boolean isOpen = dynamicObject.getBoolean(EXPIRYDATE);
                    if (!isOpen) {
                        // 设置 "expirydate" 字段不可见
                        this.getView().setVisible(Boolean.FALSE, new String[]{EXPIRYDATE});
                    } else {
                        // 如果汇率表里启用了失效日期，汇率中的失效日期设置为必录
                        expiryDateEdit.setMustInput(true);
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{EXPIRYDATE});
                }
            }
        }
        // 生效日期动态显示最大值、失效日期动态显示最小值
        Date effectDate = (Date) getModel().getValue(EFFECTDATE);
        Date expiryDate = (Date) getModel().getValue(EXPIRYDATE);
        DateEdit effectDateEdit = (DateEdit) this.getView().getControl(EFFECTDATE);
        // Bounds are set only for dates already filled; an empty date leaves the other control
        // unbounded.
        if (effectDate != null && expiryDateEdit != null) {
            expiryDateEdit.setMinDate(effectDate);
        }
        if (expiryDate != null && effectDateEdit != null) {
            effectDateEdit.setMaxDate(expiryDate);
        }
    }

    /**
     * When precision control is on in any config row, pushes the metadata patch {item: {sz:
     * false}} to both rate controls; otherwise the controls keep their metadata.
     */
    private void setExRateShowTailZero() {
        QFilter qFilter = new QFilter(PRECISION_CONTROL, "=", true);
        boolean exists = QueryServiceHelper.exists(BD_EXRATE_CONFIG, qFilter.toArray());
        if (exists) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> itemMap = new HashMap<>(16);
            map.put("item",itemMap);
            itemMap.put("sz", false);
            this.getView().updateControlMetadata(INDIRECTEXRATE, map);
            this.getView().updateControlMetadata(EXCVAL, map);
        }
    }

    /**
     * 设置汇率的显示精度
     */
    private void setExRatePrecision() {
        DynamicObject orgCur = (DynamicObject) getModel().getValue(ORGCUR);
        DynamicObject cur = (DynamicObject) getModel().getValue(CUR);
        if (orgCur == null || cur == null ) {
            // 源币别、目标币别任一为空直接退出
            return;
        }
        // Both currencies are non-null here, so Optional only converts each primary key to Long
        // through its string form, e.g. a key printed as 12345 becomes 12345L.
        Long currency1 = Optional.of(orgCur).map(item -> Long.valueOf(item.getPkValue().toString())).orElse(null);
        Long currency2 = Optional.of(cur).map(item -> Long.valueOf(item.getPkValue().toString())).orElse(null);
        // A null precision means no precision rule applies to this pair, and the control scale is
        // left unchanged.
        BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(currency1, currency2);
        if (exRatePrecision != null) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            int setScale = exRatePrecision.intValue();
            // In view mode the shown scale is widened to the longest scale actually stored for the
            // same pair, table and effective time, so stored values are not shown rounded; e.g.
            // precision 4 and a stored 0.137931 give a shown scale of 6.
            if(status == OperationStatus.VIEW){
                // 查看态下，读取生效时间、汇率表id
                Timestamp effectedTime = (Timestamp) getModel().getValue(EFFECTDATE);
                DynamicObject exRateTable = (DynamicObject) getModel().getValue(EXCTABLE);
                Long exRateTableId = (Long) exRateTable.getPkValue();
                int effectedLongestScale = getEffectedLongestScale(currency1, currency2, effectedTime, exRateTableId);
                // 相应的精度和精度管控精度取最大值作为展示精度
                setScale = Math.max(exRatePrecision.intValue(), effectedLongestScale);
            }
            setExRatePrecision2Ui(setScale);
        }
    }

    /**
     * 设置汇率精度
     *
     * @param scale 设置的精度值
     */
    private void setExRatePrecision2Ui(int scale) {
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> itemMap = new HashMap<>(16);
        map.put("item",itemMap);
        itemMap.put("sc", scale);
        this.getView().updateControlMetadata(INDIRECTEXRATE, map);
        this.getView().updateControlMetadata(EXCVAL, map);
    }

    /**
     * 根据币别信息以及生效时间得到数据中的汇率的最长精度
     *
     * @param currency1     源币别Id
     * @param currency2     目标币别Id
     * @param effectedTime 生效时间
     * @param exRateTableId 汇率表Id
     * @return 生效历史汇率的最长精度
     */
    public static Integer getEffectedLongestScale(Long currency1, Long currency2, Timestamp effectedTime, Long exRateTableId) {
        if (currency1 == null || currency2 == null) {
            // 币别id为空代表未填写币别信息
            return 0;
        }
        QFilter qFilter = new QFilter(ORGCUR, "=", currency1).and(CUR, "=", currency2).and("exctable.id", "=", exRateTableId).and(EFFECTDATE, "=", effectedTime);
        String selectedProps = new StringJoiner(",").add(EXCVAL).add(INDIRECTEXRATE).toString();
        // Only the two rate properties are selected; the map is keyed by primary key and only its
        // values are used.
        Map<Object, DynamicObject> loadExRate = BusinessDataServiceHelper.loadFromCache(BD_EXRATE_TREE, selectedProps, qFilter.toArray());

        // 得到表内汇率值（直接/间接）去掉末尾零后的最长精度
        return loadExRate.values().stream().map(exRate -> {
            BigDecimal directRate = (BigDecimal) exRate.get(EXCVAL);
            BigDecimal indirectRate = (BigDecimal) exRate.get(INDIRECTEXRATE);

            BigDecimal directRateDecimal = directRate.stripTrailingZeros();
            BigDecimal indirectRateDecimal = indirectRate.stripTrailingZeros();

            // For 7.2500 and 0.137931 the stripped forms 7.25 and 0.137931 have scales 2 and 6, so
            // the row gives 6. A whole number such as 100 strips to 1E+2 with scale -2, so the
            // result can be negative when every stored rate is such a number.
            return Math.max(directRateDecimal.scale(), indirectRateDecimal.scale());
        }).max(Integer::compareTo).orElse(0);
    }


    /**
     * 数据复制后清空汇率
     *
     * @param event 数据复制事件源
     */
    @Override
    public void afterCopyData(EventObject event) {
        // With both rates empty the save check in beforeDoOperation blocks saving, so the copy
        // cannot be saved until a rate is entered.
        super.afterCopyData(event);
        this.getModel().setValue(EXCVAL, null);
        this.getModel().setValue(INDIRECTEXRATE, null);
    }

    /**
     * Every field change first re-runs lockSrcTarCur without clearing, so the enabled state and
     * forced values of the rates follow the current currencies, table and effective date; the
     * field-specific handling runs after that.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        lockSrcTarCur(false);
        // 处理汇率字段变化
        exratePropertyChanged(propertyChangedArgs);
    }

    /**
     * Scale for a reciprocal written to the field named key: the configured precision for the
     * currency pair when ExchangeRateService returns one, else the field's declared DecimalProp
     * scale, else DEFAULT_SCALE.
     */
    private int getScale(String key) {
        DynamicObject orgCur = (DynamicObject) getModel().getValue(ORGCUR);
        DynamicObject cur = (DynamicObject) getModel().getValue(CUR);

        Long currency1 = (Long) orgCur.getPkValue();
        Long currency2 = (Long) cur.getPkValue();

        // 根据精度管控得到精度
        BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(currency1, currency2);
        if (exRatePrecision == null) {
            DecimalProp decimalProp = (DecimalProp) this.getModel().getProperty(key);
            if (decimalProp != null) {
                return decimalProp.getScale();
            }
            return DEFAULT_SCALE;
        }
        return exRatePrecision.intValue();
    }


    /**
     * Dispatches on the changed field's name and reads the new or old value from the first entry
     * of the change set. Rate branches write the reciprocal rate, currency branches reset rates
     * and precision, the table branch shows or hides the expiry date, and the date branches keep
     * each date picker bounded by the other.
     */
    private void exratePropertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String name;
        BigDecimal excval = null;     //直接汇率值
        BigDecimal indirectexrate = null;     //间接汇率值
        name = propertyChangedArgs.getProperty().getName();
        switch (name) {
            case EXCVAL:
                // The flag is cleared before the opposite rate is set, so the change event that
                // setValue raises for that rate returns at once instead of recomputing this one.
                // The flag is set back to true once the opposite rate is set.
                if (isFirst) {
                    isFirst = false;
                    excval = (BigDecimal) propertyChangedArgs.getChangeSet()[0].getNewValue();
                    if (excval != null && BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(excval) != 0) {
                        // Example: a direct rate of 8 at scale 4 gives 1/8 = 0.1250, and a direct
                        // rate of 3 gives 0.3333 under HALF_UP rounding.
                        indirectexrate = BigDecimal.ONE.divide(excval, getScale(INDIRECTEXRATE), BigDecimal.ROUND_HALF_UP);
                    } else {
                        // An empty or zero direct rate cannot be inverted, so the indirect rate is
                        // written as zero instead.
                        indirectexrate = BigDecimal.ZERO;
                    }
                    this.getModel().setValue(INDIRECTEXRATE, indirectexrate);
                    isFirst = true;
                    // Re-enables the save buttons that beforeBindData may have disabled; the save
                    // check still blocks a record whose two rates are both zero.
                    this.getView().setEnable(true, BTNSAVE1, BTNSAVE);
                } else {
                    // Reached when this change was written by the INDIRECTEXRATE branch itself.
                    return;
                }
                break;
            // Mirror of the EXCVAL branch with the roles swapped: e.g. an indirect rate of 0.125
            // at scale 4 gives a direct rate of 8.0000, and an empty or zero indirect rate writes
            // a zero direct rate.
            case INDIRECTEXRATE:
                if (isFirst) {
                    isFirst = false;
                    indirectexrate = (BigDecimal) propertyChangedArgs.getChangeSet()[0].getNewValue();
                    if (indirectexrate != null && BigDecimal.ZERO.setScale(DEFAULT_SCALE).compareTo(indirectexrate) != 0) {
                        excval = BigDecimal.ONE.divide(indirectexrate, getScale(EXCVAL), BigDecimal.ROUND_HALF_UP);
                    } else {
                        excval = BigDecimal.ZERO;
                    }
                    this.getModel().setValue(EXCVAL, excval);
                    isFirst = true;
                    this.getView().setEnable(true, BTNSAVE1, BTNSAVE);
                } else {
                    // Reached when this change was written by the EXCVAL branch itself.
                    return;
                }
                break;
            case ORGCUR:
                DynamicObject cur = (DynamicObject) this.getModel().getValue(CUR);
                DynamicObject oldOrgCur = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getOldValue();
                // Clearing is requested only when the previous source currency equals the current
                // target, that is when the pair was a same-currency pair whose rates lockSrcTarCur
                // had forced; if the new pair differs and the fields become editable, those forced
                // rates are reset to zero.
                if (oldOrgCur != null && cur != null) {
                    if (oldOrgCur.getPkValue().equals(cur.getPkValue())) {
                        lockSrcTarCur(true);
                    } else {
                        lockSrcTarCur(false);
                    }
                } else {
                    lockSrcTarCur(false);
                }
                // Precision is recomputed for the new pair after locking, so the reciprocal scale
                // used later matches the current currencies.
                setExRatePrecision();
                break;
            case CUR:
                DynamicObject orgCur = (DynamicObject) this.getModel().getValue(ORGCUR);
                DynamicObject oldCur = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getOldValue();
                // Same rule as the source-currency branch, comparing the previous target currency
                // with the current source.
                if (oldCur != null && orgCur != null) {
                    if (oldCur.getPkValue().equals(orgCur.getPkValue())) {
                        lockSrcTarCur(true);
                    } else {
                        lockSrcTarCur(false);
                    }
                } else {
                    lockSrcTarCur(false);
                }
                setExRatePrecision();
                break;
            case EXCTABLE:
                // 根据汇率表是否启用失效日期，控制失效日期的显示与必录
                DynamicObject newValue = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue();
                // A cleared table leaves the expiry field as it is. Unlike afterBindData, this
                // branch also clears the stored expiry date when the new table has the flag off,
                // and shows the field again when it is on.
                if (newValue != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATETABLE, new QFilter(ID, "=",
                            newValue.getPkValue()).toArray());
                    boolean isContains = dynamicObject.containsProperty(EXPIRYDATE);
                    if (isContains) {
                        boolean isOpen = dynamicObject.getBoolean(EXPIRYDATE);
                        DateEdit dateEdit = (DateEdit) this.getView().getControl(EXPIRYDATE);
                        if (!isOpen) {
                            // 清空并隐藏失效日期 & 取消必录
                            this.getView().setVisible(Boolean.FALSE, new String[]{EXPIRYDATE});
                            this.getModel().setValue(EXPIRYDATE, null);
                            dateEdit.setMustInput(false);
                        } else {
                            this.getView().setVisible(Boolean.TRUE, new String[]{EXPIRYDATE});
                            dateEdit.setMustInput(true);
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{EXPIRYDATE});
                    }
                }
                break;
            case EXPIRYDATE:
                // 失效日期动态控制生效日期的最大值
                Date expiryDate = (Date) propertyChangedArgs.getChangeSet()[0].getNewValue();
                DateEdit effectDateEdit = (DateEdit) this.getView().getControl(EFFECTDATE);
                // A cleared expiry date resets the effective-date upper bound to a fixed
                // far-future date instead of leaving the old bound in place.
                if (expiryDate != null) {
                    effectDateEdit.setMaxDate(expiryDate);
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        effectDateEdit.setMaxDate(sdf.parse("2999-12-31"));
                    } catch (ParseException e) {
                        logger.error("日期格式转换错误");
                    }
                }
                break;
            case EFFECTDATE:
                // 生效日期动态控制失效日期的最小值
                Date effectDate = (Date) propertyChangedArgs.getChangeSet()[0].getNewValue();
                DateEdit expiryDateEdit = (DateEdit) this.getView().getControl(EXPIRYDATE);
                // A cleared effective date resets the expiry-date lower bound to a fixed early
                // date instead of leaving the old bound in place.
                if (effectDate != null) {
                    expiryDateEdit.setMinDate(effectDate);
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        expiryDateEdit.setMinDate(sdf.parse("1900-01-01"));
                    } catch (ParseException e) {
                        logger.error("日期格式转换错误");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets whether both rate fields can be edited and what they hold. With either currency empty,
     * both rates are disabled and zero. With equal currencies they are disabled and set to 1 when
     * table and effective date are filled, else to 0. With differing currencies they are enabled
     * only when table and date are filled, otherwise disabled and zero. isCleanExRate matters only
     * in the enabled case, where true resets both rates to zero and false keeps what was typed.
     */
    private void lockSrcTarCur(boolean isCleanExRate) {
        Object excTable = this.getModel().getValue(EXCTABLE);
        Object effectDate = this.getModel().getValue(EFFECTDATE);
        Object orgCur = this.getModel().getValue(ORGCUR);
        Object cur = this.getModel().getValue(CUR);
        if (orgCur != null && cur != null) {
            if (orgCur.equals(cur)) {
                if (excTable != null && effectDate != null) {
                    this.getView().setEnable(false, EXCVAL, INDIRECTEXRATE);
                    this.getModel().setValue(EXCVAL, BigDecimal.ONE);
                    this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ONE);
                } else {
                    this.getView().setEnable(false, EXCVAL, INDIRECTEXRATE);
                    this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
                    this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
                }
            } else {
                if (excTable == null || effectDate == null) {
                    this.getView().setEnable(false, EXCVAL, INDIRECTEXRATE);
                    this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
                    this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
                } else {
                    // 汇率表、生效日期、币别均有值时允许录入汇率
                    this.getView().setEnable(true, EXCVAL, INDIRECTEXRATE);
                    if (isCleanExRate) {
                        this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
                        this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
                    }
                }
            }
            return;
        }
        this.getView().setEnable(false, EXCVAL, INDIRECTEXRATE);
        this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
        this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
    }

    /**
     * Both ranges are treated as closed intervals, so ranges that share only an endpoint overlap.
     * Example: times 100–200 and 200–300 pass the first test (200 < 200 is false) and then 100 <=
     * 300 gives true; 100–199 and 200–300 return false at once. Any null bound counts as overlap.
     */
    private boolean dateIsOverlap(Date startDate1, Date endDate1, Date startDate2, Date endDate2) {
        if (startDate1 == null || endDate1 == null || startDate2 == null || endDate2 == null) {
            return true;
        }
        if (endDate1.getTime() < startDate2.getTime()) {
            return false;
        }
        return startDate1.getTime() <= endDate2.getTime();
    }

    /**
     * Validates each imported row before it is written and cancels the row with a message at the
     * first failed check. An id found in the rate tree makes the row an update, and blank fields
     * then fall back to the values already in the model; otherwise the row is new and needs the
     * table, both currencies, a rate and the effective date. Checks run in this order: rates,
     * table, source currency, target currency, reciprocal computation, same-currency and precision
     * rules, dates, then a database overlap query.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 汇率源数据结果集
        Map<String, Object> dataMap = e.getSourceData();
        // 基础资料字段导入时为 JSON 对象
        JSONObject excTable = (JSONObject) dataMap.get(EXCTABLE);
        JSONObject sourceCur = (JSONObject) dataMap.get(ORGCUR);
        JSONObject targetCur = (JSONObject) dataMap.get(CUR);
        String exrateStr = (String) dataMap.get(EXCVAL);
        String indirectExrateStr = (String) dataMap.get(INDIRECTEXRATE);
        Object id = dataMap.get(ID);
        // Starts at 1 and is replaced below by the stored direct rate or by the parsed rate text.
        BigDecimal rate = BigDecimal.ONE;
        // 更新（id 已存在）/新增（无 id 或 id 不存在）
        boolean insert = true;
        if(id != null) {
            insert = !(QueryServiceHelper.exists(BD_EXRATE_TREE, id));
        }
        // 直接 / 间接汇率其中一个须有值 否则给予提示
        if (StringUtils.isEmpty(exrateStr) && StringUtils.isEmpty(indirectExrateStr)) {
            // 直接汇率、间接汇率均为空
            if(insert) {
                String message = ResManager.loadKDString("请输入直接汇率或者间接汇率。", "ExRateImportPlugin_0",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // 如果是更新时则直接使用数据库中的存在的值
            rate = (BigDecimal) this.getModel().getValue(EXCVAL);
        }

        // 使用数据： 汇率表、源币、目标币 判断汇率的精度，生效日期+失效日期判断重复（失效日期未必有值）
        // 根据数据查询得到汇率表、源币、目标币 ----------------------------------------------
        // 汇率表
        Map<Object, DynamicObject> excTableDyMap = loadDynamicObject(excTable, BD_EXRATETABLE);
        DynamicObject excTableDy;
        if (excTable == null) {
            if (insert) {
                String message = ResManager.loadKDString("请输入汇率表。", "ExRateImportPlugin_18",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // 如果是更新时则使用数据库中存在的值
            excTableDy = (DynamicObject) this.getModel().getValue(EXCTABLE);
        } else {
            // A null map (no reference given or id not found), an empty map (no enabled match) and
            // several matches all end validation here without cancelling the row.
            if (excTableDyMap == null || excTableDyMap.size() != 1) {
                // 查询结果不唯一时不做校验
                return;
            }
            // 获取汇率表
            excTableDy = excTableDyMap.values().stream().findFirst().get();
        }
        // 源币
        Map<Object, DynamicObject> sourceCurDyMap = loadDynamicObject(sourceCur, BD_CURRENCY);
        DynamicObject sourceCurDy;
        if (sourceCur == null) {
            if (insert) {
                String message = ResManager.loadKDString("请输入原币。", "ExRateImportPlugin_19",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // 使用表中的值
            sourceCurDy = (DynamicObject) this.getModel().getValue(ORGCUR);
        } else {
            if (sourceCurDyMap == null || sourceCurDyMap.size() != 1) {
                // 查询结果不唯一时不做校验
                return;
            }
            // 获取源币
            sourceCurDy = sourceCurDyMap.values().stream().findFirst().get();
        }
        // 目标币
        Map<Object, DynamicObject> targetCurDyMap = loadDynamicObject(targetCur, BD_CURRENCY);
        DynamicObject targetCurDy;
        if (targetCur == null) {
            if (insert) {
                String message = ResManager.loadKDString("请输入目标币。", "ExRateImportPlugin_20",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            targetCurDy = (DynamicObject) this.getModel().getValue(CUR);
        } else {
            if (targetCurDyMap == null || targetCurDyMap.size() != 1) {
                // 查询结果不唯一时不做校验
                return;
            }
            // 获取目标币
            targetCurDy = targetCurDyMap.values().stream().findFirst().get();
        }
        // Currency numbers drive the same-currency check and name the pair in the overlap message;
        // the ids drive the precision lookup and the overlap query.
        String sourceCurNumber = sourceCurDy.getString("number");
        Long sourceCurId = sourceCurDy.getLong("id");
        String targetCurNumber = targetCurDy.getString("number");
        Long targetCurId = targetCurDy.getLong("id");

        // 根据汇率数据获取间接汇率 ---------------------------------------------------------
        // 根据币别信息得到汇率的精度，根据精度计算汇率值
        BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(sourceCurId, targetCurId);
        // Without a configured precision for the pair, reciprocals are divided at DEFAULT_SCALE.
        int scale = DEFAULT_SCALE;
        if (exRatePrecision != null) {
            scale = exRatePrecision.intValue();
        }

        if (!StringUtils.isEmpty(exrateStr)) {
            // When both rate texts are given, each writes the other field and rate ends as the
            // indirect rate, which the checks below then test. Example at scale 10: a direct rate
            // of 8 writes 0.1250000000 as the indirect rate.
            rate = new BigDecimal(exrateStr);
            // 输入的汇率为直接汇率 无精度管控时默认使用10位精度
            BigDecimal indirect = BigDecimal.ONE.divide(rate, scale, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue(INDIRECTEXRATE, indirect);
        }
        if (!StringUtils.isEmpty(indirectExrateStr)) {
            rate = new BigDecimal(indirectExrateStr);
            // 输入的汇率为间接汇率 无精度管控时默认使用10位精度
            BigDecimal exRate = BigDecimal.ONE.divide(rate, scale, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue(EXCVAL, exRate);
        }
        // Same-currency rows must carry exactly 1; compareTo ignores scale, so a rate of 1.00
        // passes.
        if (sourceCurNumber.equals(targetCurNumber) && rate.compareTo(BigDecimal.ONE) != 0) {
            // 汇率值为1
            String message = ResManager.loadKDString("原币与目标币相同，汇率值应为1，请检查。", "ExRateImportPlugin_5",
                    "bos-i18nbd-formplugin", new Object[0]);
            e.setCancel(true);
            e.addCancelMessage(0, 0, message);
            return;
        }
        if (exRatePrecision != null) {
            // The scale of the typed text is compared, trailing zeros included: "6.12345" has
            // scale 5 and fails a precision of 4, while "6.1200" has scale 4 and passes.
            if (rate.scale() > exRatePrecision.intValue()) {
                // 汇率的精度超过管控精度时直接提示
                String message = String.format(ResManager.loadKDString("汇率精度为%s，请修改。", "ExRateImportPlugin_4",
                        "bos-i18nbd-formplugin", new Object[0]), exRatePrecision.intValue());
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
        }

        // 根据数据查询得到生效日期+失效日期 ------------------------------------------------
        String effectDateStr = (String) dataMap.get(EFFECTDATE);
        String expiryDateStr = (String) dataMap.get(EXPIRYDATE);

        // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over
        // instead of failing; only text that does not fit the pattern raises ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date effectDate = null;
        Date expiryDate = null;
        // 校验生效、失效日期
        if (StringUtils.isEmpty(effectDateStr)) {
            // 更新时可以不写生效日期
            if(insert) {
                // 新增时 生效日期必填
                String message = ResManager.loadKDString("请输入生效日期。", "ExRateImportPlugin_21",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // 更新时使用数据库中的值
            effectDate = (Date) this.getModel().getValue(EFFECTDATE);
        } else {
            try {
                effectDate = sdf.parse(effectDateStr);
            } catch (ParseException exception) {
                String message = ResManager.loadKDString("生效日期格式错误，请检查。", "ExRateImportPlugin_11",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
        }

        // 检查如果汇率表勾选失效日期则失效日期必填且不小于生效日期
        boolean expiry = excTableDy.getBoolean(EXPIRYDATE);
        // 汇率表编码
        String excTableNumber = excTableDy.getString("number");
        QFilter qFilter = new QFilter(ORGCUR, "=", sourceCurId);
        qFilter.and(CUR, "=", targetCurId);
        qFilter.and(EXCTABLE, "=", excTableDy.getPkValue());
        // Keeps an update from matching its own stored record in the duplicate query.
        if(!insert) {
            // 更新时排除主键一致的数据
            qFilter.and(ID, "!=", id);
        }
        if (expiry) {
            if (StringUtils.isEmpty(expiryDateStr)) {
                if(insert) {
                    // %s汇率表已启用失效日期，请填写失效日期
                    String message = ResManager.loadKDString("%s汇率表已启用失效日期，请填写失效日期。", "ExRateImportPlugin_12",
                            "bos-i18nbd-formplugin", new Object[]{excTableNumber});
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, message);
                    return;
                }
                // 更新时使用数据库中的值
                expiryDate = (Date) this.getModel().getValue(EXPIRYDATE);
            } else {
                try {
                    expiryDate = sdf.parse(expiryDateStr);
                } catch (ParseException exception) {
                    String message = ResManager.loadKDString("失效日期格式错误。", "ExRateImportPlugin_14",
                            "bos-i18nbd-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, message);
                    return;
                }
            }
            // Equal effective and expiry dates pass; only an effective date strictly after the
            // expiry date fails.
            if (effectDate.getTime() > expiryDate.getTime()) {
                // 生效日期大于失效日期
                String message = ResManager.loadKDString("生效日期大于失效日期，请检查数据。", "ExRateImportPlugin_13",
                        "bos-i18nbd-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // 同一个汇率表&相同币别下 生效期不能重叠
            QFilter qFilter2 = new QFilter(EFFECTDATE, ">=", effectDate).and(EFFECTDATE, "<=", expiryDate);
            QFilter qFilter1 = new QFilter(EXPIRYDATE, ">=", effectDate).and(EXPIRYDATE, "<=", expiryDate);
            // 已有生效期完全包含导入的生效期
            QFilter qFilter3 = new QFilter(EFFECTDATE, "<=", effectDate).and(EXPIRYDATE, ">=", expiryDate);
            qFilter.and(qFilter1.or(qFilter2).or(qFilter3));
        } else {
            if (StringUtils.isNotEmpty(expiryDateStr)) {
                // %s汇率表未启用失效日期，不能填写失效日期
                String message = ResManager.loadKDString("%s汇率表未启用失效日期，不能填写失效日期。", "ExRateImportPlugin_16",
                        "bos-i18nbd-formplugin", new Object[]{excTableNumber});
                e.setCancel(true);
                e.addCancelMessage(0, 0, message);
                return;
            }
            // Without expiry dates, a duplicate is a record of the same table and pair with
            // exactly the same effective date.
            qFilter.and(EFFECTDATE, "=", effectDate);
        }
        // One existence query combines the pair, the table, the optional self-exclusion and the
        // date rule chosen above.
        boolean exists = QueryServiceHelper.exists(BD_EXRATE_TREE, qFilter.toArray());
        if (exists) {
            // "“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。"
            String message = String.format(ResManager.loadKDString("“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。", "ExRateImportPlugin_15",
                    "bos-i18nbd-formplugin", new Object[0]), sourceCurNumber, targetCurNumber);
            e.setCancel(true);
            e.addCancelMessage(0, 0, message);
        }
    }

    /**
     * 根据 JSON 对象查询动态对象
     * 未提供 id、编码、名称时返回 null
     * @param jsonObject JSON 对象
     * @param entityName 实体名称
     * @return 以主键为键的动态对象集合
     */
    private Map<Object, DynamicObject> loadDynamicObject(JSONObject jsonObject, String entityName) {
        Map<Object, DynamicObject> dynamicObjectMap = null;
        if (jsonObject != null) {
            // 默认首选按 id 去查询，没有 id 再按 编码，编码没有再用名称
            Long id = (Long) jsonObject.get("id");
            String number = (String) jsonObject.get("number");
            String name = (String) jsonObject.get("name");
            if (id != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
                if (dynamicObject != null) {
                    dynamicObjectMap = new HashMap<>();
                    dynamicObjectMap.put(dynamicObject.getPkValue(), dynamicObject);
                }
            } else if (number != null) {
                QFilter qFilter = new QFilter("number", "=", number).and("enable", "=", '1');
                dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
            } else if (name != null) {
                QFilter qFilter = new QFilter("name", "=", name).and("enable", "=", '1');
                dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
            }
        }
        return dynamicObjectMap;
    }

}
