package kd.epm.epbs.common.enums.model;

/**
 * How a member aggregates into its parent.
 */
public enum AggoprtEnum {

    /**
     * Added to the parent.
     */
    ADD("+"),

    /**
     * Not aggregated.
     */
    SKIP("~");

    /**
     * The stored symbol, "+" or "~", is what getValue returns.
     */
    private final String value;

    AggoprtEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
