/*
 * Stand-in for the host platform's transaction API. Transactions are real: each one holds its own
 * JDBC connection to the stand-in's H2 database, and ORM and DB calls made on the same thread run
 * on the innermost open transaction's connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.H2Store;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's open transaction, or starts one when there is none. */
    public static TXHandle required(String name) {
        TXHandle current = STACK.get().peek();
        return current == null ? begin(name) : new TXHandle(current);
    }

    /** Always starts a transaction of its own, suspending the thread's open one until it closes. */
    public static TXHandle requiresNew(String name) {
        return begin(name);
    }

    public static TXHandle requiresNew() {
        return begin("requiresNew");
    }

    /** The connection of the thread's innermost transaction, or null outside any transaction. */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.connection;
    }

    private static TXHandle begin(String name) {
        try {
            Connection c = H2Store.open();
            c.setAutoCommit(false);
            TXHandle h = new TXHandle(name, c);
            STACK.get().push(h);
            return h;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void end(TXHandle h) {
        STACK.get().remove(h);
    }
}
