package org.brarimex.filters3.extractor.css;

import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.foundation3.codec.CssCodec;

/**
 * ParseEvents implementation for a whole style sheet. Everything goes to the skeleton but the
 * values of the properties the rules make localizable, which go to the localizable content as
 * StyleExtractionHandler does for a style attribute.
 */
class ExtractionHandler implements ParseEvents {

    private PseudoDom output;
    private ExtractionRules rules;

    private boolean isLocalizable = false;
    private boolean whiteToLocalizable = false;
    private String localizationType = null;

    ExtractionHandler(ExtractorInput input, PseudoDom output, Extractor extractor, ExtractionRules rules) {
        this.output = output;
        this.rules = rules;
    }

    public void handleStart() {
    }

    public void handleFinish() {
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

    public void handleWhite(String s) {
        if (whiteToLocalizable) {
            output.addLocalizable(s);
        } else {
            output.addSkeleton(s);
        }
    }

    public void handleEndOfLine(String s) {
        handleWhite(s);
    }

    public void handleComment(String s) {
        output.addSkeleton(s);
    }

    public void handleToken(String s) {
        if (isLocalizable) {
            output.addLocalizable(CssCodec.decodeString(CssCodec.cleanupStringToken(s)));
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
        handleDelimiter(s);
    }

    public void handleStyle(String s) {
        output.addSkeleton(s);
        if (rules.canLocalize(s) && rules.isLocalizable(s)) {
            localizationType = rules.getLocalizationType(s);
            isLocalizable = true;
        }
    }

    public void handleStartValues(String s) {
        output.addSkeleton(s);
    }

    public void handleEndValues() {
        if (isLocalizable) {
            output.setLocalizableAttrs("css", localizationType);
        }
        isLocalizable = false;
        whiteToLocalizable = false;
    }
}
