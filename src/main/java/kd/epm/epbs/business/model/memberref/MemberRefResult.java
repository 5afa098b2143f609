package kd.epm.epbs.business.model.memberref;

/**
 * Outcome of the member reference check: whether a member or property value is referenced, and
 * the text naming the first reference.
 */
public class MemberRefResult {

    private final boolean hasRef;

    private final String msg;

    MemberRefResult(boolean hasRef, String msg) {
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
