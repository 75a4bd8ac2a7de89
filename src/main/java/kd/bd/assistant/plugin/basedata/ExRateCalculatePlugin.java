/*
 * When OK is clicked, reads the chosen exchange rate table and date range. It then finds the
 * enabled bd_exrate_tree records that convert between that table's pivot currency and the
 * currencies configured for the table in the cross-rate configuration. The ids of those records go
 * to CrossRateUtil.handleCrossRate. Afterwards the form closes and, if the parent is a list,
 * refreshes it. The work is skipped when the configuration is missing, when no currencies are
 * configured for the table, or when the table has no pivot currency.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.CrossRateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExRateCalculatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] {"btnok"});// 添加界面按钮事件监听
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        String btnKey = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(btnKey)) {
            // Cancels the button's default processing; the computation is done here instead.
            evt.setCancel(true);

            DynamicObject exRateTableDy = (DynamicObject)this.getModel().getValue("exratetable");
            Date startDate = (Date)this.getModel().getValue("exratedate_startdate");
            Date endDate = (Date)this.getModel().getValue("exratedate_enddate");
            this.calculateCrossRate(exRateTableDy, startDate, endDate);

            // The form closes whether or not anything was calculated, and only a ListView parent
            // is refreshed.
            this.getView().close();
            if (this.getView().getParentView() != null && this.getView().getParentView() instanceof ListView) {
                ((ListView)this.getView().getParentView()).refresh();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

    }

    /**
     * 查询汇率类型在日期范围内的相关汇率，交由交叉汇率工具处理
     * 
     * @param exRateTableDy {@link DynamicObject} 间接汇率类型对象
     * @param startDate 汇率日期（始）
     * @param endDate 汇率日期（末）
     */
    private void calculateCrossRate(DynamicObject exRateTableDy, Date startDate, Date endDate) {
        // The table's primary key is cast to Long, and it is compared with the configuration
        // entries' table keys.
        Long exRateTableId = (Long)exRateTableDy.getPkValue();

        // 构造数据过滤条件：间接汇率类型，数据来源不是FX_002，已启用
        QFilter exRateTableFilter = new QFilter("exctable", "=", exRateTableId);
        // Records whose datasource is FX_002 are excluded from the query.
        QFilter datasourceFilter = new QFilter("datasource", "!=", "FX_002");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // 查询交叉汇率配置
        DynamicObject crossExRateConfigDy = BusinessDataServiceHelper
            .loadSingleFromCache(Long.valueOf("1615103559727292416"), "bd_exrate_cross");
        // 未找到交叉汇率配置，直接返回
        if (crossExRateConfigDy == null) {
            return;
        }

        // 获取交叉汇率参数里配置的间接汇率类型涉及的币别
        DynamicObjectCollection configDyColl = crossExRateConfigDy.getDynamicObjectCollection("bd_exrate_crossentry");
        Set<Long> configCurIdSet = new HashSet<>();
        // For each configuration entry of this table, both its source and its target currency are
        // added. The set therefore holds every currency paired within the table, with duplicates
        // collapsed.
        for (DynamicObject configDy : configDyColl) {
            // 只取当前汇率类型数据
            if (exRateTableId.equals(configDy.getDynamicObject("exratetable").getPkValue())) {
                configCurIdSet.add((Long)configDy.getDynamicObject("orgcur").getPkValue());
                configCurIdSet.add((Long)configDy.getDynamicObject("targetcur").getPkValue());
            }
        }
        // 当前汇率类型未配置币别，直接返回
        if (configCurIdSet.size() == 0) {
            return;
        }

        // 枢轴币
        DynamicObject curDy = exRateTableDy.getDynamicObject("cur");
        if (curDy != null) {
            Long cur = (Long)curDy.getPkValue();
            QFilter oriCurFilter =
                new QFilter("orgcur", "in", configCurIdSet).and(new QFilter("cur", "=", cur));
            QFilter tarCurFilter =
                new QFilter("cur", "in", configCurIdSet).and(new QFilter("orgcur", "=", cur));
            // Matches rates in either direction around the pivot. With pivot P and configured
            // currencies A and B, it matches A→P, B→P, P→A and P→B, but not A→B.
            QFilter curFilter = oriCurFilter.or(tarCurFilter);

            QFilter dateFilter = null;
            // 启用了失效日期时，查询汇率日期或失效日期在页面选择日期范围内的数据；否则，只查询汇率日期在页面选择日期范围内的数据
            if (exRateTableDy.getBoolean("expirydate")) {
                QFilter date1Filter = new QFilter("effectdate", ">=", startDate);
                date1Filter = date1Filter.and(new QFilter("effectdate", "<=", endDate));
                QFilter date2Filter = new QFilter("expirydate", ">=", startDate);
                date2Filter = date2Filter.and(new QFilter("expirydate", "<=", endDate));
                dateFilter = date1Filter.or(date2Filter);
            } else {
                dateFilter = new QFilter("effectdate", ">=", startDate);
                dateFilter = dateFilter.and(new QFilter("effectdate", "<=", endDate));
            }

            // The filters in the array are combined with AND, so a record must pass the table,
            // datasource, enable, currency and date conditions.
            DynamicObject[] exRateArray = BusinessDataServiceHelper.load("bd_exrate_tree", "",
                new QFilter[] {exRateTableFilter, datasourceFilter, enableFilter, curFilter, dateFilter});

            // Only the primary keys are passed on to the cross-rate utility.
            List<Long> exRatePkList =
                Arrays.stream(exRateArray).map(i -> (Long)i.getPkValue()).collect(Collectors.toList());
            CrossRateUtil.handleCrossRate(exRatePkList);
        }
    }

}
