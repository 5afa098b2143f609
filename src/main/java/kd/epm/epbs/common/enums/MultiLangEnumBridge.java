package kd.epm.epbs.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * The text, resource id and app of an enum's display name, resolved to the current language only
 * when it is asked for.
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String app;

    public MultiLangEnumBridge(String description, String resourceId, String app) {
        this.description = description;
        this.resourceId = resourceId;
        this.app = app;
    }

    /**
     * Resolved on each call, so the text follows the language current at that moment.
     */
    public LocaleString getLocaleString() {
        return ResManager.getLocaleString(description, resourceId, app);
    }
}
