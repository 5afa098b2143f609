package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Common helpers.
 */
public class CommonServiceHelper {

    /**
     * The stack trace of the throwable as text, as printStackTrace writes it.
     */
    public static String getStackTraceStr(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Causes and suppressed exceptions are included, as printStackTrace prints them.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
