package org.brarimex.filters3.extractor.json;

import com.eclipsesource.json.JsonHandler;
import com.eclipsesource.json.StringWriterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.json.filter.ExtractionRules;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.TagGenerator;

public class ExtractionHandler
    extends
        JsonHandler<Object, Object>
{
    // constants
    private static final String DATATYPE = "json";
    public static final String SINGLEQUOTETYPE = "";
    // reg exp stuff
    private static Pattern patternEOL =
            Pattern.compile( "" ); //$NON-NLS-1$
    private static Pattern patternIllegalChars =
            Pattern.compile( "" ); //$NON-NLS-1$
    private static Pattern patternInlineBreak =
            Pattern.compile( "", Pattern.CASE_INSENSITIVE ); //$NON-NLS-1$
    private static Pattern patternHTMLExternal =
            Pattern.compile( "</?(html|head|meta|body|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|col|colgroup)[^>]*?>", //$NON-NLS-1$
                             Pattern.CASE_INSENSITIVE );
    private static Pattern patternHTMLInternal =
            Pattern.compile( "</?(a|abbr|acronym|area|b|basefont|bdo|blink|br|cite|code|del|dfn|em|font|i|img|ins|kbd|keygen|label|map|mark|nobr|output|q|s|samp|small|span|strike|strong|sub|sup|time|tt|u|var|wbr)[^>]*?>", //$NON-NLS-1$
                             Pattern.CASE_INSENSITIVE );
    // internal stuff
    private static class Skeleton {
        public String s;

        public Skeleton(
                        String s )
        {
            this.s = s;
        }

        @Override
        public String toString()
        {
            return s;
        }
    }

    private static class Chunk {
        public String s;

        public Chunk(
                     String s )
        {
            this.s = s;
        }

        @Override
        public String toString()
        {
            return s;
        }
    }

    private static class ChunkList
        extends
            ArrayList<Object>
    {
        private static final long serialVersionUID = 1L;

        public int maxlen;
        public String datatype;
        public String extype;
        public String type = "x-unknown";
        public Map<String, String> customParaAttrs;
        // for tags:
        public String equivText;
        public String displayText;

        public ChunkList()
        {
        }

        public ChunkList(
                         List<Object> list )
        {
            super( list );
        }

        public ChunkList(
                         String s )
        {
            add( new Chunk( s ) );
        }

        public ChunkList(
                         String s,
                         String datatype,
                         String extype,
                         String type,
                         int maxlen,
                         Map<String, String> customParaAttrs )
        {
            add( new Chunk( s ) );
            this.datatype = datatype;
            this.extype = extype;
            this.type = type;
            this.maxlen = maxlen;
            this.customParaAttrs = customParaAttrs;
        }
    }

    // variables
    private boolean debug = false;
    private Stack<String> contextStack = new Stack<String>();
    private Stack<MutableInt> arrayStack = new Stack<MutableInt>();

    private ExtractorInput m_input = null;
    private PseudoDom m_output = null;
    private Extractor m_extractor = null;
    private TagGenerationContext m_tagGenerator = null;
    // Extraction rules instance:
    private ExtractionRules extractionRules = null;

    // CONSTRUCTORS

    public static final String getDatatype()
    {
        return DATATYPE;
    }

    public ExtractionHandler(
                             ExtractorInput p_input,
                             PseudoDom p_output,
                             Extractor p_extractor,
                             ExtractionRules p_rules )
    {
        m_input = p_input;
        m_output = p_output;
        m_extractor = p_extractor;
        m_tagGenerator = p_extractor.getTagGenerationContext();
        // assign parsing rules instance
        this.extractionRules = p_rules;
    }

    @Override
    public void startParsing()
    {
        // DO NOTHING
    }

    @Override
    public void endParsing()
    {
        // DO NOTHING
    }

    // JsonHandler INTERFACE METHODS

    // Raw text from the parser goes to the skeleton as is.
    @Override
    public void handleSkeleton(
                               String value )
    {
        m_output.addSkeleton( value );
    }

    @Override
    public void startNull() {}

    @Override
    public void endNull()
    {
        m_output.addSkeleton( "null" );
        if ( debug )
        {
            System.err.println( StringUtils.join( contextStack, "" ) + ": null" );
        }
    }

    @Override
    public void startBoolean() {}

    @Override
    public void endBoolean(
                           boolean value )
    {
        m_output.addSkeleton( String.valueOf( value ) );
        if ( debug )
        {
            System.err.println( StringUtils.join( contextStack, "" ) + ": " + value );
        }
    }

    // We hit a string. grab the string as text content chunk(s) and skeleton markers.
    @Override
    public void startString(
                            char quoteChar )
    {
        m_output.addSkeleton( String.valueOf( quoteChar ) );
    }

    @Override
    public void endString(
                          String string,
                          char quoteChar )
    {
        if ( debug )
        {
            System.err.println( StringUtils.join( contextStack, "" ) + ": " + string );
        }
        String context = StringUtils.join( contextStack, "" );
        convertSegment( string, context, quoteChar );
        m_output.addSkeleton( String.valueOf( quoteChar ) );
    } // endString

    @Override
    public void startNumber() {}

    @Override
    public void endNumber(
                          String string )
    {
        // We do not extract numbers as such:
        m_output.addSkeleton( string );
        if ( debug )
        {
            System.err.println( StringUtils.join( contextStack, "" ) + ": " + string );
        }
    }

    @Override
    public Object startArray()
    {
        contextStack.push( "/" );
        arrayStack.push( new MutableInt( 0 ) );
        return null;
    }

    @Override
    public void endArray(
                         Object array )
    {
        contextStack.pop();
        arrayStack.pop();
    }

    @Override
    public void startArrayValue(
                                Object array )
    {
        MutableInt arrayIndex = arrayStack.peek();
        contextStack.push( "[" + arrayIndex.intValue() + "]" );
        arrayIndex.increment();
    }

    @Override
    public void endArrayValue(
                              Object array )
    {
        contextStack.pop();
    }

    @Override
    public Object startObject()
    {
        contextStack.push( "/" );
        return null;
    }

    @Override
    public void endObject(
                          Object object )
    {
        contextStack.pop();
    }

    @Override
    public void startObjectName(
                                Object object )
    {}

    @Override
    public void endObjectName(
                              Object object,
                              String name )
    {
        m_output.addSkeleton( "\"" + StringWriterHelper.writeString( name, '"' ) + "\"" );
    }

    @Override
    public void startObjectValue(
                                 Object object,
                                 String name )
    {
        contextStack.push( name );
    }

    @Override
    public void endObjectValue(
                               Object object,
                               String name )
    {
        contextStack.pop();
    }

    // SPECIFIC METHODS

    // Only segments whose values match specified conditions are extractable
    private void convertSegment(
                                String string,
                                String context,
                                char quoteChar )
    {
        if ( extractionRules.isExtractAll() && ( !canExtractContext( context )
                || !canExtractValue( string ) )
                || ( !extractionRules.isExtractAll() && !canExtractContext( context )
                        && !canExtractValue( string ) ) )
        {
            addSkeleton( string, quoteChar );
            return;
        }
        // Otherwise: Continue with string conversion:
        ChunkList list = new ChunkList();
        // initial chunk is the entire string:
        list.add( new Chunk( string ) );
        // First break on newline tags if required:
        if ( extractionRules.isBreakOnNewline() )
        {
            breakOnNewline( list );
        }
        if ( debug )
        {
            System.err.println( "After newlines: " + list );
        }
        // Break up the text content into paragraphs and convert internal tags to placeholder tags.
        if ( extractionRules.isParseHTML() )
        {
            breakOnExternalHTMLTags( list );
            parseInternalHTMLTags( list );
        }
        // Now do the same for the regex paras: breaks on any regex if specified as a property:
        breakOnExternalTags( list );
        // convert any other internal tags:
        parseInternalTags( list );
        // this is where we should be able to check for control chars:
        removeIllegalCharacters( list );
        // remove any and all empty chunks and skeleton items before we output
        removeEmptyChunks( list );
        // Given a list with interspersed translatable text and internal tag elements
        // break it up by external tags and add it to the skeleton:
        outputParagraphs( list, context, quoteChar );
    }

    // STAGES:

    // Split the initial text chunk on newlines, which become skeleton items.
    //
    private void breakOnNewline(
                                ChunkList list )
    {
        // The list holds only the initial chunk at this point.
        Object obj = list.get( 0 );
        // only process items in the ChunkList that are Chunk objects
        if ( obj instanceof Chunk )
        {
            Chunk trans = (Chunk)obj;
            String text = trans.toString();
            int pos = 0;
            // find newlines if they match the pattern. keep finding em til all done.
            Matcher matcher = patternEOL.matcher( text );
            if ( matcher.find( pos ) )
            {
                // Set head to chunk up to the first newline we found.
                trans.s = text.substring( 0, matcher.start() );
                list.add( new Skeleton( matcher.group() ) ); // pull out newline skeleton
                // The next place to look starts just after the matched thing.
                pos = matcher.end();
                // Now loop through and find remaining newlines as skeleton and grab all chunks.
                while ( matcher.find( pos ) )
                {
                    // Get the head of the remaining text.
                    list.add( new Chunk( text.substring( pos, matcher.start() ) ) );
                    // Now add the newline into the chunk list.
                    list.add( new Skeleton( matcher.group() ) );
                    // next time around we should be looking at the next guy
                    pos = matcher.end();
                }
                // just tack on the remaining text if anything left on the tail
                if ( pos < text.length() )
                {
                    list.add( new Chunk( text.substring( pos ) ) );
                }
            }
        }
    } // end breakOnNewline

    // Split text chunks on the configured external tag pattern; the matched
    // tags become skeleton items.
    //
    private void breakOnExternalTags(
                                     ChunkList list )
    {
        if ( extractionRules.getExternalTagPattern() == null )
        {
            return;
        }
        for ( int i = 0; i < list.size(); i++ )
        { // list grows while looping, so size is read on each pass
            Object obj = list.get( i );
            // only process items in the ChunkList that are Chunk objects
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk)obj;
                String text = trans.toString();
                int pos = 0;
                // find tags if they match the pattern. keep finding em til all done.
                Matcher matcher = extractionRules.getExternalTagPattern().matcher( text );
                if ( matcher.find( pos ) )
                {
                    // Set head to chunk up to the first regex input tag we found.
                    trans.s = text.substring( 0, matcher.start() );
                    ++i;
                    list.add( i, new Skeleton( matcher.group() ) ); // pull out tag skeleton
                    // The next place to look starts just after the matched thing.
                    pos = matcher.end();
                    // Now loop through and find remaining tags as skeleton and grab all chunks.
                    while ( matcher.find( pos ) )
                    {
                        // Get the head of the remaining text.
                        ++i;
                        list.add( i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        // Now add the remaining tag into the chunk list.
                        ++i;
                        list.add( i, new Skeleton( matcher.group() ) );
                        // next time around we should be looking at the next guy
                        pos = matcher.end();
                    }
                    // just tack on the remaining text if anything left on the tail
                    if ( pos < text.length() )
                    {
                        ++i;
                        list.add( i, new Chunk( text.substring( pos ) ) );
                    }
                } // end if find
            }
        } // end for
    } // endBreakOnExternalTags

    // Split text chunks on block-level HTML tags; the matched tags become
    // skeleton items and so separate paragraphs.
    //
    private void breakOnExternalHTMLTags(
                                         ChunkList list )
    {
        for ( int i = 0; i < list.size(); i++ )
        { // list grows while looping, so size is read on each pass
            Object obj = list.get( i );
            // only process items in the ChunkList that are Chunk objects
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk)obj;
                String text = trans.toString();
                int pos = 0;
                // find tags if they match the pattern. keep finding em til all done.
                Matcher matcher = patternHTMLExternal.matcher( text );
                if ( matcher.find( pos ) )
                {
                    // Set head to chunk up to the first html tag we found.
                    trans.s = text.substring( 0, matcher.start() );
                    ++i;
                    list.add( i, new Skeleton( matcher.group() ) ); // pull out tag skeleton
                    // The next place to look starts just after the matched thing.
                    pos = matcher.end();
                    // Now loop through and find remaining html tags as skeleton and grab all chunks.
                    while ( matcher.find( pos ) )
                    {
                        // Get the head of the remaining text.
                        ++i;
                        list.add( i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        // Now add the remaining tag into the chunk list.
                        ++i;
                        list.add( i, new Skeleton( matcher.group() ) );
                        // next time around we should be looking at the next guy
                        pos = matcher.end();
                    }
                    // just tack on the remaining text if anything left on the tail
                    if ( pos < text.length() )
                    {
                        ++i;
                        list.add( i, new Chunk( text.substring( pos ) ) );
                    }
                } // end if find
            }
        } // end for
    } // endBreakOnExternalHTMLTags

    // Given a list of text chunks and other items interspersed,
    // examine each item and find internal HTML tags and break them up
    // into translatable and HTML tag elements
    //
    // NOTE: if we had any sub-ChunkList elements we would have to descend into them and break those up.
    //
    private void parseInternalHTMLTags(
                                       ChunkList list )
    {
        for ( int i = 0; i < list.size(); i++ )
        { // list grows while looping, so size is read on each pass
            Object obj = list.get( i );
            // only process items in the ChunkList that are Chunk objects
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk)obj;
                String text = trans.toString();
                int pos = 0;
                // find tags if they match the pattern. keep finding em til all done.
                Matcher matcher = patternHTMLInternal.matcher( text );
                if ( matcher.find( pos ) )
                {
                    ChunkList tag = new ChunkList( matcher.group() );
                    tag.displayText = null;
                    tag.equivText = null;
                    guessHTMLTagProperties( tag, matcher.group(), matcher.group( 1 ) );
                    // chunk up to here:
                    trans.s = text.substring( 0, matcher.start() );
                    ++i;
                    list.add( i, tag ); // pull out entire html tag.
                    // The next place to look starts just after the matched thing.
                    pos = matcher.end();
                    // Now loop through and find remaining html tags and grab all chunks.
                    while ( matcher.find( pos ) )
                    {
                        // New tag based on remaining text:
                        tag = new ChunkList( matcher.group() );
                        tag.displayText = null;
                        tag.equivText = null;
                        guessHTMLTagProperties( tag, matcher.group(), matcher.group( 1 ) );
                        // Get the head of the remaining text.
                        ++i;
                        list.add( i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        // Now add the remaining tag into the chunk list.
                        ++i;
                        list.add( i, tag );
                        // next time around we should be looking at the next guy after the tag
                        pos = matcher.end();
                    }
                    // just tack on the remaining text if anything left on the tail
                    if ( pos < text.length() )
                    {
                        ++i;
                        list.add( i, new Chunk( text.substring( pos ) ) );
                    }
                } // end if find
            }
        } // end for
    } // endparseInternalHTMLTags

    // Given a list of text chunks and other items interspersed,
    // examine each item and find internal tags and break them up
    // into translatable and tag elements
    //
    // NOTE: if we had any sub-ChunkList elements we would have to descend into them and break those up.
    //
    private void parseInternalTags(
                                   ChunkList list )
    {
        if ( extractionRules.getInternalTagPattern() == null )
        {
            return;
        }
        for ( int i = 0; i < list.size(); i++ )
        { // list grows while looping, so size is read on each pass
            Object obj = list.get( i );
            // only process items in the ChunkList that are Chunk objects
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk)obj;
                String text = trans.toString();
                int pos = 0;
                // find tags if they match the pattern. keep finding em til all done.
                Matcher matcher = extractionRules.getInternalTagPattern().matcher( text );
                if ( matcher.find( pos ) )
                {
                    ChunkList tag = new ChunkList( matcher.group() );
                    tag.displayText = null;
                    tag.equivText = null;
                    guessTagProperties( tag, matcher.group() );
                    // chunk up to here:
                    trans.s = text.substring( 0, matcher.start() );
                    ++i;
                    list.add( i, tag ); // pull out entire tag.
                    // The next place to look starts just after the matched thing.
                    pos = matcher.end();
                    // Now loop through and find remaining tags and grab all chunks.
                    while ( matcher.find( pos ) )
                    {
                        // New tag based on remaining text:
                        tag = new ChunkList( matcher.group() );
                        tag.displayText = null;
                        tag.equivText = null;
                        guessTagProperties( tag, matcher.group() );
                        // Get the head of the remaining text.
                        ++i;
                        list.add( i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        // Now add the remaining tag into the chunk list.
                        ++i;
                        list.add( i, tag );
                        // next time around we should be looking at the next guy after the tag
                        pos = matcher.end();
                    }
                    // just tack on the remaining text if anything left on the tail
                    if ( pos < text.length() )
                    {
                        ++i;
                        list.add( i, new Chunk( text.substring( pos ) ) );
                    }
                } // end if find
            }
        } // end for
    } // endparseInternalTags

    // This method goes through all chunks and turns control characters
    // into placeholder tags
    //
    private void removeIllegalCharacters(
                                         ChunkList list )
    {
        for ( int i = 0; i < list.size(); i++ )
        { // list grows while looping, so size is read on each pass
            Object obj = list.get( i );
            // only process items in the ChunkList that are Chunk objects
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk)obj;
                String text = trans.toString();
                int pos = 0;
                // find illegal characters if they match the pattern. keep finding em til all done.
                Matcher matcher = patternIllegalChars.matcher( text );
                if ( matcher.find( pos ) )
                {
                    // New tag based on text that matched our pattern for this guy
                    ChunkList tag = new ChunkList( escapeInvalidChars( matcher.group() ) );
                    tag.type = "control";
                    tag.displayText = "CONTROL CHARACTER";
                    tag.equivText = " ";
                    // chunk up to here:
                    trans.s = text.substring( 0, matcher.start() );
                    ++i;
                    list.add( i, tag ); // pull out the control character tag.
                    // The next place to look starts just after the matched thing.
                    pos = matcher.end();
                    // Now loop through and find remaining control characters and grab all chunks.
                    while ( matcher.find( pos ) )
                    {
                        // New tag based on remaining text:
                        tag = new ChunkList( escapeInvalidChars( matcher.group() ) );
                        tag.type = "control";
                        tag.displayText = "CONTROL CHARACTER";
                        tag.equivText = " ";
                        // Get the head of the remaining text.
                        ++i;
                        list.add( i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        // Now add the remaining tag into the chunk list.
                        ++i;
                        list.add( i, tag );
                        // next time around we should be looking at the next guy after the tag
                        pos = matcher.end();
                    }
                    // just tack on the remaining text if anything left on the tail
                    if ( pos < text.length() )
                    {
                        ++i;
                        list.add( i, new Chunk( text.substring( pos ) ) );
                    }
                } // end if find
            }
        } // end for
    }

    private void removeEmptyChunks(
                                   ChunkList list )
    {
        for ( int i = list.size() - 1; i >= 0; i-- )
        {
            Object obj = list.get( i );
            if ( obj instanceof Skeleton )
            {
                Skeleton skel = (Skeleton)obj;
                if ( StringUtils.isEmpty( skel.toString() ) )
                {
                    list.remove( obj );
                }
            }
            else if ( obj instanceof Chunk )
            {
                Chunk chunk = (Chunk)obj;
                if ( StringUtils.isEmpty( chunk.toString() ) )
                {
                    list.remove( obj );
                }
            }
        }
    }

    // Walk the list and write skeleton items to the skeleton and translatable
    // text (with its inline tags) to translatable paragraphs. Paragraphs that
    // the extraction support rejects go to the skeleton as well.
    private void outputParagraphs(
                                  ChunkList list,
                                  String context,
                                  char quoteChar )
    {
        if ( debug )
        {
            System.err.println( "\nOutputting " + list );
        }
        ChunkList skelBefore = new ChunkList();
        ChunkList skelAfter = new ChunkList();
        list = extractSurroundingSkeleton( list, skelBefore, skelAfter );
        if ( debug )
        {
            System.err.println( "skelBefore=" + skelBefore );
            System.err.println( " skelAfter=" + skelAfter );
            System.err.println( "  list new=" + list );
        }
        // output the leading skeleton first
        int max = skelBefore.size();
        for ( int i = 0; i < max; ++i )
        {
            Object obj = skelBefore.get( i );
            if ( obj instanceof Skeleton )
            {
                addSkeleton( ( (Skeleton)obj ).toString(), quoteChar );
            }
            else if ( obj instanceof ChunkList )
            {
                System.err.println( "Subtext in skeletal tag not handled." );
            }
        }
        boolean inPara = false;
        boolean extract = false;
        ChunkList temp = new ChunkList();
        int max1 = list.size();
        for ( int i = 0; i < max1; ++i )
        {
            Object obj = list.get( i );
            if ( obj instanceof Skeleton )
            {
                // in case there is unflushed translatable stuff
                // output that first.
                flushTranslatable( temp, context, quoteChar );
                addSkeleton( ( (Skeleton)obj ).toString(), quoteChar );
                inPara = false;
                extract = false;
            }
            else if ( obj instanceof Chunk )
            {
                if ( !inPara )
                {
                    // if we're not doing a para then see what the para text says.
                    String paraText = getParagraphText( list, i );
                    extract = m_extractor.getExtractionSupport().isExtractable( paraText );
                    inPara = true;
                }
                if ( !extract )
                {
                    // if you're not extracting flush what you have and output this guy too
                    flushTranslatable( temp, context, quoteChar );
                    addSkeleton( ( (Chunk)obj ).toString(), quoteChar );
                }
                else
                {
                    temp.add( obj );
                }
            }
            else if ( obj instanceof ChunkList )
            {
                ChunkList tag = (ChunkList)obj;
                if ( !inPara )
                {
                    String paraText = getParagraphText( list, i );
                    extract = m_extractor.getExtractionSupport().isExtractable( paraText );
                    inPara = true;
                }
                if ( !extract )
                {
                    flushTranslatable( temp, context, quoteChar );
                    // spit out the contents if there are any (hmmm, this should be a function)
                    int maxj = tag.size();
                    for ( int j = 0; j < maxj; ++j )
                    {
                        Object tagObj = tag.get( j );
                        if ( tagObj instanceof Chunk )
                        {
                            String tagText = ( (Chunk)tagObj ).toString();
                            addSkeleton( tagText, quoteChar );
                        }
                        else if ( tagObj instanceof ChunkList )
                        {
                            System.err.println( "Subtext in skeletal tag not handled." );
                        }
                    }
                }
                else
                {
                    temp.add( tag );
                }
            }
            else
            {
                throw new RuntimeException( "Unexpected object in list: " + obj );
            } // endif
        } // end for
        // output anything currently in translatable list
        flushTranslatable( temp, context, quoteChar );
        // dump skeletal after stuff
        int max2 = skelAfter.size();
        for ( int i = 0; i < max2; ++i )
        {
            Object obj = skelAfter.get( i );
            if ( obj instanceof Skeleton )
            {
                addSkeleton( ( (Skeleton)obj ).toString(), quoteChar );
            }
            else if ( obj instanceof ChunkList )
            {
                System.err.println( "Subtext in skeletal tag not handled." );
            }
        }
    }

    // Move the leading and trailing skeleton items into skelBefore and skelAfter
    // and return the list of what is left between them.
    private ChunkList extractSurroundingSkeleton(
                                                 ChunkList list,
                                                 ChunkList skelBefore,
                                                 ChunkList skelAfter )
    {
        if ( list.isEmpty() )
        {
            return list;
        }
        int start = 0;
        int end = list.size() - 1;
        Object obj = list.get( start );
        // keep looking for non-Skeleton type until we find it or run out of items to look at.
        while ( obj instanceof Skeleton && start <= end )
        {
            skelBefore.add( obj );
            obj = ( ++start <= end ) ? list.get( start ) : null;
        }
        obj = list.get( end );
        while ( obj instanceof Skeleton && end > start )
        {
            skelAfter.add( 0, obj );
            obj = list.get( --end );
        }
        ChunkList newList = new ChunkList( list.subList( start, end + 1 ) );
        return newList;
    } // end extractSurroundingSkeleton

    // Find the unbroken sequence of text starting at the current chunk.
    // We will use this to decide whether the current paragraph is extractable or not.
    private String getParagraphText(
                                    ChunkList list,
                                    int index )
    {
        StringBuffer result = new StringBuffer();
        // glue all chunks together, skipping tags, until we hit a skeleton item
        while ( index < list.size() )
        {
            Object obj = list.get( index++ );
            if ( obj instanceof Chunk )
            {
                result.append( ( (Chunk)obj ).toString() );
                continue;
            }
            else if ( obj instanceof ChunkList )
            {
                continue;
            }
            else if ( obj instanceof Skeleton )
            {
                break;
            }
        }
        return result.toString();
    }

    // Only break tags we know we wanna break.
    private void guessTagProperties(
                                    ChunkList tag,
                                    String text )
    {
        if ( patternInlineBreak.matcher( text ).matches() )
        {
            tag.equivText = " ";
            tag.type = "";
            tag.displayText = "";
        }
    }

    // Set the placeholder type of an inline HTML tag from its tag name.
    //
    private void guessHTMLTagProperties(
                                        ChunkList tag,
                                        String text,
                                        String tagName )
    {
        if ( "".equalsIgnoreCase( tagName ) )
        {
            tag.type = "link";
        }
        else if ( "".equalsIgnoreCase( tagName ) ||
                "strong".equalsIgnoreCase( tagName ) )
        {
            tag.type = "bold";
        }
        else if ( "".equalsIgnoreCase( tagName ) ||
                "".equalsIgnoreCase( tagName ) )
        {
            tag.type = "italic";
        }
        else if ( "".equalsIgnoreCase( tagName ) )
        {
            tag.type = "underlined";
        }
        else if ( "sub".equalsIgnoreCase( tagName ) )
        {
            tag.type = "x-sub";
        }
        else if ( "".equalsIgnoreCase( tagName ) )
        {
            tag.type = "x-sub";
        }
        else
        {
            tag.type = "x-unknown";
        }
    }

    // Send the contents of the chunk list out as translatable text and
    // clear the list after we spit it out.
    //
    private void flushTranslatable(
                                   ChunkList content,
                                   String context,
                                   char quoteChar )
    {
        // if the list has nothing in it then do nothing.
        if ( content.isEmpty() )
        {
            return;
        }
        int max = content.size();
        for ( int i = 0; i < max; ++i )
        {
            Object obj = content.get( i );
            if ( obj instanceof Chunk )
            {
                m_output.addTranslatable( ( (Chunk)obj ).toString() );
            }
            else if ( obj instanceof ChunkList )
            {
                // Only the first element of the tag is written out.
                ChunkList tag = (ChunkList)obj;
                TagGenerator tg = m_tagGenerator.getPlaceholderTag( tag.type );
                tg.setEquivText( tag.equivText );
                // an empty display text is passed as null
                tg.setDisplayText( StringUtils.defaultIfEmpty( tag.displayText,
                                                               null ) );
                m_output.addTranslatable( tg.getStart() );
                m_output.addTranslatable( tag.get( 0 ).toString() );
                m_output.addTranslatable( tg.getEnd() );
            }
            else
            {
                throw new RuntimeException( "Unexpected object in para list." );
            }
        } // end for
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put( "json-context", context );
        m_output.setTranslatableAttrs( attributes );
        // single-quoted strings get their own type
        m_output.setTranslatableAttrs( DATATYPE, ( quoteChar == '\'' ) ? SINGLEQUOTETYPE : null, "text" );
        // clear the list for the next batch
        content.clear();
    }

    // Replace control characters (other than tab, newline and carriage
    // return) by their escaped form.
    //
    private String escapeInvalidChars(
                                      String str )
    {
        StringBuffer result = new StringBuffer();
        int max = str.length();
        for ( int i = 0; i < max; ++i )
        {
            char ch = str.charAt( i );
            switch ( ch )
            {
            case 0:
                result.append( "" );
                break;
            case 1:
                result.append( "" );
                break;
            case 2:
                result.append( "" );
                break;
            case 3:
                result.append( "" );
                break;
            case 4:
                result.append( "" );
                break;
            case 5:
                result.append( "" );
                break;
            case 6:
                result.append( "" );
                break;
            case 7:
                result.append( "" );
                break;
            case 8:
                result.append( "" );
                break;
            // (TAB and NEWLINE are left as they are)
            case 11:
                result.append( "" );
                break;
            case 12:
                result.append( "" );
                break;
            // (CR is left as it is)
            case 14:
                result.append( "" );
                break;
            case 15:
                result.append( "" );
                break;
            case 16:
                result.append( "" );
                break;
            case 17:
                result.append( "" );
                break;
            case 18:
                result.append( "" );
                break;
            case 19:
                result.append( "" );
                break;
            case 20:
                result.append( "" );
                break;
            case 21:
                result.append( "" );
                break;
            case 22:
                result.append( "" );
                break;
            case 23:
                result.append( "" );
                break;
            case 24:
                result.append( "" );
                break;
            case 25:
                result.append( "" );
                break;
            case 26:
                result.append( "" );
                break;
            case 27:
                result.append( "" );
                break;
            case 28:
                result.append( "" );
                break;
            case 29:
                result.append( "" );
                break;
            case 30:
                result.append( "" );
                break;
            case 31:
                result.append( "" );
                break;
            // we begin to get legal characters
            default:
                result.append( ch );
                break;
            }
        }
        return result.toString();
    }

    // Write the text to the skeleton as it would appear inside the quoted string.
    private void addSkeleton(
                             String value,
                             char quoteChar )
    {
        m_output.addSkeleton( StringWriterHelper.writeString( value,
                                                              quoteChar ) );
    }

    // Tell whether values in current evaluated context can be extracted:
    private boolean canExtractContext(
                                      String context )
    {
        if ( extractionRules.isExtractAll() )
        {
            List<Pattern> negativeContexts = extractionRules.getNegativeContexts();
            if ( CollectionUtils.isNotEmpty( negativeContexts ) )
            {
                int max = negativeContexts.size();
                for ( int i = 0; i < max; ++i )
                {
                    Pattern contextPattern = negativeContexts.get( i );
                    if ( contextPattern.matcher( context ).matches() )
                    {
                        // Don't extract:
                        return false;
                    }
                }
            }
            // If code reaches here, then no negative context was found for our context
            return true;
        }
        // Otherwise only contexts matching a positive pattern are extracted:
        List<Pattern> positiveContexts = extractionRules.getPositiveContexts();
        if ( CollectionUtils.isNotEmpty( positiveContexts ) )
        {
            int max = positiveContexts.size();
            for ( int i = 0; i < max; ++i )
            {
                Pattern contextPattern = positiveContexts.get( i );
                if ( contextPattern.matcher( context ).matches() )
                {
                    // Do extract:
                    return true;
                }
            }
        }
        // Don't extract:
        return false;
    }

    // Returns true if current value can be extracted:
    private boolean canExtractValue(
                                    String value )
    {
        if ( extractionRules.isExtractAll() )
        {
            List<Pattern> negativeValues = extractionRules.getNegativeValues();
            if ( CollectionUtils.isNotEmpty( negativeValues ) )
            {
                int max = negativeValues.size();
                for ( int i = 0; i < max; ++i )
                {
                    Pattern valuePattern = negativeValues.get( i );
                    if ( valuePattern.matcher( value ).matches() )
                    {
                        // Don't extract:
                        return false;
                    }
                }
            }
            // If code reaches here, then no negative value matched our value
            return true;
        }
        // Otherwise only values matching a positive pattern are extracted:
        List<Pattern> positiveValues = extractionRules.getPositiveValues();
        if ( CollectionUtils.isNotEmpty( positiveValues ) )
        {
            int max = positiveValues.size();
            for ( int i = 0; i < max; ++i )
            {
                Pattern valuePattern = positiveValues.get( i );
                if ( valuePattern.matcher( value ).matches() )
                {
                    // Do extract:
                    return true;
                }
            }
        }
        // Don't extract:
        return false;
    }
}
