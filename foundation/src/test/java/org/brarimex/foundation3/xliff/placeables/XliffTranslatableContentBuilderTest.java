/*
 * Checks that content built with XliffTranslatableContentBuilder is written by toXliff as XLIFF
 * 1.2 inline markup and read back by fromXliff without change. Each round trip builds a
 * TranslatableContent of text and TypedPlaceable holders and compares the exact XML string. It
 * then parses that XML with dom4j inside a namespaced wrapper element and inspects the holders
 * that come back. Opening and closing placeables are matched through a shared reference id, and
 * native code is carried as escaped element text; the last test checks how type names become ctype
 * values.
 */
package org.brarimex.foundation3.xliff.placeables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.FontFormatPlaceableType;
import org.brarimex.foundation3.placeables.RevisionInfo;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.RevisionPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class XliffTranslatableContentBuilderTest {

    /**
     * The fragment from toXliff has no single root, so it is wrapped in a source element in the
     * XLIFF 1.2 namespace; the txlf prefix is declared too, so output that uses it still parses.
     */
    private static TranslatableContent readBack(TranslatableContent content) throws Exception {
        String xml = "<source xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:txlf=\"urn:test\">"
                + XliffTranslatableContentBuilder.toXliff(content) + "</source>";
        Element source = DocumentHelper.parseText(xml).getRootElement();
        // No type handlers are passed, yet the first test still expects StylePlaceable and
        // BreakPlaceable back, so those types are recognised from the ctype alone.
        return XliffTranslatableContentBuilder.fromXliff(source, TranslatableContentType.SEGMENT,
                Collections.<XliffPlaceableTypeHandler>emptyList());
    }

    /**
     * The given text becomes the placeable's native code and the type string goes through
     * PlaceableTypeHolder.createInstance; callers set the reference id afterwards when a pair must
     * be matched.
     */
    private static TypedPlaceable tag(PlaceableClosingType closing, String text, String type, String id) {
        XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
        tagBuilder.addText(text);
        return new TypedPlaceable(closing, tagBuilder.getPlaceableContent(), PlaceableTypeHolder.createInstance(type), id);
    }

    @Test
    void openingClosingAndStandalonePlaceablesComeBackTheSame() throws Exception {
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        builder.addText("Say ");
        // This opening tag and the closing tag below share reference id "1", which is what pairs
        // them: both come out with rid="1", as bpt and ept.
        TypedPlaceable open = tag(PlaceableClosingType.OPEN, "<b class=\"x\">", "bold", "1");
        open.setReferenceId("1");
        builder.addPlaceable(open);
        builder.addText("hi & bye");
        TypedPlaceable close = tag(PlaceableClosingType.CLOSE, "</b>", "bold", "2");
        close.setReferenceId("1");
        builder.addPlaceable(close);
        TypedPlaceable br = tag(PlaceableClosingType.STANDALONE, "<br/>", "lb", "3");
        br.setEquivText(" ");
        builder.addPlaceable(br);
        // A placeable made from StylePlaceableType carries no native code, so it is written as an
        // empty bx or ex rather than bpt or ept.
        TypedPlaceable italic = StylePlaceableType.ITALIC.createPlaceable(PlaceableClosingType.OPEN, "4");
        italic.setReferenceId("2");
        builder.addPlaceable(italic);
        builder.addText("!");
        TypedPlaceable italicEnd = StylePlaceableType.ITALIC.createPlaceable(PlaceableClosingType.CLOSE, "5");
        italicEnd.setReferenceId("2");
        builder.addPlaceable(italicEnd);
        TranslatableContent content = builder.getTranslatableContent();

        String xml = XliffTranslatableContentBuilder.toXliff(content);
        // Native code is escaped as element text ("<" becomes "&lt;"), the "&" in plain text
        // becomes "&amp;", and the quotes inside the code stay as they are; "bold" and "lb" pass
        // as ctype unchanged.
        assertEquals("Say <bpt id=\"1\" rid=\"1\" ctype=\"bold\">&lt;b class=\"x\"&gt;</bpt>hi &amp; bye"
                + "<ept id=\"2\" rid=\"1\" ctype=\"bold\">&lt;/b&gt;</ept><ph id=\"3\" ctype=\"lb\" equiv-text=\" \">&lt;br/&gt;</ph>"
                + "<bx id=\"4\" rid=\"2\" ctype=\"italic\"/>!<ex id=\"5\" rid=\"2\" ctype=\"italic\"/>", xml);

        TranslatableContent back = readBack(content);
        // Writing the parsed content again must give the identical string, so nothing is lost on
        // reading.
        assertEquals(xml, XliffTranslatableContentBuilder.toXliff(back));
        // Holder indices here: 0 "Say ", 1 bpt, 2 "hi & bye", 3 ept, 4 ph, 5 bx, 6 "!", 7 ex.
        List<TextHolder> holders = back.getTextHolders();
        // getText gives the native code unescaped, the same as it was before writing.
        assertEquals("<b class=\"x\">", holders.get(1).getText());
        assertInstanceOf(StylePlaceable.class, holders.get(1));
        assertInstanceOf(BreakPlaceable.class, holders.get(4));
        assertEquals(" ", ((TypedPlaceable) holders.get(4)).getEquivText());
        assertEquals(PlaceableClosingType.CLOSE, ((TypedPlaceable) holders.get(3)).getClosingType());
    }

    @Test
    void subIsKeptAsReferenceToItsParagraph() throws Exception {
        // The native code of the image is "<img alt=\"", then a sub that points to paragraph p7
        // with datatype html and type x-alt, then "\"/>".
        XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
        tagBuilder.addText("<img alt=\"");
        tagBuilder.addSubElement("p7", "html", "x-alt");
        tagBuilder.addText("\"/>");
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        builder.addText("See ");
        builder.addPlaceable(new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
                PlaceableTypeHolder.createInstance("image"), "1"));

        TranslatableContent back = readBack(builder.getTranslatableContent());

        TypedPlaceable image = (TypedPlaceable) back.getTextHolders().get(1);
        List<TextHolder> parts = image.getContent().getTextHolders();
        // After the round trip the placeable content must still hold three parts, text, sub and
        // text, so the sub was not flattened into text.
        assertEquals(3, parts.size());
        XliffSub sub = assertInstanceOf(XliffSub.class, parts.get(1));
        assertEquals("p7", sub.getParagraphId());
        assertEquals("html", sub.getDatatype());
        assertEquals("x-alt", sub.getType());
        // The text of the placeable leaves out the sub, so the two text parts join to <img
        // alt=""/>.
        assertEquals("<img alt=\"\"/>", image.getText());
    }

    @Test
    void closingPlaceableWithoutItsOpeningIsWrittenAsIsolated() throws Exception {
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        builder.addText("end");
        TypedPlaceable close = tag(PlaceableClosingType.CLOSE, "</b>", "bold", "1");
        // Reference id 9 matches no opening placeable in the segment, so this closing tag cannot
        // be written as ept.
        close.setReferenceId("9");
        builder.addPlaceable(close);

        String xml = XliffTranslatableContentBuilder.toXliff(builder.getTranslatableContent());
        // The unmatched closing tag becomes it with pos="close" and keeps its rid and ctype.
        assertEquals("end<it id=\"1\" rid=\"9\" pos=\"close\" ctype=\"bold\">&lt;/b&gt;</it>", xml);

        TypedPlaceable back = (TypedPlaceable) readBack(builder.getTranslatableContent()).getTextHolders().get(1);
        // Reading back marks the placeable isolated, yet it keeps the CLOSE type and takes IT as
        // its tag name.
        assertTrue(back.isIsolated());
        assertEquals(PlaceableClosingType.CLOSE, back.getClosingType());
        assertEquals(PlaceableTagName.IT.tagName(), back.getTagName());
    }

    @Test
    void fontFormatAndRevisionInfoSurviveTheRoundTrip() throws Exception {
        // Every field set here has to survive, because the check below compares the whole
        // FontFormatInfo with equals.
        FontFormatInfo info = new FontFormatInfo();
        info.setFontName("Arial");
        info.setBiName("Arial Unicode");
        info.setFontSize(10.5);
        info.setFontRed(255);
        info.setFontAlpha(255);
        info.setHighlightGreen(128);
        info.setHidden(true);
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        TypedPlaceable format = FontFormatPlaceableType.createInstance().createPlaceable(PlaceableClosingType.OPEN, info, "1");
        format.setReferenceId("1");
        builder.addPlaceable(format);
        // The assertions below expect this revision, made with type value 1, to read back as
        // DELETION, by author Ann, dated new Date(0).
        TypedPlaceable revision = RevisionPlaceableType.REVISION_START.createPlaceable(PlaceableClosingType.OPEN, "2",
                new RevisionInfo("Ann", 1, new Date(0)));
        revision.setReferenceId("2");
        builder.addPlaceable(revision);
        builder.addText("gone");
        TypedPlaceable revisionEnd = RevisionPlaceableType.REVISION_END.createPlaceable(PlaceableClosingType.CLOSE, "3");
        revisionEnd.setReferenceId("2");
        builder.addPlaceable(revisionEnd);
        TypedPlaceable formatEnd = FontFormatPlaceableType.createInstance().createPlaceable(PlaceableClosingType.CLOSE, "4");
        formatEnd.setReferenceId("1");
        builder.addPlaceable(formatEnd);

        TranslatableContent content = builder.getTranslatableContent();
        // The handler built from all RevisionPlaceableType values is the only handler passed,
        // while the font format placeable is expected back as FontFormatPlaceable without one.
        XliffPlaceableTypeHandler revisions = new XliffPlaceableTypeHandler(RevisionPlaceableType.values());
        String xml = "<target xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">" + XliffTranslatableContentBuilder.toXliff(content)
                + "</target>";
        List<TextHolder> back = XliffTranslatableContentBuilder.fromXliff(DocumentHelper.parseText(xml).getRootElement(),
                TranslatableContentType.SEGMENT, List.of(revisions)).getTextHolders();

        assertEquals(info, ((FontFormatPlaceable) back.get(0)).getFontFormatInfo());
        RevisionInfo revisionInfo = ((RevisionPlaceable) back.get(1)).getRevisionInfo();
        assertEquals("DELETION", revisionInfo.getRevisionTypeValue());
        assertEquals("Ann", revisionInfo.getAuthor());
        assertEquals(new Date(0), revisionInfo.getDate());
        // Holder indices here: 0 format open, 1 revision start, 2 "gone", 3 revision end, 4 format
        // close.
        assertInstanceOf(RevisionPlaceable.class, back.get(3));
        assertEquals(PlaceableClosingType.CLOSE, ((TypedPlaceable) back.get(4)).getClosingType());
        assertInstanceOf(FontFormatPlaceable.class, back.get(4));
    }

    @Test
    void typesAreMadeValidXliffCtypes() {
        // normalizeType keeps a known ctype such as "lb" and prefixes any other name with "x-":
        // "strong" becomes "x-strong".
        assertEquals("x-strong", DefaultPlaceableTypes.normalizeType("strong"));
        assertEquals("lb", DefaultPlaceableTypes.normalizeType("lb"));
        // With a tag given, validity also depends on the tag: "lb" stays on ph but becomes "x-lb"
        // on bpt, while "bold" stays on bx but becomes "x-bold" on ph.
        assertEquals("x-lb", DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.BPT, "lb"));
        assertEquals("bold", DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.BX, "bold"));
        assertEquals("x-bold", DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.PH, "bold"));
    }
}
