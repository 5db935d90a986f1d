/*
 * Converts JSON text into a pseudo-DOM of skeleton and translatable segments, rebuilding the
 * source layout around the extracted strings. convert validates the input, then runs
 * convertContent twice over the same text. The first scan (firstScan true) builds JSONNode entries
 * keyed by slash-separated context path in contextMap, sibling lists and xpath-derived attribute
 * patterns, and captures indentation, newline and solidus style. The second scan walks the same
 * tree, looks each node up in contextMap, and writes keys, brackets, indentation and commas as
 * skeleton. String values go through convertSegment, which applies the extraction rules and splits
 * the text into skeleton, text and inline tags before outputParagraphs and flushTranslatable emit
 * it.
 */
package org.brarimex.filters3.extractor.json;

import com.eclipsesource.json.StringWriterHelper;
import com.org.json.JSONArray;
import com.org.json.JSONException;
import com.org.json.JSONNode;
import com.org.json.JSONObject;
import com.org.json.JSONSQString;
import com.org.json.JSONTokener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.json.filter.CustomAttributeRule;
import org.brarimex.filters3.json.filter.ExtractionRules;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.TagGenerator;

public class ExtractionHandler2
{
	// STATIC CLASSES
	//  -------------
	// Skeleton - skeleton text
	// Chunk - text
	private static class Skeleton {
		public String s;
		public Skeleton(String p_s) {
			s = p_s;
		}
		public String toString() {
			return s;
		}
	}

	// Holds text
	private static class Chunk {
		public String s;
		public Chunk(String p_s) {
			s = p_s;
		}
		public String toString() {
			return s;
		}
	}

	// Can hold skeletons, chunks of text, or a general tag
	private static class ChunkList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;

		/**
		 * Default placeholder kind for tag items; the tag-building steps may overwrite it, and
		 * flushTranslatable passes it to getPlaceholderTag to choose the placeholder.
		 */
		public String type = "x-unknown";
		public String datatype;
		public String extype;
		public int maxlen;
		public Map<String, String> customParaAttrs;
		public String equivText;
		public String displayText;

		public ChunkList() {
		}

		public ChunkList(List<Object> p_l) {
			super(p_l);
		}

		/**
		 * Builds a one-chunk list; tags are made this way, so element 0 holds the raw tag text
		 * that flushTranslatable writes between the placeholder start and end.
		 */
		public ChunkList(String p_s) {
			this.add(new Chunk(p_s));
		}

