/*
 * Pairs a CtBFTable, whose equality covers tenant, account and main entity key, with a set of bill
 * ids. Both start null, and the set is stored by reference.
 */
package kd.bos.entity.ctbotp.link;

import java.util.Set;

import kd.bos.entity.ctbotp.runtime.CtBFTable;

/**
 * The bill ids already looked up for one table.
 */
public class CtLookNodeData {

    private CtBFTable ctBFTable;
    private Set<Long> billIds;

    public CtBFTable getCtBFTable() {
        return ctBFTable;
    }

    public void setCtBFTable(CtBFTable ctBFTable) {
        this.ctBFTable = ctBFTable;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }
}
