/*
 * The constructor writes the whole staging directory into a zip at once. encrypt later rebuilds
 * the same file from that directory with a password, so the directory must still exist when
 * encrypt runs. Both ways name entries relative to the directory.
 */
package belsarix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * 把暂存目录打包成 OFD 文件：条目名为相对该目录的路径，OFD.xml 位于包的根部。
 */
public final class OfdPacker {
    private final File dir;
    private final File file;

    public OfdPacker(File dir, File file) throws IOException {
        this.dir = dir;
        this.file = file;
        Path root = dir.toPath();
        try (Stream<Path> walk = Files.walk(root);
             OutputStream out = new FileOutputStream(file);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            // Only regular files become entries, so the zip holds no directory entries. Sorting
            // fixes the entry order from run to run.
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path path : files) {
                // Zip entry names use '/', so platform separators are replaced. For example,
                // dir/Doc_0/Document.xml becomes "Doc_0/Document.xml".
                zip.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * 以口令重新生成该 OFD 包（zip4j 标准加密）
     */
    public void encrypt(String password) throws ZipException {
        // Removes the unencrypted archive the constructor wrote, before zip4j writes the encrypted
        // one to the same path.
        file.delete();
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(password);
        // Without the root folder, entry names stay relative to dir, as in the constructor.
        parameters.setIncludeRootFolder(false);
        new ZipFile(file).addFolder(dir, parameters);
    }
}
