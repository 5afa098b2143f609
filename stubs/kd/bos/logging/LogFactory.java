package kd.bos.logging;

import java.util.logging.Logger;

/** Stand-in for the host's logger factory; logs through java.util.logging. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return logger::info;
    }
}
