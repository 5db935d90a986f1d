/*
 * Rebuilds a Paragraph's content from a stream of translated text and placeables. setUp casts the
 * target to Paragraph, asks subclasses for iterators over the paragraph's existing cross-reference
 * and text-inset content objects (only when it contains them), and creates a fresh font aligner
 * and an empty content list. align walks the TextHolders: plain text becomes Text and Char
 * objects, and placeables become matching MIF objects, all appended in order. complete hands that
 * list to the paragraph and drops the iterators, so the calls must run as setUp, then align, then
 * complete.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.FiltersVersionUtils;
import org.brarimex.filters3.framemaker2.ObjectInfoConverter;
import org.brarimex.filters3.framemaker2.aligners.FontPropertiesAligner;
import org.brarimex.filters3.framemaker2.aligners.Messages;
import org.brarimex.filters3.framemaker2.elements.AnchoredFootnote;
import org.brarimex.filters3.framemaker2.elements.AnchoredFrame;
import org.brarimex.filters3.framemaker2.elements.AnchoredTable;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.ConditionalTextEnd;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceEnd;
import org.brarimex.filters3.framemaker2.elements.ElementEnd;
import org.brarimex.filters3.framemaker2.elements.InlineComponentEnd;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.SpecialHyphenation;
import org.brarimex.filters3.framemaker2.elements.Text;
import org.brarimex.filters3.framemaker2.elements.TextFrame;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetEnd;
import org.brarimex.filters3.framemaker2.placeables.AnchoredFootnotePlaceable;
import org.brarimex.filters3.framemaker2.placeables.AnchoredFramePlaceable;
import org.brarimex.filters3.framemaker2.placeables.AnchoredTablePlaceable;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextEndPlaceable;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceContentPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceEndPlaceable;
import org.brarimex.filters3.framemaker2.placeables.CrossReferencePlaceable;
import org.brarimex.filters3.framemaker2.placeables.ElementBeginPlaceable;
import org.brarimex.filters3.framemaker2.placeables.ElementEndPlaceable;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.InlineComponentEndPlaceable;
import org.brarimex.filters3.framemaker2.placeables.InlineComponentPlaceable;
import org.brarimex.filters3.framemaker2.placeables.MarkerPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.filters3.framemaker2.placeables.SpecialHyphenationPlaceable;
import org.brarimex.filters3.framemaker2.placeables.TextFramePlaceable;
import org.brarimex.filters3.framemaker2.placeables.TextInsetContentPlaceable;
import org.brarimex.filters3.framemaker2.placeables.TextInsetEndPlaceable;
import org.brarimex.filters3.framemaker2.placeables.TextInsetPlaceable;
import org.brarimex.filters3.framemaker2.placeables.UnderlinePlaceable;
import org.brarimex.filters3.framemaker2.placeables.VariablePlaceable;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public abstract class AbstractParagraphAligner implements ParagraphAligner {

    /**
     * Holds the pending style state shared by text, char, variable and font placeables; recreated
     * on every setUp so styles never leak between paragraphs.
     */
    private FontPropertiesAligner _fontPropertiesAligner;

    /**
     * Output list, filled in arrival order; it is null until setUp runs initParagraphContent, so
     * align must never come first.
     */
    private List<MifObject> _alignedContent;
    /**
     * Walks the paragraph's original cross-reference content objects; each content placeable
     * consumes the next one, so placeables must arrive in the original order. Null when the
     * paragraph had none or after complete.
     */
    private Iterator<MifObject> _crossReferenceContentIterator;
    private Iterator<MifObject> _textInsetContentIterator;

    private Paragraph _paragraph;

    @Override
    public void align(final AbstractXliffContent.TextHolderIterator iterator) {
        while (iterator.hasNext()) {
            TextHolder textHolder = iterator.next();

            if (textHolder instanceof TypedPlaceable) {
                handlePlaceable(textHolder);
            } else {
                handleText(textHolder.getText());
            }
        }
    }

    /**
     * Content is pushed before the iterators are cleared; any content objects not consumed by a
     * placeable are simply discarded.
     */
    @Override
    public void complete() {
        updateParagraphWithAlignedContent();
        resetTextInsetContentIterator();
        resetCrossReferenceContentIterator();
    }

    public Paragraph getParagraph() {
        return _paragraph;
    }

    public void setParagraph(final Paragraph paragraph) {
        _paragraph = paragraph;
    }

    /**
     * Throws ClassCastException for anything that is not a Paragraph.
     */
    @Override
    public void setUp(final MifObject mifObject) {
        Paragraph paragraph = (Paragraph) mifObject;
        setParagraph(paragraph);

        if (paragraph.containsObjectOfType(MifObjectType.TEXT_INSET_CONTENT)) {
            initTextInsetContentIterator();
        }

        if (paragraph.containsObjectOfType(MifObjectType.CROSS_REFERENCE_CONTENT)) {
            initCrossReferenceContentIterator();
        }

        initFontPropertiesAligner();
        initParagraphContent();
    }

    /**
     * Reuses the original object instead of building one from the placeable; when the iterator is
     * null or exhausted nothing is added and the placeable is dropped.
     */
    private void addCrossReferenceContentObjectToParagraph() {
        Iterator<MifObject> iterator = getCrossReferenceContentIterator();
        if (iterator != null && iterator.hasNext()) {
            addToAlignedContent(iterator.next());
        }
    }

    /**
     * Builds a fresh cross-reference from the info carried by the placeable itself.
     */
    private void addCrossReferenceObjectToParagraph(final CrossReferencePlaceable placeable) {
        addToAlignedContent(
                ObjectInfoConverter.convertToCrossReference(placeable.getCrossReferenceInfo()));
    }

    private void addTextInsetContentObjectToParagraph() {
        Iterator<MifObject> iterator = getTextInsetContentIterator();
        if (iterator != null && iterator.hasNext()) {
            addToAlignedContent(iterator.next());
        }
    }

    /**
     * Null and empty strings are skipped, so two adjacent special characters produce no empty Text
     * between them.
     */
    private void addTextToParagraph(final String text) {
        if (StringUtils.isNotEmpty(text)) {
            addToAlignedContent(new Text(text));
        }
    }

    /**
     * Only "lb" (hard return) and "x-tab" (tab) are accepted; any other break type throws with the
     * type in the message.
     */
    private Char convertBreakPlaceableToChar(final BreakPlaceable breakPlaceable) {
        String type = breakPlaceable.getType().getType();

        switch (type) {

        case "lb":
            return new Char(Char.CharType.HARD_RETURN.getValue());

        case "x-tab":
            return new Char(Char.CharType.TAB.getValue());

        default:
            throw new IllegalArgumentException(
                    String.format(Messages.getString("ParagraphAligner.0"), type));
        }
    }

    /**
     * Must have a case for every character matched by the pattern in processTextValue, otherwise
     * splitting that text throws.
     */
    private Char convertUnicodeToChar(final String unicode) {
        switch (unicode) {

        case "\t":
            return new Char(Char.CharType.TAB.getValue());

        case "\u00A0":
            return new Char(Char.CharType.HARD_SPACE.getValue());

        case "\u2011":
            return new Char(Char.CharType.HARD_HYPHEN.getValue());

        case "\u208B":
            return new Char(Char.CharType.NO_HYPHEN.getValue());

        default:
            throw new IllegalArgumentException(
                    String.format(Messages.getString("ParagraphAligner.1"), unicode));
        }
    }

    private List<MifObject> getAlignedContent() {
        return _alignedContent;
    }

    private Iterator<MifObject> getCrossReferenceContentIterator() {
        return _crossReferenceContentIterator;
    }

    private Iterator<MifObject> getTextInsetContentIterator() {
        return _textInsetContentIterator;
    }

    /**
     * The first matching branch wins, and a typed placeable matching no branch adds nothing. Style
     * and underline placeables only update the font aligner, while char and variable placeables
     * apply pending styles before adding, without the reset done by handleText. HTML,
     * building-block and regex placeables are written back as literal text through handleText.
     */
    private void handlePlaceable(final TextHolder textHolder) {
        if (textHolder instanceof AnchoredFootnotePlaceable) {
            addToAlignedContent(new AnchoredFootnote(
                    ((AnchoredFootnotePlaceable) textHolder).getFootnoteId()));
        } else if (textHolder instanceof AnchoredFramePlaceable) {
            addToAlignedContent(
                    new AnchoredFrame(((AnchoredFramePlaceable) textHolder).getFrameId()));
        } else if (textHolder instanceof AnchoredTablePlaceable) {
            addToAlignedContent(
                    new AnchoredTable(((AnchoredTablePlaceable) textHolder).getTableId()));
        } else if (textHolder instanceof CharPlaceable) {
            getFontPropertiesAligner().applyStylesToFont();
            addToAlignedContent(new Char(((CharPlaceable) textHolder).getValue()));
        } else if (textHolder instanceof ConditionalTextEndPlaceable) {
            addToAlignedContent(new ConditionalTextEnd());
        } else if (textHolder instanceof ConditionalTextPlaceable) {
            addToAlignedContent(ObjectInfoConverter.convertToConditionalText(
                    ((ConditionalTextPlaceable) textHolder).getConditionalTextInfo()));
        } else if (textHolder instanceof CrossReferenceEndPlaceable) {
            addToAlignedContent(new CrossReferenceEnd());
        } else if (textHolder instanceof CrossReferenceContentPlaceable) {
            addCrossReferenceContentObjectToParagraph();
        } else if (textHolder instanceof CrossReferencePlaceable) {
            // In version-five aligning the original content object is reused; otherwise the
            // cross-reference is rebuilt from placeable info.
            if (FiltersVersionUtils.isVersionFiveFileAligning()) {
                addCrossReferenceContentObjectToParagraph();
            } else {
                addCrossReferenceObjectToParagraph((CrossReferencePlaceable) textHolder);
            }
        } else if (textHolder instanceof ElementBeginPlaceable) {
            addToAlignedContent(ObjectInfoConverter
                    .convertToElementBegin(((ElementBeginPlaceable) textHolder).getElementInfo()));
        } else if (textHolder instanceof ElementEndPlaceable) {
            addToAlignedContent(
                    new ElementEnd(((ElementEndPlaceable) textHolder).getElementEndTag()));
        } else if (textHolder instanceof FontPropertiesPlaceable) {
            FontPropertiesAligner aligner = getFontPropertiesAligner();
            aligner.handleFontPropertiesPlaceable((FontPropertiesPlaceable) textHolder);
            addToAlignedContent(aligner.getAlignedFont());
        } else if (textHolder instanceof StylePlaceable) {
            getFontPropertiesAligner().handleStylePlaceable((StylePlaceable) textHolder);
        } else if (textHolder instanceof InlineComponentEndPlaceable) {
            addToAlignedContent(new InlineComponentEnd());
        } else if (textHolder instanceof InlineComponentPlaceable) {
            addToAlignedContent(ObjectInfoConverter.convertToInlineComponent(
                    ((InlineComponentPlaceable) textHolder).getComponentType()));
        } else if (textHolder instanceof MarkerPlaceable) {
            addToAlignedContent(ObjectInfoConverter
                    .convertToMarker(((MarkerPlaceable) textHolder).getMarkerInfo()));
        } else if (textHolder instanceof SpecialHyphenationPlaceable) {
            addToAlignedContent(new SpecialHyphenation(
                    ((SpecialHyphenationPlaceable) textHolder).getValue()));
        } else if (textHolder instanceof TextFramePlaceable) {
            addToAlignedContent(
                    new TextFrame(((TextFramePlaceable) textHolder).getTextFrameId()));
        } else if (textHolder instanceof UnderlinePlaceable) {
            getFontPropertiesAligner()
                    .handleUnderlinePlaceable((UnderlinePlaceable) textHolder);
        } else if (textHolder instanceof VariablePlaceable) {
            getFontPropertiesAligner().applyStylesToFont();
            addToAlignedContent(ObjectInfoConverter
                    .convertToVariable(((VariablePlaceable) textHolder).getVariableInfo()));
        } else if (textHolder instanceof BreakPlaceable) {
            addToAlignedContent(convertBreakPlaceableToChar(((BreakPlaceable) textHolder)));
        } else if (textHolder instanceof HtmlElementPlaceable) {
            handleText(((HtmlElementPlaceable) textHolder).getHtmlElementValue());
        } else if (textHolder instanceof HtmlEntityPlaceable) {
            handleText(((HtmlEntityPlaceable) textHolder).getHtmlEntityValue());
        } else if (textHolder instanceof BuildingBlockPlaceable) {
            handleText(((BuildingBlockPlaceable) textHolder).getBuildingBlockName());
        } else if (textHolder instanceof RegexPlaceable) {
            handleText(((RegexPlaceable) textHolder).getCaptured());
        } else if (textHolder instanceof TextInsetPlaceable) {
            addToAlignedContent(ObjectInfoConverter.convertToTextInset(
                    ((TextInsetPlaceable) textHolder).getTextInsetInfo()));
        } else if (textHolder instanceof TextInsetEndPlaceable) {
            addToAlignedContent(new TextInsetEnd());
        } else if (textHolder instanceof TextInsetContentPlaceable) {
            addTextInsetContentObjectToParagraph();
        }
    }

    /**
     * Resetting after the text keeps its styles from carrying over to the next text run.
     */
    private void handleText(final String text) {
        FontPropertiesAligner aligner = getFontPropertiesAligner();
        aligner.applyStylesToFont();
        processTextValue(text);
        aligner.reset();
    }

    // Splits the text into Text objects and Char objects for tabs, hard spaces and special hyphens
    private void processTextValue(final String text) {
        Matcher matcher = Pattern.compile("[\t\u00A0\u2011\u208B]").matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // Replacing the match with "" leaves only the text preceding it in the buffer.
            matcher.appendReplacement(buffer, "");
            addTextToParagraph(buffer.toString());
            addToAlignedContent(convertUnicodeToChar(matcher.group()));
            // Clearing keeps each Text to the run since the previous match; the matcher tracks its
            // own append position, so this does not disturb it.
            buffer.delete(0, buffer.length());
        }
        matcher.appendTail(buffer);
        addTextToParagraph(buffer.toString());
    }

    /**
     * Subclasses add objects through this hook; it requires setUp to have created the list.
     */
    protected void addToAlignedContent(final MifObject mifObject) {
        getAlignedContent().add(mifObject);
    }

    protected FontPropertiesAligner getFontPropertiesAligner() {
        return _fontPropertiesAligner;
    }

    /**
     * Implementations pass their iterator to the overload below; setUp calls this only when the
     * paragraph has cross-reference content.
     */
    protected abstract void initCrossReferenceContentIterator();

    protected void initCrossReferenceContentIterator(final Iterator<MifObject> iterator) {
        _crossReferenceContentIterator = iterator;
    }

    /**
     * Overridable; called on each setUp so a paragraph starts with no style state.
     */
    protected void initFontPropertiesAligner() {
        _fontPropertiesAligner = new FontPropertiesAligner();
    }

    protected void initParagraphContent() {
        _alignedContent = new ArrayList<MifObject>();
    }

    /**
     * Same contract as the cross-reference variant, but for text-inset content objects.
     */
    protected abstract void initTextInsetContentIterator();

    protected void initTextInsetContentIterator(final Iterator<MifObject> iterator) {
        _textInsetContentIterator = iterator;
    }

    protected void resetCrossReferenceContentIterator() {
        _crossReferenceContentIterator = null;
    }

    protected void resetTextInsetContentIterator() {
        _textInsetContentIterator = null;
    }

    /**
     * Replaces the paragraph's content with everything collected since setUp.
     */
    protected void updateParagraphWithAlignedContent() {
        getParagraph().updateContent(getAlignedContent());
    }

}
