package kd.epm.epdm.business.importscheme;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Helpers for import schemes of data models.
 */
public class EPDMImportSchemeHelper {

    /**
     * Maps each column of the data model's table (upper-cased name) to a converter from text to a
     * value of the column's type. A converter returns null or throws when the text does not fit
     * the column. The model number is "table" or "table@route"; the route defaults to EPM.EPDM.
     */
    public static Map<String, Function<String, Object>> getFieldValueFuncMap(long dataModelId, String modelNumber) {
        // For "t_data@r1" the table is t_data and the route r1; a part after a second "@" is
        // ignored.
        String[] split = modelNumber.split("@");
        DBRoute route = new DBRoute(split.length > 1 ? split[1] : "EPM.EPDM");
        // Schemas other than INFORMATION_SCHEMA are all searched, so a table name found in several
        // schemas merges their columns, later rows winning.
        String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE UPPER(TABLE_NAME) = ? AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'";
        return DB.query(route, sql, new Object[]{split[0].toUpperCase(Locale.ROOT)}, rs -> {
            Map<String, Function<String, Object>> map = new HashMap<>(16);
            while (rs.next()) {
                String column = rs.getString(1);
                String dataType = rs.getString(2);
                // Null for non-character columns, read as 0.
                long maxLength = rs.getLong(3);
                // Keys are upper-cased, so callers look columns up by upper-case name.
                map.put(column.toUpperCase(Locale.ROOT), getFunction(dataType, maxLength));
            }
            return map;
        });
    }

    /**
     * Converter for one SQL type name; maxLength 0 means no limit. Unknown types take the text
     * as it is.
     */
    private static Function<String, Object> getFunction(String dataType, long maxLength) {
        // A null type name throws here.
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case "BIGINT":
                // Text such as "1.5" or " 1" throws NumberFormatException.
                return Long::valueOf;
            case "INTEGER":
            case "INT":
            case "SMALLINT":
            case "TINYINT":
                return Integer::valueOf;
            case "NUMERIC":
            case "DECIMAL":
            case "DECFLOAT":
            case "REAL":
            case "FLOAT":
            case "DOUBLE":
            case "DOUBLE PRECISION":
                // BigDecimal keeps the text's exact digits, even for FLOAT and DOUBLE columns.
                return BigDecimal::new;
            case "DATE":
                // Only the ISO form 2024-01-31; other layouts throw.
                return s -> java.sql.Date.valueOf(LocalDate.parse(s));
            case "TIMESTAMP":
            case "TIMESTAMP WITH TIME ZONE":
                // "2024-01-31" or "2024-01-31 08:30:00"
                return s -> s.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay())
                        : Timestamp.valueOf(LocalDateTime.parse(s.replace(' ', 'T')));
            case "CHARACTER":
            case "CHAR":
            case "CHARACTER VARYING":
            case "VARCHAR":
            case "VARCHAR_IGNORECASE":
            case "CHARACTER LARGE OBJECT":
                // With maxLength 20, a 21-character text gives null rather than a cut value.
                return s -> maxLength <= 0 || s.length() <= maxLength ? s : null;
            default:
                // Types not listed keep the text unchanged.
                return s -> s;
        }
    }
}
