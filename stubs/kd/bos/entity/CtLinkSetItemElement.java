/* Stand-in for the host platform: the platform's link set item metadata (plain working replacement, see README). */
package kd.bos.entity;

/**
 * One link-set table of an entity and the entity key (entry) it links.
 */
public class CtLinkSetItemElement {

    private final String ctTableName;
    private final String ctLinkEntityKey;

    CtLinkSetItemElement(String ctTableName, String ctLinkEntityKey) {
        this.ctTableName = ctTableName;
        this.ctLinkEntityKey = ctLinkEntityKey;
    }

    public String getCtTableName() {
        return ctTableName;
    }

    public String getCtLinkEntityKey() {
        return ctLinkEntityKey;
    }
}
