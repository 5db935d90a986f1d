/*
 * Turns CSS parser events for the body of a style attribute into pseudo-DOM output, with each
 * piece going either to skeleton or to localizable text. Most events are ignored. handleStyle
 * checks the property name against the rules and, on a match, switches on localizable mode.
 * handleEndValues then labels the run with "css-styles" and the rule's type and switches the mode
 * off. Inside a localizable value, tokens, delimiters and functions are decoded and added as
 * localizable text. Comments always stay skeleton.
 */
package org.brarimex.filters3.extractor.css;

import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.foundation3.codec.CssCodec;

/**
 * ParseEvents interface implementation for extracting data from CSS Style
 * (value of style attribute)
 */
public class StyleExtractionHandler implements ParseEvents {

    protected PseudoDom output;
    private ExtractionRules rules;

    /**
     * Set by handleStyle and cleared by handleEndValues; it decides where value pieces go.
     */
    protected boolean isLocalizable;
    /**
     * Turns true only after the first localizable piece, so whitespace before a value's first
     * piece stays skeleton while whitespace after it joins the run.
     */
    protected boolean whiteToLocalizable;
    protected String localizationType;

    /**
     * Only output and rules are kept; the input and extractor arguments are not stored.
     */
    StyleExtractionHandler(ExtractorInput input, PseudoDom output,
            StyleExtractor extractor, ExtractionRules rules)
            throws ExtractorException {

        isLocalizable = false;
        whiteToLocalizable = false;
        localizationType = null;

        this.output = output;

        this.rules = rules;
    }

    public void handleStart() {
    }

    public void handleFinish() {
    }

    public void handleCDO(String s) {
    }

    public void handleCDC(String s) {
    }

    public void handleStartCharset(String s) {

    }

    public void handleCharset(String s) {

    }

    public void handleEndCharset(String s) {

    }

    public void handleStartFontFace(String s) {

    }

    public void handleEndFontFace(String s) {

    }

    public void handleStartImport(String s) {

    }

    public void handleImport(String s) {

    }

    public void handleImportURI(String s) {

    }

    public void handleEndImport(String s) {

    }

    public void handleStartMedia(String s) {

    }

    public void handleMedia(String s) {

    }

    public void handleEndMedia(String s) {

    }

    public void handleStartAtRule(String s) {

    }

    public void handleStartBlock(String s) {

    }

    public void handleEndBlock(String s) {

    }

    public void handleStartDeclarations(String s) {

    }

    public void handleEndDeclarations(String s) {

    }

    /**
     * Example: for the value "  Arial Bold", the two leading spaces are skeleton because no
     * localizable piece has been seen yet, while the space after "Arial" is localizable.
     */
    public void handleWhite(String s) {
        if (whiteToLocalizable)
            output.addLocalizable(s);
        else
            output.addSkeleton(s);
    }

    public void handleEndOfLine(String s) {
        if (whiteToLocalizable)
            output.addLocalizable(s);
        else
            output.addSkeleton(s);
    }

    public void handleComment(String s) {
        output.addSkeleton(s);
    }

    public void handleToken(String s) {
        if (isLocalizable) {
            // Only tokens go through cleanupStringToken before decoding; delimiters and functions
            // are decoded directly.
            s = CssCodec.cleanupStringToken(s);
            output.addLocalizable(CssCodec.decodeString(s));
            whiteToLocalizable = true;
        } else {
            output.addSkeleton(s);
        }
    }

    public void handleDelimiter(String s) {
        if (isLocalizable) {
            output.addLocalizable(CssCodec.decodeString(s));
            whiteToLocalizable = true;
        } else {
            output.addSkeleton(s);
        }
    }

    public void handleFunction(String s) {

        if (isLocalizable) {
            output.addLocalizable(CssCodec.decodeString(s));
            whiteToLocalizable = true;
        } else {
            output.addSkeleton(s);
        }

        if (isLocalizable)
            whiteToLocalizable = true;
    }

    public void handleStyle(String s) {

        // The property name is always skeleton, even when the property is localizable, so only its
        // value can become localizable text.
        output.addSkeleton(s);

        // Both rule checks must pass. A property that fails them leaves the flags as they are.
        if (rules.canLocalize(s) && rules.isLocalizable(s)) {
            localizationType = rules.getLocalizationType(s);
            isLocalizable = true;
        }
    }

    public void handleStartValues(String s) {
        output.addSkeleton(s);
    }

    public void handleEndValues() {

        // The localizable run is labelled only if a matching property was seen. Both flags are
        // then reset so the next declaration starts in skeleton mode.
        if (isLocalizable)
            output.setLocalizableAttrs("css-styles", localizationType);

        isLocalizable = false;
        whiteToLocalizable = false;
    }

}
