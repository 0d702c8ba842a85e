/*
 * Tests SignTool3 both through its main and through its private members. main reads images and an
 * OFD from fixed paths and extracts each signed result into a new folder under a directory in the
 * user's home. signAndCheck finds that folder and checks that the signature entry, every reference
 * check value, the stamp and the written files match. Other tests set private fields and call
 * private methods by reflection on a small hand-built archive. They check the next signature
 * folder, the stamp placement modes and the digest algorithm choice.
 */
package belsarix.tools.eqianbao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.OFD;
import org.ofdspec.References;
import org.ofdspec.Signature;
import org.ofdspec.Signatures;
import org.ofdspec.StampAnnot;

import belsarix.OfdWriter;
import belsarix.tools.MergeImages;
import belsarix.tools.crypto.SM3;

class SignTool3Test {
    @TempDir
    File dir;

    static Field field(String name) throws Exception {
        // Lets tests read and set private fields directly, skipping whatever setup the tool
        // normally does.
        Field f = SignTool3.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(SignTool3 tool, String name, Object... args) throws Exception {
        // Matches by name only and invokes the first declared method of that name. Overloads are
        // not told apart, and the argument count and types must fit that method.
        for (Method m : SignTool3.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(tool, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Copies src to the relative path and returns the top folder it created under the working folder. */
    static File place(File src, String path) throws Exception {
        File target = new File(path).getAbsoluteFile();
        File top = target;
        // Climbs to the highest missing ancestor, so deleting the returned folder removes every
        // folder the copy created. If the parent already exists, only the file itself is returned.
        // A relative path resolves against the working folder.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        FileUtils.copyFile(src, target);
        return top;
    }

    static <T> T read(Class<T> clz, File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return OfdWriter.unmarshal(clz, in);
        }
    }

    static String b64(String algorithm, byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }

    /** Signs the sample file with main and checks the extracted result; returns its Signatures. */
    static Signatures signAndCheck(File ofdFile, File home, List<String> before, String signDir) throws Exception {
        // Collects the input archive's entry names, which the references are later compared
        // against.
        Set<String> names = new HashSet<>();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(ofdFile))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        // main takes no arguments; its input and output locations are fixed inside the tool.
        SignTool3.main(new String[0]);
        List<String> now = new ArrayList<>(Arrays.asList(home.list()));
        // The new folder is whatever home now lists beyond before. Adding it to before lets a
        // second call find only its own output.
        now.removeAll(before);
        assertEquals(1, now.size());
        before.addAll(now);
        File out = new File(home, now.get(0));

        OFD ofd = read(OFD.class, new File(out, "OFD.xml"));
        Signatures signatures = read(Signatures.class, new File(out, ofd.getDocBody().get(0).getSignatures()));
        // The newly added signature is expected last in the list.
        Signatures.Signature last = signatures.getSignature().get(signatures.getSignature().size() - 1);
        assertEquals(signDir + "Signature.xml", last.getBaseLoc());
        Signature sig = read(Signature.class, new File(out, last.getBaseLoc()));
        Signature.SignedInfo info = sig.getSignedInfo();
        assertEquals("ES", info.getProvider().getProviderName());
        assertEquals("2.16.840.1.101.3.4.2.1", info.getSignatureMethod());
        // 每个引用的校验值与签名后文件的最终内容一致（含改写过的 OFD.xml、Signatures.xml）
        List<String> refs = new ArrayList<>();
        // Files are read from the extracted folder, so the check values must match the contents
        // written after signing.
        for (References.Reference r : info.getReferences().getReference()) {
            refs.add(r.getFileRef());
            assertEquals(b64("SHA-256", FileUtils.readFileToByteArray(new File(out, r.getFileRef()))), r.getCheckValue(), r.getFileRef());
        }
        // Equal sets plus equal sizes means every input entry is referenced exactly once.
        assertEquals(names, new HashSet<>(refs));
        assertEquals(names.size(), refs.size());
        StampAnnot stamp = info.getStampAnnot().get(0);
        assertEquals(0, stamp.getPageRef());
        // The expected boundary is fixed by the tool's own stamp settings, and the stamp goes on
        // page 0.
        assertEquals("300.0 200.0 100.0 100.0", stamp.getBoundary());
        assertEquals("SignedValue.dat", sig.getSignedValue());
        assertTrue(new File(out, signDir + "SignedValue.dat").isFile());
        assertTrue(new File(out, signDir + info.getSeal().getBaseLoc()).isFile());
        return signatures;
    }

    @Test
    void mainSignsTwiceAndExtractsUnderEqianbao() throws Exception {
        File jpg = new File(dir, "333.jpg");
        // A black 60 x 40 JPEG, both as the stamp image main reads and as the single page of the
        // sample OFD.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File ofdFile = new File(dir, "a.ofd");
        MergeImages.createOfd(Arrays.asList(jpg.getPath()), ofdFile);
        File home = new File(System.getProperty("user.home"), "eqianbao");
        boolean homeExisted = home.exists();
        // The existing listing is kept so cleanup removes only what the signings added.
        List<String> original = homeExisted ? Arrays.asList(home.list()) : List.of();
        List<String> before = new ArrayList<>(original);
        Set<File> created = new HashSet<>();
        try {
            created.add(place(jpg, "C:/Users/user/Pictures/Camera Roll/333.jpg"));
            File sample = new File("D:/workspace.java/ofd-viewer/public/sample/iii.ofd");
            created.add(place(ofdFile, sample.getPath()));
            // First signing: folder Sign_0, MaxSignId "1", and the entry ID "1".
            Signatures first = signAndCheck(sample, home, before, "Doc_1/Signs/Sign_0/");
            assertEquals("1", first.getMaxSignId());
            assertEquals("1", first.getSignature().get(0).getID());

            // Signing the same sample again must yield Sign_1, MaxSignId "2" and two signature
            // entries.
            Signatures second = signAndCheck(sample, home, before, "Doc_1/Signs/Sign_1/");
            assertEquals("2", second.getMaxSignId());
            assertEquals(2, second.getSignature().size());
            assertEquals("2", second.getSignature().get(1).getID());
        } finally {
            for (File f : created) {
                FileUtils.deleteQuietly(f);
            }
            // A home folder the test created is deleted whole. Otherwise only names absent from
            // the original listing are removed.
            if (!homeExisted) {
                FileUtils.deleteQuietly(home);
            }
            for (String name : home.exists() ? home.list() : new String[0]) {
                if (!original.contains(name)) {
                    FileUtils.deleteQuietly(new File(home, name));
                }
            }
        }
    }

    /** An archive with Sign_0, Sign_3 and Sign_x signatures (contents "0", "3", "x"), opened by openArchive. */
    SignTool3 openSigned() throws Exception {
        File zip = new File(dir, "signed.ofd");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each Signature.xml holds just its key, so the digests below can be rebuilt from "0",
            // "3" and "x".
            for (String k : new String[] {"0", "3", "x"}) {
                out.putNextEntry(new ZipEntry("Doc_0/Signs/Sign_" + k + "/Signature.xml"));
                out.write(k.getBytes());
            }
        }
        SignTool3 tool = new SignTool3();
        field("sourceFile").set(tool, zip);
        // The cast makes null a single argument. Without it, null would be taken as the whole
        // varargs array.
        call(tool, "openArchive", (Object) null);
        return tool;
    }

    @Test
    void nextSignDirIsOnePastHighestNumberedSign() throws Exception {
        // The highest numeric folder is Sign_3, so the next is Sign_4; Sign_x does not change the
        // result.
        assertEquals("Doc_0/Signs/Sign_4/", field("signDir").get(openSigned()));
    }

    @Test
    void stampModesSinglePageListAndPairs() throws Exception {
        SignTool3 tool = new SignTool3();
        Signature.SignedInfo info = new Signature.SignedInfo();
        field("signedInfo").set(tool, info);
        StampTool.StampParams params = new StampTool.StampParams();
        params.width = 30;
        params.height = 20;
        params.posX = 1;
        params.posY = 2.5f;
        field("stampConfig").set(tool, params);
        // The modes add 1 (page 0), 2 (pages 1, 2), 4 (pages 1 to 4) and 0 stamps (mode 9), giving
        // the seven page refs below.
        String[][] modes = {{"1", "0"}, {"2", "1,2"}, {"3", "1-2,3-4"}, {"9", "5"}};
        for (String[] mode : modes) {
            params.pageMode = Integer.parseInt(mode[0]);
            params.pages = mode[1];
            call(tool, "addStamps");
        }
        long[] pages = {0, 1, 2, 1, 2, 3, 4};
        assertEquals(pages.length, info.getStampAnnot().size());
        for (int i = 0; i < pages.length; i++) {
            StampAnnot stamp = info.getStampAnnot().get(i);
            assertEquals(pages[i], stamp.getPageRef());
            // IDs run from 0 across all four calls, so the counter lives in the tool and is not
            // reset by addStamps.
            assertEquals(String.valueOf(i), stamp.getID());
            // The boundary is width, height, posX and posY, each written as a float.
            assertEquals("30.0 20.0 1.0 2.5", stamp.getBoundary());
        }
    }

    @Test
    void signDigestWithSm3AndUnknownFallingBackToMd5() throws Exception {
        // The standard SM3 test vector for "abc" confirms the hash before it is used below.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                HexFormat.of().formatHex(SM3.hash("abc".getBytes())));
        SignTool3 tool = openSigned();
        // With SM3, each reference value is the Base64 SM3 of one entry, in archive order 0, 3, x.
        // The returned digest is the Base64 SM3 of those Base64 strings joined together.
        String sm3 = (String) call(tool, "computeSignDigest", "SM3");
        Signature.SignedInfo info = ((Signature) field("signature").get(tool)).getSignedInfo();
        assertEquals("1.2.156.10197.1.401", info.getSignatureMethod());
        assertEquals("1.2.156.10197.1.401", info.getReferences().getCheckMethod());
        StringBuilder joined = new StringBuilder();
        for (String k : new String[] {"0", "3", "x"}) {
            joined.append(Base64.getEncoder().encodeToString(SM3.hash(k.getBytes())));
        }
        StringBuilder values = new StringBuilder();
        for (References.Reference r : info.getReferences().getReference()) {
            values.append(r.getCheckValue());
        }
        assertEquals(joined.toString(), values.toString());
        assertEquals(Base64.getEncoder().encodeToString(SM3.hash(joined.toString().getBytes())), sm3);

        // An unknown algorithm name falls back to MD5 for both the reference values and the
        // digest, and the signature method changes with it.
        String md5 = (String) call(tool, "computeSignDigest", "SHA-999");
        info = ((Signature) field("signature").get(tool)).getSignedInfo();
        assertEquals("1.2.840.113549.2.5", info.getSignatureMethod());
        assertEquals(b64("MD5", "0".getBytes()), info.getReferences().getReference().get(0).getCheckValue());
        StringBuilder md5Values = new StringBuilder();
        for (References.Reference r : info.getReferences().getReference()) {
            md5Values.append(r.getCheckValue());
        }
        // Computed the same way as for SM3, from the joined Base64 reference values.
        assertEquals(b64("MD5", md5Values.toString().getBytes()), md5);
    }
}
