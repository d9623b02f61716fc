/*
 * Stand-in for the host platform's dataset column types (only those the module names).
 */
package kd.bos.algo;

public enum DataType {
    LongType
}
