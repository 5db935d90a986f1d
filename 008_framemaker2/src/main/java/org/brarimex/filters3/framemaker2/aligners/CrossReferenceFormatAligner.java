/*
 * Rebuilds a cross-reference format's definition from translated text holders and writes it onto
 * the format object. The call order is setUp, which binds the CrossReferenceFormat and clears the
 * buffer, then align, which appends each holder, then complete, which stores the joined text as
 * the definition. Placeables are replaced by the raw value they stand for: markup, an entity, a
 * building block or character format name, a hex character or a regex capture.
 */
package org.brarimex.filters3.framemaker2.aligners;

import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CharacterFormatPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class CrossReferenceFormatAligner implements MifObjectAligner {

    /**
     * Bound by setUp and read only by complete.
     */
    private CrossReferenceFormat _crossReferenceFormat; 
    /**
     * Shared by align and alignTextHolder and emptied on every setUp, so each format gets only its
     * own text.
     */
    private StringBuilder _definitionTextBuilder = new StringBuilder();

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        // Holders are consumed in order; the definition keeps that order exactly.
        while (textHolderIterator.hasNext()) {
            final TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }        
    }

    /**
     * Public, so a caller can append a single holder outside align; it writes to the same buffer,
     * so the order of calls sets the order of the text.
     */
    public void alignTextHolder(TextHolder textHolder) {

        String textToAppend = "";

        // Branches are tested top to bottom and only the first matching one applies; an unknown
        // holder type falls back to getText.
        if (textHolder instanceof HtmlElementPlaceable) {
            textToAppend = ((HtmlElementPlaceable)textHolder).getHtmlElementValue();
        } else if (textHolder instanceof HtmlEntityPlaceable) {
            textToAppend = ((HtmlEntityPlaceable)textHolder).getHtmlEntityValue();
        } else if (textHolder instanceof BuildingBlockPlaceable) {
            textToAppend = ((BuildingBlockPlaceable)textHolder).getBuildingBlockName();
        } else if (textHolder instanceof CharacterFormatPlaceable) {
            textToAppend = ((CharacterFormatPlaceable)textHolder).getCharacterFormatName();
        } else if (textHolder instanceof HexCharPlaceable) {
            textToAppend = ((HexCharPlaceable)textHolder).getHexChar();
        } else if (textHolder instanceof RegexPlaceable) {
            textToAppend = ((RegexPlaceable)textHolder).getCaptured();
        } else {
            textToAppend = textHolder.getText();
        }
        getDefinitionTextBuilder().append(textToAppend);
    }
 
    @Override
    public void complete() {
        // If setUp was never called the target is null and this throws.
        getCrossReferenceFormat().setDefinition(getDefinitionTextBuilder().toString());
    }

    @Override
    public void setUp(MifObject mifObject) {
        // Any other MifObject type makes this cast throw ClassCastException.
        setCrossReferenceFormat((CrossReferenceFormat) mifObject);
        resetDefinitionTextBuilder();
    }


	private CrossReferenceFormat getCrossReferenceFormat() {
		return _crossReferenceFormat;
    }

    private StringBuilder getDefinitionTextBuilder() {
        return _definitionTextBuilder;
    }

    private void resetDefinitionTextBuilder() {
        getDefinitionTextBuilder().setLength(0);
    }

	private void setCrossReferenceFormat(CrossReferenceFormat crossReferenceFormat) {
		_crossReferenceFormat = crossReferenceFormat;
    }
}
