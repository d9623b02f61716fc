/*
 * Stand-in for the host platform's error codes; only the SQL one is used.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
}
