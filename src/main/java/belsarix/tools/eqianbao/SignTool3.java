/*
 * Adds a stamp signature to an OFD package, which is a zip archive, by writing new entries into
 * that archive and then extracting it. main sets the call order. openArchive parses OFD.xml and
 * any Signatures.xml and picks the next Signs/Sign_N directory. computeSignDigest builds the
 * Signature with one digest reference per current entry and returns a digest over those check
 * values, and addStamps appends stamp annotations to the same SignedInfo. main then writes
 * SignedValue.dat, Seal.esl, Signature.xml and the Signatures index, points OFD.xml at the index
 * on a first signature, refreshes two check values and extracts everything. Instance fields carry
 * state between these steps, so the order matters.
 */
package belsarix.tools.eqianbao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.ofdspec.OFD;
import org.ofdspec.References;
import org.ofdspec.References.Reference;
import org.ofdspec.Signature;
import org.ofdspec.Signature.SignedInfo;
import org.ofdspec.Signatures;
import org.ofdspec.StampAnnot;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

import belsarix.tools.NamespaceFixFilter;
import belsarix.tools.crypto.SM3;

public class SignTool3 implements StampTool {
    /**
     * Maps each supported digest name to the OID written into SignatureMethod and CheckMethod;
     * computeSignDigest replaces any name missing from this map with MD5.
     */
    private static Map<String, String> oidByAlgorithm = new HashMap<>();

    static {
        oidByAlgorithm.put("SM3",     "1.2.156.10197.1.401");
        oidByAlgorithm.put("SHA-256", "2.16.840.1.101.3.4.2.1");
        oidByAlgorithm.put("MD5",     "1.2.840.113549.2.5");
    }

    private static String userHome = System.getProperty("user.home");
    private static JAXBContext jaxbContext;
    /**
     * Created per instance in openArchive, so toXml throws NullPointerException if it runs before
     * openArchive.
     */
    private Marshaller marshaller;

