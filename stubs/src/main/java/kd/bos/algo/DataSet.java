/*
 * Stand-in for the host platform's dataset: a single pass over rows, usable as an iterator, in a
 * for-each loop and in try-with-resources.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();

    /** The remaining rows sorted by the fields, each "name", "name asc" or "name desc". */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    /** The remaining rows of this dataset followed by those of the others, by column name. */
    DataSet union(DataSet... others);
}
