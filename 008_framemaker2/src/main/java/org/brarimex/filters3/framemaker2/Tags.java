/*
 * Collects, as string constants, the statement names the FrameMaker filter matches and writes when
 * handling MIF documents, so every class in the package shares one spelling. The constants are
 * grouped by the MIF construct they belong to: paragraph and font catalogs, tables, variables,
 * conditional text, inline components, markers, cross-references, structured elements, anchored
 * objects, pages and text insets. The value, not the constant name, is what appears in the
 * document, so a value must match the tag exactly, including case; several values are
 * abbreviations that differ from the name.
 */
package org.brarimex.filters3.framemaker2;

/**
 * Holds only static final String fields and no methods, so callers reference the values directly,
 * for example Tags.PGF_CATALOG.
 */
public class Tags {

    /**
     * Paragraph tags: the catalog of paragraph formats, the paragraph itself, its format block and
     * tag, and the line and string statements that carry its text.
     */
    public static final String PGF_CATALOG = "PgfCatalog";
    public static final String PARA = "Para";
    public static final String PGF = "Pgf";
	public static final String PGF_TAG = "PgfTag";
	public static final String PGF_FONT = "PgfFont";
    public static final String PARA_LINE = "ParaLine";
    public static final String STRING = "String";
    public static final String PGF_NUM_FORMAT = "PgfNumFormat";
    public static final String PGF_ALIGNMENT = "PgfAlignment";
    public static final String PGF_DIRECTION = "PgfDir";

    /**
     * Font catalog and the per-font property statements; angle, weight, position, underlining and
     * strike are the five that FontPropertiesAligner switches through its styles font, the rest it
     * copies from recorded font information.
     */
    public static final String FONT_CATALOG = "FontCatalog";
    public static final String FONT = "Font";
    public static final String FTAG = "FTag";
    public static final String FFAMILY = "FFamily";
    public static final String FANGLE = "FAngle";
    public static final String FWEIGHT = "FWeight";
    public static final String FVAR = "FVar";
    public static final String FPOST_SCRIPT_NAME = "FPostScriptName";
    public static final String FPLATFORM_NAME = "FPlatformName";
    public static final String FLANGUAGE = "FLanguage";
    public static final String FENCODING = "FEncoding";
    public static final String FSIZE = "FSize";
    public static final String FCOLOR = "FColor";
    public static final String FSEPARATION = "FSeparation";
    public static final String FSTRETCH = "FStretch";
    public static final String FBACKGROUND_COLOR = "FBackgroundColor";
    public static final String FUNDERLINING = "FUnderlining";
    public static final String FOVERLINE = "FOverline";
    public static final String FSTRIKE = "FStrike";
    public static final String FCHANGE_BAR = "FChangeBar";
    public static final String FPOSITION = "FPosition";
    public static final String FOUTLINE = "FOutline";
    public static final String FSHADOW = "FShadow";
    public static final String FPAIR_KERN = "FPairKern";
    public static final String FCASE = "FCase";
    public static final String FDX = "FDX";
    public static final String FDY = "FDY";
    public static final String FDW = "FDW";
    public static final String FTSUME = "FTsume";
    public static final String FLOCKED = "FLocked";

    /**
     * Table tags for catalogs and formats, column definitions, the header, body and footer
     * sections with their rows and cells, and direction and alignment. Header and footer values
     * are short forms (TblH, TblF, TblColumnH, TblColumnF) while the constant names spell them
     * out, so search by value when tracing a table.
     */
    public static final String TBL = "Tbl";
    public static final String TBLS = "Tbls";
    public static final String TBL_FORMAT = "TblFormat";
    public static final String TBL_TAG = "TblTag";
    /**
     * The value ends in a 1 that the constant name does not carry.
     */
    public static final String TBL_TITLE_PARAGRAPH = "TblTitlePgf1";
    public static final String TBL_COLUMN = "TblColumn";
    public static final String TBL_COLUMN_NUM = "TblColumnNum";
    public static final String TBL_CATALOG = "TblCatalog";
    public static final String TBL_COLUMN_HEADER = "TblColumnH";
    public static final String TBL_COLUMN_BODY = "TblColumnBody";
    public static final String TBL_COLUMN_FOOTER = "TblColumnF";
    public static final String TBL_ID = "TblID";
    public static final String TBL_TITLE_CONTENT = "TblTitleContent";
	public static final String TBL_HEADER = "TblH";
	public static final String ROW = "Row";
	public static final String CELL = "Cell";
	public static final String TBL_BODY = "TblBody";
	public static final String TBL_FOOTER = "TblF";
	public static final String TBL_DIR = "TblDir";
	public static final String TBL_ALIGNMENT = "TblAlignment";
	public static final String TL_DIRECTION = "TLDirection";

