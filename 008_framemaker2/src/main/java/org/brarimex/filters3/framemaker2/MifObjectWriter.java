/*
 * Turns parsed MIF objects into translatable content by routing each one to the writer for its
 * kind. Every writer receives the same TranslatableContentBuilderHelper, so successive write calls
 * add to one shared content buffer. getTranslatableContent reads that buffer and reset empties it.
 * A caller writes the objects of one unit, fetches the content, then resets before the next unit;
 * without the reset, output from earlier objects stays in the result. Only the paragraph and text
 * line writers also receive the MifConfiguration.
 */
package org.brarimex.filters3.framemaker2;

import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.elements.HypertextMarker;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MarkerEntry;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.writers.AutonumberFormattingWriter;
import org.brarimex.filters3.framemaker2.writers.CrossReferenceFormatWriter;
import org.brarimex.filters3.framemaker2.writers.HypertextMarkerWriter;
import org.brarimex.filters3.framemaker2.writers.MarkerEntryLevelWriter;
import org.brarimex.filters3.framemaker2.writers.MarkerEntryWriter;
import org.brarimex.filters3.framemaker2.writers.MarkerWriter;
import org.brarimex.filters3.framemaker2.writers.TextLineWriter;
import org.brarimex.filters3.framemaker2.writers.VariableFormatWriter;
import org.brarimex.filters3.framemaker2.writers.paragraph.ParagraphWriter;
import org.brarimex.filters3.framemaker2.writers.paragraph.ParagraphWriterFactory;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

class MifObjectWriter {
    /**
     * Declared before the two writers initialized inline below. Field initializers run in
     * declaration order, and those writers take this helper as their constructor argument, so it
     * must already be set.
     */
    private TranslatableContentBuilderHelper _contentBuilderHelper = new TranslatableContentBuilderHelper();
    private VariableFormatWriter _variableFormatWriter = new VariableFormatWriter(_contentBuilderHelper);
    private MarkerEntryWriter _markerEntryWriter = new MarkerEntryWriter(_contentBuilderHelper);
    /**
     * The remaining writers are built in the constructor, which runs after the field initializers
     * above have created the shared helper.
     */
    private MarkerEntryLevelWriter _markerEntryLevelWriter;
    private ParagraphWriter _paragraphWriter;
    private CrossReferenceFormatWriter _crossReferenceFormatWriter;
    private AutonumberFormattingWriter _autoNumberFormattingWriter;
    private TextLineWriter _textLineWriter;
    private MarkerWriter _markerWriter;
    private HypertextMarkerWriter _hypertextMarkerWriter;

    MifObjectWriter(MifConfiguration mifConfiguration) {
        // The concrete paragraph writer is chosen by the factory from the helper and the
        // configuration; whichever it returns still writes into the shared helper.
        this._paragraphWriter = ParagraphWriterFactory.createParagraphWriter(this._contentBuilderHelper, mifConfiguration);
        this._markerEntryLevelWriter = new MarkerEntryLevelWriter(this._contentBuilderHelper);
        this._crossReferenceFormatWriter = new CrossReferenceFormatWriter(this._contentBuilderHelper);
        this._autoNumberFormattingWriter = new AutonumberFormattingWriter(this._contentBuilderHelper);
        this._textLineWriter = new TextLineWriter(this._contentBuilderHelper, mifConfiguration);
        this._markerWriter = new MarkerWriter(this._contentBuilderHelper);
        this._hypertextMarkerWriter = new HypertextMarkerWriter(this._contentBuilderHelper);
    }

    /**
     * Returns everything the helper has collected since construction or the last reset; reading it
     * does not clear it.
     */
    TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
        return getContentBuilderHelper().getTranslatableContent();
    }

    /**
     * Clears the content for every writer at once, because they all hold the same helper.
     */
    void reset() {
        getContentBuilderHelper().resetContent();
    }

    /**
     * Dispatches on the object's type tag, not its Java class. Each branch casts to the class for
     * that tag, so an object whose tag and class disagree fails with ClassCastException. Types
     * without a case fall to default and add nothing to the content.
     */
    void write(MifObject mifObject) {
        switch (mifObject.getObjectType()) {
            // Paragraphs and sub-paragraphs go to the same paragraph writer.
            case PARAGRAPH:
            case SUB_PARAGRAPH:
                getParagraphWriter().write((Paragraph) mifObject);
                return;
            case MARKER_ENTRY:
                getMarkerEntryWriter().write((MarkerEntry) mifObject);
                return;
            case MARKER_ENTRY_LEVEL:
                getMarkerEntryLevelWriter().write((MarkerEntryLevel) mifObject);
                return;
            case VARIABLE_FORMAT:
                getVariableFormatWriter().write((VariableFormat) mifObject);
                return;
            case CROSS_REFERENCE_FORMAT:
                getCrossReferenceFormatWriter().write((CrossReferenceFormat) mifObject);
                return;
            case AUTONUMBER_FORMATTING:
                getAutoNumberFormattingWriter().write((AutonumberFormatting) mifObject);
                return;
            case TEXT_LINE:
                getTextLineWriter().write((TextLine) mifObject);
                return;
            case MARKER:
                getMarkerWriter().write((Marker) mifObject);
                return;
            case HYPERTEXT_MARKER:
                getHypertextMarkerWriter().write((HypertextMarker) mifObject);
                return;
            default:
                return;
        }
    }

    /**
     * Private accessors used only by write and the content methods; each returns a writer fixed at
     * construction.
     */
    private HypertextMarkerWriter getHypertextMarkerWriter() {
        return this._hypertextMarkerWriter;
    }

    private AutonumberFormattingWriter getAutoNumberFormattingWriter() {
        return this._autoNumberFormattingWriter;
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return this._contentBuilderHelper;
    }

    private CrossReferenceFormatWriter getCrossReferenceFormatWriter() {
        return this._crossReferenceFormatWriter;
    }

    private MarkerEntryLevelWriter getMarkerEntryLevelWriter() {
        return this._markerEntryLevelWriter;
    }

    private MarkerEntryWriter getMarkerEntryWriter() {
        return this._markerEntryWriter;
    }

    private MarkerWriter getMarkerWriter() {
        return this._markerWriter;
    }

    private ParagraphWriter getParagraphWriter() {
        return this._paragraphWriter;
    }

    private TextLineWriter getTextLineWriter() {
        return this._textLineWriter;
    }

    private VariableFormatWriter getVariableFormatWriter() {
        return this._variableFormatWriter;
    }
}
