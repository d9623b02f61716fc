/*
 * An automatic check of one scheme: it is given the task's progress context, then runs over the
 * orgs, period and currency of the condition.
 */
package kd.fi.ict.business.autoreconcil;

import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.handle.ProgressContext;

public interface IAutoReconciliation {

    void setDataSynContext(ProgressContext progressContext);

    void autoProcess(AutoCondition autoCondition);
}
