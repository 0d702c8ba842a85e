/*
 * Stores and reads an XML metadata string inside an OFD package through the document's CustomTags
 * entry. writeMeta unpacks the package into a per-call temporary directory and points the first
 * document's CustomTags reference at a new CustomTags.xml that lists one tag. It writes the
 * metadata beside the Document file, repacks everything to a sibling file and moves that over the
 * original. readMeta opens the package as a zip, follows OFD.xml to the first document and then to
 * its CustomTags file, and returns the text of the first tag's file. Both methods report failures
 * by returning the exception message rather than throwing.
 */
package belsarix.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.ofdspec.CustomTags;
import org.ofdspec.Document;
import org.ofdspec.OFD;

import belsarix.FileUtils2;
import belsarix.OfdPacker;
import belsarix.OfdWriter;

/**
 * OFD的Meta工具 <br/>
 * 
 * 读 - 写
 */
public class MetaTool {

	/**
	 * 写入并读出元数据示例 <br/>
	 */
	public static void main(String[] args) throws Exception {
		File file = new File(
				"d:/workspace.java/ofd-viewer/public/sample/11.ofd");

		String meta = "<custom><mydata value1='aa' value2='bb' value3='dd'/></custom>";
		// Writing before reading makes the read return the string just written, because writeMeta
		// replaces the tag list with a single tag pointing at it.
		writeMeta(file, meta);

		String readMeta = readMeta(file);
		System.out.println(readMeta);

	}

	/**
	 * 读MetaInfo
	 * 
	 * @param ofdFile
	 * @return MetaInfo内容, 出错时返回错误信息
	 */
	public static String readMeta(File ofdFile) {
		// Declared outside the try so the finally block can close the zip, which also releases the
		// entry streams opened from it.
		ZipFile ofdZip = null;
		OfdWriter ofdWriter = new OfdWriter();
		try {
			ofdZip = new ZipFile(ofdFile);

			// 读OFD规范文件
			OFD ofd = readXmlFromZip(ofdWriter, OFD.class, ofdZip,
					ofdZip.getEntry("OFD.xml"));

			// 读Document文件
			String docRoot = ofd.getDocBody().get(0).getDocRoot();
			Document doc = readXmlFromZip(ofdWriter, Document.class, ofdZip,
					ofdZip.getEntry(docRoot));

			// Keeps the directory of the Document entry, including its trailing slash:
			// "Doc_0/Document.xml" gives "Doc_0/", and a root without "/" gives "".
			String basePath = docRoot.substring(0, docRoot.lastIndexOf("/") + 1);

			// 获取CustomTags文件
			String customTags = doc.getCustomTags();
			// Paths without a leading "/" are relative to the Document's directory. Paths with one
			// start at the package root, whose zip entry names carry no leading "/".
			if (!customTags.startsWith("/")) {
				customTags = basePath + customTags;
			} else {
				customTags = customTags.substring(1);
			}
			CustomTags ctags = readXmlFromZip(ofdWriter, CustomTags.class,
					ofdZip, ofdZip.getEntry(customTags));
			List<CustomTags.CustomTag> customTag = ctags.getCustomTag();

			int tagCount = customTag.size();
			// A CustomTags file that lists no tags yields an empty string rather than null.
			if (tagCount <= 0) {
				return "";
			}

			// 读取MetaInfo内容
			CustomTags.CustomTag tag = customTag.get(0);
			// Only the first tag is read, and its FileLoc is resolved by the same rule as the
			// CustomTags path, e.g. "CustomTag/CustomTag.xml" under "Doc_0/" becomes
			// "Doc_0/CustomTag/CustomTag.xml".
			String metaLoc = tag.getFileLoc();
			if (!metaLoc.startsWith("/")) {
				metaLoc = basePath + metaLoc;
			} else {
				metaLoc = metaLoc.substring(1);
			}
			ZipEntry entry = ofdZip.getEntry(metaLoc);
			InputStream in = ofdZip.getInputStream(entry);
			String readText = FileUtils2.readText(in);
			return readText;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing entry, returns the exception's message, which may be
			// null, so callers cannot tell an error from content by type alone.
			return e.getMessage();
		} finally {
			FileUtils2.closeQuietly(ofdZip);
		}
	}

	/**
	 * Parses one zip entry into an object of xmlClass through the static OfdWriter.unmarshal; the
	 * stream is released when readMeta closes the zip.
	 */
	private static <T> T readXmlFromZip(OfdWriter ofdWriter, Class<T> xmlClass,
			ZipFile ofdFile, ZipEntry xml) throws Exception {
		InputStream in = ofdFile.getInputStream(xml);
		T t = OfdWriter.unmarshal(xmlClass, in);
		return t;
	}

