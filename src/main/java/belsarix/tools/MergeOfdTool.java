/*
 * Merges the pages of several OFD packages into the first one. The first file is opened with
 * OfdReader and prepared so that it has a public resource, a document resource and a multimedia
 * list; `maxId` starts at that document's highest unit ID. Each further package is then read entry
 * by entry from its zip. Its fonts and media are copied under fresh IDs first, and `fontIdMap` and
 * `mediaIdMap` record each old ID against its new one. Its pages are remapped through those maps,
 * and annotations are then retargeted through `pageIdMap`, so this order must be kept. All output
 * goes into the reader's temp folder, and the document is saved at the end.
 */
package belsarix.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.ofdspec.Annotations;
import org.ofdspec.CTPageBlock;
import org.ofdspec.CustomTags;
import org.ofdspec.Document;
import org.ofdspec.OFD;
import org.ofdspec.Page;
import org.ofdspec.PageAnnot;
import org.ofdspec.Pages;
import org.ofdspec.Res;

import belsarix.FileUtils2;

public class MergeOfdTool {   
	public static void main(String args[]) throws Exception {
		List<File> inputFiles = new ArrayList<>();
		inputFiles.add(new File("d:/new/办公室安全画报.pdf.ofd"));
		inputFiles.add(new File("d:/new/pdftest.pdf.ofd"));
		
		final File outputFile = new File("d:/new/new.ofd");

        new MergeOfdTool().mergeFiles(inputFiles, outputFile);
	}

	/**
	 * Source font ID to merged font ID, rebuilt for each merged package; `remapIds` reads it for
	 * text objects.
	 */
	private Map<Long, Long> fontIdMap;
	/**
	 * Source media ID to merged media ID, rebuilt for each package; `remapIds` reads it for image
	 * objects.
	 */
	private Map<Long, Long> mediaIdMap;
	/**
	 * Source page ID to merged page ID for the current package, used to retarget annotation pages.
	 */
	private Map<Long, Long> pageIdMap;
	/**
	 * Highest unit ID handed out so far; it is written back as MaxUnitID after each package so IDs
	 * in the merged document never repeat.
	 */
	private long maxId;
	
	/**
	 * The first file is the base and receives everything; the others are merged in list order, and
	 * an empty list fails on `get(0)`.
	 */
	private void mergeFiles(List<File> inputFiles, File outputFile) throws Exception {
		OfdReader reader = new OfdReader();
        reader.open(inputFiles.get(0));
        reader.getFonts();
        // `mergeDocument` writes the merged public resource to `getPublicRes().get(0)`, so an
        // entry must exist before any package is merged.
        if (reader.document.getCommonData().getPublicRes().isEmpty()) {
        	reader.document.getCommonData().getPublicRes().add("PublicRes.xml");
        }
	    {
	    	// Builds the document-resource side only once: it loads the first DocumentRes of the
	    	// base, or creates one with base folder "Res" and registers it, then ensures it has a
	    	// MultiMedias list to receive copied media.
	    	if (reader.multiMedias == null) {
	    		List<String> list = reader.document.getCommonData().getDocumentRes();

	    		if (list != null && list.size() > 0) {
	    			reader.extraRes = reader.readEntry(Res.class, reader.docBase + list.get(0));
	    		}
	    		if (reader.extraRes == null) {
	    			reader.extraRes = new Res();
	    			reader.extraRes.setBaseLoc("Res");
	    			reader.document.getCommonData().getDocumentRes().add("DocumentRes.xml");
	    		}

	    		for (Object o : reader.extraRes.getChildren()) {
	    			if (o instanceof Res.MultiMedias) {
	    				reader.multiMedias = (Res.MultiMedias)o;
	    				break;
	    			}
	    		}
	    		// No MultiMedias child was found, so an empty one is attached; copied media are
	    		// added to it later.
	    		if (reader.multiMedias == null) {
	    			reader.multiMedias = new Res.MultiMedias();
	    			reader.extraRes.getChildren().add(reader.multiMedias);
	    		}
	    	}
		}	
	    // New IDs continue above the base document's highest, so copied objects cannot clash with
	    // existing ones.
	    this.maxId = reader.getMaxUnitId();
		for (int counter = 1; counter < inputFiles.size(); counter++) {
			File inputFile = inputFiles.get(counter);
			try (ZipFile zipfile = new ZipFile(inputFile)) {
				mergeDocument(reader, zipfile);
			}
		}
        reader.save(outputFile);
	}
	
