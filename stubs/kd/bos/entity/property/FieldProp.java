package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Stand-in for the host's plain field property. */
public class FieldProp implements ISimpleProperty, ICreateTimeProperty {

    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
