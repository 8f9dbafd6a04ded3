/*
 * The element of one cross-tenant conversion rule, as CtConvertRuleCache reads it: the rule's own
 * id, name and state, and where it converts to (target tenant, data center, account and entity).
 */
package kd.bos.entity.ctbotp;

import kd.bos.dataentity.entity.LocaleString;

public class CtConvertRuleElement {

    /**
     * The rule's fid, as read by loadRules.
     */
    private String id;
    private LocaleString name;
    /**
     * True only when loadRules read fenable as "1". A new instance stays false until setNormual is
     * called.
     */
    private boolean normual;
    /**
     * Filled from FTenantPath. The target fields below come from the ftarget columns, all as plain
     * strings that are null when the column is SQL NULL.
     */
    private String tenantPath;
    private String targetTenant;
    private String targetDataCenter;
    private String targetAccountNumber;
    private String targetEntityNumber;
    /**
     * Built from the ftargetentityname string the same way as name, by wrapping it in a
     * LocaleString.
     */
    private LocaleString targetEntityName;
    /**
     * Raw fsynctype text, kept as a string rather than mapped to SyncTypeEnum, so values with no
     * enum constant still load.
     */
    private String syncType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * Whether the rule is in normal state, that is enabled.
     */
    public boolean isNormual() {
        return normual;
    }

    /**
     * Takes an already computed flag, because the comparison with "1" is made in the loader and
     * not here.
     */
    public void setNormual(boolean normual) {
        this.normual = normual;
    }

    public String getTenantPath() {
        return tenantPath;
    }

    public void setTenantPath(String tenantPath) {
        this.tenantPath = tenantPath;
    }

    public String getTargetTenant() {
        return targetTenant;
    }

    public void setTargetTenant(String targetTenant) {
        this.targetTenant = targetTenant;
    }

    public String getTargetDataCenter() {
        return targetDataCenter;
    }

    public void setTargetDataCenter(String targetDataCenter) {
        this.targetDataCenter = targetDataCenter;
    }

    public String getTargetAccountNumber() {
        return targetAccountNumber;
    }

    public void setTargetAccountNumber(String targetAccountNumber) {
        this.targetAccountNumber = targetAccountNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public LocaleString getTargetEntityName() {
        return targetEntityName;
    }

    public void setTargetEntityName(LocaleString targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }
}
