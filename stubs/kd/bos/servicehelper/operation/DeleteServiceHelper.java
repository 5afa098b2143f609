package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Stand-in for the host's delete service. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : Store.select(entityName, filters, null)) {
            ids.add(Store.toId(row.get("id")));
        }
        return Store.delete(entityName, ids);
    }

    /** Deletes by ids or by the objects themselves. */
    public static int delete(IDataEntityType type, Object[] pkValues) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pkValues) {
            ids.add(Store.toId(pk));
        }
        return Store.delete(type.getName(), ids);
    }
}
