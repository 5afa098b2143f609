package kd.epm.epbs.business.model.dimension;

/**
 * Outcome of the dimension reference check: whether the dimension is referenced, and the text
 * naming the first reference.
 */
public class DimRefResult {

    private final boolean hasRef;

    private final String msg;

    DimRefResult(boolean hasRef, String msg) {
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
