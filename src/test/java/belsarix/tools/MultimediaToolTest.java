/*
 * Tests MultimediaTool.writeMediaOfd, which builds an OFD with one page per input file. Audio and
 * video files become MultiMedia resources in DocumentRes.xml, and each page gets one click action
 * that plays its file. The files helper writes small inputs with distinct contents; pages and
 * kinds read the result back through OfdReader; area renders an action region as text. Tests cover
 * resource order and bytes, page box and regions, extension matching, failure to save, and the
 * main method's fixed sample paths.
 */
package belsarix.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdspec.CTAction;
import org.ofdspec.CTRegion;
import org.ofdspec.Line;
import org.ofdspec.Page;
import org.ofdspec.Pages;
import org.ofdspec.Res;

import belsarix.FileUtils2;

class MultimediaToolTest {
    @TempDir
    File dir;

    /**
     * Creates parent folders as needed. Each file's bytes include its name, so copied media can be
     * matched to their sources.
     */
    static List<File> files(File dir, String... names) throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("data of " + name).getBytes());
            files.add(file);
        }
        return files;
    }

    static List<Page> pages(OfdReader reader) throws Exception {
        List<Page> pages = new ArrayList<>();
        for (Pages.Page p : reader.document.getPages().getPage()) {
            // Page locations are relative to the document folder, so docBase is prefixed.
            pages.add(reader.readEntry(Page.class, reader.docBase + p.getBaseLoc()));
        }
        return pages;
    }

    /** What each page's one action plays. */
    static List<String> kinds(File ofd) throws Exception {
        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(ofd);
        // Each page must have exactly one action, even pages whose file is neither sound nor
        // movie; those report "none".
        return pages(reader).stream().map(p -> p.getActions().getAction()).map(a -> {
            assertEquals(1, a.size());
            return a.get(0).getSound() != null ? "Sound" : a.get(0).getMovie() != null ? "Movie" : "none";
        }).collect(Collectors.toList());
    }

    static String area(CTAction action) {
        CTRegion.Area area = action.getRegion().getArea().get(0);
        // Start point, then each segment's Point1 joined by " - ". Every segment is cast to Line,
        // so a region is expected to be straight lines only.
        return area.getStart() + area.getMoveOrLineOrQuadraticBezier().stream()
                .map(l -> " - " + ((Line) l).getPoint1()).collect(Collectors.joining());
    }

    @Test
    void writeMediaOfdGivesEachFileAPageAndAnAction() throws Exception {
        // notes.txt gets a page but no resource, so only two MultiMedia entries appear, in file
        // order.
        List<File> files = files(dir, "round.mp3", "clip.mp4", "notes.txt");
        File ofd = new File(dir, "media.ofd");

        MultimediaTool.writeMediaOfd(files, ofd);

        OfdReader reader = new OfdReader();
        reader.openWithoutUnzip(ofd);
        Res res = reader.readEntry(Res.class, reader.docBase + "DocumentRes.xml");
        List<Res.MultiMedias.MultiMedia> media = ((Res.MultiMedias) res.getChildren().get(0)).getMultiMedia();
        assertEquals(2, media.size());
        try (ZipFile zip = new ZipFile(ofd)) {
            for (int i = 0; i < 2; i++) {
                // Format is the file extension with its dot.
                assertEquals(i == 0 ? "Audio .mp3" : "Video .mp4", media.get(i).getType() + " " + media.get(i).getFormat());
                // Media bytes are stored unchanged under the document's Res folder.
                byte[] data = FileUtils2.readBytes(zip.getInputStream(zip.getEntry(reader.docBase + "Res/" + media.get(i).getMediaFile())));
                assertArrayEquals(Files.readAllBytes(files.get(i).toPath()), data);
            }
        }
        List<Page> pages = pages(reader);
        for (Page page : pages) {
            // Expected sizes are float products, so their string form matches to the last digit.
            assertEquals("0 0 " + 500 * 0.352778F + " " + 600 * 0.352778F, page.getArea().getPhysicalBox());
            assertEquals("CLICK", page.getActions().getAction().get(0).getEvent());
        }
        CTAction sound = pages.get(0).getActions().getAction().get(0);
        assertEquals(media.get(0).getID(), sound.getSound().getResourceID());
        // A closed rectangle from x 200 to 400 and y 0 to 50; the movie region below runs from x
        // 100 to 400 and y 100 to 300.
        assertEquals("200.0 0.0 - 400.0 0.0 - 400.0 50.0 - 200.0 50.0 - 200.0 0.0", area(sound));
        CTAction movie = pages.get(1).getActions().getAction().get(0);
        assertEquals(media.get(1).getID(), movie.getMovie().getResourceID());
        assertEquals("Play", movie.getMovie().getOperator());
        assertEquals("100.0 100.0 - 400.0 100.0 - 400.0 300.0 - 100.0 300.0 - 100.0 100.0", area(movie));
        assertEquals(Arrays.asList("Sound", "Movie", "none"), kinds(ofd));
    }

    @Test
    void extensionListsMatchWholeExtensionsIgnoringCase() throws Exception {
        File ofd = new File(dir, "media.ofd");

        // Matching ignores case (WAV, Mp4) and uses only the whole last extension. "f.a", "g.p4",
        // "h." and "i.mp3.txt" match nothing, while ogg counts as a movie.
        MultimediaTool.writeMediaOfd(files(dir, "a.WAV", "b.Mp4", "c.webm", "d.mid", "e.ogg", "f.a", "g.p4", "h.", "i.mp3.txt"), ofd);

        assertEquals(Arrays.asList("Sound", "Movie", "Movie", "Sound", "Movie", "none", "none", "none", "none"), kinds(ofd));
    }

    @Test
    void writeMediaOfdThrowsWhenTheFileCannotBeSaved() throws Exception {
        // The output path is an existing folder, so saving fails and surfaces as
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> MultimediaTool.writeMediaOfd(files(dir, "round.mp3"), dir));
    }

    @Test
    void mainWritesItsSamplePaths() throws Exception {
        // The sample paths are relative on Linux, to the working folder.
        boolean hadUpper = new File("D:").exists();
        // Records whether each top folder already existed, so cleanup removes only folders this
        // test created.
        boolean hadLower = new File("d:").exists();
        File out = new File("d:/workspace.java/ofd-viewer/public/sample/mediaTest.ofd");
        // The input files main reads from its fixed paths.
        List<File> made = files(new File("D:/new"), "round.mp3", "test2.mp4");
        try {
            // The output's parent folder must exist before main runs.
            out.getParentFile().mkdirs();
            MultimediaTool.main(new String[0]);
            assertEquals(Arrays.asList("Sound", "Movie"), kinds(out));
        } finally {
            // The output is deleted along with the inputs, and the top folders only if they were
            // new.
            made.add(out);
            made.forEach(File::delete);
            if (!hadUpper) {
                FileUtils.deleteQuietly(new File("D:"));
            }
            if (!hadLower) {
                FileUtils.deleteQuietly(new File("d:"));
            }
        }
    }
}
