/*
 * Mutable argument holder for looking up entry links upward from target bills, the mirror of the
 * downward holder with t-prefixed fields. Fields start null and are not checked. The bill id list
 * is kept by reference, so later edits to the caller's list change these arguments. It defines no
 * equals or hashCode.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Arguments of an upward entry link lookup: the target tenant, account, main entity and bill ids.
 */
public class CtEntryLkUpQueryArgs {

    private String tTenantCode;
    private String tAccountId;
    private String tMainEntityKey;
    private List<Long> tBillIds;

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

    public String gettMainEntityKey() {
        return tMainEntityKey;
    }

    public void settMainEntityKey(String tMainEntityKey) {
        this.tMainEntityKey = tMainEntityKey;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    public void settBillIds(List<Long> tBillIds) {
        this.tBillIds = tBillIds;
    }
}
