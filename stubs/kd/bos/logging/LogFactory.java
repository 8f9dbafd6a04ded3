/* Stand-in for the host platform: the platform's logger factory (plain working replacement, see README). */
package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Hands out loggers named after a class.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /** Returns a logger named after the given class. */
    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
