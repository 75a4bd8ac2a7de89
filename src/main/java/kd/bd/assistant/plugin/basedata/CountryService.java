/*
 * Answers, by a database existence check on bd_country, whether a country with a given id or
 * number is flagged as preset (issystem = 1); the id variant first parses its argument as a long.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CountryService {

    public boolean isSystemFromId(String val) {
        QFilter filter = new QFilter("id", "=", Long.parseLong(val));
        filter.and("issystem", "=", "1");
        return QueryServiceHelper.exists("bd_country", filter.toArray());
    }

    public boolean isSystemFromNumber(String val) {
        QFilter filter = new QFilter("number", "=", val);
        filter.and("issystem", "=", "1");
        return QueryServiceHelper.exists("bd_country", filter.toArray());
    }
}
