package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.CommentRangeEnd;
import com.aspose.words.CommentRangeStart;
import com.aspose.words.DocumentProperty;
import com.aspose.words.Footnote;
import com.aspose.words.Node;
import com.aspose.words.OfficeMath;
import com.aspose.words.Revision;
import com.aspose.words.Run;
import com.aspose.words.SdtListItem;
import com.aspose.words.Shape;
import com.aspose.words.SmartTag;
import com.aspose.words.SpecialChar;
import com.aspose.words.StructuredDocumentTag;

import java.util.List;

public class WordObject {
    /**
     * Kinds of element. Nested structures such as bookmarks, fields, tables, rows, cells, lists,
     * revisions and structured document tags get separate start and end values, so one structure
     * yields at least two WordObjects.
     */
    public enum WordObjectType {
	BOOKMARK_END, BOOKMARK_START, EQUATION, ENDNOTE, FIELD_END,
	FIELD_SEPARATOR, FIELD_START, HYPERLINK_VALUE, FOOTNOTE,
	FORM_FIELD_STATUS_BAR, FORM_FIELD_HELP_KEY, HIDDEN_TEXT, RUN, RUN_ITEM,
	SHAPE, SHAPE_END, SMART_TAG_END, SMART_TAG_START, SPECIAL_CHAR, SYMBOL,
	TEXT_INPUT, BILINGUAL_STYLE, OPENING_TAG, CLOSING_TAG, INNER_TAG,
	STYLE_NAME, STRUCTURED_DOCUMENT_TAG_START,
	STRUCTURED_DOCUMENT_TAG_END, STRUCTURED_DOCUMENT_TAG_TITLE, SDT_ITEM,
	COMMENT_RANGE_START, COMMENT_RANGE_END, TABLE_START, TABLE_END,
	ROW_START, ROW_END, REVISION_START, REVISION_END, CELL_START,
	CELL_END, LIST_START, LIST_END, LIST_ITEM_START, LIST_ITEM_END,
	DOCUMENT_PROPERTY, SDT_PRESELECTED_ITEM_START,
	SDT_PRESELECTED_ITEM_END, STRUCTURED_DOCUMENT_TAG
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance, and it sets
     * nothing but the kind.
     */
    public static WordObject createWordObjectInstance(WordObjectType wordObjectType) {
	return new WordObject(wordObjectType);
    }

    private BookmarkEnd _bookmarkEnd;
    private BookmarkStart _bookmarkStart;
    private CommentRangeEnd _commentRangeEnd;
    private CommentRangeStart _commentRangeStart;
    private char _controlChar;
    private DocumentProperty _documentProperty;
    /**
     * Uses the same Footnote type as _footnote. Only which of the two fields was set tells an
     * endnote from a footnote.
     */
    private Footnote _endnote;
    private String _equationText;
    /**
     * The start, separator and end of a field are each kept as a list of nodes rather than a
     * single node. The getters hand back the stored list itself, not a copy.
     */
    private List<Node> _fieldEnd;
    private List<Node> _fieldSeparator;
    private List<Node> _fieldStart;
    private Footnote _footnote;
    private String _formFieldHelpKey;
    private String _formFieldStatusBar;
    private String _hyperlinkValue;
    /**
     * Initialised to false explicitly, which is the same value the default would give.
     */
    private boolean _isIndexMarker = false;
    /**
     * Unlike most accessors, this one's getter and setter are protected, not public.
     */
    private boolean isSdtTitleOnly;
    private OfficeMath _officeMath;
    /**
     * Stays null unless setPositionInfo is called.
     */
    private PositionInfo _positionInfo;
    private Revision _revision;
    private Run _run;
    private StructuredDocumentTag _sdt;
    private SdtListItem _sdtItem;
    private StructuredDocumentTagItemInfo _sdtItemInfo;
    private Shape _shape;
    private SmartTag _smartTag;
    private SpecialChar _specialChar;
    private SpecialCharInfo _specialCharInfo;
    private WordObjectType _wordObjectType;
    private XliffFieldInfo _xliffFieldInfo;
    /**
     * Defaults to 0 when setTmScore is never called.
     */
    private int _tmScore;
    /**
     * The three contain flags are set independently of the matching string fields. A flag can
     * therefore be true while its string is still null, or the reverse.
     */
    private boolean _containFormFieldHelpKey;
    private boolean _containFormFieldStatusBar;
    private boolean _containHyperlinkValue;
    /**
     * Has a public setter but only a package-private getter, isExtractShapeAltText.
     */
    private boolean _extractShapeAltText;
    /**
     * Not set directly; it is derived from a Shape by setIsRevisionShape.
     */
    private boolean _isRevisionShape;
    /**
     * Its getter is named skipPlaceable, without the is prefix used by the other flag getters.
     */
    private boolean _skipPlaceable;

