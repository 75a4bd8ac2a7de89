// Stand-in for the platform's kd.bos.db.DBRoute: the database a statement goes to; here every route is the one platform database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute main = new DBRoute("main");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
