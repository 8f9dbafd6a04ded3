/*
 * Holds one cross-tenant conversion rule row as fourteen plain strings: a rule id, the app,
 * entity, tenant and account of the source and of the target, and a sync type. Equality and
 * hashing cover all fourteen fields, so two rows are the same rule only when every field matches,
 * the rule id included. Nothing is checked or defaulted, and any field may be null.
 */
package kd.bos.entity.ctbotp;

import java.util.Objects;

/**
 * A cross-tenant conversion rule row: source and target tenant, account and entity, and the sync
 * type.
 */
public class CtConvertRule {

    /**
     * The rule id is only one of the compared fields. Two rows with the same id but a different
     * sync type are not equal, and neither are two rows with equal ends but different ids.
     */
    private String ruleId;
    private String sourceBizAppName;
    private String sourceEntityNumber;
    private String sourceEntityName;
    /**
     * Each end holds its account as separate id and number strings, and equals compares the id and
     * the number independently of each other.
     */
    private String sourceTenant;
    private String sourceAccountId;
    private String sourceAccountNumber;
    private String targetBizAppName;
    private String targetEntityNumber;
    private String targetEntityName;
    private String targetTenant;
    private String targetAccountId;
    private String targetAccountNumber;
    /**
     * The sync type is a free string, and no set of allowed values is enforced here.
     */
    private String syncType;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getSourceBizAppName() {
        return sourceBizAppName;
    }

    public void setSourceBizAppName(String sourceBizAppName) {
        this.sourceBizAppName = sourceBizAppName;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public String getSourceTenant() {
        return sourceTenant;
    }

    public void setSourceTenant(String sourceTenant) {
        this.sourceTenant = sourceTenant;
    }

    public String getSourceAccountId() {
        return sourceAccountId;
    }

    public void setSourceAccountId(String sourceAccountId) {
        this.sourceAccountId = sourceAccountId;
    }

    public String getSourceAccountNumber() {
        return sourceAccountNumber;
    }

    public void setSourceAccountNumber(String sourceAccountNumber) {
        this.sourceAccountNumber = sourceAccountNumber;
    }

    public String getTargetBizAppName() {
        return targetBizAppName;
    }

    public void setTargetBizAppName(String targetBizAppName) {
        this.targetBizAppName = targetBizAppName;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getTargetEntityName() {
        return targetEntityName;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public String getTargetTenant() {
        return targetTenant;
    }

    public void setTargetTenant(String targetTenant) {
        this.targetTenant = targetTenant;
    }

    public String getTargetAccountId() {
        return targetAccountId;
    }

    public void setTargetAccountId(String targetAccountId) {
        this.targetAccountId = targetAccountId;
    }

    public String getTargetAccountNumber() {
        return targetAccountNumber;
    }

    public void setTargetAccountNumber(String targetAccountNumber) {
        this.targetAccountNumber = targetAccountNumber;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison: an instance of a subclass is never equal to a CtConvertRule,
        // even with the same field values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CtConvertRule that = (CtConvertRule) o;
        // Compares every field with Objects.equals, where two nulls match, so a rule built with no
        // setters called equals any other empty rule.
        return Objects.equals(ruleId, that.ruleId)
                && Objects.equals(sourceBizAppName, that.sourceBizAppName)
                && Objects.equals(sourceEntityNumber, that.sourceEntityNumber)
                && Objects.equals(sourceEntityName, that.sourceEntityName)
                && Objects.equals(sourceTenant, that.sourceTenant)
                && Objects.equals(sourceAccountId, that.sourceAccountId)
                && Objects.equals(sourceAccountNumber, that.sourceAccountNumber)
                && Objects.equals(targetBizAppName, that.targetBizAppName)
                && Objects.equals(targetEntityNumber, that.targetEntityNumber)
                && Objects.equals(targetEntityName, that.targetEntityName)
                && Objects.equals(targetTenant, that.targetTenant)
                && Objects.equals(targetAccountId, that.targetAccountId)
                && Objects.equals(targetAccountNumber, that.targetAccountNumber)
                && Objects.equals(syncType, that.syncType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal rules hash alike. A field added to
        // one of the two methods must be added to the other. A rule changed while held in a
        // HashSet or used as a map key stays filed under its old hash.
        return Objects.hash(ruleId, sourceBizAppName, sourceEntityNumber, sourceEntityName,
                sourceTenant, sourceAccountId, sourceAccountNumber, targetBizAppName,
                targetEntityNumber, targetEntityName, targetTenant, targetAccountId,
                targetAccountNumber, syncType);
    }
}
