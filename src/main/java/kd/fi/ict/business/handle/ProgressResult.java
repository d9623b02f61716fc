/*
 * Outcome of one unit of a long task (one scheme, one org pair): whether it succeeded and the
 * message to show.
 */
package kd.fi.ict.business.handle;

import java.io.Serializable;

public class ProgressResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Boolean result;
    private final String msg;

    public ProgressResult(Boolean result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public Boolean getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ProgressResult{result=" + result + ", msg=" + msg + '}';
    }
}
