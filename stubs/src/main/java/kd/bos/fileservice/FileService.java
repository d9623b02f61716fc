/*
 * Stand-in for the host platform's file service: upload gives the path that getInputStream takes.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    String upload(FileItem item);

    /** The file's content, or null when there is no such file. */
    InputStream getInputStream(String path);
}
