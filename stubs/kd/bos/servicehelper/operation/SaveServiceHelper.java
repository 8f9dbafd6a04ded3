/* Stand-in for the host platform: the platform's save service (plain working replacement, see README). */
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Saves entity objects, each with its own entity type.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves every object as {@link BusinessDataWriter#save} does. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            BusinessDataWriter.save(obj.getDataEntityType(), new Object[] {obj});
        }
    }
}
