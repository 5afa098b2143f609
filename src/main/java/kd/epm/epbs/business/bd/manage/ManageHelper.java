package kd.epm.epbs.business.bd.manage;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lookups for base data object management.
 */
public class ManageHelper {

    /**
     * Returns the ids of the "centryentity" rows (the object's fields) of the given base data
     * objects. Objects without entry rows add nothing.
     */
    public static List<Long> getCentryentityFiledIds(List<Object> objectIds) {
        // Each object can add several ids, one per field row. Rows that carry no entry id are
        // dropped below by the id > 0 test.
        QFilter filter = new QFilter("id", "in", objectIds);
        // Selecting an entry field gives one row per entry row.
        return QueryServiceHelper.query("epbs_basedataobject", "centryentity.id", filter.toArray()).stream()
                .map(o -> o.getLong("centryentity.id"))
                .filter(id -> id > 0)
                .collect(Collectors.toList());
    }
}
