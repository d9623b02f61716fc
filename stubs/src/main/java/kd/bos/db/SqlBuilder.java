/*
 * Stand-in for the host platform's SQL builder: text is concatenated as given, parameters are kept
 * in order. appendIn writes " <prefix> IN (?,...)" with a space of its own in front and binds each
 * value; an empty list gives IN (NULL), which matches nothing.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String prefix, Object... values) {
        return appendIn(prefix, values == null ? new ArrayList<>() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String prefix, Collection<?> values) {
        sql.append(' ').append(prefix).append(" IN (");
        if (values.isEmpty()) {
            sql.append("NULL");
        }
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
