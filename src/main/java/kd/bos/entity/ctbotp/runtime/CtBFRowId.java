/*
 * Identity of one row across tenants. Six final coordinates, fixed at construction, decide equals
 * and hashCode, while four mutable fields carry entity keys, sync model and name. Because the
 * mutable fields are outside equality, setting them on an id already used as a key in
 * CtBFRowLinkDownNode or CtBFRowLinkUpNode maps does not disturb lookups.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * Identifies a bill or entry row by tenant, account, main table, bill, table and entry; entity
 * keys, sync model and name are extra data outside equality.
 */
public class CtBFRowId {

    private final String tenantId;
    private final String accountId;
    private final Long mainTableId;
    private final Long billId;
    private final Long tableId;
    private final Long entryId;
    /**
     * Extra data from here on: the setters may change these fields at any time without changing
     * the id's hash.
     */
    private String mainEntityKey;
    private String entityKey;
    private String syncModel;
    private String mainEntityName;

    /**
     * No argument is checked, and nulls are kept. For example, two ids with entryId null and the
     * other five coordinates equal are the same key.
     */
    public CtBFRowId(String tenantId, String accountId, Long mainTableId, Long billId, Long tableId,
            Long entryId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSyncModel() {
        return syncModel;
    }

    public void setSyncModel(String syncModel) {
        this.syncModel = syncModel;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CtBFRowId that = (CtBFRowId) o;
        return Objects.equals(tenantId, that.tenantId)
                && Objects.equals(accountId, that.accountId)
                && Objects.equals(mainTableId, that.mainTableId)
                && Objects.equals(billId, that.billId)
                && Objects.equals(tableId, that.tableId)
                && Objects.equals(entryId, that.entryId);
    }

    @Override
    public int hashCode() {
        // Hashes the same six coordinates that equals compares, so ids that are equal by value
        // land in the same bucket.
        return Objects.hash(tenantId, accountId, mainTableId, billId, tableId, entryId);
    }
}
