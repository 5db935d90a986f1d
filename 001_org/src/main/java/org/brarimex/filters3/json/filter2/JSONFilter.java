package org.brarimex.filters3.json.filter2;

import com.eclipsesource.json.StringWriterHelper;
import com.org.json.JSONArray;
import com.org.json.JSONException;
import com.org.json.JSONNode;
import com.org.json.JSONObject;
import com.org.json.JSONSQString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.json.filter.CustomAttributeRule;
import org.brarimex.filters3.json.filter.ExtractionRules;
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
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

public class JSONFilter
{

    private static final String DATATYPE = "json";
    private static final Log logger = LogFactory.getLog(JSONFilter.class);
    public static final String CONFIG_TARGET_ENCODING = "filters.json.targetencoding";
    public static final String CONFIG_POPULATE_SOURCE_TO_TARGET = "filters.json.populateSourceToTarget";
    public static final String SINGLEQUOTETYPE = "";
    public static final int DEFAULT_SPACES = 4;

    private static Pattern patternEOL = Pattern.compile("");
    private static Pattern patternIllegalChars = Pattern.compile("");
    private static Pattern patternInlineBreak = Pattern.compile("", Pattern.CASE_INSENSITIVE);
    private static Pattern patternHTMLExternal = Pattern.compile("</?(html|head|meta|body|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|col|colgroup)[^>]*?>", Pattern.CASE_INSENSITIVE);
    private static Pattern patternHTMLInternal = Pattern.compile("</?(a|abbr|acronym|area|b|basefont|bdo|blink|br|cite|code|del|dfn|em|font|i|img|ins|kbd|keygen|label|map|mark|nobr|output|q|s|samp|small|span|strike|strong|sub|sup|time|tt|u|var|wbr)[^>]*?>", Pattern.CASE_INSENSITIVE);

    public static final String getDatatype() {
        return DATATYPE;
    }

    private static class Skeleton {

        public String s;

