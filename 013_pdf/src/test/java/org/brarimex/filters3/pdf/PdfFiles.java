package org.brarimex.filters3.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/** Test data: PDFs written with PDFBox, Word text read back with POI. */
public final class PdfFiles {

    private PdfFiles() {
    }

    /**
     * A PDF with one page per entry; each page holds lines, an empty line string starting a new paragraph further
     * down the page.
     */
    public static File pdf(Path dir, String name, String[]... pages) throws IOException {
        File file = dir.resolve(name).toFile();
        try (PDDocument document = new PDDocument()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // The font is set inside each page's own content stream, because PDFBox
                    // refuses showText until setFont has been called on that stream.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    // Text starts 72 points from the left and 700 from the bottom, so the first
                    // line, one 14-point step down, sits at 686.
                    content.newLineAtOffset(72, 700);
                    for (String line : lines) {
                        if (line.isEmpty()) {
                            // An empty string moves down 46 points without drawing. That is wider
                            // than the 14-point line step, so the gap reads as a new paragraph.
                            content.newLineAtOffset(0, -46);
                        } else {
                            // Offsets are relative to the previous line start, so each move has to
                            // come before its showText.
                            content.newLineAtOffset(0, -14);
                            content.showText(line);
                        }
                    }
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** The paragraphs of a Word 2007 file, as text. */
    public static List<String> texts(File docx) throws IOException {
        List<String> texts = new ArrayList<String>();
        try (XWPFDocument document = new XWPFDocument(new java.io.FileInputStream(docx))) {
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                texts.add(paragraph.getText());
            }
        }
        return texts;
    }
}
