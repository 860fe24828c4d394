/*
 * Reads and writes whole files as UTF-8 text and deletes files by path. readFile opens the file,
 * lets readStream collect it, and closes it afterwards. Read and write errors reach the caller as
 * IOException, while deleteFile reports failure only through its boolean result.
 */
package radio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static String readFile(String path) throws IOException {
        try (InputStream is = new FileInputStream(path)) {
            return readStream(is);
        }
    }

    /**
     * Collects the whole stream in memory 8 KiB at a time and decodes it only at the end, so a
     * UTF-8 character split between two reads still decodes whole; the stream is not closed here,
     * the caller keeps it.
     */
    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static void writeFile(String text, String path) throws IOException {
        try (OutputStream os = new FileOutputStream(path)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
