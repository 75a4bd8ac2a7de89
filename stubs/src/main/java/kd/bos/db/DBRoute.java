// Stand-in for the platform's kd.bos.db.DBRoute: the database a statement goes to; here every route is the one platform database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute main = new DBRoute();
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
}
