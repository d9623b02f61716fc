/*
 * The operation that caused a pulled-amount log row or a recalculation: pulling vouchers,
 * automatic check, cancelling a check, or the no-difference check.
 */
package kd.fi.ict.enums;

public enum OperationType {
    PULLDATA,
    AUTOCHECK,
    CANCELCHECK,
    NODIFFCHECK
}
