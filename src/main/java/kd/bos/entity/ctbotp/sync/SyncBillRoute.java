/*
 * Groups bill ids by route. The six final route fields decide equals and hashCode, while the two
 * id lists are mutable and outside equality. A caller can find an existing route in a map by
 * building an equal instance, then append source and target ids through the list getters.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A route from a source entity to a target entity, with the source and target bill ids that travel
 * it; equality covers the route only.
 */
public class SyncBillRoute {

    private final String sTenantCode;
    private final String sAccountId;
    private final String sEntityKey;
    private final String tTenantCode;
    private final String tAccountId;
    private final String tEntityKey;
    /**
     * Both lists start empty and have no setters. The getters return these live lists, so adding
     * through them changes the route's contents without changing its hash.
     */
    private List<Long> sBillIds = new ArrayList<>();
    private List<Long> tBillIds = new ArrayList<>();

    public SyncBillRoute(String sTenantCode, String sAccountId, String sEntityKey,
            String tTenantCode, String tAccountId, String tEntityKey) {
        this.sTenantCode = sTenantCode;
        this.sAccountId = sAccountId;
        this.sEntityKey = sEntityKey;
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
        this.tEntityKey = tEntityKey;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncBillRoute that = (SyncBillRoute) o;
        // Only the route fields count here. For example, two routes with the same ends but
        // sBillIds [1] and [2] are equal, so a HashSet keeps only the first one and its list.
        return Objects.equals(sTenantCode, that.sTenantCode)
                && Objects.equals(sAccountId, that.sAccountId)
                && Objects.equals(sEntityKey, that.sEntityKey)
                && Objects.equals(tTenantCode, that.tTenantCode)
                && Objects.equals(tAccountId, that.tAccountId)
                && Objects.equals(tEntityKey, that.tEntityKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same six route fields that equals compares, leaving the id lists out so that
        // appending ids never moves a stored route.
        return Objects.hash(sTenantCode, sAccountId, sEntityKey, tTenantCode, tAccountId,
                tEntityKey);
    }
}
