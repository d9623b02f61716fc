/*
 * Progress of one pull over a list of books: keeps the task's progress context and the books
 * being pulled.
 */
package kd.fi.ict.business.intertrans.syndata.newver;

import java.util.List;

import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.handle.ProgressContext;

public class PullRecordProgress {

    private final ProgressContext context;
    private final List<AccountBookInfo> books;

    private PullRecordProgress(ProgressContext context, List<AccountBookInfo> books) {
        this.context = context;
        this.books = books;
    }

    public static PullRecordProgress createProgress(ProgressContext context, List<AccountBookInfo> books) {
        return new PullRecordProgress(context, books);
    }
}
