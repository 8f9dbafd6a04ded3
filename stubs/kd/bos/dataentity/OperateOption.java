/* Stand-in for the host platform: the platform's operation options (plain working replacement, see README). */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string variables that steer an operation.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    private OperateOption() {
    }

    /** Creates an option set with no variables. */
    public static OperateOption create() {
        return new OperateOption();
    }

    /** Returns the variable's value, or the default when it is not set. */
    public String getVariableValue(String key, String defaultValue) {
        String value = variables.get(key);
        return value == null ? defaultValue : value;
    }

    /** Sets a variable. */
    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
