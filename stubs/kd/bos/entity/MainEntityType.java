/* Stand-in for the host platform: the platform's main entity type (plain working replacement, see README). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An entity as registered in t_meta_entity: its table (alias), DB route key and name.
 */
public class MainEntityType {

    private final String alias;
    private final String dbRouteKey;
    private final LocaleString displayName;

    MainEntityType(String alias, String dbRouteKey, String displayName) {
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.displayName = new LocaleString(displayName);
    }

    /** The entity's table. */
    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
