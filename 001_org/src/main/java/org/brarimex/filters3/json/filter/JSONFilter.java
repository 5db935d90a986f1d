package org.brarimex.filters3.json.filter;

import com.eclipsesource.json.JsonHandler;
import com.eclipsesource.json.JsonParser;
import com.eclipsesource.json.StringWriterHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

public class JSONFilter extends JsonHandler<Object, Object> {

	private static class Skeleton {

		public String s;

		// --------------------------------------------------------------
		// Methods

		public Skeleton(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}

	}

	//--------------------------------------------------------------
	// Local classes
	private static class Chunk {

		public String s;

		// --------------------------------------------------------------
		// Methods

		public Chunk(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}

	}

	private static class ChunkList extends ArrayList<Object> {

		private static final long serialVersionUID = 1L;

		public int maxlen;

		public String datatype;
		public String extype;
		public String type = "x-unknown";
		public Map<String,String> customParaAttrs;
		public String equivText;
		public String displayText;
		
		// --------------------------------------------------------------
		// Methods

		public ChunkList() {
			super();
		}
		
		public ChunkList(List<Object> list) {
			super(list);
		}

		public ChunkList(String s) {
			super();
			this.add(new Chunk(s));
		}

		public ChunkList(String s, 
			String datatype, 
			String extype, 
			String type, 
			int maxlen, 
			Map<String,String> customParaAttrs)
		{
			super();
			this.add(new Chunk(s));
			this.datatype = datatype;
			this.extype = extype;
			this.type = type;
			this.maxlen = maxlen;
			this.customParaAttrs = customParaAttrs;
		}

	}

	// --------------------------------------------------------------
	// Members
	private static final String DATATYPE = "json";

	public static final String CONFIG_TARGET_ENCODING = "filters.json.targetencoding";

	public static final String SINGLEQUOTETYPE = "";

	private static Pattern patternEOL = Pattern.compile("");
	private static Pattern patternIllegalChars = Pattern.compile("");
	private static Pattern patternInlineBreak = Pattern.compile("",
			Pattern.CASE_INSENSITIVE);
	private static Pattern patternHTMLExternal = Pattern
			.compile(
					"</?(html|head|meta|body|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|col|colgroup)[^>]*?>",
					Pattern.CASE_INSENSITIVE);
	private static Pattern patternHTMLInternal = Pattern
			.compile(
					"</?(a|abbr|acronym|area|b|basefont|bdo|blink|br|cite|code|del|dfn|em|font|i|img|ins|kbd|keygen|label|map|mark|nobr|output|q|s|samp|small|span|strike|strong|sub|sup|time|tt|u|var|wbr)[^>]*?>",
					Pattern.CASE_INSENSITIVE);

	// Debug
	private boolean debug = false;

	private XliffNotificationListener listener;
	private Configuration config;
	private Locale sourceLocale;
	private Locale targetLocale;
	private int paragraphsPerPage;
	private String targetEncoding;

	private StringBuffer skeleton = new StringBuffer();
	private String content;
	
	private Stack<String> contextStack = new Stack<String>();
	private Stack<MutableInt> arrayStack = new Stack<MutableInt>();
	private DefaultXliffBuilder builder;
	private ExtractionSupport extractionSupport;
	private ExtractionRules extractionRules = new ExtractionRules();

	//--------------------------------------------------------------
	// Methods
	public static final String getDatatype() {
		return DATATYPE;
	}

	public void setConfiguration(Configuration config) {
		this.config = config;

		extractionRules.setConfiguration(config);

		if (config == null) {
			return;
		}

		// Get target encoding override if available
		String temp = config.getString(CONFIG_TARGET_ENCODING, null);
		if (StringUtils.isNotBlank(temp)) {
			String javaEncoding = CodesetMapper.getJavaEncoding(temp);

			if (javaEncoding == null) {
				throw new RuntimeException("Unknown IANA encoding " + temp);
			}
			targetEncoding = javaEncoding;
		}
	}

	/**
	 * Converts the given file and disposes of the resulting document.
	 * 
	 * @param filename
	 */
	public void convert(String filename) {
		XliffDocument doc = convertDocument(filename, new File(filename + ""));
		doc.dispose();
	}

