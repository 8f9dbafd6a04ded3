/* Stand-in for the host platform: the platform's runtime exception (plain working replacement, see README). */
package kd.bos.exception;

/**
 * Unchecked exception of the platform; database and metadata errors are reported with it.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
