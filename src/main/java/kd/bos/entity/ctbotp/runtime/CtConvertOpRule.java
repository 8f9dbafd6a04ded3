package kd.bos.entity.ctbotp.runtime;

/**
 * A conversion rule offered for a target bill: rule id, name and sync type.
 */
public class CtConvertOpRule {

    private final String id;
    private final String name;
    private String syncType;

    public CtConvertOpRule(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }
}
