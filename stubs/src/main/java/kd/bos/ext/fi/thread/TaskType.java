/*
 * Stand-in for the host platform's task kinds of the thread service.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    ICT_DATA_STORE, ICT_SYNDATA_INITDATA
}
