/*
 * For each path argument, loads the PDF and renders every page, in index order, into a fresh
 * PageData handed to one shared OfdWriter. Outlines are added after all pages, and then the result
 * is saved beside the input. The engine is disposed in a finally block before the document closes.
 * An exception on one file ends the loop, so later arguments are not converted.
 */
package belsarix;

import java.io.File;

import ofd.layout.PageContent;

import org.apache.pdfbox.pdmodel.PDDocument;

import belsarix.tools.OutlineConverter;

/**
 * PDF 转 OFD：逐页收集内容并写出，书签转为大纲。每个 a.pdf 在旁边生成 a.pdf.ofd。
 */
public final class PdfToOfd {

    public static void main(String[] args) throws Exception {
        for (String path : args) {
            File file = new File(path);
            try (PDDocument pdDocument = PDDocument.load(file)) {
                OfdWriter ofdWriter = new OfdWriter();
                OfdRenderEngine engine = new OfdRenderEngine(pdDocument, ofdWriter);
                try {
                    for (int i = 0; i < pdDocument.getNumberOfPages(); i++) {
                        PageContent.PageData wpage = new PageContent.PageData();
                        engine.renderOfdPage(i, wpage);
                        ofdWriter.drawPage(wpage);
                    }
                    OutlineConverter.convertOutlines(pdDocument, ofdWriter);
                    ofdWriter.save(new File(path + ".ofd"), null);
                } finally {
                    engine.dispose();
                }
            }
        }
    }
}
