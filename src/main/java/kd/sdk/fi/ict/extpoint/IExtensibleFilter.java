/*
 * Extension point "fi.ict.extpoint.IExtensibleFilter": adds a condition to the voucher filter of a
 * pull, given the ids of the book's verify schemes.
 */
package kd.sdk.fi.ict.extpoint;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface IExtensibleFilter {

    QFilter extVoucherFilter(Set<Long> verifySchemeIds);
}
