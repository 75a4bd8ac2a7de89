// Stand-in for the platform's kd.bos.list.QueryResult: one page of list rows plus the total row count.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private int dataCount;
    private DynamicObjectCollection collection;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
