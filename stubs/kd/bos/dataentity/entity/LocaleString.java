/* Stand-in for the host platform: the platform's localized string (plain working replacement, see README). */
package kd.bos.dataentity.entity;

/**
 * Text with one value for every locale.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** Returns the text for the current locale. */
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
