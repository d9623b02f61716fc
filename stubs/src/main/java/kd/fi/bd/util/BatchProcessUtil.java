/*
 * Stand-in for the finance base module's batch helper: splits a set into batches and runs the
 * work per batch.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.google.common.collect.Iterables;

import kd.bos.algo.DataSet;

public class BatchProcessUtil {
    private static final int DEFAULT_BATCH_SIZE = 1000;

    /** The union of the per-batch datasets; an empty set is passed once as it is. */
    public static DataSet batchQueryDataSet(int batchSize, Set<Object> values,
                                            Function<? super Collection<Object>, DataSet> perBatch) {
        if (values.isEmpty()) {
            return perBatch.apply(values);
        }
        List<DataSet> parts = new ArrayList<>();
        for (List<Object> batch : Iterables.partition(values, batchSize)) {
            parts.add(perBatch.apply(batch));
        }
        return parts.get(0).union(parts.subList(1, parts.size()).toArray(new DataSet[0]));
    }

    public static <R> List<R> batchProcess(Set<Long> data, Function<? super Collection<Long>, R> perBatch) {
        List<R> results = new ArrayList<>();
        for (List<Long> batch : Iterables.partition(data, DEFAULT_BATCH_SIZE)) {
            results.add(perBatch.apply(batch));
        }
        return results;
    }
}
