/*
 * Mutable triple of tenant id, account id and main entity key. CtBFTable holds the same values but
 * this class has setters and no equals or hashCode, so equal values do not make equal map keys.
 */
package kd.bos.entity.ctbotp.runtime;

/**
 * An entry table identified by tenant, account and main entity key.
 */
public class CtBFEntryTable {

    private String tenantId;
    private String accountId;
    private String mainEntityKey;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }
}
