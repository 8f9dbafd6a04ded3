/* Stand-in for the host platform: the platform's sharding hints (plain working replacement, see README). */
package kd.bos.orm.dataentity;

import kd.bos.entity.MainEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Sharding hints; in the stand-in no table is sharded.
 */
public final class ShardingHinter {

    private ShardingHinter() {
    }

    /** Always false: no table is sharded. */
    public static boolean isSharding(String tableName) {
        return false;
    }

    /** Always null: no hint is needed for an unsharded table. */
    public static ShardingHintContext tryHint(MainEntityType type, Object[] pkValues) {
        return null;
    }
}
