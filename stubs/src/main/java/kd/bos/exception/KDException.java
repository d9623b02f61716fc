/*
 * Stand-in for the host platform's unchecked exception. With an error code the message is the
 * code's message formatted with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    public KDException(String message) {
        super(message);
    }

    private static String format(ErrorCode code, Object[] args) {
        String text = code.getMessage();
        return "[" + code.getCode() + "] " + (args == null || args.length == 0 ? text : String.format(text, args));
    }
}
