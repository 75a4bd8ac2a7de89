/*
 * Customises the batch import of exchange-rate data in three places. When the export template's
 * entity type is requested, the expirydate property's features are changed if the single
 * bd_exrate_config record has its expirydate switch off. The fields offered for override are
 * rebuilt from runtime metadata, keeping only importable plain fields, and the first entry the
 * base class offers is placed at the head. Before saving, each row's reference ids are made Long
 * and its direct and indirect rates are checked. Failing rows are logged and dropped, and the
 * remaining rows go to the base save.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.DateProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExRateImportPlugin extends BatchImportPlugin {

    /**
     * Class-wide log; inside save() the ImportLogger parameter of the same name shadows it.
     */
    private final static Log logger = LogFactory.getLog(ExRateImportPlugin.class);
    private static final String BOS_I18NBD_FORMPLUGIN = "bos-i18nbd-formplugin";
    private static final String INDIRECTEXRATE="indirectexrate";
    private static final String EXCVAL="excval";
    private static final String EXCTABLE="exctable";
    private static final String ORGCUR="orgcur";
    private static final String CUR="cur";
    private static final String BD_EXRATE_TREE="bd_exrate_tree";
    private static final String EFFECTDATE="effectdate";
    public static final String EXPIRYDATE = "expirydate";
    public static final String BD_EXRATETABLE = "bd_exratetable";
    public static final String BD_EXRATE_CONFIG = "bd_exrate_config";

    /**
     * Nothing is changed unless exactly one bd_exrate_config row exists and its expirydate flag is
     * false.
     */
    public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
        MainEntityType type = EntityMetadataCache.getDataEntityTypeNoCache(billFormId);

        DynamicObject[] exRateConfig = BusinessDataServiceHelper.load(
                BD_EXRATE_CONFIG,
                "id,expirydate",
                new QFilter[]{}
        );
        // Zero or several config rows leave the type exactly as loaded.
        if (exRateConfig != null && exRateConfig.length == 1) {
            boolean isBigOpen = exRateConfig[0].getBoolean(EXPIRYDATE);
            if (!isBigOpen) {
                type.getAllFields().values().stream().forEach(v -> {
                    // The cast assumes the property named expirydate is a DateProp; any other
                    // property type would throw ClassCastException here.
                    if (v.getName().equals(EXPIRYDATE)) {
                        ((DateProp) v).setFeatures(193);
                    }
                });
            }
        }

        return type;
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        String billFormId = getBillFormId();
        // Reads the runtime metadata of the form being imported, found by its number.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // Keeps only Field items that have a database field name and are marked importable, and
        // drops status, check box, radio, modifier, picture, avatar, icon, attachment and
        // print-count fields.
        List<EntityItem<?>> newItems = entityItems.stream().filter(item -> {
            boolean valid = item instanceof Field;
            if (valid) {
                Field f = (Field) item;
                valid = StringUtils.isNotBlank(f.getFieldName())
                        &&  (f.getFeatures().isImportable())
                        && !(f instanceof BillStatusField)
                        && !(f instanceof CheckBoxField)
                        && !(f instanceof RadioField)
                        && !(f instanceof RadioGroupField)
                        && !(f instanceof ModifierField)
                        && !(f instanceof PictureField)
                        && !(f instanceof UserAvatarField)
                        && !(f instanceof IconField)
                        && !(f instanceof AttachmentCountField)
                        && !(f instanceof AttachmentField)
                        && !(f instanceof PrintCountField);
            }
            return valid;
        }).collect(Collectors.toList());
        // Walks the entity type's properties, so the result follows property order rather than
        // metadata item order; each matching property becomes a visible but disabled entry of
        // display name and property name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (isPropertyImport(newItems, p)) {
                ComboItem comboItem = new ComboItem(p.getDisplayName(), p.getName());
                comboItem.setItemVisible(true);
                comboItem.setDisable(true);
                items.add(comboItem);
            }
        }
        // The base class's first entry is inserted at index 0 ahead of the built entries; an empty
        // base list would make get(0) throw IndexOutOfBoundsException.
        List<ComboItem> comboItemList = super.getOverrideFieldsConfig();
        items.add(0, comboItemList.get(0));
        return items;
    }

    /**
     * A property matches when its name equals a kept item's key, or when a kept date range item
     * names it as its start or end date field; for example a range with start key begindate and
     * end key enddate matches both properties, though neither equals the range's own key.
     */
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        for (EntityItem item : newItems) {
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField) item;
                if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                    return true;
                }
            }

            if (prop.getName().equals(item.getKey()))
                return true;
        }
        return false;
    }

    @Override
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        // An explicit iterator lets failing rows be removed from billdatas in place, so the
        // caller's list is shortened and only what remains reaches super.save.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject jsonObject = billData.getData();
            int startIndex = billData.getStartIndex();
            String exrate = jsonObject.getString(EXCVAL);
            JSONObject excTable = jsonObject.getJSONObject(EXCTABLE);
            JSONObject sourceCur = jsonObject.getJSONObject(ORGCUR);
            JSONObject targetCur = jsonObject.getJSONObject(CUR);
            // Each present reference id is rewritten as a Long, e.g. "123" becomes 123L; a
            // non-numeric id would throw NumberFormatException.
            if(excTable!=null&&excTable.get("id")!=null)
                excTable.put("id", Long.valueOf(excTable.get("id").toString()));
            if(sourceCur!=null&&sourceCur.get("id")!=null)
                sourceCur.put("id", Long.valueOf(sourceCur.get("id").toString()));
            if(targetCur!=null&&targetCur.get("id")!=null)
                targetCur.put("id", Long.valueOf(targetCur.get("id").toString()));

            String indirectExrate= jsonObject.getString(INDIRECTEXRATE);

            // A row with neither rate is kept unchanged and also skips the enable conversion at
            // the end of the loop.
            if(StringUtils.isEmpty(exrate) && StringUtils.isEmpty(indirectExrate)){
                continue;
            }
            // Giving both a direct and an indirect rate fails the row: its start index is logged
            // and the row is removed.
            if(!StringUtils.isEmpty(exrate) && !StringUtils.isEmpty(indirectExrate)){
                logger.fail().log(startIndex,ResManager.loadKDString("不能同时输入直接汇率和间接汇率。","ExRateImportPlugin_1",BOS_I18NBD_FORMPLUGIN));
                iterator.remove();
                continue;
            }
            if(!StringUtils.isEmpty(exrate)){
                // The pattern takes an optional minus sign, digits and an optional fraction: 1.25
                // and -3 pass, while .5, 1., +2 and 1e3 fail.
                boolean matches = Pattern.matches("^(-?\\d+)(\\.\\d+)?$", exrate);
                if(!matches){
                    logger.fail().log(startIndex,ResManager.loadKDString("直接汇率值应为数字，请检查。","ExRateImportPlugin_2",BOS_I18NBD_FORMPLUGIN));
                    iterator.remove();
                    continue;
                }
                BigDecimal excval = jsonObject.getBigDecimal(EXCVAL);
                // compareTo ignores scale, so 0, 0.0 and -0.000 all count as zero and fail, where
                // equals would let 0.00 through.
                boolean isNullOrZero = excval == null || BigDecimal.ZERO.compareTo(excval) == 0;
                if(isNullOrZero) {
                    logger.fail().log(startIndex,ResManager.loadKDString("直接汇率值不应为0，请检查。","ExRateImportPlugin_3",BOS_I18NBD_FORMPLUGIN));
                    iterator.remove();
                    continue;
                }
            }

            // Same checks as for the direct rate, with their own messages; only one of the two
            // blocks can run, because rows with both rates were removed above.
            if(!StringUtils.isEmpty(indirectExrate)){
                boolean matches = Pattern.matches("^(-?\\d+)(\\.\\d+)?$", indirectExrate);
                if(!matches){
                    logger.fail().log(startIndex,ResManager.loadKDString("间接汇率值应为数字，请检查。","ExRateImportPlugin_6",BOS_I18NBD_FORMPLUGIN));
                    iterator.remove();
                    continue;
                }
                BigDecimal indirectEx = jsonObject.getBigDecimal(INDIRECTEXRATE);
                boolean isNullOrZero = indirectEx == null || BigDecimal.ZERO.compareTo(indirectEx) == 0;
                if(isNullOrZero) {
                    logger.fail().log(startIndex,ResManager.loadKDString("间接汇率值不应为0，请检查。","ExRateImportPlugin_7",BOS_I18NBD_FORMPLUGIN));
                    iterator.remove();
                    continue;
                }
            }
            // Only rows that passed every check get enable normalised before saving.
            jsonObject.put("enable",enable(jsonObject.getString("enable")));
        }
        return super.save(billdatas, logger);
    }

    /**
     * Maps imported enable text to a status char: empty, "1" or the localised word for available
     * give '1'; anything else, e.g. "0" or an unknown word, gives '0'.
     */
    private char enable(String enable) {
        if(StringUtils.isEmpty(enable) || "1".equals(enable))return '1';
        if(ResManager.loadKDString("可用","ExRateImportPlugin_8",BOS_I18NBD_FORMPLUGIN).equals(enable))
            return '1';
        return '0';
    }

}