    static {
        // If this fails, the class fails to load with the cause.
        try {
            jaxbContext = JAXBContext.newInstance("org.ofdspec");
        } catch (JAXBException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static void main(String[] args) throws Exception {
        String file = "D:/workspace.java/ofd-viewer/public/sample/iii.ofd";

        SignTool3 stampTool = new SignTool3();
        String company = "ESigner";
        String version = "1";
        String providerName = "ES";
        // The provider is stored into SignedInfo by computeSignDigest, so it must be set before
        // that call.
        stampTool.provider = new Signature.SignedInfo.Provider();
        stampTool.provider.setProviderName(providerName);
        stampTool.provider.setVersion(version);
        stampTool.provider.setCompany(company);

        String ownerPassword = null;

        stampTool.sourceFile = new File(file);
        // openArchive needs sourceFile to be set; the null password is applied only when the
        // archive reports encryption.
        stampTool.openArchive(ownerPassword);

        StampTool.StampParams stampParams = new StampTool.StampParams();
        // In mode 1, pages is parsed as a single long, so "0" stamps page reference 0 only.
        stampParams.pageMode = 1;
        stampParams.pages = "0";
        stampParams.width = 300;
        stampParams.height = 200;
        stampParams.posX = 100;
        stampParams.posY = 100;
        // imageData holds the image as Base64 text, and those same text bytes are later stored as
        // Seal.esl.
        stampParams.imageData = Base64.getEncoder().encodeToString(readFileBytes(new File("C:/Users/user/Pictures/Camera Roll/333.jpg")));
        stampTool.stampConfig = stampParams;

        // 计算摘要
        String signedValueFile = "SignedValue.dat";
        // Must run before addStamps, because it creates the signedInfo that the stamps are added
        // to. The references cover only entries present at this point, so files added below are
        // not digested; OFD.xml and Signatures.xml, rewritten below, are digested again at the end.
        String signvalue = stampTool.computeSignDigest("SHA-256");

        // 这里随便填点内容
        signvalue = signvalue + "123456";
        // SignedValue holds only the file name, while the entry itself is stored under signDir,
        // e.g. "Doc_0/Signs/Sign_0/SignedValue.dat".
        stampTool.signature.setSignedValue(signedValueFile);
        ZipParameters zipParameters = new ZipParameters();
        // With an external stream, zip4j takes the content from the stream passed to addStream and
        // the entry name from setFileNameInZip. Each addStream in main sets both.
        zipParameters.setSourceExternalStream(true);
        zipParameters.setFileNameInZip(stampTool.signDir + signedValueFile);
        ByteArrayInputStream in = new ByteArrayInputStream(signvalue.getBytes());
        // zip4j writes the new entry into the archive file on disk at once, so sourceFile itself
        // is changed.
        stampTool.zipFile.addStream(in, zipParameters);

        // 添加印章
        stampTool.addStamps();

        // 签名
        Signature.SignedInfo.Seal seal = new Signature.SignedInfo.Seal();
        // As with SignedValue, BaseLoc is a bare name and the entry is placed under signDir.
        seal.setBaseLoc("Seal.esl");
        stampTool.signedInfo.setSeal(seal);

        // 印章数据
        zipParameters = new ZipParameters();
        zipParameters.setSourceExternalStream(true);
        zipParameters.setFileNameInZip(stampTool.signDir + "Seal.esl");
        in = new ByteArrayInputStream(stampTool.stampConfig.imageData.getBytes());
        stampTool.zipFile.addStream(in, zipParameters);

        final String signatureXmlPath = stampTool.signDir + "Signature.xml";
        // This first Signature.xml is removed and written again at the end, once the check values
        // for OFD.xml and the index have been recomputed.
        String signatureXmlData = stampTool.toXml(stampTool.signature);
        zipParameters = new ZipParameters();
        zipParameters.setSourceExternalStream(true);
        zipParameters.setFileNameInZip(signatureXmlPath);
        in = new ByteArrayInputStream(signatureXmlData.getBytes());
        stampTool.zipFile.addStream(in, zipParameters);

        boolean isFirstSignature = false;
        // signatures is null when openArchive found no Signatures.xml entry; a new index is then
        // created, and OFD.xml must later be told where it is.
        if (stampTool.signatures==null) {
            stampTool.signatures = new Signatures();
            isFirstSignature = true;
        }
        // With no MaxSignId the new signature gets ID "1" and MaxSignId becomes "1". With a stored
        // "4" it gets ID "5" and MaxSignId becomes "5".
        String maxSignId = stampTool.signatures.getMaxSignId();
        int maxId = 0;
        if (maxSignId != null){
            maxId = Integer.parseInt(maxSignId);
        }
        maxId = maxId + 1;
        Signatures.Signature signature = new Signatures.Signature();
        signature.setID(String.valueOf(maxId));
        signature.setBaseLoc(signatureXmlPath);
        stampTool.signatures.getSignature().add(signature);

        stampTool.signatures.setMaxSignId(String.valueOf(maxId));

        // Only the first DocBody is used; with none, iterator().next() throws
        // NoSuchElementException.
        OFD.DocBody docBody = stampTool.ofd.getDocBody().iterator().next();
        String docRoot = docBody.getDocRoot();
        int slashPos = docRoot.indexOf('/');
        // An index that OFD.xml already names is rewritten in place. Otherwise a docRoot of
        // "Doc_0/Document.xml" gives "Doc_0/Signatures.xml" and a docRoot without '/' gives
        // "/Signatures.xml".
        final String signaturesLoc = docBody.getSignatures() != null ? docBody.getSignatures().replaceFirst("^/", "") : (slashPos!=-1?docRoot.substring(0, slashPos):"")+ "/Signatures.xml";

        zipParameters = new ZipParameters();
        zipParameters.setSourceExternalStream(true);
        zipParameters.setFileNameInZip(signaturesLoc);
        String signaturesXmlData = stampTool.toXml(stampTool.signatures);
        in = new ByteArrayInputStream(signaturesXmlData.getBytes());
        // addStream appends, so the old entry is removed first
        if (stampTool.zipFile.getFileHeader(signaturesLoc) != null) stampTool.zipFile.removeFile(signaturesLoc);
        stampTool.zipFile.addStream(in, zipParameters);

        // Only a new index has to be recorded in DocBody; an existing index is already named
        // there, so OFD.xml stays unchanged.
        if (isFirstSignature) {
            docBody = stampTool.ofd.getDocBody().iterator().next();
            docBody.setSignatures(signaturesLoc);

            zipParameters = new ZipParameters();
            zipParameters.setSourceExternalStream(true);
            zipParameters.setFileNameInZip("OFD.xml");
            String ofdXml = stampTool.toXml(stampTool.ofd);
            in =new ByteArrayInputStream(ofdXml.getBytes());
            // OFD.xml must exist at this point, because openArchive parsed it into ofd. It is
            // removed before the add because addStream appends a second entry.
            stampTool.zipFile.removeFile("OFD.xml");
            stampTool.zipFile.addStream(in, zipParameters);
        }

        // 重写后的 OFD.xml 与 Signatures.xml 按最终内容重算校验值，再重写 Signature.xml
        for (Reference reference : stampTool.signedInfo.getReferences().getReference()) {
            // These are the only referenced entries rewritten after buildReferences ran; every
            // other reference keeps the check value computed in computeSignDigest.
            if (reference.getFileRef().equals("OFD.xml") || reference.getFileRef().equals(signaturesLoc)) {
                try (InputStream data = stampTool.zipFile.getInputStream(stampTool.zipFile.getFileHeader(reference.getFileRef()))) {
                    byte[] bytes = data.readAllBytes();
                    // This uses the same choice as buildReferences: SM3 goes through the local
                    // class, any other name through MessageDigest, and the raw hash is
                    // Base64-encoded.
                    reference.setCheckValue(Base64.getEncoder().encodeToString(stampTool.checkAlgorithm.equals("SM3") ? SM3.hash(bytes) : MessageDigest.getInstance(stampTool.checkAlgorithm).digest(bytes)));
                }
            }
        }
        zipParameters = new ZipParameters();
        zipParameters.setSourceExternalStream(true);
        zipParameters.setFileNameInZip(signatureXmlPath);
        // Signature.xml is rewritten so that it carries the refreshed check values.
        stampTool.zipFile.removeFile(signatureXmlPath);
        stampTool.zipFile.addStream(new ByteArrayInputStream(stampTool.toXml(stampTool.signature).getBytes()), zipParameters);

        // Each run extracts into a new random directory under the home directory, while the
        // modified archive remains at sourceFile.
        File outputDir = new File(userHome, "eqianbao/"+UUID.randomUUID().toString());
        outputDir.mkdirs();
        stampTool.zipFile.extractAll(outputDir.getAbsolutePath());
    }
    private ZipFile zipFile = null;
    /**
     * computeSignDigest sets both to the same name, and buildReferences reads checkAlgorithm, so
     * that assignment must come first.
     */
    private String signAlgorithm, checkAlgorithm;
    private OFD ofd;
    private File sourceFile;
    private StampParams stampConfig;
    private Signature signature;
    private Signature.SignedInfo.Provider provider;
    private Signature.SignedInfo signedInfo;
    /**
     * Starts at 0 and increases by one for each annotation, so stamp IDs run 0, 1, 2 and so on
     * within one instance.
     */
    private int stampIdCounter;
    /**
     * Paths of existing Signature.xml entries, used only to find the document directory and the
     * highest Sign_N index.
     */
    private List<String> signatureFiles = new ArrayList<String>();
    private Signatures signatures;
    /**
     * Always ends with '/', so file names are appended directly.
     */
    private String signDir;

    /**
     * If more than one Signatures.xml entry exists, the last one in header order replaces the
     * earlier ones in signatures.
     */
    private void openArchive(String password) throws Exception {
        marshaller = jaxbContext.createMarshaller();
        zipFile = new ZipFile(sourceFile);
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        @SuppressWarnings("unchecked")
        List<FileHeader> fileHeaders = zipFile.getFileHeaders();
        for (FileHeader fileHeader : fileHeaders) {
            if (fileHeader.isDirectory()) continue;
            String fileName = fileHeader.getFileName();
            if (fileName.equals("OFD.xml")) {
                ofd = parseXml(OFD.class, zipFile.getInputStream(fileHeader));
            } else if (fileName.endsWith("/Signature.xml")) {
                signatureFiles.add(fileName);
            } else if (fileName.endsWith("/Signatures.xml")) {
                signatures = parseXml(Signatures.class, zipFile.getInputStream(fileHeader));
            }
        }

        // eg. xxx/Signs/Sign_0/Signature.xml
        String docDir = null;
        // Starting at -1 gives Sign_0 when there are no signatures or no index can be parsed; with
        // Sign_0 and Sign_2 present, the result after the increment is 3.
        int maxSigns = -1;
        for (String signatureFile : signatureFiles) {
            String signsDir = signatureFile;
            int last1 = signsDir.lastIndexOf('/');
            // For "Doc_0/Signs/Sign_0/Signature.xml", last1 is 18 and last2 is 11, which gives
            // signsDir "Sign_0" and docDir "Doc_0/".
            int last2 = signsDir.lastIndexOf('/', last1 - 1);

            // 获取目录
            // eg. Sign_0
            signsDir = signatureFile.substring(last2 + 1, last1);

            // docDir = xxx/
            if (docDir == null) {
                // docDir is taken from the first signature file only. With no segment above Signs,
                // lastIndexOf gives -1 and docDir becomes "".
                docDir = signatureFile.substring(0, signatureFile.lastIndexOf('/', last2 - 1) + 1);
            }

            // 找到最大的目录数
            int underscorePos =  signsDir.lastIndexOf('_');
            // A directory name with no '_' or with a non-numeric suffix is skipped, and its parse
            // failure is swallowed.
            if (underscorePos!=-1) {
                try{
                    int signIndex = Integer.parseInt(signsDir.substring(underscorePos+1));
                    if (maxSigns < signIndex) {
                        maxSigns = signIndex;
                    }
                }catch(Exception e){}
            }
        }
        maxSigns++;

        // With no existing signature, the directory of docRoot is used, e.g. "Doc_0/Document.xml"
        // gives "Doc_0/" and "Document.xml" gives "".
        if (null==docDir) {
            String docRoot = ofd.getDocBody().get(0).getDocRoot();
            int lastIndexOf = docRoot.lastIndexOf('/');
            docDir = docRoot.substring(0, lastIndexOf + 1);
        }
        // For example, docDir "Doc_0/" with maxSigns 1 gives "Doc_0/Signs/Sign_1/".
        signDir = docDir+"Signs/Sign_"+maxSigns+"/";

        System.out.println("currentSignDir:"+signDir);
    }

    /**
     * Each annotation gets the same boundary; only the page differs. A pageMode other than 1, 2 or
     * 3 adds nothing.
     */
    private void addStamps() throws Exception {
        switch (stampConfig.pageMode) {
        case 1: { // single page
            StampAnnot stampAnnot = new StampAnnot();
            // The arguments go in the order width, height, posX, posY, so main's values give
            // "300.0 200.0 100.0 100.0".
            stampAnnot.setBoundary(boundaryString(stampConfig.width, stampConfig.height, stampConfig.posX, stampConfig.posY));
            stampAnnot.setID(String.valueOf(stampIdCounter++));
            // A non-numeric page, or one with surrounding spaces, throws NumberFormatException.
            stampAnnot.setPageRef(Long.parseLong(stampConfig.pages));
            signedInfo.getStampAnnot().add(stampAnnot);
            break;
        }
        case 2: { // comma-separated pages
            // Parts are not trimmed, so "1, 2" fails on " 2".
            String[] split = stampConfig.pages.split(",");
            for (int i = 0; i < split.length; i++) {
                StampAnnot stampAnnot = new StampAnnot();
                stampAnnot.setBoundary(boundaryString(stampConfig.width, stampConfig.height, stampConfig.posX, stampConfig.posY));
                stampAnnot.setID(String.valueOf(stampIdCounter++));
                stampAnnot.setPageRef(Long.parseLong(split[i]));
                signedInfo.getStampAnnot().add(stampAnnot);
            }
            break;
        }
        case 3: { // comma-separated page pairs, e.g. 1-2
            String[] split = stampConfig.pages.split(",");
            for (int i = 0; i < split.length; i++) {
                // "1-2" stamps page 1 and page 2 only, not the pages in between. A part with no
                // '-' throws ArrayIndexOutOfBoundsException at split2[1].
                String[] split2 = split[i].split("[-]");
                StampAnnot stampAnnot = new StampAnnot();
                stampAnnot.setBoundary(boundaryString(stampConfig.width, stampConfig.height, stampConfig.posX, stampConfig.posY));
                stampAnnot.setID(String.valueOf(stampIdCounter++));
                stampAnnot.setPageRef(Long.parseLong(split2[0]));
                signedInfo.getStampAnnot().add(stampAnnot);
                stampAnnot = new StampAnnot();
                stampAnnot.setBoundary(boundaryString(stampConfig.width, stampConfig.height, stampConfig.posX, stampConfig.posY));
                stampAnnot.setID(String.valueOf(stampIdCounter++));
                stampAnnot.setPageRef(Long.parseLong(split2[1]));
                signedInfo.getStampAnnot().add(stampAnnot);
            }
            break;
        }
        default: {
            break;
        }
    }
    }

    /**
     * Replaces any earlier Signature and SignedInfo, builds references over the archive as it is
     * now, and returns the Base64 digest of all check values joined in entry order.
     */
    private String computeSignDigest(String algorithm) throws Exception {
        String signatureMethodAlgorithm = oidByAlgorithm.get(algorithm);
        if (null == signatureMethodAlgorithm) {
            // A name such as "SHA-1" is not in the map, so MD5 is used for both the check and the
            // signature method.
            algorithm = "MD5";
        }

        this.checkAlgorithm = algorithm;
        this.signAlgorithm = algorithm;
        signature = new Signature();

        SignedInfo signedInfo = new SignedInfo();
        signedInfo.setProvider(provider);
        signedInfo.setSignatureMethod(oidByAlgorithm.get(signAlgorithm));
        // The date time is UTC, e.g. "20240102030405Z".
        signedInfo.setSignatureDateTime(DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now()));
        signedInfo.setReferences(buildReferences());
        this.signedInfo = signedInfo;
        signature.setSignedInfo(this.signedInfo);

        StringBuilder sb = new StringBuilder();

        List<Reference> references = this.signedInfo.getReferences().getReference();
        for (Iterator<Reference> iterator = references.iterator(); iterator.hasNext();) {
            Reference reference = iterator.next();
            // The Base64 text of each check value is concatenated, not the raw hash bytes.
            sb.append(reference.getCheckValue());
        }

        String result;
        if (checkAlgorithm.equals("SM3")){
            result = Base64.getEncoder().encodeToString(SM3.hash(sb.toString().getBytes()));
        }else{
            MessageDigest messageDigest = MessageDigest.getInstance(checkAlgorithm);
            result = Base64.getEncoder().encodeToString(messageDigest.digest(sb.toString().getBytes()));
        }
        return result;
    }

    /**
     * Uses Java's float-to-text conversion, so 300f appears as "300.0".
     */
    private static String boundaryString(float x, float y, float cx, float cy) {
        return new StringBuilder().append(x).append(' ').append(y).append(' ').append(cx).append(' ').append(cy).toString();
    }

    /**
     * Builds one Reference per non-directory entry, in zip4j header order, holding that entry's
     * Base64 digest. Each entry is read fully into memory.
     */
    private References buildReferences() throws Exception {
        References references = new References();
        references.setCheckMethod(oidByAlgorithm.get(this.checkAlgorithm));
        List<net.lingala.zip4j.model.FileHeader> fileHeaders = zipFile.getFileHeaders();
        List<Reference> reflist = references.getReference();
        for (Iterator<net.lingala.zip4j.model.FileHeader> iterator = fileHeaders.iterator(); iterator.hasNext();) {
            net.lingala.zip4j.model.FileHeader fileHeader = iterator.next();
            if (fileHeader.isDirectory()) {
                continue;
            }
            String fileName = fileHeader.getFileName();
            Reference reference = new Reference();
            reference.setFileRef(fileName);
            InputStream inputStream = zipFile.getInputStream(fileHeader);
            String checkValue;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while((r = inputStream.read(buf))!=-1) {
                bout.write(buf, 0, r);
            }
            inputStream.close();
            byte[] bytes = bout.toByteArray();
            if (checkAlgorithm.equals("SM3")){
                checkValue = Base64.getEncoder().encodeToString(SM3.hash(bytes));
            }else{
                MessageDigest instance = MessageDigest.getInstance(checkAlgorithm);
                checkValue = Base64.getEncoder().encodeToString(instance.digest(bytes));
            }
            reference.setCheckValue(checkValue);
            reflist.add(reference);
        }
        return references;
    }

    /**
     * clz fixes only the return type; a root element of another type fails with ClassCastException
     * where the caller assigns the result.
     */
    private static <T> T parseXml(Class<T> clz, InputStream input) throws Exception {
        XMLFilter filter = new NamespaceFixFilter();
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // keep external entities and DTDs out of parsed documents
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = parserFactory.newSAXParser();
        XMLReader reader = saxParser.getXMLReader();
        // Events flow from the reader through the filter into the handler, which is why parse is
        // called on the filter rather than on the reader.
        filter.setParent(reader);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        UnmarshallerHandler handler = unmarshaller.getUnmarshallerHandler();
        filter.setContentHandler(handler);
        filter.parse(new InputSource(input));
        input.close();
        return (T) handler.getResult();
    }

    /**
     * Throws the marshaller's exception if marshalling fails.
     */
    private <T> String toXml(T object) throws Exception {
        // Output is built in memory; callers convert it to bytes with the platform default
        // charset.
        StringWriter out = new StringWriter();
        marshaller.marshal(object, out);
        return out.toString();
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks.
     */
    private static byte[] readFileBytes(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while((r = fis.read(buf))!=-1){
            bout.write(buf, 0, r);
        }
        fis.close();
        return bout.toByteArray();
    }
}
