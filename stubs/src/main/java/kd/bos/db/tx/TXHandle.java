/*
 * Stand-in for the host platform's transaction handle: it commits on close unless markRollback was
 * called. A handle that joined an outer transaction only passes a rollback mark on to it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, Connection connection) {
        this.connection = connection;
        this.owner = null;
    }

    TXHandle(TXHandle owner) {
        this.connection = owner.connection;
        this.owner = owner;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (owner != null || closed) {
            return;
        }
        closed = true;
        TX.end(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
