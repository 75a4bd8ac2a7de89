// Stand-in for the platform's kd.bos.metadata.entity.EntityItem: one item of an entity's design metadata (identified by key).
package kd.bos.metadata.entity;

public abstract class EntityItem<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
