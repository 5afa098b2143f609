package kd.epm.epbs.business.model.bizmodel.ref;

/**
 * Outcome of the business model reference check: whether the business model is referenced, and
 * the text naming the first reference.
 */
public class BizModelRefResult {

    private final boolean hasRef;

    private final String msg;

    BizModelRefResult(boolean hasRef, String msg) {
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
