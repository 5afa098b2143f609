package kd.bos.dataentity.metadata;

/** Stand-in for the host's create-time property. */
public interface ICreateTimeProperty extends IDataEntityProperty {
}
