// Stand-in helper (no platform class): the host's part for a basedata field's F7 picker — beforeF7Select to the field's listeners and the records the picker lists; the pick sets the value (propertyChanged) and fires afterF7Select; the detail view of a value (beforeF7ViewDetail, then its bill form).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

final class F7Host {
    private F7Host() {
    }

    /**
     * The user opens the F7 of a basedata field (entry fields: in the given row, -1 for the current one): the
     * field's beforeF7Select listeners get the picker's list show parameter; gives the records the picker lists
     * (the listeners' custom filters, the list filter parameter's and the field's own filters), none when cancelled.
     */
    static List<DynamicObject> open(FormView view, String key, int row) {
        return open(view, key, row, "click");
    }

    /** As open, the picker opened from the given source method ("click": the user's click; null: a plug-in's). */
    static List<DynamicObject> open(FormView view, String key, int row, String sourceMethod) {
        BasedataEdit edit = view.getControl(key);
        BillModel model = (BillModel) view.getModel();
        IDataEntityProperty property = model.getProperty(key);
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        String baseEntity = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(baseEntity);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row);
        event.setFormShowParameter(parameter);
        event.setSourceMethod(sourceMethod);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        filters.add(edit.getQFilter());
        if (edit.getQFilters() != null) {
            filters.addAll(edit.getQFilters());
        }
        return Arrays.asList(ORM.create().load(baseEntity, filters.toArray(new QFilter[0]),
                parameter.getListFilterParameter().getOrderBy(), 0));
    }

    /** The user picks a record in the F7 (entry fields: in the given row): the value is set, then afterF7Select. */
    static void pick(FormView view, String key, int row, Object pk) {
        Host.setValue(view, key, pk, row);
        BasedataEdit edit = view.getControl(key);
        ListSelectedRow selected = new ListSelectedRow();
        selected.setPrimaryKeyValue(pk);
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit);
        event.setListSelectedRow(selected);
        for (AfterF7SelectListener listener : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            listener.afterF7Select(event);
        }
    }

    /**
     * The user opens the detail of a basedata field's value (entry fields: in the given row): the field's
     * beforeF7ViewDetail listeners; not cancelled, the referenced record opens in its bill form (view, modal).
     */
    static void viewDetail(FormView view, String key, int row) {
        BasedataEdit edit = view.getControl(key);
        Object value = view.getModel().getValue(key, row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, row, pk);
        for (BeforeF7ViewDetailListener listener : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel() && pk != null) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(((BasedataProp) ((BillModel) view.getModel()).getProperty(key)).getBaseEntityId());
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(parameter);
        }
    }
}
