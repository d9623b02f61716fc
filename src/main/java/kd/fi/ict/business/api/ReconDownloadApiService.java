/*
 * Fetches an attachment from the attachment file service and returns it as UTF-8 text, dropping a
 * leading BOM. A file counts as complete only when its last non-blank line starts with "#ROWS=";
 * that marker is then cut off before returning. A missing stream or absent marker triggers a retry
 * after a fixed pause, up to MAX_RETRIES retries beyond the first try. If the marker never
 * appears, the last text read is still returned with success true. Other exceptions end all
 * attempts and return an error map.
 */
package kd.fi.ict.business.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 下载附件
 *
 * 根据附件ID下载对应附件，返回文本内容。
 */
public class ReconDownloadApiService {

    private static final Log log = LogFactory.getLog(ReconDownloadApiService.class);
    private static final int BUFFER_SIZE = 8192;
    /**
     * Counts retries after the first attempt, so up to 4 reads and at most 3 pauses of
     * RETRY_INTERVAL_MS (6 seconds of waiting in total).
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_INTERVAL_MS = 2000L;


    /**
     * 根据附件ID下载附件内容
     *
     * @param attachmentId 附件ID或完整路径
     * @return Map 包含:
     *   - success (boolean): 是否成功
     *   - content (String): 附件文本内容
     *   - fileName (String): 附件文件名
     *   - bytes (int): 读取的字节数
     *   - message (String): 错误消息
     */
    public Map<String, Object> downloadAsText(String attachmentId) {
        Map<String, Object> result = new HashMap<>();

        // 参数校验
        if (attachmentId == null || attachmentId.trim().isEmpty()) {
            return buildError(ResManager.loadKDString("参数错误: attachmentId 不能为空","ReconDownloadApiService_0","fi-ict-business"));
        }
        attachmentId = attachmentId.trim();

        // Taken from the id before any download so retry and completion logs can name the file.
        String fileName = extractFileName(attachmentId);

        try {
            String content = null;
            int totalBytes = 0;
            boolean complete = false;

            // A continue moves on to the next attempt after the finally closes the stream; only a
            // complete, stripped read reaches the break. A continue on the last attempt leaves the
            // loop with complete still false.
            for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
                if (attempt > 0) {
                    log.info("附件完整性校验失败, " + RETRY_INTERVAL_MS + "ms 后第 " + attempt + " 次重试: " + fileName);
                    Thread.sleep(RETRY_INTERVAL_MS);
                }

                InputStream is = null;
                try {
                    FileService fs = FileServiceFactory.getAttachmentFileService();
                    is = fs.getInputStream(attachmentId);
                    // A null stream is retried until the final attempt, which reports the
                    // attachment as not found.
                    if (is == null) {
                        if (attempt < MAX_RETRIES) {
                            continue;
                        }
                        return buildError(String.format(ResManager.loadKDString("附件未找到: %s","ReconDownloadApiService_1","fi-ict-business"), attachmentId));
                    }

                    // 读取全部字节
                    byte[] bytes = readAllBytes(is);
                    totalBytes = bytes.length;

                    // 检测并移除 UTF-8 BOM
                    if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
                        content = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
                    } else {
                        content = new String(bytes, StandardCharsets.UTF_8);
                    }

                    // 完整性校验：检查最后一行是否为 #ROWS= 标记
                    complete = checkRowsMarker(content);
                    if (!complete) {
                        continue;
                    }

                    // 校验通过后去除元数据标记行
                    content = stripRowsMarker(content);

                } finally {
                    if (is != null) {
                        try { is.close(); } catch (IOException ignored) {}
                    }
                }
                break;
            }

            // The result map has no completeness flag; an incomplete file is visible only through
            // this warning and the log below.
            if (!complete) {
                log.warn("附件完整性校验仍失败(已重试" + MAX_RETRIES + "次), 返回当前内容: " + fileName);
            }

            log.info("附件下载完成: " + fileName + ", bytes=" + totalBytes + ", complete=" + complete);

            result.put("success", true);
            result.put("content", content != null ? content : "");
            result.put("fileName", fileName);
            result.put("bytes", totalBytes);
            return result;

        } catch (InterruptedException ie) {
            // Thread.sleep is the source; restoring the interrupt flag lets callers further up
            // still see it.
            Thread.currentThread().interrupt();
            return buildError(ResManager.loadKDString("附件下载被中断","ReconDownloadApiService_3","fi-ict-business"));
        } catch (Exception e) {
            log.error("附件下载失败, attachmentId=" + attachmentId, e);
            return buildError(String.format(ResManager.loadKDString("附件下载异常: %s","ReconDownloadApiService_2","fi-ict-business"), e.getMessage()));
        }
    }

    /**
     * Example: "a\nb\n#ROWS=2\n\n" trims to end in "#ROWS=2", which passes; content without a
     * newline is judged as a single line.
     */
    private boolean checkRowsMarker(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        String trimmed = content.trim();
        // 取去除首尾空白后的最后一行判断，兼容标记行后还有空行的情况
        int lastNewline = trimmed.lastIndexOf('\n');
        String lastLine = lastNewline >= 0 ? trimmed.substring(lastNewline + 1).trim() : trimmed;
        return lastLine.startsWith("#ROWS=");
    }

    private String stripRowsMarker(String content) {
        if (content == null) {
            return content;
        }
        // Cuts from the last marker to the end, keeping the newline before it. Example:
        // "a\n#ROWS=1\n" becomes "a\n".
        int markerIdx = content.lastIndexOf("#ROWS=");
        if (markerIdx < 0) {
            return content;
        }
        return content.substring(0, markerIdx);
    }

    /**
     * Reads to end of stream and holds the whole file in memory.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }

    /**
     * 从附件ID/路径中提取文件名
     */
    private String extractFileName(String attachmentId) {
        if (attachmentId == null) {
            return "download";
        }
        // Example: "x/y/report.txt" gives "report.txt"; "dir/" ends in a separator, so it fails
        // both checks and is returned unchanged.
        int lastSlash = attachmentId.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < attachmentId.length() - 1) {
            return attachmentId.substring(lastSlash + 1);
        }
        int lastBackSlash = attachmentId.lastIndexOf('\\');
        if (lastBackSlash >= 0 && lastBackSlash < attachmentId.length() - 1) {
            return attachmentId.substring(lastBackSlash + 1);
        }
        return attachmentId;
    }

    private Map<String, Object> buildError(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
