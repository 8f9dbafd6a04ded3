/* Stand-in for the host platform: the platform's business exception (plain working replacement, see README). */
package kd.bos.exception;

/**
 * Business error with a message meant for the user.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
