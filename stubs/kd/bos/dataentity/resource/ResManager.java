package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host's resource manager: there are no translations, so the given text is returned. */
public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }

    public static LocaleString getLocaleString(String description, String resourceId, String systemType) {
        return new LocaleString(description);
    }
}
