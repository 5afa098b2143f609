package kd.bos.dataentity.metadata;

/** Stand-in for the host's simple (non-reference) property. */
public interface ISimpleProperty extends IDataEntityProperty {
}
