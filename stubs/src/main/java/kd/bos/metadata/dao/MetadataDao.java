// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: reads design metadata from the metadata store.
package kd.bos.metadata.dao;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return null;
    }
}
