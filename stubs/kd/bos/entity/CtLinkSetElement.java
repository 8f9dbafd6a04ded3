/* Stand-in for the host platform: the platform's link set metadata (plain working replacement, see README). */
package kd.bos.entity;

import java.util.List;

/**
 * An entity's cross-tenant tracker table and its link-set items.
 */
public class CtLinkSetElement {

    private final String ctTrackerTable;
    private final List<CtLinkSetItemElement> items;

    CtLinkSetElement(String ctTrackerTable, List<CtLinkSetItemElement> items) {
        this.ctTrackerTable = ctTrackerTable;
        this.items = items;
    }

    /** The tracker table, or null when none is registered. */
    public String getCtTrackerTable() {
        return ctTrackerTable;
    }

    /** The items in registration (fseq) order; possibly empty. */
    public List<CtLinkSetItemElement> getItems() {
        return items;
    }
}