    /**
     * Variable formats catalog and the tags of a single variable use: its name, definition and
     * lock flag.
     */
    public static final String VARIABLE_FORMATS = "VariableFormats";
	public static final String VARIABLE_FORMAT = "VariableFormat";
	public static final String VARIABLE = "Variable";
	public static final String VARIABLE_NAME = "VariableName";
    public static final String VARIABLE_DEFINITION = "VariableDef"; 
	public static final String VARIABLE_LOCKED = "VariableLocked";

	/**
	 * The begin and end values of conditional text are not built from one stem: the closing tag is
	 * "Unconditional", not a name derived from "Conditional".
	 */
	public static final String CONDITIONAL_TEXT = "Conditional";
	public static final String IN_CONDITION = "InCondition";
	public static final String CONDITIONAL_TEXT_END = "Unconditional";

	/**
	 * Inline components form a begin/end pair, with the type statement in between.
	 */
	public static final String INLINE_COMPONENT = "InlineComponent";
    public static final String INLINE_COMPONENT_TYPE = "InlineComponentType";
    public static final String INLINE_COMPONENT_END = "InlineComponentEnd";
	
	/**
	 * Marker tags; the type is carried both as MType and as the named form MTypeName.
	 */
	public static final String MARKER = "Marker";
	public static final String MARKER_TYPE = "MType";
	public static final String MARKER_TYPE_NAME = "MTypeName";
    public static final String MARKER_TEXT = "MText";
    
    /**
     * Cross-reference tags: the reference itself with its source, lock and client details, its end
     * tag, and the catalog of formats with each format's definition.
     */
    public static final String XREF = "XRef";
	public static final String XREF_NAME = "XRefName";
	public static final String XREF_LAST_UPDATE = "XRefLastUpdate";
	public static final String XREF_LOCKED = "XRefLocked";
	public static final String XREF_SRC_TEXT = "XRefSrcText";
	public static final String XREF_SRC_IS_ELEM = "XRefSrcIsElem";
	public static final String XREF_SRC_FILE = "XRefSrcFile";
	public static final String XREF_SRC_ELEM_NON_UNIQUE_ID = "XRefSrcElemNonUniqueId";
	public static final String XREF_ALT_TEXT = "XRefAltText";
	public static final String XREF_API_CLIENT = "XRefApiClient";
	public static final String XREF_CLIENT_NAME = "XRefClientName";
	public static final String XREF_CLIENT_TYPE = "XRefClientType";
	public static final String XREF_END = "XRefEnd";
	public static final String XREF_FORMATS = "XRefFormats";
	public static final String XREF_FORMAT = "XRefFormat";
	public static final String XREF_DEFINITION = "XRefDef";

	/**
	 * Structured element tags: the begin statement with tag, namespace and attribute details, and
	 * the matching end statement.
	 */
	public static final String ELEMENT_BEGIN = "ElementBegin";
	public static final String ELEMENT_REFERENCED = "ElementReferenced";
	public static final String ELEMENT_TAG = "ETag";
	public static final String ELEMENT_COLLAPSED = "Collapsed";
	public static final String ELEMENT_SPECIAL_CASE = "SpecialCase";
	public static final String ELEMENT_NAMESPACE = "ENamespace";
	public static final String ELEMENT_NAMESPACE_PREFIX = "ENamespacePrefix";
	public static final String ELEMENT_NAMESPACE_PATH = "ENamespacePath";
	public static final String ELEMENT_BANNER_TEXT_PROCESSED = "BannerTextProcessed";
	public static final String ELEMENT_ATTRIBUTE_DISPLAY = "AttributeDisplay";
	public static final String ELEMENT_DIRECTION = "ElemDir";
	public static final String ELEMENT_ATTRIBUTES = "Attributes";
	public static final String ELEMENT_ATTRIBUTE = "Attribute";
	public static final String ELEMENT_ATTRIBUTE_NAME = "AttrName";
	public static final String ELEMENT_ATTRIBUTE_VALUE = "AttrValue";
	/**
	 * Shares the value "UserString" with TEXT_INSET_USER_STRING, so a lookup by value alone cannot
	 * tell an element's user string from a text inset's; only the enclosing statement separates
	 * them.
	 */
	public static final String ELEMENT_USER_STRING = "UserString";
	public static final String ELEMENT_END = "ElementEnd";

