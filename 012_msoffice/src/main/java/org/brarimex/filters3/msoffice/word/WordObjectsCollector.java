/*
 * Turns a stream of callbacks from a Word document walk into ordered lists of WordObject markers
 * for runs, field parts, shapes, tables, lists, bookmarks, notes, equations and content-control
 * boundaries. Every object goes through getWordObjects, which picks either the inline list or the
 * current out-of-bounds list for comments, footnotes, endnotes or structured document tags. The
 * start and end callbacks set the flags that drive this choice, so a caller must pair each start
 * with its end. Field handling is delegated to a GenericFieldsHandler, whose collectFieldContent
 * answer gates runs, shapes and special characters. Lists that receive extractable text are marked
 * translatable, and getAllWordObjects bundles every list for later stages.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Cell;
import com.aspose.words.CommentRangeEnd;
import com.aspose.words.CommentRangeStart;
import com.aspose.words.DocumentProperty;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Font;
import com.aspose.words.Footnote;
import com.aspose.words.Node;
import com.aspose.words.OfficeMath;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.SdtListItem;
import com.aspose.words.Shape;
import com.aspose.words.SmartTag;
import com.aspose.words.SpecialChar;
import com.aspose.words.StructuredDocumentTag;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.SymbolHelper;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.word.fields.FieldsHelper;
import org.brarimex.filters3.msoffice.word.fields.GenericFieldsHandler;

public class WordObjectsCollector {
    private static final Log _logger = LogFactory.getLog(WordObjectsCollector.class);

    /**
     * Context flags read by getWordObjects and initializeOutBoundsObjectList; when several are set
     * at once, comment wins over footnote, footnote over endnote, and endnote over structured
     * document tag.
     */
    private boolean _inComment;
    private boolean _inFootnote;
    private boolean _inEndnote;
    private boolean _extractHiddenText;
    private boolean _extractIndexMarkers;
    private ExtractionSupport _extractionSupport;
    
    /**
     * Holds a nesting depth rather than a flag, so the end of an inner table of contents does not
     * re-enable list markers while an outer one is still open; setInToc moves it up or down by
     * one.
     */
    private int _inToc = 0;
    private WordObjects _inlineWordObjects;
    /**
     * The equation object opened by the last top-level collectOfficeMathStart while writing XLIFF;
     * collectOfficeMathEnd stores the buffered equation text on it.
     */
    private WordObject _equationWordObject;
    /**
     * Out-of-bounds collections for notes, comments and content controls;
     * initializeOutBoundsObjectList asks each active one to create a new list, and getWordObjects
     * writes to the one returned by getOutBoundsList.
     */
    private DefaultOutBoundsWordObjects _footnoteLists;
    private DefaultOutBoundsWordObjects _endnoteLists;
    private DefaultOutBoundsWordObjects _commentLists;
    private DefaultOutBoundsWordObjects _sdtLists;
    private boolean _extractSmartTags;
    /**
     * False between the start and end of a top-level equation, which makes collectRun feed run
     * text into _equationText instead of emitting RUN objects; _collectEquationShapes blocks
     * collectShape and collectShapeEnd in the same way.
     */
    private boolean _collectEquationRuns;
    private boolean _structuredDocumentTag;
    private boolean _isVersionSevenFileAligning;
    /**
     * Holds the text of the equation being collected; it is cleared at each top-level equation
     * start and appended to by collectRun only while writing XLIFF.
     */
    private StringBuffer _equationText = new StringBuffer();
    private boolean _isWritingXliff;
    private boolean _extractEquations;
    private boolean _collectEquationShapes;
    /**
     * Set from outside through setInHyperlinkField; the footnote callbacks read it to switch the
     * fields handler's footnote content collection on and off.
     */
    private boolean _inHyperlinkField;
    private boolean _extractShapeAltText;
    private FieldsHelper _fieldsHelper;
    private GenericFieldsHandler _genericFieldsHandler;
    private boolean _extractContentControlDeleteLock;
    private boolean _extractContentControlEditLock;

    /**
     * The word.extractHiddenText, word.extractIndexMarkers and word.extractSmartTags keys are read
     * without defaults, so Commons Configuration throws NoSuchElementException if one is missing;
     * the other switches fall back to the defaults shown. The fields helper must exist before the
     * generic fields handler, which receives it together with this collector.
     */
    public WordObjectsCollector(ExtractionSupport extractionSupport, Configuration officeConfiguration)
    {
        _inlineWordObjects = new WordObjects();
        
        _footnoteLists = new DefaultOutBoundsWordObjects();
        
        _commentLists = new DefaultOutBoundsWordObjects();
        
        _endnoteLists = new DefaultOutBoundsWordObjects();
        
        _sdtLists = new DefaultOutBoundsWordObjects();
        
        _extractHiddenText = officeConfiguration.getBoolean("word.extractHiddenText");
        _extractIndexMarkers = officeConfiguration.getBoolean("word.extractIndexMarkers");
        _extractionSupport = extractionSupport;
        
        _extractSmartTags = officeConfiguration.getBoolean("word.extractSmartTags");
        
        _extractEquations = officeConfiguration.getBoolean("word.extractEquations", false);
        _extractShapeAltText = officeConfiguration.getBoolean("word.extractShapeAltText", true);
        _extractContentControlEditLock = officeConfiguration.getBoolean("word.extractContentControlEditLock", true);
        _extractContentControlDeleteLock= officeConfiguration.getBoolean("word.extractContentControlDeleteLock", true);
        
        // Equation run and shape collection start enabled; only an open top-level equation turns
        // them off.
        _collectEquationRuns = true;
        setCollectEquationShapes(true);
        _fieldsHelper = new FieldsHelper(_extractIndexMarkers);
        _genericFieldsHandler = new GenericFieldsHandler(_fieldsHelper, officeConfiguration, this);
    }
        
    /**
     * Appends to whichever list getWordObjects selects at call time, so the current comment,
     * footnote, endnote and content-control flags decide where the object lands.
     */
    public void addToWordObjects(WordObject wordObject)
    {
        getWordObjects().add(wordObject);
    }
    
    /**
     * Bookmarks inside a field are left to the field handling; only bookmarks outside a field
     * become markers here.
     */
    public void collectBookmarkEnd(BookmarkEnd bookmarkEnd) throws Exception
    {
        boolean isNodeinField = getGenericFieldsHandler().isNodeInField(bookmarkEnd);
        if (!isNodeinField)
        {
            addBookmarkTranlsatableObject(null, bookmarkEnd);
        }
    }
    
    public void collectBookmarkStart(BookmarkStart bookmarkStart) throws Exception
    {
        boolean isNodeInField = getGenericFieldsHandler().isNodeInField(bookmarkStart);
        if (!isNodeInField)
        {
            addBookmarkTranlsatableObject(bookmarkStart, null);
        }
    }
    

    /**
     * Table, row and cell boundaries become plain markers with no node or position attached.
     */
    public void collectCellEnd()
    {
        WordObject cellEnd = WordObject.createWordObjectInstance(WordObject.WordObjectType.CELL_END);
        addToWordObjects(cellEnd);
    }

    public void collectCellStart(Cell cell, int cellOrdinalNumber)
    {
        WordObject cellStart = WordObject.createWordObjectInstance(WordObject.WordObjectType.CELL_START);
        addToWordObjects(cellStart);
    }

    /**
     * Only toggles the comment flag; while it is set, getWordObjects routes every new object to
     * the current comment out-of-bounds list.
     */
    public void collectCommentEnd()
    {
        setInComment(false);
    }

    /**
     * The position is the number of objects already in the current list, read before the add; for
     * example, with three objects present the range end records 3.
     */
    public void collectCommentRangeEnd(CommentRangeEnd commentRangeEnd)
    {
        int position = getWordObjects().size();
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.COMMENT_RANGE_END);
        translatableObject.setPositionInfo(new PositionInfo(position));
        translatableObject.setCommentRangeEnd(commentRangeEnd);
        addToWordObjects(translatableObject);
    }
    
    public void collectCommentRangeStart(CommentRangeStart commentRangeStart)
    {
        int position = getWordObjects().size();
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.COMMENT_RANGE_START);
        translatableObject.setPositionInfo(new PositionInfo(position));
        translatableObject.setCommentRangeStart(commentRangeStart);
        addToWordObjects(translatableObject);
    }

    public void collectCommentStart()
    {
        setInComment(true);
    }

    /**
     * Only properties of type 4 whose cleaned text is extractable are kept; any other property
     * returns before an object is created. Keeping one also marks the current list translatable.
     */
    public void collectDocumentProperty(DocumentProperty documentProperty)
    {
        String documentPropertyText = documentProperty.toString();
        documentPropertyText = XliffUtils.cleanInvalidCharacters(documentPropertyText);
        int documentPropertyType = documentProperty.getType();
        if (documentPropertyType!=4 || !getExtractionSupport().isExtractable(documentPropertyText))
            return;
        WordObject translatableWordObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.DOCUMENT_PROPERTY);
        translatableWordObject.setDocumentProperty(documentProperty);
        addToWordObjects(translatableWordObject);
        setWordObjectsTranslatable(true);

    }

    /**
     * Only the endnote flag is cleared; unlike collectFootnoteEnd, no equation or hyperlink state
     * is touched.
     */
    public void collectEndnoteEnd(Footnote endnote)
    {
        setInEndnote(false);
    }

    /**
     * The ENDNOTE marker is added before the endnote flag is set, so it lands in the enclosing
     * list and its position is that list's size. Setting the flag first would put the marker
     * inside the endnote's own list.
     */
    public void collectEndnoteStart(Footnote endnote)
    {
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.ENDNOTE);
        int position = getWordObjects().size();
        translatableObject.setEndnote(endnote);
        translatableObject.setPositionInfo(new PositionInfo(position));
        addToWordObjects(translatableObject);
        setInEndnote(true);
        // A new out-of-bounds list is opened here only when the endnote's first child has a node
        // type other than 8; otherwise no list is opened at this point.
        int nodeType = endnote.getFirstChild().getNodeType();
        if (nodeType!=8)
            initializeOutBoundsObjectList();
    }

    /**
     * The handler decides whether a field boundary yields an object; a null result means nothing
     * is added for this node.
     */
    public void collectFieldEnd(FieldEnd fieldEnd) throws Exception
    {
        WordObject translatableObject = getGenericFieldsHandler().handleFieldEnd(fieldEnd);
        if (translatableObject != null)
            addToWordObjects(translatableObject);
    }

    public void collectFieldSeparator(FieldSeparator fieldSeparator) throws Exception
    {
        WordObject translatableObject = getGenericFieldsHandler().handleFieldSeparator(fieldSeparator);
        if (translatableObject!=null)
            addToWordObjects(translatableObject);
    }

    public void collectFieldStart(FieldStart fieldStart) throws Exception
    {        
        WordObject translatableObject = getGenericFieldsHandler().handleFieldStart(fieldStart);
        if (translatableObject!=null)
            addToWordObjects(translatableObject);
    }

    /**
     * Reverses collectFootnoteStart. A footnote whose parent has node type 35 turns equation run
     * collection back off when equations are not extracted, and inside a hyperlink field, footnote
     * content collection is switched off again.
     */
    public void collectFootnoteEnd(Footnote footnote)
    {
        setInFootnote(false);
        int nodeType = footnote.getParentNode().getNodeType();
        if (nodeType==35 && !isExtractEquations()){
            setCollectEquationRuns(false);
        }
        if (isInHyperlinkField())
            getGenericFieldsHandler().setCollectFootnoteContent(false);
    }

    /**
     * The FOOTNOTE marker goes into the enclosing list because the footnote flag is set only
     * afterwards; its position is that list's size before the add.
     */
    public void collectFootnoteStart(Footnote footnote)
    {
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.FOOTNOTE);
        int position = getWordObjects().size();
        translatableObject.setFootnote(footnote);
        translatableObject.setPositionInfo(new PositionInfo(position));
        addToWordObjects(translatableObject);
        setInFootnote(true);
        int firstChildType = footnote.getFirstChild().getNodeType();
        if (firstChildType != 8)
            initializeOutBoundsObjectList();
        // When the parent has node type 35 and equations are not extracted, equation run
        // collection is re-enabled, so the footnote's runs are emitted even if a top-level
        // equation had turned run collection off.
        int footnoteParentNodeType = footnote.getParentNode().getNodeType();
        if (footnoteParentNodeType == 35 && !isExtractEquations()) {
            setCollectEquationRuns(true);
        }
        if (isInHyperlinkField()) {
            getGenericFieldsHandler().setCollectFootnoteContent(true);
        }
    }

    /**
     * List markers are dropped while any table of contents is open, so its entries produce no list
     * structure.
     */
    public void collectListEnd()
    {
        if (!isInToc()){
            WordObject listEnd = WordObject.createWordObjectInstance(WordObject.WordObjectType.LIST_END);
            addToWordObjects(listEnd);
        }
    }

    public void collectListItemEnd()
    {
        if (!isInToc()){
            WordObject listItemEnd = WordObject.createWordObjectInstance(WordObject.WordObjectType.LIST_ITEM_END);
            addToWordObjects(listItemEnd);
        }
    }

    public void collectListItemStart()
    {
        if (!isInToc()){
            WordObject listItemStart = WordObject.createWordObjectInstance(WordObject.WordObjectType.LIST_ITEM_START);
            addToWordObjects(listItemStart);
        }
    }

    public void collectListStart()
    {
        if (!isInToc()){
            WordObject listStart = WordObject.createWordObjectInstance(WordObject.WordObjectType.LIST_START);
            addToWordObjects(listStart);
        }
    }

    /**
     * Ends of equations whose parent has node type 35 are ignored, matching
     * collectOfficeMathStart. For other equations, run and shape collection resume, and when
     * writing XLIFF the buffered text is stored on the equation object opened at the start.
     */
    public void collectOfficeMathEnd(OfficeMath officeMathEnd)
    {
        int parentNodeType = officeMathEnd.getParentNode().getNodeType();
        if (parentNodeType != 35)
        {
            setCollectEquationRuns(true);
            setCollectEquationShapes(true);
            if (isWritingXliff()){
                getEquationWordObject().setEquationText(getEquationTextBuffer().toString());
            }
        }
    }

    /**
     * Only equations whose parent is not node type 35 open an EQUATION object. The buffer is
     * cleared first so text from an earlier equation cannot leak in, and run and shape collection
     * are then switched off until collectOfficeMathEnd.
     */
    public void collectOfficeMathStart(OfficeMath officeMathStart)
    {
        int parentNodeType = officeMathStart.getParentNode().getNodeType();
        if (parentNodeType != 35)
        {
            WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.EQUATION);
            getEquationTextBuffer().delete(0, getEquationTextBuffer().length());
            translatableObject.setOfficeMath(officeMathStart);
            int position = getWordObjects().size();
            PositionInfo positionInfo = new PositionInfo(position);
            translatableObject.setPositionInfo(positionInfo);
            // The object is remembered only when writing XLIFF, the only case in which
            // collectOfficeMathEnd reads it back.
            if (isWritingXliff())
                setEquationWordObject(translatableObject);
            addToWordObjects(translatableObject);
            setCollectEquationRuns(false);
            setCollectEquationShapes(false);
        }
    }

    /**
     * Each paragraph lets the fields helper record its nodes, then opens a fresh out-of-bounds
     * list for every active comment, footnote, endnote or content-control context, so each such
     * paragraph gets its own list.
     */
    public void collectParagraph(Paragraph paragraph)
    {
        getFieldsHelper().initializeParagraphsNodes(paragraph);
        initializeOutBoundsObjectList();
    }

    public void collectRowEnd()
    {
        WordObject rowEnd = WordObject.createWordObjectInstance(WordObject.WordObjectType.ROW_END);
        addToWordObjects(rowEnd);
    }

    public void collectRowStart(Row row)
    {
        WordObject rowStart = WordObject.createWordObjectInstance(WordObject.WordObjectType.ROW_START);
        addToWordObjects(rowStart);        
    }

    /**
     * Equation text is captured before any filter, so runs inside an open top-level equation still
     * feed the buffer even when the field handler blocks field content. After that, a run is
     * dropped when field content is not collected or an equation is open.
     */
    public void collectRun(Run run, WordTranslatableObjectsHandler translatableObjectsHandler) throws Exception
    {
        boolean collectRuns = getGenericFieldsHandler().collectFieldContent();
        if (!collectEquationRuns() && isWritingXliff()){
            getEquationTextBuffer().append(run.getText());
        }
        if (!collectRuns || !collectEquationRuns())
            return;
        String runText = run.getText();
        boolean isHidden = run.getFont().getHidden();
        boolean extractHiddenText = !getExtractHiddenText();
        // A hidden run becomes a HIDDEN_TEXT placeholder when the configuration does not extract
        // hidden text; with extraction on, it falls through and is treated like visible text.
        if (isHidden && extractHiddenText)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(Messages.getString("WordTranslatableObjectsCollector.4")); //$NON-NLS-1$
            }
            WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.HIDDEN_TEXT);
            translatableObject.setRun(run);
            addToWordObjects(translatableObject);
            return;
        }

        // isSymbol adds a SYMBOL object itself when SymbolHelper accepts the run's font name, so
        // the run must not also be added as a RUN.
        if (isSymbol(run))
            return;
        
        // Invalid characters are stripped only for the extractability test; the RUN object keeps
        // the Run node itself. Extractable text marks the current list translatable, while
        // non-extractable text never clears an earlier mark.
        runText = XliffUtils.cleanInvalidCharacters(runText);
        boolean isTranslatable = getExtractionSupport().isExtractable(runText);
        if (isTranslatable)
            setWordObjectsTranslatable(isTranslatable);

        if (_logger.isDebugEnabled())
        {
            _logger.debug(String.format(Messages.getString("WordTranslatableObjectsCollector.5"), runText)); //$NON-NLS-1$
        }
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.RUN);
        translatableObject.setRun(run);
        addToWordObjects(translatableObject);
    }

    /**
     * Returns false, adding nothing, when the list item at index has no extractable value.
     * Otherwise the item gets a new out-of-bounds list and an SDT_ITEM object whose item info
     * pairs the current list size, read before the add, with the item index.
     */
    public boolean collectSDTItem(int index, StructuredDocumentTag sdt)
    {
        SdtListItem item = sdt.getListItems().get(index);
        String itemText = item.getValue();
        boolean isExtractable = getExtractionSupport().isExtractable(itemText);
        if (!isExtractable)
            return false;
        
        initializeOutBoundsObjectList();
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SDT_ITEM);
        int position = getWordObjects().size();
        translatableObject.setSdtItemInfo(new StructuredDocumentTagItemInfo(position, index));
        translatableObject.setSdtItem(item);
        translatableObject.setSdt(sdt);
        addToWordObjects(translatableObject);
        setWordObjectsTranslatable(true);
        return true;
    }

    /**
     * Shapes are skipped while field content is blocked, while a top-level equation is open, and
     * when the parent has node type 18.
     */
    public void collectShape(Shape shape, boolean isVersionOverNine) throws Exception
    {
        Node parentNode = shape.getParentNode();
        int parentNodeType = parentNode.getNodeType();
        
        if (!getGenericFieldsHandler().collectFieldContent())
        {
            return;
        }

        if (!collectEquationShapes())
        {
            return;
        }

        if (parentNodeType == 18)
        {
            return;
        }
        
        // A parent of node type 28 is treated as a StructuredDocumentTag. Its locks skip the shape
        // unless the matching extract setting is on, and hidden contents skip it unless hidden
        // text is extracted.
        if (parentNodeType == 28)
        {
            if (((StructuredDocumentTag) parentNode).getLockContentControl())
            {
                if (!isExtractContentControlDeleteLock())
                {
                    return;
                }
            }

            if (parentNodeType != 9)
            {
                if (((StructuredDocumentTag) parentNode).getLockContents())
                {
                    if (!isExtractContentControlEditLock())
                    {
                        return;
                    }

                }
                if (!getExtractHiddenText() && ((StructuredDocumentTag) parentNode).getContentsFont().getHidden())
                {
                    return;
                }
            }
        }
        
        int shapePosition = getWordObjects().size();

        boolean extractShapeAltText = isExtractShapeAltText();
        
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SHAPE);
        translatableObject.setShape(shape);
        translatableObject.setExtractShapeAltText(extractShapeAltText);
        translatableObject.setPositionInfo(new PositionInfo(shapePosition));
        // The list is marked translatable only when alt text extraction is on, the alternative
        // text is not null, empty or whitespace, and the caller reports a version over nine. The
        // SHAPE object is added in every case that reaches this point.
        if (extractShapeAltText && StringUtils.isNotBlank(shape.getAlternativeText()) && isVersionOverNine)
            setWordObjectsTranslatable(true);
        translatableObject.setIsRevisionShape(shape);
        addToWordObjects(translatableObject);
    }
    
    /**
     * A SHAPE_END marker exists only when alt text extraction is on, and it also needs field
     * content collection, open equation shape collection and a parent whose node type is not 18.
     */
    public void collectShapeEnd(Shape shape)
    {
        if (!isExtractShapeAltText() || !getGenericFieldsHandler().collectFieldContent() || !collectEquationShapes())
            return;
        Node parentNode = shape.getParentNode();
        int parentNodeType = parentNode.getNodeType();
        if (parentNodeType == 18)
            return;
        int shapePosition = getWordObjects().size();
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SHAPE_END);
        translatableObject.setShape(shape);
        translatableObject.setPositionInfo(new PositionInfo(shapePosition));
        addToWordObjects(translatableObject);
    }

    /**
     * Smart tag markers are emitted only when word.extractSmartTags is set; the end marker carries
     * no node or position.
     */
    public void collectSmartTagEnd(SmartTag smartTag) throws Exception
    {
        if (!isExtractSmartTags())
        {
            return;
        }
        
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SMART_TAG_END);
        addToWordObjects(translatableObject);
    }

    public void collectSmartTagStart(SmartTag smartTag) throws Exception
    {
        if (!isExtractSmartTags())
        {
            return;
        }
        
        int smartTagPosition = getWordObjects().size();
        
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SMART_TAG_START);
        translatableObject.setSmartTag(smartTag);
        translatableObject.setPositionInfo(new PositionInfo(smartTagPosition));
        addToWordObjects(translatableObject);
    }
    
    public void collectSpecialChar(SpecialChar specialChar)
    {
        char ctrlChar = specialChar.getText().charAt(0);
        // Nothing is emitted for special characters in field content that the handler does not
        // collect.
        boolean collectFieldContent = getGenericFieldsHandler().collectFieldContent();
        if (!collectFieldContent)
        {
            return;
        }

        // The first character of the node text is the control character stored on the object.
        // U+2002 gives a TEXT_INPUT object; any other character gives a SPECIAL_CHAR object
        // carrying the current list size in its SpecialCharInfo.
        WordObject translatableObject;
        if (isTextInputChar(ctrlChar))
        {
            translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.TEXT_INPUT);
        }
        else
        {
            translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SPECIAL_CHAR);
            SpecialCharInfo specialCharInfo = new SpecialCharInfo(getWordObjects().size());
            translatableObject.setSpecialCharInfo(specialCharInfo);
        }

        if (_logger.isDebugEnabled())
        {
            _logger.debug(Messages.getString("WordTranslatableObjectsCollector.8")); //$NON-NLS-1$
        }
        translatableObject.setSpecialChar(specialChar);
        translatableObject.setControlChar(ctrlChar);
        addToWordObjects(translatableObject);
    }

    /**
     * The end marker is added while the content-control flag is still set, so it lands in the
     * content-control list when no comment, footnote or endnote is active; the flag is cleared
     * only afterwards.
     */
    public void collectStructuredDocumentTagEnd(StructuredDocumentTag sdt, boolean isVersionUnderTenFileAligning)
    {
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_END);
        int position = getWordObjects().size();
        translatableObject.setSdt(sdt);
        translatableObject.setPositionInfo(new PositionInfo(position));
        addToWordObjects(translatableObject);
        setStructuredDocumentTag(false);
    }

    public void collectStructuredDocumentTagStart(StructuredDocumentTag sdt)
    {
        WordObject translatableObject;
        int sdtType = sdt.getSdtType();
        ExtractionSupport extractionSupport = getExtractionSupport();
        // Example: content locked only (getLockContents true, getLockContentControl false), with
        // delete-lock extraction on and edit-lock extraction off, fails all four tests and yields
        // a plain STRUCTURED_DOCUMENT_TAG marker.
        if ((!sdt.getLockContentControl() && !sdt.getLockContents())
                || (isExtractContentControlDeleteLock() && isExtractContentControlEditLock())
                || (isExtractContentControlDeleteLock() && !sdt.getLockContents())
                || (isExtractContentControlEditLock() && !sdt.getLockContentControl()))
        {
            // By Java precedence, the && binds only the group of types 8, 12, 11 and 6. Types 4
            // and 5 always qualify, those four qualify when their text is extractable, and any
            // type qualifies when its title is extractable. For example, type 6 with
            // non-extractable text but an extractable title opens a STRUCTURED_DOCUMENT_TAG_START.
            if ((sdtType == 4) || (sdtType == 5) || ((sdtType == 8)
                    || (sdtType == 12) || (sdtType == 11) || (sdtType == 6))
                    && extractionSupport.isExtractable(sdt.getText()) || extractionSupport.isExtractable(sdt.getTitle()))
            {
                translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_START);
            }
            else
            {
                translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG);
            }
        }
        else
        {
            translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG);
        }
        // The marker is added before the flag is set, so the start lands in the enclosing list
        // while the tag's content goes to the content-control list.
        int position = getWordObjects().size();
        translatableObject.setSdt(sdt);
        translatableObject.setPositionInfo(new PositionInfo(position));
        addToWordObjects(translatableObject);
        setStructuredDocumentTag(true);
    }

    public void collectStructuredDocumentTagTitle(StructuredDocumentTag sdt, boolean isSdtTitleOnly)
    {
        // A title with extractable text gets its own out-of-bounds list and a title object, and it
        // marks that list translatable; isSdtTitleOnly is stored on the object for later stages.
        boolean isTitleNonEmpty = getExtractionSupport().isExtractable(sdt.getTitle());
        if (isTitleNonEmpty)
        {
            initializeOutBoundsObjectList();
            WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_TITLE);
            int position = getWordObjects().size();
            translatableObject.setPositionInfo(new PositionInfo(position));
            translatableObject.setSdt(sdt);
            translatableObject.setSdtTitleOnly(isSdtTitleOnly);
            setWordObjectsTranslatable(true);
            addToWordObjects(translatableObject);
        }
        // A further list is opened for the content when the tag has a first child whose node type
        // is not 8 and the tag type is neither 4 nor 5, which separates the content from the
        // title's list.
        Node firstChild = sdt.getFirstChild();
        int sdtType = sdt.getSdtType();
        if (firstChild != null && firstChild.getNodeType() != 8 && sdtType != 4 && sdtType != 5) {
            initializeOutBoundsObjectList();
        }
    }

    public void collectTableEnd()
    {
        WordObject tableEnd = WordObject.createWordObjectInstance(WordObject.WordObjectType.TABLE_END);
        addToWordObjects(tableEnd);
    }

    public void collectTableStart()
    {
        WordObject tableStart = WordObject.createWordObjectInstance(WordObject.WordObjectType.TABLE_START);
        addToWordObjects(tableStart);
    }

    
    public DefaultOutBoundsWordObjects getCommentLists()
    {
        return _commentLists;
    }
    
    public DefaultOutBoundsWordObjects getEndnoteLists()
    {
        return _endnoteLists;
    }
    
    public StringBuffer getEquationTextBuffer()
    {
        return _equationText;
    }

    public WordObject getEquationWordObject()
    {
        return _equationWordObject;
    }
    
    public ExtractionSupport getExtractionSupport()
    {
        return _extractionSupport;
    }
    
    public DefaultOutBoundsWordObjects getFootnoteLists()
    {
        return _footnoteLists;
    }
        
    public WordObjects getInlineWordObjects()
    {
        return _inlineWordObjects;
    }
    
    /**
     * Inline content is chosen only when no context flag is set; otherwise the first set flag in
     * the order comment, footnote, endnote, content control wins. For example, a content control
     * inside a footnote goes to the footnote list because the footnote test comes first.
     */
    public WordObjects getWordObjects()
    {
        WordObjects wordObjects;
        if (!isInComment() && !isInFootnote() && !isInEndnote() && !isStructuredDocumentTag())
        {
            wordObjects = getInlineWordObjects();
        }
        else if (isInComment()){
            wordObjects = getCommentLists().getOutBoundsList();
        }
        else if (isInFootnote()){
            wordObjects = getFootnoteLists().getOutBoundsList();
        }
        else if (isInEndnote()){
            wordObjects = getEndnoteLists().getOutBoundsList();
        }
        else{
            wordObjects = getSdtLists().getOutBoundsList();
        }
        return wordObjects;
    }

    public boolean isExtractEquations()
    {
        return _extractEquations;
    }
    
    public boolean isInEndnote()
    {
        return _inEndnote;
    }

    public boolean isInFootnote()
    {
        return _inFootnote;
    }

    /**
     * True while at least one table of contents is open, that is, while the depth counter is above
     * zero.
     */
    public boolean isInToc()
    {
        return _inToc > 0;
    }

    public boolean isStructuredDocumentTag()
    {
        return _structuredDocumentTag;
    }
    
    public void resetCommentList()
    {
        getCommentLists().reset();
    }
    
    public void resetCommentsList()
    {
        getCommentLists().reset();
    }
    
    public void resetFootnoteList()
    {
        getFootnoteLists().reset();
    }
    
    public void setEquationWordObject(WordObject equationWordObject)
    {
        _equationWordObject = equationWordObject;
    }
    
    public void setInComment(boolean inComment)
    {
        this._inComment = inComment;
    }
    
    public void setInEndnote(boolean inEndnote)
    {
        this._inEndnote = inEndnote;
    }
    
    public void setInFootnote(boolean inFootnote)
    {
        this._inFootnote = inFootnote;
    }

    public void setInHyperlinkField(boolean inHyperlinkField)
    {
        _inHyperlinkField = inHyperlinkField;
    }

    /**
     * Calls must be balanced: each true raises the depth and each false lowers it, so two nested
     * starts need two ends before list markers return.
     */
    public void setInToc(boolean inToc)
    {
        if (inToc)
        {
            this._inToc++;
        }
        else
        {
            this._inToc--;
        }
    }

    public void setIsVersionSevenFileAligning(boolean isVersionSevenFileAligning)
    {
        _isVersionSevenFileAligning = isVersionSevenFileAligning;
    }
    
    /**
     * Also forwards the setting to the fields handler. It should be set before collection starts,
     * since collectRun and the equation callbacks read it to decide whether to buffer equation
     * text.
     */
    public void setIsWritingXliff(boolean isWritingXliff)
    {
        _isWritingXliff = isWritingXliff;
        getGenericFieldsHandler().setWritingXliff(isWritingXliff);
    }


    public void setStructuredDocumentTag(boolean structuredDocumentTag)
    {
        _structuredDocumentTag = structuredDocumentTag;
    }    
    
    /**
     * All WordObjects
     */
    protected AllWordObjects getAllWordObjects()
    {
        // Builds a new bundle on each call from the inline list, the hyperlink value, form field
        // status bar and help key lists owned by the fields handler, and the content-control,
        // footnote, comment and endnote lists owned here.
        return new AllWordObjects(getInlineWordObjects(), getHyperlinkValueObjects(), getFormFieldStatusBarObjects()
                , getFormFieldHelpKeyObjects(), getSdtLists(), getFootnoteLists()
                , getCommentLists(), getEndnoteLists());
    }
    
    protected FieldsHelper getFieldsHelper()
    {
        return _fieldsHelper;
    }
      
    protected boolean isInComment()
    {
        return _inComment;
    }
   
    /**
     * Replaces only the inline list; out-of-bounds lists and every context flag keep their state.
     */
    protected void resetTranslatableObjects()
    {
        _inlineWordObjects = new WordObjects();
    }
    
    boolean collectEquationRuns()
    {
        return _collectEquationRuns;
    }
    
    boolean collectEquationShapes()
    {
        return _collectEquationShapes;
    }

    /**
     * Preselected item boundaries of a content control become markers carrying the tag and the
     * current list size, read before the add, as their position.
     */
    void collectPeselectedItemEnd(StructuredDocumentTag sdt)
    {
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SDT_PRESELECTED_ITEM_END);
        int position = getWordObjects().size();
        translatableObject.setPositionInfo(new PositionInfo(position));
        translatableObject.setSdt(sdt);
        addToWordObjects(translatableObject);
    }

    void collectPeselectedItemStart(StructuredDocumentTag sdt)
    {
        WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SDT_PRESELECTED_ITEM_START);
        int position = getWordObjects().size();
        translatableObject.setPositionInfo(new PositionInfo(position));
        translatableObject.setSdt(sdt);
        addToWordObjects(translatableObject);
    }

    boolean getExtractHiddenText()
    {
        return _extractHiddenText;
    }

    GenericFieldsHandler getGenericFieldsHandler()
    {
        return _genericFieldsHandler;
    }
    /**
     * Each active context opens its own new list independently. With both a footnote and a
     * content-control flag set, both get a new list, though getWordObjects routes to the footnote
     * one. With no flag set, nothing happens.
     */
    void initializeOutBoundsObjectList()
    {
        if (isInComment()){
            getCommentLists().createOutBoundsList();
        }
        if (isInFootnote()){
            getFootnoteLists().createOutBoundsList();
        }
        if (isInEndnote()){
            getEndnoteLists().createOutBoundsList();
        }
        if (isStructuredDocumentTag()){
            getSdtLists().createOutBoundsList();
        }
    }
    
    boolean isExtractShapeAltText()
    {
        return _extractShapeAltText;
    }
    
    /**
     * Not a pure test: when SymbolHelper accepts the run's font name, it also appends a SYMBOL
     * object for the run and returns true. Any exception from SymbolHelper reaches the caller as a
     * RuntimeException.
     */
    boolean isSymbol(Run run)
    {
        Font font = run.getFont();
        boolean isSymbol = false;
        try
        {
            isSymbol = SymbolHelper.isSymbol(font.getName());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        
        if (isSymbol)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(Messages.getString("WordTranslatableObjectsCollector.10")); //$NON-NLS-1$
            }
            WordObject translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.SYMBOL);
            translatableObject.setRun(run);
            addToWordObjects(translatableObject);
            return true;
        }
        return false;
    }
    
    boolean isVersionSevenFileAligning()
    {
        return _isVersionSevenFileAligning;
    }
    
    boolean isWritingXliff()
    {
        return _isWritingXliff;
    }
    
    /**
     * Applies to the list selected by getWordObjects at call time; every call in this class passes
     * true, so a mark set here is never cleared by this class.
     */
    void setWordObjectsTranslatable(boolean translatable)
    {
        getWordObjects().setTranslatable(translatable);
    }

    /**
     * One argument is expected to be non-null. A non-null start wins; otherwise an end marker is
     * built from the given end.
     */
    private void addBookmarkTranlsatableObject(BookmarkStart bookmarkStart, BookmarkEnd bookmarkEnd)
    {
        WordObject translatableObject = null;
        if (bookmarkStart != null)
        {
            translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.BOOKMARK_START);
            translatableObject.setBookmarkStart(bookmarkStart);
        }
        else
        {
            translatableObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.BOOKMARK_END);
            translatableObject.setBookmarkEnd(bookmarkEnd);
        }
        addToWordObjects(translatableObject);
    }    
    
    /**
     * The hyperlink and form field lists live in the generic fields handler; these accessors only
     * expose them to getAllWordObjects.
     */
    private DefaultOutBoundsWordObjects getHyperlinkValueObjects()
    {
        return getGenericFieldsHandler().getHyperlinkValueObjects();
    }

    private DefaultOutBoundsWordObjects getFormFieldHelpKeyObjects()
    {
        return getGenericFieldsHandler().getFormFieldHelpKeyObjects();
    }

    private DefaultOutBoundsWordObjects getFormFieldStatusBarObjects()
    {
        return getGenericFieldsHandler().getFormFieldStatusBarObjects();
    }
    
    private DefaultOutBoundsWordObjects getSdtLists()
    {
        return _sdtLists;
    }
    
    boolean isExtractContentControlDeleteLock()
    {
        return _extractContentControlDeleteLock;
    }
    
    boolean isExtractContentControlEditLock()
    {
        return _extractContentControlEditLock;
    }
    
    private boolean isExtractSmartTags()
    {
        return _extractSmartTags;
    }

    private boolean isInHyperlinkField()
    {
        return _inHyperlinkField;
    }

    /**
     * Only U+2002 counts as a text input character.
     */
    private boolean isTextInputChar(char ctrlChar)
    {
        return ctrlChar == '\u2002';
    }
    
    private void setCollectEquationRuns(boolean collectEquationRuns)
    {
        _collectEquationRuns = collectEquationRuns;
    }
    
    private void setCollectEquationShapes(boolean collectEquationShapes)
    {
        _collectEquationShapes = collectEquationShapes;
    }    
}
