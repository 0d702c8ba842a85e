/*
 * Merges OFD packages by unpacking every document of every input into one new folder under the
 * user's home, numbering them Doc_0, Doc_1 and so on in input order. The first package's OFD
 * object becomes the merged OFD. Its DocBody entries are renamed in place, and those of later
 * packages are appended. Signature lists and signature files are rewritten so their locations
 * point into the new folders. Finally OFD.xml is written and the reader saves that folder.
 */
package belsarix.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.ofdspec.OFD;
import org.ofdspec.References;
import org.ofdspec.Signature;
import org.ofdspec.Signatures;

import belsarix.FileUtils2;

public class MergeOfdTool3 {
	public static void main(String[] args) throws Exception {
		List<File> inputFiles = new ArrayList<>();
		inputFiles.add(new File("d:/new/《奇迹课程》简体中文完整版.pdf.ofd"));
		inputFiles.add(new File("d:/new/processText.ofd"));
		inputFiles.add(new File("d:/new/银175.ofd"));
		
		final File outputFile = new File("d:/new/2.ofd");

        new MergeOfdTool3().mergeOfdFiles(inputFiles, outputFile);
	}
	
	/**
	 * Next Doc_ number; shared across all packages, raised after each document and read by
	 * `rebaseLocation`.
	 */
	private long docCounter = 0;

	/**
	 * Only the first file is opened through the reader as well, to obtain the OFD that later
	 * packages are added to.
	 */
	public final void mergeOfdFiles(List<File> list, File combined) throws Exception {
		OfdReader reader = new OfdReader();
		String userHome = System.getProperty("user.home");
		File tmpFolder = new File(userHome, ".ofd/" + UUID.randomUUID().toString());
		File outdir = new File(tmpFolder.getPath());
		OFD ofd = null;
		for (int i = 0; i < list.size(); i++) {
			File file = list.get(i);
			ZipFile zipfile = new ZipFile(file);

			if (i == 0) {
				reader.openWithoutUnzip(file);
				ofd = reader.ofd;
			}
			processZip(reader, zipfile, outdir, ofd, i);
			zipfile.close();
		}
		
		FileUtils2.writeFile(new File(outdir, "OFD.xml"), reader.toXml(ofd));
		
		// Points the reader at the assembled folder so `save` packs it instead of its own temp
		// folder.
		reader.tempDir = outdir;
		reader.save(combined);
	}	

