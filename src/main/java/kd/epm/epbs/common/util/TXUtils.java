package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TXHandle;

/**
 * Transaction helpers.
 */
public class TXUtils {

    /**
     * Runs the action in a new transaction of the given name, apart from the surrounding one.
     */
    public static void requiresNew(String name, Consumer<TXHandle> action) {
        // The action gets the handle; this method neither commits nor closes it.
        action.accept(new TXHandle(name));
    }
}
