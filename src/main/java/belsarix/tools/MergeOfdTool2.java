/*
 * Appends every document of further OFD packages to the first package as new DocBody entries.
 * `mergeAll` finds the highest Doc_ number already used by the first package. `copyDocuments` then
 * gives each incoming document the next number, copies its folder into the reader's temp folder
 * and rewrites OFD.xml. The `docIndex` counter is shared across all input files, so folder numbers
 * stay unique, and the reader saves the result at the end.
 */
package belsarix.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.ofdspec.OFD;

import belsarix.FileUtils2;

public class MergeOfdTool2 {
	public static void main(String args[]) throws Exception {
		List<File> inputFiles = new ArrayList<>();
		inputFiles.add(new File("d:/new/new.ofd"));
		inputFiles.add(new File("d:/new/区教育局关于某某同志探亲请假的请示.ofd"));
		inputFiles.add(new File("d:/new/字体重叠.ofd"));
		
		final File outputFile = new File("d:/new/2.ofd");

        new MergeOfdTool2().mergeAll(inputFiles, outputFile);
	}
	
	/**
	 * Highest Doc_ number in use; raised before each copied document takes its folder.
	 */
	private long docIndex = 0;

	private void mergeAll(List<File> ofdFiles, File outputFile) throws Exception {	
		OfdReader reader = new OfdReader();
		
		{
			File ofdFile = ofdFiles.get(0);
	
			ZipFile zipfile = new ZipFile(ofdFile);
			OFD ofd = OfdReader.parseXml(zipfile.getInputStream(zipfile.getEntry("OFD.xml")));
			int docNum = ofd.getDocBody().size();
			OFD.DocBody docBody = ofd.getDocBody().get(docNum - 1);
			String docRoot = docBody.getDocRoot();
			// For "Doc_2/Document.xml", `last` is 5 and the '_' at 3 starts the number, so
			// `substring(4, 5)` gives 2; a non-numeric part throws NumberFormatException.
			int last = docRoot.lastIndexOf("/");
	
			// the number between the last '_' and the last '/' is the index of the last document
			docIndex = (Integer.parseInt(docRoot.substring(docRoot.lastIndexOf("_", last) + 1, last)));
			zipfile.close();
		}

        reader.open(ofdFiles.get(0));
        {
			String docBase = reader.docBase;
	
			final int pos = docBase.lastIndexOf("/");
	
			// The same parse runs on the reader's `docBase`, and the larger number wins so new
			// folders start above both.
			docIndex = Math.max(docIndex, Integer.parseInt(docBase.substring(docBase.lastIndexOf("_", pos) + 1, pos)));
        }
		for (int i = 1; i < ofdFiles.size(); i++) {
			File ofdFile = ofdFiles.get(i);
			ZipFile zipfile = new ZipFile(ofdFile);
			copyDocuments(reader, zipfile);
			zipfile.close();
		} 
        reader.save(outputFile);		
	}


	/**
	 * Renumbers each source DocBody. Root "Doc_0/Document.xml" with signatures
	 * "Doc_0/Signs/Signatures.xml" and `docIndex` 3 gives "Doc_3/Document.xml" and
	 * "Doc_3/Signs/Signatures.xml". The signatures path keeps the text after position `last` of
	 * the old root.
	 */
	private void copyDocuments(OfdReader reader, ZipFile zipfile) throws Exception {
		File tempDir = reader.tempDir;
		OFD ofd = OfdReader.parseXml(zipfile.getInputStream(zipfile.getEntry("OFD.xml")));
		
		for (int i = 0; i < ofd.getDocBody().size(); i++) {
			++docIndex;
			OFD.DocBody docBody = ofd.getDocBody().get(i);
			String oldDocRoot = docBody.getDocRoot();
			String signatures = docBody.getSignatures();
			int last = oldDocRoot.lastIndexOf("/");
			String docRoot = "Doc_" + docIndex + "/Document.xml";
			docBody.setDocRoot(docRoot);
	
			if (signatures != null) {
				String signStr = "Doc_" + docIndex + signatures.substring(last);
				docBody.setSignatures(signStr);
			}
	
			reader.ofd.getDocBody().add(docBody);		
			// OFD.xml is rewritten after each added document.
			FileUtils2.writeFile(new File(tempDir, "OFD.xml"), reader.toXml(reader.ofd));
	
			File destDir = new File(tempDir.getPath(), docRoot.substring(0, docRoot.lastIndexOf("/")));
			if (!destDir.exists()) {
				destDir.getParentFile().mkdirs();
			}
	
			Enumeration<?> zipEnum = zipfile.entries();
			while (zipEnum.hasMoreElements()) {
				ZipEntry item = (ZipEntry)zipEnum.nextElement();
				String currentEntryName = item.getName();
				// Copies every entry under the old document folder; `extractEntry` drops the first
				// path segment, so "Doc_0/Pages/Page_0/Content.xml" lands at
				// "Doc_3/Pages/Page_0/Content.xml".
				if (currentEntryName.startsWith(oldDocRoot.substring(0, last + 1))) {
					extractEntry(zipfile, item, destDir);
				}
			}
		}
	}

	/**
	 * Writes one zip entry below `outputdir`, using its name without the first segment, and throws
	 * IOException for names that resolve outside that folder.
	 */
	private static void extractEntry(ZipFile src, ZipEntry entry, File outputdir) throws IOException {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = src.getInputStream(entry);
			String zipName = entry.getName();
			File newFile = new File(outputdir.getPath(), zipName.substring(zipName.indexOf("/") + 1, zipName.length()));
			if (!isInside(outputdir, newFile)) {
				throw new IOException("Entry outside target directory: " + zipName);
			}
			if (!newFile.exists()) {
				newFile.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(newFile);
			byte[] buf = new byte[1024];
			int len = -1;
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
		} finally {
			try {
				is.close();
				fos.close();
			} catch (Exception exception) {}
		}
	}

	/**
	 * Compares canonical paths; appending the separator stops "/tmp/Doc_1" from matching
	 * "/tmp/Doc_10".
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
