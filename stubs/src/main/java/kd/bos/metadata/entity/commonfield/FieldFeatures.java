// Stand-in for the platform's kd.bos.metadata.entity.commonfield.FieldFeatures: a field's feature switches (import allowed), returned by Field.getFeatures().
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {
    private boolean importable;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }
}
