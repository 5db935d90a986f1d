/*
 * Drives a MIF parse and holds everything the parse gathers. It sets itself on the reader and
 * creates one sub-handler per major block, each with this handler as its caller. When a block
 * starts, it sets that sub-handler on the reader and replays the start event to it. The
 * sub-handler returns control when the block ends, and the forwarded end event lands here, where
 * results are copied into this class's collections. A flag tracks whether parsing is inside
 * "AFrames", so that frame text lines there are mapped by frame id. Callers run parse and then
 * read the getters.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker2.ConditionalTextMarkerHelper;
import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.PageType;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.Table;
import org.brarimex.filters3.framemaker2.elements.TableFormat;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.handlers.inheritance.DocumentInheritanceHandler;
import org.brarimex.filters3.framemaker2.handlers.textinset.TextInsetStateHandler;
import org.xml.sax.Attributes;

public class DocumentHandler
    extends AbstractDefaultHandler
{
    private EffectiveDataHolder _effectiveDataHolder;

    private DocumentInheritanceHandler _inheritanceHandler;

    private FontCatalogHandler _fontCatalogHandler;

    private ParagraphCatalogHandler _paragraphCatalogHandler;

    private TableCatalogHandler _tableCatalogHandler;

    private ParagraphHandler _paragraphHandler;

    private TablesHandler _tablesHandler;

    private PageHandler _pageHandler;

    private VariableFormatsHandler _variableFormatsHandler;

    private CrossReferenceFormatsHandler _crossReferenceFormatsHandler;

    /**
     * Stays an empty, immutable map until the end of "Tbls" replaces it with the tables handler's
     * map.
     */
    private Map<String, Table> _tables;

    private List<Paragraph> _paragraphs;

    /**
     * Null until the first "Page" ends. Each page end replaces this map with the page handler's
     * catalog instead of merging into it.
     */
    private Map<String, PageType> _textFramesLocations;

    /**
     * Maps each frame id found inside "AFrames" to that frame's text lines, in insertion order.
     */
    private Map<String, List<TextLine>> _aframesTextLines;

    /**
     * Holds the text lines of all pages, appended at each page end.
     */
    private List<TextLine> _pagesTextLines;

    /**
     * True only between the start and end of "AFrames"; while it is false, a "Frame" end records
     * nothing.
     */
    private boolean _inFrames;

    private FrameHandler _frameHandler;

    private Map<String, PageType> _textLinesLocations;

    private ConditionalTextMarkerHelper _conditionalTextMarkerHelper;

    /**
     * Holds the state of the effective document body. getTextInsetParagraphs reads from its text
     * inset handler.
     */
    class EffectiveDataHolder
    {
        /** Keeps track of text rectangle for the effective data set. */
        private String _currentTextRectId;

        /**
         * Hold data about text inset for the effective state of text insets in
         * the document body.
         */
        private TextInsetStateHandler _textInsetStateHandler;

        public EffectiveDataHolder()
        {
            _textInsetStateHandler = new TextInsetStateHandler();
        }

        /**
         * @return the currentTextRectId
         */
        public String getCurrentTextRectId()
        {
            return _currentTextRectId;
        }

        /**
         * @return the textInsetStateHandler
         */
        public TextInsetStateHandler getTextInsetStateHandler()
        {
            return _textInsetStateHandler;
        }

        /**
         * @param textRectId Text rect id to set.
         */
        public void setCurrentTextRectId( String textRectId )
        {
            _currentTextRectId = textRectId;
        }
    }

    public DocumentHandler( StructuredFileReader reader )
    {
        super( reader, null, null );

        // Registers this handler first, so the reader's first events come here before any
        // sub-handler has been set.
        reader.setContentHandler( this );

        _effectiveDataHolder = new EffectiveDataHolder();
        _fontCatalogHandler = new FontCatalogHandler( reader, this, this );
        _paragraphCatalogHandler = new ParagraphCatalogHandler( reader, this, this );
        _tableCatalogHandler = new TableCatalogHandler( reader, this, this );
        _paragraphHandler = new ParagraphHandler( reader, this, this );
        _tablesHandler = new TablesHandler( reader, this, this );
        _pageHandler = new PageHandler( reader, this, this );
        _variableFormatsHandler = new VariableFormatsHandler( reader, this, this );
        _crossReferenceFormatsHandler = new CrossReferenceFormatsHandler( reader, this, this );
        _frameHandler = new FrameHandler( reader, this, this );
        // Built from the maps that the catalog handlers hold at construction time, before any
        // parse runs.
        _inheritanceHandler = new DocumentInheritanceHandler( getParagraphCatalog(), getFontCatalog() );

        // Initialize collections
        _paragraphs = new ArrayList<Paragraph>();
        _tables = Collections.emptyMap();

        // Mapping AFrames information to the Pages
        _pagesTextLines = new ArrayList<TextLine>();
        _aframesTextLines = new LinkedHashMap<String, List<TextLine>>();

        // The frame locations map is still null at this point. setTextFramesLocations passes each
        // new map to the helper later.
        _conditionalTextMarkerHelper = new ConditionalTextMarkerHelper( getTextFramesLocations() );
    }

    private void addPagesTextLines( List<TextLine> textLines )
    {
        getPagesTextLines().addAll( textLines );
    }

    /**
     * Receives end events for elements read directly and also those forwarded by sub-handlers
     * through returnToCallerHandler. The forwarded events are how finished results get collected.
     */
    @Override
    public void endElement( String localName, long elementEndStreamPosition )
        throws MifParseException
    {
        switch( localName )
        {
        case "Para":
            Paragraph paragraph = getParagraphHandler().getParagraph();

            // Each finished paragraph first goes through the hidden conditional-text mapping and
            // is then appended, which keeps paragraphs in document order.
            mapHiddenConditionalTextParagraph( paragraph );
            getParagraphs().add( paragraph );
            break;
        case "Tbls":
            setTables( getTablesHandler().getTables() );
            break;
        case "Page":
            // The location maps are replaced for every page, while the page's text lines are
            // appended to the running list.
            setTextFramesLocations( getPageHandler().getFrameCatalog() );
            setTextLinesLocations( getPageHandler().getTextLineCatalog() );
            addPagesTextLines( getPageHandler().getTextLines() );
            break;
        case "Frame":
            // A "Frame" outside "AFrames" is still delegated to the frame handler, but its lines
            // are not recorded here.
            if( isInFrames( ) )
            {
                addAframesTextLines();
            }
            break;
        case "AFrames":
            setInFrames( false );
            break;
        }
    }

    public Map<String, List<TextLine>> getAframesTextLines()
    {
        return _aframesTextLines;
    }

    public Map<String, CrossReferenceFormat> getCrossReferenceFormats()
    {
        return getCrossReferenceFormatsHandler().getCrossReferenceFormats();
    }

    public Map<String, Font> getFontCatalog()
    {
        return getFontCatalogHandler().getFontCatalog();
    }

    public Map<String, List<Paragraph>> getHiddenMarkerParagraphs()
    {
        return getConditionalTextMarkerHelper().getHiddenMarkerParagraphs();
    }

    public DocumentInheritanceHandler getInheritanceHandler()
    {
        return _inheritanceHandler;
    }

    public List<TextLine> getPagesTextLines()
    {
        return _pagesTextLines;
    }

    public Map<String, ParagraphFormat> getParagraphCatalog()
    {
        return getParagraphCatalogHandler().getParagraphCatalog();
    }

    public List<Paragraph> getParagraphs()
    {
        return _paragraphs;
    }

    public Map<String, TableFormat> getTableCatalog()
    {
        return getTableCatalogHandler().getTableCatalog();
    }

    public Map<String, Table> getTables()
    {
        return _tables;
    }

    public Map<String, PageType> getTextFramesLocations()
    {
        return _textFramesLocations;
    }

    public List<Paragraph> getTextInsetParagraphs()
    {
        return getEffectiveDataHolder().getTextInsetStateHandler().getTextInsetParagraphs();
    }

    public Map<String, PageType> getTextLinesLocations()
    {
        return _textLinesLocations;
    }

    public Map<String, VariableFormat> getVariableFormats()
    {
        return getVariableFormatsHandler().getVariableFormats();
    }

    /**
     * Events go to whichever handler is current on the reader, so the getters are complete only
     * after this returns.
     */
    public void parse( InputStream input )
        throws IOException, MifParseException
    {
        getReader().parse( input );
    }

    /**
     * Each block case sets a sub-handler on the reader and replays the start event, so the
     * sub-handler also sees its own opening element. The catalog, tables and variable-format
     * handlers receive 0 in place of the real stream position.
     */
    @Override
    public void startElement( String localName, Attributes atts, long elementStartStreamPosition )
        throws MifParseException
    {
        StructuredFileReader reader;
        AbstractDefaultHandler handler;

        switch( localName )
        {
        case "PgfCatalog":
            handler = getParagraphCatalogHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, 0 );
            break;
        case "FontCatalog":
            handler = getFontCatalogHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, 0 );
            break;
        case "TblCatalog":
            handler = getTableCatalogHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, 0 );
            break;
        case "Tbls":
            handler = getTablesHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, 0 );
            break;
        case "Para":
            handler = getParagraphHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, elementStartStreamPosition );
            break;
        case "Page":
            handler = getPageHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, elementStartStreamPosition );
            break;
        case "VariableFormats":
            handler = getVariableFormatsHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, 0 );
            break;
        case "XRefFormats":
            handler = getCrossReferenceFormatsHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, elementStartStreamPosition );
            break;
        case "AFrames":
            // "AFrames" itself is not delegated; only the "Frame" elements inside it are handed to
            // the frame handler.
            setInFrames( true );
            break;
        case "Frame":
            handler = getFrameHandler();
            reader = getReader();

            reader.setContentHandler( handler );
            handler.startElement( localName, atts, elementStartStreamPosition );
            break;
        }
    }

    /**
     * Keyed by the frame handler's current frame id, so a repeated id replaces the earlier lines.
     */
    private void addAframesTextLines()
    {
        FrameHandler frameHandler = getFrameHandler();
        getAframesTextLines().put( frameHandler.getCurrentFrameId(), frameHandler.getTextLines() );
    }

    private ConditionalTextMarkerHelper getConditionalTextMarkerHelper()
    {
        return _conditionalTextMarkerHelper;
    }

    private CrossReferenceFormatsHandler getCrossReferenceFormatsHandler()
    {
        return _crossReferenceFormatsHandler;
    }

    EffectiveDataHolder getEffectiveDataHolder()
    {
        return _effectiveDataHolder;
    }

    private FontCatalogHandler getFontCatalogHandler()
    {
        return _fontCatalogHandler;
    }

    private FrameHandler getFrameHandler()
    {
        return _frameHandler;
    }

    private PageHandler getPageHandler()
    {
        return _pageHandler;
    }

    private ParagraphCatalogHandler getParagraphCatalogHandler()
    {
        return _paragraphCatalogHandler;
    }

    private ParagraphHandler getParagraphHandler()
    {
        return _paragraphHandler;
    }

    private TableCatalogHandler getTableCatalogHandler()
    {
        return _tableCatalogHandler;
    }

    private TablesHandler getTablesHandler()
    {
        return _tablesHandler;
    }

    private VariableFormatsHandler getVariableFormatsHandler()
    {
        return _variableFormatsHandler;
    }

    private boolean isInFrames( )
    {
        return _inFrames;
    }

    private void mapHiddenConditionalTextParagraph( Paragraph p )
    {
        getConditionalTextMarkerHelper().handleHiddenConditionalTextParagraph( p );
    }

    public Map<String, Integer> getPagesCountMap() {
        return getPageHandler().getPagesCount();
    }

    private void setInFrames( boolean inFrames )
    {
        _inFrames = inFrames;
    }

    private void setTables( Map<String, Table> tables )
    {
        _tables = tables;
    }

    /**
     * Also passes the new map to the conditional-text helper, which was created before any map
     * existed.
     */
    private void setTextFramesLocations( Map<String, PageType> textFramesLocations )
    {
        _textFramesLocations = textFramesLocations;

        getConditionalTextMarkerHelper().updateTextFrameLocation( _textFramesLocations );
    }

    private void setTextLinesLocations( Map<String, PageType> textLineCatalog )
    {
        _textLinesLocations = textLineCatalog;
    }
}
