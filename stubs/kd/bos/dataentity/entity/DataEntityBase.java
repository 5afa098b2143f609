package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the host's base class of data entities. */
public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
