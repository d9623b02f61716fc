/*
 * A kind of relation record (account or cash flow, pull or initialisation) that can be
 * initialised from opening balances or pulled from posted vouchers.
 */
package kd.fi.ict.business.intertrans.syndata;

public interface IRelRecord {

    void initRelRecord();

    void pullDataRelRecord();
}