	/**
	 * Converts the given document.
	 * 
	 * @param fileName
	 *            The input file name.
	 * @param targetFile
	 *            The file the XLIFF document is saved to.
	 * 
	 * @return The document.
	 */
	public XliffDocument convertDocument(String fileName, File targetFile) {
		builder = new DefaultXliffBuilder(sourceLocale, fileName, getDatatype());
		builder.setParagraphsPerPage(paragraphsPerPage);
		builder.setCanAddFormatting(false);
		builder.addFiltersVersion("1");

		if (targetLocale != null) {
			builder.setTargetLocale(targetLocale);
		}

		try {

			// Detect the encoding
			String encoding = new CharsetPrinter().guessEncoding(new File(
					fileName));
			builder.setTargetEncoding(StringUtils.defaultIfBlank(
					targetEncoding, encoding));

			// Convert the input file
			convertFile(fileName, encoding);

		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}

		builder.save(targetFile);
		return builder.getXliffDocument();
	}

	private void convertFile(String fileName, String encoding)
			throws IOException {

		this.extractionSupport = new ExtractionSupportFactory()
				.getExtractionSupport(this.sourceLocale, null, config);

		// Load the file to memory in its native encoding
		content = FileUtils.readFileToString(new File(fileName), encoding);
		if (StringUtils.isBlank(content)) {
			return; // Nothing to convert
		}

		if (content.startsWith("")) {
			content = content.substring(1);
		}
		
		try {
			new JsonParser(this).parse(content);
		} finally {
			content = null;
		}
	}


/////////////////////////////////////////////////////
//
//	JsonHandler
//
/////////////////////////////////////////////////////

	//start json execution
	@Override
	public void startParsing() {
		skeleton = new StringBuffer();
	}
	
	//end json execution
	@Override
	public void endParsing() {
		builder.addSkeleton(skeleton.toString());
		skeleton = null;
	}

	//process white space text
	@Override
	public void handleSkeleton(String text) {
		skeleton.append(text);
	}

	@Override
	public void startNull() {
	}

	@Override
	public void endNull() {
		skeleton.append("null");
		if (debug) System.err.println(StringUtils.join(contextStack, "") + ": null"); 
	}

	@Override
	public void startBoolean() {
	}

	@Override
	public void endBoolean(boolean value) {
		skeleton.append(String.valueOf(value));
		if (debug) System.err.println(StringUtils.join(contextStack, "") + ": " + value); 
	}

	@Override
	public void startString(char quote) {
		skeleton.append(quote);
	}

	@Override
	public void endString(String string, char quote) {
		if (debug) System.err.println(StringUtils.join(contextStack, "") + ": " + string); 
		String context = StringUtils.join(contextStack, "");
		convertSegment(string, context, quote);
		skeleton.append(quote);
	}

	@Override
	public void startNumber() {
	}

	@Override
	public void endNumber(String string) {
		// Copy it to the skeleton
		skeleton.append(string);
		if (debug) System.err.println(StringUtils.join(contextStack, "") + ": " + string); 
	}

	@Override
	public Object startArray() {
		contextStack.push("/");
		arrayStack.push(new MutableInt(0));
		return null;
	}

	@Override
	public void endArray(Object array) {
		contextStack.pop();
		arrayStack.pop();
	}

	@Override
	public void startArrayValue(Object array) {
		MutableInt arrayIndex = arrayStack.peek();
		contextStack.push("[" +  arrayIndex.intValue() + "]");
		arrayIndex.increment();
	}

	@Override
	public void endArrayValue(Object array) {
		contextStack.pop();
	}

	@Override
	public Object startObject() {
		contextStack.push("/");
		return null;
	}

	@Override
	public void endObject(Object object) {
		contextStack.pop();
	}

	@Override
	public void startObjectName(Object object) {
	}

	@Override
	public void endObjectName(Object object, String name) {
		skeleton.append("\"" + StringWriterHelper.writeString(name, '"') + "\"");
	}

	@Override
	public void startObjectValue(Object object, String name) {
		contextStack.push(name);
	}

	@Override
	public void endObjectValue(Object object, String name) {
		contextStack.pop();
	}