    private WordObject(WordObjectType wordObjectType) {
	this._wordObjectType = wordObjectType;
    }

    public BookmarkEnd getBookmarkEnd() {
	return _bookmarkEnd;
    }

    public BookmarkStart getBookmarkStart() {
	return _bookmarkStart;
    }

    public CommentRangeEnd getCommentRangeEnd() {
	return _commentRangeEnd;
    }

    public CommentRangeStart getCommentRangeStart() {
	return _commentRangeStart;
    }

    public char getControlChar() {
	return _controlChar;
    }

    public DocumentProperty getDocumentProperty() {
	return _documentProperty;
    }

    public Footnote getEndnote() {
	return _endnote;
    }

    public String getEquationText() {
	return _equationText;
    }

    public List<Node> getFieldEnd() {
	return _fieldEnd;
    }

    public List<Node> getFieldSeparator() {
	return _fieldSeparator;
    }

    public List<Node> getFieldStart() {
	return _fieldStart;
    }

    public Footnote getFootnote() {
	return _footnote;
    }

    public String getFormFieldStatusBar() {
	return this._formFieldStatusBar;
    }

    public String getFormFieldHelpKey() {
	return _formFieldHelpKey;
    }

    public String getHyperlinkValue() {
	return _hyperlinkValue;
    }

    public WordObjectType getObjectType() {
	return this._wordObjectType;
    }

    public OfficeMath getOfficeMath() {
	return _officeMath;
    }

    public PositionInfo getPositionInfo() {
	return _positionInfo;
    }

    public Revision getRevision() {
	return _revision;
    }

    public Run getRun() {
	return _run;
    }

    public StructuredDocumentTag getSdt() {
	return _sdt;
    }

    public SdtListItem getSdtItem() {
	return this._sdtItem;
    }

    public StructuredDocumentTagItemInfo getSdtItemInfo() {
	return this._sdtItemInfo;
    }

    public Shape getShape() {
	return this._shape;
    }

    public SmartTag getSmartTag() {
	return this._smartTag;
    }

    public SpecialChar getSpecialChar() {
	return this._specialChar;
    }

    public SpecialCharInfo getSpecialCharInfo() {
	return _specialCharInfo;
    }

    public int getTmScore() {
	return _tmScore;
    }

    public XliffFieldInfo getXliffFieldInfo() {
	return _xliffFieldInfo;
    }

    public boolean isContainHyperlinkValue() {
	return _containHyperlinkValue;
    }

    public boolean isContainFormFieldStatusBar() {
	return _containFormFieldStatusBar;
    }

    public boolean isContainFormFieldHelpKey() {
	return _containFormFieldHelpKey;
    }

    public boolean isIndexMarker() {
	return _isIndexMarker;
    }

    public boolean isRevisionShape() {
	return _isRevisionShape;
    }

    public void setBookmarkEnd(BookmarkEnd bookmarkEnd) {
	_bookmarkEnd = bookmarkEnd;
    }

    public void setBookmarkStart(BookmarkStart bookmarkStart) {
	_bookmarkStart = bookmarkStart;
    }

    public void setCommentRangeEnd(CommentRangeEnd commentRangeEnd) {
	_commentRangeEnd = commentRangeEnd;
    }

    public void setCommentRangeStart(CommentRangeStart commentRangeStart) {
	_commentRangeStart = commentRangeStart;
    }

    public void setContainHyperlinkValue(boolean containHyperlinkValue) {
	_containHyperlinkValue = containHyperlinkValue;
    }

    public void setContainFormFieldStatusBar(boolean containFormFieldStatusBar) {
	_containFormFieldStatusBar = containFormFieldStatusBar;
    }

