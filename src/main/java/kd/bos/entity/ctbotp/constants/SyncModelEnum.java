package kd.bos.entity.ctbotp.constants;

/**
 * Sync model of a link end: a normal bill or a mirror of a bill held in another tenant.
 */
public enum SyncModelEnum {

    NORMAL("0"),
    MIRROR("1");

    private final String value;

    SyncModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
