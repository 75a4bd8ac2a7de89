// Stand-in for the platform's kd.bos.list.BillList: the list grid control of a list form: the rows of the last query, the selected rows, filter parameters, cell styles and its bind/package listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListColumnsListener;

/**
 * Keeps a list's state in memory. select looks up each pk among the last query's rows, and
 * getEntryState turns the selection into row positions. refresh runs only the reload callback
 * given to bind. The listener lists are only stored and exposed, and this class never calls them.
 */
public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final QueryResult queryResult = new QueryResult();
    private MainEntityType entityType;
    private Runnable reload;
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<Consumer<EventObject>> beforeBindDataListeners = new ArrayList<>();
    private final List<Consumer<BeforePackageDataEvent>> beforePackageDataListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final java.util.Map<Object, List<kd.bos.form.operatecol.OperationColItem>> operationItems = new java.util.HashMap<>();

    private final IListModel listModel = new IListModel() {
        @Override
        public MainEntityType getDataEntityType() {
            return entityType;
        }

        @Override
        public QueryResult getQueryResult() {
            return queryResult;
        }
    };

    /** Set by the host: the listed entity and how the list queries its rows. */
    public void bind(MainEntityType entityType, Runnable reload) {
        this.entityType = entityType;
        this.reload = reload;
    }

    /** The user selects list rows by their pks. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            for (DynamicObject data : rows()) {
                // Pks are compared as strings, so 5L matches "5". A pk with no matching row is
                // still selected, with a null number and name.
                if (String.valueOf(data.getPkValue()).equals(String.valueOf(pk))) {
                    row.setNumber(data.containsProperty("number") ? data.getString("number") : null);
                    row.setName(data.containsProperty("name") ? data.getString("name") : null);
                }
            }
            selectedRows.add(row);
        }
    }

    private List<DynamicObject> rows() {
        DynamicObjectCollection rows = queryResult.getCollection();
        return rows == null ? new ArrayList<>() : rows;
    }

    /** The operation-column links of each listed row (by pk), as packaged for the page. */
    public java.util.Map<Object, List<kd.bos.form.operatecol.OperationColItem>> getOperationItems() {
        return operationItems;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public List<Consumer<EventObject>> getBeforeBindDataListeners() {
        return beforeBindDataListeners;
    }

    public List<Consumer<BeforePackageDataEvent>> getBeforePackageDataListeners() {
        return beforePackageDataListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void setClearSelection(boolean clearSelection) {
        if (clearSelection) {
            clearSelection();
        }
    }

    public void refresh() {
        if (reload != null) {
            reload.run();
        }
    }

    /** The grid's state: the first page of 20 rows, and the positions of the selected rows in it. */
    public AbstractGrid.GridState getEntryState() {
        // Page index 1 and size 20 are fixed. Positions index all queried rows, so a selected 25th
        // row gives 24.
        AbstractGrid.GridState state = new AbstractGrid.GridState();
        state.setCurrentPageIndex(1);
        state.setPageRows(20);
        List<DynamicObject> rows = rows();
        List<Integer> positions = new ArrayList<>();
        for (ListSelectedRow selected : selectedRows) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(selected.getPrimaryKeyValue()))) {
                    positions.add(i);
                }
            }
        }
        state.setSelectedRows(positions.stream().mapToInt(Integer::intValue).toArray());
        return state;
    }

    public IListModel getListModel() {
        return listModel;
    }

    private final List<ListField> listFields = new ArrayList<>();

    /** The list's columns (metadata list.columns, set by the host when the list is bound). */
    public List<ListField> getListFields() {
        return listFields;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles.addAll(cellStyles);
    }

    public void addBeforeBindDataListener(Consumer<EventObject> listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addBeforePackageDataListener(Consumer<BeforePackageDataEvent> listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }
}
