package org.brarimex.filters3.msoffice;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.powerpoint.PresentationAligner;
import org.brarimex.filters3.msoffice.powerpoint.PresentationWriter;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormatHelper;
import org.brarimex.filters3.msoffice.pptx.PptxPresentationWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

import com.aspose.slides.Presentation;

/** Small presentations for the tests, and the convert/merge steps that follow the licence call. */
public final class PowerPointFiles {

    /** The TXLF sources of {@link #pptx} with the default options, in order. */
    public static final List<String> DECK_SOURCES = List.of(
            "Welcome to the show",
            "The cat is <bx id=\"1\" rid=\"1\" ctype=\"bold\"/>very<ex id=\"2\" rid=\"1\" ctype=\"bold\"/> happy.",
            "Visit <bpt id=\"1\" rid=\"1\" ctype=\"x-powerpointLink\">&lt;powerpointLink link=\"http://example.com/\" actionType=\"1\""
                    + " toolTip=\"http://example.com/\"&gt;</bpt>our site<ept id=\"2\" rid=\"1\" ctype=\"x-powerpointLink\">"
                    + "&lt;/powerpointLink&gt;</ept>.",
            "Speaker notes here.",
            "Second slide",
            "A text box.",
            "Cell one",
            "Cell two");

    /**
     * The keys are text pieces between tags, not whole sources, and leading or trailing spaces are
     * part of the key. "Cell two" has no key on purpose, so one cell stays untranslated.
     */
    public static final Map<String, String> FRENCH = Map.of(
            "Welcome to the show", "Bienvenue au spectacle",
            "The cat is ", "Le chat est ",
            "very", "très",
            " happy.", " content.",
            "Visit ", "Visitez ",
            "our site", "notre site",
            "Speaker notes here.", "Notes de l'orateur.",
            "Second slide", "Deuxième diapositive",
            "A text box.", "Une zone de texte.",
            "Cell one", "Cellule un");

    /** What {@link #texts} shows of {@link #pptx} merged with {@link #FRENCH}. */
    public static final List<String> FRENCH_DECK = List.of("Bienvenue au spectacle", "Le chat est **très** content.",
            "Visitez [notre site](http://example.com/).", "Notes de l'orateur.", "Deuxième diapositive",
            "Une zone de texte.", "Cellule un", "Cell two");