	/**
	 * Copies one source package into the reader's document; only the first DocBody of the source
	 * is read.
	 */
	private void mergeDocument(OfdReader reader, ZipFile zipSrc) throws Exception {
		File tempDir = reader.tempDir;
		OFD ofd = OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry("OFD.xml")));
		OFD.DocBody docBody = ofd.getDocBody().get(0);
		Document document = OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(docBody.getDocRoot())));
		Pages pages = document.getPages();
		List<Pages.Page> list = pages.getPage();

		// Keeps the folder part of the document root, including the slash: "Doc_0/Document.xml"
		// gives "Doc_0/", which prefixes every relative location in the source.
		String ofdRootPath = docBody.getDocRoot();
		int pos = ofdRootPath.lastIndexOf('/');
		if (pos != -1) {
			ofdRootPath = ofdRootPath.substring(0, pos+1);
		}

		Res.Fonts fonts = reader.getFonts();

		// With no PublicRes the source gets an empty Res, so the font loop below copies nothing
		// and `fontIdMap` stays empty.
		String pubResLoc = document.getCommonData().getPublicRes().isEmpty() ? null : ofdRootPath + document.getCommonData().getPublicRes().get(0);

		Res res = pubResLoc == null ? new Res() : OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(pubResLoc)));
		Res.Fonts srcFonts = new Res.Fonts();
		// The loop does not break, so if several Fonts children exist the last one is used.
		for (Object o : res.getChildren()) {
			if (o instanceof Res.Fonts) {
				srcFonts = (Res.Fonts)o;
			}
		}
		List<Res.Fonts.Font> fontList = srcFonts.getFont();
		this.fontIdMap = new HashMap<>();
		// Each font gets the next ID. With `maxId` at 40 and a font with ID 3, the map gets 3 to
		// 41 and the font becomes 41. A font with a file is also renamed "font_41" plus the
		// extension FileUtils2 returns and copied into the base's public resource folder.
		for (Iterator<Res.Fonts.Font> iterator = fontList.iterator(); iterator.hasNext();) {
			Res.Fonts.Font font = iterator.next();
			if (font.getFontFile() == null) {
				this.fontIdMap.put(font.getID(), nextId());
				// `nextId()` has just raised `maxId`, so the font's new ID equals the value stored
				// in the map.
				font.setID(this.maxId);
				fonts.getFont().add(font);
				continue;
			}

			// Source font files are located under the source resource's BaseLoc, relative to the
			// document folder.
			String fontLoc = ofdRootPath + res.getBaseLoc() + "/" + font.getFontFile();
			InputStream in = zipSrc.getInputStream(zipSrc.getEntry(fontLoc));
			this.fontIdMap.put(font.getID(), nextId());
			font.setID(this.maxId);
			String orgFileName = font.getFontFile();
			String extName = FileUtils2.getExtension(orgFileName);
			String newFileName = "font_" + this.maxId + extName;
			font.setFontFile(newFileName);

			fonts.getFont().add(font);
			// Target path lies under the base document's public resource BaseLoc, where the
			// renamed FontFile will be looked up.
			File file = new File(tempDir, reader.docBase + reader.pubRes.getBaseLoc() + "/" + newFileName);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buff = new byte[1024];
			int len = -1;
			while ((len = in.read(buff)) != -1) {
				fos.write(buff, 0, len);
			}
			in.close();
			fos.flush();
			fos.close();
		}

		// Rewrites the merged public resource XML after every package, at the base document's
		// first PublicRes location.
		File pubResFile = new File(tempDir, reader.docBase + reader.document.getCommonData().getPublicRes().get(0));
		FileUtils2.writeFile(pubResFile, reader.toXml(reader.pubRes));

		Res.MultiMedias mulMedias = reader.multiMedias;
		
		String resLoc = document.getCommonData().getDocumentRes().isEmpty() ? null : ofdRootPath + document.getCommonData().getDocumentRes().get(0);

		res = resLoc == null ? new Res() : OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(resLoc)));

		this.mediaIdMap = new HashMap<>();
		// A source with no document resources leaves `mediaIdMap` empty, so image objects keep
		// their original resource IDs.
		if (res.getChildren().size() != 0) {
			Res.MultiMedias srcMedias = new Res.MultiMedias();
			for (Object o : res.getChildren()) {
				if (o instanceof Res.MultiMedias) {
					srcMedias = (Res.MultiMedias)o;
				}
			}
			List<Res.MultiMedias.MultiMedia> multiMediaList = srcMedias.getMultiMedia();

			// Same scheme as fonts, but the new file name is just the new ID plus extension,
			// stored under the base's document resource folder.
			for (Res.MultiMedias.MultiMedia media : multiMediaList) {
				String mediaLoc = ofdRootPath + res.getBaseLoc() + "/" + media.getMediaFile();
				InputStream in = zipSrc.getInputStream(zipSrc.getEntry(mediaLoc));

				this.mediaIdMap.put(media.getID(), nextId());
				media.setID(this.maxId);
				String orgFileName = media.getMediaFile();
				String extName = FileUtils2.getExtension(orgFileName);
				String newFileName = "" + this.maxId + extName;
				media.setMediaFile(newFileName);

				mulMedias.getMultiMedia().add(media);
				File file = new File(tempDir, reader.docBase + reader.extraRes.getBaseLoc() + "/" + newFileName);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buff = new byte[1024];
				int len = -1;
				while ((len = in.read(buff)) != -1) {
					fos.write(buff, 0, len);
				}
				in.close();
				fos.flush();
				fos.close();
			}
		}

		File docResFile = new File(tempDir, reader.docBase + reader.document.getCommonData().getDocumentRes().get(0));
		FileUtils2.writeFile(docResFile, reader.toXml(reader.extraRes));

		this.pageIdMap = new HashMap<>();
		// Each page gets the next ID, for example 58, is recorded in `pageIdMap` and moves to
		// "Pages/Page_58/Content.xml"; it is then appended to the base page list.
		for (Pages.Page page : list) {
			String pageLoc = page.getBaseLoc();
			pageLoc = ofdRootPath + pageLoc;
			
			Page pageContent = OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(pageLoc)));
			long oldPageId = page.getID();
			page.setID(nextId());
			this.pageIdMap.put(oldPageId, this.maxId);
			page.setBaseLoc("Pages/Page_" + this.maxId + "/Content.xml");
			reader.document.getPages().getPage().add(page);
			
			// Remapping relies on the font and media maps built above, so it must stay after
			// resource copying.
			for (Page.Content.Layer layer : pageContent.getContent().getLayer()) {
				List<?> children = layer.getChildren();
				for (Iterator<?> iterator1 = children.iterator(); iterator1.hasNext();) {
					Object object = iterator1.next();
					remapIds(object);
				}
			}
			FileUtils2.writeFile(new File(tempDir + "/" + reader.docBase + page.getBaseLoc()), reader.toXml(pageContent));
		}

		// Copies each source tag file to "Tags/Tag_<id>" with its extension, then prepends the
		// base's existing tags and writes the combined list as CustomTags.xml. The old location is
		// read before `setCustomTags` replaces it.
		if (document.getCustomTags() != null) {
			String location = document.getCustomTags();
			String mainTagsLoc = reader.document.getCustomTags();
			reader.document.setCustomTags("CustomTags.xml");
			String cusLoc = ofdRootPath + location;

			CustomTags custom = OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(cusLoc)));

			List<CustomTags.CustomTag> customTags = custom.getCustomTag();
			for (Iterator<CustomTags.CustomTag> iterator = customTags.iterator(); iterator.hasNext();) {
				CustomTags.CustomTag customTag = iterator.next();
				
				String cusfileLoc = customTag.getFileLoc();
				cusfileLoc = ofdRootPath + cusfileLoc;
				customTag.setFileLoc("Tags/Tag_" + nextId() + FileUtils2.getExtension(cusfileLoc));
				FileUtils2.writeBytes(new File(tempDir, reader.docBase + customTag.getFileLoc()), FileUtils2.readBytes(zipSrc.getInputStream(zipSrc.getEntry(cusfileLoc))));
			}
			if (mainTagsLoc != null) {
				try (InputStream in = new FileInputStream(new File(tempDir, reader.docBase + mainTagsLoc))) {
					// Base tags come first, ahead of the copied ones.
					customTags.addAll(0, ((CustomTags)OfdReader.parseXml(in)).getCustomTag());
				}
			}
			FileUtils2.writeFile(new File(tempDir, reader.docBase + "CustomTags.xml"), reader.toXml(custom));
		}

		// Every annotated page must be in the copied page list. Otherwise `pageIdMap.get` returns
		// null and unboxing it throws NullPointerException.
		if (document.getAnnotations() != null) {
			String annotLoc = document.getAnnotations();
			String mainAnnotLoc = reader.document.getAnnotations();
			reader.document.setAnnotations("Annotations.xml");
			String dot = ofdRootPath + annotLoc;
			Annotations annotations = OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(dot)));
			List<Annotations.Page> pageAnnots = annotations.getPage();
			for (Iterator<Annotations.Page> iterator = pageAnnots.iterator(); iterator.hasNext();) {
				Annotations.Page page = iterator.next();
				long newPageId = this.pageIdMap.get(Long.valueOf(page.getPageID())).longValue();
				page.setPageID(newPageId);

				String fileLoc = page.getFileLoc();
				fileLoc = ofdRootPath + fileLoc;
				PageAnnot pageAnnot = OfdReader.parseXml(zipSrc.getInputStream(zipSrc.getEntry(fileLoc)));
				
				List<PageAnnot.Annot> annots = pageAnnot.getAnnot();
				for (Iterator<PageAnnot.Annot> iterator1 = annots.iterator(); iterator1.hasNext();) {
					PageAnnot.Annot annot = iterator1.next();

					// The appearance, its page objects and the annotation itself all take fresh
					// IDs; fonts and media in the appearance go through the same maps as page
					// content.
					annot.getAppearance().setID(nextId());
					for (Object child : annot.getAppearance().getChildren()) {
						remapIds(child);
					}
					annot.setID(nextId());
				}
				// The annotation file is stored in the folder of its page's content, named after
				// the new page ID.
				page.setFileLoc("Pages/Page_" + newPageId + "/" + "Annotation.xml");
				FileUtils2.writeFile(new File(tempDir + "/" + reader.docBase + page.getFileLoc()), reader.toXml(pageAnnot));
			}
			// Existing base annotations are read back from the temp folder and placed before the
			// copied ones.
			if (mainAnnotLoc != null) {
				try (InputStream in = new FileInputStream(new File(tempDir, reader.docBase + mainAnnotLoc))) {
					pageAnnots.addAll(0, ((Annotations)OfdReader.parseXml(in)).getPage());
				}
			}
			FileUtils2.writeFile(new File(tempDir + "/" + reader.docBase + "Annotations.xml"), reader.toXml(annotations));
		}
		
		// Storing the new maximum keeps the next merge, or a later edit, from reusing IDs.
		reader.document.getCommonData().setMaxUnitID(this.maxId);
		FileUtils2.writeFile(new File(tempDir + "/" + reader.docBase + "Document.xml"), reader.toXml(reader.document));
	}

	/**
	 * Gives an image, text, path or block object a new ID and retargets its reference: image
	 * resource IDs through `mediaIdMap`, text fonts through `fontIdMap`. References with no
	 * mapping are left as they are, blocks recurse into their children, and any other object type
	 * is untouched.
	 */
	private void remapIds(Object object) {
		if (object instanceof CTPageBlock.ImageObject) {
			CTPageBlock.ImageObject imgObject = (CTPageBlock.ImageObject)object;
			imgObject.setID(nextId());
			if (this.mediaIdMap.get(imgObject.getResourceID()) == null) {
				return;
			}
			long resourceID = this.mediaIdMap.get(Long.valueOf(imgObject.getResourceID())).longValue();
			imgObject.setResourceID(resourceID);
		} else if (object instanceof CTPageBlock.TextObject) {
			CTPageBlock.TextObject txtObject = (CTPageBlock.TextObject)object;
			txtObject.setID(nextId());
			if (this.fontIdMap.get(txtObject.getFont()) == null) {
				return;
			}
			long fontId = this.fontIdMap.get(txtObject.getFont()).longValue();
			txtObject.setFont(fontId);
		} else if (object instanceof CTPageBlock.PathObject) {
			CTPageBlock.PathObject pathObject = (CTPageBlock.PathObject)object;
			pathObject.setID(nextId());
		} else if (object instanceof CTPageBlock.PageBlock) {
			CTPageBlock.PageBlock pageBlock = (CTPageBlock.PageBlock)object;
			pageBlock.setID(nextId());
			List<?> list = pageBlock.getChildren();
			for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
				Object child = iterator.next();
				remapIds(child);
			} 
		} 
	}
	/**
	 * Pre-increments, so after the call `maxId` equals the returned value; callers that use
	 * `this.maxId` right after `nextId()` depend on this.
	 */
	private long nextId() {
		return ++this.maxId;
	}	
}
