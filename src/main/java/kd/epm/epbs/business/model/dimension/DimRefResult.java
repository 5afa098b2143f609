package kd.epm.epbs.business.model.dimension;

import kd.epm.epbs.business.model.RefResult;

/**
 * Outcome of the dimension reference check.
 */
public class DimRefResult extends RefResult {

    /**
     * Package-private, so only the dimension reference check creates it.
     */
    DimRefResult(boolean hasRef, String msg) {
        super(hasRef, msg);
    }
}
