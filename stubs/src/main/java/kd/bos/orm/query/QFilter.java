/*
 * Stand-in for the host platform's ORM filter. A filter is one condition on a field path (=, !=, >,
 * >=, <, <=, like, in, not in) or a raw expression from QFilter.of, followed by the filters joined
 * to it with and/or; these read left to right, so a.and(b).or(c) means (a and b) or c. and/or add to
 * this filter and return it. An "in" with a null value sets no restriction; with no values it
 * matches nothing.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final String expr;
    private final Object[] exprParams;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expr = null;
        this.exprParams = null;
    }

    private QFilter(String expr, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expr = expr;
        this.exprParams = params;
    }

    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, params);
    }

    public QFilter and(QFilter other) {
        joined.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        joined.add(new Object[]{"OR", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Renders the filter as SQL; resolve turns a field path into a column expression. */
    public String toSql(Function<String, String> resolve, List<Object> params) {
        String sql = own(resolve, params);
        for (Object[] j : joined) {
            sql = "(" + sql + ") " + j[0] + " (" + ((QFilter) j[1]).toSql(resolve, params) + ")";
        }
        return sql;
    }

    private String own(Function<String, String> resolve, List<Object> params) {
        if (expr != null) {
            if (exprParams != null) {
                params.addAll(Arrays.asList(exprParams));
            }
            return expr;
        }
        String col = resolve.apply(property);
        switch (cp) {
            case "in":
            case "not in":
                if (value == null) {
                    return "1 = 1";
                }
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                }
                params.addAll(values);
                return sb.append(')').toString();
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return col + ("=".equals(cp) ? " = ?" : " <> ?");
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(value);
                return col + " " + cp.toUpperCase() + " ?";
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    @Override
    public String toString() {
        String s = expr != null ? expr : property + " " + cp + " " + (value != null && value.getClass().isArray() ? values(value) : value);
        for (Object[] j : joined) {
            s = "(" + s + ") " + j[0] + " (" + j[1] + ")";
        }
        return s;
    }
}
