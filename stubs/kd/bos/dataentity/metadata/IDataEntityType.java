package kd.bos.dataentity.metadata;

/** Stand-in for the host's entity type interface. */
public interface IDataEntityType {

    String getName();
}
