/*
 * A single constant FORWARD whose getValue returns the string "1" for comparison with stored sync
 * types.
 */
package kd.bos.entity.ctbotp.constants;

/**
 * Direction of a cross-tenant synchronization.
 */
public enum SyncTypeEnum {

    FORWARD("1");

    private final String value;

    SyncTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
