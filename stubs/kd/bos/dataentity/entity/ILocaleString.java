package kd.bos.dataentity.entity;

/** Stand-in for the host's multi-language text. */
public interface ILocaleString {

    String getLocaleValue();
}
