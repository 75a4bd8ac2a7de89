// Stand-in helper (no platform class): the host's part for list forms — binds the list (setFilter, the data provider, the tree list view, bind events), queries its rows, and opens its bill form.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

final class ListHost {
    private ListHost() {
    }

    static void bind(ListView view) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        if (view.getBillList() == null) {
            BillList billList = new BillList();
            billList.setKey("billlistap");
            view.addControl(billList);
        }
        BillList billList = view.getBillList();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        SetFilterEvent setFilter = new SetFilterEvent(view, filters);
        eachListPlugin(view, p -> p.setFilter(setFilter));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        eachListPlugin(view, p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        String billFormId = parameter.getBillFormId();
        billList.bind(EntityMetadataCache.getDataEntityType(billFormId), () -> query(view, provider, setFilter.getQFilters()));
        CreateTreeListViewEvent treeEvent = new CreateTreeListViewEvent(view);
        eachListPlugin(view, p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).createTreeListView(treeEvent);
            }
        });
        if (treeEvent.getView() != null) {
            ((ListViewPluginProxy) view.getService(FormViewPluginProxy.class)).setTreeListView(treeEvent.getView());
            treeEvent.getView().initialize(view, (TreeView) view.getControl("treeview"));
        }
        EventObject bindEvent = new EventObject(view);
        Host.fire(view, p -> p.beforeBindData(bindEvent));
        for (Consumer<EventObject> listener : billList.getBeforeBindDataListeners()) {
            listener.accept(bindEvent);
        }
        billList.refresh();
        Host.fire(view, p -> p.afterBindData(bindEvent));
    }

    /** Queries the list's rows: the show parameter's and setFilter's filters, the list's filter parameters, the order. */
    private static void query(ListView view, ListDataProvider provider, List<QFilter> filters) {
        BillList billList = view.getBillList();
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> all = new ArrayList<>(filters);
        for (FilterParameter filterParameter : new FilterParameter[]{billList.getFilterParameter(),
            billList.getQueryFilterParameter()}) {
            if (filterParameter != null && filterParameter.getFilter() != null) {
                all.add(filterParameter.getFilter());
            }
        }
        provider.setListQuery(parameter.getBillFormId(), all, parameter.getListFilterParameter().getOrderBy());
        DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
        billList.getListModel().getQueryResult().setCollection(rows);
        billList.getListModel().getQueryResult().setDataCount(rows == null ? 0 : rows.size());
    }

    static ListSelectedRowCollection selection(ListView view) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (ListSelectedRow row : view.getBillList().getSelectedRows()) {
            selected.add(row);
        }
        return selected;
    }

    /** Opens the list's bill form (a new record when pk is null) after the list plug-ins' beforeShowBill. */
    static void showBill(ListView view, Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(((ListShowParameter) view.getFormShowParameter()).getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, parameter);
        eachListPlugin(view, p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            view.showForm(event.getParameter());
        }
    }

    private static void eachListPlugin(ListView view, Consumer<AbstractListPlugin> event) {
        Host.fire(view, p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }
}
