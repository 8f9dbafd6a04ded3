/*
 * Immutable key for a bill table: all three fields are final and drive equals and hashCode, so it
 * works as a HashMap or HashSet key by value. For example, two tables built with the same tenant,
 * account and main entity key are equal and hash alike. Null parts are allowed and match other
 * nulls.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * A bill table identified by tenant, account and main entity key.
 */
public class CtBFTable {

    private final String tenantId;
    private final String accountId;
    private final String mainEntityKey;

    public CtBFTable(String tenantId, String accountId, String mainEntityKey) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.mainEntityKey = mainEntityKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CtBFTable that = (CtBFTable) o;
        return Objects.equals(tenantId, that.tenantId)
                && Objects.equals(accountId, that.accountId)
                && Objects.equals(mainEntityKey, that.mainEntityKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId, mainEntityKey);
    }
}
