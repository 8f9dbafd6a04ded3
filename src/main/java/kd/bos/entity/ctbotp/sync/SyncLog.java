/*
 * Plain mutable record describing one sync between a source bill and a target bill, together with
 * its rule, status, timing, job and user data. It has only accessors and no equals or hashCode, so
 * two logs with the same values are still different objects. Every field except updateStatusCount
 * starts null, and updateStatusCount is a primitive int that starts at 0.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.Date;

/**
 * One synchronization log record between a source bill and a target bill.
 */
public class SyncLog {

    /**
     * Null until set; nothing here generates it.
     */
    private Long id;
    /**
     * Spelled with a lowercase t after s, so the accessors are getStenantCode and setStenantCode,
     * while the account field keeps the form getsAccountId. Name-based mapping sees the properties
     * stenantCode and sAccountId.
     */
    private String stenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sbillId;
    private String sbillNo;
    /**
     * Follows the same lowercase spelling as stenantCode, giving the accessors getTtenantCode and
     * setTtenantCode next to gettAccountId.
     */
    private String ttenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tbillId;
    private String tbillNo;
    private String status;
    private String desc;
    /**
     * java.util.Date is mutable and both dates are stored by reference, so changing a Date after
     * passing it in also changes this log.
     */
    private Date createTime;
    private Date updateTime;
    /**
     * A primitive int, so it reads 0 rather than null when never set, unlike the Long ids.
     */
    private int updateStatusCount;
    private String ruleId;
    private String syncType;
    private String rulename;
    /**
     * Stored and returned as given, with no uniqueness check in this class.
     */
    private String uniqueKey;
    private String lkSyncStatus;
    private String sourceOperate;
    /**
     * Long wrapper like opUser below, so both may be null and need a check before unboxing.
     */
    private Long rootJobId;
    private Long opUser;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStenantCode() {
        return stenantCode;
    }

    public void setStenantCode(String stenantCode) {
        this.stenantCode = stenantCode;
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

    public Long getSbillId() {
        return sbillId;
    }

    public void setSbillId(Long sbillId) {
        this.sbillId = sbillId;
    }

    public String getSbillNo() {
        return sbillNo;
    }

    public void setSbillNo(String sbillNo) {
        this.sbillNo = sbillNo;
    }

    public String getTtenantCode() {
        return ttenantCode;
    }

    public void setTtenantCode(String ttenantCode) {
        this.ttenantCode = ttenantCode;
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

    public Long getTbillId() {
        return tbillId;
    }

    public void setTbillId(Long tbillId) {
        this.tbillId = tbillId;
    }

    public String getTbillNo() {
        return tbillNo;
    }

    public void setTbillNo(String tbillNo) {
        this.tbillNo = tbillNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Keeps the caller's Date object itself, so later edits to that object show up in this log.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getUpdateStatusCount() {
        return updateStatusCount;
    }

    /**
     * Overwrites the count. Nothing here increments it, so counting up means reading it, adding
     * one and setting it back.
     */
    public void setUpdateStatusCount(int updateStatusCount) {
        this.updateStatusCount = updateStatusCount;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getLkSyncStatus() {
        return lkSyncStatus;
    }

    public void setLkSyncStatus(String lkSyncStatus) {
        this.lkSyncStatus = lkSyncStatus;
    }

    public String getSourceOperate() {
        return sourceOperate;
    }

    public void setSourceOperate(String sourceOperate) {
        this.sourceOperate = sourceOperate;
    }

    public Long getRootJobId() {
        return rootJobId;
    }

    public void setRootJobId(Long rootJobId) {
        this.rootJobId = rootJobId;
    }

    public Long getOpUser() {
        return opUser;
    }

    public void setOpUser(Long opUser) {
        this.opUser = opUser;
    }
}
