/*
 * Rebuilds a variable format's definition string from translated content. setUp binds the
 * VariableFormat and empties the shared buffer, alignTextHolder appends one string per text
 * holder, and complete stores the buffer as the definition. setUp must come before the other
 * calls. The buffer is reused across formats and cleared only in setUp.
 */
package org.brarimex.filters3.framemaker2.aligners;

import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CharacterFormatPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class VariableFormatAligner implements MifObjectAligner {
    private VariableFormat _variableFormat;
    /**
     * Reused across formats; only setUp empties it.
     */
    private StringBuilder  _definitionTextBuilder = new StringBuilder();

    public VariableFormatAligner() {

    }

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }
    }

    /**
     * Unlike the other aligners here, there is no TypedPlaceable check: any holder that matches
     * none of the listed kinds, typed or not, falls through to getText. A character format
     * placeable contributes its format name, so text "Rev " followed by a character format named
     * "Emphasis" gives "Rev Emphasis".
     */
    public void alignTextHolder(TextHolder textHolder) {
        String textToAppend = "";
        if (textHolder instanceof HtmlElementPlaceable) {
            textToAppend = ((HtmlElementPlaceable) textHolder).getHtmlElementValue();
        } else if (textHolder instanceof HtmlEntityPlaceable) {
            textToAppend = ((HtmlEntityPlaceable) textHolder).getHtmlEntityValue();
        } else if (textHolder instanceof BuildingBlockPlaceable) {
            textToAppend = ((BuildingBlockPlaceable) textHolder).getBuildingBlockName();
        }  else if (textHolder instanceof CharacterFormatPlaceable) {
            textToAppend = ((CharacterFormatPlaceable) textHolder).getCharacterFormatName();
        }else if (textHolder instanceof HexCharPlaceable) {
            textToAppend = ((HexCharPlaceable) textHolder).getHexChar();
        } else if (textHolder instanceof RegexPlaceable) {
            textToAppend = ((RegexPlaceable) textHolder).getCaptured();
        } else {
            textToAppend = textHolder.getText();
        }
       getDefinitionTextBuilder().append(textToAppend);
    }

    @Override
    public void complete() {
        // Writes the whole accumulated buffer. Because the buffer is not cleared here, a second
        // complete without setUp writes the same text again, plus anything aligned in between.
        getVariableFormat().setDefinition(getDefinitionTextBuilder().toString());
    }

    @Override
    public void setUp(MifObject mifObject) {
        // The cast throws ClassCastException for any object that is not a VariableFormat.
        setVariableFormat((VariableFormat) mifObject);
        resetDefinitionTextBuilder();
    }

    private StringBuilder getDefinitionTextBuilder() {
        return _definitionTextBuilder;
    }

    private VariableFormat getVariableFormat() {
        return _variableFormat;
    }

    private void resetDefinitionTextBuilder() {
        getDefinitionTextBuilder().setLength(0);
    }

    private void setVariableFormat(VariableFormat variableFormat) {
        _variableFormat = variableFormat;
    }
}
