/*
 * First form: the account relation records made from opening balances (initialisation), with
 * schemes scoped to the account table current at the begin date. The hooks come with issue 12.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.AbstractRelRecord;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.util.PermissonType;

public class InitRelAcctRecord extends AbstractRelRecord {

    public InitRelAcctRecord(FilterParam filterParam, ProgressContext pgsCtx) {
        super(filterParam, pgsCtx);
    }

    @Override
    protected String getFormKey() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected VerifyType getVerifyType() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected List<String> getTransactionType() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected String getSchemaItemField() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected String getVchItemField() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected String getVchItemAssgrpField() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected String getLogFormKey() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected Set<Long> getChildNode(Long orgId, DynamicObject[] verifySchemas) {
        throw new UnsupportedOperationException("not yet: issue 12");
    }

    @Override
    protected PermissonType getPermissonType() {
        throw new UnsupportedOperationException("not yet: issue 12");
    }
}
