/*
 * Copies the structural parts of a style sheet straight into the pseudo-DOM skeleton: comment
 * markers, @charset, @font-face, @import, @media, other at-rules, and declaration braces. Property
 * names, values, white space and comments are handled by the inherited StyleExtractionHandler
 * methods, which this class does not override. handleEndValues closes each property. When the
 * property was localizable, it tags the gathered run with the "css" datatype and its localization
 * type. It then clears the flags so the next property starts fresh.
 */
package org.brarimex.filters3.extractor.css;

import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.pseudodom.PseudoDom;

/**
 * ParseEvents implementation for a whole style sheet. Everything goes to the skeleton but the
 * values of the properties the rules make localizable, which go to the localizable content as
 * StyleExtractionHandler, whose value handling it takes, does for a style attribute.
 */
class ExtractionHandler extends StyleExtractionHandler {

    ExtractionHandler(ExtractorInput input, PseudoDom output, Extractor extractor, ExtractionRules rules)
            throws ExtractorException {
        super(input, output, null, rules);
    }

    public void handleCDO(String s) {
        output.addSkeleton(s);
    }

    public void handleCDC(String s) {
        output.addSkeleton(s);
    }

    public void handleStartCharset(String s) {
        output.addSkeleton(s);
    }

    public void handleCharset(String s) {
        output.addSkeleton(s);
    }

    public void handleEndCharset(String s) {
        output.addSkeleton(s);
    }

    public void handleStartFontFace(String s) {
        output.addSkeleton(s);
    }

    public void handleEndFontFace(String s) {
        output.addSkeleton(s);
    }

    public void handleStartImport(String s) {
        output.addSkeleton(s);
    }

    public void handleImport(String s) {
        output.addSkeleton(s);
    }

    public void handleImportURI(String s) {
        output.addSkeleton(s);
    }

    public void handleEndImport(String s) {
        output.addSkeleton(s);
    }

    public void handleStartMedia(String s) {
        output.addSkeleton(s);
    }

    public void handleMedia(String s) {
        output.addSkeleton(s);
    }

    public void handleEndMedia(String s) {
        output.addSkeleton(s);
    }

    public void handleStartAtRule(String s) {
        output.addSkeleton(s);
    }

    public void handleStartBlock(String s) {
        output.addSkeleton(s);
    }

    public void handleEndBlock(String s) {
        output.addSkeleton(s);
    }

    public void handleStartDeclarations(String s) {
        output.addSkeleton(s);
    }

    public void handleEndDeclarations(String s) {
        output.addSkeleton(s);
    }

    /**
     * This runs after the last value of every property, not only localizable ones. Resetting
     * isLocalizable and whiteToLocalizable here keeps one declaration's state from carrying into
     * the next.
     */
    public void handleEndValues() {
        if (isLocalizable) {
            output.setLocalizableAttrs("css", localizationType);
        }
        isLocalizable = false;
        whiteToLocalizable = false;
    }
}