		public ChunkList(String p_text, String p_dataType, String p_exType, String p_filterType, int p_maxLen,
				Map<String, String> p_customParaAttrs) {

			this.add(new Chunk(p_text));
			datatype = p_dataType;
			extype = p_exType;
			type = p_filterType;
			maxlen = p_maxLen;
			customParaAttrs = p_customParaAttrs;
		}
	}

	// CONSTANTS
	//  ---------
	public static final String DATATYPE = "json";
	
	private static final Log LOG = LogFactory.getLog(ExtractionHandler2.class);

	public static final String CONFIG_TARGET_ENCODING = "filters.json.targetencoding";

	public static final String SINGLEQUOTETYPE = "";
	private static Pattern patternEOL = Pattern.compile("");
	private static Pattern patternIllegalChars = Pattern.compile("");
	private static Pattern patternInlineBreak = Pattern.compile("", Pattern.CASE_INSENSITIVE);

	// HTML TAG PATTERNS
	//  -----------------
	// Block Tags - do not pass over these tags
	//    Tags include html, head, meta, body, script, style, h1, h2, h3, h4, h5, hr, p, pre,
	//                 div, ol, ul, li, dl, dt, dd, audio, datalist, fieldset, form, meter, option,
	//                 optgroup, progress, select, source, track, video, frame, frameset, noframes,
	//                 iframe, figure, figcaption, menu, menuitem, header, footer, main, section,
	//                 article, aside, details, dialog, summary, table, thead, tbody, tfoot, th, tr,
	//                 td, col, colgroup
	private static Pattern patternHTMLExternal = Pattern.compile(
					"</?(html|head|meta|body|script|style|h1|h2|h3|h4|h5|hr" +
					"|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option" +
					"|optgroup|progress|select|source|track|video|frame|frameset|noframes" +
					"|iframe|figure|figcaption|menu|menuitem|header|footer|main|section" +
					"|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr" +
					"|td|col|colgroup)[^>]*?>",
					Pattern.CASE_INSENSITIVE
				);
	
	// Inline Tags - pass over these tags
	//   Tags include a, abbr, acronym, area, b, basefont, bdo, blink, br, cite, code, del, dfn,
	//                em, font, i, img, ins, kbd, keygen, label, map, mark, nobr, output, q, s,
	//                samp, small, span, strike, strong, sub, sup, time, tt, u, var, wbr
	private static Pattern patternHTMLInternal = Pattern.compile(
					"</?(a|abbr|acronym|area|b|basefont|bdo|blink|br|cite|code|del|dfn" +
					"|em|font|i|img|ins|kbd|keygen|label|map|mark|nobr|output|q|s|samp" +
					"|small|span|strike|strong|sub|sup|time|tt|u|var|wbr)[^>]*?>",
					Pattern.CASE_INSENSITIVE
				);

	private static final String OPEN_CURLY_BRACKET = "{";
	private static final String CLOSE_CURLY_BRACKET = "}";
	private static final String OPEN_SQUARE_BRACKET = "[";
	private static final String CLOSE_SQUARE_BRACKET = "]";
	private static final String SPACE = " ";
	private static final String TAB = "\t";
	private static final String COMMA = ",";
	private static final String COLON = ":";
	private static final String SLASH = "/";
	private static final String POUND = "#";
	private static final String DOT = ".";
	private static final String STAR = "*";

	// Debugging flags
	private boolean debug = false;

	// Other members
	private Map<String, JSONNode> contextMap = new LinkedHashMap<String, JSONNode>();
	/**
	 * On the first scan, each object's scalar member nodes are pushed here once all of its members
	 * have been processed.
	 */
	private Stack<List<JSONNode>> contextListStack = new Stack<List<JSONNode>>();
	private Stack<List<JSONNode>> tempListStack = new Stack<List<JSONNode>>();
	private Map<String, String> contextAttributeMap = new LinkedHashMap<String, String>();
	/**
	 * Patterns derived from xpath custom attribute rules during the first scan; isContextAttribute
	 * matches contexts against them during the second scan.
	 */
	private Set<Pattern> contextSet = new HashSet<Pattern>();
	/**
	 * Nesting depth. Each object member or array element raises it while it is handled, and
	 * addTabSpacesToSkeleton writes one indent unit per level.
	 */
	private MutableInt level = new MutableInt(0);
	/**
	 * Stays -1 until setJSONStyle reads the source layout; style is captured only while both
	 * counts are still -1.
	 */
	private int numOfSpaces = -1;
	private int numOfTabs = -1;
	/**
	 * Whether the source layout used newlines. When false, no newlines are written, and comma
	 * removal is told so.
	 */
	private boolean hasNewline;
	private boolean escapedSolidus;
	/**
	 * True during the first of convert's two passes; every handler branches on it to either
	 * collect nodes or write output.
	 */
	private boolean firstScan = true;
	/**
	 * Comment text keyed by member key, taken from the root object's parser; it is never set for a
	 * root array.
	 */
	private Map<String, String> commentKeyMap;

	private String LINE_FEED = "\n";
	private String CRLF = "\r\n";
	/**
	 * Line ending used when splitting and writing key comments; setJSONStyle switches it to CRLF.
	 */
	private String NEWLINE = LINE_FEED;

	private ExtractorInput m_input = null;
	private PseudoDom m_output = null;
	private Extractor m_extractor = null;
	private TagGenerationContext m_tagGenerator = null;
	private ExtractionRules extractionRules = null;

	public static final String getDatatype()
	{
		return DATATYPE;
	}
		
	/**
	 * The tag generation context is read from the extractor once and then used for every
	 * placeholder tag.
	 */
	public ExtractionHandler2(ExtractorInput p_input, PseudoDom p_output, Extractor p_extractor, ExtractionRules p_rules)
	{
		m_input = p_input;
		m_output = p_output;
		m_extractor = p_extractor;
		
		m_tagGenerator = p_extractor.getTagGenerationContext();
		
		extractionRules = p_rules;
	}

	private void handleSkeleton(String string){
		m_output.addSkeleton(string);
	}

	/**
	 * Blank input produces no output. Input that parses as neither an object nor an array becomes
	 * one plaintext translatable. Otherwise both scans run over the same string and root node.
	 * JSON and clone errors are logged rather than thrown, so a caller keeps whatever output was
	 * written before the failure.
	 */
	public void convert(String p_content)
		throws IOException
	{
		if(StringUtils.isBlank(p_content))
			return;

		if(p_content.startsWith(""))
			p_content = p_content.substring(1);

		try
		{
			// Trimming makes the first character the bracket that convertContent dispatches on;
			// with leading whitespace, neither of its branches would run.
			p_content = p_content.trim();
			
			if(!isValidJSON(p_content)) {
				m_output.addTranslatable(p_content);
				m_output.setTranslatableAttrs("plaintext", null, "string");
				return;
			}
			
			m_output.setCurrentDataFormat(DATATYPE);
			JSONNode root = new JSONNode();
			
			convertContent(p_content, root);
			// The second scan depends on the first: every second-scan branch fetches its node from
			// contextMap by context, and the layout fields are set only while firstScan is true.
			firstScan = false;
			convertContent(p_content, root);
			
			// The flag is true when any object seen on the first scan reported an escaped solidus.
			m_output.setJSONEscapedSolidus(escapedSolidus);

			// Remove the last comma from the skeleton
			m_output.removeCommaFromSkeleton(hasNewline);
			// Each closer was written as bracket plus comma, followed by a newline when hasNewline
			// is set, so the root's trailing comma and the line end after it are trimmed here.
			m_output.removeEndingNewLine();
		}
		catch (JSONException e)
		{
			LOG.error(String.format(Messages.getString("JSONExtractionHandler.1"), e.getMessage()));
		}
		catch (CloneNotSupportedException e)
		{
			LOG.error(String.format(Messages.getString("JSONExtractionHandler.2"), e.getMessage()));
		}
		finally
		{
			// From here on contextAttributeMap is null, and convertSegment and flushTranslatable
			// both use it, so one handler instance serves a single convert call.
			contextAttributeMap = null;
		}
	}

	/**
	 * Valid means the text parses as an object or, failing that, as an array. The parsed result is
	 * discarded, because convertContent parses again through a tokener.
	 */
	private boolean isValidJSON(String content)
	{
		try
		{
			JSONObject.makeJSONObject(content);
		}
		catch(JSONException ex1)
		{
			try
			{
				JSONArray.makeJSONArray(content);
			}
			catch(JSONException ex2)
			{
				LOG.error(Messages.getString("JSONExtractionHandler.3"));
				return false;
			}
		}
		
		return true;
	}

	private void convertContent(String p_content, JSONNode root)
		throws JSONException, CloneNotSupportedException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(String.format(Messages.getString("JSONExtractionHandler.4"), p_content));
		}

		if (StringUtils.startsWith(p_content, OPEN_CURLY_BRACKET))
		{
			JSONObject contentJSON = new JSONObject(new JSONTokener(p_content));
			// The parsed object is asked for the source layout, which setJSONStyle reads back, and
			// for the comments attached to keys, which handleString writes before each matching
			// key.
			contentJSON.getJSONStyle(p_content);
			commentKeyMap = contentJSON.getCommentKeyMap();

			handleJSONObjects(contentJSON, root);
		}
		else if (StringUtils.startsWith(p_content, OPEN_SQUARE_BRACKET))
		{
			// A root array reads no comment map, and its layout comes from the first nested object
			// that setJSONStyle sees.
			JSONArray contentJSONArray = new JSONArray(new JSONTokener(p_content));

			handleJSONArrays(contentJSONArray, root);
		}
	}

	/**
	 * On the second scan, opens the brace first. For each key it raises level, builds the xpath
	 * and dispatches by value type. After the keys, the first scan pushes the collected member
	 * nodes and makes them each other's siblings; the second strips the last member's comma and
	 * writes the indented closing brace with a comma. JSON errors inside an object are logged, not
	 * rethrown.
	 */
	private void handleJSONObjects(JSONObject contentJSON, JSONNode root)
		throws CloneNotSupportedException
	{
		try
		{
			if(!firstScan)
				addTrailingSpacesToSubOpenBracketOrBrace(OPEN_CURLY_BRACKET);

			setJSONStyle(contentJSON);

			List<JSONNode> jsonNodeList = new ArrayList<JSONNode>();

			for(Iterator<String> keys = contentJSON.keys();keys.hasNext();){
				level.increment();
				String key = keys.next();
				String xpathContext = constructJSONObjectXpathContext(root, key);

				// Xpath custom attribute rules are resolved against each member's path during the
				// first scan, so contextSet is complete before the second scan's
				// isContextAttribute checks.
				if(firstScan)
					calculateCustomAttributeNodeContext(xpathContext);

				Object value = contentJSON.get(key);
				if(value instanceof JSONObject){
					handleJSONObject(key, value, root, jsonNodeList);
				} else if(value instanceof JSONArray){
					handleJSONArray(key, value, root, jsonNodeList);
				} else if((value instanceof String) || (value instanceof JSONSQString)){
					handleString(key, value, root, jsonNodeList);
				} else if(isValidJSONOtherTypes(value)){
					handleOtherTypes(key, value, root, jsonNodeList);
				}
				else
				{
					LOG.debug(String.format(Messages.getString("JSONExtractionHandler.5"), value, key));
					// Values of other types are logged, yet still written as raw values, so the
					// member stays in the skeleton.
					handleOtherTypes(key, value, root, jsonNodeList);
				}
				level.decrement();
			}

			// Only string and scalar members enter jsonNodeList; nested objects and arrays are not
			// added, so the siblings used for context attributes are scalar members of the same
			// object.
			if(firstScan){
				contextListStack.push(jsonNodeList);

				for(JSONNode subNode : jsonNodeList)
					subNode.setSiblingNodes(jsonNodeList);
			} else{
				// Every member wrote a trailing comma, so the last one is dropped before the
				// brace. The brace's own comma is removed later by the enclosing closer or by
				// convert.
				m_output.removeCommaFromSkeleton(hasNewline); // Remove the last comma from the skeleton

				addTabSpacesToSkeleton();
				handleSkeleton(CLOSE_CURLY_BRACKET + COMMA);
				addNewLineToSkeleton();
			}
		}
		catch (JSONException e)
		{
			LOG.error(String.format(Messages.getString("JSONExtractionHandler.1"), e.getMessage()));
		}
	}

	/**
	 * Writes the opening bracket of an object or array value. Key skeletons end with quote, colon
	 * and space, so a ':' at length-2 means the bracket follows a key on the same line and gets no
	 * indentation: for the key a, the last skeleton has ':' at index 3 of 5. Only '{' gets a
	 * newline here; array callers add their own when the array is not empty.
	 */
	private void addTrailingSpacesToSubOpenBracketOrBrace(String bracketOrBrace){
		StringBuilder lastSkeleton = m_output.getLastSkeletonAsStringBuilder();
		if(lastSkeleton != null){
			int skeletonLength = lastSkeleton.length();

			if(skeletonLength >= 2){
				if(lastSkeleton.charAt(skeletonLength - 2) != COLON.charAt(0)) addTabSpacesToSkeleton();
			}
		}
		handleSkeleton(bracketOrBrace);
		if(StringUtils.equals(OPEN_CURLY_BRACKET, bracketOrBrace))
			addNewLineToSkeleton();
	}

	private void setJSONStyle(JSONObject contentJSON)
	{
		// Layout is taken from the first object of the first scan. Later objects on the first scan
		// can only switch escapedSolidus on, never off.
		if(firstScan && (numOfSpaces == -1) && (numOfTabs == -1)){
			if(numOfSpaces == -1) numOfSpaces = contentJSON.getNumOfSpaces();
			if(numOfTabs == -1) numOfTabs = contentJSON.getNumOfTabs();
			if(contentJSON.isEscapedSolidus()) escapedSolidus = contentJSON.isEscapedSolidus();
			hasNewline = contentJSON.isNewlineFlag();
			if(contentJSON.isWindowsEOL()) NEWLINE = CRLF;
		} else if(firstScan && contentJSON.isEscapedSolidus()){
			escapedSolidus = contentJSON.isEscapedSolidus();
		}
	}

	/**
	 * The first scan creates the nested object's node, registers it under its context and recurses
	 * with it as parent. The second scan writes indentation and key, then recurses with the stored
	 * node, so child contexts match those built earlier. The brace itself is written by
	 * handleJSONObjects.
	 */
	private void handleJSONObject(String key, Object value,
			JSONNode root, List<JSONNode> jsonNodeList)
		throws CloneNotSupportedException
	{
		JSONObject content = (JSONObject) value;
		String context = constructJSONObjectContext(root, key);
		String xpathContext = constructJSONObjectXpathContext(root, key);

		JSONNode subNode;

		if(firstScan){
			subNode = new JSONNode(key, xpathContext, content, context);
			contextMap.put(context, subNode);
			tempListStack.push(jsonNodeList);
		} else{
			addTabSpacesToSkeleton();
			// Keys are written without trailing '#' characters, while the lookup context was built
			// from the key as returned by the parser.
			key = removeTrailingPound(key);
			addKeyToSkeleton(key);
			subNode = contextMap.get(context);
		}

		handleJSONObjects(content, subNode);

		if(firstScan && !tempListStack.empty())
			jsonNodeList = tempListStack.pop();
	}

	/**
	 * Handles an array that is an object member. The first scan registers a node for the array;
	 * the second writes the key and '[', plus a newline when the array is not empty. After the
	 * elements, the second scan strips the last element's comma and writes '],', indented only
	 * when elements were written.
	 */
	private void handleJSONArray(String key, Object value, JSONNode root, List<JSONNode> jsonNodeList)
		throws CloneNotSupportedException, JSONException
	{
		JSONArray array = (JSONArray) value;
		int max = array.length();
		String context = constructJSONObjectContext(root, key);
		String xpathContext = constructJSONObjectXpathContext(root, key);
		JSONNode subNode;
		if(firstScan){
			subNode = new JSONNode(key, xpathContext, value, context);
			contextMap.put(context, subNode);
			tempListStack.push(jsonNodeList);
		} else{
			addTabSpacesToSkeleton();
			key = removeTrailingPound(key);
			addKeyToSkeleton(key);
			handleSkeleton(OPEN_SQUARE_BRACKET);
			subNode = contextMap.get(context);

			if(max > 0)
				addNewLineToSkeleton();
		}

		// preNode keeps the array's own context. Each element starts from a fresh clone of it, so
		// indices don't pile up: with context /a, element 1 becomes /a/[1], not /a/[0]/[1].
		JSONNode preNode = subNode.clone();

		for(int i=0; i < max; i++){
			level.increment();
			Object subObject = array.get(i);
			subNode = preNode.clone();
			setContextToJSONNode(subNode, i);

			if(subObject instanceof JSONObject){
				handleJSONObjects((JSONObject)subObject, subNode);
			} else if(subObject instanceof JSONArray){
				handleJSONArray(subObject, subNode);
			} else if((subObject instanceof String) || (subObject instanceof JSONSQString)){
				handleString(subObject, subNode);
			} else if(isValidJSONOtherTypes(subObject)){
				handleOtherJSONTypes(subObject, subNode);
			} else
			{
				LOG.debug(String.format(Messages.getString("JSONExtractionHandler.5"), value, key));
				handleOtherJSONTypes(subObject, subNode);
			}
			level.decrement();
		}
		if(!firstScan){
			m_output.removeCommaFromSkeleton(hasNewline);
			if(max > 0) addTabSpacesToSkeleton();
			handleSkeleton(CLOSE_SQUARE_BRACKET + COMMA);
			addNewLineToSkeleton();
		}
	}

	/**
	 * The first scan records the member's text, context and quote style. The second writes
	 * indentation, any comment attached to the key, and the key, then the quoted value through
	 * convertSegment, which also writes the trailing comma.
	 */
	private void handleString(String key, Object value, JSONNode root, List<JSONNode> jsonNodeList){
		String text = value.toString();
		String context = constructJSONObjectContext(root, key);
		String xpathContext = constructJSONObjectXpathContext(root, key);

		if(firstScan){
			JSONNode subNode = new JSONNode(key, xpathContext, text, context);
			if(value instanceof JSONSQString)
				subNode.setIsSingleQuote(true);
			contextMap.put(context, subNode);
			jsonNodeList.add(subNode);
		} else{
			addTabSpacesToSkeleton();
			key = removeTrailingPound(key);
			// Comments are looked up by the key after its trailing '#' characters are removed.
			if(commentKeyMap != null && commentKeyMap.containsKey(key)){
				addCommentsToSkeleton(commentKeyMap.get(key));
			}
			addKeyToSkeleton(key);
			JSONNode subNode = contextMap.get(context);
			// The quote type comes from the node, which the first scan marked when the value was a
			// JSONSQString; the value is written and escaped with that quote.
			char quote = subNode.getQuoteType();
			convertSegment(subNode, quote);
			addNewLineToSkeleton();
		}
	}

	/**
	 * Handles numbers, booleans, null and unrecognized values. The first scan stores the value and
	 * adds the node to the sibling list. The second writes indentation, key, and the node's value
	 * string plus a comma, with no extraction rules applied.
	 */
	private void handleOtherTypes(String key, Object value, JSONNode root, List<JSONNode> jsonNodeList){
		String context = constructJSONObjectContext(root, key);
		String xpathContext = constructJSONObjectXpathContext(root, key);

		if(firstScan){
			Object textValue;

			if(value instanceof Integer)
				textValue = (Integer) value;
			else if(value instanceof Boolean)
				textValue = (Boolean) value;
			else
				textValue = value;

			JSONNode subNode = new JSONNode(key, xpathContext, textValue, context);
			contextMap.put(context, subNode);
			jsonNodeList.add(subNode);
		} else {
			JSONNode subNode = contextMap.get(context);
			addTabSpacesToSkeleton();
			key = removeTrailingPound(key);
			addKeyToSkeleton(key);
			handleSkeleton(subNode.getValueString() + COMMA);
			addNewLineToSkeleton();
		}
	}

	/**
	 * Handles a root array the same way as the keyed array handler, but writes no key and uses the
	 * root node as the template for element contexts.
	 */
	private void handleJSONArrays(JSONArray contentJSONArray, JSONNode root)
		throws JSONException, CloneNotSupportedException
	{
		int max = contentJSONArray.length();

		if(!firstScan){
			addTrailingSpacesToSubOpenBracketOrBrace(OPEN_SQUARE_BRACKET);
			if(max > 0) addNewLineToSkeleton();
		}

		JSONNode preNode = root.clone();

		for(int i=0; i < max; i++){
			level.increment();
			Object subObject = contentJSONArray.get(i);
			root = preNode.clone();
			setContextToJSONNode(root, i);
			if(subObject instanceof JSONObject){
				handleJSONObjects((JSONObject)subObject, root);
			} else if(subObject instanceof JSONArray){
				handleJSONArray(subObject, root);
			} else if((subObject instanceof String) || (subObject instanceof JSONSQString)){
				handleString(subObject, root);
			} else if(isValidJSONOtherTypes(subObject)){
				handleOtherJSONTypes(subObject, root);
			}
			else
			{
				LOG.debug(String.format(Messages.getString("JSONExtractionHandler.6"), subObject));
				handleOtherJSONTypes(subObject, root);
			}

			level.decrement();
		}

		if(!firstScan){
			m_output.removeCommaFromSkeleton(hasNewline);
			if(max > 0) addTabSpacesToSkeleton();
			handleSkeleton(CLOSE_SQUARE_BRACKET + COMMA);
			addNewLineToSkeleton();
		}
	}

	/**
	 * Handles an array nested directly in another array. No node is registered for this array
	 * itself, only for its elements, and on the second scan its bracket is indented like any other
	 * value.
	 */
	private void handleJSONArray(Object subObject, JSONNode root)
		throws CloneNotSupportedException, JSONException
	{
		JSONArray array = (JSONArray) subObject;
		int max = array.length();

		if(!firstScan){
			addTrailingSpacesToSubOpenBracketOrBrace(OPEN_SQUARE_BRACKET);
			if(max > 0) addNewLineToSkeleton();
		}

		JSONNode preNode = root.clone();

		for(int i=0; i < max; i++){
			level.increment();
			subObject = array.get(i);
			root = preNode.clone();
			//update context
			setContextToJSONNode(root, i);
			if(subObject instanceof JSONObject){
				handleJSONObjects((JSONObject)subObject, root);
			} else if(subObject instanceof JSONArray){
				handleJSONArray(subObject, root);
			} else if((subObject instanceof String) || (subObject instanceof JSONSQString)){
				handleString(subObject, root);
			} else if(isValidJSONOtherTypes(subObject)){
				handleOtherJSONTypes(subObject, root);
			}
			else
			{
				LOG.debug(String.format(Messages.getString("JSONExtractionHandler.6"), subObject));
				handleOtherJSONTypes(subObject, root);
			}

			level.decrement();
		}

		if(!firstScan){
			m_output.removeCommaFromSkeleton(hasNewline);
			if(max > 0) addTabSpacesToSkeleton();
			handleSkeleton(CLOSE_SQUARE_BRACKET + COMMA);
			addNewLineToSkeleton();
		}
	}

	/**
	 * Handles a string that is an array element. Key, xpath and context come from the element
	 * clone prepared by setContextToJSONNode, and no key is written. The first scan also resolves
	 * xpath custom attribute rules for the element's path.
	 */
	private void handleString(Object subObject, JSONNode root){
		String text = subObject.toString();

		if(firstScan){
			JSONNode subNode = new JSONNode(root.getKey(), root.getXpathContext(), text, root.getContext());
			if(subObject instanceof JSONSQString)
				subNode.setIsSingleQuote(true);
			contextMap.put(root.getContext(), subNode);
			calculateCustomAttributeNodeContext(root.getXpathContext());
		} else{
			addTabSpacesToSkeleton();
			JSONNode subNode = contextMap.get(root.getContext());
			// The node's value is refreshed from the current parse before the value is converted.
			subNode.setValue(text);
			char quote = subNode.getQuoteType();
			convertSegment(subNode, quote);
			addNewLineToSkeleton();
		}
	}

	/**
	 * Handles a non-string array element. On the second scan it is written as its value string
	 * plus a comma; no newline is added here.
	 */
	private void handleOtherJSONTypes(Object subObject, JSONNode root){
		if(firstScan) {
			JSONNode subNode = new JSONNode(root.getKey(), root.getXpathContext(), subObject, root.getContext());
			contextMap.put(root.getContext(), subNode);
			calculateCustomAttributeNodeContext(root.getXpathContext());
		} else{
			addTabSpacesToSkeleton();
			JSONNode subNode = contextMap.get(root.getContext());
			subNode.setValue(subObject);
			handleSkeleton(subNode.getValueString() + COMMA);
		}
	}

	/**
	 * JSONObject.NULL counts as a valid other type, so null values are written through
	 * getValueString like numbers.
	 */
	private boolean isValidJSONOtherTypes(Object value){
		return (value instanceof Integer) ||
				(value instanceof Double) ||
				(value instanceof Float) ||
				(value instanceof Long) ||
				(value instanceof Short) ||
				(value instanceof Boolean) ||
				(JSONObject.NULL.equals(value));
	}

	/**
	 * Xpath indices are 1-based and attached directly to the last step; context indices are
	 * 0-based in a step of their own. For element 0 of a node whose xpath and context are both /a,
	 * the xpath becomes /a[1] and the context /a/[0].
	 */
	private void setContextToJSONNode(JSONNode root, int index){
		int xpathIndex = index + 1;
		String xpathContext = constructJSONArrayXpathContext(root, xpathIndex);
		root.setXpathContext(xpathContext);
		String context = constructJSONArrayContext(root, index);
		root.setContext(context);
	}

	/**
	 * Context paths join each key with '/': parent /a and key b give /a/b. These strings key
	 * contextMap, are checked by the context rules and become json-context.
	 */
	private String constructJSONObjectContext(JSONNode root, String key){
		StringBuilder sb = new StringBuilder();
		sb.append(root.getContext()).append(SLASH).append(key);
		return sb.toString();
	}

	/**
	 * Xpath paths are joined the same way; they differ from contexts only in how array indices are
	 * written.
	 */
	private String constructJSONObjectXpathContext(JSONNode root, String key){
		StringBuilder sb = new StringBuilder();
		sb.append(root.getXpathContext()).append(SLASH).append(key);
		return sb.toString();
	}

	private String constructJSONArrayContext(JSONNode root, int index){
		StringBuilder sb = new StringBuilder();
		sb.append(root.getContext()).append("/[");
		sb.append(index).append("]");
		return sb.toString();
	}

	private String constructJSONArrayXpathContext(JSONNode root, int index){
		StringBuilder sb = new StringBuilder();
		sb.append(root.getXpathContext()).append("[");
		sb.append(index).append("]");
		return sb.toString();
	}

	/**
	 * Writes '\n' whenever the source had newlines, regardless of what NEWLINE holds.
	 */
	private void addNewLineToSkeleton(){
		String newLine = "\n";
		if(hasNewline)
			handleSkeleton(newLine);

		return;
	}

	/**
	 * Blank keys, as with array elements, write nothing. The key is escaped for double quotes and
	 * written as quoted key, colon and space, the suffix that
	 * addTrailingSpacesToSubOpenBracketOrBrace checks for.
	 */
	private void addKeyToSkeleton(String key){
		if(StringUtils.isBlank(key)) return;

		StringBuilder sb = new StringBuilder();
		sb.append('"').append(StringWriterHelper.writeString(key, '"')).append("\": ");
		handleSkeleton(sb.toString());
	}

	/**
	 * Writes one indent unit per level: numOfSpaces/2 spaces when spaces were detected, otherwise
	 * numOfTabs tabs, otherwise nothing. Level 2 with numOfSpaces 4 writes 2 × 2 = 4 spaces.
	 */
	private void addTabSpacesToSkeleton(){
		for(int i=0; i < level.toInteger(); i++){
			if(numOfSpaces > 0){
				for(int j=0; j < (numOfSpaces/2); j++)
					handleSkeleton(SPACE);
			} else if(numOfTabs > 0){
				for(int j=0; j < numOfTabs; j++)
					handleSkeleton(TAB);
			}
		}
	}

	/**
	 * Writes one string value: the opening quote, then either the whole text as escaped skeleton
	 * or the extracted segments, then the closing quote and a comma. The text stays in the
	 * skeleton when the rules reject it or when the node supplies a custom attribute. With
	 * extractAll, both the context and the value must pass the negative lists; without it, either
	 * one matching a positive list is enough.
	 */
	private void convertSegment(JSONNode p_node, char p_quote)
	{
		handleSkeleton(String.valueOf(p_quote));

		String context = p_node.getContext();
		String text = (String) p_node.getValue();

		// Skip segments/contexts
		if ((extractionRules.isExtractAll() && (!canExtractContext(context) || !canExtractValue(text)))
		||  (!extractionRules.isExtractAll() && !canExtractContext(context) && !canExtractValue(text))
		||  isContextAttribute(p_node)) {
			addSkeleton(text, p_quote);
			handleSkeleton(String.valueOf(p_quote) + COMMA);
			return;
		}

		ChunkList list = new ChunkList();
		list.add(new Chunk(text));

		// Custom attributes from sibling values are collected before splitting. flushTranslatable
		// attaches them to every paragraph of this value, and the map is cleared at the end.
		if(!extractionRules.getCustomAttContext().isEmpty()) getContextAttributes(p_node);
		if (extractionRules.isBreakOnNewline())
			breakOnNewline(list);
		if (debug)
			LOG.debug(String.format(Messages.getString("After newlines: "), list));

		// Order matters: block HTML tags split first, then inline HTML tags, then the configured
		// external and internal tag patterns, then control characters. Each step works on the
		// chunks left by the step before.
		if (extractionRules.isParseHTML())
		{
			// break on external HTML tags
			breakOnExternalHTMLTags(list);
			//  and parse out internal tags
			parseInternalHTMLTags(list);
		}
		// break on external tags and parse out internal tags
		breakChunksOnExternalTagPattern(list);
		parseInternalTags(list);
		removeIllegalCharacters(list);

		// Splitting leaves empty chunks where matches touch the edges of the text; removing them
		// keeps empty segments out of the output.
		removeEmptyChunks(list);

		// Save the paragraph
		outputParagraphs(list, context, p_quote);

		handleSkeleton(String.valueOf(p_quote) + COMMA);
		// Cleared for each value, so the attributes of one string don't carry over to the next.
		contextAttributeMap.clear();
	}

	/**
	 * For each non-xpath rule, every sibling other than this node whose context fully matches the
	 * rule's pattern contributes its value string under the rule's name; when several match, the
	 * last one wins. Xpath rules only affect isContextAttribute.
	 */
	private void getContextAttributes(JSONNode p_node){
		String currentNodeContext = p_node.getContext();
		List<JSONNode> siblingNodes = p_node.getSiblingNodes();

		List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();

		for(Iterator<CustomAttributeRule> iterator = customAttributeRules.iterator();iterator.hasNext();){
			CustomAttributeRule customAttributeRule = iterator.next();

			String customAttributeName = customAttributeRule.getName();
			Pattern customAttributePattern = customAttributeRule.getContext();

			if(!customAttributeRule.isXpathContext()){
				for(Iterator<JSONNode> innerIterator = siblingNodes.iterator();innerIterator.hasNext();){
					JSONNode subNode = innerIterator.next();
					String subNodeValue = subNode.getValueString();
					String subNodeContext = subNode.getContext();

					if(!StringUtils.equals(currentNodeContext, subNodeContext)){
						if(customAttributePattern.matcher(subNodeContext).matches()) contextAttributeMap.put(customAttributeName, subNodeValue);
					}
				}
			}
		}
	}

	/**
	 * Only the first item is examined; at this point it is the single chunk holding the whole
	 * value. Text A, an EOL match M, then text B gives Chunk A, Skeleton M, Chunk B. Without a
	 * match the list is unchanged.
	 */
	private void breakOnNewline(ChunkList p_list)
	{
		Object obj = p_list.get(0);
        if ((obj instanceof Chunk))
		{
			Chunk trans = (Chunk) obj;
			String text = trans.toString();
			int pos = 0;
			Matcher matcher = patternEOL.matcher(text);
			if (matcher.find(pos))
			{
				trans.s = text.substring(0, matcher.start());
				p_list.add(new Skeleton(matcher.group()));

				pos = matcher.end();
				while (matcher.find(pos))
				{
					p_list.add(new Chunk(text.substring(pos, matcher.start())));
					p_list.add(new Skeleton(matcher.group()));
					pos = matcher.end();
				}
				if (pos < text.length())
					p_list.add(new Chunk(text.substring(pos)));
			}
		}
	}

	/**
	 * Rebuilds the list by splitting each chunk around matches of the configured external tag
	 * pattern, each match becoming skeleton. Text before a match is added only when it is not
	 * empty. A null pattern leaves the list as it is.
	 */
	private void breakChunksOnExternalTagPattern(ChunkList p_list)
	{
		Pattern externalTagPattern = extractionRules.getExternalTagPattern();
		if (externalTagPattern == null)
			return;

		List<Object> modifiedChunks = new ArrayList<Object>();
		for (Iterator<Object> iterator = p_list.iterator(); iterator.hasNext();)
		{
			Object obj = iterator.next();
			if ((obj instanceof Chunk))
			{
				Chunk chunk = (Chunk) obj;
				String text = chunk.toString();
				int pos;
				Matcher matcher = externalTagPattern.matcher(text);
				for (pos = 0; matcher.find(pos); pos = matcher.end())
				{
					if (matcher.start() != pos)
						modifiedChunks.add(new Chunk(text.substring(pos, matcher.start())));
					modifiedChunks.add(new Skeleton(matcher.group()));
				}
				if (pos < text.length())
					modifiedChunks.add(new Chunk(text.substring(pos)));
			}
		}

		p_list.clear();
		p_list.addAll(modifiedChunks);
	}

	/**
	 * Splits chunks on block-level HTML tags in place. New items go right after the chunk, and i
	 * is moved past them so scanning resumes after the inserted items. For example, a<p>b becomes
	 * Chunk a, Skeleton <p>, Chunk b.
	 */
	private void breakOnExternalHTMLTags(ChunkList p_list)
	{
		Object obj;
		Matcher matcher;
		for (int i = 0; i < p_list.size(); i += 1)
		{
			obj = p_list.get(i);
	        if ((obj instanceof Chunk))
			{
				Chunk trans = (Chunk) obj;
				String text = trans.toString();
				int pos = 0;
				matcher = patternHTMLExternal.matcher(text);
				if (matcher.find(pos))
				{
					trans.s = text.substring(0, matcher.start());
					p_list.add(++i, new Skeleton(matcher.group()));

					pos = matcher.end();
					while (matcher.find(pos))
					{
						p_list.add(++i, new Chunk(text.substring(pos, matcher.start())));
						p_list.add(++i, new Skeleton(matcher.group()));
						pos = matcher.end();
					}
					if (pos < text.length())
						p_list.add(++i, new Chunk(text.substring(pos)));
				}
			}
		}
	}

	// ------------------------------------------------------------------------------
	private void parseInternalHTMLTags(ChunkList p_list)
	{
		// Works like the block-tag split, but each inline HTML tag becomes a tag item typed from
		// its name (group 1). The tag is then emitted as a placeholder inside the translatable
		// instead of ending the paragraph: x <b>y</b> gives Chunk x, tag <b>, Chunk y, tag </b>.
		Object obj;
		Matcher matcher;
		for (int i = 0; i < p_list.size(); i += 1)
		{
			obj = p_list.get(i);
	        if ((obj instanceof Chunk))
			{
				Chunk trans = (Chunk) obj;
				String text = trans.toString();
				ChunkList tag;
				int pos = 0;
				matcher = patternHTMLInternal.matcher(text);
				if (matcher.find(pos))
				{
					tag = new ChunkList(matcher.group());
					tag.displayText = null;
					tag.equivText = null;
					guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));
					trans.s = text.substring(0, matcher.start());
					p_list.add(++i, tag);

					pos = matcher.end();
					while (matcher.find(pos))
					{
						tag = new ChunkList(matcher.group());
						tag.displayText = null;
						tag.equivText = null;
						guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));
						p_list.add(++i, new Chunk(text.substring(pos, matcher.start())));
						p_list.add(++i, tag);
						pos = matcher.end();
					}
					if (pos < text.length())
						p_list.add(++i, new Chunk(text.substring(pos)));
				}
			}
		}
	}

	/**
	 * Does the same in-place split with the configured internal tag pattern. Tags that match the
	 * inline-break pattern get their properties from guessTagProperties. A null pattern returns at
	 * once.
	 */
	private void parseInternalTags(ChunkList p_list)
	{
		if (extractionRules.getInternalTagPattern() == null)
			return;
		Object obj;
		Matcher matcher;
		for (int i = 0; i < p_list.size(); i += 1)
		{
			obj = p_list.get(i);
	        if ((obj instanceof Chunk))
			{
				Chunk trans = (Chunk) obj;
				String text = trans.toString();
				ChunkList tag;
				int pos = 0;
				matcher = extractionRules.getInternalTagPattern().matcher(text);
				if (matcher.find(pos))
				{
					tag = new ChunkList(matcher.group());
					tag.displayText = null;
					tag.equivText = null;
					guessTagProperties(tag, matcher.group());
					trans.s = text.substring(0, matcher.start());
					p_list.add(++i, tag);
					pos = matcher.end();
					while (matcher.find(pos))
					{
						tag = new ChunkList(matcher.group());
						tag.displayText = null;
						tag.equivText = null;
						guessTagProperties(tag, matcher.group());
						p_list.add(++i, new Chunk(text.substring(pos, matcher.start())));
						p_list.add(++i, tag);
						pos = matcher.end();
					}
					if (pos < text.length())
						p_list.add(++i, new Chunk(text.substring(pos)));
				}
			}
		}
	}

	/**
	 * Each run matched by the illegal-character pattern becomes a control tag carrying escaped
	 * text, with CONTROL CHARACTER as display text and a single space as equivalent text.
	 */
	private void removeIllegalCharacters(ChunkList p_list)
	{
		Object obj;
		Matcher matcher;
		for (int i = 0; i < p_list.size(); i += 1)
		{
			obj = p_list.get(i);
            if ((obj instanceof Chunk))
			{
				Chunk trans = (Chunk) obj;
				String text = trans.toString();
				ChunkList tag;
				int pos = 0;
				matcher = patternIllegalChars.matcher(text);
				if (matcher.find(pos))
				{
					tag = new ChunkList(escapeInvalidChars(matcher.group()));
					tag.type = "control";
					tag.displayText = "CONTROL CHARACTER";
					tag.equivText = " ";
					trans.s = text.substring(0, matcher.start());
					p_list.add(++i, tag);
					pos = matcher.end();
					while (matcher.find(pos))
					{
						tag = new ChunkList(escapeInvalidChars(matcher.group()));
						tag.type = "control";
						tag.displayText = "CONTROL CHARACTER";
						tag.equivText = " ";
						p_list.add(++i, new Chunk(text.substring(pos, matcher.start())));
						p_list.add(++i, tag);
						pos = matcher.end();
					}
					if (pos < text.length())
						p_list.add(++i, new Chunk(text.substring(pos)));
				}
			}
		}
	}

	/**
	 * Iterates from the end so removals don't shift items not yet visited. remove(Object) uses
	 * equals, which Skeleton and Chunk inherit from Object, so the exact instance is removed even
	 * when another item holds the same text.
	 */
	private void removeEmptyChunks(ChunkList p_list)
	{
		for (int i = p_list.size() - 1; i >= 0; i -= 1)
		{
			Object obj = p_list.get(i);
			if (obj instanceof Skeleton)
			{
				Skeleton skel = (Skeleton) obj;
				if (StringUtils.isEmpty(skel.toString()))
					p_list.remove(obj);
			}
			else if ((obj instanceof Chunk))
			{
				Chunk chunk = (Chunk) obj;
				if (StringUtils.isEmpty(chunk.toString()))
					p_list.remove(obj);
			}
		}
	}

	/**
	 * Leading and trailing skeleton items go straight to the skeleton. The rest is split into
	 * paragraphs at skeleton items. For each paragraph, isExtractable is asked once about its
	 * joined chunk text, and its chunks and tags are then either gathered for flushTranslatable or
	 * written as escaped skeleton. Any other item type raises a RuntimeException.
	 */
	private void outputParagraphs(ChunkList p_list, String context, char p_quote)
	{
		if (debug)
			LOG.debug("\nOutputting " + p_list);

		ChunkList skelBefore = new ChunkList();
		ChunkList skelAfter = new ChunkList();
		p_list = extractSurroundingSkeleton(p_list, skelBefore, skelAfter);

		if (debug)
		{
			LOG.debug("skelBefore=" + skelBefore);
			LOG.debug(" skelAfter=" + skelAfter);
			LOG.debug("  list new=" + p_list);
		}

		Object obj;
		// Limit calls to get max length
		int max = skelBefore.size();
		for (int i = 0; i < max; i++)
		{
			obj = skelBefore.get(i);
			if (obj instanceof Skeleton)
				addSkeleton(((Skeleton) obj).toString(), p_quote);
			else if (obj instanceof ChunkList)
				LOG.debug("Subtext in skeletal tag not handled.");
		}

		boolean inPara = false;
		boolean extract = false;
		ChunkList temp = new ChunkList();
		// Limit calls to get max length
		int max1 = p_list.size();
		for (int i = 0; i < max1; i++)
		{
			obj = p_list.get(i);
			if (obj instanceof Skeleton)
			{
				flushTranslatable(temp, context, p_quote);
				addSkeleton(((Skeleton) obj).toString(), p_quote);
				inPara = false;
				extract = false;
			}
			else if ((obj instanceof Chunk))
			{
				// The first chunk or tag after a skeleton starts a paragraph; getParagraphText
				// reads ahead to the next skeleton, so the decision covers the whole paragraph.
				if (!inPara)
				{
					String paraText = getParagraphText(p_list, i);
					extract = m_extractor.getExtractionSupport().isExtractable(paraText);
					inPara = true;
				}
				if (!extract)
				{
					flushTranslatable(temp, context, p_quote);
					addSkeleton(obj.toString(), p_quote);
				}
				else
					temp.add(obj);
			}
			else if (obj instanceof ChunkList)
			{
				ChunkList tag = (ChunkList) obj;
				if (!inPara)
				{
					String paraText = getParagraphText(p_list, i);
					extract = m_extractor.getExtractionSupport().isExtractable(paraText);
					inPara = true;
				}
				if (!extract)
				{
					flushTranslatable(temp, context, p_quote);
					Object tagObj;
					// Limit calls to get max length
					int maxj = tag.size();
					for (int j = 0; j < maxj; j++)
					{
						tagObj = tag.get(j);
						if (tagObj instanceof Chunk)
						{
							String tagText = ((Chunk) tagObj).toString();
							addSkeleton(tagText, p_quote);
						}
						else if (tagObj instanceof ChunkList) // Technically, you can't have tags in tags
							LOG.debug("Subtext in skeletal tag not handled.");
					}
				}
				else
					temp.add(tag);
			}
			else
				throw new RuntimeException("Unexpected object in list: " + obj);
		}
		// Flushes the last paragraph, which has no skeleton after it to trigger the flush.
		flushTranslatable(temp, context, p_quote);

		// Limit calls to get max length
		int max2 = skelAfter.size();
		for (int i = 0; i < max2; i++)
		{
			obj = skelAfter.get(i);
			if (obj instanceof Skeleton)
				addSkeleton(((Skeleton) obj).toString(), p_quote);
			else if (obj instanceof ChunkList) // Technically, you can't have tags in tags
				LOG.debug("Subtext in skeletal tag not handled.");
		}
	}

	/**
	 * Moves leading and trailing Skeleton items into the two lists but always leaves at least one
	 * item. [S1, C, S2] gives before [S1], middle [C], after [S2]. [S1, S2] gives before [S1] and
	 * middle [S2], because both loops stop when start meets end. An empty list is returned
	 * unchanged.
	 */
	private ChunkList extractSurroundingSkeleton(ChunkList p_list,
							ChunkList p_skeletonBefore, ChunkList p_skeletonAfter)
	{
		if (p_list.isEmpty())
			return p_list;

		int start = 0;
		int end = p_list.size() - 1;

		Object obj = p_list.get(start);
		while ((obj instanceof Skeleton) && (start < end))
		{
			p_skeletonBefore.add(obj);
			start += 1;
			obj = p_list.get(start);
		}

		obj = p_list.get(end);
		while ((obj instanceof Skeleton) && (end > start))
		{
			p_skeletonAfter.add(0, obj);
			end -= 1;
			obj = p_list.get(end);
		}

		return new ChunkList(p_list.subList(start, end + 1));
	}

	/**
	 * Joins the chunk text from position up to the next skeleton, skipping tags: [Chunk a, tag,
	 * Chunk b, Skeleton] read from 0 gives ab.
	 */
	private String getParagraphText(ChunkList p_list, int position)
	{
		Object obj;
		StringBuffer result = new StringBuffer();
		while (position < p_list.size())
		{
			obj = p_list.get(position++);
			if ((obj instanceof Chunk))
				result.append(((Chunk) obj).toString());
			else if ((obj instanceof ChunkList)) {} // tags are skipped
			else if (obj instanceof Skeleton)
				break;
		}

		return result.toString();
	}

	/**
	 * Changes only tags whose full text matches the inline-break pattern, setting their equivalent
	 * text to a space and resetting type and display text; other tags keep x-unknown.
	 */
	private void guessTagProperties(ChunkList p_tag, String p_tagText)
	{
		if (patternInlineBreak.matcher(p_tagText).matches())
		{
			p_tag.equivText = " ";
			p_tag.type = "";
			p_tag.displayText = "";
		}
	}

	/**
	 * Maps the inline HTML tag name, compared without case, to a placeholder type, such as bold
	 * for strong or x-sub for sub; names not listed fall back to x-unknown.
	 */
	private void guessHTMLTagProperties(ChunkList p_tag, String p_tagText, String p_name)
	{
		if ("".equalsIgnoreCase(p_name))
			p_tag.type = "link";
		else if ("".equalsIgnoreCase(p_name) || "strong".equalsIgnoreCase(p_name))
			p_tag.type = "bold";
		else if ("".equalsIgnoreCase(p_name) || "".equalsIgnoreCase(p_name))
			p_tag.type = "italic";
		else if ("".equalsIgnoreCase(p_name))
			p_tag.type = "underlined";
		else if ("sub".equalsIgnoreCase(p_name))
			p_tag.type = "x-sub";
		else if ("".equalsIgnoreCase(p_name))
			p_tag.type = "x-sub";
		else
			p_tag.type = "x-unknown";
	}

	/**
	 * Skeleton text inside a string value is escaped for the quote character that encloses that
	 * value.
	 */
	private void addSkeleton(String p_text, char p_quote)
	{
		m_output.addSkeleton(StringWriterHelper.writeString(p_text, p_quote));
	}

	/**
	 * Writes a gathered paragraph: chunks as text, tags as placeholder start, the tag's raw text
	 * (its first item) and placeholder end. It then sets json-context and the custom attributes,
	 * and marks the datatype and quote type. An empty list writes nothing. The list is cleared so
	 * the next paragraph starts fresh.
	 */
	private void flushTranslatable(ChunkList p_content, String p_context, char p_quote)
	{
		if (p_content.isEmpty())
			return;

		Object obj;
		// Limit calls to get max length
		int max = p_content.size();
		for (int i = 0; i < max; i++)
		{
			obj = p_content.get(i);
			if ((obj instanceof Chunk))
				m_output.addTranslatable(obj.toString());
			else if ((obj instanceof ChunkList))
			{
	            ChunkList tag = (ChunkList) obj;
				// The placeholder is chosen by the tag's type, such as bold for a strong tag or
				// control for control characters.
				TagGenerator tg = m_tagGenerator.getPlaceholderTag(tag.type);
				tg.setEquivText(tag.equivText);
				tg.setDisplayText(StringUtils.defaultIfEmpty(tag.displayText, null));
				m_output.addTranslatable(tg.getStart());
				m_output.addTranslatable(tag.get(0).toString());
				m_output.addTranslatable(tg.getEnd());
			}
			else
				throw new RuntimeException("Unexpected object in para list.");
		}

		// Add the context and custom attributes as translatable attributes
		Map<String, String> attributes = new LinkedHashMap<String, String>();

		// The context loses its trailing '#' characters, like written keys, before it becomes the
		// json-context attribute.
		p_context = removeTrailingPound(p_context);
		attributes.put("json-context", p_context);

		if(!contextAttributeMap.isEmpty()){
			for(String key : contextAttributeMap.keySet()){
				String value = contextAttributeMap.get(key);
				attributes.put(key, value);
			}
		}
		m_output.setTranslatableAttrs(attributes);

		// Add data type and quote information
		m_output.setTranslatableAttrs(DATATYPE, ((p_quote == '\'') ? SINGLEQUOTETYPE : null), "text");

		p_content.clear();
	}

	/**
	 * Copies the text, replacing each control character from 0x00 to 0x1F, except tab (0x09), line
	 * feed (0x0A) and carriage return (0x0D), with the string given in its case.
	 */
	private String escapeInvalidChars(String p_text)
	{
		StringBuffer result = new StringBuffer();
		char ch;
		int max = p_text.length();
		for (int i = 0; i < max; i += 1)
		{
			ch = p_text.charAt(i);
			switch (ch)
			{
				case 0x0000 :	result.append(""); break;
				case 0x0001 :	result.append(""); break;
				case 0x0002 :	result.append(""); break;
				case 0x0003 :	result.append(""); break;
				case 0x0004 :	result.append(""); break;
				case 0x0005 :	result.append(""); break;
				case 0x0006 :	result.append(""); break;
				case 0x0007 :	result.append(""); break;
				case 0x0008 :	result.append(""); break;
				case 0x000B :	result.append(""); break;
				case 0x000C :	result.append(""); break;
				case 0x000E :	result.append(""); break;
				case 0x000F :	result.append(""); break;
				case 0x0010 :	result.append(""); break;
				case 0x0011 :	result.append(""); break;
				case 0x0012 :	result.append(""); break;
				case 0x0013 :	result.append(""); break;
				case 0x0014 :	result.append(""); break;
				case 0x0015 :	result.append(""); break;
				case 0x0016 :	result.append(""); break;
				case 0x0017 :	result.append(""); break;
				case 0x0018 :	result.append(""); break;
				case 0x0019 :	result.append(""); break;
				case 0x001A :	result.append(""); break;
				case 0x001B :	result.append(""); break;
				case 0x001C :	result.append(""); break;
				case 0x001D :	result.append(""); break;
				case 0x001E :	result.append(""); break;
				case 0x001F :	result.append(""); break;
				default		:	result.append(ch); break;
			}
		}

		return result.toString();
	}

	/**
	 * With extractAll, a context is extractable unless a negative pattern matches all of it.
	 * Without extractAll, only a full match with a positive pattern allows it, so an empty
	 * positive list rejects every context. Positives [/a/.*] accept /a/b but not /c.
	 */
	private boolean canExtractContext(String p_context)
	{
		List<Pattern> positiveContexts;
		List<Pattern> negativeContexts;
		Pattern contextPattern;

		if (extractionRules.isExtractAll())
		{
			negativeContexts = extractionRules.getNegativeContexts();
			if (CollectionUtils.isNotEmpty(negativeContexts))
			{
				for (int i = 0, max = negativeContexts.size(); i < max; i += 1)
				{
					contextPattern = negativeContexts.get(i);
					if (contextPattern.matcher(p_context).matches())
						return false;
				}
			}

			return true;
		}
		else // extractionRules.isExtractAll() == false
		{
			positiveContexts = extractionRules.getPositiveContexts();
			if (CollectionUtils.isNotEmpty(positiveContexts))
			{
				for (int i = 0, max = positiveContexts.size(); i < max; i += 1)
				{
					contextPattern = positiveContexts.get(i);
					if (contextPattern.matcher(p_context).matches())
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Applies the same rule as canExtractContext to the string value, using the value pattern
	 * lists.
	 */
	private boolean canExtractValue(String p_context)
	{
		List<Pattern> positiveValues;
		List<Pattern> negativeValues;
		Pattern valuePattern;

		if (extractionRules.isExtractAll())
		{
			negativeValues = extractionRules.getNegativeValues();
			if (CollectionUtils.isNotEmpty(negativeValues))
			{
				for (int i = 0, max = negativeValues.size(); i < max; i += 1)
				{
					valuePattern = negativeValues.get(i);
					if (valuePattern.matcher(p_context).matches())
						return false;
				}
			}

			return true;
		}
		else // extractionRules.isExtractAll() == false
		{
			positiveValues = extractionRules.getPositiveValues();
			if (CollectionUtils.isNotEmpty(positiveValues))
			{
				for (int i = 0, max = positiveValues.size(); i < max; i += 1)
				{
					valuePattern = positiveValues.get(i);
					if (valuePattern.matcher(p_context).matches())
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * A node supplies an attribute, and stays out of translation, when a non-xpath rule's pattern
	 * fully matches its context, or when a contextSet pattern matches it and at least one xpath
	 * rule exists.
	 */
	private boolean isContextAttribute(JSONNode root){
		List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();
		String nodeContext = root.getContext();

		for(Iterator<CustomAttributeRule> iterator = customAttributeRules.iterator();iterator.hasNext();){
		CustomAttributeRule customAttributeRule = iterator.next();

		if(customAttributeRule.isXpathContext()) continue;

			Pattern customAttributePattern = customAttributeRule.getContext();
			if(customAttributePattern.matcher(nodeContext).matches()) return true;
		}

		for(Iterator<Pattern> iterator = contextSet.iterator();iterator.hasNext();){
			Pattern pattern = iterator.next();
			for(Iterator<CustomAttributeRule> it = customAttributeRules.iterator();it.hasNext();){
				CustomAttributeRule custRule = it.next();
				if(custRule.isXpathContext() && pattern.matcher(nodeContext).matches()) return true;
			}
		}
		return false;
	}

	/**
	 * Turns each xpath rule into a context pattern relative to the given xpath. Each '..' in the
	 * rule raises upLevel, a '//' sets selectAll and stops the scan, and the text after the rule's
	 * last '/' is the target key. For xpath /a/b/c and rule ../d, the split gives ['', a, b, c]
	 * and upLevel 1, so the first 3 parts give /a/b/. Adding d and dropping the leading '/' yields
	 * a/b/d.
	 */
	private void calculateCustomAttributeNodeContext(String xpathContext){
		List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();
		for(Iterator<CustomAttributeRule> iterator = customAttributeRules.iterator();iterator.hasNext();){
			CustomAttributeRule customAttributeRule = iterator.next();
			if(customAttributeRule.isXpathContext()){
				String customAttributeContext =  customAttributeRule.getContextAsString();
				// Indices are removed so that all elements of an array map to one pattern: /a[2]/b
				// becomes /a/b.
				xpathContext = xpathContext.replaceAll("\\[[0-9]+\\]", "");
				int upLevel = 0;
				boolean selectAll = false;

				// go up level and decide whether to select all
				for(int i=0, max = customAttributeContext.length(); i < max; i++){
					if(i == (max - 1)) break;

					char ch = customAttributeContext.charAt(i);
					if(ch == DOT.charAt(0) && i < max){
						char nextChar = customAttributeContext.charAt(i + 1);
						if(nextChar == DOT.charAt(0)){
							upLevel++;
							i++;
						}
					} else if(ch == SLASH.charAt(0) && i < max){
						char nextChar = customAttributeContext.charAt(i + 1);
						if(nextChar == SLASH.charAt(0)){
							selectAll = true;
							break;
						}
					}
				}

				StringBuilder nodeKey = new StringBuilder();
				for(int i = customAttributeContext.length() - 1;i >= 0;i--) {
					char ch = customAttributeContext.charAt(i);
					if(ch == SLASH.charAt(0)) break;
					nodeKey.insert(0, ch);
				}

				StringBuilder sb = new StringBuilder();

				String[] subXpathContext = xpathContext.split(SLASH);
				// A path with too few steps for the requested climb produces no pattern; with
				// upLevel 1, at least 4 split parts are needed, as in the example above.
				if(upLevel < (subXpathContext.length - 2)){
					int max = subXpathContext.length - upLevel;
					for(int j=0;j < max; j++){
						sb.append(subXpathContext[j]);
						sb.append(SLASH);
					}

					if(selectAll) sb.append(DOT).append(STAR);
					sb.append(nodeKey.toString());

					// drop the leading slash
					String newContext = sb.toString().substring(1);
					// The pattern is compiled with DOTALL and added to contextSet, which
					// isContextAttribute checks during the second scan.
					Pattern pattern = Pattern.compile(newContext, Pattern.DOTALL);

					if(!contextSet.contains(pattern)) contextSet.add(pattern);
				}
			}
		}
	}
	
	/**
	 * Drops every trailing '#' and keeps the rest, including any '#' before the last other
	 * character: k#a## gives k#a, ### gives an empty string, and null also gives an empty string.
	 */
	private String removeTrailingPound(String s){
		if(s == null) return "";

		boolean endOfPound = false;
		StringBuilder sb = new StringBuilder();

		for(int i = s.length() - 1;  i >= 0; i--){
			char c = s.charAt(i);

			if(endOfPound) sb.insert(0, c);
			else{
				if((c == POUND.charAt(0)) && !endOfPound) continue;
				else if(c == POUND.charAt(0)){
					continue;
				}
				else
				{
					endOfPound = true;
					sb.insert(0, c);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Writes each line of a key's comment, trimmed and ended with NEWLINE; the text is split on
	 * NEWLINE as a regex. The first line uses the indentation the caller already wrote, later
	 * lines are re-indented, and a final indent prepares the line for the key that follows.
	 */
	private void addCommentsToSkeleton(String s){
		String[] comments = s.split(NEWLINE);

		for(int i=0, max = comments.length;i<max;i++){
			String comment = comments[i];
			if(i > 0) addTabSpacesToSkeleton();
			handleSkeleton(comment.trim() + NEWLINE);
		}
		addTabSpacesToSkeleton();
	}
}
