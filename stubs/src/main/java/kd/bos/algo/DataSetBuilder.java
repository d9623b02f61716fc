/*
 * Stand-in for the host platform's dataset builder: appended values are converted to their
 * column's type (text into a LongType column becomes a Long).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] row) {
        Object[] values = row.clone();
        for (int i = 0; i < values.length; i++) {
            if (meta.types[i] == DataType.LongType && values[i] != null && !(values[i] instanceof Long)) {
                values[i] = Long.valueOf(values[i].toString().trim());
            }
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta.names, rows);
    }
}
