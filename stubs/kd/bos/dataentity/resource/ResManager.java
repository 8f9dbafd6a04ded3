/* Stand-in for the host platform: the platform's resource lookup (plain working replacement, see README). */
package kd.bos.dataentity.resource;

/**
 * Localized text lookup; there are no resource bundles, so the given text is returned.
 */
public final class ResManager {

    private ResManager() {
    }

    /** Returns the text as given. */
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }
}
