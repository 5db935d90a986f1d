/*
 * Maps each MIF object's type to the aligner that handles it. The constructor creates every
 * aligner once, and the provider returns that same instance for every object of a type. Any state
 * an aligner keeps is therefore shared across all those objects for the provider's lifetime. A
 * factory builds the paragraph and sub-paragraph aligners, choosing by the configuration's
 * exclude-unnecessary-content flag; the constructor builds the others directly. Types without a
 * case get null.
 */
package org.brarimex.filters3.framemaker2;

import org.brarimex.filters3.framemaker2.aligners.AutonumberFormattingAligner;
import org.brarimex.filters3.framemaker2.aligners.CrossReferenceFormatAligner;
import org.brarimex.filters3.framemaker2.aligners.MarkerAligner;
import org.brarimex.filters3.framemaker2.aligners.MarkerEntryAligner;
import org.brarimex.filters3.framemaker2.aligners.MarkerEntryLevelAligner;
import org.brarimex.filters3.framemaker2.aligners.TextLineAligner;
import org.brarimex.filters3.framemaker2.aligners.VariableFormatAligner;
import org.brarimex.filters3.framemaker2.aligners.paragraph.ParagraphAlignerFactory;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.MifObject;

public class MifObjectAlignerProvider {

    /**
     * Typed as the interface because the factory returns the interface; the concrete class depends
     * on the configuration flag.
     */
    private MifObjectAligner _paragraphAligner;

    private MifObjectAligner _subParagraphAligner;

    private MarkerEntryAligner _markerEntryAligner;

    private MarkerEntryLevelAligner _markerEntryLevelAligner;

    private VariableFormatAligner _variableFormatAligner;

    private CrossReferenceFormatAligner _crossReferenceFormatAligner;

    private AutonumberFormattingAligner _autonumberFormattingAligner;

    private TextLineAligner _textLineAligner;

    private MarkerAligner _markerAligner;

    public MifObjectAlignerProvider(MifConfiguration configuration) {
        // The configuration is read only here, so later changes to it do not affect this
        // provider's aligners.
        _paragraphAligner = ParagraphAlignerFactory
                .createParagraphAligner(configuration.isExcludeUnnecessaryContent());
        _subParagraphAligner = ParagraphAlignerFactory
                .createSubParagraphAligner(configuration.isExcludeUnnecessaryContent());
        _markerEntryAligner = new MarkerEntryAligner();
        _markerEntryLevelAligner = new MarkerEntryLevelAligner();
        _variableFormatAligner = new VariableFormatAligner();
        _crossReferenceFormatAligner = new CrossReferenceFormatAligner();
        _autonumberFormattingAligner = new AutonumberFormattingAligner();
        _textLineAligner = new TextLineAligner();
        _markerAligner = new MarkerAligner();
    }

    /**
     * Callers must handle a null result for object types that have no case below.
     */
    public MifObjectAligner provideObjectAligner(MifObject mifObject) {
        // A null object or a null object type throws NullPointerException, because switching on a
        // null enum fails.
        switch (mifObject.getObjectType()) {
        case PARAGRAPH:
            return getParagraphAligner();
        case SUB_PARAGRAPH:
            return getSubParagraphAligner();
        case MARKER_ENTRY:
            return getMarkerEntryAligner();
        case MARKER_ENTRY_LEVEL:
            return getMarkerEntryLevelAligner();
        case VARIABLE_FORMAT:
            return getVariableFormatAligner();
        case CROSS_REFERENCE_FORMAT:
            return getCrossReferenceFormatAligner();
        case AUTONUMBER_FORMATTING:
            return getAutonumberFormattingAligner();
        case TEXT_LINE:
            return getTextLineAligner();
        // MARKER and HYPERTEXT_MARKER share one MarkerAligner instance, so any state it keeps
        // spans both types.
        case MARKER:
        case HYPERTEXT_MARKER:
            return getMarkerAligner();
        default:
            return null;
        }
    }

    private AutonumberFormattingAligner getAutonumberFormattingAligner() {
        return _autonumberFormattingAligner;
    }

    private CrossReferenceFormatAligner getCrossReferenceFormatAligner() {
        return _crossReferenceFormatAligner;
    }

    private MarkerAligner getMarkerAligner() {
        return _markerAligner;
    }

    private MarkerEntryAligner getMarkerEntryAligner() {
        return _markerEntryAligner;
    }

    private MarkerEntryLevelAligner getMarkerEntryLevelAligner() {
        return _markerEntryLevelAligner;
    }

    private MifObjectAligner getParagraphAligner() {
        return _paragraphAligner;
    }

    private MifObjectAligner getSubParagraphAligner() {
        return _subParagraphAligner;
    }

    private TextLineAligner getTextLineAligner() {
        return _textLineAligner;
    }

    private VariableFormatAligner getVariableFormatAligner() {
        return _variableFormatAligner;
    }
}
