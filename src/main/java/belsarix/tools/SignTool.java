/*
 * Trial run of OFD signing data. It loads a PKCS#12 keystore and prints each entry's alias,
 * creation date, certificate type, subject and public key. It then opens an OFD package, reads
 * OFD.xml and the first body's root document, and builds a Signatures index and a Signature. The
 * Signature's SignedInfo carries provider details, the algorithm, a UTC time and one SHA-256
 * reference per page. The zip is closed at the end, whether or not the steps succeed.
 */
package belsarix.tools;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipFile;

import org.ofdspec.Document;
import org.ofdspec.OFD;
import org.ofdspec.Pages;
import org.ofdspec.References;
import org.ofdspec.Signature;
import org.ofdspec.Signatures;

import belsarix.FileUtils2;
import belsarix.OfdWriter;

public class SignTool {

    public static void main(String[] args) throws Exception {
        File dir = new File("/Users/user/workspace.neon/belsarix.v2/sign/a");
        File f = new File(dir, "a.pfx");
        FileInputStream fis = new FileInputStream(f);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(fis, "KEYSTORE_PASSWORD".toCharArray());
        fis.close();

        // Provider of the loaded keystore; its version goes into SignedInfo below.
        Provider provider = ks.getProvider();
        System.out.println("Keystore type" + ks.getType());
        System.out.println("Provider:" + provider);

        System.out.println("entries===========");
        Enumeration<String> aliases = ks.aliases();
        // After the loop this holds the subject of the last alias listed, which becomes the
        // provider company; it stays null when the keystore has no entries.
        Principal owner = null;
        while (aliases.hasMoreElements()) {
            String aliasName = aliases.nextElement();
            Date createdDate = ks.getCreationDate(aliasName);
            // Each entry's certificate is cast to X509Certificate; a certificate of another type
            // throws ClassCastException.
            X509Certificate x509Cert = (X509Certificate) ks.getCertificate(aliasName);
            owner = x509Cert.getSubjectDN();
            String certType =  x509Cert.getType();
            PublicKey publicKey = x509Cert.getPublicKey();
            System.out.println("Alias Name:" + aliasName);
            System.out.println("created:" + createdDate);
            System.out.println("cert type:" + certType);
            System.out.println("Owner:" + owner.getName());
            System.out.println("public key:" + publicKey);

        }

        File root = new File("/Users/user/workspace.neon/belsarix.v2/sign/b");
        File ofdFile = new File(root, "电子签章系统介绍暨市场推广研讨会的通知.ofd");

        ZipFile ofdZip = null;
        try {
            OfdWriter w = new OfdWriter();
            ofdZip = new ZipFile(ofdFile);

            // OFD.xml at the archive root lists the document bodies; only the first is used.
            OFD ofd = OfdWriter.unmarshal(OFD.class, ofdZip.getInputStream(ofdZip.getEntry("OFD.xml")));

            System.out.println(w);

            OFD.DocBody docBody = ofd.getDocBody().get(0);
            String docRoot = docBody.getDocRoot();
            System.out.println(docRoot);
            Document doc = OfdWriter.unmarshal(Document.class, ofdZip.getInputStream(ofdZip.getEntry(docRoot)));

            Date createDate = new Date();

            org.ofdspec.Signatures signatures = new org.ofdspec.Signatures();
            // The signature ID counter starts from the document's MaxUnitID, written as a decimal
            // string.
            signatures.setMaxSignId(String.valueOf(doc.getCommonData().getMaxUnitID()));

            Signatures.Signature sigRef = new Signatures.Signature();
            // The only index entry, with fixed ID "s1" and an absolute package path.
            sigRef.setBaseLoc("/Signatures/sig1.xml");
            sigRef.setID("s1");
            sigRef.setType("Signature");
            signatures.getSignature().add(sigRef);

            Signature sig = new Signature();
            Signature.SignedInfo signedInfo = new Signature.SignedInfo();
            sig.setSignedInfo(signedInfo);

            Signature.SignedInfo.Provider signProvider = new Signature.SignedInfo.Provider();
            signProvider.setCompany(owner.getName());
            signProvider.setVersion(String.valueOf(provider.getVersion()));
            signedInfo.setProvider(signProvider);

            // SHA-256 with RSA; the page digests below are SHA-256
            signedInfo.setSignatureMethod("1.2.840.113549.1.1.11");
            // The time is written in UTC, e.g. "20240102030405Z".
            signedInfo.setSignatureDateTime(DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC).format(createDate.toInstant()));

            References refs = new References();
            // Object identifier of SHA-256, naming the check method for the per-page digests.
            refs.setCheckMethod("2.16.840.1.101.3.4.2.1");
            signedInfo.setReferences(refs);

            // One reference per page, in page order. Each names the page entry and holds a hash of its
            // raw bytes.
            for (Pages.Page page : doc.getPages().getPage()) {
                String pageLoc = page.getBaseLoc();

                System.out.println(pageLoc);

                // BaseLoc is relative to the folder of the document root
                String pageEntry = docRoot.substring(0, docRoot.lastIndexOf('/') + 1) + pageLoc;
                byte[] pageData = FileUtils2.readBytes(ofdZip.getInputStream(ofdZip.getEntry(pageEntry)));
                // The 32-byte SHA-256 hash is Base64 encoded into a 44-character check value.
                String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pageData));

                References.Reference reference = new References.Reference();
                // FileRef stores the same entry name whose bytes were hashed.
                reference.setFileRef(pageEntry);
                reference.setCheckValue(digest);

                refs.getReference().add(reference);
            }
        } finally {
            FileUtils2.closeQuietly(ofdZip);
        }
    }

}
