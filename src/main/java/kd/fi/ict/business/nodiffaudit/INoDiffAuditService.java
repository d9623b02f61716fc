/*
 * The no-difference check of one org pair: given the task's progress context, it checks all open
 * relation records of the pair when their balances add up to zero.
 */
package kd.fi.ict.business.nodiffaudit;

import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;

public interface INoDiffAuditService {

    void setDataSynContext(ProgressContext progressContext);

    ProgressResult auditProcess(NoDiffAuditParam param);
}