    public void setContainFormFieldHelpKey(boolean containFormFieldHelpKey) {
	_containFormFieldHelpKey = containFormFieldHelpKey;
    }

    public void setControlChar(char controlChar) {
	_controlChar = controlChar;
    }

    public void setDocumentProperty(DocumentProperty documentProperty) {
	_documentProperty = documentProperty;
    }

    public void setEndnote(Footnote endnote) {
	_endnote = endnote;
    }

    public void setEquationText(String equationText) {
	_equationText = equationText;
    }

    public void setExtractShapeAltText(boolean extractShapeAltText) {
	_extractShapeAltText = extractShapeAltText;
    }

    public void setFieldEnd(List<Node> fieldEnd) {
	_fieldEnd = fieldEnd;
    }

    public void setFieldSeparator(List<Node> fieldSeparator) {
	_fieldSeparator = fieldSeparator;
    }

    public void setFieldStart(List<Node> fieldStart) {
	_fieldStart = fieldStart;
    }

    public void setFootnote(Footnote footnote) {
	_footnote = footnote;
    }

    public void setFormFieldStatusBar(String formFieldStatusBar) {
	this._formFieldStatusBar = formFieldStatusBar;
    }

    public void setFormFieldHelpKey(String formFieldHelpKey) {
	this._formFieldHelpKey = formFieldHelpKey;
    }

    public void setHyperlinkValue(String hyperlinkValue) {
	_hyperlinkValue = hyperlinkValue;
    }

    public void setIndexMarker(boolean isIndexMarker) {
	_isIndexMarker = isIndexMarker;
    }

    /**
     * Takes the Shape rather than a boolean and stores only the derived flag, so setShape must
     * still be called to keep the shape itself. The flag is true if the shape is any of a deleted,
     * inserted, moved-from or moved-to revision. For example, a shape inserted as a tracked change
     * gives true, and a shape with no tracked change gives false. A null shape throws
     * NullPointerException when its methods are called.
     */
    public void setIsRevisionShape(Shape shape) {
	_isRevisionShape = (shape.isDeleteRevision()
		|| shape.isInsertRevision() || shape.isMoveFromRevision()
		|| shape.isMoveToRevision());
    }

    public void setOfficeMath(OfficeMath officeMath) {
	_officeMath = officeMath;
    }

    public void setPositionInfo(PositionInfo positionInfo) {
	_positionInfo = positionInfo;
    }

    public void setRevision(Revision revision) {
	_revision = revision;
    }

    public void setRun(Run run) {
	_run = run;
    }

    public void setSdt(StructuredDocumentTag sdt) {
	_sdt = sdt;
    }

    public void setSdtItem(SdtListItem sdtItem) {
	this._sdtItem = sdtItem;
    }

    public void setSdtItemInfo(
	    StructuredDocumentTagItemInfo sdtItemInfo) {
	this._sdtItemInfo = sdtItemInfo;
    }

    public void setShape(Shape shape) {
	this._shape = shape;
    }

    public void setSmartTag(SmartTag smartTag) {
	this._smartTag = smartTag;
    }

    public void setSpecialChar(SpecialChar specialChar) {
	this._specialChar = specialChar;
    }

    public void setSpecialCharInfo(SpecialCharInfo specialCharInfo) {
	_specialCharInfo = specialCharInfo;
    }

    public void setTmScore(int tmScore) {
	_tmScore = tmScore;
    }

    public void setXliffFieldInfo(XliffFieldInfo xliffFieldInfo) {
	_xliffFieldInfo = xliffFieldInfo;
    }

    protected boolean isSdtTitleOnly() {
	return isSdtTitleOnly;
    }

    protected void setSdtTitleOnly(boolean isSdtTitleOnly) {
	this.isSdtTitleOnly = isSdtTitleOnly;
    }

    /**
     * Has no access modifier, so it is visible only inside this package, even though the setter is
     * public.
     */
    boolean isExtractShapeAltText() {
	return _extractShapeAltText;
    }

    public boolean skipPlaceable() {
	return _skipPlaceable;
    }

    /**
     * The parameter has the same name as the field, so this. is needed. Without it the assignment
     * would set only the parameter and the field would stay false.
     */
    public void setSkipPlaceable(boolean _skipPlaceable) {
	this._skipPlaceable = _skipPlaceable;
    }
}
