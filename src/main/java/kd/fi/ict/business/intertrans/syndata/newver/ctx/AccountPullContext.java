/*
 * First form: the new-pull context of one book for account records; it also gives the account
 * table of an account. The logic comes with issue 11.
 */
package kd.fi.ict.business.intertrans.syndata.newver.ctx;

public class AccountPullContext extends AbstractPullRecordContext {

    @Override
    public boolean isPullAccData() {
        return true;
    }

    public Long getAccTable(Long historyAccountId) {
        throw new UnsupportedOperationException("not yet: issue 11");
    }
}