	/**
	 * Main conversion method for a regular segment
	 * @param text
	 * @param context
	 * @param quote
	 */
	private void convertSegment(String text,
			String context, char quote) {
					
		// Determine if we have anything to extract before making a breakdown	
		if(this.extractionRules.isExtractAll() && (!canExtractContext(context) || !canExtractValue(text))
			|| !this.extractionRules.isExtractAll() && !canExtractContext(context) && !canExtractValue(text)) {
			addSkeleton(text, quote);
			return;
		}
		
		ChunkList list = new ChunkList();
		list.add(new Chunk(text));
		if( this.extractionRules.isBreakOnNewline() ) {
			breakOnNewline(list);
		}
		if ( debug ) System.err.println("After newlines: "+list);
		
		if ( this.extractionRules.isParseHTML() ) {
			breakOnExternalHTMLTags(list);
			parseInternalHTMLTags(list);
		}
		breakOnExternalTags(list);
		parseInternalTags(list);
		removeIllegalCharacters(list);
		
		removeEmptyChunks(list);
		
		outputParagraphs(list, context, quote);
	}

	/**
	 * Break a list of chunks on new lines
	 */
	private void breakOnNewline (ChunkList list) {
		Object obj = list.get(0);
		if ( !(obj instanceof Chunk) ) return;

		Chunk trans = (Chunk)obj;
		String text = trans.toString();
		int pos=0;
		Matcher matcher = patternEOL.matcher(text);
		
        if (matcher.find(pos)) {
        	//only get here once
       	    trans.s = text.substring(0, matcher.start());
       	    list.add(new Skeleton(matcher.group()));
     	    
            for (pos = matcher.end(); matcher.find(pos); pos = matcher.end()) {
                //get the next chunk of text from this segment and add to trans list
        		list.add(new Chunk(text.substring(pos, matcher.start())));

        		//append the new line to the list
        	    list.add(new Skeleton(matcher.group()));
            }
      
            //check to see if there is anything left over
            if (pos< text.length()) {
        		list.add(new Chunk(text.substring(pos)));
            }
        } 
	}
	
	/**
	 * Apply all the external rules to the given list.
	 * @param list
	 */
	private void breakOnExternalTags(ChunkList list) {
		if ( this.extractionRules.getExternalTagPattern()==null ) {
			return;
		}
		
		for (int i=0; i<list.size(); i++) {

			//only process ext elements of this list
			// if any have been added or removed, we have to adjust the
			// position accordingly
			if ( !(list.get(i) instanceof Chunk) ) continue;
			
			Chunk trans = (Chunk)list.get(i);
			String text = trans.toString();
			int pos=0;
			 
			Matcher matcher = this.extractionRules.getExternalTagPattern().matcher(text);
			if (matcher.find(pos)) {
	       	    trans.s = text.substring(0, matcher.start());
	       	    list.add(++i, new Skeleton(matcher.group()));
	     	    
	            for (pos = matcher.end(); matcher.find(pos); pos = matcher.end()) {
	                //get the next chunk of text from this segment and add to trans list
	        		list.add(++i, new Chunk(text.substring(pos, matcher.start())));
	        		list.add(++i, new Skeleton(matcher.group()));
	            }
	      
	            //check to see if there is anything left over
	            if (pos< text.length()) {
	        		list.add(++i, new Chunk(text.substring(pos)));
	            }
	        } 
			
		}
	}

	/**
	 * Separate the external HTML tags from a list of chunks.
	 */
	private void breakOnExternalHTMLTags (ChunkList list) {
		
		for (int i=0; i<list.size(); i++) {
			
			//only process ext elements of this list
			// if any have been added or removed, we have to adjust the
			// position accordingly
			if ( !(list.get(i) instanceof Chunk) ) continue;
			
			Chunk trans = (Chunk)list.get(i);
			String text = trans.toString();
			int pos=0;
			 
			Matcher matcher = patternHTMLExternal.matcher(text);
			if (matcher.find(pos)) {
	       	    trans.s = text.substring(0, matcher.start());
	       	    list.add(++i, new Skeleton(matcher.group()));
	     	    
	            for (pos = matcher.end(); matcher.find(pos); pos = matcher.end()) {
	                //get the next chunk of text from this segment and add to trans list
	        		list.add(++i, new Chunk(text.substring(pos, matcher.start())));
	        		list.add(++i, new Skeleton(matcher.group()));
	            }
	      
	            //check to see if there is anything left over
	            if (pos< text.length()) {
	        		list.add(++i, new Chunk(text.substring(pos)));
	            }
	        } 
			
		}
	}
	
