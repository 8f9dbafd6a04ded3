/* Stand-in for the host platform: the platform's database route (plain working replacement, see README). */
package kd.bos.db;

/**
 * Names the database a statement runs on; in the stand-in every route reaches the same database.
 */
public class DBRoute {

    /** Route of the base data. */
    public static final DBRoute basedata = new DBRoute("basedata");
    /** Route of the metadata. */
    public static final DBRoute meta = new DBRoute("meta");

    public DBRoute(String routeKey) {
    }

    /** Same as the constructor. */
    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
