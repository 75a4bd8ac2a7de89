// Stand-in for the platform's kd.bos.list.IListColumn: one column of a list, identified by its list field key.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter);
}
