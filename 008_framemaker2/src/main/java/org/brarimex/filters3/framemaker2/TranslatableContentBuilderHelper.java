/*
 * Builds one translatable segment from a stream of FrameMaker content items, turning text and
 * document objects into typed placeables inside an XLIFF content builder. Most write methods first
 * flush whatever the PlaceablesOrderHandler has queued, then add their own placeable with the next
 * sequential index, then clear the first-content flag. Style state (bold, italic, underline type
 * and the rest) is kept between calls, so writeStylePlaceables queues an opening placeable only
 * when a style starts and a closing one when it stops. Each closing placeable is paired with its
 * opening one through a reference id stored per style type. getTranslatableContent closes styles
 * still open and flushes the queue before returning the content, and resetContent returns every
 * field to its starting state for the next segment.
 */
package org.brarimex.filters3.framemaker2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.framemaker2.elements.AnchoredFootnote;
import org.brarimex.filters3.framemaker2.elements.AnchoredFrame;
import org.brarimex.filters3.framemaker2.elements.AnchoredTable;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.ConditionalText;
import org.brarimex.filters3.framemaker2.elements.CrossReference;
import org.brarimex.filters3.framemaker2.elements.ElementBegin;
import org.brarimex.filters3.framemaker2.elements.ElementEnd;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.InlineComponent;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.SpecialHyphenation;
import org.brarimex.filters3.framemaker2.elements.TextFrame;
import org.brarimex.filters3.framemaker2.elements.Variable;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInset;
import org.brarimex.filters3.framemaker2.placeables.AnchoredFootnotePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.AnchoredFramePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.AnchoredTablePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CharPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextInfo;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceContentPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceInfo;
import org.brarimex.filters3.framemaker2.placeables.CrossReferencePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ElementBeginInfo;
import org.brarimex.filters3.framemaker2.placeables.ElementBeginPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ElementEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesInfo;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.InlineComponentEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.InlineComponentPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.MarkerInfo;
import org.brarimex.filters3.framemaker2.placeables.MarkerLevelSeparatorPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.MarkerPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.SpecialHyphenationPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextFramePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextInsetContentPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextInsetEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextInsetInfo;
import org.brarimex.filters3.framemaker2.placeables.TextInsetPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.UnderlinePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.VariableInfo;
import org.brarimex.filters3.framemaker2.placeables.VariablePlaceableType;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class TranslatableContentBuilderHelper 
{
	/**
	 * Receives the text and placeables of the current segment; resetContent replaces it with a new
	 * builder instead of clearing it.
	 */
	private TranslatableContentBuilder _translatableContentBuilder;
	/**
	 * Holds placeables that are queued rather than added directly (style openings and closings,
	 * font properties); they reach the builder only when some later call flushes it through
	 * writePlaceables.
	 */
	private PlaceablesOrderHandler _placeablesOrderHandler;
	/**
	 * Maps a style type name to the reference id of that style's currently open placeable, so the
	 * matching closing placeable can carry the same id; an entry is overwritten each time the
	 * style opens again.
	 */
	private Map<String, String> _referenceIdMap;
	
	/**
	 * Reference id to give the next opening style placeable, starting at 1; the same object is
	 * read and then incremented by each opening, so ids are never reused within a segment.
	 */
	private MutableInt _lastReferenceId;
	/**
	 * Source of placeable indexes, starting at 1 and advanced once per created placeable, whether
	 * it is added, queued or closing.
	 */
	private int _placeableCounter;
	/**
	 * True until the first text or placeable of the segment is written; its value is passed to
	 * each writePlaceables flush.
	 */
	private boolean _writingFirstContent;
	/**
	 * These flags are true while an opening placeable for that style has been queued and no
	 * closing one has followed.
	 */
	private boolean _bold;
	private boolean _italic;
	private boolean _subscript;
	private boolean _superscript;
	private boolean _striketrough;	
	/**
	 * Null means no underline is open; otherwise it holds the underline type of the open underline
	 * placeable, so a change of type can be detected.
	 */
	private String _currentUnderlineType;

	/**
	 * Sets up the same state that resetContent produces, so a new helper and a reset one behave
	 * alike.
	 */
	public TranslatableContentBuilderHelper()
	{
		super();
		_translatableContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		_placeablesOrderHandler = new PlaceablesOrderHandler();
		_referenceIdMap = new HashMap<String, String>();
		_lastReferenceId = new MutableInt(1);
		_placeableCounter = 1;
		_writingFirstContent = true;
	}
	
	/**
	 * Adds the break straight to the builder without flushing the queue and without clearing the
	 * first-content flag, so queued style placeables land after the break; it still consumes a
	 * placeable index.
	 */
	public void addBreakPlaceable(BreakPlaceableType breakPlaceableType)
	{		
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		contentBuilder.addPlaceable(breakPlaceableType.createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));
	}
	
	/**
	 * Null or empty text is ignored completely: no flush happens and the first-content flag keeps
	 * its value.
	 */
	public void addText(String text)
	{
		if (StringUtils.isNotEmpty(text))
		{
			TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
			
			// Flushing before the text puts any queued style openings ahead of the text they
			// format and queued closings behind the text before it.
			getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
			contentBuilder.addText(text);
			
			setWritingFirstContent(false);
		}		
	}
	
	/**
	 * The footnote placeable is identified only by the footnote's id and is added as one item.
	 */
	public void writeAnchoredFootnotePlaceable(AnchoredFootnote anchoredFootnote)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(AnchoredFootnotePlaceableType.getInstance().createPlaceable(anchoredFootnote.getId(), getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	public void writeAnchoredFramePlaceable(AnchoredFrame anchoredFrame)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());			
		TypedPlaceable placeable = AnchoredFramePlaceableType.getInstance().createPlaceable(anchoredFrame.getId(), getNextPlaceableIndex());
		// The same fixed equivalent text is given to anchored frame, anchored table, building
		// block, cross-reference, marker and variable placeables.
		placeable.setEquivText("Value"); //placeholder
		contentBuilder.addPlaceable(placeable);

		setWritingFirstContent(false);
	}
	
	public void writeAnchoredTablePlaceable(AnchoredTable anchoredTable)
	{		
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		TypedPlaceable placeable = AnchoredTablePlaceableType.getInstance().createPlaceable(anchoredTable.getId(), getNextPlaceableIndex());
		placeable.setEquivText("Value"); //placeholder
		contentBuilder.addPlaceable(placeable);
		
		setWritingFirstContent(false);
	}

	public void writeBuildingBlockPlaceable(String buildingBlockName)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		TypedPlaceable placeable = BuildingBlockPlaceableType.getInstance().createPlaceable(buildingBlockName, getNextPlaceableIndex());
		placeable.setEquivText("Value"); //placeholder
		contentBuilder.addPlaceable(placeable);
		
		setWritingFirstContent(false);
	}

	/**
	 * The placeable carries the value of the character's type, not the Char object itself.
	 */
	public void writeCharPlaceable(Char character)
	{		
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());				
		contentBuilder.addPlaceable(CharPlaceableType.getInstance().createPlaceable(character.getType().getValue(), getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	/**
	 * Carries only a standalone closing type and an index, with no condition data of its own.
	 */
	public void writeConditionalTextEndPlaceable()
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(ConditionalTextEndPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}

	/**
	 * The condition data is wrapped in a ConditionalTextInfo before the placeable is created from
	 * it.
	 */
	public void writeConditionalTextPlaceable(ConditionalText conditionalText)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());		
		contentBuilder.addPlaceable(ConditionalTextPlaceableType.getInstance().createPlaceable(new ConditionalTextInfo(conditionalText), getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	/**
	 * Like the other standalone markers, it takes no argument and consumes one index.
	 */
	public void writeCrossReferenceContentPlaceable()
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(CrossReferenceContentPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	public void writeCrossReferenceEndPlaceable()
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(CrossReferenceEndPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	/**
	 * The cross-reference is wrapped in an info object before the queue is flushed, and the
	 * placeable then gets the next index.
	 */
	public void writeCrossReferencePlaceable(CrossReference crossReference)
	{
		CrossReferenceInfo crossReferenceInfo = new CrossReferenceInfo(crossReference);		
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());		
		TypedPlaceable placeable = CrossReferencePlaceableType.getInstance().createPlaceable(crossReferenceInfo, getNextPlaceableIndex());
		placeable.setEquivText("Value"); //placeholder
		contentBuilder.addPlaceable(placeable);
		
		setWritingFirstContent(false);
	}
	
	/**
	 * The element's data is wrapped in an ElementBeginInfo; the matching end placeable is built
	 * from the element's tag in writeElementEndPlaceable.
	 */
	public void writeElementBeginPlaceable(ElementBegin element)
	{
		ElementBeginInfo elementInfo = new ElementBeginInfo(element);		
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());		
		contentBuilder.addPlaceable(ElementBeginPlaceableType.getInstance().createPlaceable(elementInfo, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	public void writeElementEndPlaceable(ElementEnd elementEnd)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());		
		contentBuilder.addPlaceable(ElementEndPlaceableType.getInstance().createPlaceable(elementEnd.getTag(), getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	/**
	 * Unlike the other write methods, this one only queues its placeable; it reaches the builder
	 * at the next flush, at the latest in getTranslatableContent. An index is used only when the
	 * font info is not empty, but the first-content flag is cleared in both cases.
	 */
	public void writeFontPropertiesPlaceable(Font font)
	{
		FontPropertiesInfo fontPropertiesInfo = new FontPropertiesInfo(font);
		
		//Only write Font properties info if font properties are set
		if (!fontPropertiesInfo.isEmpty())
		{			
			getPlaceablesOrderHandler().addNonOrderingPlaceables(FontPropertiesPlaceableType.getInstance().createPlaceable(fontPropertiesInfo, getNextPlaceableIndex()));
		}		
		
		setWritingFirstContent(false);
	}
	
	/**
	 * Uses the HEX_CHAR constant of the placeable type and stores the matched text as given.
	 */
	public void writeHexCharPlaceable(String matchedGroup)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(HexCharPlaceableType.HEX_CHAR.createPlaceable(matchedGroup, getNextPlaceableIndex()));		

		setWritingFirstContent(false);
	}
	
	/**
	 * The regex, HTML element and HTML entity writers differ only in the placeable type that wraps
	 * the matched value.
	 */
	public void writeRegexPlaceable(String regexValue)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(RegexPlaceableType.getInstance().createPlaceable(regexValue, getNextPlaceableIndex()));		

		setWritingFirstContent(false);
	}

	public void writeHtmlElementPlaceable(String htmlElementValue)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(HtmlElementPlaceableType.getInstance().createPlaceable(htmlElementValue, getNextPlaceableIndex()));		

		setWritingFirstContent(false);
	}
	
	public void writeHtmlEntityPlaceable(String htmlEntityValue)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(HtmlEntityPlaceableType.getInstance().createPlaceable(htmlEntityValue, getNextPlaceableIndex()));		

		setWritingFirstContent(false);
	}
	
	public void writeInlineComponentEndPlaceable()
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(InlineComponentEndPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));		

		setWritingFirstContent(false);
	}
	
	/**
	 * The placeable is built from the component's type rather than from the component object.
	 */
	public void writeInlineComponentPlaceable(InlineComponent inlineComponent)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());		
		contentBuilder.addPlaceable(InlineComponentPlaceableType.getInstance().createPlaceable(inlineComponent.getType(), getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	public void writeMarkerLevelSeparatorPlaceable()
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(MarkerLevelSeparatorPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	/**
	 * The marker is wrapped in a MarkerInfo, and its placeable also gets the fixed equivalent
	 * text.
	 */
	public void writeMarkerPlaceable(Marker marker)
	{
		MarkerInfo markerInfo = new MarkerInfo(marker);
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		TypedPlaceable placeable = MarkerPlaceableType.getInstance().createPlaceable(markerInfo, getNextPlaceableIndex());		
		placeable.setEquivText("Value"); //placeholder
		contentBuilder.addPlaceable(placeable);
		
		setWritingFirstContent(false);
	}

	/**
	 * Only the hyphenation's value is passed to the placeable type.
	 */
	public void writeSpecialHyphenationPlaceable(SpecialHyphenation specialHyphenation)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		contentBuilder.addPlaceable(SpecialHyphenationPlaceableType.getInstance().createPlaceable(specialHyphenation.getValue(), getNextPlaceableIndex()));

		setWritingFirstContent(false);
	}
	
	/**
	 * Compares the incoming font with the tracked state in this fixed order (bold, italic,
	 * underline, superscript, subscript, strikethrough), only queuing placeables. Example on a
	 * fresh helper with a bold italic font: bold opens with index 1 and reference 1, italic with
	 * index 2 and reference 2; after addText and getTranslatableContent, italic closes with index
	 * 3 and reference 2, then bold with index 4 and reference 1.
	 */
	public void writeStylePlaceables(Font font)
	{
		writeBoldPlaceable(font);		
		writeItalicPlaceable(font);
		writeUnderlinePlaceable(font);
		writeSuperscriptPlaceable(font);
		writeSubscriptPlaceable(font);
		writeStriketroughPlaceable(font);		
	}

	/**
	 * The text frame placeable is identified by the frame's id.
	 */
	public void writeTextFramePlaceable(TextFrame textFrame)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
      
		contentBuilder.addPlaceable(TextFramePlaceableType.getInstance().createPlaceable(textFrame.getId(), getNextPlaceableIndex()));
			
		setWritingFirstContent(false);
   }
   
   /**
    * Standalone marker with no text inset data; the inset's data goes into
    * writeTextInsetPlaceable.
    */
   public void writeTextInsetContentPlaceable()
   {
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		
		contentBuilder.addPlaceable(TextInsetContentPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	public void writeTextInsetEndPlaceable()
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		
		contentBuilder.addPlaceable(TextInsetEndPlaceableType.getInstance().createPlaceable(PlaceableClosingType.STANDALONE, getNextPlaceableIndex()));

		setWritingFirstContent(false);		
   }
   
   /**
    * The inset is wrapped in a TextInsetInfo before the queue is flushed.
    */
   public void writeTextInsetPlaceable(TextInset textInset)
   {
		TextInsetInfo textInsetInfo = new TextInsetInfo(textInset);
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();
		
		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());		
		contentBuilder.addPlaceable(TextInsetPlaceableType.getInstance().createPlaceable(textInsetInfo, getNextPlaceableIndex()));
		
		setWritingFirstContent(false);
	}
	
	/**
	 * The variable is wrapped in a VariableInfo, and its placeable also gets the fixed equivalent
	 * text.
	 */
	public void writeVariablePlaceable(Variable variable)
	{
		TranslatableContentBuilder contentBuilder = getTranslatableContentBuilder();

		getPlaceablesOrderHandler().writePlaceables(contentBuilder, isWritingFirstContent());
		TypedPlaceable placeable = VariablePlaceableType.getInstance().createPlaceable(new VariableInfo(variable), getNextPlaceableIndex());
		placeable.setEquivText("Value"); //placeholder
		contentBuilder.addPlaceable(placeable);
		
		setWritingFirstContent(false);
   }
   
	/**
	 * Closing covers only the style placeables; no other placeable type is tracked as open.
	 */
	private void closePlaceables()
	{
		closeStylePlaceables();
	}
	
	/**
	 * Queues a closing placeable for each style still open, in the reverse of the order
	 * writeStylePlaceables opens them, so styles opened in one call close in mirrored nesting. The
	 * flags are not cleared here; only resetContent clears them.
	 */
	private void closeStylePlaceables()
	{
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();			
				
		if (isStriketrough())
		{
			TypedPlaceable striketroughPlaceable = StylePlaceableType.STRIKE_THROUGH.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());
			
			// A set flag means the opening branch already stored an entry for this type, so the
			// lookup finds the id of the placeable being closed.
			striketroughPlaceable.setReferenceId(getReferenceIdMap().get(StylePlaceableType.STRIKE_THROUGH.type()).toString());
			placeablesOrderHandler.addClosingPlaceable(striketroughPlaceable);
		}
			
		if (isSubscript())
		{
			TypedPlaceable subscriptPlaceable = StylePlaceableType.SUBSCRIPT.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

			subscriptPlaceable.setReferenceId(getReferenceIdMap().get(StylePlaceableType.SUBSCRIPT.type()).toString());			
			placeablesOrderHandler.addClosingPlaceable(subscriptPlaceable);
		}
		
		if (isSuperscript())
		{
			TypedPlaceable superscriptPlaceable = StylePlaceableType.SUPERSCRIPT.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

			superscriptPlaceable.setReferenceId(getReferenceIdMap().get(StylePlaceableType.SUPERSCRIPT.type()).toString());			
			placeablesOrderHandler.addClosingPlaceable(superscriptPlaceable);
		}
		
		// Underline is tracked by its type string rather than a flag, so a non-null value stands
		// for an open underline.
		if (getCurrentUnderlineType() != null)
		{
			TypedPlaceable underlinePlaceable = UnderlinePlaceableType.getInstance().createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());
			
			// The map already holds Strings, so this lookup needs no conversion.
			underlinePlaceable.setReferenceId(getReferenceIdMap().get(UnderlinePlaceableType.getInstance().type()));
			placeablesOrderHandler.addClosingPlaceable(underlinePlaceable);
		}
		
		if (isItalic())
		{
			TypedPlaceable italicPlaceable = StylePlaceableType.ITALIC.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

			italicPlaceable.setReferenceId(getReferenceIdMap().get(StylePlaceableType.ITALIC.type()).toString());
			placeablesOrderHandler.addClosingPlaceable(italicPlaceable);
		}
		
		if (isBold())
		{								
			TypedPlaceable boldPlaceable = StylePlaceableType.BOLD.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

			boldPlaceable.setReferenceId(getReferenceIdMap().get(StylePlaceableType.BOLD.type()).toString());
			placeablesOrderHandler.addClosingPlaceable(boldPlaceable);
		}
	}
	
	private String getCurrentUnderlineType()
	{
		return _currentUnderlineType;
	}
	
	/**
	 * Returns the current count and then advances it, so the first call in a segment yields "1"
	 * and the next "2".
	 */
	private String getNextPlaceableIndex()
	{
		return Integer.toString(_placeableCounter++);
	}
	
	/**
	 * Returns the shared counter object itself and does not advance it; callers read its value and
	 * then call increment.
	 */
	private MutableInt getNextReferenceId()
	{
		return _lastReferenceId;	
	}
	
	private PlaceablesOrderHandler getPlaceablesOrderHandler()
	{
		return _placeablesOrderHandler;
	}
	
	private Map<String, String> getReferenceIdMap()
	{
		return _referenceIdMap;
	}
	
	private TranslatableContentBuilder getTranslatableContentBuilder()
	{
		return _translatableContentBuilder;
	}

	private boolean isBold()
	{
		return _bold;
	}
	
	private boolean isItalic()
	{
		return _italic;
	}
				
	private boolean isStriketrough()
	{
		return _striketrough;
	}
	
	private boolean isSubscript()
	{
		return _subscript;
	}
	
	private boolean isSuperscript()
	{
		return _superscript;
	}
	
	private boolean isWritingFirstContent()
	{
		return _writingFirstContent;
	}
	
	/**
	 * A new object replaces the counter, and getNextReferenceId is called anew each time, so no
	 * caller keeps the old object.
	 */
	private void resetLastReferenceId()
	{
		_lastReferenceId = new MutableInt(1);
	}
	
	private void resetPlaceableCounter()
	{
		_placeableCounter = 1;
	}
	
	private void resetPlaceablesOrderHandler()
	{
		_placeablesOrderHandler = new PlaceablesOrderHandler();   
   }
	
	/**
	 * Clears the style state without queuing any closing placeables; the reference id map is kept,
	 * but each entry is overwritten when its style opens again, before any closing placeable reads
	 * it.
	 */
	private void resetStyles()
	{
		setBold(false);
		setItalic(false);
		setSuperscript(false);
		setSubscript(false);
		setStriketrough(false);
		setCurrentUnderlineType(null);
	}
	
	/**
	 * A new segment-type XLIFF builder replaces the old one, which is dropped with whatever it
	 * held.
	 */
	private void resetTranslatableContentBuilder()
	{
		_translatableContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
	}
	
	private void setBold(boolean bold)
	{
		_bold = bold;
	}
	
	private void setCurrentUnderlineType(String currentUnderlineType)
	{
		_currentUnderlineType = currentUnderlineType;
	}
	
	private void setItalic(boolean italic)
	{
		_italic = italic;
	}
							
	private void setStriketrough(boolean striketrough)
	{
		_striketrough = striketrough;
	}
	
	private void setSubscript(boolean subscript)
	{
		_subscript = subscript;
	}
	
	private void setSuperscript(boolean superscript)
	{
		_superscript = superscript;
	}
	
	private void setWritingFirstContent(boolean writingFirstContent)
	{
		_writingFirstContent = writingFirstContent;
	}	
	
	/**
	 * Four cases: open and still bold does nothing; open but no longer bold queues a closing
	 * placeable with the stored id; closed but now bold queues an opening placeable with a new id;
	 * closed and not bold does nothing.
	 */
	private void writeBoldPlaceable(Font font)
	{
		boolean isBold = isBold();
		boolean incomingBold = font.isBold();				
		TypedPlaceable boldPlaceable = null;
		Map<String, String> referenceIdMap = getReferenceIdMap();
		String referenceId = null;
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
						
		if (isBold)
		{
			//If current bold style exists
			
			if (!incomingBold)
			{
				//and incoming style does not have it, then close placeable
				
				boldPlaceable = StylePlaceableType.BOLD.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

				//set placeable's referencedId
				referenceId = referenceIdMap.get(StylePlaceableType.BOLD.type());
				// The closing placeable reuses the id stored when bold opened, which pairs the two
				// in the output.
				boldPlaceable.setReferenceId(referenceId);			
				placeablesOrderHandler.addClosingPlaceable(boldPlaceable);				
				setBold(false);
			}						
		}
		else
		{
			//If current bold style does not exist
			
			if (incomingBold)
			{
				//but incoming style has it, then open placeable										

				//set placeable's ID
				boldPlaceable = StylePlaceableType.BOLD.createPlaceable(PlaceableClosingType.OPEN, getNextPlaceableIndex());
				
				//set and increment reference ID counter				
				MutableInt nextReferenceId = getNextReferenceId();
				referenceId = nextReferenceId.toString();
				// The id is stored before the counter advances so that the later closing placeable
				// finds the same value.
				referenceIdMap.put(StylePlaceableType.BOLD.type(), nextReferenceId.toString());		
				boldPlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addOpeningPlaceable(boldPlaceable);				
				// Advancing after use gives the next style opening a fresh id, for example 1 for
				// bold and then 2 for italic.
				nextReferenceId.increment();
				setBold(true);
			}								
		}
	}
	
	/**
	 * Same four-case comparison as bold, applied to the font's italic setting.
	 */
	private void writeItalicPlaceable(Font font)
	{
		boolean isItalic = isItalic();
		boolean incomingItalic = font.isItalic();				
		TypedPlaceable italicPlaceable = null;
		Map<String, String> referenceIdMap = getReferenceIdMap();
		String referenceId = null;
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
						
		if (isItalic)
		{
			//If current italic style exists
			
			if (!incomingItalic)
			{
				//and incoming style does not have it, then close placeable
				
				italicPlaceable = StylePlaceableType.ITALIC.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

				//set placeable's referencedId
				referenceId = referenceIdMap.get(StylePlaceableType.ITALIC.type());
				// Pairs the closing italic placeable with the id stored when italic opened.
				italicPlaceable.setReferenceId(referenceId);			
				placeablesOrderHandler.addClosingPlaceable(italicPlaceable);
				setItalic(false);
			}						
		}
		else
		{
			//If current italic style does not exist
			
			if (incomingItalic)
			{
				//but incoming style has it, then open placeable										

				//set and increment reference ID counter				
				MutableInt nextReferenceId = getNextReferenceId();
				
				//set placeable's ID				
				italicPlaceable = StylePlaceableType.ITALIC.createPlaceable(PlaceableClosingType.OPEN, getNextPlaceableIndex());				
				// Taking the index after reading the counter object changes nothing, since indexes
				// and reference ids come from separate counters.
				referenceId = nextReferenceId.toString();
				referenceIdMap.put(StylePlaceableType.ITALIC.type(), nextReferenceId.toString());		
				italicPlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addOpeningPlaceable(italicPlaceable);
				// The counter advances only after the id is stored and assigned, as in the other
				// opening branches.
				nextReferenceId.increment();
				setItalic(true);
			}								
		}
	}
	
	/**
	 * Same four-case comparison, driven by the font's isStrike value.
	 */
	private void writeStriketroughPlaceable(Font font)
	{
		boolean isStriketrough = isStriketrough();
		boolean incomingStriketrough = font.isStrike();				
		TypedPlaceable striketroughPlaceable = null;
		Map<String, String> referenceIdMap = getReferenceIdMap();
		String referenceId = null;
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
						
		if (isStriketrough)
		{
			//If current striketrough style exists
			
			if (!incomingStriketrough)
			{
				//and incoming style does not have it, then close placeable
				
				striketroughPlaceable = StylePlaceableType.STRIKE_THROUGH.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

				//set placeable's referencedId
				referenceId = referenceIdMap.get(StylePlaceableType.STRIKE_THROUGH.type());
				// Uses the id stored when strikethrough opened.
				striketroughPlaceable.setReferenceId(referenceId);			
				placeablesOrderHandler.addClosingPlaceable(striketroughPlaceable);
				setStriketrough(false);
			}						
		}
		else
		{
			//If current striketrough style does not exist
			
			if (incomingStriketrough)
			{
				//but incoming style has it, then open placeable										

				//set and increment reference ID counter				
				MutableInt nextReferenceId = getNextReferenceId();
				
				//set placeable's ID				
				striketroughPlaceable = StylePlaceableType.STRIKE_THROUGH.createPlaceable(PlaceableClosingType.OPEN, getNextPlaceableIndex());				
				referenceId = nextReferenceId.toString();
				referenceIdMap.put(StylePlaceableType.STRIKE_THROUGH.type(), nextReferenceId.toString());		
				striketroughPlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addOpeningPlaceable(striketroughPlaceable);
				nextReferenceId.increment();
				setStriketrough(true);
			}								
		}
	}
	
	/**
	 * Same four-case comparison, applied to the font's subscript setting.
	 */
	private void writeSubscriptPlaceable(Font font)
	{
		boolean isSubscript = isSubscript();
		boolean incomingSubscript = font.isSubscript();				
		TypedPlaceable subscriptPlaceable = null;
		Map<String, String> referenceIdMap = getReferenceIdMap();
		String referenceId = null;
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
						
		if (isSubscript)
		{
			//If current subscript style exists
			
			if (!incomingSubscript)
			{
				//and incoming style does not have it, then close placeable
				
				subscriptPlaceable = StylePlaceableType.SUBSCRIPT.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

				//set placeable's referencedId
				referenceId = referenceIdMap.get(StylePlaceableType.SUBSCRIPT.type());
				// Uses the id stored when subscript opened.
				subscriptPlaceable.setReferenceId(referenceId);			
				placeablesOrderHandler.addClosingPlaceable(subscriptPlaceable);
				setSubscript(false);
			}						
		}
		else
		{
			//If current subscript style does not exist
			
			if (incomingSubscript)
			{
				//but incoming style has it, then open placeable										

				//set and increment reference ID counter				
				MutableInt nextReferenceId = getNextReferenceId();
				
				//set placeable's ID				
				subscriptPlaceable = StylePlaceableType.SUBSCRIPT.createPlaceable(PlaceableClosingType.OPEN, getNextPlaceableIndex());				
				referenceId = nextReferenceId.toString();
				referenceIdMap.put(StylePlaceableType.SUBSCRIPT.type(), nextReferenceId.toString());		
				subscriptPlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addOpeningPlaceable(subscriptPlaceable);
				nextReferenceId.increment();
				setSubscript(true);
			}								
		}
	}
	
	/**
	 * Same four-case comparison, applied to the font's superscript setting.
	 */
	private void writeSuperscriptPlaceable(Font font)
	{
		boolean isSuperscript = isSuperscript();
		boolean incomingSuperscript = font.isSuperscript();				
		TypedPlaceable superscriptPlaceable = null;
		Map<String, String> referenceIdMap = getReferenceIdMap();
		String referenceId = null;
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
						
		if (isSuperscript)
		{
			//If current superscript style exists
			
			if (!incomingSuperscript)
			{
				//and incoming style does not have it, then close placeable
				
				superscriptPlaceable = StylePlaceableType.SUPERSCRIPT.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

				//set placeable's referencedId
				referenceId = referenceIdMap.get(StylePlaceableType.SUPERSCRIPT.type());
				// Uses the id stored when superscript opened.
				superscriptPlaceable.setReferenceId(referenceId);			
				placeablesOrderHandler.addClosingPlaceable(superscriptPlaceable);
				setSuperscript(false);
			}						
		}
		else
		{
			//If current superscript style does not exist
			
			if (incomingSuperscript)
			{
				//but incoming style has it, then open placeable										

				//set and increment reference ID counter				
				MutableInt nextReferenceId = getNextReferenceId();
				
				//set placeable's ID				
				superscriptPlaceable = StylePlaceableType.SUPERSCRIPT.createPlaceable(PlaceableClosingType.OPEN, getNextPlaceableIndex());				
				referenceId = nextReferenceId.toString();
				referenceIdMap.put(StylePlaceableType.SUPERSCRIPT.type(), nextReferenceId.toString());		
				superscriptPlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addOpeningPlaceable(superscriptPlaceable);
				nextReferenceId.increment();
				setSuperscript(true);
			}								
		}
	}
	

	/**
	 * Besides opening and closing, handles a change of underline type while underlined: the old
	 * underline closes and a new one opens with a fresh reference id. Example: open type single
	 * with id 1 and next id 3; an incoming double queues a close with id 1 and an open with id 3,
	 * and the counter moves to 4.
	 */
	private void writeUnderlinePlaceable(Font font)
	{
		String currentUnderlineType = getCurrentUnderlineType();
		String incomingUnderlineType = font.getUnderlining();
		// Whether underlining applies comes from isUnderlined, but the type compared and stored
		// comes from getUnderlining, so that value must not be null while isUnderlined is true.
		boolean incomingUnderline = font.isUnderlined();		
		TypedPlaceable underlinePlaceable = null;
		Map<String, String> referenceIdMap = getReferenceIdMap();
		String referenceId = null;
		MutableInt nextReferenceId = null;
		UnderlinePlaceableType underlinePlaceableType = UnderlinePlaceableType.getInstance();
		PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
		
		//If current underline style exists
		if (currentUnderlineType != null)
		{
			//if incoming underline style does not exist, then close placeable
			if (!incomingUnderline)
			{
				// Closing clears the stored type, so the next underlined font goes through the
				// opening branch.
				underlinePlaceable = underlinePlaceableType.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());

				//set placeable's referencedId
				referenceId = referenceIdMap.get(underlinePlaceableType.type());
				underlinePlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addClosingPlaceable(underlinePlaceable);
				setCurrentUnderlineType(null);
			}
			else
			{
				// An unchanged type leaves the open underline placeable alone and queues nothing.
				if (!incomingUnderlineType.equals(currentUnderlineType))
				{
					//if current and incoming underline styles are different, then close existing underline
					//style placeable and open new placeable/underline style
					underlinePlaceable = underlinePlaceableType.createPlaceable(PlaceableClosingType.CLOSE, getNextPlaceableIndex());
					
					// The closing placeable takes the old underline's stored id before the map
					// entry is overwritten a few lines below.
					referenceId = referenceIdMap.get(underlinePlaceableType.type());
					underlinePlaceable.setReferenceId(referenceId);
					placeablesOrderHandler.addClosingPlaceable(underlinePlaceable);

					nextReferenceId = getNextReferenceId();
					// The opening variant of createPlaceable takes the underline type instead of a
					// closing type, so the type travels with the opening placeable.
					underlinePlaceable = underlinePlaceableType.createPlaceable(incomingUnderlineType, getNextPlaceableIndex());
					
					referenceId = nextReferenceId.toString();
					referenceIdMap.put(underlinePlaceableType.type(), referenceId);			
					underlinePlaceable.setReferenceId(referenceId);
					placeablesOrderHandler.addOpeningPlaceable(underlinePlaceable);
					// The counter advances only after the new id is stored, keeping closing and
					// opening ids distinct.
					nextReferenceId.increment();
					
					setCurrentUnderlineType(incomingUnderlineType);
				}
			}
		}
		else 
		{
			//If current underline style does not exist
			if (incomingUnderline)
			{
				//but incoming style has it, then open placeable with incremented referenced ID.										

				//set and increment reference ID counter				
				nextReferenceId = getNextReferenceId();
				
				//set placeable's ID				
				underlinePlaceable = underlinePlaceableType.createPlaceable(incomingUnderlineType, getNextPlaceableIndex());
				// The id is stored under the underline type key so that the later closing
				// placeable finds it.
				referenceId = nextReferenceId.toString();
				referenceIdMap.put(underlinePlaceableType.type(), referenceId);								
				underlinePlaceable.setReferenceId(referenceId);
				placeablesOrderHandler.addOpeningPlaceable(underlinePlaceable);
				nextReferenceId.increment();
				
				setCurrentUnderlineType(incomingUnderlineType);
			}				
		}
	}
	    	     
	/**
	 * Queues closings for styles still open, flushes the queue so those closings follow the last
	 * content, then returns the builder's content. Calling it twice without resetContent queues
	 * the closings again, because the style flags stay set.
	 */
	TranslatableContentBuilder.TranslatableContent getTranslatableContent()
	{
		closePlaceables();	
		
		getPlaceablesOrderHandler().writePlaceables(getTranslatableContentBuilder(), isWritingFirstContent());		
		
		return getTranslatableContentBuilder().getTranslatableContent();
	}

	/**
	 * Checks only what has already reached the builder; placeables still in the queue, such as
	 * style openings or font properties, do not count.
	 */
	boolean isContentTranslatable()
	{
		return !getTranslatableContentBuilder().getTranslatableContent().isEmpty();
	}
	
	/**
	 * Gives the next segment a fresh builder and queue, indexes and reference ids from 1 again,
	 * all styles off and the first-content flag set, the same state as the constructor.
	 */
	void resetContent()
	{
		resetTranslatableContentBuilder();
		resetPlaceablesOrderHandler();		
		resetPlaceableCounter();
		resetLastReferenceId();
		resetStyles();		
		setWritingFirstContent(true);
	}	
}
