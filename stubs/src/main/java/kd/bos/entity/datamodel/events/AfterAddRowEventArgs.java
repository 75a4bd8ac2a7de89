// Stand-in for the platform's kd.bos.entity.datamodel.events.AfterAddRowEventArgs: entry rows were added (the new rows).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(RowDataEntity[] rowDataEntities) {
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
