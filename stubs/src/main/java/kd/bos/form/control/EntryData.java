// Stand-in for the platform's kd.bos.form.control.EntryData: the rows an entry grid currently shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private DynamicObject[] dataEntitys = new DynamicObject[0];

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public void setDataEntitys(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }
}
