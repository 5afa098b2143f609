package kd.epm.epbs.common.enums.model;

/**
 * The finest period a period view is split into (the view's periodtype).
 */
public enum PeriodTypeEnum {

    HALF_YEAR("2"),

    QUARTER("3"),

    MONTH("4");

    /**
     * Stored periodtype text, compared as a string: "2", "3" or "4".
     */
    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
