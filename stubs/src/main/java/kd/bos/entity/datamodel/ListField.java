// Stand-in for the platform's kd.bos.entity.datamodel.ListField: a field shown as a list column.
package kd.bos.entity.datamodel;

public class ListField {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
