// Stand-in for the platform's kd.bos.entity.property.ParentBasedataProp: the reference to the parent record of a tree entity.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
