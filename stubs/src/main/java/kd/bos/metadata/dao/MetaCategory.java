// Stand-in for the platform's kd.bos.metadata.dao.MetaCategory: kind of design metadata (form or entity).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
