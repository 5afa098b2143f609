package kd.epm.epbs.business.dataimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lookups for importing serialized base data.
 */
public class FileResourceImportHelper {

    /**
     * The entity's "creator" property when it is a reference to users, else null.
     */
    public static IDataEntityProperty getCreatedByProperty(BasedataEntityType entityType) {
        // A missing property also fails the instanceof test. Null therefore covers both "no
        // creator property" and "creator points at another base data type".
        IDataEntityProperty property = entityType.getProperty("creator");
        if (property instanceof BasedataProp && "bos_user".equals(((BasedataProp) property).getBaseEntityId())) {
            return property;
        }
        return null;
    }

    /**
     * The stored object whose number property equals the imported number, loaded whole, or null
     * when there is none.
     */
    public static DynamicObject getLocalDynamicObject(String entity, String numberProperty, Object number, DynamicObject importObj) {
        // Only the id is queried first, so an unmatched number costs no full load. If several
        // stored objects share the number, only one of them is used.
        DynamicObject local = QueryServiceHelper.queryOne(entity, "id", new QFilter(numberProperty, "=", number).toArray());
        if (local == null) {
            return null;
        }
        // Loads the whole object by the id just found.
        return BusinessDataServiceHelper.loadSingle(local.get("id"), entity);
    }
}
