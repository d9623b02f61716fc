/*
 * One matching rule of the automatic check: deal moves the records it matches from the check's
 * own and opposite sides into its checked list.
 */
package kd.fi.ict.business.autoreconcil.regulation;

public interface Rule {

    void deal();
}
