package kd.epm.epbs.common.enums.model;

/**
 * Property types, by the datatype value of a property definition.
 */
public enum PropTypeEnum {

    TEXT("1", false),

    /**
     * Chooses from the property's own values (its propvalues entry).
     */
    ENUM("2", true),

    /**
     * Holds a member of the property's reference dimension.
     */
    DIMENSION("3", false),

    TIME("4", false);

    private final String value;

    /**
     * True only for ENUM; the other types keep no value list of their own.
     */
    private final boolean hasPropValue;

    PropTypeEnum(String value, boolean hasPropValue) {
        this.value = value;
        this.hasPropValue = hasPropValue;
    }

    /**
     * Whether the property has its own list of values.
     */
    public boolean isHasPropValue() {
        return hasPropValue;
    }

    /**
     * The type of a stored datatype value.
     *
     * @throws IllegalArgumentException for a value that is no property type
     */
    public static PropTypeEnum getPropTypeEnum(String value) {
        // A null value equals none of the types, so it also throws.
        for (PropTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown property type: " + value);
    }
}
