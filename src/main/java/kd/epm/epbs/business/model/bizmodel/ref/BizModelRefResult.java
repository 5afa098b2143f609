package kd.epm.epbs.business.model.bizmodel.ref;

import kd.epm.epbs.business.model.RefResult;

/**
 * Outcome of the business model reference check.
 */
public class BizModelRefResult extends RefResult {

    /**
     * Package-private, so only the business model reference check creates it.
     */
    BizModelRefResult(boolean hasRef, String msg) {
        super(hasRef, msg);
    }
}
