/* Stand-in for the host platform: the platform's table definition (plain working replacement, see README). */
package kd.bos.entity.botp.runtime;

/**
 * A table id with the entity number and entity key it belongs to (entity key = entity number for
 * the main table, the entry key for an entry table).
 */
public class TableDefine {

    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
