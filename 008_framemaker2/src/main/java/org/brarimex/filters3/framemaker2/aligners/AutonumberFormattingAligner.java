/*
 * Rebuilds an autonumber format's definition string from a sequence of translated text holders and
 * stores it back on the format object. Callers must call setUp first, which binds the target
 * object and clears the shared buffer. They then call align one or more times to append each
 * holder's text, and finally complete to write the buffer into the definition. Placeables are
 * turned back into the raw markup or name they carry; other holders contribute their plain text.
 */
package org.brarimex.filters3.framemaker2.aligners;

import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CharacterFormatPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class AutonumberFormattingAligner implements MifObjectAligner {

    /**
     * Target of complete; it is replaced on each setUp.
     */
    private AutonumberFormatting _autonumberFormatting; 
    /**
     * Reused across objects; setUp empties it, so one definition never carries text left over from
     * the previous object.
     */
    private StringBuilder _definitionTextBuilder = new StringBuilder();

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        // Appends in iteration order, so two align calls before complete concatenate both runs; an
        // empty iterator adds nothing.
        while (textHolderIterator.hasNext()) {
            final TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }        
    }

    @Override
    public void complete() {
        // Without a prior setUp the target is null and this call throws; after setUp with no align
        // it stores an empty definition.
        getAutonumberFormatting().setDefinition(getDefinitionTextBuilder().toString());
    }

    @Override
    public void setUp(MifObject mifObject) {
        // Throws ClassCastException for any MifObject that is not an AutonumberFormatting.
        setAutonumberFormatting((AutonumberFormatting) mifObject);
        resetDefinitionTextBuilder();
    }

    private void alignTextHolder(TextHolder textHolder) {

        String textToAppend = "";

        // The first matching type wins, so a holder that is an instance of more than one of these
        // classes is handled by the earlier branch.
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
 

	private AutonumberFormatting getAutonumberFormatting() {
		return _autonumberFormatting;
    }

    private StringBuilder getDefinitionTextBuilder() {
        return _definitionTextBuilder;
    }

    private void resetDefinitionTextBuilder() {
        getDefinitionTextBuilder().setLength(0);
    }

	private void setAutonumberFormatting(AutonumberFormatting autonumberFormatting) {
		_autonumberFormatting = autonumberFormatting;
    }
 }
