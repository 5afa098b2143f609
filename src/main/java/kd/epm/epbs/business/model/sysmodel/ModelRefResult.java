package kd.epm.epbs.business.model.sysmodel;

/**
 * Outcome of the model reference check: whether the model is referenced, and the text naming the
 * first reference.
 */
public class ModelRefResult {

    private final boolean hasRef;

    private final String msg;

    ModelRefResult(boolean hasRef, String msg) {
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
