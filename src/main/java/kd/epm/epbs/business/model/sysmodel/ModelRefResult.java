package kd.epm.epbs.business.model.sysmodel;

import kd.epm.epbs.business.model.RefResult;

/**
 * Outcome of the model reference check.
 */
public class ModelRefResult extends RefResult {

    /**
     * Package-private, so only the model reference check creates it.
     */
    ModelRefResult(boolean hasRef, String msg) {
        super(hasRef, msg);
    }
}
