/*
 * Fills a country drop-down and hands the choice back to the calling form as a bd_admindivision
 * entity key. When the form's data is created, it loads the bd_country records whose ids are in
 * the fixed COUNTRY_ID list and turns each one into a combo item. Pressing OK maps the chosen code
 * to a key, returns it to the parent view and closes.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminDivisionPreCountryPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    private static final String COUNTRY = "country";

    private static final String BD_COUNTRY = "bd_country";

    /**
     * Fixed set of bd_country ids offered in the drop-down; only records with these ids are
     * loaded.
     */
    private static final List<Long> COUNTRY_ID = new ArrayList<>(17);

    static {
        COUNTRY_ID.add(1000001L);
        COUNTRY_ID.add(1000002L);
        COUNTRY_ID.add(1000006L);
        COUNTRY_ID.add(1000007L);
        COUNTRY_ID.add(1000008L);
        COUNTRY_ID.add(1000009L);
        COUNTRY_ID.add(1000010L);
        COUNTRY_ID.add(1000011L);
        COUNTRY_ID.add(1000019L);
        COUNTRY_ID.add(804166862903449600L);
        COUNTRY_ID.add(804166864144963585L);
        COUNTRY_ID.add(804166864178518016L);
        COUNTRY_ID.add(804166864245626880L);
        COUNTRY_ID.add(804166864262404097L);
        COUNTRY_ID.add(804166864321125376L);
        COUNTRY_ID.add(804166864337902593L);
        COUNTRY_ID.add(804166864363067393L);
        COUNTRY_ID.add(804166864388234241L);
        COUNTRY_ID.add(804166864405010432L);
        COUNTRY_ID.add(804166864413399040L);
        COUNTRY_ID.add(804166864430177281L);
        COUNTRY_ID.add(804166864438564865L);
        COUNTRY_ID.add(804166864446954496L);
        COUNTRY_ID.add(804166864480507905L);
        COUNTRY_ID.add(804166864514062338L);
        COUNTRY_ID.add(804166864530839552L);
        COUNTRY_ID.add(804166864329513984L);
        COUNTRY_ID.add(804166864547617792L);
        COUNTRY_ID.add(804166864195296256L);
        COUNTRY_ID.add(804166864530840577L);
        COUNTRY_ID.add(804166864488897536L);
        COUNTRY_ID.add(804166864312736769L);
        COUNTRY_ID.add(804166864430177280L);
        COUNTRY_ID.add(804166864455343105L);
        COUNTRY_ID.add(804166864144964608L);
        COUNTRY_ID.add(804166864572782592L);
        COUNTRY_ID.add(804166864287570944L);
        COUNTRY_ID.add(804166864279181312L);
        COUNTRY_ID.add(804166864270793729L);
        COUNTRY_ID.add(804166864186906624L);
        COUNTRY_ID.add(804166864245626881L);
        COUNTRY_ID.add(804166864228850688L);
        COUNTRY_ID.add(804166864472120321L);

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 下拉字段
        ComboEdit comboEdit = getControl(COUNTRY);
        List<ComboItem> comboItems = new ArrayList<>(26);
        // Records come back in ascending id order, which sets the order of the combo items. Only
        // id, name and twocountrycode are loaded.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BD_COUNTRY, "id,name,twocountrycode",
            new QFilter("id", "in", COUNTRY_ID).toArray(), "id asc");

        for (DynamicObject dy : dynamicObjects) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(dy.getString("name")));
            // The item value is the two-letter code in lower case, which is the form the OK
            // handler compares against, as with cn.
            comboItem.setValue(dy.getString("twocountrycode").toLowerCase());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
        // This preselects cn, the value the OK handler maps to the key without a suffix.
        getModel().setValue(COUNTRY, "cn");
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {BTN_OK});
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button)evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            // 获取选择的国家地区
            String value = (String)getModel().getValue(COUNTRY);
            // A cleared drop-down gives null, and the form then stays open with a tip.
            if (value == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择国家或地区。", "AdminDivisionPreCountryPlugin_0", "bos-i18nbd-formplugin"));
                return;
            }
            String sourceKey = "bd_admindivision";
            // cn maps to bd_admindivision itself. Any other code is appended, so de gives
            // bd_admindivision_de.
            if (!"cn".equals(value)) {
                sourceKey = sourceKey + "_" + value;
            }
            getView().returnDataToParent(sourceKey);
            getView().close();
        }

    }
}
