// Stand-in for the platform's kd.bos.dataentity.metadata.IMetadata: a named piece of metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
