/*
 * Flat record of one entry link with a source side (prefix s) and a mirrored target side (prefix
 * t), each holding tenant code, account id, entity key, bill id, entry key and an id. It defines
 * no equals or hashCode, so two instances with the same values stay distinct in sets and maps. The
 * accessors keep the prefix letter lowercase after get or set, as in getsBillId.
 */
package kd.bos.entity.ctbotp.apiresponse;

/**
 * One entry-level link between a source entry and a target entry.
 */
public class CtBillEntryLkRes {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Ids are Long wrappers that start null, so unboxing one that was never set throws a
     * NullPointerException.
     */
    private Long sBillId;
    private String sEntryKey;
    /**
     * Kept apart from sBillId, so a link names both the bill and a row inside it. sEntryKey says
     * which entry that row belongs to.
     */
    private Long sId;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tBillId;
    private String tEntryKey;
    /**
     * Target counterpart of sId, paired with tEntryKey and tBillId in the same way.
     */
    private Long tId;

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

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsEntryKey() {
        return sEntryKey;
    }

    public void setsEntryKey(String sEntryKey) {
        this.sEntryKey = sEntryKey;
    }

    public Long getsId() {
        return sId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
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

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettEntryKey() {
        return tEntryKey;
    }

    public void settEntryKey(String tEntryKey) {
        this.tEntryKey = tEntryKey;
    }

    public Long gettId() {
        return tId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }
}
