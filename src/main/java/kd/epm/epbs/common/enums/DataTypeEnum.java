package kd.epm.epbs.common.enums;

/**
 * Data type of a member.
 */
public enum DataTypeEnum {

    /**
     * The data type a member gets when none is given.
     */
    DEFAULT("1");

    /**
     * The code is the stored value, not the constant's name.
     */
    private final String code;

    DataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
