package kd.bos.orm.query;

/** Stand-in for the host's filter comparison operators. */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
