/*
 * Stand-in for the host platform's dataset row layout: column names and types.
 */
package kd.bos.algo;

public class RowMeta {
    final String[] names;
    final DataType[] types;

    RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }
}
