/*
 * Adds path or text-watermark annotations to an existing OFD package from a JSON array of comment
 * records. addCommentsFromJson turns each JSON object into a CommentInfo and hands the list to
 * annotateFile. annotateFile opens the package through OfdReader, loads or creates the document's
 * Annotations index and existing page annotation files, and builds one annotation per comment on
 * its target page. Watermarks come from createWatermark and createText, which share one font
 * resource cached on the instance; other types become a stroked path. After each comment the
 * Document, the index and every page annotation file are rewritten in the reader's temporary
 * directory, and the package is saved once at the end.
 */
package belsarix.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.ofdspec.Annotations;
import org.ofdspec.CTColor;
import org.ofdspec.CTPageArea;
import org.ofdspec.CTPageBlock;
import org.ofdspec.Document;
import org.ofdspec.Page;
import org.ofdspec.PageAnnot;
import org.ofdspec.Pages;
import org.ofdspec.Res;
import org.ofdspec.TextCode;

import belsarix.FileUtils2;

public class OfdAnnotationTool {
	/**
	 * Used only to obtain FontMetrics for measuring watermark text.
	 */
	private final JLabel label = new JLabel();
	/**
	 * Created on the first watermark and reused by later ones within this instance, so one call
	 * adds at most one font resource.
	 */
	private Res.Fonts.Font font;

	public static void main(final String[] args) throws Exception {
        File file = new File("/Users/demo/workspace.babel2/ofd-viewer/public/sample/电子签章系统介绍暨市场推广研讨会的通知1.ofd");
        System.out.println(file.getName());


		// Demo: one watermark (type 4) on the first page, scaled 2.54 vertically, serialized to
		// JSON and then applied to the file.
		final CommentInfo comment = new CommentInfo();
		comment.pageIndex = 0;
		comment.type = 4;
		comment.color = "#E34F51";
		comment.scaleX = 1d;
		comment.scaleY = 2.54d;
		comment.fontSize = 28;
		comment.positionText = "84.54,53.31 阿萨达123jli";
		comment.deltaX = "10 10 10 5.86 5.86 5.86 2.67 2.66";
		comment.rotation = 58.91388201560265D;

		final JSONArray list = new JSONArray();
		list.add(comment);

		final String json = JSON.toJSONString(list);
		addCommentsFromJson(file, json);

	}

	/**
	 * Expects a JSON array. Each element is mapped onto CommentInfo's public fields by name, and
	 * one new tool instance handles the whole list.
	 */
	public static void addCommentsFromJson(final File file, final String json) throws Exception {
		final JSONArray objs = JSON.parseArray(json);

		final List<CommentInfo> li = new ArrayList<OfdAnnotationTool.CommentInfo>();

		for (int i = 0; i < objs.size(); i++) {
			final CommentInfo si = JSON.toJavaObject(objs.getJSONObject(i), CommentInfo.class);
			li.add(si);
		}
		new OfdAnnotationTool().annotateFile(file, li);
	}

