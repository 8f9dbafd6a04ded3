/* Stand-in for the host platform: the platform's sharding hint context (plain working replacement, see README). */
package kd.bos.xdb.hint;

/**
 * A sharding hint for the statements run while it is set; no table is sharded, so it routes nothing.
 */
public class ShardingHintContext implements AutoCloseable {

    /** Puts the hint in force; nothing to route in the stand-in. */
    public void set() {
    }

    /** Ends the hint. */
    @Override
    public void close() {
    }
}
