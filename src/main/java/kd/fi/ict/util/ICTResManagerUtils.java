/*
 * Localised templates of the progress tips shown while pulling data and during the automatic
 * check; callers fill the %s placeholders with String.format.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.resource.ResManager;

public class ICTResManagerUtils {

    private static final String PROJECT = "fi-ict-business";

    private ICTResManagerUtils() {
    }

    /** Vouchers pulled so far in the current book: (done, total). */
    public static String getPgsDataPulldataing() {
        return ResManager.loadKDString("（已抽取 %s/%s 张凭证）", "ICTResManagerUtils_0", PROJECT);
    }

    /** A book's pull starts: (org name, books done, books in all). */
    public static String getPgsDataPullStarted() {
        return ResManager.loadKDString("正在抽取组织“%s”的数据（%s/%s）", "ICTResManagerUtils_1", PROJECT);
    }

    /** A book's pull is done: (org name, books done, books in all). */
    public static String getPgsDataPullFinished() {
        return ResManager.loadKDString("组织“%s”的数据抽取完成（%s/%s）", "ICTResManagerUtils_2", PROJECT);
    }

    /** The whole pull is done: (books done, books in all). */
    public static String getPgsDataPullCompleted() {
        return ResManager.loadKDString("数据抽取完成（%s/%s）", "ICTResManagerUtils_3", PROJECT);
    }

    /** A scheme's check: (scheme name, own org name, opposite org name). */
    public static String getPgsAutoReconFinished() {
        return ResManager.loadKDString("方案“%s”：本方组织“%s”，对方组织“%s”", "ICTResManagerUtils_4", PROJECT);
    }

    /** Batches of a scheme's check: (own batch, own batches, opposite batch, opposite batches). */
    public static String getPgsAutoReconProgress() {
        return ResManager.loadKDString("（本方批次 %s/%s，对方批次 %s/%s）", "ICTResManagerUtils_5", PROJECT);
    }

    /** The automatic check starts; no placeholders. */
    public static String getPgsAutoReconStart() {
        return ResManager.loadKDString("自动勾稽开始", "ICTResManagerUtils_6", PROJECT);
    }

    /** Schemes checked so far: (done, in all). */
    public static String getPgsAutoReconStarted() {
        return ResManager.loadKDString("已完成 %s/%s 个方案", "ICTResManagerUtils_7", PROJECT);
    }
}
