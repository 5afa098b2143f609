package kd.epm.epbs.business.model;

/**
 * Outcome of a reference check: whether the object is referenced, and the text naming the first
 * reference.
 */
public class RefResult {

    private final boolean hasRef;

    private final String msg;

    /**
     * Protected, so only the per-kind subclasses create results. The checks pass a null msg
     * whenever hasRef is false.
     */
    protected RefResult(boolean hasRef, String msg) {
        this.hasRef = hasRef;
        this.msg = msg;
    }

    public boolean isHasRef() {
        return hasRef;
    }

    public String getMsg() {
        return msg;
    }
}
