/*
 * Stand-in for the host platform's file service factory. Attachments are kept as files under the
 * folder named by system property kd.file.root (default ${java.io.tmpdir}/kd-attachments).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Each call reads the root property anew. Upload writes the item's stream to root plus its path,
 * makes any missing folders, replaces a file already there and returns that same path.
 */
public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        String root = System.getProperty("kd.file.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-attachments").toString());
        return new LocalFileService(root);
    }

    private static final class LocalFileService implements FileService {
        private final String root;

        LocalFileService(String root) {
            this.root = root;
        }

        @Override
        public String upload(FileItem item) {
            Path file = Paths.get(root, item.getPath());
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return item.getPath();
        }

        @Override
        public InputStream getInputStream(String path) {
            Path file = Paths.get(root, path);
            if (!Files.isRegularFile(file)) {
                return null;
            }
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
