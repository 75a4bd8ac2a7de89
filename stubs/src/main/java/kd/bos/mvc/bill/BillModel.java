// Stand-in for the platform's kd.bos.mvc.bill.BillModel: the data model of a form: one data entity of the form's entity type, the current row of each entry, and propertyChanged reported to the view's plug-ins.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends AbstractFormDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private PropertyChangeHandler changeHandler;

    /** What the view does when a value changes (fires propertyChanged to its plug-ins). */
    public interface PropertyChangeHandler {
        void changed(IDataEntityProperty property, int rowIndex, Object oldValue, Object newValue);
    }

    public BillModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setPropertyChangeHandler(PropertyChangeHandler changeHandler) {
        this.changeHandler = changeHandler;
    }

    public MainEntityType getMainEntityType() {
        return type;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub: the one held data entity comes back either way,
        // with whatever entry rows it holds, whereas the platform's model uses the flag to decide
        // whether entry data is included.
        return dataEntity;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public IDataEntityProperty getProperty(String propertyName) {
        String entry = entryOf(propertyName);
        return entry == null ? type.getProperty(propertyName) : itemType(entry).getProperty(propertyName);
    }

    /** The entry a field belongs to, or null for a head field. */
    public String entryOf(String propertyName) {
        return entryOf(type, propertyName);
    }

    private static String entryOf(DynamicObjectType owner, String propertyName) {
        if (owner.getProperty(propertyName) != null) {
            return null;
        }
        for (IDataEntityProperty property : owner.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                if (itemType.getProperty(propertyName) != null) {
                    return property.getName();
                }
                String inner = entryOf(itemType, propertyName);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private DynamicObjectType itemType(String entryKey) {
        return ((EntryProp) findEntryProp(type, entryKey)).getItemType();
    }

    private static IDataEntityProperty findEntryProp(DynamicObjectType owner, String entryKey) {
        IDataEntityProperty direct = owner.getProperty(entryKey);
        if (direct instanceof EntryProp) {
            return direct;
        }
        for (IDataEntityProperty property : owner.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                IDataEntityProperty inner = findEntryProp(((EntryProp) property).getItemType(), entryKey);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The row object a field is read from: the data entity, or the entry's current (or given) row. */
    private DynamicObject owner(String propertyName, int rowIndex) {
        String entry = entryOf(propertyName);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String propertyName) {
        return getValue(propertyName, -1);
    }

    @Override
    public Object getValue(String propertyName, int rowIndex) {
        DynamicObject owner = owner(propertyName, rowIndex);
        if (owner == null) {
            return null;
        }
        IDataEntityProperty property = owner.getDynamicObjectType() == null ? null
                : owner.getDynamicObjectType().getProperty(propertyName);
        return property instanceof BasedataProp ? owner.getDynamicObject(propertyName) : owner.get(propertyName);
    }

    @Override
    public void setValue(String propertyName, Object value) {
        setValue(propertyName, value, -1);
    }

    @Override
    public void setValue(String propertyName, Object value, int rowIndex) {
        DynamicObject owner = owner(propertyName, rowIndex);
        // the primary key is no field of the form: setting "id" through the model leaves the record's id
        if (owner == null || "id".equalsIgnoreCase(propertyName)) {
            return;
        }
        IDataEntityProperty property = getProperty(propertyName);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
                && !Converter.toStr(value).trim().isEmpty()) {
            // a record another field of the row already holds is that object (ExRateEditPlugin compares currencies with equals)
            String entity = ((BasedataProp) property).getBaseEntityId();
            Object pk = value;
            value = Converter.toLong(pk) == 0L ? null : sameReference(owner, entity, Converter.toLong(pk));
            if (value == null && Converter.toLong(pk) != 0L) {
                value = BusinessDataServiceHelper.loadSingle(pk, entity);
            }
        }
        Object oldValue = getValue(propertyName, rowIndex);
        owner.set(propertyName, value);
        Object newValue = getValue(propertyName, rowIndex);
        dataChanged = true;
        String entry = entryOf(propertyName);
        int row = entry == null ? 0 : (rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
        if (entry != null) {
            currentRows.put(entry, row);
        }
        if (changeHandler != null && !dataEntity.isInitializing() && !java.util.Objects.equals(oldValue, newValue)) {
            changeHandler.changed(property, row, oldValue, newValue);
        }
    }

    private static DynamicObject sameReference(DynamicObject owner, String entity, long pk) {
        for (IDataEntityProperty other : owner.getDynamicObjectType().getProperties()) {
            if (other instanceof BasedataProp && entity.equals(((BasedataProp) other).getBaseEntityId())) {
                Object held = owner.get(other.getName());
                if (held instanceof DynamicObject && Converter.toLong(((DynamicObject) held).getPkValue()) == pk) {
                    return (DynamicObject) held;
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = owner(entryKey, -1);
        return parentRow == null ? new DynamicObjectCollection(itemType(entryKey), null)
                : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        if (row == null || row >= count) {
            return count > 0 ? 0 : -1;
        }
        return row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        renumber(rows);
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    /** Entry rows keep their position in `seq` (1, 2, ...), as the grid numbers them. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        int[] rows = batchCreateNewEntryRow(entryKey, valueSetter.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            Object[] values = valueSetter.getRows().get(i);
            for (int j = 0; j < valueSetter.getFields().size(); j++) {
                setValue(valueSetter.getFields().get(j), values[j], rows[i]);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int row : sorted) {
            if (row > 0 && row < rows.size()) {
                rows.add(row - 1, rows.remove(row));
            }
        }
        renumber(rows);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int row = sorted[i];
            if (row >= 0 && row < rows.size() - 1) {
                rows.add(row + 1, rows.remove(row));
            }
        }
        renumber(rows);
    }
}