	private void annotateFile(final File file, final List<CommentInfo> commentInfo) throws Exception {
		final OfdReader reader = new OfdReader();
		try {
			reader.open(file);
			final Document doc = reader.document;

			// 追加AnnotationsURI，已有的注释索引沿用
			final String docAnnotURI = doc.getAnnotations() == null ? "Annotations.xml" : doc.getAnnotations();
			// Without an Annotations reference, the index starts empty and is written as
			// Annotations.xml under the document base; otherwise the existing index is read and
			// extended.
			final Annotations annotations = doc.getAnnotations() == null ? new Annotations() : reader.readEntry(Annotations.class, reader.docBase + docAnnotURI);
			doc.setAnnotations(docAnnotURI);

			// Fallback boundary 0 0 210 297, used for pages that declare no PhysicalBox.
			final Rectangle docRect = new Rectangle(0, 0, 210, 297);

			final Pages pages = reader.document.getPages();

			final List<Annotations.Page> annoPages = annotations.getPage();
			final List<AnnotPair> pageAnnotInstances = new ArrayList<OfdAnnotationTool.AnnotPair>();
			// Loads each existing page annotation file together with its index entry, so new
			// annots are appended to it rather than replacing it.
			for (final Annotations.Page annoPage : annoPages) {
				pageAnnotInstances.add(new AnnotPair(reader.readEntry(PageAnnot.class, reader.docBase + annoPage.getFileLoc()), annoPage));
			}
			final List<Pages.Page> docPages = pages.getPage();
			// Each page has one Annotations.Page entry and PageAnnot, kept with the annotations it
			// already had. All files are rewritten after every comment; the package is saved once
			// after the last.
			for (int i = 0; i < commentInfo.size(); i++) {
				final CommentInfo info = commentInfo.get(i);
				// 只给出一个方向的缩放时，另一个方向按1
				if (info.scaleX == null && info.scaleY != null) {
					info.scaleX = 1d;
				}
				if (info.scaleY == null && info.scaleX != null) {
					info.scaleY = 1d;
				}
				// pageIndex is zero-based. An index outside the page list throws and ends the run
				// before save is reached.
				final Pages.Page docPage = docPages.get(info.pageIndex);
				final Annotations.Page annoPage = new Annotations.Page();
				final String pageLocation = docPage.getBaseLoc();
				String annoLocation = pageLocation;
				// annotation文件放在页面所在目录
				final int index = pageLocation.lastIndexOf('/');
				if (index != -1) {
					// Keeps the page's directory with its slash: "Pages/Page_0/Content.xml" gives
					// "Pages/Page_0/", so the file becomes "Pages/Page_0/Annotation.xml".
					annoLocation = pageLocation.substring(0, index + 1);
				}
				annoPage.setFileLoc(annoLocation + "Annotation.xml");
				annoPage.setPageID(docPage.getID());
				// 同一页的注释放进同一个PageAnnot
				AnnotPair pair = null;
				// If several pairs match the page ID, the last one wins, since the loop does not
				// break.
				for (final AnnotPair an : pageAnnotInstances) {
					if (an.annotPage.getPageID() == docPage.getID()) {
						pair = an;
					}
				}
				// On the first comment for a page with no annotations, the new index entry is
				// appended and paired with an empty PageAnnot, which later comments on that page
				// then reuse.
				if (pair == null) {
					annoPages.add(annoPage);
					pair = new AnnotPair(new PageAnnot(), annoPage);
					pageAnnotInstances.add(pair);
				}

				final Page page = reader.readEntry(Page.class, reader.docBase + pageLocation);
				final List<PageAnnot.Annot> annots = pair.pageAnnot.getAnnot();
				PageAnnot.Annot annot;
				// Type 4 is a watermark; every other type becomes a Path annotation drawn from
				// positionText.
				if (info.type == 4) {
					annot = createWatermark(docRect, page, info, reader);
				} else {
					final CTPageArea area = page.getArea();
					final String physicalBox = area == null ? null : area.getPhysicalBox();
					Rectangle boxRect = null;
					// parseRect truncates the PhysicalBox values to ints; with no Area or box, the
					// fallback rectangle is used.
					if (physicalBox != null) {
						boxRect = OfdAnnotationTool.parseRect(physicalBox);
					}

					if (boxRect == null) {
						boxRect = docRect;
					}

					// Both the annot and its PathObject take IDs from reader.nextUnitId, whose
					// running maximum is stored into Document.xml below.
					final PageAnnot.Annot annotPath = new PageAnnot.Annot();
					annotPath.setType("Path");
					annotPath.setID(reader.nextUnitId());
					final PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();
					annotPath.setAppearance(appearance);

					// Boundary
					appearance.setBoundary(OfdAnnotationTool.formatRect(boxRect));

					final CTPageBlock.PathObject pathObj = new CTPageBlock.PathObject();
					pathObj.setID(reader.nextUnitId());
					pathObj.setStroke(true);
					pathObj.setFill(false);
					final CTColor colorLine = new CTColor();
					colorLine.setValue(info.color);
					pathObj.setStrokeColor(colorLine);
					// For non-watermark types, positionText is used as-is as abbreviated path
					// data.
					pathObj.setAbbreviatedData(info.positionText);
					pathObj.setBoundary(OfdAnnotationTool.formatRect(boxRect));
					pathObj.setLineWidth(null);
					// set CTM
					if (info.scaleX != null || info.scaleY != null) {
						// After the defaulting above, both scales are set whenever either is, so
						// the unboxing below cannot fail. With scaleX 2 and a box at x 10, dx =
						// -(2-1)*10 = -10.
						int dx = 0;
						int dy = 0;
						if (info.scaleX != 1) {
							dx = (int) (-(info.scaleX - 1) * boxRect.x);
						}
						if (info.rotation != null) {
							dy = (int) (-(info.scaleY - 1) * boxRect.y);
						}
						final double cos = Math.cos(0);
						final double sin = Math.sin(0);
						pathObj.setCTM(cos * info.scaleX + " " + sin + " " + -sin + " " + cos * info.scaleY + " " + dx + " " + dy);
					}

					appearance.getChildren().add(pathObj);
					annot = annotPath;
				}

				annots.add(annot);

				final File fileRoot = reader.tempDir;
				// Document.xml
				reader.document.getCommonData().setMaxUnitID(reader.getMaxUnitId());
				FileUtils2.writeText(OfdAnnotationTool.resolveInside(fileRoot, reader.docBase + "Document.xml"), reader.toXml(doc));
				// PublicRes.xml
				if (info.type == 4) {
					// Rewritten only for watermarks, the one branch that can register a font,
					// through createText.
					FileUtils2.writeText(OfdAnnotationTool.resolveInside(fileRoot, reader.docBase + "PublicRes.xml"), reader.toXml(reader.pubRes));
				}
				// Annotations.xml

				FileUtils2.writeText(OfdAnnotationTool.resolveInside(fileRoot, reader.docBase + docAnnotURI), reader.toXml(annotations));
				// Annotation.xml
				for (final AnnotPair an : pageAnnotInstances) {
					// Every page's annotation file is rewritten, not just the one changed, each
					// resolved inside the temporary root.
					final File annotFile = OfdAnnotationTool.resolveInside(fileRoot, reader.docBase + an.annotPage.getFileLoc());
					FileUtils2.writeText(annotFile, reader.toXml(an.pageAnnot));
				}
			}
			// Saving happens once after all comments; if any comment throws, save is never
			// reached.
			reader.save(file);
		} catch (final Exception e) {
			throw e;
		}

	}

