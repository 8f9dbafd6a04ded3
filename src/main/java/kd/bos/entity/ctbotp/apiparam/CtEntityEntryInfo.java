/*
 * Pairs a main entity key with bill ids. The list is stored by reference, so later changes to the
 * caller's list show through, and it is null until set.
 */
package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

/**
 * The bill ids to look up for one main entity.
 */
public class CtEntityEntryInfo {

    private String mainEntityKey;
    private List<Long> billIds;

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }
}
