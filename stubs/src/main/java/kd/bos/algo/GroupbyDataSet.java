/*
 * Stand-in for the host platform's grouping builder: groupBy(...).max(field).finish() gives one row
 * per group holding the group fields and the maximum of each max field under its own name.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the source rows by the values of the group fields in first-seen order, and keeps for each
 * max field the largest non-null value by compareTo; null group values form their own group.
 */
public class GroupbyDataSet {
    private final ListDataSet source;
    private final String[] groupFields;
    private final List<String> maxFields = new ArrayList<>();

    GroupbyDataSet(ListDataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        List<String> cols = new ArrayList<>(Arrays.asList(groupFields));
        cols.addAll(maxFields);
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            Object[] out = groups.computeIfAbsent(key, k -> {
                Object[] o = new Object[cols.size()];
                for (int i = 0; i < groupFields.length; i++) {
                    o[i] = k.get(i);
                }
                return o;
            });
            for (int i = 0; i < maxFields.size(); i++) {
                Object v = row.get(maxFields.get(i));
                int at = groupFields.length + i;
                if (v != null && (out[at] == null || ((Comparable) v).compareTo(out[at]) > 0)) {
                    out[at] = v;
                }
            }
        }
        return new ListDataSet(cols.toArray(new String[0]), new ArrayList<>(groups.values()));
    }
}