	/**
	 * For index 0, the base OFD is reused without parsing, so its DocBody objects are updated
	 * directly; later packages parse their own OFD.xml.
	 */
	private void processZip(OfdReader reader, ZipFile zipfile, File destDir, OFD ofd, int index) throws Exception {		
		OFD docOfd = ofd;
		if (ofd != null && index > 0) {
			docOfd = OfdReader.parseXml(zipfile.getInputStream(zipfile.getEntry("OFD.xml")));
		}
		
		for (int i = 0; i < docOfd.getDocBody().size(); i++) {
			OFD.DocBody docBody = docOfd.getDocBody().get(i);
			String docRoot = docBody.getDocRoot();
			int last = docRoot.lastIndexOf("/");
			
			Enumeration<?> zipEnum = zipfile.entries();
			while (zipEnum.hasMoreElements()) {
				ZipEntry item = (ZipEntry)zipEnum.nextElement();
				String currentEntryName = item.getName();
				// Directories and entries outside this document's folder are skipped.
				if (item.isDirectory() || !currentEntryName.startsWith(docRoot.substring(0, last + 1)))
					continue;
				
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = zipfile.getInputStream(item);
					String zipName = item.getName();
					String docPath = "";
					
					// First path segment of the entry, for example "Doc_0"; `rebaseLocation` swaps
					// it for the new folder.
					String docName = zipName.substring(0, zipName.indexOf("/"));
					Signatures newSignatures = null;
					Signature newSignature = null;

					if (!zipName.equals("OFD.xml")) {
						docPath = "Doc_" + docCounter + File.separator;
					}

					// Each signature's BaseLoc in a signature list is rebased to the new folder.
					if (zipName.indexOf("Signatures.xml") != -1) {
						Signatures signatures = OfdReader.parseXml(zipfile.getInputStream(item));
						List<Signatures.Signature> signList = signatures.getSignature();
						for (int n = 0; n < signList.size(); n++) {
							Signatures.Signature sign = signList.get(n);
							String signBase = sign.getBaseLoc();
							signBase = rebaseLocation(signBase, docName);
							sign.setBaseLoc(signBase);
						}
						newSignatures = signatures;
					} 

					// References, seal location and SignedValue of a single signature are rebased;
					// "Signatures.xml" does not contain "Signature.xml", so the two branches do
					// not overlap.
					if (zipName.indexOf("Signature.xml") != -1) {
						Signature signature = OfdReader.parseXml(zipfile.getInputStream(item));
						
						Signature.SignedInfo signedInfo = signature.getSignedInfo();
						List<References.Reference> refs = signedInfo.getReferences().getReference();
						Signature.SignedInfo.Seal seal = signedInfo.getSeal();
						for (int k = 0; k < refs.size(); k++) {
							References.Reference ref = refs.get(k);
							String fileRef = ref.getFileRef();
							fileRef = rebaseLocation(fileRef, docName);
							ref.setFileRef(fileRef);
						} 
						if (seal != null) {
							String sealBaseLoc = seal.getBaseLoc();
							sealBaseLoc = rebaseLocation(sealBaseLoc, docName);
							seal.setBaseLoc(sealBaseLoc);
						}
						
						String signedValue = signature.getSignedValue();
						signedValue = rebaseLocation(signedValue, docName);
						signature.setSignedValue(signedValue);
						newSignature = signature;
					} 
					File newFile = new File(destDir.getPath(), docPath + zipName.substring(zipName.indexOf("/") + 1, zipName.length()));
					if (!isInside(destDir, newFile)) {
						throw new IOException("Entry outside target directory: " + zipName);
					}
					if (!newFile.exists()) {
						newFile.getParentFile().mkdirs();
					}
					// Raw bytes are copied first; for signature files this copy is then
					// overwritten with the rebased XML.
					fos = new FileOutputStream(newFile);
					byte[] buf = new byte[1024];
					int len = -1;
					while ((len = is.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					if (newSignatures != null) {
						FileUtils2.writeFile(newFile, reader.toXml(newSignatures));
					}
					
					if (newSignature != null) {
						FileUtils2.writeFile(newFile, reader.toXml(newSignature));
					}
				} finally {
					try {
						is.close();
						fos.close();
					} catch (Exception exception) {}
				}
			}
			// The DocBody uses the same `docCounter` as the copied files, so its root and
			// signatures point at them. Signatures keep the text after position `last` of the old
			// root.
			String signatures = docBody.getSignatures();
			String newDocRoot = "Doc_" + docCounter + "/Document.xml";
			docBody.setDocRoot(newDocRoot);
			
			if (signatures != null) {
				String sign = "Doc_" + docCounter + signatures.substring(last);
				docBody.setSignatures(sign);
			}
			
			// DocBody entries of the first package are already in `ofd`, so only later ones are
			// appended.
			if (index > 0) {
				ofd.getDocBody().add(docBody);
			}
			docCounter++;
		}
	}
	
	/**
	 * Canonical comparison; the added separator keeps "/x/Doc_1" from matching "/x/Doc_10".
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	// Maps a location inside the source document folder onto the Doc_N folder it is copied to;
	// other relative locations move with their folder and stay as they are.
	private String rebaseLocation(String fileRef, String docName) {
		// With `docName` "Doc_0" and `docCounter` 4, "Doc_0/Signs/Seal.esl" becomes
		// "Doc_4/Signs/Seal.esl". "/Doc_0/Signs/Seal.esl" loses its slash and first segment,
		// giving the same result. An absolute path without the name only loses its leading slash.
		if (!fileRef.startsWith("/")) {
			if (fileRef.startsWith(docName)) {
				String tmp = fileRef.substring(fileRef.indexOf("/"));
				return "Doc_" + docCounter + tmp;
			} 
			return fileRef;
		} 
		
		if (fileRef.indexOf(docName) == -1) {
			return fileRef.substring(1);
		}
		
		String tmp = fileRef.substring(1);
		tmp = tmp.substring(tmp.indexOf("/"));
		return "Doc_" + docCounter + tmp;
	}
}
