package kd.bos.servicehelper;

import kd.bos.entity.BasedataEntityType;
import kd.bos.stub.Store;

/** Stand-in for the host's metadata service: entity types from the app's metadata. */
public class MetadataServiceHelper {

    public static BasedataEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
