/* Stand-in for the host platform: the platform's entity data object (plain working replacement, see README). */
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

/**
 * The property values of one entity object, by case-insensitive property name (e.g. "id",
 * "opuser.id"); the primary key is the "id" property.
 */
public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    /** The entity type this object belongs to. */
    public MainEntityType getDataEntityType() {
        return type;
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    /** The property's value, or null when it is not set. */
    public Object get(String name) {
        return values.get(key(name));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** The property as a long; 0 when it is not set or null. */
    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    /** The property as an int; 0 when it is not set or null. */
    public int getInt(String name) {
        Object value = get(name);
        if (value == null) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /** The property as a date, or null. */
    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw new KDException("Property " + name + " is not a date: " + value);
    }

    /** The primary key, the "id" property. */
    public Object getPkValue() {
        return get("id");
    }

    /** The set properties by lower-case name, in the order they were first set (used by the writers). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
