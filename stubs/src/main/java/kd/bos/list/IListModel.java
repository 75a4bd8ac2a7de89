// Stand-in for the platform's kd.bos.list.IListModel: the model behind a list (listed entity type, last query result).
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public interface IListModel {

    MainEntityType getDataEntityType();

    QueryResult getQueryResult();
}
