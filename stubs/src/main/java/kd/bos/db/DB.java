/*
 * Stand-in for the host platform's SQL API: runs the given SQL on the stand-in's H2 database,
 * inside the thread's transaction when one is open.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;

public class DB {

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return H2Store.call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.getSql())) {
                H2Store.bind(ps, sql.getParams());
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (SQLException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return H2Store.call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Store.bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql, ListDataSet::of);
    }

    /** A new id for a row of the given table. */
    public static long genLongId(String tableName) {
        return H2Store.nextId();
    }
}