    /**
     * Non-greedy and DOTALL, so each match stops at the first </source>, even across line breaks.
     */
    private static final Pattern SOURCE = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL);
    /**
     * Escaped tag text inside bpt/ept contains no '<', so it also matches as a piece. No key names
     * it, so it stays as it is.
     */
    private static final Pattern TEXT = Pattern.compile(">([^<]+)<");

    private PowerPointFiles() {
    }

    /**
     * Two slides: a title and a body (a bold word, a hyperlink) with notes, then a title, a text box holding alt
     * text and a 1x2 table. The document title is set.
     */
    public static File pptx(Path dir, String name) throws IOException {
        try (XMLSlideShow ppt = new XMLSlideShow()) {
            ppt.getProperties().getCoreProperties().setTitle("Deck title");
            XSLFSlideMaster master = ppt.getSlideMasters().get(0);
            // This layout gives placeholder 0 as the title and 1 as the body.
            XSLFSlide s1 = ppt.createSlide(master.getLayout(SlideLayout.TITLE_AND_CONTENT));
            s1.getPlaceholder(0).setText("Welcome to the show");
            XSLFTextShape body = s1.getPlaceholder(1);
            // Clears the layout's default text so the body holds only the two paragraphs added
            // below.
            body.clearText();
            XSLFTextParagraph p = body.addNewTextParagraph();
            p.addNewTextRun().setText("The cat is ");
            XSLFTextRun bold = p.addNewTextRun();
            bold.setText("very");
            bold.setBold(true);
            p.addNewTextRun().setText(" happy.");
            p = body.addNewTextParagraph();
            p.addNewTextRun().setText("Visit ");
            XSLFTextRun link = p.addNewTextRun();
            link.setText("our site");
            link.createHyperlink().setAddress("http://example.com/");
            p.addNewTextRun().setText(".");
            // Creates the notes slide for s1 from the notes master, with its placeholders.
            XSLFNotes notes = ppt.getNotesSlide(s1);
            for (XSLFShape shape : notes.getPlaceholders()) {
                if (shape instanceof XSLFTextShape) {
                    XSLFTextShape text = (XSLFTextShape) shape;
                    // the body gets the notes; the date of the notes template is cleared
                    if (text.getTextType() == Placeholder.BODY) {
                        text.setText("Speaker notes here.");
                    } else if (text.getTextType() == Placeholder.DATETIME) {
                        text.clearText();
                    }
                }
            }
            XSLFSlide s2 = ppt.createSlide(master.getLayout(SlideLayout.TITLE_ONLY));
            s2.getPlaceholder(0).setText("Second slide");
            XSLFTextBox box = s2.createTextBox();
            box.setAnchor(new Rectangle2D.Double(50, 150, 400, 60));
            box.setText("A text box.");
            ((CTShape) box.getXmlObject()).getNvSpPr().getCNvPr().setDescr("Alt words");
            // One row, two columns: "Cell one" and "Cell two" end up side by side.
            XSLFTable table = s2.createTable(1, 2);
            table.setAnchor(new Rectangle2D.Double(50, 300, 400, 50));
            table.getCell(0, 0).setText("Cell one");
            table.getCell(0, 1).setText("Cell two");
            File file = dir.resolve(name).toFile();
            try (OutputStream out = new FileOutputStream(file)) {
                ppt.write(out);
            }
            return file;
        }
    }

    /** A binary .ppt of two slides: "Hello **bold** world." and "Slide two." */
    public static File ppt(Path dir, String name) throws IOException {
        try (HSLFSlideShow ppt = new HSLFSlideShow()) {
            HSLFTextBox box = ppt.createSlide().createTextBox();
            box.setAnchor(new Rectangle2D.Double(50, 50, 500, 100));
            box.setText("Hello ");
            // false keeps each appended run in the same paragraph, giving one paragraph of three
            // runs.
            box.appendText("bold", false).setBold(true);
            box.appendText(" world.", false).setBold(false);
            HSLFTextBox two = ppt.createSlide().createTextBox();
            two.setAnchor(new Rectangle2D.Double(50, 50, 500, 100));
            two.setText("Slide two.");
            File file = dir.resolve(name).toFile();
            try (OutputStream out = new FileOutputStream(file)) {
                ppt.write(out);
            }
            return file;
        }
    }

    /** ConvertPPT's steps after its licence call: presentation, writer, write, save to file.txlf. */
    public static File convert(File file, Configuration configuration) throws Exception {
        Presentation presentation;
        try (InputStream in = new FileInputStream(file)) {
            presentation = new AsposeFactory().createPresentationInstance(in);
        }
        PresentationWriter writer = new PresentationWriter(presentation, Locale.US, file.getPath());
        // Null means the default options.
        writer.addPowerPointConfiguration(configuration == null ? new BaseConfiguration() : configuration);
        writer.write(0);
        // The TXLF is named after the file plus ".txlf". The merge tools use that name to find the
        // original as skeleton, e.g. deck.pptx.txlf → deck.pptx.
        File txlf = new File(file.getPath() + ".txlf");
        writer.save(txlf);
        writer.getXliffDocument().dispose();
        presentation.dispose();
        return txlf;
    }

    /** MergePPT's steps after its licence call: aligner, align, save in the format of the original. */
    @SuppressWarnings("deprecation")
    public static void merge(File txlf, File original, File target) throws Exception {
        XliffDocument xliff = new XliffDocument(txlf);
        Presentation presentation = new AsposeFactory().createPresentationInstance(original.getPath());
        PresentationAligner aligner = new PresentationAligner(presentation, xliff);
        aligner.align();
        try (OutputStream out = new FileOutputStream(target)) {
            // The save format follows the original's load format, so a .ppt is saved as .ppt and a
            // .pptx as .pptx.
            aligner.getAlignedDocument().save(out,
                    PresentationFormatHelper.getSaveFormat(PresentationFormatHelper.getLoadFormat(original)));
        }
        // Disposed only after the stream is closed and the save is done.
        presentation.dispose();
        xliff.dispose();
    }

    /** A TXLF of the old PPTX filter (datatype x-pptx), as its writer made it: notes as the old boolean option. */
    public static File oldPptxTxlf(File pptx) throws Exception {
        org.brarimex.openxml3.presentation.Presentation presentation = new org.brarimex.openxml3.presentation.Presentation(pptx);
        PptxPresentationWriter writer = new PptxPresentationWriter(presentation, Locale.US, pptx.getPath());
        // The old filter takes the notes option as a plain "true", not as a position.
        writer.getPowerpointConfiguration().setProperty("powerpoint.translateNotesPage", "true");
        writer.write(0);
        File txlf = new File(pptx.getPath() + ".txlf");
        writer.save(txlf);
        presentation.dispose();
        return txlf;
    }

    /** The source of each trans-unit, in order. */
    public static List<String> sources(File txlf) throws IOException {
        List<String> result = new ArrayList<String>();
        Matcher m = SOURCE.matcher(Files.readString(txlf.toPath()));
        while (m.find()) {
            result.add(m.group(1));
        }
        return result;
    }

    /** Gives each source whose text pieces the map names a target (fr-FR) with those pieces translated. */
    public static void translate(File txlf, Map<String, String> translations) throws IOException {
        Matcher m = SOURCE.matcher(Files.readString(txlf.toPath()));
        StringBuilder xml = new StringBuilder();
        while (m.find()) {
            String source = m.group(1);
            // Wrapping the source in ">" and "<" makes leading and trailing text match as pieces
            // too. For example, "Hello <bx/>bold" becomes ">Hello <bx/>bold<", with the pieces
            // "Hello " and "bold".
            Matcher t = TEXT.matcher(">" + source + "<");
            StringBuilder target = new StringBuilder();
            while (t.find()) {
                // quoteReplacement keeps any $ or \ in a translation literal.
                t.appendReplacement(target, Matcher.quoteReplacement(">" + translations.getOrDefault(t.group(1), t.group(1)) + "<"));
            }
            t.appendTail(target);
            // Strips the ">" and "<" added for matching.
            String translated = target.substring(1, target.length() - 1);
            m.appendReplacement(xml, Matcher.quoteReplacement(m.group()
                    + (translated.equals(source) ? "" : "<target state=\"translated\">" + translated + "</target>")));
        }
        m.appendTail(xml);
        // Only the first source-language="en-US" gets the target language, so the sources must
        // have been written as en-US.
        Files.writeString(txlf.toPath(), xml.toString().replaceFirst("source-language=\"en-US\"",
                "source-language=\"en-US\" target-language=\"fr-FR\""));
    }

    /**
     * The paragraphs of a .pptx as shown: slide by slide, the notes after their slide, table cells as text; bold
     * runs as **text**, hyperlinks as [text](address). Empty paragraphs and slide numbers are left out.
     */
    public static List<String> texts(File pptx) throws IOException {
        List<String> result = new ArrayList<String>();
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(pptx))) {
            for (XSLFSlide slide : ppt.getSlides()) {
                texts(slide.getShapes(), result);
                if (slide.getNotes() != null) {
                    texts(slide.getNotes().getShapes(), result);
                }
            }
        }
        return result;
    }

    private static void texts(List<XSLFShape> shapes, List<String> result) {
        for (XSLFShape shape : shapes) {
            // Slide number placeholders are skipped so their field text does not show up in the
            // list.
            if (shape instanceof XSLFTextShape && ((XSLFTextShape) shape).getTextType() != Placeholder.SLIDE_NUMBER) {
                for (XSLFTextParagraph p : ((XSLFTextShape) shape).getTextParagraphs()) {
                    StringBuilder b = new StringBuilder();
                    for (XSLFTextRun r : p.getTextRuns()) {
                        String text = r.getRawText();
                        // A hyperlink takes precedence over bold, so a bold link shows only as
                        // [text](address).
                        b.append(r.getHyperlink() != null ? "[" + text + "](" + r.getHyperlink().getAddress() + ")"
                                : r.isBold() ? "**" + text + "**" : text);
                    }
                    // Empty paragraphs are left out here. pptTexts keeps them.
                    if (b.length() > 0) {
                        result.add(b.toString());
                    }
                }
            } else if (shape instanceof XSLFTable) {
                for (XSLFTableRow row : (XSLFTable) shape) {
                    for (XSLFTableCell cell : row) {
                        // Cells are added even when empty, one entry per cell in row order.
                        result.add(cell.getText());
                    }
                }
            }
        }
    }

    /** The paragraphs of a .ppt, bold runs as **text**. */
    public static List<String> pptTexts(File ppt) throws IOException {
        List<String> result = new ArrayList<String>();
        try (HSLFSlideShow show = new HSLFSlideShow(new FileInputStream(ppt))) {
            for (HSLFSlide slide : show.getSlides()) {
                for (List<HSLFTextParagraph> paragraphs : slide.getTextParagraphs()) {
                    for (HSLFTextParagraph p : paragraphs) {
                        StringBuilder b = new StringBuilder();
                        for (HSLFTextRun r : p.getTextRuns()) {
                            b.append(r.isBold() ? "**" + r.getRawText() + "**" : r.getRawText());
                        }
                        result.add(b.toString());
                    }
                }
            }
        }
        return result;
    }

    /** Runs a tool's main2 and gives "exit code|what it printed to stderr". */
    public static String run(IntSupplier tool) {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush, so everything printed is in err by the time it is read.
        System.setErr(new PrintStream(err, true));
        try {
            // err is read only after the tool has returned.
            return tool.getAsInt() + "|" + err;
        } finally {
            // Restored even when the tool throws, so later tests print to the real stderr.
            System.setErr(old);
        }
    }
}
