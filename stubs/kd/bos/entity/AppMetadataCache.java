package kd.bos.entity;

/** Stand-in for the host's app metadata; an app's primary key is its id here. */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }

    /** Stand-in for the host's app information. */
    public static class AppInfo {

        private final String id;

        public AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
