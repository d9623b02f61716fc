/*
 * Stand-in internals: the one embedded H2 database behind every DBRoute. Its JDBC URL comes from the
 * setting kd.db.url (a system property; default an in-memory database). On the first connection it
 * runs the create scripts (the host's kd/schema/host.sql from stubs/, the module's kd/schema/ict.sql
 * from the main code; both safe to run twice), then any SQL files named, comma-separated, by the
 * setting kd.db.init.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.RunScript;

import kd.bos.db.tx.TX;

public final class H2Store {
    private static final String[] SCHEMAS = {"kd/schema/host.sql", "kd/schema/ict.sql"};
    private static volatile boolean initialised;

    private H2Store() {
    }

    public static String url() {
        return System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
    }

    /** A new connection in auto-commit mode. */
    public static Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(url(), "sa", "");
        if (!initialised) {
            init(c);
        }
        return c;
    }

    private static synchronized void init(Connection c) throws SQLException {
        if (initialised) {
            return;
        }
        try {
            for (String schema : SCHEMAS) {
                try (InputStream in = H2Store.class.getClassLoader().getResourceAsStream(schema)) {
                    if (in != null) {
                        RunScript.execute(c, new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
            String extra = System.getProperty("kd.db.init", "");
            for (String file : extra.split(",")) {
                if (!file.isBlank()) {
                    try (Reader r = Files.newBufferedReader(Paths.get(file.trim()), StandardCharsets.UTF_8)) {
                        RunScript.execute(c, r);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        initialised = true;
    }

    /** Work that needs a JDBC connection. */
    public interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /**
     * Runs the work on the thread's open transaction, or on a connection of its own that commits
     * as it goes.
     */
    public static <T> T call(Work<T> work) {
        try {
            Connection tx = TX.currentConnection();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Binds the parameters, turning java.util.Date into a timestamp. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Enum) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    /** A new id from the one sequence that every table draws its ids from. */
    public static long nextId() {
        return call(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR kd_id_seq");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }
}
