package belsarix.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import belsarix.PdfToOfd;
import belsarix.SamplePdf;

/** OFD files and working-folder helpers for the tool tests. */
final class ToolFiles {
    /** SamplePdf through PdfToOfd: Doc_1, pages with IDs 2 and 18, MaxUnitID 20, DocInfo with a DocID only. */
    static File converted(File dir) throws Exception {
        File pdf = SamplePdf.write(new File(dir, "s.pdf"), 0);
        PdfToOfd.main(new String[] {pdf.getPath()});
        return new File(pdf.getPath() + ".ofd");
    }

    /** Doc_0 with one page (ID 1) without Area in a 100 x 50 document, MaxUnitID 10, no fonts. */
    static File handMade(File dir, String docInfo) throws Exception {
        File file = new File(dir, "hand.ofd");
        String ns = "<?xml version=\"1.0\"?><ofd:%s xmlns:ofd=\"http://www.ofdspec.org/2016\"";
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            put(z, "OFD.xml", String.format(ns, "OFD") + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody>" + docInfo
                    + "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
            put(z, "Doc_0/Document.xml", String.format(ns, "Document") + "><ofd:CommonData><ofd:MaxUnitID>10</ofd:MaxUnitID>"
                    + "<ofd:PageArea><ofd:PhysicalBox>0 0 100 50</ofd:PhysicalBox></ofd:PageArea><ofd:PublicRes>PublicRes.xml</ofd:PublicRes>"
                    + "</ofd:CommonData><ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages></ofd:Document>");
            put(z, "Doc_0/PublicRes.xml", String.format(ns, "Res") + " BaseLoc=\"Res\"/>");
            put(z, "Doc_0/Pages/Page_0/Content.xml", String.format(ns, "Page") + "><ofd:Content><ofd:Layer/></ofd:Content></ofd:Page>");
        }
        return file;
    }

    private static void put(ZipOutputStream z, String name, String xml) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(xml.getBytes("UTF-8"));
    }

    static <T> T read(File ofd, String entry) throws Exception {
        try (ZipFile zip = new ZipFile(ofd)) {
            ZipEntry e = zip.getEntry(entry);
            return e == null ? null : OfdReader.parseXml(zip.getInputStream(e));
        }
    }

    /** Copies source to a path relative to the working folder, where the mains' sample paths point. */
    static void inWorkDir(String path, File source) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.copy(source.toPath(), new File(path).toPath());
    }

    /** Deletes the given working-folder files and the folders they leave empty. */
    static void removeFromWorkDir(String... paths) {
        for (String path : paths) {
            for (File f = new File(path); f != null && f.delete(); f = f.getParentFile()) {
            }
        }
    }
}
