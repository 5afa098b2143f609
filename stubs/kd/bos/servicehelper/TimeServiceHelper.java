package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the host's time service: the local clock. */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
