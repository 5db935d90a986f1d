package org.brarimex.filters3.msoffice.common;

import com.aspose.words.Revision;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelFormulaPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelMarginContentCommandPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelMarginSectionPlaceableType;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelRegexPlaceableType;
import org.brarimex.filters3.msoffice.pptx.PptxLinkInfo;
import org.brarimex.filters3.msoffice.pptx.PptxLinkPlaceableType;
import org.brarimex.filters3.msoffice.pptx.PptxReflectionInfo;
import org.brarimex.filters3.msoffice.pptx.PptxReflectionPlaceableType;
import org.brarimex.filters3.msoffice.pptx.PptxShadowInfo;
import org.brarimex.filters3.msoffice.pptx.PptxShadowPlaceableType;
import org.brarimex.filters3.msoffice.pptx.PptxUnderlineInfo;
import org.brarimex.filters3.msoffice.pptx.PptxUnderlinePlaceableType;
import org.brarimex.filters3.msoffice.strategy.PlaceablesOrderHandler;
import org.brarimex.filters3.msoffice.visio.DiagramCharStyleInfo;
import org.brarimex.filters3.msoffice.visio.FontDifferencesPlaceableType;
import org.brarimex.filters3.msoffice.visio.ParaDifferencesPlaceableType;
import org.brarimex.filters3.msoffice.visio.SpecialElementPlaceableType;
import org.brarimex.filters3.msoffice.word.BookmarkInfo;
import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.filters3.msoffice.word.StructuredDocumentTagItemInfo;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordUtils;
import org.brarimex.filters3.msoffice.word.XliffFieldInfo;
import org.brarimex.filters3.msoffice.word.bilingual.BilingualStylePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.CommentPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.EndnotePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.EquationInfo;
import org.brarimex.filters3.msoffice.word.placeables.EquationPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.FontBorderInfo;
import org.brarimex.filters3.msoffice.word.placeables.FootnotePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.FormFieldHelpKeyPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.FormFieldStatusBarPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.HiddenPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.HyperlinkValuePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtItemPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtPreselectedItemPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtTitlePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SmartTagPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SpecialCharPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordBookmarkPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordFieldPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordFontBorderPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordRegexPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordShapePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordTextInputPlaceableType;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.RevisionInfo;
import org.brarimex.foundation3.placeables.RevisionPlaceableType;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class TranslatableContentBuilderHelper {
    protected static final String BREAK_EQUIV_TEXT = " ";

    private TranslatableContentBuilder _contentBuilder;
    private PlaceablesOrderHandler _placeablesOrderHandler;
    private StyleFontInfo _currentStyleFontInfo;
    private DiagramCharStyleInfo _currentCharStyleInfo;
    private Stack<String> _lastSmartTagStartText;

    private int _placeableCounter;
    private Map<String, String> _referenceIdMap;
    private MutableInt _ridCounter;
    private boolean _fontDifferenceOpened;
    private boolean _pptxShadowStarted;
    private boolean _pptxUnderlineStarted;
    private boolean _pptxReflectionStarted;
    private boolean _writingFirstContent = true;
    private Stack<FontFormatInfo> _fontFormatInfos;
    private FontBorderInfo _currentFontBorderInfo = new FontBorderInfo();
    private FontBorderInfo _defaultFontBorderInfo = new FontBorderInfo();
    private Map<Revision, String> _revisionsRidMap;
    private boolean _regexBreakingChange = false;

    public TranslatableContentBuilderHelper() {
	_contentBuilder = new XliffTranslatableContentBuilder(
		TranslatableContentBuilder.TranslatableContentType.SEGMENT);
	_placeablesOrderHandler = new PlaceablesOrderHandler();
	_currentStyleFontInfo = new StyleFontInfo();
	_currentCharStyleInfo = new DiagramCharStyleInfo();
	_referenceIdMap = new HashMap<String, String>();
	setRidCounter(new MutableInt(0));
	setPlaceableCounter(0);
	_lastSmartTagStartText = new Stack<String>();
	_fontFormatInfos = new Stack<FontFormatInfo>();
	_revisionsRidMap = new HashMap<Revision, String>();
    }

    public void addBookmarkEndPlaceable(BookmarkInfo bookmarkInfo) {
	incrementPlaceableCounter();
	final String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		WordBookmarkPlaceableType.END.createPlaceable(
			PlaceableClosingType.STANDALONE, bookmarkInfo, index));
    }

    public void addBookmarkStartPlaceable(BookmarkInfo bookmarkInfo) {
	incrementPlaceableCounter();
	final String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		WordBookmarkPlaceableType.START.createPlaceable(
			PlaceableClosingType.STANDALONE, bookmarkInfo, index));
    }

    public void addBreakPlaceable(char breakChar, boolean writePlaceables) {
	TypedPlaceable breakPlaceable = null;
	switch (breakChar) {
	case '\t':
	    breakPlaceable = createPlaceable(BreakPlaceableType.TAB,
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	case '\n':
	    breakPlaceable = createPlaceable(BreakPlaceableType.LINE_FEED,
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	case '\r':
	    breakPlaceable = createPlaceable(
		    BreakPlaceableType.PARAGRAPH_BREAK,
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	case '\f':
	    breakPlaceable = createPlaceable(BreakPlaceableType.PAGE_BREAK,
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	case '\u000e':
	    breakPlaceable = createPlaceable(BreakPlaceableType.COLUMN_BREAK,
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	case '\u2002':
	    breakPlaceable = createPlaceable(
		    WordTextInputPlaceableType.createInstance(),
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	case '\u000b':
	    breakPlaceable = createPlaceable(BreakPlaceableType.LINE_BREAK,
		    PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	    break;
	default:
	    throw new RuntimeException(
		    Messages.getString("TranslatableContentBuilderHelper.0")); //$NON-NLS-1$
	}
	if (writePlaceables) {
	    getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		    isWritingFirstContent());
	}
	getContentBuilder().addPlaceable(breakPlaceable);
	setWritingFirstContent(false);
    }

    public void addEquationPlaceable(final String text, final int position) {

	EquationInfo equationInfo = new EquationInfo(text, position);
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());

	TypedPlaceable equationPlaceable = EquationPlaceableType
		.createInstance().createPlaceable(
			PlaceableClosingType.STANDALONE, equationInfo, index);

	getPlaceablesOrderHandler()
		.addNonOrderingPlaceables(equationPlaceable);
    }

    public void addExcelFormulaPlaceable() {
	final TypedPlaceable formulaPlaceable = createPlaceable(
		ExcelFormulaPlaceableType.createInstance(),
		PlaceableClosingType.STANDALONE, BREAK_EQUIV_TEXT);
	getContentBuilder().addPlaceable(formulaPlaceable);
    }

    public void addMarginSectionPlaceable(final String position) {
	this.incrementPlaceableCounter();
	final String index = String.valueOf(this.getPlaceableCounter());
	final TypedPlaceable marginSectionPlaceable = ExcelMarginSectionPlaceableType
		.createInstance().createPositionPlaceable(
			PlaceableClosingType.STANDALONE, position, index);
	this.getContentBuilder().addPlaceable(marginSectionPlaceable);
    }

    public void addMarginContentCommandPlaceable(final String command) {
	this.incrementPlaceableCounter();
	final String index = String.valueOf(this.getPlaceableCounter());
	final TypedPlaceable marginTextCommandPlaceable = ExcelMarginContentCommandPlaceableType
		.createInstance().createCommandPlaceable(
			PlaceableClosingType.STANDALONE, command, index);
	this.getContentBuilder().addPlaceable(marginTextCommandPlaceable);
    }

    public void addFieldPlaceable(XliffFieldInfo fieldInfo) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable fieldPlaceable = null;
	switch (fieldInfo.getFieldPart()) {
	case START:
	    fieldPlaceable = WordFieldPlaceableType.START.createPlaceable(
		    PlaceableClosingType.STANDALONE, fieldInfo, index);
	    break;
	case SEPARATOR:
	    fieldPlaceable = WordFieldPlaceableType.SEPARATOR.createPlaceable(
		    PlaceableClosingType.STANDALONE, fieldInfo, index);
	    break;
	case END:
	    fieldPlaceable = WordFieldPlaceableType.END.createPlaceable(
		    PlaceableClosingType.STANDALONE, fieldInfo, index);
	    break;
	default:
	    break;
	}
	final TranslatableContentBuilder translatableContentBuilder = getContentBuilder();
	getPlaceablesOrderHandler().writePlaceables(translatableContentBuilder,
		isWritingFirstContent());
	translatableContentBuilder.addPlaceable(fieldPlaceable);
	setWritingFirstContent(false);
    }

    public void addFormFieldStatusBarPlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable formFieldStatusBarPlaceable = FormFieldStatusBarPlaceableType.FORM_FIELD_STATUS_BAR
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		formFieldStatusBarPlaceable);
    }

    public void addFormFieldHelpKeyPlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable formFieldHelpKeyPlaceable = FormFieldHelpKeyPlaceableType.FORM_FIELD_HELP_KEY
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		formFieldHelpKeyPlaceable);
    }

    public void addHyperlinkValuePlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable hyperlinkValuePlaceable = HyperlinkValuePlaceableType.HYPERLINK_VALUE
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		hyperlinkValuePlaceable);
    }

    public void addRegexPlaceable(String capturedText) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	getContentBuilder().addPlaceable(
		ExcelRegexPlaceableType.createInstance()
			.createCapturedPlaceable(PlaceableClosingType.STANDALONE,
				capturedText, index));
    }

    public void addRevisionEndPlaceable(WordObject wordObject) {
	final PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	String rid = getRevisionsRidMap().remove(wordObject.getRevision());
	TypedPlaceable typedPlaceable = RevisionPlaceableType.REVISION_END
		.createPlaceable(PlaceableClosingType.CLOSE, index);
	typedPlaceable.setReferenceId(rid);
	placeablesOrderHandler.addClosingPlaceable(typedPlaceable);
    }

    private void closeOpenRevisionPlaceable() {
	final PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	final Map<Revision, String> revisionsRidMap = getRevisionsRidMap();
	for (Revision revision : revisionsRidMap.keySet()) {
	    incrementPlaceableCounter();
	    String index = String.valueOf(getPlaceableCounter());
	    String rid = revisionsRidMap.get(revision);
	    TypedPlaceable typedPlaceable = RevisionPlaceableType.REVISION_END
		    .createPlaceable(PlaceableClosingType.CLOSE, index);
	    typedPlaceable.setReferenceId(rid);
	    placeablesOrderHandler.addClosingPlaceable(typedPlaceable);
	}
    }

    private RevisionInfo createRevisionInfo(Revision revision) {
	int originalRevisionType = revision.getRevisionType();
	// a moved revision is reported as an insertion or a deletion
	if (originalRevisionType == 4) {
	    if (WordUtils.isMovingToRevision(revision)) {
		return new RevisionInfo(
			revision.getAuthor(),
			0,
			WordUtils.alignWithUtc(revision.getDateTime()));
	    } else {
		return new RevisionInfo(
			revision.getAuthor(),
			1,
			WordUtils.alignWithUtc(revision.getDateTime()));
	    }
	} else {
	    return new RevisionInfo(
		    revision.getAuthor(),
		    originalRevisionType,
		    WordUtils.alignWithUtc(revision.getDateTime()));
	}
    }

    public void addRevisionStartPlaceable(WordObject wordObject) {
	final String rid = String.valueOf(getIncrementedRid());
	getRevisionsRidMap().put(wordObject.getRevision(), rid);
	final PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = RevisionPlaceableType.REVISION_START
		.createPlaceable(PlaceableClosingType.OPEN, index,
			createRevisionInfo(wordObject.getRevision()));
	typedPlaceable.setReferenceId(rid);
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	placeablesOrderHandler.addOpeningPlaceable(typedPlaceable);
	setWritingFirstContent(true);
    }

    public void addSdtPreselectedItemEnd(PositionInfo positionInfo) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtPreselectedItemPlaceable = SdtPreselectedItemPlaceableType.SDT_PRESELECTED_ITEM_END
		.createPlaceable(PlaceableClosingType.STANDALONE,
			positionInfo, index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		sdtPreselectedItemPlaceable);
    }

    public void addSdtPreselectedItemStart(PositionInfo positionInfo) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtPreselectedItemPlaceable = SdtPreselectedItemPlaceableType.SDT_PRESELECTED_ITEM_START
		.createPlaceable(PlaceableClosingType.STANDALONE,
			positionInfo, index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		sdtPreselectedItemPlaceable);
    }

    public void addShapeEndPlaceable(PositionInfo positionInfo) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	Map<String, String> referenceIdMap = getReferenceIdMap();
	String rid = referenceIdMap
		.get("x-shape");
	TypedPlaceable shapePlaceable = WordShapePlaceableType.createInstance()
		.createPlaceable(PlaceableClosingType.CLOSE, positionInfo,
			index);
	shapePlaceable.setReferenceId(rid);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(shapePlaceable);
    }

    public void addShapePlaceable(PositionInfo positionInfo,
	    boolean extractShapeAltText, boolean isRevision) {
	incrementPlaceableCounter();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable shapePlaceable;
	if (extractShapeAltText) {
	    /* Open Shape */
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-shape", rid);
	    shapePlaceable = WordShapePlaceableType.createInstance()
		    .createPlaceable(PlaceableClosingType.OPEN, positionInfo,
			    index);
	    shapePlaceable.setReferenceId(rid);
	} else {
	    /* Standalone Shape */
	    shapePlaceable = WordShapePlaceableType.createInstance()
		    .createPlaceable(PlaceableClosingType.STANDALONE,
			    positionInfo, index);
	}
	if (isRevision) {
	    getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		    isWritingFirstContent());
	    setWritingFirstContent(false);
	}
	getPlaceablesOrderHandler().addNonOrderingPlaceables(shapePlaceable);
    }

    public void addStructuredDocumentTag(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtPlaceable = SdtPlaceableType.STANDALONE_SDT
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(sdtPlaceable);
    }

    public void addStructuredDocumentTagEnd(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtPlaceable = SdtPlaceableType.CLOSE_SDT
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(sdtPlaceable);
    }

    public void addStructuredDocumentTagItem(
	    StructuredDocumentTagItemInfo itemInfo) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtItemPlaceable = SdtItemPlaceableType.SDT_ITEM
		.createPlaceable(PlaceableClosingType.STANDALONE, itemInfo,
			index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(sdtItemPlaceable);
    }

    public void addStructuredDocumentTagStart(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtPlaceable = SdtPlaceableType.OPEN_SDT
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(sdtPlaceable);
    }

    public void addStructuredDocumentTagTitle(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable sdtTitlePlaceable = SdtTitlePlaceableType.SDT_TITLE
		.createPlaceable(PlaceableClosingType.STANDALONE, position,
			index);
	getPlaceablesOrderHandler().addNonOrderingPlaceables(sdtTitlePlaceable);
    }

    public void addSymbolPlaceable(SymbolInfo symbolInfo) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	getContentBuilder().addPlaceable(
		SymbolPlaceableType.createInstance().createPlaceable(symbolInfo,
			index));
	setWritingFirstContent(false);
    }

    public void addWordRegexPlaceable(String capturedText) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	getContentBuilder().addPlaceable(
		WordRegexPlaceableType.createInstance()
			.createCapturedPlaceable(
				PlaceableClosingType.STANDALONE, capturedText,
				index));
    }

    public void copyPlaceableOrderHandler(
	    PlaceablesOrderHandler placeableOrderHandler) {
	setPlaceablesOrderHandler(placeableOrderHandler);
    }

    public DiagramCharStyleInfo getCurrentCharStyleInfo() {
	return _currentCharStyleInfo;
    }

    public StyleFontInfo getCurrentStyleFontInfo() {
	return _currentStyleFontInfo;
    }

    public PlaceablesOrderHandler getPlaceablesOrderHandler() {
	return _placeablesOrderHandler;
    }

    public Pattern getSpecialCharRegex() {
	return Constants.SPECIAL_CHARS_REGEX;
    }

    public TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
	closeOpenedPlaceables();
	getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		isWritingFirstContent());
	return getContentBuilder().getTranslatableContent();
    }

    public void handleBilingualStylePlaceable(PositionInfo position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = BilingualStylePlaceableType.BILINGUAL_STYLE
		.createPlaceable(PlaceableClosingType.STANDALONE,
			position.getPosition(), index);
	getPlaceablesOrderHandler()
		.addNonOrderingPlaceables(typedPlaceable);
    }

    public void handleCommentRangeEndPlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		CommentPlaceableType.COMMENT_RANGE_END.createPlaceable(
			position, index));
    }

    public void handleCommentRangeStartPlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		CommentPlaceableType.COMMENT_RANGE_START.createPlaceable(
			position, index));
    }

    public void handleEndnotePlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		EndnotePlaceableType.ENDNOTE
			.createPlaceable(position, index));
    }

    public void handleFontBorderPlaceables(FontBorderInfo incomingFontBorderInfo) {
	FontBorderInfo currentFontBorderInfo = getCurrentFontBorderInfo();
	FontBorderInfo defaultFontBorderInfo = getDefaultFontBorderInfo();
	if (!incomingFontBorderInfo.equals(currentFontBorderInfo)) {
	    setRegexRelatedTextChange(true);
	    PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	    Map<String, String> referenceIdMap = getReferenceIdMap();
	    if (!currentFontBorderInfo.equals(defaultFontBorderInfo)) {
		String rid = referenceIdMap
			.get("x-fontBorder");
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		TypedPlaceable wordFontBorderPlaceable = WordFontBorderPlaceableType
			.createInstance().createPlaceable(
				PlaceableClosingType.CLOSE, index);
		wordFontBorderPlaceable.setReferenceId(rid);
		placeablesOrderHandler
			.addClosingPlaceable(wordFontBorderPlaceable);
	    }
	    if (!incomingFontBorderInfo.equals(defaultFontBorderInfo)) {
		String rid = String.valueOf(getIncrementedRid());
		referenceIdMap.put("x-fontBorder", rid);
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		TypedPlaceable wordFontBorderPlaceable = WordFontBorderPlaceableType
			.createInstance().createPlaceable(
				PlaceableClosingType.OPEN, incomingFontBorderInfo,
				index);
		wordFontBorderPlaceable.setReferenceId(rid);
		placeablesOrderHandler
			.addOpeningPlaceable(wordFontBorderPlaceable);
	    }
	    setCurrentFontBorderInfo(incomingFontBorderInfo);
	}
    }

    public void handleFontFormatPlaceables(
	    FontFormatInfo incomingFontFormatInfo) {
	if (getFontFormatInfos().empty()) {
	    getFontFormatInfos().push(incomingFontFormatInfo);
	    return;
	} else if (!getFontFormatInfos().peek().equals(incomingFontFormatInfo)) {
	    if (getFontFormatInfos().size() == 1) {
		setRegexRelatedTextChange(true);
		getPlaceablesOrderHandler().addOpeningPlaceable(
			addFontFormat(incomingFontFormatInfo));
	    } else if (getFontFormatInfos().size() == 2) {
		addClosingFontFormatPlaceable();
		getFontFormatInfos().pop();
		if (!getFontFormatInfos().peek().equals(incomingFontFormatInfo)) {
		    setRegexRelatedTextChange(true);
		    getPlaceablesOrderHandler().addOpeningPlaceable(
			    addFontFormat(incomingFontFormatInfo));
		}
	    }
	}
    }

    public void handleFootnotePlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		FootnotePlaceableType.FOOTNOTE.createPlaceable(position, index));
    }

    public void handleHiddenPlaceable(String hiddenText) {
	Matcher matcher = getSpecialCharRegex().matcher(hiddenText);
	if (matcher.find()) {
	    matcher.reset();
	    while (matcher.find()) {
		StringBuffer buffer = new StringBuffer();
		matcher.appendReplacement(buffer, "");
		final String bufferText = buffer.toString();
		addHiddenPlaceable(XliffUtils.removeInvalidCharacters(bufferText));
		addBreakPlaceable(matcher.group().charAt(0), true);
	    }
	    StringBuffer buffer = new StringBuffer();
	    matcher.appendTail(buffer);
	    addHiddenPlaceable(XliffUtils.removeInvalidCharacters(buffer.toString()));
	} else {
	    addHiddenPlaceable(XliffUtils.removeInvalidCharacters(hiddenText));
	}
    }

    public void handlePptxLinkPlaceable(PptxLinkInfo linkInfo) {
	TypedPlaceable typedPlaceable = null;
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	Map<String, String> referenceIdMap = getReferenceIdMap();
	switch (linkInfo.getPlaceableType()) {
	case OPEN_PPTX_LINK:
	    final String rid = String.valueOf(getIncrementedRid());
	    typedPlaceable = PptxLinkPlaceableType.OPEN_PPTX_LINK
		    .createPlaceable(linkInfo, index);
	    typedPlaceable.setReferenceId(rid);
	    referenceIdMap.put("x-pptxLink", rid);
	    getPlaceablesOrderHandler().addNonOrderingPlaceables(typedPlaceable);
	    break;
	case CLOSE_PPTX_LINK:
	    final String closeRid = referenceIdMap
		    .get("x-pptxLink");
	    typedPlaceable = PptxLinkPlaceableType.CLOSE_PPTX_LINK
		    .createPlaceable(linkInfo, index);
	    typedPlaceable.setReferenceId(closeRid);
	    getPlaceablesOrderHandler().addNonOrderingPlaceables(typedPlaceable);
	    break;
	case STANDALONE_PPTX_LINK:
	    typedPlaceable = PptxLinkPlaceableType.STANDALONE_PPTX_LINK
		    .createPlaceable(linkInfo, index);
	    getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		    isWritingFirstContent());
	    getContentBuilder().addPlaceable(typedPlaceable);
	    setWritingFirstContent(false);
	    break;
	default:
	    throw new UnsupportedOperationException();
	}
    }

    public void handlePptxReflectionPlaceable(
	    PptxReflectionInfo reflectionInfo, boolean reflectionStarted) {
	TypedPlaceable typedPlaceable = null;
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	Map<String, String> referenceIdMap = getReferenceIdMap();
	if (reflectionStarted) {
	    final String rid = String.valueOf(getIncrementedRid());
	    typedPlaceable = PptxReflectionPlaceableType.OPEN_PPTX_REFLECTION
		    .createPlaceable(reflectionInfo, index);
	    typedPlaceable.setReferenceId(rid);
	    referenceIdMap.put("x-pptxReflection", rid);
	    setPptxReflectionStarted(true);
	    getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
	} else {
	    typedPlaceable = PptxReflectionPlaceableType.CLOSE_PPTX_REFLECTION
		    .createPlaceable(reflectionInfo, index);
	    final String rid = referenceIdMap
		    .get("x-pptxReflection");
	    typedPlaceable.setReferenceId(rid);
	    setPptxReflectionStarted(false);
	    getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
	}
    }

    public void handlePptxShadowPlaceable(PptxShadowInfo shadowInfo,
	    boolean shadowStart) {
	TypedPlaceable typedPlaceable = null;
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	Map<String, String> referenceIdMap = getReferenceIdMap();
	if (shadowStart) {
	    final String rid = String.valueOf(getIncrementedRid());
	    typedPlaceable = PptxShadowPlaceableType.OPEN_PPTX_SHADOW
		    .createPlaceable(shadowInfo, index);
	    typedPlaceable.setReferenceId(rid);
	    referenceIdMap.put("x-pptxShadow", rid);
	    setPptxShadowStarted(true);
	    getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
	} else {
	    typedPlaceable = PptxShadowPlaceableType.CLOSE_PPTX_SHADOW
		    .createPlaceable(shadowInfo, index);
	    final String rid = referenceIdMap
		    .get("x-pptxShadow");
	    typedPlaceable.setReferenceId(rid);
	    setPptxShadowStarted(false);
	    getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
	}
    }

    public void handlePptxUnderlinePlaceable(
	    PptxUnderlineInfo uderlineInfo, boolean underlineStart) {
	TypedPlaceable typedPlaceable = null;
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	Map<String, String> referenceIdMap = getReferenceIdMap();
	if (underlineStart) {
	    final String rid = String.valueOf(getIncrementedRid());
	    typedPlaceable = PptxUnderlinePlaceableType.OPEN_PPTX_UNDERLINE
		    .createPlaceable(uderlineInfo, index);
	    typedPlaceable.setReferenceId(rid);
	    referenceIdMap.put("x-pptxUnderline", rid);
	    setPptxUnderlineStarted(true);
	    getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
	} else {
	    typedPlaceable = PptxUnderlinePlaceableType.CLOSE_PPTX_UNDERLINE
		    .createPlaceable(uderlineInfo, index);
	    final String rid = referenceIdMap
		    .get("x-pptxUnderline");
	    typedPlaceable.setReferenceId(rid);
	    setPptxUnderlineStarted(false);
	    getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
	}
    }

    public void handleSmartTagPlaceable(PositionInfo position,
	    SmartTagPlaceableType smartTagType) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = null;
	switch (smartTagType) {
	case SMART_TAG_START:
	    final String rid = String.valueOf(getIncrementedRid());
	    typedPlaceable = SmartTagPlaceableType.SMART_TAG_START
		    .createPlaceable(PlaceableClosingType.OPEN, position,
			    index);
	    typedPlaceable.setReferenceId(rid);
	    String lastSmartTagStartText = SmartTagPlaceableType.SMART_TAG_START
		    .getSmartTagPlaceableText();
	    setLastSmartTagStartText(lastSmartTagStartText);
	    getReferenceIdMap().put(lastSmartTagStartText, rid);
	    break;
	case SMART_TAG_END:
	    final String closeRid = getReferenceIdMap().get(
		    getLastSmartTagStartText());
	    typedPlaceable = SmartTagPlaceableType.SMART_TAG_END
		    .createPlaceable(PlaceableClosingType.CLOSE, position,
			    index);
	    typedPlaceable.setReferenceId(closeRid);
	    break;
	default:
	    throw new UnsupportedOperationException();
	}
	getPlaceablesOrderHandler().addNonOrderingPlaceables(typedPlaceable);
    }

    public void handleSpecialCharPlaceable(int position) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	getPlaceablesOrderHandler().addNonOrderingPlaceables(
		SpecialCharPlaceableType.SPECIAL_CHAR.createPlaceable(position,
			index));
    }

    public void handleSpecialElementPlaceable(final String cp, final int value) {
	incrementPlaceableCounter();
	final String index = String.valueOf(getPlaceableCounter());
	final TypedPlaceable specialElementPlaceable = SpecialElementPlaceableType.SPECIAL_ELEMENT
		.createSpecialElementPlaceable(cp, value, index);
	// added directly to the builder, bypassing the placeables ordering
	getContentBuilder().addPlaceable(specialElementPlaceable);
    }

    public void handleStylePlaceables(StyleFontInfo incomingStyleFontInfo) {
	handleAllCapsStylePlaceable(incomingStyleFontInfo);
	handleSmallCapsStylePlaceable(incomingStyleFontInfo);
	handleEmbossStylePlaceable(incomingStyleFontInfo);
	handleEngraveStylePlaceable(incomingStyleFontInfo);
	handleOutlineStylePlaceable(incomingStyleFontInfo);
	handleShadowStylePlaceable(incomingStyleFontInfo);
	handlePresentationEscapementPlaceable(incomingStyleFontInfo);
	handleSuperscriptStylePlaceable(incomingStyleFontInfo);
	handleSubscriptStylePlaceable(incomingStyleFontInfo);
	handleDoubleStrikethroughStylePlaceable(incomingStyleFontInfo);
	handleStrikethroughStylePlaceable(incomingStyleFontInfo);
	handleOfficeUnderlinePlaceable(incomingStyleFontInfo);
	handleUnderlineStylePlaceable(incomingStyleFontInfo);
	handleItalicStylePlaceable(incomingStyleFontInfo);
	handleBoldStylePlaceable(incomingStyleFontInfo);
    }

    public void handleVisioFontDifferences(String fontDifferenceString,
	    boolean opening) {
	incrementPlaceableCounter();
	TypedPlaceable fontDifferencePlaceable = null;
	final String index = String.valueOf(getPlaceableCounter());
	if (opening) {
	    final String rid = String.valueOf(getIncrementedRid());
	    getReferenceIdMap().put("x-fontDifferences", rid);
	    fontDifferencePlaceable = FontDifferencesPlaceableType
		    .createInstance().createPlaceable(PlaceableClosingType.OPEN,
			    fontDifferenceString, index, rid);
	    getContentBuilder().addPlaceable(fontDifferencePlaceable);
	    setFontDifferenceOpened(true);
	} else {
	    final String rid = getReferenceIdMap().get(
		    "x-fontDifferences");
	    fontDifferencePlaceable = FontDifferencesPlaceableType
		    .createInstance().createPlaceable(
			    PlaceableClosingType.CLOSE, fontDifferenceString,
			    index, rid);
	    getContentBuilder().addPlaceable(fontDifferencePlaceable);
	    setFontDifferenceOpened(false);
	}
    }

    public void handleVisioParaDifferences(
	    PlaceablesOrderHandler placeableOrderHandler,
	    String paraDifferenceString, boolean opening) {
	incrementPlaceableCounter();
	final String index = String.valueOf(getPlaceableCounter());
	if (opening) {
	    final String rid = String.valueOf(getIncrementedRid());
	    getReferenceIdMap().put("x-paraDifferences", rid);
	    placeableOrderHandler.addNonOrderingPlaceables(ParaDifferencesPlaceableType
		    .createInstance().createPlaceable(PlaceableClosingType.OPEN,
			    paraDifferenceString, index, rid));
	} else {
	    final String rid = getReferenceIdMap().get(
		    "x-paraDifferences");
	    placeableOrderHandler.addNonOrderingPlaceables(ParaDifferencesPlaceableType
		    .createInstance().createPlaceable(PlaceableClosingType.CLOSE,
			    paraDifferenceString, index, rid));
	}
    }

    public void handleVisioStylePlaceables(
	    DiagramCharStyleInfo incomingCharStyleInfo) {
	DiagramCharStyleInfo currentCharStyleInfo = getCurrentCharStyleInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	TypedPlaceable stylePlaceable = null;

	if (currentCharStyleInfo.isUnderline()
		&& !incomingCharStyleInfo.isUnderline()) {
	    final String rid = referenceIdMap
		    .get("underlined");
	    currentCharStyleInfo.setUnderline(false);
	    stylePlaceable = createPlaceable(StylePlaceableType.UNDERLINED,
		    PlaceableClosingType.CLOSE, rid, null);
	    getContentBuilder().addPlaceable(stylePlaceable);
	}
	if (currentCharStyleInfo.isItalic() && !incomingCharStyleInfo.isItalic()) {
	    final String rid = referenceIdMap
		    .get("italic");
	    currentCharStyleInfo.setItalic(false);
	    stylePlaceable = createPlaceable(StylePlaceableType.ITALIC,
		    PlaceableClosingType.CLOSE, rid, null);
	    getContentBuilder().addPlaceable(stylePlaceable);
	}
	if (currentCharStyleInfo.isBold() && !incomingCharStyleInfo.isBold()) {
	    final String rid = referenceIdMap
		    .get("bold");
	    currentCharStyleInfo.setBold(false);
	    stylePlaceable = createPlaceable(StylePlaceableType.BOLD,
		    PlaceableClosingType.CLOSE, rid, null);
	    getContentBuilder().addPlaceable(stylePlaceable);
	}

	if (!currentCharStyleInfo.isUnderline()
		&& incomingCharStyleInfo.isUnderline()) {
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("underlined", rid);
	    currentCharStyleInfo.setUnderline(true);
	    stylePlaceable = createPlaceable(StylePlaceableType.UNDERLINED,
		    PlaceableClosingType.OPEN, rid, null);
	    getContentBuilder().addPlaceable(stylePlaceable);
	}
	if (!currentCharStyleInfo.isItalic() && incomingCharStyleInfo.isItalic()) {
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("italic", rid);
	    currentCharStyleInfo.setItalic(true);
	    stylePlaceable = createPlaceable(StylePlaceableType.ITALIC,
		    PlaceableClosingType.OPEN, rid, null);
	    getContentBuilder().addPlaceable(stylePlaceable);
	}
	if (!currentCharStyleInfo.isBold() && incomingCharStyleInfo.isBold()) {
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("bold", rid);
	    currentCharStyleInfo.setBold(true);
	    stylePlaceable = createPlaceable(StylePlaceableType.BOLD,
		    PlaceableClosingType.OPEN, rid, null);
	    getContentBuilder().addPlaceable(stylePlaceable);
	}
    }

    public void resetCurrentStyleFontInfo() {
	_currentStyleFontInfo = new StyleFontInfo();
    }

    public void writeText(String text, boolean writePlaceable) {
	Matcher matcher = getSpecialCharRegex().matcher(text);
	StringBuffer buffer = new StringBuffer();
	while (matcher.find()) {
	    matcher.appendReplacement(buffer, StringUtils.EMPTY);
	    addText(buffer.toString(), writePlaceable);
	    addBreakPlaceable(matcher.group().charAt(0), writePlaceable);
	    buffer.delete(0, buffer.length());
	}
	matcher.appendTail(buffer);
	addText(buffer.toString(), writePlaceable);
    }

    private void addClosingFontFormatPlaceable() {
	String rid = getReferenceIdMap().get(
		"x-fontFormat");
	getPlaceablesOrderHandler().addClosingPlaceable(
		createFontFormatPlaceable(FontFormatPlaceableType
			.createInstance(), PlaceableClosingType.CLOSE, rid));
    }

    private TypedPlaceable addFontFormat(FontFormatInfo openingFontFormatInfo) {
	TypedPlaceable openingFontFormatPlaceable = createOpeningFontFormat(openingFontFormatInfo);
	getReferenceIdMap().put("x-fontFormat",
		openingFontFormatPlaceable.getReferenceId());
	getFontFormatInfos().push(openingFontFormatInfo);
	return openingFontFormatPlaceable;
    }

    private void addHiddenPlaceable(String hiddenText) {
	if (!StringUtils.isEmpty(hiddenText)) {
	    incrementPlaceableCounter();
	    String index = String.valueOf(getPlaceableCounter());
	    getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),
		    isWritingFirstContent());
	    getContentBuilder().addPlaceable(
		    HiddenPlaceableType.HIDDEN_TEXT.createPlaceable(hiddenText,
			    index));
	    setWritingFirstContent(false);
	}
    }

    private TypedPlaceable createEscapementPlaceable(
	    PresentationEscapementPlaceableType placeableType, short offset,
	    PlaceableClosingType closingType, String rid) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = placeableType.createPlaceable(
		closingType, offset, index);
	typedPlaceable.setReferenceId(rid);
	return typedPlaceable;
    }

    private TypedPlaceable createFontFormatPlaceable(
	    FontFormatPlaceableType placeableType,
	    PlaceableClosingType closingType, FontFormatInfo fontFormatInfo,
	    String rid) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = null;
	if (fontFormatInfo != null) {
	    typedPlaceable = placeableType.createPlaceable(closingType,
		    fontFormatInfo, index);
	} else {
	    typedPlaceable = placeableType.createPlaceable(closingType, index);
	}
	typedPlaceable.setReferenceId(rid);
	return typedPlaceable;
    }

    private TypedPlaceable createFontFormatPlaceable(
	    FontFormatPlaceableType placeableType,
	    PlaceableClosingType closingType, String rid) {
	return createFontFormatPlaceable(placeableType, closingType, null, rid);
    }

    private TypedPlaceable createOfficeUnderlinedPlaceable(
	    OfficeUnderlinedPlaceableType placeableType,
	    int underlinedType,
	    PlaceableClosingType closingType, String rid) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = null;
	switch (closingType) {
	case OPEN:
	    typedPlaceable = placeableType.createPlaceable(closingType,
		    underlinedType, index);
	    break;
	case CLOSE:
	    typedPlaceable = placeableType.createPlaceable(closingType, index);
	    break;
	default:
	    throw new RuntimeException(
		    Messages.getString("TranslatableContentBuilderHelper.1")); //$NON-NLS-1$
	}
	typedPlaceable.setReferenceId(rid);
	return typedPlaceable;
    }

    private TypedPlaceable createOfficeUnderlinedPlaceable(
	    OfficeUnderlinedPlaceableType placeableType,
	    PlaceableClosingType closingType, String rid) {
	return createOfficeUnderlinedPlaceable(placeableType,
		0, closingType, rid);
    }

    private TypedPlaceable createOpeningFontFormat(
	    FontFormatInfo openingFontFormatInfo) {
	String rid = String.valueOf(getIncrementedRid());
	return createFontFormatPlaceable(FontFormatPlaceableType
		.createInstance(), PlaceableClosingType.OPEN,
		openingFontFormatInfo, rid);
    }

    private TypedPlaceable createPlaceable(PlaceableType placeableType,
	    PlaceableClosingType closingType, String rid, String equivText) {
	incrementPlaceableCounter();
	String index = String.valueOf(getPlaceableCounter());
	TypedPlaceable typedPlaceable = placeableType.createPlaceable(
		closingType, index);
	if (equivText != null) {
	    typedPlaceable.setEquivText(equivText);
	}
	if (rid != null) {
	    typedPlaceable.setReferenceId(rid);
	}
	return typedPlaceable;
    }

    private FontBorderInfo getCurrentFontBorderInfo() {
	return _currentFontBorderInfo;
    }

    private FontBorderInfo getDefaultFontBorderInfo() {
	return _defaultFontBorderInfo;
    }

    private Stack<FontFormatInfo> getFontFormatInfos() {
	return _fontFormatInfos;
    }

    private String getLastSmartTagStartText() {
	if (!_lastSmartTagStartText.isEmpty()) {
	    return _lastSmartTagStartText.pop();
	}
	return null;
    }

    private MutableInt getRidCounter() {
	return _ridCounter;
    }

    private void handleAllCapsStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isAllCaps()) {
	    if (!incomingStyleFontInfo.isAllCaps()) {
		setRegexRelatedTextChange(true);
		String rid = referenceIdMap
			.get("x-all-caps");
		currentStyleFontInfo.setAllCaps(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.ALL_CAPS, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isAllCaps()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    TypedPlaceable openingAllCapsPlaceable = createPlaceable(
		    StylePlaceableType.ALL_CAPS, PlaceableClosingType.OPEN,
		    rid, null);
	    referenceIdMap.put("x-all-caps", rid);
	    currentStyleFontInfo.setAllCaps(true);
	    placeablesOrderHandler.addOpeningPlaceable(openingAllCapsPlaceable);
	}
    }

    private void handleBoldStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isBold()) {
	    if (!incomingStyleFontInfo.isBold()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("bold");
		currentStyleFontInfo.setBold(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.BOLD, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isBold()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("bold", rid);
	    currentStyleFontInfo.setBold(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.BOLD, PlaceableClosingType.OPEN, rid,
		    null));
	}
    }

    private void handleDoubleStrikethroughStylePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isDoubleStrikeThrough()) {
	    if (!incomingStyleFontInfo.isDoubleStrikeThrough()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-double-strike");
		currentStyleFontInfo.setDoubleStrikeThrough(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.DOUBLE_STRIKE_THROUGH,
			PlaceableClosingType.CLOSE, rid, null));
	    }
	} else if (incomingStyleFontInfo.isDoubleStrikeThrough()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-double-strike", rid);
	    currentStyleFontInfo.setDoubleStrikeThrough(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.DOUBLE_STRIKE_THROUGH,
		    PlaceableClosingType.OPEN, rid, null));
	}
    }

    private void handleEmbossStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isEmboss()) {
	    if (!incomingStyleFontInfo.isEmboss()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-emboss");
		currentStyleFontInfo.setEmboss(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.EMBOSS, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isEmboss()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-emboss", rid);
	    currentStyleFontInfo.setEmboss(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.EMBOSS, PlaceableClosingType.OPEN, rid,
		    null));
	}
    }

    private void handleEngraveStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isEngrave()) {
	    if (!incomingStyleFontInfo.isEngrave()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-engrave");
		currentStyleFontInfo.setEngrave(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.ENGRAVE, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isEngrave()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-engrave", rid);
	    currentStyleFontInfo.setEngrave(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.ENGRAVE, PlaceableClosingType.OPEN, rid,
		    null));
	}
    }

    private void handleItalicStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isItalic()) {
	    if (!incomingStyleFontInfo.isItalic()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("italic");
		currentStyleFontInfo.setItalic(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.ITALIC, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isItalic()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("italic", rid);
	    currentStyleFontInfo.setItalic(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.ITALIC, PlaceableClosingType.OPEN, rid,
		    null));
	}
    }

    private void handleOfficeUnderlinePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	int currentUnderline = currentStyleFontInfo.getUnderlineType();
	int incomingUnderline = incomingStyleFontInfo.getUnderlineType();
	if (!incomingStyleFontInfo.isExcel()) {
	    if (currentUnderline != incomingUnderline) {
		setRegexRelatedTextChange(true);
		if (currentUnderline != 0) {
		    String rid = null;
		    if (currentUnderline == 1) {
			rid = referenceIdMap
				.get("underlined");
			placeablesOrderHandler.addClosingPlaceable(createPlaceable(
				StylePlaceableType.UNDERLINED,
				PlaceableClosingType.CLOSE, rid, null));
		    } else {
			rid = referenceIdMap
				.get("x-underlined");
			placeablesOrderHandler.addClosingPlaceable(createOfficeUnderlinedPlaceable(
				OfficeUnderlinedPlaceableType.createInstance(),
				PlaceableClosingType.CLOSE, rid));
		    }
		}
		if (incomingUnderline != 0) {
		    String rid = String.valueOf(getIncrementedRid());
		    if (incomingUnderline == 1) {
			referenceIdMap
				.put("underlined", rid);
			placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
				StylePlaceableType.UNDERLINED,
				PlaceableClosingType.OPEN, rid, null));
		    } else {
			referenceIdMap
				.put("x-underlined", rid);
			placeablesOrderHandler.addOpeningPlaceable(createOfficeUnderlinedPlaceable(
				OfficeUnderlinedPlaceableType.createInstance(),
				incomingUnderline,
				PlaceableClosingType.OPEN, rid));
		    }
		}
		currentStyleFontInfo.setUnderlineType(incomingUnderline);
	    }
	    return;
	}
	if (currentUnderline != incomingUnderline) {
	    setRegexRelatedTextChange(true);
	    if (currentUnderline != 0) {
		final String rid = referenceIdMap
			.get("x-underlined");
		placeablesOrderHandler.addClosingPlaceable(createOfficeUnderlinedPlaceable(
			OfficeUnderlinedPlaceableType.createInstance(),
			PlaceableClosingType.CLOSE, rid));
	    }
	    if (incomingUnderline != 0) {
		final String rid = String.valueOf(getIncrementedRid());
		referenceIdMap.put("x-underlined", rid);
		placeablesOrderHandler.addOpeningPlaceable(createOfficeUnderlinedPlaceable(
			OfficeUnderlinedPlaceableType.createInstance(),
			incomingUnderline, PlaceableClosingType.OPEN, rid));
	    }
	    currentStyleFontInfo.setUnderlineType(incomingUnderline);
	}
    }

    private void handleOutlineStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isOutline()) {
	    if (!incomingStyleFontInfo.isOutline()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-outline");
		currentStyleFontInfo.setOutline(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.OUTLINE, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isOutline()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-outline", rid);
	    currentStyleFontInfo.setOutline(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.OUTLINE, PlaceableClosingType.OPEN, rid,
		    null));
	}
    }

    private void handlePresentationEscapementPlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	short currentOffset = currentStyleFontInfo.getEscapement();
	short incomingOffset = incomingStyleFontInfo.getEscapement();
	if (currentOffset != incomingOffset) {
	    setRegexRelatedTextChange(true);
	    if (currentOffset != 0) {
		final String rid = referenceIdMap
			.get("x-escapement");
		placeablesOrderHandler.addClosingPlaceable(createEscapementPlaceable(
			PresentationEscapementPlaceableType.createInstance(),
			currentOffset, PlaceableClosingType.CLOSE, rid));
	    }
	    if (incomingOffset != 0) {
		final String rid = String.valueOf(getIncrementedRid());
		getReferenceIdMap()
			.put("x-escapement", rid);
		placeablesOrderHandler.addOpeningPlaceable(createEscapementPlaceable(
			PresentationEscapementPlaceableType.createInstance(),
			incomingOffset, PlaceableClosingType.OPEN, rid));
	    }
	    currentStyleFontInfo.setEscapement(incomingOffset);
	}
    }

    private void handleShadowStylePlaceable(StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isShadow()) {
	    if (!incomingStyleFontInfo.isShadow()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-shadow");
		currentStyleFontInfo.setShadow(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.SHADOW, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isShadow()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-shadow", rid);
	    currentStyleFontInfo.setShadow(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.SHADOW, PlaceableClosingType.OPEN, rid,
		    null));
	}
    }

    private void handleSmallCapsStylePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isSmallCaps()) {
	    if (!incomingStyleFontInfo.isSmallCaps()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-small-caps");
		currentStyleFontInfo.setSmallCaps(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.SMALL_CAPS,
			PlaceableClosingType.CLOSE, rid, null));
	    }
	} else if (incomingStyleFontInfo.isSmallCaps()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-small-caps", rid);
	    currentStyleFontInfo.setSmallCaps(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.SMALL_CAPS, PlaceableClosingType.OPEN,
		    rid, null));
	}
    }

    private void handleStrikethroughStylePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isStrikeThrough()) {
	    if (!incomingStyleFontInfo.isStrikeThrough()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-strike-through");
		currentStyleFontInfo.setStrikeThrough(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.STRIKE_THROUGH,
			PlaceableClosingType.CLOSE, rid, null));
	    }
	} else if (incomingStyleFontInfo.isStrikeThrough()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-strike-through", rid);
	    currentStyleFontInfo.setStrikeThrough(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.STRIKE_THROUGH,
		    PlaceableClosingType.OPEN, rid, null));
	}
    }

    private void handleSubscriptStylePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isSubscript()) {
	    if (!incomingStyleFontInfo.isSubscript()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-sub");
		currentStyleFontInfo.setSubscript(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.SUBSCRIPT, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isSubscript()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-sub", rid);
	    currentStyleFontInfo.setSubscript(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.SUBSCRIPT, PlaceableClosingType.OPEN,
		    rid, null));
	}
    }

    private void handleSuperscriptStylePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isSuperscript()) {
	    if (!incomingStyleFontInfo.isSuperscript()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("x-sup");
		currentStyleFontInfo.setSuperscript(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.SUPERSCRIPT,
			PlaceableClosingType.CLOSE, rid, null));
	    }
	} else if (incomingStyleFontInfo.isSuperscript()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("x-sup", rid);
	    currentStyleFontInfo.setSuperscript(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.SUPERSCRIPT, PlaceableClosingType.OPEN,
		    rid, null));
	}
    }

    private void handleUnderlineStylePlaceable(
	    StyleFontInfo incomingStyleFontInfo) {
	StyleFontInfo currentStyleFontInfo = getCurrentStyleFontInfo();
	Map<String, String> referenceIdMap = getReferenceIdMap();
	PlaceablesOrderHandler placeablesOrderHandler = getPlaceablesOrderHandler();
	if (currentStyleFontInfo.isUnderline()) {
	    if (!incomingStyleFontInfo.isUnderline()) {
		setRegexRelatedTextChange(true);
		final String rid = referenceIdMap
			.get("underlined");
		currentStyleFontInfo.setUnderline(false);
		placeablesOrderHandler.addClosingPlaceable(createPlaceable(
			StylePlaceableType.UNDERLINED, PlaceableClosingType.CLOSE,
			rid, null));
	    }
	} else if (incomingStyleFontInfo.isUnderline()) {
	    setRegexRelatedTextChange(true);
	    final String rid = String.valueOf(getIncrementedRid());
	    referenceIdMap.put("underlined", rid);
	    currentStyleFontInfo.setUnderline(true);
	    placeablesOrderHandler.addOpeningPlaceable(createPlaceable(
		    StylePlaceableType.UNDERLINED, PlaceableClosingType.OPEN,
		    rid, null));
	}
    }

    private void incrementRid() {
	getRidCounter().increment();
    }

    private boolean isFontDifferenceOpened() {
	return _fontDifferenceOpened;
    }

    private boolean isPptxReflectionStarted() {
	return _pptxReflectionStarted;
    }

    private boolean isPptxShadowStarted() {
	return _pptxShadowStarted;
    }

    private boolean isPptxUnderlineStarted() {
	return _pptxUnderlineStarted;
    }

    private void setCurrentFontBorderInfo(FontBorderInfo currentFontBorderInfo) {
	_currentFontBorderInfo = currentFontBorderInfo;
    }

    private void setFontDifferenceOpened(boolean fontDifferenceOpened) {
	_fontDifferenceOpened = fontDifferenceOpened;
    }

    private void setLastSmartTagStartText(String smartTagStartText) {
	_lastSmartTagStartText.push(smartTagStartText);
    }

    private void setPlaceableCounter(int placeableCounter) {
	_placeableCounter = placeableCounter;
    }

    private void setPlaceablesOrderHandler(
	    PlaceablesOrderHandler placeablesOrderHandler) {
	_placeablesOrderHandler = placeablesOrderHandler;
    }

    private void setPptxReflectionStarted(boolean pptxReflectionStarted) {
	_pptxReflectionStarted = pptxReflectionStarted;
    }

    private void setPptxShadowStarted(boolean pptxShadowStarted) {
	_pptxShadowStarted = pptxShadowStarted;
    }

    private void setPptxUnderlineStarted(boolean pptxUnderlineStarted) {
	_pptxUnderlineStarted = pptxUnderlineStarted;
    }

    private void setRidCounter(MutableInt ridCounter) {
	_ridCounter = ridCounter;
    }

    protected void addText(String text, boolean writePlaceable) {
	text = XliffUtils.replaceWordToXmlSpecialCharacters(text);
	text = XliffUtils.removeInvalidCharacters(text);
	if (StringUtils.isNotEmpty(text)) {
	    if (writePlaceable) {
		getPlaceablesOrderHandler().writePlaceables(
			getContentBuilder(),
			isWritingFirstContent());
	    }
	    getContentBuilder().addText(text);
	    setWritingFirstContent(false);
	}
    }

    protected void closeFontFormatPlaceable() {
	if (getFontFormatInfos().size() == 2) {
	    addClosingFontFormatPlaceable();
	}
    }

    protected void closeOpenedPlaceables() {
	/* Close open shadow placeable */
	if (isPptxShadowStarted()) {
	    handlePptxShadowPlaceable(new PptxShadowInfo(), false);
	}
	if (isPptxUnderlineStarted()) {
	    handlePptxUnderlinePlaceable(new PptxUnderlineInfo(), false);
	}
	if (isPptxReflectionStarted()) {
	    handlePptxReflectionPlaceable(new PptxReflectionInfo(), false);
	}
	StyleFontInfo styleFontInfo = new StyleFontInfo();
	handleStylePlaceables(styleFontInfo);
	/* Close open fontBorder placeable */
	FontBorderInfo defaultFontBorderInfo = getDefaultFontBorderInfo();
	handleFontBorderPlaceables(defaultFontBorderInfo);
	/* Close open font format placeable */
	closeFontFormatPlaceable();
	if (isFontDifferenceOpened()) {
	    handleVisioFontDifferences("", false);
	}
	/* Close open revisions placeable */
	closeOpenRevisionPlaceable();
	DiagramCharStyleInfo charStyleInfo = new DiagramCharStyleInfo();
	handleVisioStylePlaceables(charStyleInfo);
    }

    protected TypedPlaceable createPlaceable(PlaceableType placeableType,
	    PlaceableClosingType closingType, String equivText) {
	return createPlaceable(placeableType, closingType, null, equivText);
    }

    protected TranslatableContentBuilder getContentBuilder() {
	return _contentBuilder;
    }

    protected int getIncrementedRid() {
	incrementRid();
	return getRidCounter().intValue();
    }

    protected int getPlaceableCounter() {
	return _placeableCounter;
    }

    protected Map<String, String> getReferenceIdMap() {
	return _referenceIdMap;
    }

    protected void incrementPlaceableCounter() {
	_placeableCounter++;
    }

    protected boolean isWritingFirstContent() {
	return _writingFirstContent;
    }

    protected void setWritingFirstContent(boolean beforeFirstText) {
	_writingFirstContent = beforeFirstText;
    }

    private Map<Revision, String> getRevisionsRidMap() {
	return _revisionsRidMap;
    }

    public void setRegexRelatedTextChange(boolean regexBreakingTextChange) {
	this._regexBreakingChange = regexBreakingTextChange;
    }

    public boolean isRegexRelatedTextChange() {
	return _regexBreakingChange;
    }

}
