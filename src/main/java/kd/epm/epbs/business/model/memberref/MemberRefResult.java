package kd.epm.epbs.business.model.memberref;

import kd.epm.epbs.business.model.RefResult;

/**
 * Outcome of the member reference check.
 */
public class MemberRefResult extends RefResult {

    MemberRefResult(boolean hasRef, String msg) {
        super(hasRef, msg);
    }
}
