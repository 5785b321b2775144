package com.selraren.mobile.jmvclibrary.utils.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream-to-file helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the whole stream to {@code target} (parent folders are made, an existing file is
     * replaced), closes the stream and returns {@code target}.
     */
    public static File copyToFile(InputStream in, File target) throws IOException {
        try (InputStream input = in) {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("can't create " + parent);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return target;
    }

    /**
     * Same as {@link #copyToFile(InputStream, File)}.
     */
    public static File saveStream(InputStream in, File target) throws IOException {
        return copyToFile(in, target);
    }
}