        public Skeleton(String s) {
            this.s = s;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    private static class Chunk {

        public String s;

        public Chunk(String s) {
            this.s = s;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    private static class ChunkList extends ArrayList<Object> {

        private final static long serialVersionUID = 1;

        public int maxlen;
        public String datatype;
        public String extype;
        public String type = "x-unknown";
        public Map<String, String> customParaAttrs;
        public String equivText;
        public String displayText;

        public ChunkList() {
        }

        public ChunkList(List<Object> list) {
            super(list);
        }

        public ChunkList(String s) {
            add(new Chunk(s));
        }

        public ChunkList(String s, String datatype, String extype, String type, int maxlen, Map<String, String> customParaAttrs) {
            add(new Chunk(s));
            this.datatype = datatype;
            this.extype = extype;
            this.type = type;
            this.maxlen = maxlen;
            this.customParaAttrs = customParaAttrs;
        }
    }

    private boolean debug = false;
    private XliffNotificationListener listener;
    private Configuration config;
    private Locale sourceLocale;
    private Locale targetLocale;
    private int paragraphsPerPage;
    private String targetEncoding;
    private StringBuffer skeleton = new StringBuffer();
    private String content;
    private Map<String, JSONNode> contextMap = new HashMap<String, JSONNode>();
    private Stack<List<JSONNode>> contextListStack = new Stack<List<JSONNode>>();
    private Stack<List<JSONNode>> tempListStack = new Stack<List<JSONNode>>();
    private Map<String, String> contextAttributeMap = new HashMap<String, String>();
    private Set<Pattern> contextSet = new HashSet<Pattern>();
    private MutableInt level = new MutableInt(0);
    private static final String SPACE = " ";
    private static final String TAB = "\t";
    private int numOfSpaces = -1;
    private int numOfTabs = -1;
    private boolean hasNewline;
    private boolean isEscapedSolidus;
    private boolean hasSpaceAfterColon;
    private boolean populateSourceToTarget = false;

    private DefaultXliffBuilder builder;
    private ExtractionSupport extractionSupport;
    private ExtractionRules extractionRules = new ExtractionRules();

    public void setConfiguration(Configuration config) {
        this.config = config;

        // Extraction rules
        extractionRules.setConfiguration(config);

        if (config == null) {
            return;
        }

        // Target encoding, mapped from its IANA name to the Java name
        String temp = config.getString(CONFIG_TARGET_ENCODING, null);
        if (StringUtils.isNotBlank(temp)) {
            String javaEncoding = CodesetMapper.getJavaEncoding(temp);
            if (javaEncoding == null) {
                throw new RuntimeException("Unknown IANA encoding " + temp);
            }
            this.targetEncoding = javaEncoding;
        }

        boolean tempFlag = config.getBoolean(CONFIG_POPULATE_SOURCE_TO_TARGET, false);
        this.populateSourceToTarget = tempFlag;
    }

    public void convert(String filename) {
        XliffDocument doc = convertDocument(filename, new File(filename + ""));
        doc.dispose();
    }

    public XliffDocument convertDocument(String fileName, File targetFile) {
        builder = new DefaultXliffBuilder(sourceLocale, fileName, DATATYPE);
        builder.setParagraphsPerPage(paragraphsPerPage);
        builder.setCanAddFormatting(false);
        builder.addFiltersVersion("1");
        if (targetLocale != null) {
            builder.setTargetLocale(targetLocale);
        }

        try {
            String encoding = new CharsetPrinter().guessEncoding(new File(fileName));
            builder.setTargetEncoding(StringUtils.defaultIfBlank(targetEncoding, encoding));
            convertFile(fileName, encoding);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
        builder.save(targetFile);

        return builder.getXliffDocument();
    }

    /** Converts JSON text (e.g. of an XML element) into a new builder, which is not saved. */
    public XliffBuilder convertContentWithNewBuilder(String text) {
        builder = new DefaultXliffBuilder(sourceLocale, "", DATATYPE);
        builder.setParagraphsPerPage(paragraphsPerPage);
        builder.setCanAddFormatting(false);
        skeleton = new StringBuffer();
        extractionSupport = new ExtractionSupportFactory().getExtractionSupport(sourceLocale, null, config);
        try {
            JSONNode root = new JSONNode();
            convertContent(text.trim(), root, true);
            convertContent(text.trim(), root, false);
            removeCommaFromSkeleton();
            builder.addSkeleton(skeleton.toString());
            if (isEscapedSolidus) {
                builder.addUserAttribute("escaped-solidus", "true");
            }
        } catch (JSONException | CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return builder;
    }

    private void convertFile(String fileName, String encoding) throws IOException {
        skeleton = new StringBuffer();
        extractionSupport = new ExtractionSupportFactory().getExtractionSupport(sourceLocale, null, config);

        content = FileUtils.readFileToString(new File(fileName), encoding);

        if (StringUtils.isBlank(content)) {
            return;
        }

        if (content.startsWith("")) {
            content = content.substring(1);
        }

        try {
            content = content.trim();
            JSONNode root = new JSONNode();
            /*
             * First scan collects the nodes of the entire document; the second
             * scan writes the skeleton and the paragraphs
             */
            convertContent(content, root, true);
            convertContent(content, root, false);
            removeCommaFromSkeleton();
            builder.addSkeleton(skeleton.toString());

            if (isEscapedSolidus) {
                builder.addUserAttribute("escaped-solidus", "true");
            }
        } catch (JSONException e) {
            logger.error("JSONException in JSONFilter " + e.getMessage());
            throw new RuntimeException(e);
        } catch (CloneNotSupportedException e) {
            logger.error("CloneNotSupportedException in JSONFilter " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            content = null;
            skeleton = null;
        }
    }

    private void convertContent(String content, JSONNode node, boolean firstScan) throws JSONException, CloneNotSupportedException {
        if (debug) {
            logger.debug("Content: \n" + content);
        }

        if (StringUtils.startsWith(content, "{")) {
            JSONObject contentJSON = new JSONObject(content);
            handleJSONObjects(contentJSON, node, firstScan);
        } else if (StringUtils.startsWith(content, "[")) {
            JSONArray contentJSONArray = new JSONArray(content);
            handleJSONArrays(contentJSONArray, node, firstScan);
        } else {
            throw new RuntimeException("Invalid json object, JSON object must start " +
                    "with { or [ and end with } or ].");
        }

    }

    /* *******************Methods handling JSON Object rather than JSON Array ***********/
    private void handleJSONObjects(JSONObject contentJSON, JSONNode node, boolean firstScan) throws CloneNotSupportedException {
        try {
            if (!firstScan) {
                addTrailingSpacesToSubOpenBracketOrBrace("{");
            }
            setJSONObjectStyle(firstScan, contentJSON);
            List<JSONNode> jsonNodeList = new ArrayList<JSONNode>();
            Iterator<String> keys = contentJSON.keys();
            Object source = null;

            while (keys.hasNext()) {
                level.increment();
                String key = keys.next();
                String xpathContext = constructJSONObjectXpathContext(node, key);

                // Only first scan needs to add custom attributes node into contextSet
                if (firstScan) {
                    calculateCustomAttributeNodeContext(xpathContext);
                }

                Object value = contentJSON.get(key);

                if (populateSourceToTarget) {
                    if (StringUtils.equalsIgnoreCase("source", key)) {
                        source = value;
                    } else if (StringUtils.equalsIgnoreCase("target", key)) {
                        value = source;
                    }
                }

                if (value instanceof JSONObject) {
                    handleJSONObject(key, value, node, firstScan, jsonNodeList);
                } else if (value instanceof JSONArray) {
                    handleJSONArray(key, value, node, firstScan, jsonNodeList);
                } else if (value instanceof String || value instanceof JSONSQString) {
                    handleString(key, value, node, firstScan, jsonNodeList);
                } else if (isValidJSONOtherTypes(value)) {
                    handleOtherTypes(key, value, node, firstScan, jsonNodeList);
                } else {
                    logger.error("Value: " + value + " of key " + key + " is undefined. " +
                            "It will be added into skeleton");
                    handleOtherTypes(key, value, node, firstScan, jsonNodeList);
                }
                level.decrement();
            }
            /*
             * Store the sibling information of the nodes on this level
             */
            if (firstScan) {
                contextListStack.push(jsonNodeList);
                for (JSONNode subNode : jsonNodeList) {
                    subNode.setSiblingNodes(jsonNodeList);
                }
            } else {
                removeCommaFromSkeleton();
                addTabSpacesToSkeleton();
                handleSkeleton("},");
                addNewLineToSkeleton();
            }
        } catch (JSONException e) {
            throw new RuntimeException("JSONException with following message: " + e.getMessage());
        }
    }

    private void addTrailingSpacesToSubOpenBracketOrBrace(String BracketOrBrace) {
        int skeletonLength = skeleton.length();

        /*
         * We need to distinguish if a sub-Object directly follows a key or not
         * If the object directly follow a key like: "id": { or "name" : { or "name"
         * : /n {, there should not be tab. Otherwise, we will add tab
         */
        if (skeletonLength >= 2 && skeleton.charAt(skeletonLength - 2) != ':') {
            addTabSpacesToSkeleton();
        }
        handleSkeleton(BracketOrBrace);
        if (StringUtils.equals("{", BracketOrBrace)) {
            addNewLineToSkeleton();
        }
    }

    private void setJSONObjectStyle(boolean isFirstScan, JSONObject content) {
        /*
         * Following code block is used to set class global variable which will be
         * used to reconstruct JSON document later. This code block only gets called
         * once, i.e firstScan in root JSONObject
         */
        if (isFirstScan && numOfSpaces == -1 && numOfTabs == -1) {
            if (numOfSpaces == -1) {
                numOfSpaces = content.getNumOfSpaces();
            }

            if (numOfTabs == -1) {
                numOfTabs = content.getNumOfTabs();
            }
            hasNewline = content.isNewlineFlag();
            isEscapedSolidus = content.isEscapedSolidus();
            hasSpaceAfterColon = content.getHasSpaceAfterColon();

            // Use default indentation when the document has newlines
            if (hasNewline && numOfSpaces == 0 && numOfTabs == 0) {
                numOfSpaces = DEFAULT_SPACES;
            }
        }
    }

    private void handleJSONObject(String key, Object value, JSONNode node, boolean isFirstScan, List<JSONNode> jsonNodeList) throws JSONException, CloneNotSupportedException {
        JSONObject content = (JSONObject) value;
        String context = constructJSONObjectContext(node, key);
        String xpathContext = constructJSONObjectXpathContext(node, key);
        JSONNode subNode;

        if (isFirstScan) {
            subNode = new JSONNode(key, xpathContext, content, context);
            contextMap.put(context, subNode);
            tempListStack.push(jsonNodeList);
        } else {
            addTabSpacesToSkeleton();
            key = removeTrailingPound(key);
            addKeyToSkeleton(key);
            subNode = contextMap.get(context);
        }
        handleJSONObjects(content, subNode, isFirstScan);
        if (isFirstScan && !tempListStack.empty()) {
            jsonNodeList = tempListStack.pop();
        }
    }

    /* *******************Methods handling JSON Array rather than JSON Object ***********/
    private void handleJSONArray(String key, Object value, JSONNode node, boolean firstScan, List<JSONNode> jsonNodeList) throws CloneNotSupportedException, JSONException {
        JSONArray array = (JSONArray) value;
        int max = array.length();
        String context = constructJSONObjectContext(node, key);
        String xpathContext = constructJSONObjectXpathContext(node, key);
        JSONNode subNode;

        if (firstScan) {
            subNode = new JSONNode(key, xpathContext, value, context);
            contextMap.put(context, subNode);
            tempListStack.push(jsonNodeList);
        } else {
            addTabSpacesToSkeleton();
            key = removeTrailingPound(key);
            addKeyToSkeleton(key);
            handleSkeleton("[");
            subNode = contextMap.get(context);
            if (max > 0) {
                addNewLineToSkeleton();
            }
        }
        JSONNode preNode = subNode.clone();

        for (int i = 0; i < max; i++) {
            level.increment();
            Object subObject = array.get(i);
            subNode = preNode.clone();
            setContextToJSONNode(subNode, i);

            if (subObject instanceof JSONObject) {
                handleJSONObjects((JSONObject) subObject, subNode, firstScan);
            } else if (subObject instanceof JSONArray) {
                handleJSONArray(subObject, subNode, firstScan);
            } else if (subObject instanceof String || subObject instanceof JSONSQString) {
                handleString(subObject, subNode, firstScan, jsonNodeList);
            } else if (isValidJSONOtherTypes(subObject)) {
                handleOtherJSONTypes(subObject, subNode, firstScan);
            } else {
                logger.error("Value: " + value + " of key " +
                        key + " is undefined. " +
                        "It will be added to skeleton.");
                handleOtherJSONTypes(subObject, subNode, firstScan);
            }
            level.decrement();
        }

        if (!firstScan) {
            removeCommaFromSkeleton();
            if (max > 0) {
                addTabSpacesToSkeleton();
            }
            handleSkeleton("],");
            addNewLineToSkeleton();
        }
    }

    private void handleString(String key, Object value, JSONNode node, boolean isFirstScan, List<JSONNode> jsonNodeList) {
        String text = value.toString();
        String context = constructJSONObjectContext(node, key);
        String xpathContext = constructJSONObjectXpathContext(node, key);

        if (isFirstScan) {
            JSONNode subNode = new JSONNode(key, xpathContext, text, context);
            if (value instanceof JSONSQString) {
                subNode.setIsSingleQuote(true);
            }
            contextMap.put(context, subNode);
            jsonNodeList.add(subNode);
        } else {
            addTabSpacesToSkeleton();
            key = removeTrailingPound(key);
            addKeyToSkeleton(key);
            JSONNode subNode = contextMap.get(context);
            char quote = subNode.getQuoteType();
            convertSegment(subNode, quote);
        }
    }

    private void handleOtherTypes(String key, Object value, JSONNode node, boolean isFirstScan, List<JSONNode> jsonNodeList) {
        String context = constructJSONObjectContext(node, key);
        String xpathContext = constructJSONObjectXpathContext(node, key);

        if (isFirstScan) {
            JSONNode subNode = new JSONNode(key, xpathContext, value, context);
            contextMap.put(context, subNode);
            jsonNodeList.add(subNode);
        } else {
            JSONNode subNode = contextMap.get(context);

            addTabSpacesToSkeleton();
            key = removeTrailingPound(key);
            addKeyToSkeleton(key);
            handleSkeleton(subNode.getValueString() + ",");
            addNewLineToSkeleton();
        }
    }

    /* *******************Methods handling JSON Array with index on context ***********/
    private void handleJSONArrays(JSONArray contentJSONArray, JSONNode node, boolean firstScan) throws JSONException, CloneNotSupportedException {
        int max = contentJSONArray.length();

        if (!firstScan) {
            addTrailingSpacesToSubOpenBracketOrBrace("[");
            if (max > 0) {
                addNewLineToSkeleton();
            }
        }
        JSONNode preNode = node.clone();

        for (int i = 0; i < max; i++) {
            level.increment();
            Object subObject = contentJSONArray.get(i);
            node = preNode.clone();
            setContextToJSONNode(node, i);

            if (subObject instanceof JSONObject) {
                handleJSONObjects((JSONObject) subObject, node, firstScan);
            } else if (subObject instanceof JSONArray) {
                handleJSONArray(subObject, node, firstScan);
            } else if (subObject instanceof String || subObject instanceof JSONSQString) {
                handleString(subObject, node, firstScan, null);
            } else if (isValidJSONOtherTypes(subObject)) {
                handleOtherJSONTypes(subObject, node, firstScan);
            } else {
                logger.error("Value: " + subObject + " is undefined JSONType. " +
                        "It will be added to skeleton.");
                handleOtherJSONTypes(subObject, node, firstScan);
            }
            level.decrement();
        }

        if (!firstScan) {
            removeCommaFromSkeleton();
            if (max > 0) {
                addTabSpacesToSkeleton();
            }
            handleSkeleton("],");
            addNewLineToSkeleton();
        }
    }

    private void handleJSONArray(Object subObject, JSONNode node, boolean isFirstScan) throws CloneNotSupportedException, JSONException {
        JSONArray array = (JSONArray) subObject;
        int max = array.length();

        if (!isFirstScan) {
            addTrailingSpacesToSubOpenBracketOrBrace("[");
            if (max > 0) {
                addNewLineToSkeleton();
            }
        }
        JSONNode preNode = node.clone();

        for (int i = 0; i < max; i++) {
            level.increment();
            subObject = array.get(i);
            node = preNode.clone();
            setContextToJSONNode(node, i);

            if (subObject instanceof JSONObject) {
                handleJSONObjects((JSONObject) subObject, node, isFirstScan);
            } else if (subObject instanceof JSONArray) {
                handleJSONArray(subObject, node, isFirstScan);
            } else if (subObject instanceof String || subObject instanceof JSONSQString) {
                handleString(subObject, node, isFirstScan, null);
            } else if (isValidJSONOtherTypes(subObject)) {
                handleOtherJSONTypes(subObject, node, isFirstScan);
            } else {
                logger.error("Value: " + subObject + " is undefined JSONType. " +
                        "It will be added to skeleton.");
                handleOtherJSONTypes(subObject, node, isFirstScan);
            }
            level.decrement();
        }

        if (!isFirstScan) {
            removeCommaFromSkeleton();
            if (max > 0) {
                addTabSpacesToSkeleton();
            }
            handleSkeleton("],");
            addNewLineToSkeleton();
        }
    }

    /* Handles a string value that is an element of an array */
    private void handleString(Object subObject, JSONNode node, boolean isFirstScan, List<JSONNode> jsonNodeList) {
        String text = subObject.toString();

        if (isFirstScan) {
            JSONNode subNode = new JSONNode(node.getKey(), node.getXpathContext(), text, node.getContext());
            if (subObject instanceof JSONSQString) {
                subNode.setIsSingleQuote(true);
            }
            if (jsonNodeList != null) {
                jsonNodeList.add(subNode);
            }
            contextMap.put(node.getContext(), subNode);
            calculateCustomAttributeNodeContext(node.getXpathContext());
        } else {
            addTabSpacesToSkeleton();
            JSONNode subNode = contextMap.get(node.getContext());
            //Need to update value to subNode because in array node key is same content as object "key":{...}
            subNode.setValue(text);
            char quote = subNode.getQuoteType();
            convertSegment(subNode, quote);
        }
    }

    private void handleOtherJSONTypes(Object subObject, JSONNode node, boolean firstScan) {
        if (firstScan) {
            JSONNode subNode = new JSONNode(node.getKey(), node.getXpathContext(), subObject, node.getContext());
            contextMap.put(node.getContext(), subNode);
            calculateCustomAttributeNodeContext(node.getXpathContext());
        } else {
            addTabSpacesToSkeleton();
            JSONNode subNode = contextMap.get(node.getContext());
            subNode.setValue(subObject);
            handleSkeleton(subNode.getValueString() + ",");
            addNewLineToSkeleton();
        }
    }

    /* *******************Helper Methods***********/
    /* Sets the array index into the context and xpathContext of the JSONNode */
    private void setContextToJSONNode(JSONNode node, int index) {
        //Index should be (index + 1)
        int xpathIndex = index + 1;
        String xpathContext = constructJSONArrayXpathContext(node, xpathIndex);
        node.setXpathContext(xpathContext);

        String context = constructJSONArrayContext(node, index);
        node.setContext(context);
    }

    private String constructJSONObjectContext(JSONNode node, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.getContext()).append("/").append(key);
        return sb.toString();
    }

    private String constructJSONObjectXpathContext(JSONNode node, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.getXpathContext()).append("/").append(key);
        return sb.toString();
    }

    private String constructJSONArrayXpathContext(JSONNode node, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.getXpathContext()).append("[").append(index).append("]");
        return sb.toString();
    }

    private String constructJSONArrayContext(JSONNode node, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.getContext()).append("/[").append(index).append("]");
        return sb.toString();
    }

    private boolean isValidJSONOtherTypes(Object value) {
        return value instanceof Integer || value instanceof Double
                || value instanceof Float || value instanceof Long || value instanceof Short
                || value instanceof Boolean || JSONObject.NULL.equals(value);
    }

    private void addNewLineToSkeleton() {
        if (hasNewline) {
            handleSkeleton("\n");
        }
    }

    private void removeCommaFromSkeleton() {
        if (skeleton.length() == 0) {
            return;
        }

        int commaIndex = hasNewline ? skeleton.length() - 2 : skeleton.length() - 1;

        if (skeleton.charAt(commaIndex) == ',') {
            skeleton.deleteCharAt(commaIndex);
        }
    }

    private void addKeyToSkeleton(String key) {
        if (StringUtils.isBlank(key)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append('\"').append(StringWriterHelper.writeString(key, '"'));

        if (hasSpaceAfterColon) {
            sb.append("\": ");
        } else {
            sb.append("\":");
        }

        handleSkeleton(sb.toString());
    }

    private void addTabSpacesToSkeleton() {
        for (int i = 0; i < level.toInteger(); i++) {
            if (numOfSpaces > 0) {
                for (int j = 0; j < numOfSpaces; j++) {
                    handleSkeleton(SPACE);
                }
            } else if (numOfTabs > 0) {
                for (int j = 0; j < numOfTabs; j++) {
                    handleSkeleton(TAB);
                }
            }
        }
    }


    /* ******************* Extraction Rules ******************* */
    /* Main extraction methods */
    private void convertSegment(JSONNode node, char quote) {
        /* Add open quote (either double quote or single quote) */
        handleSkeleton(String.valueOf(quote));
        String context = node.getContext();
        String text = (String) node.getValue();

        /* Never break properties that should never be translatable */
        if ((extractionRules.isExtractAll() && (!canExtractContext(context) ||
                !canExtractValue(text))) ||
                (!extractionRules.isExtractAll() && !canExtractContext(context) &&
                        !canExtractValue(text)) ||
                isContextAttribute(node)) {
            // Not extractable: the value goes into the skeleton as is
            addSkeleton(text, quote);
            handleSkeleton(String.valueOf(quote) + ",");
            addNewLineToSkeleton();
            return;
        }

        // Split full value into a list for the next set of methods
        ChunkList list = new ChunkList();
        list.add(new Chunk(text));

        if (!extractionRules.getCustomAttContext().isEmpty()) {
            getContextAttributes(node);
        }

        // Break on each newline
        if (extractionRules.isBreakOnNewline()) {
            breakOnNewline(list);
        }
        if (debug) {
            logger.debug("After newlines: " + list);
        }

        if (extractionRules.isParseHTML()) {
            // Break on each external HTML tag
            breakOnExternalHTMLTags(list);

            // Handle internal HTML tags
            parseInternalHTMLTags(list);
        }

        // Handle external tags - by specifying regex for the start and end tags
        breakOnExternalTags(list);

        // Handle internal tags
        parseInternalTags(list);

        // Turn illegal characters into placeables
        removeIllegalCharacters(list);

        // Array cannot have empty skeleton or chunk
        removeEmptyChunks(list);

        // Output resulting list o paragraphs
        outputParagraphs(list, context, quote);

        /* After adding the text, add close quote and comma */
        handleSkeleton(String.valueOf(quote) + ",");
        addNewLineToSkeleton();

        contextAttributeMap = new LinkedHashMap<String, String>();
    }

    /* Obtains the custom attributes key and values*/
    private void getContextAttributes(JSONNode node) {
        String currentNodeContext = node.getContext();
        List<JSONNode> siblingNodes = node.getSiblingNodes();
        List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();
        
        for (CustomAttributeRule customAttributeRule : customAttributeRules) {
            String customAttributeName = customAttributeRule.getName();
            Pattern customAttributePattern = customAttributeRule.getContext();

            if (!customAttributeRule.isXpathContext()) {
                for (JSONNode subNode : siblingNodes) {
                    String subNodeValue = subNode.getValueString();
                    String subNodeContext = subNode.getContext();

                    if (StringUtils.equals(currentNodeContext, subNodeContext)) {
                        continue;
                    }

                    if (customAttributePattern.matcher(subNodeContext).matches()) {
                        if (!contextAttributeMap.containsKey(customAttributeName)) {
                            contextAttributeMap.put(customAttributeName, subNodeValue);
                        } else {
                            StringBuffer sb = new StringBuffer(contextAttributeMap.get(customAttributeName));
                            sb.append("; " + subNodeValue);
                            contextAttributeMap.put(customAttributeName, sb.toString());
                        }
                    }
                }

            }
        }
    }

    private void breakOnNewline(ChunkList list) {
        Object obj = list.get(0);

        if (obj instanceof Chunk) {
            Chunk trans = (Chunk) obj;
            String text = trans.toString();
            int pos = 0;
            Matcher matcher = patternEOL.matcher(text);

            if (matcher.find(pos)) {
                trans.s = text.substring(0, matcher.start());
                list.add(new Skeleton(matcher.group()));
                pos = matcher.end();
                while (matcher.find(pos)) {
                    list.add(new Chunk(text.substring(pos, matcher.start())));
                    list.add(new Skeleton(matcher.group()));
                    pos = matcher.end();
                }
                if (pos < text.length()) {
                    list.add(new Chunk(text.substring(pos)));
                }
            }
        }
    }

    private void breakOnExternalTags(ChunkList list) {
        if (extractionRules.getExternalTagPattern() == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);

            if (obj instanceof Chunk) {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();
                int pos = 0;

                Matcher matcher = extractionRules.getExternalTagPattern().matcher(text);
                if (matcher.find(pos)) {
                    trans.s = text.substring(0, matcher.start());
                    list.add(++i, new Skeleton(matcher.group()));
                    pos = matcher.end();
                    while (matcher.find(pos)) {
                        list.add(++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, new Skeleton(matcher.group()));
                        pos = matcher.end();
                    }
                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    private void breakOnExternalHTMLTags(ChunkList list) {
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);

            if (obj instanceof Chunk) {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();
                int pos = 0;

                Matcher matcher = patternHTMLExternal.matcher(text);
                if (matcher.find(pos)) {
                    trans.s = text.substring(0, matcher.start());
                    list.add(++i, new Skeleton(matcher.group()));
                    pos = matcher.end();
                    while (matcher.find(pos)) {
                        String subText = text.substring(pos, matcher.start());
                        list.add(++i, new Chunk(subText));
                        list.add(++i, new Skeleton(matcher.group()));
                        pos = matcher.end();
                    }
                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    private void parseInternalHTMLTags(ChunkList list) {
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);

            if (obj instanceof Chunk) {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();
                int pos = 0;

                Matcher matcher = patternHTMLInternal.matcher(text);
                if (matcher.find(pos)) {
                    ChunkList tag = new ChunkList(matcher.group());
                    tag.displayText = null;
                    tag.equivText = null;
                    // Guess at the tag type
                    guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));
                    trans.s = text.substring(0, matcher.start());
                    list.add(++i, tag);
                    pos = matcher.end();
                    while (matcher.find(pos)) {
                        tag = new ChunkList(matcher.group());
                        tag.displayText = null;
                        tag.equivText = null;
                        guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));
                        list.add(++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, tag);
                        pos = matcher.end();
                    }
                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    private void parseInternalTags(ChunkList list) {
        if (extractionRules.getInternalTagPattern() == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);

            if (obj instanceof Chunk) {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();
                int pos = 0;

                Matcher matcher = extractionRules.getInternalTagPattern().matcher(text);
                if (matcher.find(pos)) {
                    ChunkList tag = new ChunkList(matcher.group());
                    tag.displayText = null;
                    tag.equivText = null;
                    // Guess at the tag type
                    guessTagProperties(tag, matcher.group());
                    trans.s = text.substring(0, matcher.start());
                    list.add(++i, tag);
                    pos = matcher.end();
                    while (matcher.find(pos)) {
                        tag = new ChunkList(matcher.group());
                        tag.displayText = null;
                        tag.equivText = null;
                        guessTagProperties(tag, matcher.group());
                        list.add(++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, tag);
                        pos = matcher.end();
                    }
                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    private void removeIllegalCharacters(ChunkList list) {
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);

            if (obj instanceof Chunk) {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();

                int pos = 0;
                Matcher matcher = patternIllegalChars.matcher(text);
                if (matcher.find(pos)) {
                    ChunkList tag = new ChunkList(escapeInvalidChars(matcher.group()));
                    tag.type = "control";
                    tag.displayText = "CONTROL CHARACTER";
                    tag.equivText = " ";
                    trans.s = text.substring(0, matcher.start());
                    list.add(++i, tag);
                    pos = matcher.end();
                    while (matcher.find(pos)) {
                        tag = new ChunkList(escapeInvalidChars(matcher.group()));
                        tag.type = "control";
                        tag.displayText = "CONTROL CHARACTER";
                        tag.equivText = " ";
                        list.add(++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, tag);
                        pos = matcher.end();
                    }
                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    /**
     * Array cannot have empty skeleton or chunk
     */
    private void removeEmptyChunks(ChunkList list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Object obj = list.get(i);

            if (obj instanceof Skeleton) {
                Skeleton skel = (Skeleton) obj;
                if (StringUtils.isEmpty(skel.toString())) {
                    list.remove(obj);
                }
            } else if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                if (StringUtils.isEmpty(chunk.toString())) {
                    list.remove(obj);
                }
            }
        }
    }

    /* Writes the skeleton and the paragraphs of one string value */
    private void outputParagraphs(ChunkList list, String context, char quote) {
        if (debug) {
            logger.debug("\nOutputting " + list);
        }

        // Pull out sub-lists of skeletal stuff, both before and after
        // the actual list of paragraph text.
        ChunkList skelBefore = new ChunkList();
        ChunkList skelAfter = new ChunkList();
        list = extractSurroundingSkeleton(list, skelBefore, skelAfter);
        if (debug) {
            logger.debug("skelBefore=" + skelBefore);
            logger.debug(" skelAfter=" + skelAfter);
            logger.debug("  list new=" + list);
        }

        int max = skelBefore.size();
        for (int i = 0; i < max; i++) {
            Object obj = skelBefore.get(i);
            if (obj instanceof Skeleton) {
                addSkeleton(((Skeleton) obj).toString(), quote);
            } else if (obj instanceof ChunkList) {
                logger.debug("Subtext in skeletal tag not handled.");
            }
        }

        boolean inPara = false;
        boolean extract = false;

        ChunkList temp = new ChunkList();

        int max1 = list.size();
        for (int i = 0; i < max1; i++) {
            Object obj = list.get(i);

            if (obj instanceof Skeleton) {
                flushTranslatable(temp, context, quote);
                addSkeleton(((Skeleton) obj).toString(), quote);
                inPara = false;
                extract = false;
            } else if (obj instanceof Chunk) {
                if (!inPara) {
                    String paraText = getParagraphText(list, i);
                    extract = extractionSupport.isExtractable(paraText);
                    inPara = true;
                }

                if (!extract) {
                    flushTranslatable(temp, context, quote);
                    addSkeleton(((Chunk) obj).toString(), quote);
                } else {
                    temp.add(obj);
                }
            } else if (obj instanceof ChunkList) {
                ChunkList tag = (ChunkList) obj;

                if (!inPara) {
                    String paraText = getParagraphText(list, i);
                    extract = extractionSupport.isExtractable(paraText);
                    inPara = true;
                }

                if (!extract) {
                    flushTranslatable(temp, context, quote);
                    int maxj = tag.size();
                    for (int j = 0; j < maxj; j++) {
                        Object tagObj = tag.get(j);
                        if (tagObj instanceof Chunk) {
                            String tagText = ((Chunk) tagObj).toString();
                            addSkeleton(tagText, quote);
                        } else if (tagObj instanceof ChunkList) {
                            logger.debug("Subtext in skeletal tag not handled.");
                        }
                    }
                } else {
                    temp.add(tag);
                }
            } else {
                throw new RuntimeException("Unexpected object in list: " + obj);
            }
        }

        // Process skelAfter's tail
        flushTranslatable(temp, context, quote);
        int max2 = skelAfter.size();
        for (int i = 0; i < max2; i++) {
            Object obj = skelAfter.get(i);
            if (obj instanceof Skeleton) {
                addSkeleton(((Skeleton) obj).toString(), quote);
            } else if (obj instanceof ChunkList) {
                logger.debug("Subtext in skeletal tag not handled.");
            }
        }
    }

    private ChunkList extractSurroundingSkeleton(ChunkList list, ChunkList skelBefore, ChunkList skelAfter) {
        if (list.isEmpty()) {
            return list;
        }

        int start = 0;
        int end = list.size() - 1;

        Object obj = list.get(start);
        while (obj instanceof Skeleton && start < end) {
            skelBefore.add(obj);
            obj = list.get(++start);
        }

        obj = list.get(end);
        while (obj instanceof Skeleton && end > start) {
            skelAfter.add(0, obj);
            obj = list.get(--end);
        }

        return new ChunkList(list.subList(start, end + 1));
    }

    /* Used to determine how to extract sentence */
    private String getParagraphText(ChunkList list, int index) {
        StringBuffer result = new StringBuffer();
        while (index < list.size()) {
            Object obj = list.get(index++);
            if (obj instanceof Chunk) {
                result.append(((Chunk) obj).toString());
            } else if (obj instanceof ChunkList) {
                // Nothing more required...
            } else if (obj instanceof Skeleton) {
                break;
            }
        }
        return result.toString();
    }

    private void guessTagProperties(ChunkList tag, String text) {
        if (patternInlineBreak.matcher(text).matches()) {
            tag.equivText = " ";
            tag.type = "";
            tag.displayText = "";
        }
    }

    private void guessHTMLTagProperties(ChunkList tag, String text, String tagName) {
        if ("".equalsIgnoreCase(tagName)) {
            tag.type = "link";
        } else if ("".equalsIgnoreCase(tagName)) {
            tag.type = "bold";
        } else if ("strong".equalsIgnoreCase(tagName)) {
            tag.type = "bold";
        } else if ("".equalsIgnoreCase(tagName)) {
            tag.type = "italic";
        } else if ("".equalsIgnoreCase(tagName)) {
            tag.type = "italic";
        } else if ("".equalsIgnoreCase(tagName)) {
            tag.type = "underlined";
        } else if ("sub".equalsIgnoreCase(tagName)) {
            tag.type = "x-sub";
        } else if ("".equalsIgnoreCase(tagName)) {
            tag.type = "x-sub";
        } else {
            tag.type = "x-unknown";
        }
    }

    private void flushTranslatable(ChunkList content, String context, char quote) {
        if (content.isEmpty()) {
            return;
        }

        int tagIndex = 0;
        XliffTranslatableContentBuilder segBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        int max = content.size();
        for (int i = 0; i < max; i++) {
            Object obj = content.get(i);

            if (obj instanceof Chunk) {
                segBuilder.addText(((Chunk) obj).toString());
            } else if (obj instanceof ChunkList) {
                ChunkList tag = (ChunkList) obj;
                XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
                tagBuilder.addText(tag.get(0).toString());
                TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(), mapXliffTagType(PlaceableTagName.PH, tag.type), String.valueOf(tagIndex++));
                placeable.setEquivText(tag.equivText);
                placeable.setDisplayText(StringUtils.defaultIfEmpty(tag.displayText, null));
                segBuilder.addPlaceable(placeable);
            } else {
                throw new RuntimeException("Unexpected object in para list.");
            }
        }

        Map<String, String> attributes = new LinkedHashMap<String, String>();
        context = removeTrailingPound(context);
        attributes.put("json-context", context);

        if (!contextAttributeMap.isEmpty()) {
            for (String key : contextAttributeMap.keySet()) {
                String value = contextAttributeMap.get(key);
                attributes.put(key, value);
            }
        }
        XliffParagraph para = builder.addParagraph(segBuilder.getTranslatableContent());
        para.addUserAttributes(attributes);

        if (quote == '\'') {
            para.setExtype("");
        }

        /* Add paragraph id to skeleton */
        skeleton.append("");
        skeleton.append(para.getId());
        skeleton.append("");
        content.clear();
    }

    private String escapeInvalidChars(String str) {
        StringBuffer result = new StringBuffer();
        int max = str.length();
        for (int i = 0; i < max; i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\u0000':
                    result.append("");
                    break;
                case '\u0001':
                    result.append("");
                    break;
                case '\u0002':
                    result.append("");
                    break;
                case '\u0003':
                    result.append("");
                    break;
                case '\u0004':
                    result.append("");
                    break;
                case '\u0005':
                    result.append("");
                    break;
                case '\u0006':
                    result.append("");
                    break;
                case '\u0007':
                    result.append("");
                    break;
                case '\u0008':
                    result.append("");
                    break;
                case '\u000B':
                    result.append("");
                    break;
                case '\u000C':
                    result.append("");
                    break;
                case '\u000E':
                    result.append("");
                    break;
                case '\u000F':
                    result.append("");
                    break;
                case '\u0010':
                    result.append("");
                    break;
                case '\u0011':
                    result.append("");
                    break;
                case '\u0012':
                    result.append("");
                    break;
                case '\u0013':
                    result.append("");
                    break;
                case '\u0014':
                    result.append("");
                    break;
                case '\u0015':
                    result.append("");
                    break;
                case '\u0016':
                    result.append("");
                    break;
                case '\u0017':
                    result.append("");
                    break;
                case '\u0018':
                    result.append("");
                    break;
                case '\u0019':
                    result.append("");
                    break;
                case '\u001A':
                    result.append("");
                    break;
                case '\u001B':
                    result.append("");
                    break;
                case '\u001C':
                    result.append("");
                    break;
                case '\u001D':
                    result.append("");
                    break;
                case '\u001E':
                    result.append("");
                    break;
                case '\u001F':
                    result.append("");
                    break;
                default:
                    result.append(ch);
            }
        }
        return result.toString();
    }

    private static final PlaceableTypeHolder mapXliffTagType(PlaceableTagName tagName, String type) {
        type = XmlUtils.encodeXmlEntities(type);
        return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
    }

    /* Code below this is code added to execute extraction rules */
    private void addSkeleton(String text, char quote) {
        skeleton.append(StringWriterHelper.writeString(text, quote));
    }

    /* Determines if context can or cannot be extracted */
    private boolean canExtractContext(String context) {
        if (extractionRules.isExtractAll()) {
            List<Pattern> negativeContexts = extractionRules.getNegativeContexts();

            if (CollectionUtils.isNotEmpty(negativeContexts)) {
                int max = negativeContexts.size();
                for (int i = 0; i < max; i++) {
                    Pattern contextPattern = negativeContexts.get(i);
                    if (contextPattern.matcher(context).matches()) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            List<Pattern> positiveContexts = extractionRules.getPositiveContexts();

            if (CollectionUtils.isNotEmpty(positiveContexts)) {
                int max = positiveContexts.size();
                for (int i = 0; i < max; i++) {
                    Pattern contextPattern = positiveContexts.get(i);
                    if (contextPattern.matcher(context).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* Determines if value can or cannot be extracted */
    private boolean canExtractValue(String value) {
        if (extractionRules.isExtractAll()) {
            List<Pattern> negativeValues = extractionRules.getNegativeValues();
            if (CollectionUtils.isNotEmpty(negativeValues)) {
                int max = negativeValues.size();
                for (int i = 0; i < max; i++) {
                    Pattern valuePattern = negativeValues.get(i);
                    if (valuePattern.matcher(value).matches()) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            List<Pattern> positiveValues = extractionRules.getPositiveValues();
            if (CollectionUtils.isNotEmpty(positiveValues)) {
                int max = positiveValues.size();
                for (int i = 0; i < max; i++) {
                    Pattern valuePattern = positiveValues.get(i);
                    if (valuePattern.matcher(value).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* This method is used to calculate the node which is related to the custom attribute */
    private void calculateCustomAttributeNodeContext(String xpathContext) {
        List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();
        for (CustomAttributeRule customAttributeRule : customAttributeRules) {
            if (customAttributeRule.isXpathContext()) {
                String customAttributeContext = customAttributeRule.getContextAsString();
                // Note we should replace [i] first and then calculate .. and /
                xpathContext = xpathContext.replaceAll("\\[[0-9]+\\]", "");  // Remove all array index, since they are useless                           
                int upLevel = 0;  // The number of ../
                boolean selectAll = false;
                int max = customAttributeContext.length();
                for (int i = 0; i < max; i++) {
                    // Check if we end already
                    if (i == max - 1) {
                        break;
                    }
                    char ch = customAttributeContext.charAt(i);
                    // Check to see if we go up level
                    if (ch == '.' && i < max) {
                        char nextChar = customAttributeContext.charAt(i + 1);
                        if (nextChar == '.') {
                            upLevel++;
                            i++;
                        }
                    } else if (ch == '/' && i < max) {
                        char nextChar = customAttributeContext.charAt(i + 1);
                        if (nextChar == '/') {
                            selectAll = true;
                            break;
                        }
                    }
                }
                // Get final node key
                StringBuilder nodeKey = new StringBuilder();
                for (int i = customAttributeContext.length() - 1; i >= 0; i--) {
                    char ch = customAttributeContext.charAt(i);
                    if (ch == '/') {
                        break;
                    }
                    nodeKey.insert(0, ch);
                }
                StringBuilder sb = new StringBuilder();
                String[] subXpathContext = xpathContext.split("/");
                // Only when the up level fits inside the context
                if (upLevel < subXpathContext.length - 2) {
                    int max1 = subXpathContext.length - upLevel;
                    for (int j = 0; j < max1; j++) {
                        sb.append(subXpathContext[j]);
                        sb.append("/");
                    }
                    if (selectAll) {
                        sb.append(".*");
                    }
                    sb.append(nodeKey.toString());
                    String newContext = sb.toString().substring(1);
                    // compile Pattern.DOTALL to make the . match any character, including a line terminator. 
                    Pattern pattern = Pattern.compile(newContext, Pattern.DOTALL);
                    if (!contextSet.contains(pattern)) {
                        contextSet.add(pattern);
                    }
                }
            }
        }

    }

    private boolean isContextAttribute(JSONNode node) {
        List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();
        String nodeContext = node.getContext();

        // Check the custom attribute rules that are not xpath contexts
        for (CustomAttributeRule customAttributeRule : customAttributeRules) {
            if (customAttributeRule.isXpathContext()) {
                continue;
            }

            Pattern customAttributePattern = customAttributeRule.getContext();

            // Sibling node is context attribute for current subNode
            if (customAttributePattern.matcher(nodeContext).matches()) {
                return true;
            }
        }

        // Check context specified using custom attribute 
        for (Pattern pattern : contextSet) {
            for (CustomAttributeRule customAttributeRule : customAttributeRules) {
                if (customAttributeRule.isXpathContext()) {
                    if (pattern.matcher(nodeContext).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String removeTrailingPound(String s) {
        if (s == null) {
            return "";
        }
        boolean endOfPound = false;
        StringBuilder sb = new StringBuilder();
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (endOfPound) {
                sb.insert(0, c);
            } else if (c == '#' && !endOfPound) {
                continue;
            } else if (c == '#') {
                continue;
            } else {
                endOfPound = true;
                sb.insert(0, c);
            }
        }
        return sb.toString();
    }

    public void handleSkeleton(String text) {
        skeleton.append(text);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setListener(XliffNotificationListener listener) {
        this.listener = listener;
    }

    public void setSourceLocale(Locale locale) {
        this.sourceLocale = locale;
    }

    public void setTargetLocale(Locale locale) {
        this.targetLocale = locale;
    }

    public void setParagraphsPerPage(int paraPerPage) {
        this.paragraphsPerPage = paraPerPage;
    }
}
