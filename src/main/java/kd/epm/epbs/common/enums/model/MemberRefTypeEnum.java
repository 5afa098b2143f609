package kd.epm.epbs.common.enums.model;

/**
 * Whether a tree member is a reference to a member of another view (the member's reftype; "0"
 * means it is not).
 */
public enum MemberRefTypeEnum {

    /**
     * Shown in this view by reference; it is changed in its source view.
     */
    REF("1");

    /**
     * Stored as a string, so checks compare getValue() with equals against the member's reftype.
     */
    private final String value;

    MemberRefTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
