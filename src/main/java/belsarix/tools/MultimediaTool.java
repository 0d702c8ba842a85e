/*
 * Builds a new OFD in which each audio or video file gets its own 500 by 600 page with a click
 * action that plays it. Every media file is copied into the writer's temporary resource directory
 * and registered as a MultiMedia entry in the document's shared resources. The page action refers
 * to that entry by a fresh ID. The file extension decides between audio and video and sets the
 * clickable rectangle. Per-file failures are logged and skipped, and the writer saves everything
 * once at the end.
 */
package belsarix.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofdspec.CTAction;
import org.ofdspec.CTRegion;
import org.ofdspec.Line;
import org.ofdspec.Movie;
import org.ofdspec.Page;
import org.ofdspec.Res;
import org.ofdspec.Sound;

import belsarix.OfdWriter;

/**
 * 多媒体OFD生成 <br/>
 */
public class MultimediaTool {

	private static final Log log = LogFactory.getLog(MergeImages.class);

	/**
	 * 测试多媒体OFD <br/>
	 */
	public static void main(String[] args) {
		// Demo input: one audio file and one video file, written to a fixed output path.
		List<File> files = new ArrayList<File>();
		files.add(new File("D:/new/round.mp3"));
		files.add(new File("D:/new/test2.mp4"));
		File out = new File("d:/workspace.java/ofd-viewer/public/sample/mediaTest.ofd");

		writeMediaOfd(files, out);
	}

	/**
	 * 把音频、视频文件生成OFD <br/>
	 * 
	 * @param mediaList
	 * @param outFile
	 */
	public static void writeMediaOfd(List<File> mediaList, File outFile) {
		OfdWriter writer = new OfdWriter();

		// 在公共资源里建一个多媒体公共资源
		Res res = writer.getDocumentRes();
		// One MultiMedias container collects the entries of all files; it joins the resources
		// before the loop, so each iteration only appends to it.
		Res.MultiMedias multiMedias = new Res.MultiMedias();
		res.getChildren().add(multiMedias);

		// 循环建多页面
		for (File mediaFile : mediaList) {
			// A failure in any step below is logged and the loop moves on; a page already added by
			// addPage stays in the document without this file's action.
			try {
				// 每个视频或音频建一个新页面，页面尺寸 500X600
				Page page = writer.addPage(500, 600);

				// 给页面指定操作 播放
				Page.Actions actions = page.getActions();
				// A page may start without an Actions list, so one is created on first use.
				if (actions == null) {
					actions = new Page.Actions();
					page.setActions(actions);
				}

				// The region gets its only Area now, and addRectArea fills it later according to
				// the media type.
				CTAction action = new CTAction();
				action.setEvent("CLICK");
				CTRegion actRegion = new CTRegion();
				CTRegion.Area area = new CTRegion.Area();
				actRegion.getArea().add(area);
				action.setRegion(actRegion);

				String name = mediaFile.getName();
				// Takes everything after the last dot: "Song.MP3" gives "MP3", which matches after
				// lowercasing, while the Format below keeps ".MP3".
				String ext = name
						.substring(name.lastIndexOf(".") + 1);
				// The extension must equal an entry of the list, ignoring case. A name without
				// a dot uses the whole name, and the audio list wins for "mid". A file matching
				// neither list still gets an action, with no media and an empty area.
				if (Arrays.asList("mp3,wav,mid,flac,cd,aac,m4a,mka".split(","))
						.contains(ext.toLowerCase())) {
					// 声音
					// 指定多媒体资源id
					long resourceID = writer.nextId();

					String mediaFileName = mediaFile.getName();
					File mediaTempTarget = new File(writer.tempDir,
							writer.getDocResDir() + "/" + mediaFileName);
					mediaTempTarget.getParentFile().mkdirs();
					copyFile(mediaFile, mediaTempTarget);

					// 多媒体加入公共资源
					Res.MultiMedias.MultiMedia multimedia = new Res.MultiMedias.MultiMedia();
					multimedia.setID(resourceID);
					multimedia.setType("Audio");
					multimedia.setFormat("." + ext);
					multimedia.setMediaFile(mediaFileName);
					multiMedias.getMultiMedia().add(multimedia);

					// 指向多媒体资源
					Sound sound = new Sound();
					sound.setResourceID(resourceID);
					sound.setRepeat(false);
					sound.setVolume(100); // 音量
					sound.setSynchronous(false);
					action.setSound(sound);

					// Audio pages get a 200 wide, 50 high strip from (200,0) to (400,50).
					addRectArea(200f, 0f, 400f, 50f, area);

				} else if (Arrays.asList("mp4,avi,wmv,avs,rmvb,mid,flv,mkv,webm,ogg"
						.split(",")).contains(ext.toLowerCase())) {
					// 影像
					// 指定多媒体资源id
					long resourceID = writer.nextId();

					String mediaFileName = mediaFile.getName();
					File mediaTempTarget = new File(writer.tempDir,
							writer.getDocResDir() + "/" + mediaFileName);
					mediaTempTarget.getParentFile().mkdirs();
					copyFile(mediaFile, mediaTempTarget);

					// 多媒体加入公共资源
					Res.MultiMedias.MultiMedia multimedia = new Res.MultiMedias.MultiMedia();
					multimedia.setID(resourceID);
					multimedia.setType("Video");
					multimedia.setFormat("." + ext);
					multimedia.setMediaFile(mediaFileName);
					multiMedias.getMultiMedia().add(multimedia);

					// 指向多媒体资源
					Movie movie = new Movie();
					movie.setResourceID(resourceID);
					movie.setOperator("Play");
					action.setMovie(movie);

					// Video pages get a 300 by 200 rectangle from (100,100) to (400,300).
					addRectArea(100f, 100f, 400f, 300f, area);
				}

				// 页面指向视频 或 音频
				actions.getAction().add(action);
			} catch (Exception e) {
				log.error("", e);
			}
		}
		try {
			// 生成OFD文件
			writer.save(outFile, null);
		} catch (Exception e) {
			// Save errors are wrapped and thrown unchecked, unlike per-file errors, which are only
			// logged.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Streams src into target 4096 bytes at a time; target is created or truncated, and both
	 * streams close even if a read or write throws.
	 */
	private static void copyFile(File src, File target) throws Exception {
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(target)) {
			byte[] b = new byte[4096];
			int i = 0;
			while ((i = in.read(b)) != -1) {
				out.write(b, 0, i);
			}
		}
	}

	// 在page上标记area区域
	private static void addRectArea(Float x1, Float y1, Float x2, Float y2,
			CTRegion.Area area) {
		// Traces a closed rectangle: Start at (x1,y1), then lines to (x2,y1), (x2,y2), (x1,y2) and
		// back to the start. Floats print with a decimal, so (200,0) becomes Start "200.0 0.0".
		List<Object> pathlist = area.getMoveOrLineOrQuadraticBezier();
		area.setStart(x1 + " " + y1);
		Line l1 = new Line();
		l1.setPoint1(x2 + " " + y1);
		pathlist.add(l1);
		Line l2 = new Line();
		l2.setPoint1(x2 + " " + y2);
		pathlist.add(l2);
		Line l3 = new Line();
		l3.setPoint1(x1 + " " + y2);
		pathlist.add(l3);
		Line l4 = new Line();
		l4.setPoint1(x1 + " " + y1);
		pathlist.add(l4);
	}
}
