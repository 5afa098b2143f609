package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Data entity helpers.
 */
public class DynamicObjectUtils {

    /**
     * A new, unsaved data entity of the entity.
     */
    public static DynamicObject newDynamicObject(String entity) {
        // Nothing is written until the caller saves it.
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
