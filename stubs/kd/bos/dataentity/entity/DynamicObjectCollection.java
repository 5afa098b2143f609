package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.BasedataEntityType;

/** Stand-in for the host's collection of data entities (query results and entry rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient BasedataEntityType itemType;

    public DynamicObjectCollection(BasedataEntityType itemType) {
        this.itemType = itemType;
    }

    /** Adds and returns a new, empty row of this collection's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
