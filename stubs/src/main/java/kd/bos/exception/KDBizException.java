/*
 * Stand-in for the host platform's business exception: unchecked, carries the user message.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
