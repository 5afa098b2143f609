package kd.epm.epbs.business.model.bizmodel;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Storage of business models: each business model keeps its data in a table named by its cube
 * number, on the "epm" route.
 */
public class BizModelServiceHelper {

    /**
     * Every business model table lives on this route. The INFORMATION_SCHEMA lookups query the
     * same route.
     */
    static final DBRoute ROUTE = new DBRoute("epm");

    /**
     * Drops the storage table of each deleted business model, when it exists.
     */
    public static void clearCubes(DynamicObject[] rows, long modelId) {
        for (DynamicObject row : rows) {
            String cubeNumber = row.getString("cubenumber");
            // A business model without a cube number has no table to drop.
            if (cubeNumber.isEmpty()) {
                continue;
            }
            // The stored name is looked up first, so the DROP works whatever case the table was
            // created in. A table that is already gone is skipped rather than failing.
            String table = getTableName(cubeNumber);
            if (table != null) {
                DB.execute(ROUTE, "DROP TABLE " + quote(table));
            }
        }
    }

    /**
     * The stored name of a table, matched ignoring case (unquoted names are kept upper-cased), or
     * null when there is no such table.
     */
    static String getTableName(String table) {
        return DB.query(ROUTE, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                        + " WHERE UPPER(TABLE_NAME) = ? AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
                new Object[]{table.toUpperCase(Locale.ROOT)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Quotes a table or column name for SQL.
     */
    static String quote(String identifier) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