	/**
	 * Objects anchored in text: frames, tables and footnotes, plus the text rectangle ID they
	 * refer to.
	 */
	public static final String ANCHORED_FRAME = "AFrame";
    public static final String ANCHORED_TABLE = "ATbl";
    public static final String TEXT_RECT_ID = "TextRectID";
    public static final String ANCHORED_FOOTNOTE = "FNote";

    public static final String SPECIAL_HYPHENATION = "SpclHyphenation";

    public static final String CHAR = "Char";
    
    public static final String PAGE = "Page";
    public static final String PAGE_TYPE = "PageType";

    /**
     * Text inset tags: begin and end, source and update details, client data, and the flow,
     * plain-text and text-table import options.
     */
    public static final String TEXT_INSET = "TextInset";
	public static final String TEXT_INSET_END = "TextInsetEnd";
	public static final String TEXT_INSET_NAME = "TiName";
	public static final String TEXT_INSET_SRC_FILE = "TiSrcFile";
	public static final String TEXT_INSET_AUTO_UPDATE = "TiAutoUpdate";
	public static final String TEXT_INSET_LAST_UPDATE = "TiLastUpdate";
	public static final String TEXT_INSET_LOCKED = "TextInsetLocked";
	public static final String TEXT_INSET_IMPORT_HINT = "TiImportHint";
	public static final String TEXT_INSET_USER_STRING = "UserString";
	public static final String TEXT_INSET_API_CLIENT = "TiApiClient";
	public static final String TEXT_INSET_API_CLIENT_NAME = "TiClientName";
	public static final String TEXT_INSET_API_CLIENT_SOURCE = "TiClientSource";
	public static final String TEXT_INSET_API_CLIENT_TYPE = "TiClientType";
	public static final String TEXT_INSET_API_CLIENT_DATA = "TiClientData";
	public static final String TEXT_INSET_FLOW = "TiFlow";
	public static final String TEXT_INSET_FLOW_FORMATTING = "TiFormatting";
	public static final String TEXT_INSET_FLOW_MAIN_FLOW = "TiMainFlow";
	public static final String TEXT_INSET_FLOW_PAGE_SPACE = "TiPageSpace";
	public static final String TEXT_INSET_FLOW_NAME = "TiFlowName";
	public static final String TEXT_INSET_FLOW_FORMAT_REMOVE_OVERRIDES = "TiFormatRemoveOverrides";
	public static final String TEXT_INSET_FLOW_FORMAT_REMOVE_PAGE_BREAKS = "TiFormatRemovePageBreaks";
	public static final String TEXT_INSET_TEXT = "TiText";
	public static final String TEXT_INSET_TEXT_EOL_IS_EOP = "TiEOLisEOP";
	public static final String TEXT_INSET_TEXT_ENCODING = "TiTxtEncoding";
	public static final String TEXT_INSET_TABLE = "TiTextTable";
	public static final String TEXT_INSET_TABLE_TAG = "TiTblTag";
	public static final String TEXT_INSET_TABLE_IS_BY_ROW = "TiTblIsByRow";
	public static final String TEXT_INSET_TABLE_NUM_COLS = "TiTblNumCols";
	public static final String TEXT_INSET_TABLE_SEP = "TiTblSep";
	public static final String TEXT_INSET_TABLE_NUM_SEP = "TiTblNumSep";
	public static final String TEXT_INSET_TABLE_NUM_HDR_ROWS = "TiTblNumHdrRows";
	public static final String TEXT_INSET_TABLE_HEADERS_EMPTY = "TiTblHeadersEmpty";
	public static final String TEXT_INSET_TABLE_TEXT_ENCODING = "TiTblTxtEncoding";

	/**
	 * General tags shared by several constructs, such as IDs, text rectangles and frames.
	 */
	public static final String ID = "ID";
	public static final String TEXT_RECT = "TextRect";
	/**
	 * A quoted MIF string literal with nothing between the opening backquote and the closing
	 * quote; the style values in FontPropertiesAligner, such as `Bold', use the same quoting.
	 */
	public static final String EMPTY_VALUE = "`'";
	public static final String TEXT_LINE = "TextLine";
    public static final String AFRAMES = "AFrames";
    public static final String FRAME = "Frame";
    public static final String UNIQUE = "Unique";
}
