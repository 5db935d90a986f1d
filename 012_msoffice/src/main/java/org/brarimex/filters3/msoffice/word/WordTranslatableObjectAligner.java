/*
 * Rebuilds a translated segment in a Word document through a DocumentBuilder, one TextHolder per
 * align call. Plain text is written with the current font format. A placeable is sent to a handler
 * that inserts nodes taken from the translatableObjects list by position, such as fields,
 * bookmarks, equations, notes, comments, content controls, smart tags and shapes, or that changes
 * the builder's font. Text first passes a chain of hyperlink, form-field, content-control,
 * smart-tag and shape handlers, and only unclaimed text reaches the language helper. State carried
 * between calls includes the current font format, a movable-field flag with its stack of original
 * end nodes, the cloned equation and its footnote counter.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Border;
import com.aspose.words.ControlChar;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Font;
import com.aspose.words.Footnote;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.OfficeMath;
import com.aspose.words.Run;
import com.aspose.words.Shape;
import com.aspose.words.SmartTag;
import com.aspose.words.SpecialChar;
import com.aspose.words.StructuredDocumentTag;

import java.awt.Color;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.common.OfficeGroupPlaceable;
import org.brarimex.filters3.msoffice.common.OfficeUnderlinedPlaceable;
import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.SymbolPlaceable;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.word.bilingual.BilingualStylePlaceable;
import org.brarimex.filters3.msoffice.word.fields.FormFieldHelpKeyHandler;
import org.brarimex.filters3.msoffice.word.fields.FormFieldStatusBarHandler;
import org.brarimex.filters3.msoffice.word.fields.HyperlinkValueHandler;
import org.brarimex.filters3.msoffice.word.placeables.CommentPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.EndnotePlaceable;
import org.brarimex.filters3.msoffice.word.placeables.EquationPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.FontBorderInfo;
import org.brarimex.filters3.msoffice.word.placeables.FootnotePlaceable;
import org.brarimex.filters3.msoffice.word.placeables.FormFieldHelpKeyPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.FormFieldStatusBarPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.HiddenPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.HyperlinkValuePlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SdtItemPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SdtPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SdtPreselectedItemPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SdtTitlePlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SmartTagPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.SpecialCharPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.WordBookmarkPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.WordFieldPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.WordFontBorderPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.WordRegexPlaceable;
import org.brarimex.filters3.msoffice.word.placeables.WordShapePlaceable;
import org.brarimex.filters3.msoffice.word.placeables.WordTextInputPlaceable;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Keeps builder cursor and formatting state across align calls, so placeables must arrive in
 * segment order: opening parts before their text, closing parts after it.
 */
public class WordTranslatableObjectAligner {

	/**
	 * Every insert and write lands at this builder's cursor, which the field handlers move
	 * explicitly after re-inserting nodes.
	 */
	private DocumentBuilder _documentBuilder;

	private Locale _sourceLocale;
	private Locale _targetLocale;
	private WordLanguageHelper _wordLanguageHelper;

	private HyperlinkValueHandler _hyperlinkValueHandler;
	private FormFieldStatusBarHandler _formFieldStatusBarHandler;
	private FormFieldHelpKeyHandler _formFieldHelpKeyHandler;
	private StructuredDocumentTagHandler _structuredDocumentTagHandler;

	private SmartTagsHandler _smartTagsHandler;
	private ShapeHandler _shapeHandler;

	/**
	 * Index of the next footnote to replace inside the cloned equation; reset to 0 each time an
	 * equation placeable is handled.
	 */
	private int _footnotePosition;
	/**
	 * True from the START of a movable field until an END part empties the end-field stack, so the
	 * flag is true exactly while that stack holds nodes.
	 */
	private boolean _insideMovableField = false;

	/**
	 * Holds the last node of each open movable field's start collection, innermost field on top;
	 * the top is peeked to decide where the cursor goes after field parts.
	 */
	private Stack<Node> _originalEndFieldStack;

	/**
	 * Deep clone of the last equation inserted; later footnote placeables whose original parent
	 * has node type 35 are swapped into it.
	 */
	private OfficeMath _officeMath;
	/**
	 * Set to false at each equation; while false, footnotes whose parent has node type 35 go into
	 * the cloned equation instead of the builder.
	 */
	private boolean _isEquationExtracted;

	/**
	 * These two flags choose which font map checkFontMappings reads; when both are set, the
	 * default map is used.
	 */
	private boolean _isDefaultFontMappingApplied;
	private boolean _isCustomFontMappingApplied;

	/**
	 * The default format is restored when a font format placeable closes; the current one is
	 * applied by formatFont before each write of text.
	 */
	private FontFormatInfo _defaultFontFormatInfo;
	private FontFormatInfo _currentFontFormatInfo;

	/**
	 * While true, every formatFont call marks the builder font hidden, whatever the format info
	 * says.
	 */
	private boolean _forceHidden = false;

	/**
	 * Created in init on the builder's document and shared with the language helper, so written
	 * text and revision placeables use the same tracking object.
	 */
	private RevisionAlignHelper _revisionAlignHelper;

	/**
	 * Entry point for one piece of a segment: placeables go to the dispatch in handlePlaceable,
	 * anything else is treated as plain text.
	 */
	public void align(final TextHolder textHolder, final List<WordObject> translatableObjects) throws Exception {
		if (textHolder instanceof TypedPlaceable) {
			final TypedPlaceable placeable = (TypedPlaceable) textHolder;
			if (placeable instanceof OfficeGroupPlaceable) {
				// Group placeables are not expected at this point
				throw new RuntimeException(Messages.getString("WordTranslatableObjectAligner.3")); //$NON-NLS-1$
			}
			handlePlaceable(placeable, translatableObjects);
		} else {
			// Plain text carries no formatting of its own, so the current font format is pushed
			// onto the builder font before the text is written.
			formatFont(getCurrentFontFormatInfo(), getDocumentBuilder().getFont());
			handleText(textHolder.getText());
		}
	}

	/**
	 * Must run before align. It stores the collaborators, builds a new revision helper and an
	 * empty end-field stack; the font formats, mapping flags and movable-field flag are not
	 * touched here.
	 */
	public void init(final DocumentBuilder documentBuilder, final Locale sourceLocale, final Locale targetLocale,
			final WordLanguageHelper languageHelper, final HyperlinkValueHandler hyperlinkValueHandler,
			final FormFieldStatusBarHandler formFieldStatusBarHandler, final FormFieldHelpKeyHandler formFieldHelpKeyHandler,
			final StructuredDocumentTagHandler sdtHandler, final SmartTagsHandler smartTagHandler, final ShapeHandler shapeHandler) {
		_documentBuilder = documentBuilder;
		_sourceLocale = sourceLocale;
		_targetLocale = targetLocale;
		_wordLanguageHelper = languageHelper;

		_revisionAlignHelper = new RevisionAlignHelper(_documentBuilder.getDocument());
		// The language helper gets the same revision helper so text it writes is tracked together
		// with revision placeables.
		_wordLanguageHelper.setRevisionAlignHelper(_revisionAlignHelper);

		_hyperlinkValueHandler = hyperlinkValueHandler;
		_formFieldStatusBarHandler = formFieldStatusBarHandler;
		_formFieldHelpKeyHandler = formFieldHelpKeyHandler;
		_structuredDocumentTagHandler = sdtHandler;

		_smartTagsHandler = smartTagHandler;
		_shapeHandler = shapeHandler;

		_originalEndFieldStack = new Stack<Node>();
	}

