/*
 * Carries the filter values of a sync log lookup as a plain mutable bean. Every field starts as
 * null and is set and read only through its own accessor, with no validation or derived state. The
 * fields prefixed with s describe the source side and those prefixed with t the target side. The
 * accessor names keep that lowercase prefix, so the getter for sTenantCode is getsTenantCode.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.List;

/**
 * Arguments of a sync log lookup: source and target tenant, account and entity, source bill ids,
 * sync type and root job.
 */
public class SyncQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    /**
     * The setter stores the caller's list itself, so later changes made through the caller's
     * reference show up here.
     */
    private List<Long> sBillIds;
    /**
     * Kept as free text; nothing in this class limits which values it may take.
     */
    private String syncType;
    /**
     * Boxed, so null stands for a lookup where no root job is set.
     */
    private Long rootJobId;

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public Long getRootJobId() {
        return rootJobId;
    }

    public void setRootJobId(Long rootJobId) {
        this.rootJobId = rootJobId;
    }
}
