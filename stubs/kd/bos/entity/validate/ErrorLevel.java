package kd.bos.entity.validate;

/** Stand-in for the host's message levels. */
public enum ErrorLevel {
    Info, Error
}
