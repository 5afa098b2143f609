package kd.epm.epbs.common.enums.model;

/**
 * Dimension types, by the type value of the preset dimension-type rows.
 */
public enum DimTypeEnum {

    /**
     * getValue gives the stored type string; for example, Custom is "5". Compare it with equals,
     * not by ordinal.
     */
    Period("1"),

    Version("2"),

    Currency("3"),

    Scenario("4"),

    Custom("5"),

    DataType("6");

    private final String value;

    DimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