	/**
	 * Expects positionText as "x,y text": "84.54,53.31 Hello" gives x 84, y 53 and the text
	 * "Hello". The text is measured in Arial at fontSize through the label's FontMetrics and
	 * scaled by the factor that createText uses to turn font size into millimetres. The annot's
	 * boundary is the page's box or the fallback. A positionText without a comma or a space makes
	 * the substring calls throw.
	 */
	private PageAnnot.Annot createWatermark(final Rectangle docRect, final Page page, final CommentInfo info, final OfdReader reader) throws Exception {
		final String text = info.positionText.substring(info.positionText.indexOf(" ") + 1);
		final CTPageArea area = page.getArea();
		final String box = area == null ? null : area.getPhysicalBox();
		Rectangle pageRect = null;
		if (box != null) {
			pageRect = OfdAnnotationTool.parseRect(box);
		}

		if (pageRect == null) {
			pageRect = docRect;
		}
		final Font font = new Font("Arial", Font.PLAIN, info.fontSize);
		label.setFont(font);
		final FontMetrics metrics = label.getFontMetrics(font);
		int width = (int) (metrics.stringWidth(text) * 0.352778F);
		final int height = (int) (metrics.getHeight() * 0.352778F);
		final int index = info.positionText.indexOf(",");
		final int x = (int) Float.parseFloat(info.positionText.substring(0, index));
		final int y = (int) Float.parseFloat(info.positionText.substring(index + 1, info.positionText.indexOf(" ")));
		final Rectangle textRect = new Rectangle(x, y, width, height);
		final PageAnnot.Annot annotWatermark = new PageAnnot.Annot();
		annotWatermark.setID(reader.nextUnitId());
		final PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();
		annotWatermark.setAppearance(appearance);
		annotWatermark.setType("Watermark");
		appearance.setBoundary(OfdAnnotationTool.formatRect(pageRect));
		final CTPageBlock.TextObject textObj = createText(info.fontSize, info, textRect, "Arial", text, reader);
		appearance.getChildren().add(textObj);
		return annotWatermark;
	}

