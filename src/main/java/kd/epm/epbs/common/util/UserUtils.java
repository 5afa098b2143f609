/*
 * Reads the signed-in user's id from the current request context.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

/**
 * The signed-in user.
 */
public class UserUtils {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
