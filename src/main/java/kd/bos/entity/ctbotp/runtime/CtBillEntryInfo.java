package kd.bos.entity.ctbotp.runtime;

import java.util.List;

/**
 * The bill ids to look up for one entry.
 */
public class CtBillEntryInfo {

    private List<Long> billIds;

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }
}
