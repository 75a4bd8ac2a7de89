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
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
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
        listColumns(billList, parameter.getBillFormId());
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
        SetFilterEvent setFilter = setFilter(view, parameter);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        eachListPlugin(view, p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        String billFormId = parameter.getBillFormId();
        // The first query uses the filters set while opening; every later one (refresh) fires setFilter again.
        SetFilterEvent[] opening = {setFilter};
        billList.bind(EntityMetadataCache.getDataEntityType(billFormId), () -> {
            SetFilterEvent current = opening[0] != null ? opening[0] : setFilter(view, parameter);
            opening[0] = null;
            query(view, provider, current.getQFilters());
        });
        Host.fire(view, p -> p.afterCreateNewData(new EventObject(view)));
        EventObject bindEvent = new EventObject(view);
        Host.fire(view, p -> p.beforeBindData(bindEvent));
        for (Consumer<EventObject> listener : billList.getBeforeBindDataListeners()) {
            listener.accept(bindEvent);
        }
        billList.refresh();
        Host.fire(view, p -> p.afterBindData(bindEvent));
        TreeHost.open(view);
    }

    /** The list's columns: metadata list.columns (field keys). */
    private static void listColumns(BillList billList, String billFormId) {
        com.alibaba.fastjson.JSONObject list = EntityMetadataCache.getMetadata(billFormId).getJSONObject("list");
        com.alibaba.fastjson.JSONArray columns = list == null ? null : list.getJSONArray("columns");
        for (int i = 0; columns != null && billList.getListFields().size() < columns.size(); i++) {
            kd.bos.entity.datamodel.ListField field = new kd.bos.entity.datamodel.ListField();
            field.setFieldName(columns.getString(i));
            billList.getListFields().add(field);
        }
    }

    private static SetFilterEvent setFilter(ListView view, ListShowParameter parameter) {
        SetFilterEvent setFilter = new SetFilterEvent(view, new ArrayList<>(parameter.getListFilterParameter().getQFilters()));
        eachListPlugin(view, p -> p.setFilter(setFilter));
        return setFilter;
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
        // Reads every matching row in one call, with no paging, unlike the platform's list, which
        // queries only the rows of the page it shows.
        DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
        billList.getListModel().getQueryResult().setCollection(rows);
        billList.getListModel().getQueryResult().setDataCount(rows == null ? 0 : rows.size());
        packageData(view, billList, rows, parameter.getBillFormId());
    }

    /**
     * Packages a page: beforePackageData (list plug-ins, the BillList's listeners), then packageData per row for the
     * links of the list's operation column (metadata list.operationColumn: operation keys, hidden until shown).
     */
    private static void packageData(kd.bos.mvc.form.FormView view, BillList billList, DynamicObjectCollection rows,
                                    String billFormId) {
        if (rows == null) {
            return;
        }
        kd.bos.entity.datamodel.events.BeforePackageDataEvent before =
                new kd.bos.entity.datamodel.events.BeforePackageDataEvent(billList, rows);
        Host.fire(view, p -> {
            if (view instanceof ListView && p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(before);
            }
        });
        billList.getBeforePackageDataListeners().forEach(listener -> listener.accept(before));
        com.alibaba.fastjson.JSONObject list = EntityMetadataCache.getMetadata(billFormId).getJSONObject("list");
        com.alibaba.fastjson.JSONArray keys = list == null ? null : list.getJSONArray("operationColumn");
        billList.getOperationItems().clear();
        for (int r = 0; keys != null && r < rows.size(); r++) {
            List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                kd.bos.form.operatecol.OperationColItem item = new kd.bos.form.operatecol.OperationColItem();
                item.setOperationKey(keys.getString(i));
                items.add(item);
            }
            kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.list.column.ListOperationColumnDesc(), rows.get(r), items);
            Host.fire(view, p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(event);
                }
            });
            billList.getOperationItems().put(rows.get(r).getPkValue(), items);
        }
    }

    /** A BillList "billlistap" on a form that is not a list lists the form's entity: its beforeBindData listeners, then its rows by its filter parameters, packaged. */
    static void bindEmbedded(kd.bos.mvc.form.FormView view, String formId) {
        if (view instanceof ListView || !(view.getControl("billlistap") instanceof BillList)) {
            return;
        }
        BillList billList = view.getControl("billlistap");
        billList.bind(EntityMetadataCache.getDataEntityType(formId), () -> {
            List<QFilter> filters = new ArrayList<>();
            for (FilterParameter filterParameter : new FilterParameter[]{billList.getFilterParameter(),
                billList.getQueryFilterParameter()}) {
                if (filterParameter != null && filterParameter.getFilter() != null) {
                    filters.add(filterParameter.getFilter());
                }
            }
            ListDataProvider provider = new ListDataProvider();
            provider.setListQuery(formId, filters, null);
            DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
            billList.getListModel().getQueryResult().setCollection(rows);
            billList.getListModel().getQueryResult().setDataCount(rows.size());
            packageData(view, billList, rows, formId);
        });
        EventObject bindEvent = new EventObject(view);
        for (Consumer<EventObject> listener : billList.getBeforeBindDataListeners()) {
            listener.accept(bindEvent);
        }
        billList.refresh();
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
        showBill(view, pk, false);
    }

    /** The same for the copy operation: a new record holding the stored values of pk (Host.openCopy). */
    static void showBill(ListView view, Object pk, boolean copy) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(((ListShowParameter) view.getFormShowParameter()).getBillFormId());
        parameter.setPkId(copy ? null : pk);
        parameter.setStatus(pk == null || copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, parameter);
        eachListPlugin(view, p -> p.beforeShowBill(event));
        if (!event.isCancel() && copy) {
            Host.openCopy(event.getParameter(), view, pk);
        } else if (!event.isCancel()) {
            view.showForm(event.getParameter());
        }
    }

    /**
     * A bill opened new from a tree list takes the focused tree node (a record's pk) as its tree field (metadata
     * list "treeField" of the bill form, or of the form whose entity it shares).
     */
    static void treeDefault(kd.bos.mvc.form.FormView bill, kd.bos.dataentity.entity.DynamicObject dataEntity) {
        if (!(bill.getParentView() instanceof ListView)) {
            return;
        }
        ListView list = (ListView) bill.getParentView();
        com.alibaba.fastjson.JSONObject metadata = EntityMetadataCache.getMetadata(bill.getFormShowParameter().getFormId());
        if (metadata != null && metadata.getJSONObject("list") == null && metadata.get("entity") instanceof String) {
            metadata = EntityMetadataCache.getMetadata(metadata.getString("entity"));
        }
        String field = metadata == null || metadata.getJSONObject("list") == null ? null
                : metadata.getJSONObject("list").getString("treeField");
        TreeView tree = list.getControl("treeview");
        String focus = tree == null ? null : tree.getTreeState().getFocusNodeId();
        if (field != null && focus != null && focus.matches("\\d+")) {
            dataEntity.set(field, Long.valueOf(focus));
        }
    }

    /** The user clicks a hyperlink cell (field, row pk) of the list: billListHyperLinkClick; not cancelled, the record's bill opens. */
    static void hyperLinkClick(ListView view, String fieldName, Object pk) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        int rowIndex = 0;
        List<kd.bos.dataentity.entity.DynamicObject> rows = view.getBillList().getListModel().getQueryResult().getCollection();
        while (rows != null && rowIndex < rows.size() && !String.valueOf(pk).equals(String.valueOf(rows.get(rowIndex).getPkValue()))) {
            rowIndex++;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(view, fieldName, rowIndex, row));
        eachListPlugin(view, p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(view, pk);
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
