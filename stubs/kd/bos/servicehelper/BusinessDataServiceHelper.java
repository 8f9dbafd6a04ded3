/* Stand-in for the host platform: the platform's data loading service (plain working replacement, see README). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Loads entity objects holding the selected properties, through the ORM stand-in.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** Objects of the entity matching all filters (filters may be null). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    /** As above, sorted by orderBy (e.g. "updatetime asc") and limited to top when top > 0. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> properties = ORM.splitFields(selectProperties);
        List<DynamicObject> objects = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet(BusinessDataServiceHelper.class.getName(), entityName,
                selectProperties, filters, orderBy, top)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < properties.size(); i++) {
                    obj.set(properties.get(i), row.get(i));
                }
                objects.add(obj);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }
}
