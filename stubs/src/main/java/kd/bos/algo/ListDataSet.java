/*
 * Stand-in internals: the dataset of the stand-in, rows held in memory.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Holds rows in memory behind one cursor, so the dataset is read once, and close moves the cursor
 * to the end. orderBy, groupBy and union copy only the rows not yet read, and union reads each
 * other dataset to its end. Columns are matched by lower-cased name, and where two share a name
 * the first one wins.
 */
public class ListDataSet implements DataSet {
    private final String[] columns;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
        for (int i = 0; i < columns.length; i++) {
            index.putIfAbsent(columns[i].toLowerCase(Locale.ROOT), i);
        }
    }

    /** Reads the whole result set, naming the columns by their labels. */
    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] cols = new String[md.getColumnCount()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = md.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new ListDataSet(cols, rows);
    }

    public String[] getColumns() {
        return columns;
    }

    int indexOf(String field) {
        Integer i = index.get(field.toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("no field " + field + " in dataset");
        }
        return i;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] values = rows.get(cursor++);
        return new Row() {
            @Override
            public Object get(String field) {
                return values[indexOf(field)];
            }

            @Override
            public Object get(int i) {
                return values[i];
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = indexOf(parts[0]);
            Comparator<Object[]> one = Comparator.comparing(r -> (Comparable) r[i], Comparator.nullsFirst(Comparator.naturalOrder()));
            cmp = cmp.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        rest.sort(cmp);
        return new ListDataSet(columns, rest);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(new ListDataSet(columns, new ArrayList<>(rows.subList(cursor, rows.size()))), fields);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        for (DataSet other : others) {
            for (Row r : other) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = r.get(columns[i]);
                }
                all.add(row);
            }
        }
        return new ListDataSet(columns, all);
    }
}
