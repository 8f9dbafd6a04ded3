/*
 * Value object for one bill-level link with six fields on each side: tenant code, account id,
 * entity key, table id, bill id and sync model. Equality and hashing cover all twelve fields, so
 * the same link read twice collapses to one entry in a HashSet. A link with source and target
 * swapped stays distinct. The setters change fields that feed hashCode, so changing a link already
 * stored in a hash collection makes it unfindable there.
 */
package kd.bos.entity.ctbotp.link;

import java.util.Objects;

/**
 * A bill-level link between a source bill and a target bill, possibly in different tenants.
 */
public class CtBillLk {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sTableId;
    private Long sBillId;
    /**
     * Compared as a plain string in equals, so a model of "0" and an unset model make two links
     * different.
     */
    private String sSyncModel;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private Long tBillId;
    private String tSyncModel;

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

    /**
     * The capital S here, unlike getsTenantCode, gives JavaBeans the property name STableId while
     * the other property is sTenantCode. Name-based mapping must use both forms as written.
     */
    public Long getSTableId() {
        return sTableId;
    }

    public void setSTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsSyncModel() {
        return sSyncModel;
    }

    public void setsSyncModel(String sSyncModel) {
        this.sSyncModel = sSyncModel;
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

    public Long getTTableId() {
        return tTableId;
    }

    public void setTTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettSyncModel() {
        return tSyncModel;
    }

    public void settSyncModel(String tSyncModel) {
        this.tSyncModel = tSyncModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain CtBillLk, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CtBillLk that = (CtBillLk) o;
        // Objects.equals treats two nulls as equal, so unset fields still compare. For example,
        // two freshly created links are equal and hash alike.
        return Objects.equals(sTenantCode, that.sTenantCode)
                && Objects.equals(sAccountId, that.sAccountId)
                && Objects.equals(sEntityKey, that.sEntityKey)
                && Objects.equals(sTableId, that.sTableId)
                && Objects.equals(sBillId, that.sBillId)
                && Objects.equals(sSyncModel, that.sSyncModel)
                && Objects.equals(tTenantCode, that.tTenantCode)
                && Objects.equals(tAccountId, that.tAccountId)
                && Objects.equals(tEntityKey, that.tEntityKey)
                && Objects.equals(tTableId, that.tTableId)
                && Objects.equals(tBillId, that.tBillId)
                && Objects.equals(tSyncModel, that.tSyncModel);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twelve fields that equals compares, which keeps equal links in the
        // same hash bucket.
        return Objects.hash(sTenantCode, sAccountId, sEntityKey, sTableId, sBillId, sSyncModel,
                tTenantCode, tAccountId, tEntityKey, tTableId, tBillId, tSyncModel);
    }
}