	/**
	 * Separate the HTML tags that are part of a list of chunks.
	 */
	private void parseInternalHTMLTags (ChunkList list) {
		
		for (int i=0; i<list.size(); i++) {
			
			if ( !(list.get(i) instanceof Chunk) ) continue;
			
			Chunk trans = (Chunk)list.get(i);
			String text = trans.toString();
			int pos=0;
			 
			Matcher matcher = patternHTMLInternal.matcher(text);
			if (matcher.find(pos)) {
				ChunkList tag = new ChunkList(matcher.group());
				tag.displayText = null;
				tag.equivText = null;
				guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));
	       	    trans.s = text.substring(0, matcher.start());
	       	    list.add(++i, tag);
	     	    
	            for (pos = matcher.end(); matcher.find(pos); pos = matcher.end()) {
	                //get the next chunk of text from this segment and add to trans list

	            	//guess tag type here
	            	tag = new ChunkList(matcher.group());
	            	tag.displayText = null;
	            	tag.equivText = null;
	                guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));
	                                
	            	list.add(++i, new Chunk(text.substring(pos, matcher.start())));
	                
	        		list.add(++i, tag);
	            }
	      
	            //check to see if there is anything left over
	            if (pos< text.length()) {
	        		list.add(++i, new Chunk(text.substring(pos)));
	            }
	        } 
			
		}
	}
	
	private void parseInternalTags (ChunkList list) {
		if ( this.extractionRules.getInternalTagPattern()==null ) return;
		
		for (int i=0; i<list.size(); i++) {
			if ( !(list.get(i) instanceof Chunk) ) continue;
			
			Chunk trans = (Chunk)list.get(i);
			String text = trans.toString();
			int pos=0;
			 
			Matcher matcher = this.extractionRules.getInternalTagPattern().matcher(text);
			if (matcher.find(pos)) {
				ChunkList tag = new ChunkList(matcher.group());
				tag.displayText = null;
				tag.equivText = null;
				guessTagProperties(tag, matcher.group());
	       	    trans.s = text.substring(0, matcher.start());
	       	    list.add(++i, tag);
	     	    
	            for (pos = matcher.end(); matcher.find(pos); pos = matcher.end()) {
	                //get the next chunk of text from this segment and add to trans list

	            	//guess tag type here
	            	tag = new ChunkList(matcher.group());
	            	tag.displayText = null;
	            	tag.equivText = null;
	                guessTagProperties(tag, matcher.group());
	                                
	            	list.add(++i, new Chunk(text.substring(pos, matcher.start())));
	                
	        		list.add(++i, tag);
	            }
	      
	            //check to see if there is anything left over
	            if (pos< text.length()) {
	        		list.add(++i, new Chunk(text.substring(pos)));
	            }
	        } 
			
		}
	}		
	
	/**
	 * Mark the illegal chars that are still part of chunks, in the given list
	 * @param list
	 */
	private void removeIllegalCharacters (ChunkList list) {
		for (int i=0; i<list.size(); i++) {
			
			if ( !(list.get(i) instanceof Chunk) ) continue;
			
			Chunk trans = (Chunk)list.get(i);
			String text = trans.toString();
			int pos=0;
			 
			Matcher matcher = patternIllegalChars.matcher(text);
			if (matcher.find(pos)) {
				ChunkList tag = new ChunkList(escapeInvalidChars(matcher.group()));
				tag.type = "control";
				tag.displayText = "CONTROL CHARACTER";
				tag.equivText = " ";
	       	    trans.s = text.substring(0, matcher.start());
	       	    list.add(++i, tag);
	     	    
	            for (pos = matcher.end(); matcher.find(pos); pos = matcher.end()) {
	                //get the next chunk of text from this segment and add to trans list
	            	tag = new ChunkList(escapeInvalidChars(matcher.group()));
	            	tag.type = "control";
	            	tag.displayText = "CONTROL CHARACTER";
	            	tag.equivText = " ";
	        		list.add(++i, new Chunk(text.substring(pos, matcher.start())));
	        		list.add(++i, tag);
	            }
	      
	            //check to see if there is anything left over
	            if (pos< text.length()) {
	        		list.add(++i, new Chunk(text.substring(pos)));
	            }
	        } 
			
		}
	}

	/**
	 * Remove empty skeleton and chunk objects from a list.
	 * @param list
	 */
	private void removeEmptyChunks (ChunkList list) {
		
		for (int i=list.size()-1; i>=0; i--) {
			
			Object obj = list.get(i);
			
			if ( obj instanceof Skeleton) {
				Skeleton skel = (Skeleton)obj;
				if ( StringUtils.isEmpty(skel.toString()) ) {
					list.remove(obj);
				}
			}
			else if ( obj instanceof Chunk ) {
				Chunk chunk = (Chunk)obj;
				if ( StringUtils.isEmpty(chunk.toString()) ) {
					list.remove(obj);
				}
			}
			
		}
	}
	
	
	/**
	 * Outputs the given list split into paragraphs. Only the paragraphs that need
	 * to be extracted are created.
	 * @param oldList
	 * @param context
	 * @param quote 
	 */
	private void outputParagraphs (ChunkList oldList,
		String context, char quote)
	{

		if ( debug ) System.err.println("\nOutputting "+oldList);

		// Split the list into leading Skeleton, the rest, and trailing skeleton
		ChunkList skelBefore = new ChunkList();
		ChunkList skelAfter = new ChunkList();
		ChunkList list = extractSurroundingSkeleton(
			oldList, skelBefore, skelAfter);

		if ( debug ) {
			System.err.println("skelBefore="+skelBefore);
			System.err.println(" skelAfter="+skelAfter);
			System.err.println("  list new="+list);
		}

		// Output the leading skeleton
		int max = skelBefore.size();
		for ( int i=0; i<max; i++ ) {
			Object obj = skelBefore.get(i);
			if ( obj instanceof Skeleton ) {
				addSkeleton(((Skeleton)obj).toString(), quote);
			}
			else if ( obj instanceof ChunkList ) {
				// Should not happen
				System.err.println("Subtext in skeletal tag not handled.");
			}
		}

		// Output the paragraphs
		ChunkList temp = new ChunkList();
		boolean inPara = false;
		boolean extract = false;
		max = list.size();
		for ( int i=0; i<max; i++ ) {
			Object obj = list.get(i);
			if ( obj instanceof Skeleton ) {
				flushTranslatable(temp, context, quote);
				addSkeleton(((Skeleton)obj).toString(), quote);
				inPara = false;
				extract = false;
			}
			else if ( obj instanceof Chunk ) {
				if ( !inPara ) {
					// Determine if that text can be extracted
					String paraText = getParagraphText(list, i);
					extract = extractionSupport.isExtractable(paraText);
					inPara = true; // New paragraph
				}
				if ( !extract ) {
					flushTranslatable(temp, context, quote);
					addSkeleton(((Chunk)obj).toString(), quote);
				}
				else {
					temp.add(obj);
				}
			}
			else if ( obj instanceof ChunkList ) {
				ChunkList tag = (ChunkList)obj;
				if ( !inPara ) {
					// Determine if that text can be extracted
					String paraText = getParagraphText(list, i);
					extract = extractionSupport.isExtractable(paraText);
					inPara = true; // New paragraph
				}
				if ( !extract ) {
					// Transform the tag in a skeleton part
					flushTranslatable(temp, context, quote);
					int maxj = tag.size();
					for (int j=0; j<maxj; j++) {
						Object tagObj = tag.get(j);
						if ( tagObj instanceof Chunk ) {
							String tagText = ((Chunk)tagObj).toString();
							addSkeleton(tagText, quote);
						}
						else if ( tagObj instanceof ChunkList ) {
							// Unlikely to happen
							System.err.println("Subtext in skeletal tag not handled.");
						}
					}
				}
				else {
					// Add the tag as it is
					temp.add(tag);
				}
			}
			else {
				throw new RuntimeException("Unexpected object in list: "+obj);
			}
		}
		// Flush extractable last fragment if any
		flushTranslatable(temp, context, quote); 

		// Output the trailing skeleton
		max = skelAfter.size();
		for ( int i=0; i<max; i++ ) {
			Object obj = skelAfter.get(i);
			if ( obj instanceof Skeleton ) {
				addSkeleton(((Skeleton)obj).toString(), quote);
			}
			else if ( obj instanceof ChunkList ) {
				// Should not happen
				System.err.println("Subtext in skeletal tag not handled.");
			}
		}
	}

	private ChunkList extractSurroundingSkeleton (ChunkList list,
		ChunkList skelBefore,
		ChunkList skelAfter)
	{
		if ( list.isEmpty() ) return list;
		int start = 0;
		int end = list.size()-1;
		
		// Extract the leading Skeleton
		Object obj = list.get(start);
		while ( (obj instanceof Skeleton) && ( start<end) ) {
			skelBefore.add(obj);
			obj = list.get(++start);
		}
		
		// Extract the trailing Skeleton
		obj = list.get(end);
		while ( (obj instanceof Skeleton) && ( end>start) ) {
			skelAfter.add(0, obj);
			obj = list.get(--end);
		}

		// Return the remaining list
		return new ChunkList(list.subList(start, end+1));
	}

	private String getParagraphText (ChunkList list,
		int index)
	{
		StringBuffer tmp = new StringBuffer();
		while ( index < list.size() ) {
			Object obj = list.get(index++);
			if ( obj instanceof Chunk ) {
				tmp.append(((Chunk)obj).toString());	
			}
			else if ( obj instanceof ChunkList ) {
				// Tags are not part of the paragraph text
			}
			else if ( obj instanceof Skeleton ) {
				break;
			}
		}
		return tmp.toString();
	}
	
	private void guessTagProperties (ChunkList tag,
		String text)
	{
		Matcher matcher = patternInlineBreak.matcher(text);
		if ( matcher.matches() ) {
			tag.equivText = " ";
			tag.type="";
			tag.displayText = "";
		}
	}
		
	private void guessHTMLTagProperties (ChunkList tag,
		String text,
		String tagName)
	{
		if ( "".equalsIgnoreCase(tagName) ) {
			tag.type = "link";
		}
		else if ( "".equalsIgnoreCase(tagName)
			|| "strong".equalsIgnoreCase(tagName) ) {
			tag.type="bold";
		}
		else if ( "".equalsIgnoreCase(tagName)
			|| "".equalsIgnoreCase(tagName) ) {
			tag.type="italic";
		}
		else if ( "".equalsIgnoreCase(tagName) ) {
			tag.type="underlined";
		}
		else if ( "sub".equalsIgnoreCase(tagName) ) {
			tag.type="x-sub";
		}
		else if ( "".equalsIgnoreCase(tagName) ) {
			tag.type="x-sub";
		}
		else {
			tag.type="x-unknown";
		}
	}

	private void flushTranslatable (ChunkList content,
			String context, char encoded)
	{
		if ( content.isEmpty() ) return;
		
		int tagIndex = 0;
		Object obj;
		
		//....................text only...........................	

		XliffTranslatableContentBuilder segBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		Map<String, String> attributes;
			
		int max = content.size();
		for ( int i=0; i<max; i++ ) {
			obj = content.get(i);	
			if ( obj instanceof Chunk ) {
				segBuilder.addText(((Chunk)obj).toString());
			}
			else if ( obj instanceof ChunkList ) {
				ChunkList tag = (ChunkList)obj;
				 
				XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
				tagBuilder.addText(tag.get(0).toString());
					 
				TypedPlaceable placeable = new TypedPlaceable(
					PlaceableClosingType.STANDALONE, tagBuilder
							.getPlaceableContent(), mapXliffTagType(
						PlaceableTagName.PH, tag.type),
							String.valueOf(tagIndex++));
				
				placeable.setEquivText(tag.equivText);
				placeable.setDisplayText(StringUtils                                                        
						.defaultIfEmpty(tag.displayText, null));
				segBuilder.addPlaceable(placeable);
			}
			else {
				throw new RuntimeException("Unexpected object in para list.");	
			}
		}

		attributes = new HashMap<String, String>();
		attributes.put("json-context", context);
			
		XliffParagraph para = builder.addParagraph(segBuilder
				.getTranslatableContent());
			para.addUserAttributes(attributes);

		// Quote type: set the segment extype
		if ( encoded == '\'' ) {
			para.setExtype("");
		}
		
		// Output the id in the skeleton to indicate the segment position
		skeleton.append("");
		skeleton.append(para.getId());
		skeleton.append("");
	
		// Empty the text fragment list
		content.clear();
	}

	private String escapeInvalidChars (String value) {
		StringBuffer tmp = new StringBuffer();
		char ch;
		int max = value.length();
		for ( int i=0; i<max; i++ ) {
			ch = value.charAt(i);
			switch ( ch ) {
			case '\u0000': tmp.append(""); break;
			case '\u0001': tmp.append(""); break;
			case '\u0002': tmp.append(""); break;
			case '\u0003': tmp.append(""); break;
			case '\u0004': tmp.append(""); break;
			case '\u0005': tmp.append(""); break;
			case '\u0006': tmp.append(""); break;
			case '\u0007': tmp.append(""); break;
			case '\u0008': tmp.append(""); break;
			// 0x09 0x0A are allowed //
			case '\u000B': tmp.append(""); break;
			case '\u000C': tmp.append(""); break;
			// 0x0D is allowed //
			case '\u000E': tmp.append(""); break;
			case '\u000F': tmp.append(""); break;
			case '\u0010': tmp.append(""); break;
			case '\u0011': tmp.append(""); break;
			case '\u0012': tmp.append(""); break;
			case '\u0013': tmp.append(""); break;
			case '\u0014': tmp.append(""); break;
			case '\u0015': tmp.append(""); break;
			case '\u0016': tmp.append(""); break;
			case '\u0017': tmp.append(""); break;
			case '\u0018': tmp.append(""); break;
			case '\u0019': tmp.append(""); break;
			case '\u001A': tmp.append(""); break;
			case '\u001B': tmp.append(""); break;
			case '\u001C': tmp.append(""); break;
			case '\u001D': tmp.append(""); break;
			case '\u001E': tmp.append(""); break;
			case '\u001F': tmp.append(""); break;
			// 0x20 allowed
			default:
				tmp.append(ch);
			}
		}
		
		return tmp.toString();
	}

	private static final PlaceableTypeHolder mapXliffTagType(PlaceableTagName tagName, String type) {
        type = XmlUtils.encodeXmlEntities( type );
        return PlaceableTypeHolder.createInstance(
            DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
    }
	
	private void addSkeleton (String text, char quote) {
		skeleton.append(StringWriterHelper.writeString(text, quote)); 
	}

	private boolean canExtractContext(String context) {
		if( this.extractionRules.isExtractAll()) {
			List<Pattern> negativeContexts = this.extractionRules.getNegativeContexts();
			if(CollectionUtils.isNotEmpty(negativeContexts)) {
				int max = negativeContexts.size();
				for(int i = 0; i < max; i++){
					Pattern contextPattern = negativeContexts.get(i);
					if(contextPattern.matcher(context).matches()){
						return false;
					}
				}
			}
			return true;
		} else {
			List<Pattern> positiveContexts = this.extractionRules.getPositiveContexts();
			if(CollectionUtils.isNotEmpty(positiveContexts)) {
				int max = positiveContexts.size();
				for(int i = 0; i < max; i++){
					Pattern contextPattern = positiveContexts.get(i);
					if(contextPattern.matcher(context).matches()){
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean canExtractValue(String value) {
		if( this.extractionRules.isExtractAll()) {		
			List<Pattern> negativeValues = this.extractionRules.getNegativeValues();
			if(CollectionUtils.isNotEmpty(negativeValues)) {
				int max = negativeValues.size();
				for(int i = 0; i < max; i++){
					Pattern valuePattern= negativeValues.get(i);
					if(valuePattern.matcher(value).matches()){
						return false;
					}
				}
			}
			return true;
		} else {
			List<Pattern> positiveValues = this.extractionRules.getPositiveValues();
			if(CollectionUtils.isNotEmpty(positiveValues)) {
				int max = positiveValues.size();
				for(int i = 0; i < max; i++){
					Pattern valuePattern= positiveValues.get(i);
					if(valuePattern.matcher(value).matches()){
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setListener(XliffNotificationListener listener){
		this.listener = listener;
	}

	public void setSourceLocale(Locale locale) {
		sourceLocale = locale;
	}
	
	public void setTargetLocale(Locale locale) {
		targetLocale = locale;
	}

	public void setParagraphsPerPage(int paraPerPage) {
		this.paragraphsPerPage = paraPerPage;
	}

}