	/**
	 * 写MetaInfo信息 <br/>
	 * 
	 * @param ofdFile
	 * @param metaInfo
	 * @return 出错时返回错误信息, 成功返回null
	 */
	public static String writeMeta(File ofdFile, String metaInfo) {
		File workPath = null;
		OfdWriter ofdWriter = new OfdWriter();
		try {
			String userHome = System.getProperty("user.home");

			// A random UUID gives each call its own directory under the user's home .ofd folder,
			// so concurrent writes don't share files; the finally block removes it.
			workPath = new File(userHome, ".ofd/" + UUID.randomUUID().toString());

			// 解ofd文件到临时目录
			FileUtils2.unzip(ofdFile, workPath);

			// 读OFD文件
			OFD ofd = readXmlFile(ofdWriter, OFD.class, new File(workPath,
					"OFD.xml"));
			OFD.DocBody docBody = ofd.getDocBody().get(0);
			String docRoot = docBody.getDocRoot();

			// 存自定义标签
			String basePath = docRoot.substring(0, docRoot.indexOf("/") + 1);
			// basePath above is docRoot up to its first "/", e.g. "Doc_0/". The Document stores
			// only the relative name, which readMeta resolves against the Document's directory.
			String customTags = "CustomTags.xml";

			// 读Document文件
			File docInputFile = resolveInside(workPath, docRoot);
			// docInputFile came through resolveInside, so a DocRoot leading outside the unpacked
			// directory stops the write with an IOException.
			Document doc = readXmlFile(ofdWriter, Document.class, docInputFile);
			doc.setCustomTags(customTags);
			// 写Document文件
			writeXml(ofdWriter, Document.class, doc, docInputFile);

			// 写Meta文件
			CustomTags ctags = new CustomTags();
			// A fresh CustomTags holding one tag replaces whatever tag list the package had, so
			// earlier tags are not carried over.
			CustomTags.CustomTag tag = new CustomTags.CustomTag();
			String metaInfoName = "CustomTag/CustomTag.xml";
			tag.setFileLoc(metaInfoName);
			ctags.getCustomTag().add(tag);

			// 写Meta信息
			File metaOutFile = new File(docInputFile.getParentFile(),
					metaInfoName);
			// The metadata goes into CustomTag/CustomTag.xml in the Document's directory, matching
			// the relative FileLoc set above.
			FileUtils2.writeText(metaOutFile, metaInfo);

			// 写Meta文件
			File customOutFile = resolveInside(workPath, basePath + customTags);
			writeXml(ofdWriter, CustomTags.class, ctags, customOutFile);

			// 生成新的OFD文件
			File outFile = new File(ofdFile.getParentFile(), ofdFile.getName()
					+ ".tmp");

			// Packing to a sibling ".tmp" file leaves the original untouched until the move.
			new OfdPacker(workPath, outFile);

			// 替换原文件
			try {
				// After a successful move the .tmp file no longer exists, so deleteIfExists only
				// removes it when the move failed.
				Files.move(outFile.toPath(), ofdFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(outFile.toPath());
			}
		} catch (Exception e) {
			// Errors come back as the message instead of being thrown, and the original file is
			// unchanged unless the move had already completed.
			return e.getMessage();
		} finally {
			// delete tempdir
			FileUtils2.deleteDir(workPath);
		}

		return null;
	}

	/**
	 * Builds base/path and throws an IOException when its canonical form is not under base's
	 * canonical path plus a separator, so entries like "../x" are rejected.
	 */
	private static File resolveInside(File base, String path)
			throws IOException {
		File target = new File(base, path);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid entry path: " + path);
		}
		return target;
	}

	/**
	 * Marshals through the instance's marshal method and writes the XML text to outFile; xmlClass
	 * only fixes the type parameter.
	 */
	private static <T> void writeXml(OfdWriter ofdWriter, Class<T> xmlClass,
			T xmlObj, File outFile) throws Exception {
		String xml = ofdWriter.marshal(xmlObj);
		FileUtils2.writeText(outFile, xml);
	}

	/**
	 * Same parsing as readXmlFromZip but from a plain file, and the stream is closed in finally
	 * even when parsing throws.
	 */
	private static <T> T readXmlFile(OfdWriter ofdWriter, Class<T> xmlClass,
			File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			T t = OfdWriter.unmarshal(xmlClass, in);
			return t;
		} finally {
			FileUtils2.closeStream(in);
		}
	}
}
