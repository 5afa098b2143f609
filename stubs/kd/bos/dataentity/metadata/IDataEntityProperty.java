package kd.bos.dataentity.metadata;

/** Stand-in for the host's property interface. */
public interface IDataEntityProperty {

    String getName();
}