	/**
	 * Text is first passed through XliffUtils.replaceXmlToWordSpecialCharacters, then offered to
	 * each handler; checked exceptions are rethrown as RuntimeException so callers need not
	 * declare them.
	 */
	private void handleText(String text) {
		text = XliffUtils.replaceXmlToWordSpecialCharacters(text);

		final HyperlinkValueHandler hyperlinkValueHandler = getHyperlinkValueHandler();
		final FormFieldStatusBarHandler formFieldStatusBarHandler = getFormFieldStatusBarHandler();
		final FormFieldHelpKeyHandler formFieldHelpKeyHandler = getFormFieldHelpKeyHandler();
		final StructuredDocumentTagHandler structuredDocumentTagHandler = getStructuredDocumentTagHandler();
		final SmartTagsHandler smartTagsHandler = getSmartTagsHandler();
		final ShapeHandler shapeHandler = getShapeHandler();

		try {
			// The && chain short-circuits, so the first handler returning true consumes the text
			// and later ones are not called; for example, text taken by the hyperlink handler
			// never reaches the shape handler or the document.
			final DocumentBuilder documentBuilder = getDocumentBuilder();
			// text not taken by any of the handlers is written to the document
			if (!hyperlinkValueHandler.handleHyperlinkValueReplacement(text) && !formFieldStatusBarHandler.handleFormFieldStatusBar(text)
					&& !formFieldHelpKeyHandler.handleFormFieldHelpKey(text) && !structuredDocumentTagHandler.appendText(documentBuilder, text)
					&& !smartTagsHandler.appendText(documentBuilder, text) && !shapeHandler.appendText(text)) {

				// Only reached when all six handlers returned false.
				getWordLanguageHelper().writeText(documentBuilder, text);
			}

		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds four java.awt.Color values from the RGBA parts of the format info (text, highlight,
	 * shading background and foreground) and applies them with size, names and hidden state to the
	 * given font. Color throws IllegalArgumentException for any part outside 0 to 255, which is
	 * rethrown unwrapped since it happens before the try. A null format info fails on the first
	 * getter.
	 */
	private void formatFont(final FontFormatInfo fontFormatInfo, final Font font) throws Exception {

		final int red = fontFormatInfo.getFontRed();
		final int green = fontFormatInfo.getFontGreen();
		final int blue = fontFormatInfo.getFontBlue();
		final int alpha = fontFormatInfo.getFontAlpha();
		final Color color = new Color(red, green, blue, alpha);

		final int highlightRed = fontFormatInfo.getHighlightRed();
		final int highlightGreen = fontFormatInfo.getHighlightGreen();
		final int highlightBlue = fontFormatInfo.getHighlightBlue();
		final int highlightAlpha = fontFormatInfo.getHighlightAlpha();
		final Color highlightColor = new Color(highlightRed, highlightGreen, highlightBlue, highlightAlpha);

		final String name = fontFormatInfo.getFontName();
		final String biName = fontFormatInfo.getBiName();
		final double size = fontFormatInfo.getFontSize();

		final int backgroundRed = fontFormatInfo.getBackgroundRed();
		final int backgroundGreen = fontFormatInfo.getBackgroundGreen();
		final int backgroundBlue = fontFormatInfo.getBackgroundBlue();
		final int backgroundAlpha = fontFormatInfo.getBackgroundAlpha();
		final Color backgroundColor = new Color(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);

		final int foregroundRed = fontFormatInfo.getForegroundRed();
		final int foregroundGreen = fontFormatInfo.getForegroundGreen();
		final int foregroundBlue = fontFormatInfo.getForegroundBlue();
		final int foregroundAlpha = fontFormatInfo.getForegroundAlpha();
		final Color foregroundColor = new Color(foregroundRed, foregroundGreen, foregroundBlue, foregroundAlpha);

		// Example: info hidden false with force-hidden true gives true; info hidden true with
		// force-hidden false also gives true.
		final boolean isHidden = fontFormatInfo.isHidden() || isForceHidden();
		// Force-hidden sets hidden first, and setHidden(isHidden) further down keeps it, since
		// isHidden includes the force-hidden flag.
		if (isForceHidden()) {
			font.setHidden(true);
		}

		try {
			// size used for right-to-left text
			font.setSizeBi(size);
			// A blank name leaves the font's existing name in place instead of clearing it; the
			// right-to-left name below follows the same rule.
			if (StringUtils.isNotBlank(name)) {
				font.setName(name);
			}
			font.setSize(size);
			if (StringUtils.isNotBlank(biName)) {
				font.setNameBi(biName);
			}
			font.setColor(color);
			font.setHighlightColor(highlightColor);
			font.getShading().setBackgroundPatternColor(backgroundColor);
			font.getShading().setForegroundPatternColor(foregroundColor);
			font.setHidden(isHidden);

			// Symbol formats skip mapping so the symbol font chosen by handleSymbolPlaceable is
			// not replaced by a mapped name.
			if (!(fontFormatInfo instanceof SymbolInfo)) {
				checkFontMappings(font);
			}
			// A setting read from FontAttributes; when on, each formatted write resets character
			// spacing to 0.0.
			if (FontAttributes.getNormalizeCharacterSpacing()) {
				font.setSpacing(0.0);
			}

		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces the font name with one from the default or custom font map. The looked-up name and
	 * its checked flag are kept in FontUtils, not in this object, so after the first lookup later
	 * calls reuse the stored name even for other locales while that flag stays set.
	 */
	private void checkFontMappings(final Font font) {
		// resolve the mapped font name only once
		if (!FontUtils.isFontNameCheckedByMapping()) {
			final Locale sourceLocale = getSourceLocale();
			final Locale targetLocale = getTargetLocale();

			// Default mapping takes precedence when both flags are on.
			if (isDefaultFontMappingApplied()) {
				FontUtils.setFontName(FontUtils.getFontFromDefaultFontsMap(sourceLocale, targetLocale));
			} else if (isCustomFontMappingApplied()) {
				FontUtils.setFontName(FontUtils.getFontFromCustomFontsMap(sourceLocale, targetLocale));
			}

			// Marked as checked even when neither map applies, so no lookup is attempted on later
			// calls.
			FontUtils.setFontNameCheckedByMapping(true);
		}

		// The mapped name is applied only when a map is enabled and the stored name is not blank;
		// otherwise the font keeps the name formatFont gave it.
		if ((isCustomFontMappingApplied() || isDefaultFontMappingApplied()) && StringUtils.isNotBlank(FontUtils.getFontName())) {
			font.setName(FontUtils.getFontName());
		}
	}

	/**
	 * Walks forward over lastNode's following siblings to see whether a separator of endNode's
	 * field type comes before that field's end. Nested fields of the same type are counted on a
	 * stack: a FieldStart pushes, a FieldEnd pops, and a separator only counts at depth zero.
	 * Returns false when endNode is not a separator, when the matching FieldEnd is met first, or
	 * when siblings run out. Example: siblings Start(t), Separator(t), End(t), Separator(t) give
	 * push, skip, pop, then true.
	 */
	private boolean isBeforeSeparator(Node lastNode, final Node endNode) {

		if (endNode.getNodeType() == NodeType.FIELD_SEPARATOR) {
			final FieldSeparator endSeparator = (FieldSeparator) endNode;
			final int fieldType = endSeparator.getFieldType();

			final Stack<Node> stack = new Stack<Node>();

			while (lastNode.getNextSibling() != null) {
				lastNode = lastNode.getNextSibling();

				if (lastNode.getNodeType() == NodeType.FIELD_START) {
					final FieldStart fieldStart = (FieldStart) lastNode;

					if (fieldStart.getFieldType() == fieldType) {
						stack.push(fieldStart);
					}
				}

				if (lastNode.getNodeType() == NodeType.FIELD_SEPARATOR) {
					final FieldSeparator fieldSeparator = (FieldSeparator) lastNode;

					// A separator met while the stack is non-empty belongs to a nested field of
					// the same type and is ignored.
					if (fieldSeparator.getFieldType() == fieldType && stack.isEmpty()) {
						return true;
					}
				}

				if (lastNode.getNodeType() == NodeType.FIELD_END) {
					final FieldEnd fieldEnd = (FieldEnd) lastNode;

					if (fieldEnd.getFieldType() == fieldType) {
						// An end with an empty stack closes the field being searched, so its
						// separator cannot follow.
						if (stack.isEmpty()) {
							return false;
						} else {
							stack.pop();
						}
					}
				}

			}

		}
		return false;

	}

	/**
	 * Only NodeType.FORM_FIELD counts; the form-field path uses this to pick which inserted nodes
	 * to save for status bar and help key text.
	 */
	private boolean isFormField(final Node node) {
		if (node.getNodeType() == NodeType.FORM_FIELD) {
			return true;
		}

		return false;
	}

	/**
	 * Used only for hidden text. Greater-than matches are replaced before less-than matches, each
	 * with its single character, using the patterns defined in WordUtils.
	 */
	private String handleComparisonSign(String text) {
		// If the text contains signs-comparison, they should be
		// replaced to appropriate symbols
		Matcher matcher = WordUtils.GREATER_THAN_PATTERN.matcher(text);
		text = matcher.replaceAll(">");

		matcher = WordUtils.LESS_THAN_PATTERN.matcher(text);
		text = matcher.replaceAll("<");

		return text;
	}

	/**
	 * Maps a break placeable's type name to the text written for it, mostly ControlChar constants.
	 * An unknown name throws, and handlePlaceable wraps that exception once more.
	 */
	private String getBreakPlaceableText(final String incomingPlaceableType) {
		if (incomingPlaceableType.equals("lb")) {
			return ControlChar.LINE_BREAK;
		} else if (incomingPlaceableType.equals("pb")) {
			return ControlChar.PAGE_BREAK;
		} else if (incomingPlaceableType.equals("x-non-break-hyphen")) {
			return String.valueOf((char) 0x1E);
		} else if (incomingPlaceableType.equals("x-optional-hyphen")) {
			return String.valueOf((char) 0x1F);
		} else if (incomingPlaceableType.equals("x-section")) {
			return ControlChar.SECTION_BREAK;
		} else if (incomingPlaceableType.equals("x-tab")) {
			return ControlChar.TAB;
		} else if (incomingPlaceableType.equals("x-linefeed")) {
			return ControlChar.LINE_FEED;
		} else if (incomingPlaceableType.equals("x-paragraphBreak")) {
			return ControlChar.PARAGRAPH_BREAK;
		} else if (incomingPlaceableType.equals("x-columnBreak")) {
			return ControlChar.COLUMN_BREAK;
		} else if (incomingPlaceableType.equals("x-non-breaking-space")) {
			return ControlChar.NON_BREAKING_SPACE;
		} else {
			throw new RuntimeException(String.format(Messages.getString("WordTranslatableObjectAligner.0"), //$NON-NLS-1$
					incomingPlaceableType));
		}
	}

	/**
	 * The instanceof tests run in order and the first match wins, so a placeable that is a subtype
	 * of two listed classes goes to the earlier branch. A placeable matching none is ignored.
	 * Every exception is wrapped in RuntimeException, including RuntimeExceptions already thrown
	 * by handlers.
	 */
	private void handlePlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects) {
		try {

			if (placeable instanceof BreakPlaceable) {
				handleBreakPlaceable((BreakPlaceable) placeable);
			} else if (placeable instanceof WordBookmarkPlaceable) {
				handleBookmarkPlaceable((WordBookmarkPlaceable) placeable);
			} else if (placeable instanceof EquationPlaceable) {
				handleEquationPlaceable((EquationPlaceable) placeable, translatableObjects);
			} else if (placeable instanceof WordFieldPlaceable) {
				handleFieldPlaceable(placeable, translatableObjects);
			} else if (placeable instanceof HyperlinkValuePlaceable) {
				handleHyperlinkValuePlaceable(placeable);
			} else if (placeable instanceof FormFieldStatusBarPlaceable) {
				handleFormFieldStatusBarPlaceable(placeable);
			} else if (placeable instanceof FormFieldHelpKeyPlaceable) {
				handleFormFieldHelpKeyPlaceable(placeable);
			} else if (placeable instanceof WordTextInputPlaceable) {
				handleWordTextInputPlaceable();
			} else if (placeable instanceof SdtPlaceable) {
				handleSdtPlaceable((SdtPlaceable) placeable, translatableObjects);
			} else if (placeable instanceof SdtPreselectedItemPlaceable) {
				handleSdtPreselectedItemPlaceable((SdtPreselectedItemPlaceable) placeable, translatableObjects);
			} else if (placeable instanceof SdtTitlePlaceable) {
				handleSdtTitlePlaceable((SdtTitlePlaceable) placeable, translatableObjects);
			} else if (placeable instanceof SdtItemPlaceable) {
				handleSdtItemPlaceable((SdtItemPlaceable) placeable, translatableObjects);
			} else if (placeable instanceof SmartTagPlaceable) {
				handleSmartTagPlaceable(placeable, translatableObjects);
			} else if (placeable instanceof WordShapePlaceable) {
				handleShapePlaceable(placeable, translatableObjects);
			} else if (placeable instanceof SpecialCharPlaceable) {
				handleSpecialCharPlaceable(placeable, translatableObjects);
			} else if (placeable instanceof FootnotePlaceable) {
				handleFootnotePlaceable(placeable, translatableObjects);
			} else if (placeable instanceof EndnotePlaceable) {
				handleEndnotePlaceable(placeable, translatableObjects);
			} else if (placeable instanceof CommentPlaceable) {
				handleCommentPlaceable((CommentPlaceable) placeable, translatableObjects);
			} else if (placeable instanceof RevisionPlaceable) {
				handleRevisionPlaceable(placeable);
			} else if (placeable instanceof SymbolPlaceable) {
				handleSymbolPlaceable((SymbolPlaceable) placeable);
			} else if (placeable instanceof FontFormatPlaceable) {
				handleFontFormatPlaceable((FontFormatPlaceable) placeable);
			} else if (placeable instanceof WordFontBorderPlaceable) {
				handleFontBorderPlaceable((WordFontBorderPlaceable) placeable);
			} else if (placeable instanceof StylePlaceable) {
				handleStylePlaceable((StylePlaceable) placeable);
			} else if (placeable instanceof BilingualStylePlaceable) {
				handleBilingualStylePlaceable(placeable, translatableObjects);
			} else if (placeable instanceof OfficeUnderlinedPlaceable) {
				handleOfficeUnderlinedPlaceable((OfficeUnderlinedPlaceable) placeable);
			} else if (placeable instanceof WordRegexPlaceable) {
				handleWordRegexPlaceable((WordRegexPlaceable) placeable);
			} else if (placeable instanceof HiddenPlaceable) {
				final HiddenPlaceable hiddenPlaceable = (HiddenPlaceable) placeable;
				handleHiddenPlaceable(hiddenPlaceable);
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The shape handler gets the break text first; if it accepts it, nothing is formatted or
	 * written to the builder. Otherwise the current format is applied and the control text is
	 * written at the cursor.
	 */
	private void handleBreakPlaceable(final BreakPlaceable breakPlaceable) throws Exception {
		final String breakPlaceableText = getBreakPlaceableText(breakPlaceable.getType().getType());
		if (!getShapeHandler().appendText(breakPlaceableText)) {
			final DocumentBuilder documentBuilder = getDocumentBuilder();

			formatFont(getCurrentFontFormatInfo(), documentBuilder.getFont());

			try {
				documentBuilder.write(breakPlaceableText);
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Start and end are matched by bookmark name in the builder, so an end placeable must carry
	 * the same name as its start. Any other type name throws.
	 */
	private void handleBookmarkPlaceable(final WordBookmarkPlaceable bookmarkPlaceable) {
		final String type = bookmarkPlaceable.getType().getType();
		final String bookmarkName = bookmarkPlaceable.getBookmarkInfo().getBookmarkName();
		final DocumentBuilder documentBuilder = getDocumentBuilder();

		try {
			if (type.equals("x-bookmarkStart")) {
				documentBuilder.startBookmark(bookmarkName);
			} else if (type.equals("x-bookmarkEnd")) {
				documentBuilder.endBookmark(bookmarkName);
			} else {
				throw new RuntimeException(Messages.getString("WordTranslatableObjectAligner.2")); //$NON-NLS-1$
			}

		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inserts a deep clone of the original OfficeMath found at the equation's position and keeps
	 * the clone for later footnote placeables. The extracted flag and footnote counter are reset
	 * first, so footnotes are matched from index 0 of this equation.
	 */
	private void handleEquationPlaceable(final EquationPlaceable equationPlaceable,
			final List<WordObject> translatableObjects) throws Exception {

		setIsEquationExtracted(false);

		final int equationPosition = equationPlaceable.getEquationInfo().getPosition();

		setFootnotePosition(0);

		final OfficeMath officeMath = translatableObjects.get(equationPosition).getOfficeMath();
		setOfficeMath((OfficeMath) officeMath.deepClone(true));

		getDocumentBuilder().insertNode(getOfficeMath());
	}

	/**
	 * Field type 88 goes to the hyperlink path, 70 to the form-field path, and all other types to
	 * the generic path; the three share the START, SEPARATOR and END structure.
	 */
	private void handleFieldPlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {
		final WordFieldPlaceable fieldPlaceable = (WordFieldPlaceable) placeable;
		final XliffFieldInfo fieldInfo = fieldPlaceable.getFieldInfo();

		if (fieldInfo.getFieldType() == 88) {
			handleHyperlinkFieldPlaceable(translatableObjects, fieldInfo);
		} else if (fieldInfo.getFieldType() == 70) {
			handleFormFieldPlaceable(translatableObjects, fieldInfo);
		} else {
			handleGenericFieldPlaceable(translatableObjects, fieldInfo);
		}

	}

	/**
	 * Each field arrives as START, SEPARATOR and END parts, each finding its node lists in
	 * translatableObjects by field position and re-inserting them. Movable fields push their last
	 * start node and switch the whole region into movable mode; the cursor is then placed relative
	 * to the original nodes. An empty node collection makes get(size - 1) throw
	 * IndexOutOfBoundsException.
	 */
	private void handleGenericFieldPlaceable(final List<WordObject> translatableObjects, final XliffFieldInfo fieldInfo)
			throws Exception {
		final int position = fieldInfo.getFieldPosition();
		final DocumentBuilder documentBuilder = getDocumentBuilder();
		boolean isCurrentFieldMovable = fieldInfo.isMovable();
		boolean separatorExists = false;

		switch (fieldInfo.getFieldPart()) {
			case START: {
				final List<Node> fieldStartCollection = translatableObjects.get(position).getFieldStart();

				for (final Node node : fieldStartCollection) {
					if (node.getNodeType() == NodeType.RUN) {
						final Run run = (Run) node;

						final String fieldValue = fieldInfo.getFieldValue();

						// Every run in the start collection gets the translated value when it is
						// non-empty; an empty value keeps the run's original text.
						if (StringUtils.isNotEmpty(fieldValue)) {
							run.setText(fieldValue);
						}
					}

					// A node is inserted as movable when this field or any enclosing field is
					// movable.
					final boolean isMovable = isCurrentFieldMovable || isInsideMovableField();
					WordUtils.insertStructuredNode(documentBuilder, node, isMovable);
				}

				final Node originalLastNode = fieldStartCollection.get(fieldStartCollection.size() - 1);

				// Stack depth equals the number of open movable fields; the flag is raised
				// together with the push so the two stay in step.
				if (isCurrentFieldMovable) {
					setInsideMovableField(true);
					getOriginalEndFieldStack().push(originalLastNode);
				}

				// This applies when the start collection already ends in a FIELD_END. If this
				// field is itself movable, the top of the stack is that FIELD_END, so
				// separatorExists stays false and the cursor moves to its next sibling, when one
				// exists.
				if (originalLastNode.getNodeType() == NodeType.FIELD_END && isInsideMovableField()) {
					final Node originalEndNode = getOriginalEndFieldFromStack();
					if (originalEndNode.getNodeType() == NodeType.FIELD_SEPARATOR) {
						separatorExists = true;
					}
					if (separatorExists) {
						// With a separator on top, a matching separator after this field's last
						// node puts the cursor after the stack's node; otherwise the cursor goes
						// to the last start node.
						final boolean isBefore = isBeforeSeparator(originalLastNode, originalEndNode);

						if (isBefore) {
							documentBuilder.moveTo(originalEndNode.getNextSibling());
						} else {
							documentBuilder.moveTo(originalLastNode);
						}
					} else {
						final Node nextSibling = originalEndNode.getNextSibling();
						if (nextSibling != null) {
							documentBuilder.moveTo(nextSibling);
						}
					}
				}
				break;
			}

			// Separator nodes take movability only from the enclosing state; the field's own
			// movable flag is not checked here.
			case SEPARATOR: {
				final List<Node> fieldSeparatorCollection = translatableObjects.get(position).getFieldSeparator();

				for (final Node node : fieldSeparatorCollection) {
					WordUtils.insertStructuredNode(documentBuilder, node, isInsideMovableField());
				}

				break;
			}

			case END: {
				final List<Node> fieldEndCollection = translatableObjects.get(position).getFieldEnd();

				for (final Node node : fieldEndCollection) {
					WordUtils.insertStructuredNode(documentBuilder, node, isInsideMovableField());
				}

				// For field type 4 a non-blank value is written with the cursor moved to the
				// current node's previous sibling, then the cursor is put back on the original
				// current node.
				if (fieldInfo.getFieldType() == 4) {
					final String fieldValue = fieldInfo.getFieldValue();

					if (StringUtils.isNotBlank(fieldValue)) {
						final Node currentNode = documentBuilder.getCurrentNode();
						documentBuilder.moveTo(currentNode.getPreviousSibling());
						documentBuilder.write(fieldValue);
						documentBuilder.moveTo(currentNode);
					}

				}

				// Every END inside a movable region repositions the cursor from the top of the
				// stack, but only a movable field pops. Example: movable field A holds non-movable
				// field B; B's END peeks A's node without popping, then A's END pops, the stack
				// empties and movable mode ends.
				if (isInsideMovableField()) {
					final Node originalEndNode = getOriginalEndFieldFromStack();
					final Node originalLastNode = fieldEndCollection.get(fieldEndCollection.size() - 1);

					final boolean isBefore = isBeforeSeparator(originalLastNode, originalEndNode);

					if (isBefore) {
						documentBuilder.moveTo(originalEndNode.getNextSibling());
					} else {
						documentBuilder.moveTo(originalLastNode);
					}

					if (isCurrentFieldMovable) {
						popOriginalEndFieldNode();
					}

					if (getOriginalEndFieldStack().isEmpty()) {
						setInsideMovableField(false);
						// Leaving movable mode parks the cursor on the last node of this end
						// collection.
						documentBuilder.moveTo(fieldEndCollection.get(fieldEndCollection.size() - 1));
					}
				}

				break;
			}
		}
	}

	/**
	 * Same part structure and movable-field handling as the generic path, plus value replacement
	 * from the hyperlink handler and saving of nodes for a later hyperlink value. Unlike the
	 * generic path, the START branch here has no fallback to the end node's next sibling.
	 */
	private void handleHyperlinkFieldPlaceable(final List<WordObject> translatableObjects, final XliffFieldInfo fieldInfo)
			throws Exception {
		final int position = fieldInfo.getFieldPosition();
		final HyperlinkValueHandler hyperlinkValueHandler = getHyperlinkValueHandler();
		final DocumentBuilder documentBuilder = getDocumentBuilder();

		boolean isCurrentFieldMovable = fieldInfo.isMovable();

		switch (fieldInfo.getFieldPart()) {
			case START: {
				final WordObject translatableObject = translatableObjects.get(position);

				final List<Node> fieldStartCollection = translatableObject.getFieldStart();

				final boolean containHyperlinkValue = translatableObject.isContainHyperlinkValue();
				boolean firstRun = true;
				boolean hyperlinkValueReplaced = false;
				for (final Node node : fieldStartCollection) {
					if (node.getNodeType() == NodeType.RUN) {

						final Run run = (Run) node;
						String fieldValue = fieldInfo.getFieldValue();
						// When a hyperlink value placeable came earlier, the handler's replacement
						// is used and saving of nodes for update stops from this run on.
						if (hyperlinkValueHandler.useHyperlinkValueReplacement()) {
							hyperlinkValueReplaced = true;
							fieldValue = hyperlinkValueHandler.replaceHyperlinkValue(fieldValue);
						}

						// Only the first run gets the value; later runs, and a first run with an
						// empty value, are emptied, so the field shows the value once.
						if (firstRun && StringUtils.isNotEmpty(fieldValue)) {
							run.setText(fieldValue);
						} else {
							run.setText("");
						}
						firstRun = false;

					}
					if (!isCurrentFieldMovable && !isInsideMovableField()) {
						WordUtils.insertStructuredNode(documentBuilder, node, false);
					} else {
						WordUtils.insertStructuredNode(documentBuilder, node, true);
					}

					// save field node for adding hyperlink value later
					if (!hyperlinkValueReplaced && containHyperlinkValue) {
						// Saves the node just before the cursor, that is, the node just inserted.
						hyperlinkValueHandler.saveNodeForUpdate(documentBuilder.getCurrentNode().getPreviousSibling());
					}
				}

				final Node originalLastNode = fieldStartCollection.get(fieldStartCollection.size() - 1);

				if (isCurrentFieldMovable) {
					setInsideMovableField(true);
					getOriginalEndFieldStack().push(originalLastNode);
				}

				if (originalLastNode.getNodeType() == NodeType.FIELD_END && isInsideMovableField()) {
					final Node originalEndNode = getOriginalEndFieldFromStack();

					final boolean isBefore = isBeforeSeparator(originalLastNode, originalEndNode);

					if (isBefore) {
						documentBuilder.moveTo(originalEndNode.getNextSibling());
					} else {
						documentBuilder.moveTo(originalLastNode);
					}
				}
				break;
			}

			case SEPARATOR: {
				final List<Node> fieldSeparatorCollection = translatableObjects.get(position).getFieldSeparator();

				for (final Node node : fieldSeparatorCollection) {
					if (isInsideMovableField()) {
						WordUtils.insertStructuredNode(documentBuilder, node, true);
					} else {
						WordUtils.insertStructuredNode(documentBuilder, node, false);
					}
				}

				break;
			}

			case END: {
				final List<Node> fieldEndCollection = translatableObjects.get(position).getFieldEnd();

				for (final Node node : fieldEndCollection) {
					// Nodes of type 20 go through insertNode directly instead of
					// insertStructuredNode.
					if (node.getNodeType() == 20) {
						documentBuilder.insertNode(node);
					} else {
						if (isInsideMovableField()) {
							WordUtils.insertStructuredNode(documentBuilder, node, true);
						} else {
							WordUtils.insertStructuredNode(documentBuilder, node, false);
						}
					}
				}

				if (fieldInfo.getFieldType() == 4) {
					final String fieldValue = fieldInfo.getFieldValue();

					if (StringUtils.isNotBlank(fieldValue)) {
						final Node currentNode = documentBuilder.getCurrentNode();
						documentBuilder.moveTo(currentNode.getPreviousSibling());
						documentBuilder.write(fieldValue);
						documentBuilder.moveTo(currentNode);
					}

				}

				if (isInsideMovableField()) {
					final Node originalEndNode = getOriginalEndFieldFromStack();
					final Node originalLastNode = fieldEndCollection.get(fieldEndCollection.size() - 1);

					final boolean isBefore = isBeforeSeparator(originalLastNode, originalEndNode);

					if (isBefore) {
						documentBuilder.moveTo(originalEndNode.getNextSibling());
					} else {
						documentBuilder.moveTo(originalLastNode);
					}

					if (isCurrentFieldMovable) {
						popOriginalEndFieldNode();
					}

					if (getOriginalEndFieldStack().isEmpty()) {
						setInsideMovableField(false);
						documentBuilder.moveTo(fieldEndCollection.get(fieldEndCollection.size() - 1));
					}
				}

				break;
			}
		}
	}

	/**
	 * Turns on replacement in the hyperlink handler, so it must come before the hyperlink field's
	 * START for that START to use the replaced value.
	 */
	private void handleHyperlinkValuePlaceable(final TypedPlaceable placeable) {
		final int postion = ((HyperlinkValuePlaceable) placeable).getPosition();
		final HyperlinkValueHandler hyperLinkValueHandler = getHyperlinkValueHandler();
		hyperLinkValueHandler.setUseHyperlinkValueReplacement(true);
		hyperLinkValueHandler.setPosition(postion);
	}

	/**
	 * Same part structure and cursor logic as the hyperlink path. After each START node is
	 * inserted, a form-field node is saved with the status bar or help key handler when the object
	 * carries that text, so later placeables and text can fill it.
	 */
	private void handleFormFieldPlaceable(final List<WordObject> translatableObjects, final XliffFieldInfo fieldInfo)
			throws Exception {
		final int position = fieldInfo.getFieldPosition();
		final FormFieldStatusBarHandler formFieldStatusBarHandler = getFormFieldStatusBarHandler();
		final FormFieldHelpKeyHandler formFieldHelpKeyHandler = getFormFieldHelpKeyHandler();
		final DocumentBuilder documentBuilder = getDocumentBuilder();

		boolean isCurrentFieldMovable = fieldInfo.isMovable();

		switch (fieldInfo.getFieldPart()) {
			case START: {
				final WordObject translatableObject = translatableObjects.get(position);

				final List<Node> fieldStartCollection = translatableObject.getFieldStart();

				for (final Node node : fieldStartCollection) {
					if (node.getNodeType() == NodeType.RUN) {
						final Run run = (Run) node;
						final String fieldValue = fieldInfo.getFieldValue();

						if (StringUtils.isNotEmpty(fieldValue)) {
							run.setText(fieldValue);
						}
					}

					// These flags are read per node, but only form-field nodes are saved below.
					final boolean isFormField = isFormField(node);
					final boolean containStatusBar = translatableObject.isContainFormFieldStatusBar();
					final boolean containHelpKey = translatableObject.isContainFormFieldHelpKey();

					if (!isCurrentFieldMovable && !isInsideMovableField()) {
						WordUtils.insertStructuredNode(documentBuilder, node, false);
					} else {
						WordUtils.insertStructuredNode(documentBuilder, node, true);
					}

					if (isFormField && containStatusBar) {
						// Save FormField node for adding status bar text later
						formFieldStatusBarHandler.saveFormFieldNodeForUpdate(documentBuilder.getCurrentNode().getPreviousSibling());
					}

					if (isFormField && containHelpKey) {
						// Save FormField node for adding help key text later
						formFieldHelpKeyHandler.saveFormFieldNodeForUpdate(documentBuilder.getCurrentNode().getPreviousSibling());
					}
				}

				final Node originalLastNode = fieldStartCollection.get(fieldStartCollection.size() - 1);

				if (isCurrentFieldMovable) {
					setInsideMovableField(true);
					getOriginalEndFieldStack().push(originalLastNode);
				}

				if (originalLastNode.getNodeType() == NodeType.FIELD_END && isInsideMovableField()) {
					final Node originalEndNode = getOriginalEndFieldFromStack();
					final boolean isBefore = isBeforeSeparator(originalLastNode, originalEndNode);

					if (isBefore) {
						documentBuilder.moveTo(originalEndNode.getNextSibling());
					} else {
						documentBuilder.moveTo(originalLastNode);
					}
				}

				break;
			}

			case SEPARATOR: {
				final List<Node> fieldSeparatorCollection = translatableObjects.get(position).getFieldSeparator();

				for (final Node node : fieldSeparatorCollection) {
					if (isInsideMovableField()) {
						WordUtils.insertStructuredNode(documentBuilder, node, true);
					} else {
						WordUtils.insertStructuredNode(documentBuilder, node, false);
					}
				}

				break;
			}

			case END: {
				final List<Node> fieldEndCollection = translatableObjects.get(position).getFieldEnd();

				for (final Node node : fieldEndCollection) {
					if (isInsideMovableField()) {
						WordUtils.insertStructuredNode(documentBuilder, node, true);
					} else {
						WordUtils.insertStructuredNode(documentBuilder, node, false);
					}
				}

				if (fieldInfo.getFieldType() == 4) {
					final String fieldValue = fieldInfo.getFieldValue();

					if (StringUtils.isNotBlank(fieldValue)) {
						final Node currentNode = documentBuilder.getCurrentNode();
						documentBuilder.moveTo(currentNode.getPreviousSibling());
						documentBuilder.write(fieldValue);
						documentBuilder.moveTo(currentNode);
					}

				}

				if (isInsideMovableField()) {
					final Node originalEndNode = getOriginalEndFieldFromStack();
					final Node originalLastNode = fieldEndCollection.get(fieldEndCollection.size() - 1);

					final boolean isBefore = isBeforeSeparator(originalLastNode, originalEndNode);

					if (isBefore) {
						documentBuilder.moveTo(originalEndNode.getNextSibling());
					} else {
						documentBuilder.moveTo(originalLastNode);
					}

					if (isCurrentFieldMovable) {
						popOriginalEndFieldNode();
					}

					if (getOriginalEndFieldStack().isEmpty()) {
						setInsideMovableField(false);
						documentBuilder.moveTo(fieldEndCollection.get(fieldEndCollection.size() - 1));
					}
				}

				break;
			}
		}
	}

	/**
	 * Marks the handler as inside a form field at the given position, so following text in
	 * handleText is offered to it.
	 */
	private void handleFormFieldStatusBarPlaceable(final TypedPlaceable placeable) {
		final int position = ((FormFieldStatusBarPlaceable) placeable).getPosition();
		final FormFieldStatusBarHandler formFieldStatusBarHandler = getFormFieldStatusBarHandler();
		formFieldStatusBarHandler.setPosition(position);
		formFieldStatusBarHandler.setInFormField(true);
	}

	/**
	 * Same pattern as the status bar placeable, for the help key handler.
	 */
	private void handleFormFieldHelpKeyPlaceable(final TypedPlaceable placeable) {
		final int position = ((FormFieldHelpKeyPlaceable) placeable).getPosition();
		final FormFieldHelpKeyHandler formFieldHelpKeyHandler = getFormFieldHelpKeyHandler();
		formFieldHelpKeyHandler.setPosition(position);
		formFieldHelpKeyHandler.setInFormField(true);
	}

	/**
	 * handleText does no formatting, so the current format is applied first; the single character
	 * in enSpace still passes through the handler chain.
	 */
	private void handleWordTextInputPlaceable() throws Exception {
		char enSpace = (char) 8194;

		formatFont(getCurrentFontFormatInfo(), getDocumentBuilder().getFont());

		handleText(String.valueOf(enSpace));
	}

	/**
	 * Inserts the original content control unless its level is 2, 3 or 4, or the cursor is on it
	 * or on one of its direct children. A START object also initializes the content-control
	 * handler; object types other than the two listed finalize it. The node is inserted as is, not
	 * cloned.
	 */
	void handleSdtPlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects) throws Exception {
		final SdtPlaceable sdtPlaceable = (SdtPlaceable) placeable;
		final int position = sdtPlaceable.getPosition();

		final WordObject translatableObject = translatableObjects.get(position);
		final StructuredDocumentTag sdt = translatableObject.getSdt();
		final int sdtLevel = sdt.getLevel();
		final DocumentBuilder documentBuilder = getDocumentBuilder();

		final Node currentNode = documentBuilder.getCurrentNode();

		switch (translatableObject.getObjectType()) {
			case STRUCTURED_DOCUMENT_TAG_START: {
				if (sdtLevel != 2 && sdtLevel != 3 && sdtLevel != 4
						&& !currentNode.equals(sdt) && !currentNode.getParentNode().equals(sdt)) {
					documentBuilder.insertNode(sdt);
				}
				getStructuredDocumentTagHandler().initializeSdt(sdt);
				break;
			}
			case STRUCTURED_DOCUMENT_TAG: {
				if (sdtLevel != 2 && sdtLevel != 3 && sdtLevel != 4
						&& !currentNode.equals(sdt) && !currentNode.getParentNode().equals(sdt)) {

					documentBuilder.insertNode(sdt);
				}
				break;
			}
			default: {
				getStructuredDocumentTagHandler().finalizeSdt();
				break;
			}
		}
	}

	/**
	 * For levels other than 2, 3 and 4, START moves the cursor to the control's first child and
	 * END moves it past the control when a next sibling exists; the handler's preselected-item
	 * flag is set or reset either way.
	 */
	private void handleSdtPreselectedItemPlaceable(final SdtPreselectedItemPlaceable placeable,
			final List<WordObject> translatableObjects) throws Exception {
		final StructuredDocumentTagHandler sdtHandler = getStructuredDocumentTagHandler();
		final WordObject translatableObject = translatableObjects.get(placeable.getPositionInfo().getPosition());
		final StructuredDocumentTag sdt = translatableObject.getSdt();

		if (translatableObject.getObjectType() == WordObject.WordObjectType.SDT_PRESELECTED_ITEM_START) {
			if (sdt.getLevel() != 2 && sdt.getLevel() != 3 && sdt.getLevel() != 4) {
				getDocumentBuilder().moveTo(sdt.getFirstChild());
			}

			sdtHandler.setInsidePreselectedItem();
		} else {
			final Node nextNode = sdt.getNextSibling();

			if (sdt.getLevel() != 2 && sdt.getLevel() != 3 && sdt.getLevel() != 4 &&
					nextNode != null) {
				getDocumentBuilder().moveTo(nextNode);
			}

			sdtHandler.resetInsidePreselectedItem();
		}
	}

	/**
	 * When no control is initialized yet, it is inserted (unless title-only, level 2 to 4, or the
	 * cursor is already on or in it) and then initialized. Otherwise a title-only control not yet
	 * known to the handler is initialized through initializeSdtAtFirst. In both cases the handler
	 * records that a title exists and whether the control is title-only.
	 */
	void handleSdtTitlePlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects) throws Exception {
		final SdtTitlePlaceable sdtTitlePlaceable = (SdtTitlePlaceable) placeable;
		final int position = sdtTitlePlaceable.getPosition();
		final WordObject translatableObject = translatableObjects.get(position);
		final StructuredDocumentTagHandler structuredDocumentTagHandler = getStructuredDocumentTagHandler();

		if (!structuredDocumentTagHandler.anySdtInitialized()) {
			final StructuredDocumentTag sdt = translatableObject.getSdt();

			if (!translatableObject.isSdtTitleOnly()) {
				if (sdt.getLevel() != 2 && sdt.getLevel() != 3 && sdt.getLevel() != 4) {
					final DocumentBuilder documentBuilder = getDocumentBuilder();
					final Node currentNode = documentBuilder.getCurrentNode();

					// Insertion happens only when the cursor is neither the SDT node itself nor
					// inside it.
					if (currentNode != null && !currentNode.equals(sdt) && !currentNode.getParentNode().equals(sdt)) {
						documentBuilder.insertNode(sdt);
					}
				}
			}
			structuredDocumentTagHandler.initializeSdt(sdt);
		} else {
			if (!structuredDocumentTagHandler.sdtInitialized(translatableObject.getSdt()) && (translatableObject.isSdtTitleOnly())) {
				final StructuredDocumentTag sdt = translatableObject.getSdt();
				structuredDocumentTagHandler.initializeSdtAtFirst(sdt);
			}
		}
		structuredDocumentTagHandler.setSdtHasTitle(true);
		structuredDocumentTagHandler.setIsSdtTitleOnly(translatableObject.isSdtTitleOnly());
	}

	/**
	 * Acts only when the object's type is SDT_ITEM: it initializes the handler with the control if
	 * needed, then selects the list item index so following text goes to that item.
	 */
	void handleSdtItemPlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects) throws Exception {
		final SdtItemPlaceable itemPlaceable = (SdtItemPlaceable) placeable;
		final int position = itemPlaceable.getPosition();

		final WordObject translatableObject = translatableObjects.get(position);

		if (translatableObject.getObjectType() == WordObject.WordObjectType.SDT_ITEM) {
			final int positionList = translatableObject.getSdtItemInfo().getPositionInList();
			final StructuredDocumentTagHandler sdtHandler = getStructuredDocumentTagHandler();
			final StructuredDocumentTag sdt = translatableObject.getSdt();

			if (sdt != null && !sdtHandler.isInitialized()) {
				sdtHandler.initializeSdt(sdt);
			}
			sdtHandler.setSdtItemIndex(positionList);
			sdtHandler.setAppendTextToItem(false);
			sdtHandler.setHandleSdtItem(true);
		}
	}

	/**
	 * The original smart tag is cloned without its children, so the handler receives an empty
	 * shell that text written later can fill; an end placeable tells the handler to remove its
	 * current tag.
	 */
	private void handleSmartTagPlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects) throws Exception {
		final SmartTagPlaceable smartTagPlaceable = (SmartTagPlaceable) placeable;
		final PositionInfo positionInfo = smartTagPlaceable.getPosition();
		final SmartTagsHandler smartTagsHandler = getSmartTagsHandler();

		switch (smartTagPlaceable.getSmartTagType()) {
			case SMART_TAG_START: {
				final SmartTag smartTag = (SmartTag) translatableObjects.get(positionInfo.getPosition()).getSmartTag().deepClone(false);

				smartTagsHandler.appendSmarTag(smartTag, getDocumentBuilder());
				break;
			}

			case SMART_TAG_END: {
				smartTagsHandler.removeSmartTag();
				break;
			}

			default:
				break;
		}
	}

	/**
	 * CLOSE finalizes the shape handler; any other closing type initializes it with the shape and
	 * that closing type, so text and breaks in between are offered to it first.
	 */
	private void handleShapePlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {
		final WordShapePlaceable shapePlaceable = (WordShapePlaceable) placeable;
		final ShapeHandler shapeHandler = getShapeHandler();
		final DocumentBuilder documentBuilder = getDocumentBuilder();

		final int shapePosition = shapePlaceable.getPositionInfo().getPosition();
		final WordObject translatableObject = translatableObjects.get(shapePosition);
		final Shape shape = translatableObject.getShape();

		final PlaceableClosingType closingType = placeable.getClosingType();
		if (closingType == PlaceableClosingType.CLOSE) {
			shapeHandler.finalize(documentBuilder);
		} else {
			shapeHandler.initialize(documentBuilder, shape, closingType);
		}
	}

	/**
	 * A deep clone is inserted, so the node in the list is not moved out of its place.
	 */
	private void handleSpecialCharPlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {
		final SpecialCharPlaceable specialCharPlaceable = (SpecialCharPlaceable) placeable;

		final int position = specialCharPlaceable.getPosition();
		final SpecialChar specialChar = (SpecialChar) translatableObjects.get(position).getSpecialChar().deepClone(true);

		getDocumentBuilder().insertNode(specialChar);
	}

	/**
	 * A footnote whose original parent has node type 35 replaces, inside the cloned equation, the
	 * type-20 child at the counter's index, and the counter advances; the new node takes the
	 * removed node's place, so later indexes do not shift. Example: counter 0 replaces child 0,
	 * the next footnote replaces child 1. This requires a preceding equation placeable. Other
	 * footnotes are inserted at the cursor between stopTrack and startTrack on the revision
	 * helper.
	 */
	private void handleFootnotePlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {

		final FootnotePlaceable footnotePlaceable = (FootnotePlaceable) placeable;
		final int footnotePosition = footnotePlaceable.getFootnotePosition();

		final Footnote footnote = translatableObjects.get(footnotePosition).getFootnote();

		if (footnote.getParentNode().getNodeType() == 35 && !isEquationExtracted()) {

			final OfficeMath officeMath = getOfficeMath();
			final int footnotePositionInEquation = getFootnotePosition();

			final Footnote footnoteInEqution = (Footnote) officeMath.getChild(20, footnotePositionInEquation, true);

			setFootnotePosition(footnotePositionInEquation + 1);

			officeMath.insertBefore(footnote, footnoteInEqution);
			officeMath.removeChild(footnoteInEqution);
		} else {
			getRevisionAlignHelper().stopTrack();
			getDocumentBuilder().insertNode(footnote);
			getRevisionAlignHelper().startTrack();
		}

	}

	/**
	 * Inserts the endnote node from the list itself at the cursor.
	 */
	private void handleEndnotePlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {

		final EndnotePlaceable endnotePlaceable = (EndnotePlaceable) placeable;
		final int endnotePosition = endnotePlaceable.getEndnotePosition();

		final Footnote endnote = translatableObjects.get(endnotePosition).getEndnote();

		getDocumentBuilder().insertNode(endnote);

	}

	/**
	 * Inserts the comment range start or end node kept for this object, chosen by the object's
	 * type.
	 */
	private void handleCommentPlaceable(final CommentPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {
		final int position = placeable.getPosition();
		final WordObject translatableObject = translatableObjects.get(position);
		final WordObject.WordObjectType translatableType = translatableObject.getObjectType();

		Object o = null;

		switch (translatableType) {
			case COMMENT_RANGE_START:
				o = translatableObject.getCommentRangeStart();
				break;
			case COMMENT_RANGE_END:
				o = translatableObject.getCommentRangeEnd();
				break;
			default:
				break;
		}

		getDocumentBuilder().insertNode((Node) o);
	}

	/**
	 * The reference id pairs an opening revision with its closing one; revision info is set only
	 * when opening.
	 */
	private void handleRevisionPlaceable(final TypedPlaceable placeable) {
		final RevisionAlignHelper revisionAlignhelper = getRevisionAlignHelper();

		if (PlaceableClosingType.OPEN.equals(placeable.getClosingType())) {
			revisionAlignhelper.setRevisionInfo(((RevisionPlaceable) placeable).getRevisionInfo());
			revisionAlignhelper.handleRevision(true, placeable.getReferenceId());
		} else {
			revisionAlignhelper.handleRevision(false, placeable.getReferenceId());
		}
	}

	/**
	 * Writes a symbol in its own font: the builder font is pushed, named and formatted from the
	 * SymbolInfo, so font mapping is skipped. The bytes are then written and the font popped. This
	 * write bypasses handleText, so the handlers never see symbols.
	 */
	private void handleSymbolPlaceable(final SymbolPlaceable symbolPlaceable) {
		final SymbolInfo symbolInfo = symbolPlaceable.getSymbolInfo();
		final String fontName = symbolInfo.getFontName();
		final byte[] bytes = symbolInfo.getBytes();
		final DocumentBuilder documentBuilder = getDocumentBuilder();
		try {
			// keep the current font so it can be restored afterwards
			documentBuilder.pushFont();
			final Font builderFont = documentBuilder.getFont();
			builderFont.setName(fontName);
			formatFont(symbolInfo, builderFont);
			// The stored bytes are decoded as UTF-8 to get the text written.
			final String symbolAsString = new String(bytes, "UTF-8");
			documentBuilder.write(symbolAsString);
			documentBuilder.popFont();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Formats do not nest: any close restores the default, not an outer format. Example: open A,
	 * open B, close B leaves the default active, not A.
	 */
	private void handleFontFormatPlaceable(final FontFormatPlaceable fontFormatPlaceable) {
		if (PlaceableClosingType.OPEN.equals(fontFormatPlaceable.getClosingType())) {
			setCurrentFontFormatInfo(fontFormatPlaceable.getFontFormatInfo());
		} else {
			setCurrentFontFormatInfo(getDefaultFontFormatInfo());
		}
	}

	/**
	 * Opening copies the placeable's border settings onto the builder font border; closing clears
	 * all border formatting.
	 */
	private void handleFontBorderPlaceable(final WordFontBorderPlaceable fontBorderPlaceable) throws Exception {
		final Border documentBuilderFontBorder = getDocumentBuilder().getFont().getBorder();

		if (fontBorderPlaceable.getClosingType().equals(PlaceableClosingType.OPEN)) {
			final FontBorderInfo fontBorderInfo = fontBorderPlaceable.getFontBorderInfo();
			fontBorderInfo.setFontBorderProperties(documentBuilderFontBorder);
		} else {
			documentBuilderFontBorder.clearFormatting();
		}
	}

	/**
	 * Opening sets the named property true and closing sets it false, with no nesting count. Bold
	 * and italic also set their right-to-left variants. An unknown type name throws.
	 */
	private void handleStylePlaceable(final StylePlaceable stylePlaceable) {
		final DocumentBuilder documentBuilder = getDocumentBuilder();
		final Font font = documentBuilder.getFont();
		final PlaceableClosingType closingType = stylePlaceable.getClosingType();
		final String placeableType = stylePlaceable.getType().getType();
		final boolean open = closingType.equals(PlaceableClosingType.OPEN);

		try {
			if (placeableType.equals("x-all-caps")) {
				font.setAllCaps(open);
			} else if (placeableType.equals("bold")) {
				font.setBold(open);
				font.setBoldBi(open);
			} else if (placeableType.equals("x-double-strike")) {
				font.setDoubleStrikeThrough(open);
			} else if (placeableType.equals("x-emboss")) {
				font.setEmboss(open);
			} else if (placeableType.equals("x-engrave")) {
				font.setEngrave(open);
			} else if (placeableType.equals("italic")) {
				font.setItalic(open);
				font.setItalicBi(open);
			} else if (placeableType.equals("x-outline")) {
				font.setOutline(open);
			} else if (placeableType.equals("x-shadow")) {
				font.setShadow(open);
			} else if (placeableType.equals("x-small-caps")) {
				font.setSmallCaps(open);
			} else if (placeableType.equals("x-strike-through")) {
				font.setStrikeThrough(open);
			} else if (placeableType.equals("x-sub")) {
				font.setSubscript(open);
			} else if (placeableType.equals("x-sup")) {
				font.setSuperscript(open);
			} else if (placeableType.equals("underlined")) {
				if (open) {
					font.setUnderline(com.aspose.words.UnderlineType.SINGLE);
				} else {
					font.setUnderline(com.aspose.words.UnderlineType.NONE);
				}
			} else {
				throw new RuntimeException(String.format(Messages.getString("WordTranslatableObjectAligner.1"), placeableType)); //$NON-NLS-1$
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Inserts a deep copy of the original run, then clears the builder font, so later text starts
	 * from a cleared font until formatFont runs again.
	 */
	private void handleBilingualStylePlaceable(final TypedPlaceable placeable, final List<WordObject> translatableObjects)
			throws Exception {
		final BilingualStylePlaceable bilingualStylePLaceable = (BilingualStylePlaceable) placeable;
		final int position = bilingualStylePLaceable.getBilingualStylePosition();
		final WordObject translatableObject = translatableObjects.get(position);
		final Node runNode = translatableObject.getRun();

		// Insert a copy of the original run with its formatting
		getDocumentBuilder().insertNode(runNode.deepClone(true));
		getDocumentBuilder().getFont().clearFormatting();
	}

	/**
	 * Opening applies the placeable's underline type value as given; closing sets NONE whatever
	 * type was opened.
	 */
	private void handleOfficeUnderlinedPlaceable(final OfficeUnderlinedPlaceable officeUnderlinedPlaceable)
			throws Exception {
		final Font font = getDocumentBuilder().getFont();

		if (PlaceableClosingType.OPEN.equals(officeUnderlinedPlaceable.getClosingType())) {
			final int underlinedType = officeUnderlinedPlaceable.getUnderlinedType();
			font.setUnderline(underlinedType);
		} else {
			font.setUnderline(com.aspose.words.UnderlineType.NONE);
		}
	}

	/**
	 * Captured text is written like plain text: current format first, then the handler chain.
	 */
	private void handleWordRegexPlaceable(final WordRegexPlaceable placeable) throws Exception {
		final String capturedText = placeable.getCapturedText();
		final DocumentBuilder documentBuilder = getDocumentBuilder();

		formatFont(getCurrentFontFormatInfo(), documentBuilder.getFont());
		handleText(capturedText);
	}

	/**
	 * Hidden text is written with hidden set and comparison signs restored. Hidden is set again
	 * after formatFont, and the font is popped back afterwards.
	 */
	private void handleHiddenPlaceable(final HiddenPlaceable hiddenPlaceable) {
		try {
			final DocumentBuilder documentBuilder = getDocumentBuilder();

			// keep the current font so it can be restored afterwards
			documentBuilder.pushFont();

			// This setting alone would not last, since formatFont overwrites hidden from the
			// format info.
			documentBuilder.getFont().setHidden(true);
			final String hiddenText = handleComparisonSign(hiddenPlaceable.getHiddenText());
			formatFont(getCurrentFontFormatInfo(), documentBuilder.getFont());
			documentBuilder.getFont().setHidden(true);
			handleText(hiddenText);

			// restore current font
			documentBuilder.popFont();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private WordLanguageHelper getWordLanguageHelper() {
		return _wordLanguageHelper;
	}

	private HyperlinkValueHandler getHyperlinkValueHandler() {
		return _hyperlinkValueHandler;
	}

	private FormFieldStatusBarHandler getFormFieldStatusBarHandler() {
		return _formFieldStatusBarHandler;
	}

	private FormFieldHelpKeyHandler getFormFieldHelpKeyHandler() {
		return _formFieldHelpKeyHandler;
	}

	public StructuredDocumentTagHandler getStructuredDocumentTagHandler() {
		return _structuredDocumentTagHandler;
	}

	private SmartTagsHandler getSmartTagsHandler() {
		return _smartTagsHandler;
	}

	public ShapeHandler getShapeHandler() {
		return _shapeHandler;
	}

	private RevisionAlignHelper getRevisionAlignHelper() {
		return _revisionAlignHelper;
	}

	private DocumentBuilder getDocumentBuilder() {
		return _documentBuilder;
	}

	private Locale getSourceLocale() {
		return _sourceLocale;
	}

	private Locale getTargetLocale() {
		return _targetLocale;
	}

	/**
	 * Null until the first equation placeable has been handled.
	 */
	public OfficeMath getOfficeMath() {
		return _officeMath;
	}

	private boolean isEquationExtracted() {
		return _isEquationExtracted;
	}

	private boolean isInsideMovableField() {
		return _insideMovableField;
	}

	private Stack<Node> getOriginalEndFieldStack() {
		return _originalEndFieldStack;
	}

	/**
	 * Peek throws EmptyStackException on an empty stack; callers reach it only while the movable
	 * flag is set, when the stack holds at least one node.
	 */
	private Node getOriginalEndFieldFromStack() {
		return getOriginalEndFieldStack().peek();
	}

	/**
	 * Read and advanced by footnote handling while footnotes are swapped into the cloned equation.
	 */
	public int getFootnotePosition() {
		return _footnotePosition;
	}

	private boolean isDefaultFontMappingApplied() {
		return _isDefaultFontMappingApplied;
	}

	private boolean isCustomFontMappingApplied() {
		return _isCustomFontMappingApplied;
	}

	private FontFormatInfo getDefaultFontFormatInfo() {
		return _defaultFontFormatInfo;
	}

	/**
	 * Read by formatFont before each text write, so it must be set before align writes any text.
	 */
	public FontFormatInfo getCurrentFontFormatInfo() {
		return _currentFontFormatInfo;
	}

	public boolean isForceHidden() {
		return _forceHidden;
	}

	/**
	 * Public so the counter can also be reset outside equation handling.
	 */
	public void setFootnotePosition(final int footnotePosition) {
		_footnotePosition = footnotePosition;
	}

	public void setOfficeMath(final OfficeMath officeMath) {
		_officeMath = officeMath;
	}

	private void setIsEquationExtracted(final boolean isEquationExtracted) {
		_isEquationExtracted = isEquationExtracted;
	}

	private void setInsideMovableField(final boolean insideMovableField) {
		_insideMovableField = insideMovableField;
	}

	public void setStructuredDocumentTagHandler(final StructuredDocumentTagHandler structuredDocumentTagHandler) {
		_structuredDocumentTagHandler = structuredDocumentTagHandler;
	}

	public void setDefaultFontMappingApplication(final boolean isDefaultFontMappingApplied) {
		_isDefaultFontMappingApplied = isDefaultFontMappingApplied;
	}

	public void setCustomFontMappingApplication(final boolean isCustomFontMappingApplied) {
		_isCustomFontMappingApplied = isCustomFontMappingApplied;
	}

	/**
	 * Restored as the current format whenever a font format placeable closes.
	 */
	public void setDefaultFontFormatInfo(final FontFormatInfo defaultFontFormatInfo) {
		_defaultFontFormatInfo = defaultFontFormatInfo;
	}

	public void setCurrentFontFormatInfo(final FontFormatInfo currentFontFormatInfo) {
		_currentFontFormatInfo = currentFontFormatInfo;
	}

	/**
	 * Takes effect on the next formatFont call and stays until cleared.
	 */
	public void setForceHidden(final boolean forceHidden) {
		_forceHidden = forceHidden;
	}

	/**
	 * Called only from END parts of movable fields, matching the push made at their START.
	 */
	private void popOriginalEndFieldNode() {
		_originalEndFieldStack.pop();
	}

}
