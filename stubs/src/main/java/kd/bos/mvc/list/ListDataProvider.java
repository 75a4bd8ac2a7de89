// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: fetches a list's rows for the current filters, order and page.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.QueryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private QueryResult queryResult = new QueryResult();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return 0;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return null;
    }
}
