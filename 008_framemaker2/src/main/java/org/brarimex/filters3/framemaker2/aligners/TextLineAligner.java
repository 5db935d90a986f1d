/*
 * Rebuilds a text line's content as a sequence of MIF objects from translated content. setUp
 * clears the line and gives it a fresh FontPropertiesAligner. align then walks the text holders in
 * order: characters and breaks become Char objects, font placeables become font objects, and text
 * runs become Text objects split around special characters. Style and underline placeables only
 * feed the font aligner, which is applied before the next character or text run. Objects are
 * appended in the order they are produced, so the order of the holders decides the output.
 */
package org.brarimex.filters3.framemaker2.aligners;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Text;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.filters3.framemaker2.placeables.UnderlinePlaceable;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class TextLineAligner implements MifObjectAligner {
    /**
     * Font state for the current line; setUp replaces it, so no style state carries over from one
     * line to the next.
     */
    private FontPropertiesAligner _fontPropertiesAligner;

    private TextLine              _textLine;

    public TextLineAligner() {
    }

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }
    }

    /**
     * Order matters: a style or underline placeable must come before the text it should affect,
     * because handleText calls applyStylesToFont before each run and reset after it. Typed
     * placeables of kinds not listed here add nothing to the line.
     */
    public void alignTextHolder(TextHolder textHolder) {
        if (textHolder instanceof TypedPlaceable) {
            if (textHolder instanceof CharPlaceable) {
                getFontPropertiesAligner().applyStylesToFont();
                addObjectToTextLine(new Char(((CharPlaceable) textHolder).getValue()));
            } else if (textHolder instanceof FontPropertiesPlaceable) {
                FontPropertiesAligner fontPropertiesAligner = getFontPropertiesAligner();
                fontPropertiesAligner.handleFontPropertiesPlaceable((FontPropertiesPlaceable) textHolder);
                // The font object is added where the placeable stood in the sequence, after the
                // aligner has absorbed its properties.
                addObjectToTextLine(fontPropertiesAligner.getAlignedFont());
            } else if (textHolder instanceof StylePlaceable) {
                getFontPropertiesAligner().handleStylePlaceable((StylePlaceable) textHolder);
            } else if (textHolder instanceof UnderlinePlaceable) {
                getFontPropertiesAligner().handleUnderlinePlaceable((UnderlinePlaceable) textHolder);
            } else if (textHolder instanceof BreakPlaceable) {
                addObjectToTextLine(convertBreakPlaceableToChar((BreakPlaceable) textHolder));
            } else if (textHolder instanceof HtmlElementPlaceable) {
                handleText(((HtmlElementPlaceable) textHolder).getHtmlElementValue());
            } else if (textHolder instanceof HtmlEntityPlaceable) {
                handleText(((HtmlEntityPlaceable) textHolder).getHtmlEntityValue());
            } else if (textHolder instanceof BuildingBlockPlaceable) {
                handleText(((BuildingBlockPlaceable) textHolder).getBuildingBlockName());
            } else if (textHolder instanceof RegexPlaceable) {
                handleText(((RegexPlaceable) textHolder).getCaptured());
            }
        } else {
            handleText(textHolder.getText());
        }
    }

    @Override
    public void setUp(MifObject mifObject) {
        TextLine textLine = (TextLine) mifObject;
        // Emptying the line first makes the aligned objects replace its old content rather than
        // follow it.
        textLine.getLineContent().clear();
        setTextLine(textLine);
        setFontPropertiesAligner(new FontPropertiesAligner());
    }

    private void addObjectToTextLine(MifObject mifObject) {
        getTextLine().addToLineContent(mifObject);
    }

    private void addTextToTextLine(String textValue) {
        if (StringUtils.isNotEmpty(textValue)) {
            addObjectToTextLine(new Text(textValue));
        }
    }

    private Char convertBreakPlaceableToChar(BreakPlaceable breakPlaceable) {
        // Only the "lb" and "x-tab" break types are accepted; any other type stops alignment with
        // an IllegalArgumentException.
        String placeableType = breakPlaceable.getType().getType();
        switch (placeableType) {
        case "lb":
            return new Char(Char.CharType.HARD_RETURN.getValue());
        case "x-tab":
            return new Char(Char.CharType.TAB.getValue());
        default:
            throw new IllegalArgumentException(String.format(Messages.getString("TextLineAligner.1"), placeableType));
        }
    }

    private Char convertUnicodeToChar(String charValue) {
        switch (charValue) {
        case "\t":
            return new Char(Char.CharType.TAB.getValue());
        case "\u00A0":
            return new Char(Char.CharType.HARD_SPACE.getValue());
        case "\u2011":
            return new Char(Char.CharType.HARD_HYPHEN.getValue());
        case "\u208B":
            return new Char(Char.CharType.NO_HYPHEN.getValue());
        default:
            throw new IllegalArgumentException(String.format(Messages.getString("TextLineAligner.0"), charValue));
        }
    }

    private FontPropertiesAligner getFontPropertiesAligner() {
        return _fontPropertiesAligner;
    }

    private TextLine getTextLine() {
        return _textLine;
    }

    private void handleText(String text) {
        FontPropertiesAligner fontPropertiesAligner = getFontPropertiesAligner();
        fontPropertiesAligner.applyStylesToFont();
        processTextValue(text);
        fontPropertiesAligner.reset();
    }

    private void processTextValue(String text) {
        // Matches exactly the four characters that convertUnicodeToChar maps to Char objects: tab,
        // no-break space, U+2011 and U+208B.
        Pattern pattern = Pattern.compile("[\t\u00A0\u2011\u208B]");
        Matcher matcher = pattern.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // Replacing the match with an empty string copies only the text before it into the
            // buffer. That text is added as a Text, and the buffer is then cleared, so each
            // segment holds just the text since the previous match. For example, "a\tb" gives Text
            // "a", Char TAB, Text "b", while "\tb" gives Char TAB, Text "b" because the empty
            // leading segment is skipped.
            matcher.appendReplacement(buffer, "");
            addTextToTextLine(buffer.toString());
            addObjectToTextLine(convertUnicodeToChar(matcher.group()));
            buffer.delete(0, buffer.length());
        }
        // appendTail adds the text after the last match, or the whole string when nothing matched;
        // an empty result adds no Text.
        matcher.appendTail(buffer);
        addTextToTextLine(buffer.toString());
    }

    private void setFontPropertiesAligner(FontPropertiesAligner fontPropertiesAligner) {
        _fontPropertiesAligner = fontPropertiesAligner;
    }

    private void setTextLine(TextLine textLine) {
        _textLine = textLine;
    }
}
