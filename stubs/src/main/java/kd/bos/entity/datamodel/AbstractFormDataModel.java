// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: base class of the host's form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
