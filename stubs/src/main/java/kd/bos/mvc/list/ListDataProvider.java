// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: fetches a list's rows for the current filters, order and page (by default the listed entity's stored rows).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.QueryResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private QueryResult queryResult = new QueryResult();
    private String entityName;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Set by the host: the listed entity, its filters and order. */
    public void setListQuery(String entityName, List<QFilter> qFilters, String orderByExpr) {
        this.entityName = entityName;
        this.qFilters = qFilters;
        this.orderByExpr = orderByExpr;
    }

    public int getRealCount() {
        return load().length;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] rows = load();
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        for (int i = start; i < rows.length && i < start + limit; i++) {
            page.add(rows[i]);
        }
        return page;
    }

    private DynamicObject[] load() {
        return ORM.create().load(entityName, qFilters.toArray(new QFilter[0]), orderByExpr, 0);
    }
}
