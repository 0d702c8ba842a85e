/*
 * Static helpers over Commons IO, java.util.zip and JDK digests, several of them aliases that
 * forward to one implementation, such as writeString and writeFile to writeText. Checked
 * IOExceptions pass through, except in copyFile, which rethrows them unchecked. delete and
 * closeQuietly swallow failures. No state is kept between calls, and toPathData formats each
 * coordinate through formatNumber.
 */
package belsarix;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件、摘要与数字格式化的静态工具。文本一律按 UTF-8 读写，写文件时自动创建缺失的上级目录。
 */
public final class FileUtils2 {

    private FileUtils2() {
    }

    /**
     * Reads to the end of the stream but does not close it; closing stays with the caller.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    public static String readText(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    public static void writeString(File file, String text) throws IOException {
        writeText(file, text);
    }

    public static void writeFile(File file, String text) throws IOException {
        writeText(file, text);
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        FileUtils.writeByteArrayToFile(file, data);
    }

    /**
     * 复制文件；失败时抛出 UncheckedIOException，调用方无需声明受检异常
     */
    public static void copyFile(File src, File target) {
        try {
            FileUtils.copyFile(src, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把 zip 包解压到目录；指向目录之外的条目被拒绝
     */
    public static void unzip(File zip, File dir) throws IOException {
        // The trailing separator makes the prefix test match whole path components. With dir
        // /tmp/out, the entry "../out2/x" resolves to /tmp/out2/x, which starts with "/tmp/out"
        // but not with "/tmp/out/", so it is rejected.
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // Canonical paths resolve ".." and symbolic links before the test. An entry that
                // resolves to dir itself, such as "./", also fails, because its path lacks the
                // trailing separator.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // A file entry needs no preceding directory entry, because
                    // copyInputStreamToFile creates the missing parent folders itself.
                    target.mkdirs();
                } else {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, target);
                    }
                }
            }
        }
    }

    /**
     * 删除文件或整个目录，不存在或删除失败时静默返回
     */
    public static void delete(File file) {
        // A null file does nothing here. deleteQuietly removes directories recursively and reports
        // no failure.
        if (file != null) {
            FileUtils.deleteQuietly(file);
        }
    }

    public static void deleteDir(File dir) {
        delete(dir);
    }

    public static void deleteDirectory(File dir) {
        delete(dir);
    }

    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static void closeStream(InputStream in) {
        closeQuietly(in);
    }

    /**
     * 带点的扩展名，如 "a.png" 得到 ".png"；没有扩展名时为空串
     */
    public static String extensionOf(String name) {
        String ext = FilenameUtils.getExtension(name);
        // FilenameUtils gives "" when the last name part has no dot, so "a.tar.gz" gives ".gz" and
        // "README" gives "".
        return ext.isEmpty() ? "" : "." + ext;
    }

    public static String getExtension(String name) {
        return extensionOf(name);
    }

    /**
     * MD5 摘要的 Base64 文本
     */
    public static String hash(byte[] data) {
        try {
            // MD5 yields 16 bytes, which Base64 writes as 24 characters ending in "==". Every Java
            // platform must provide MD5, so the catch only satisfies the checked exception.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashOf(byte[] data) {
        return hash(data);
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 打包的 ARGB 颜色转为 OFD 颜色文本 "r g b"
     */
    public static String formatColor(int argb) {
        // The alpha byte is dropped: 0x80FF8000 gives "255 128 0".
        return ((argb >> 16) & 0xff) + " " + ((argb >> 8) & 0xff) + " " + (argb & 0xff);
    }

    /**
     * 最多保留四位小数、去掉末尾零的十进制文本，如 2.116668 得到 2.1167
     */
    public static String formatNumber(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
        // DecimalFormat rounds half-even, so 0.03125 gives "0.0312" and 3.0 gives "3". A fresh
        // formatter per call avoids sharing an unsynchronized DecimalFormat across threads.
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    public static String formatFloat(double value) {
        return formatNumber(value);
    }
}
