/*
 * Holds the writing logic that every paragraph writer shares. writeMifObject takes one MIF object
 * from a paragraph and, by its type, sends it to a placeable method of the content-builder helper,
 * to the char writer, to the font-properties writer, or, for text, to the text writer. The
 * constructor builds these collaborators around one helper and one FontPropertiesWriter, so the
 * char writer and subclasses work on the same font-properties instance. Subclasses implement
 * write(Paragraph), decide which objects reach writeMifObject, and set the processed font through
 * getFontPropertiesWriter.
 */
package org.brarimex.filters3.framemaker2.writers.paragraph;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.AnchoredFootnote;
import org.brarimex.filters3.framemaker2.elements.AnchoredFrame;
import org.brarimex.filters3.framemaker2.elements.AnchoredTable;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.ConditionalText;
import org.brarimex.filters3.framemaker2.elements.CrossReference;
import org.brarimex.filters3.framemaker2.elements.ElementBegin;
import org.brarimex.filters3.framemaker2.elements.ElementEnd;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.InlineComponent;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.SpecialHyphenation;
import org.brarimex.filters3.framemaker2.elements.Text;
import org.brarimex.filters3.framemaker2.elements.TextFrame;
import org.brarimex.filters3.framemaker2.elements.Variable;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInset;
import org.brarimex.filters3.framemaker2.writers.CharWriter;
import org.brarimex.filters3.framemaker2.writers.FontPropertiesWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public abstract class AbstractParagraphWriter implements ParagraphWriter {

    /**
     * Receives every placeable call made here; the same helper is also passed to the
     * font-properties writer, the char writer and the text writer.
     */
    private TranslatableContentBuilderHelper _contentBuilderHelper;
    private CharWriter _charWriter;
    private FontPropertiesWriter _fontPropertiesWriter;
    private TextWriter _textWriter;
    private MifConfiguration _configuration;

    /**
     * Builds the writers in dependency order: the font-properties writer comes first because the
     * char writer is constructed with it. The text writer is built from the same helper, with the
     * parse steps fixed by initTextWriter.
     */
    public AbstractParagraphWriter(TranslatableContentBuilderHelper contentBuilderHelper, MifConfiguration configuration) {
        _contentBuilderHelper = contentBuilderHelper;
        _configuration = configuration;

        _fontPropertiesWriter = new FontPropertiesWriter(contentBuilderHelper);
        _charWriter = new CharWriter(contentBuilderHelper, configuration, _fontPropertiesWriter);
        _textWriter = initTextWriter(_contentBuilderHelper);
    }

    protected MifConfiguration getConfiguration() {
        return _configuration;
    }

    /**
     * Protected so subclasses can set the processed font on the same instance the char writer was
     * given.
     */
    protected FontPropertiesWriter getFontPropertiesWriter() {
        return _fontPropertiesWriter;
    }

    /**
     * Anchored footnotes, frames and tables each become a single placeable; these three methods
     * and writeFont are protected, so a subclass can override how they are written.
     */
    protected void writeAnchoredFootnote(AnchoredFootnote anchoredFootnote) {
        getContentBuilderHelper().writeAnchoredFootnotePlaceable(anchoredFootnote);
    }

    protected void writeAnchoredFrame(AnchoredFrame anchoredFrame) {
        getContentBuilderHelper().writeAnchoredFramePlaceable(anchoredFrame);
    }

    protected void writeAnchoredTable(AnchoredTable anchoredTable) {
        getContentBuilderHelper().writeAnchoredTablePlaceable(anchoredTable);
    }

    protected void writeFont(Font font) {
        getFontPropertiesWriter().writeFontPropertiesPlaceable(font);
    }

    /**
     * Dispatches one object by getObjectType. Each case casts to the class that matches its type,
     * so an object whose type and class disagree raises ClassCastException. Types without a case
     * fall to default and write nothing.
     */
    protected void writeMifObject(MifObject mifObject) {
        TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();

        switch (mifObject.getObjectType()) {
        case ANCHORED_FOOTNOTE:
            writeAnchoredFootnote((AnchoredFootnote) mifObject);
            break;
        case ANCHORED_FRAME:
            writeAnchoredFrame((AnchoredFrame) mifObject);
            break;
        case ANCHORED_TABLE:
            writeAnchoredTable((AnchoredTable) mifObject);
            break;
        case CHAR:
            getCharWriter().write((Char) mifObject);
            break;
        case CONDITIONAL_TEXT:
            contentBuilderHelper.writeConditionalTextPlaceable((ConditionalText) mifObject);
            break;
        // End and content markers of conditional text, cross-references, inline components and
        // text insets carry no data, so their placeables are written without passing the object.
        case CONDITIONAL_TEXT_END:
            contentBuilderHelper.writeConditionalTextEndPlaceable();
            break;
        case CROSS_REFERENCE_END:
            contentBuilderHelper.writeCrossReferenceEndPlaceable();
            break;
        case CROSS_REFERENCE_CONTENT:
            contentBuilderHelper.writeCrossReferenceContentPlaceable();
            break;
        case CROSS_REFERENCE:
            contentBuilderHelper.writeCrossReferencePlaceable((CrossReference) mifObject);
            break;
        case ELEMENT_BEGIN:
            contentBuilderHelper.writeElementBeginPlaceable((ElementBegin) mifObject);
            break;
        case ELEMENT_END:
            contentBuilderHelper.writeElementEndPlaceable((ElementEnd) mifObject);
            break;
        case FONT:
            writeFont((Font) mifObject);
            break;
        case INLINE_COMPONENT:
            contentBuilderHelper.writeInlineComponentPlaceable((InlineComponent) mifObject);
            break;
        case INLINE_COMPONENT_END:
            contentBuilderHelper.writeInlineComponentEndPlaceable();
            break;
        // Plain and hypertext markers share one placeable call, and both are cast to Marker.
        case MARKER:
        case HYPERTEXT_MARKER:
            contentBuilderHelper.writeMarkerPlaceable((Marker) mifObject);
            break;
        case SPECIAL_HYPHENATION:
            contentBuilderHelper.writeSpecialHyphenationPlaceable((SpecialHyphenation) mifObject);
            break;
        case TEXT:
            writeText((Text) mifObject);
            break;
        case TEXT_FRAME:
            contentBuilderHelper.writeTextFramePlaceable((TextFrame) mifObject);
            break;
        case TEXT_INSET:
            contentBuilderHelper.writeTextInsetPlaceable((TextInset) mifObject);
            break;
        case TEXT_INSET_END:
            contentBuilderHelper.writeTextInsetEndPlaceable();
            break;
        case TEXT_INSET_CONTENT:
            contentBuilderHelper.writeTextInsetContentPlaceable();
            break;
        // Style placeables are written before the variable, as writeText does before text, so a
        // variable is preceded by the same style placeables as text.
        case VARIABLE:
            getFontPropertiesWriter().writeStylePlaceables();
            contentBuilderHelper.writeVariablePlaceable((Variable) mifObject);
            break;
        default:
            // just ignore
            break;
        }
    }

    private CharWriter getCharWriter() {
        return _charWriter;
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    private TextWriter getTextWriter() {
        return _textWriter;
    }

    /**
     * Enables four parse options on the builder (HTML entities, HTML elements, building blocks and
     * regex) before build() creates the writer.
     */
    private TextWriter initTextWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        return TextWriterBuilder.getInstance(contentBuilderHelper)
                .parseHtmlEntities()
                .parseHtmlElements()
                .parseBuildingBlocks()
                .parseRegex()
                .build();
    }

    /**
     * Null and empty values are skipped entirely, so no style placeables are written for them;
     * otherwise styles go out first and then the text writer processes the string. For example, ""
     * writes nothing, while " " writes the styles and then the single space.
     */
    private void writeText(Text text) {
        String textValue = text.getValue();

        if (StringUtils.isNotEmpty(textValue)) {
            // store styles
            getFontPropertiesWriter().writeStylePlaceables();
            // process text
            getTextWriter().write(textValue);
        }
    }
}
