/*
 * Immutable tenant and account pair without equals or hashCode, so two pairs with the same ids
 * remain different keys.
 */
package kd.bos.entity.ctbotp.runtime;

/**
 * A tenant and account pair.
 */
public class CtTenantAccount {

    private final String tenantId;
    private final String accountId;

    public CtTenantAccount(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