	/**
	 * Reads the first four space-separated numbers and truncates each: "0 0 210.5 297.9" gives 0,
	 * 0, 210, 297. Fewer than four values throws.
	 */
	private static Rectangle parseRect(final String box) {
		final String[] v = box.split(" ");
		final Rectangle rect = new Rectangle();
		rect.x = (int) Float.parseFloat(v[0]);
		rect.y = (int) Float.parseFloat(v[1]);
		rect.width = (int) Float.parseFloat(v[2]);
		rect.height = (int) Float.parseFloat(v[3]);

		return rect;
	}

	/**
	 * Builds base/path and throws an IOException unless its canonical path lies under base's
	 * canonical path plus a separator.
	 */
	private static File resolveInside(final File base, final String path) throws IOException {
		final File target = new File(base, path);
		final String basePath = base.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid entry path: " + path);
		}
		return target;
	}

	/**
	 * The inverse of parseRect: "x y width height" with integer values.
	 */
	private static String formatRect(final Rectangle rect) {
		return rect.x + " " + rect.y + " " + rect.width + " " + rect.height;
	}

	/**
	 * Font size becomes millimetres, e.g. 28 gives 9.877784. With scales set, the CTM scales the
	 * text and the box grows to match, truncated to ints: a box 10 high with scaleY 2.54 becomes
	 * 25 high.
	 */
	private CTPageBlock.TextObject createText(final int fontsize, final CommentInfo info, final Rectangle textRect, final String familyName, final String text, final OfdReader reader) throws Exception {

		// 字号转换为毫米
		final float size = fontsize * 0.352778F;

		// Created once per instance and added to the reader's font list; later watermarks only
		// reference its ID.
		if (font == null) {
			font = new Res.Fonts.Font();
			font.setFontName(familyName);
			font.setFamilyName(familyName);
			final long fid = reader.nextUnitId();

			font.setID(fid);

			reader.getFonts().getFont().add(font);
		}

		final CTPageBlock.TextObject obj = new CTPageBlock.TextObject();
		obj.setID(reader.nextUnitId());
		obj.setFont(font.getID());
		obj.setSize(size);
		final CTColor textColor = new CTColor();
		textColor.setValue(info.color);
		obj.setFillColor(textColor);
		obj.setFill(true);
		obj.setStroke(false);

		if (info.scaleX != null || info.scaleY != null) {

			obj.setCTM(info.scaleX + " 0 0 " + info.scaleY + " 0 0");

			textRect.width *= info.scaleX;
			textRect.height *= info.scaleY;

		}

		final TextCode code = new TextCode();
		// The text starts at the box origin, with its y set one font size down.
		code.setX(0d);
		code.setY((double) size);
		code.setValue(text);
		// deltaX is copied as given, with no scaling applied.
		code.setDeltaX(info.deltaX);
		obj.getChildren().add(code);

		obj.setBoundary(OfdAnnotationTool.formatRect(textRect));
		return obj;
	}

	/**
	 * Keeps a page's annotation content together with its index entry, whose FileLoc tells where
	 * that content is written.
	 */
	final static class AnnotPair {
		public AnnotPair(final PageAnnot pageAnnot, final Annotations.Page annotPage) {
			this.pageAnnot = pageAnnot;
			this.annotPage = annotPage;
		}

		PageAnnot pageAnnot;

		Annotations.Page annotPage;
	}

	/**
	 * JSON-bound comment record. type 4 means watermark; positionText is "x,y text" for watermarks
	 * and path data otherwise. fontSize is a primitive, so a missing value becomes 0, while scaleX
	 * and scaleY may stay null.
	 */
	final static class CommentInfo {
		public Integer pageIndex;
		public Integer type;
		public String color;
		public String positionText;
		public Double scaleX;
		public Double scaleY;
		public int fontSize;
		public String deltaX;
		public Double rotation;
	}

}
