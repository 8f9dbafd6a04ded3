/*
 * Holds the six coordinates of one sync route, the source tenant, account and entity and the
 * matching target triple, and gives the route value semantics. equals and hashCode both use all
 * six fields, so two routes built separately with the same values work as the same map key or set
 * member. The fields stay mutable. Changing one after the route is placed in a hash-based
 * collection leaves it filed under its old hash.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.Objects;

/**
 * A sync route from a source tenant, account and entity to a target tenant, account and entity.
 */
public class SyncRoute {

    /**
     * Unlike sAccountId, the tenant fields put a lowercase letter after the prefix in their
     * accessor names, as in getStenantCode and getTtenantCode.
     */
    private String stenantCode;
    private String sAccountId;
    private String sEntityKey;
    private String ttenantCode;
    private String tAccountId;
    private String tEntityKey;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used instead of instanceof, so a subclass instance never equals a plain
        // SyncRoute even when all six values match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncRoute that = (SyncRoute) o;
        // Objects.equals treats two null fields as equal, so routes missing the same parts still
        // match.
        return Objects.equals(stenantCode, that.stenantCode)
                && Objects.equals(sAccountId, that.sAccountId)
                && Objects.equals(sEntityKey, that.sEntityKey)
                && Objects.equals(ttenantCode, that.ttenantCode)
                && Objects.equals(tAccountId, that.tAccountId)
                && Objects.equals(tEntityKey, that.tEntityKey);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal routes always get equal hashes.
        return Objects.hash(stenantCode, sAccountId, sEntityKey, ttenantCode, tAccountId,
                tEntityKey);
    }
}
