package kd.epm.epbs.common.enums.model;

/**
 * Where a member comes from (the member's sourcetype).
 */
public enum MemberSourceTypeEnum {

    /**
     * Created by the system together with its view.
     */
    PRESET("1");

    /**
     * Stored as a string, so checks compare getValue() with equals against the member's
     * sourcetype.
     */
    private final String value;

    MemberSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
