/*
 * Splits each value of a properties-style input into skeleton text, translatable text and inline
 * placeholders, and writes the result to a PseudoDom. extract walks the parser's tokens. Keys and
 * comments go straight to the skeleton, and each value that is not excluded goes to
 * standardValueHandler. That method wraps the value in a ChunkList and runs a fixed sequence of
 * splitting passes. Each pass scans only plain Chunks and cuts its matches out as Skeleton
 * elements, which break paragraphs, or as nested ChunkList tags, which stay inline.
 * outputParagraphs then emits the list. The patterns and switches come from loadRules, while
 * currentKey and unicodeSet carry state from one value to the next.
 */
package org.brarimex.filters3.extractor.properties;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.foundation3.codec.JavaUnicodeCodec;

/**
 * One instance keeps state between the values of one input: currentKey from the last key token,
 * the tag generator reset after each value, and unicodeSet, which is only ever added to.
 */
public class Extractor extends BaseExtractor {

    // A backslash followed by a line break: the value continues on the next line.
    private static Pattern patternContinuation = Pattern.compile("\\\\(\r\n?|\n)");

    // A tag consisting only of a line break (raw, escaped \r or <br>),
    // optionally surrounded by spaces or tabs.
    private static Pattern patternInlineBreak = Pattern.compile("^( |\t)*(([\r\n]|\\\\r)+|</?br */?>|&lt;/?br */?&gt;)( |\t)*$", Pattern.CASE_INSENSITIVE);

    /**
     * Paragraph-level tags, each cut out as a Skeleton. The name must be followed by '/', a space
     * or '>', so "<pre class=x>" matches but "<preview>" does not.
     */
    private static Pattern patternHTMLExternal = Pattern
        .compile("</?(html|head|meta|title|body|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|"
            + "figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|col|colgroup)([/ ][^>]*)?>", Pattern.CASE_INSENSITIVE);

    /**
     * Inline tags, each turned into a placeholder whose type comes from group 1. Backtracking over
     * the alternation lets "<br>" match as br after b fails, while "<bold>" matches nothing.
     */
    private static Pattern patternHTMLInternal = Pattern
        .compile("</?(a|abbr|acronym|area|b|basefont|bdo|blink|br|cite|code|del|dfn|em|font|i|img|ins|kbd|keygen|label|map|mark|nobr|output|q|s|samp|small|span|strike|strong|sub|sup|time|tt|u|var|wbr)([/ ][^>]*)?>", Pattern
            .CASE_INSENSITIVE);

    // Input props
    public static final String CONFIG_EXTRACT_CUSTOM_PROPERTYNAME_AS_CONTEXT = "generic.properties.stringid.as.context.attribute";

    // Extraction directives
    // Whether to parse HTML tags
    public static final String CONFIG_PARSE_HTML = "generic.properties.parse-html";

    // ESP newline
    public static final String CONFIG_BREAK_ON_ESP_NEWLINE = "generic.properties.esp-newline-chars";

    // Whether to break on newline
    public static final String CONFIG_BREAK_ON_NEWLINE = "generic.properties.break-on-newline";

    // Whether to decode unicode
    public static final String CONFIG_DECODE_UNICODE = "generic.properties.decode-unicode";

    // regex of inline tag
    public static final String CONFIG_INLINE_TAG_REGEX = "generic.properties.inline-tag-regex";

    // regex of external tag
    public static final String CONFIG_EXTERNAL_TAG_REGEX = "generic.properties.external-tag-regex";

    // Decode unicode for extracting and encode unicode on post-processing.
    public static final String CONFIG_ENCODE_DECODE_UNICODE = "generic.properties.decode-encode-unicode";

    /**
     * Fixed text copied unchanged to the skeleton; in a list it also ends the current paragraph
     * run in outputParagraphs.
     */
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

    /**
     * Candidate translatable text; the splitting passes reassign s in place when they cut a match
     * out of it.
     */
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

    /**
     * Serves both as the whole split value and as one inline tag. As a tag it holds a single Chunk
     * with the raw tag text, and type, displayText and equivText shape the placeholder written for
     * it.
     */
    private static class ChunkList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;

        public int maxlen;

        /**
         * datatype and extype stay null unless the six-argument constructor sets them;
         * outputParagraphs passes them with type to setTranslatableAttrs for a tag.
         */
        public String datatype;

        public String extype;

        /**
         * Placeholder kind passed to getPlaceholderTag; stays "unknown" unless a guess method
         * changes it.
         */
        public String type = "unknown";

        public Map<String, String> customParaAttrs;

        public int tmxTagType = 4;

        public int externalMatchingCount;

        public int internalMatchingCount;

        public int position = -1; // -1: unknown

        public String equivText;

        public String displayText;

        public ChunkList() {
            super();
        }

        /**
         * Copies the given elements, which lets extractSurroundingSkeleton detach its result from
         * a sublist view.
         */
        public ChunkList(List<Object> list) {
            super(list);
        }

        /**
         * One-element tag list, the form the internal-tag passes build for each match.
         */
        public ChunkList(String s) {
            add(new Chunk(s));
        }

        public ChunkList(String s, String datatype, String extype, String type,
                int maxlen, Map<String, String> customParaAttrs) {
            add(new Chunk(s));
            this.datatype = datatype;
            this.extype = extype;
            this.type = type;
            this.maxlen = maxlen;
            this.customParaAttrs = customParaAttrs;
        }
    }

    // Extraction directives
    private boolean debug = false;

    /**
     * Attribute name under which each translatable piece records the current property key; an
     * empty value turns the attribute off.
     */
    private String extractCustomNameToContext = "property-name";

    private boolean parseHtml = false;

    private boolean breakOnNewline = true;

    private boolean decodeUnicode = true;

    private String inlineTagRegexp = "";

    private String externalTagRegexp = "";

    /**
     * End-of-sentence characters; loadRules turns each one into an alternative of the lookbehind
     * in espPattern.
     */
    private String esps = ".!?:";

    private boolean decodeEncodeUnicode = false; // used only when decodeUnicode is false.

    /**
     * Every character decoded by handleUnicodes. Nothing shown removes entries, so it grows across
     * all values of the input.
     */
    private Set<String> unicodeSet = new HashSet<String>();

    private Pattern unicodePattern = Pattern.compile("\\\\(u[0-9a-fA-F]{4})");

    /**
     * The tag patterns stay null unless loadRules receives a non-empty regex, and a null pattern
     * makes its pass return at once.
     */
    private Pattern internalTagPattern = null;

    private Pattern externalTagPattern = null;

    /**
     * Built by loadRules from esps and left null when esps is empty.
     */
    private Pattern espPattern = null;

    private JavaUnicodeCodec m_javaCodec = new JavaUnicodeCodec();

    private TagGenerationContext tagGenerator;

    private PseudoDom m_dom;

    /**
     * Set by each key token and kept until the next one, so every value is tagged with the key
     * read before it.
     */
    private String currentKey; // key of the current property.

    // for current custom para
    private Map<String, String> customParaAttrs;

    public Extractor() {
    }

    /**
     * Called at the start of each extract run.
     */
    public void setFormat() {
        setMainFormat("generic-prop");
    }

    /**
     * Reads tokens until type 4. The reader is closed in every case, including when a handler
     * throws.
     */
    @Override
    public void extract() throws ExtractorException {
        setFormat();

        tagGenerator = getTagGenerationContext();
        m_dom = getPseudoDom();

        Reader inputReader = readInput();

        try {
            PropParser parser = new PropParser(inputReader);
            PropToken token = parser.getNextToken();

            // token types: 2 = value, 3 = comment, 4 = end of input, 6 = key
            while (token.m_nType != 4) {
                if (debug) {
                }

                // Excluded values fall through to the else branch and are kept verbatim as
                // skeleton.
                if (token.m_nType == 2 && !exclude()) {
                    standardValueHandler(token);
                    // Reset after every value so that placeholder state does not carry over into
                    // the next value.
                    tagGenerator.reset(); // per string.
                } else {
                    if (token.m_nType == 6) {
                        currentKey = token.m_strContent;
                    } else if (token.m_nType == 3) {
                        // Drops the first character before the directive readers see the text; the
                        // full token text still goes to the skeleton below.
                        String str_comment = token.m_strContent.substring(1);
                        readMetaMarkup(str_comment);
                        readExtractionDirectiveComment(str_comment);
                    }

                    // Keys, comments, excluded values and any other token type are written
                    // unchanged.
                    m_dom.addSkeleton(token.m_strContent);
                }

                token = parser.getNextToken();
            }
        } finally {
            IOUtils.closeQuietly(inputReader);
        }
    }

    /**
     * The order of the passes matters. Each pass scans only Chunks, so text already cut out by an
     * earlier pass is never matched again, and paragraph breaks take precedence over inline
     * placeholders for the same text.
     */
    private void standardValueHandler(PropToken p_token)
            throws ExtractorException {
        String input = p_token.m_strContent;
        PropTmxEncoder tmx = new PropTmxEncoder(getMainFormat(), tagGenerator);
        tmx.setErasable(PropConstants.ALL_TMX_NON_ERASABLE);
        tmx.enableTmxOnLeadingSpaces(true);

        if (debug) {
            System.err.println("Handling value `" + input + "'");
        }

        // Decoding happens before any splitting, so every later pattern sees the decoded text.
        if (decodeUnicode) {
            input = m_javaCodec.decode(input);
            if (debug) {
                System.err.println("Unicode-escaped value `" + input + "'");
            }
        }

        ChunkList list = new ChunkList();
        list.add(new Chunk(input));

        // Break on texts meaning newline
        if (breakOnNewline) {
            // This must run first because breakOnContinuations looks only at element 0, which at
            // this point is the whole value.
            breakOnContinuations(list);
        }
        if (debug) {
            System.err.println("After continuations: " + list);
        }

        // Break on esp plus newline
        breakOnESPPlusNewlines(list);

        // Do tag-based breaking: external (paragraph-breaking) HTML and other
        // tags first, then internal HTML and other (internal) tags.
        if (parseHtml) {
            breakOnExternalHTMLTags(list);
            parseInternalHTMLTags(list);
        }

        // Break on external tags
        breakOnExternalTags(list);

        // Break on internal tags
        parseInternalTags(list);

        // Handle Unicodes
        handleUnicodes(list);

        // Finally, dump output out after adjusting vector of prog pieces
        outputParagraphs(list);
    }

    // Multiline handling: lines ending with "\" are continued on the next,
    // and there should be a line break character in the resulting translatable
    // string to be handled.
    // Mixed newline styles are allowed (CRLF is handled first).
    // Note: Modifies the first string of the list in place.
    private void breakOnContinuations(ChunkList list) {
        int pos;
        Object obj = list.get(0); // initial string with value
        if (obj instanceof Chunk) {
            Chunk chunk = (Chunk) obj;
            String text = chunk.toString();

            pos = 0;
            Matcher matcher = patternContinuation.matcher(text);
            // Example: "one", then a backslash and a line feed, then "two". The first Chunk
            // becomes "one", followed by a Skeleton holding the backslash and line feed, then
            // Chunk "two".
            if (matcher.find(pos)) {
                chunk.s = text.substring(0, matcher.start());
                list.add(new Skeleton(matcher.group()));

                // Each later match appends the text since the previous match, then the match
                // itself. Appending at the end keeps source order because nothing follows element
                // 0 yet. Adjacent matches leave an empty Chunk between them.
                for (pos = matcher.end(); matcher.find(pos); pos = matcher
                    .end()) {
                    list.add(new Chunk(text.substring(pos, matcher.start())));
                    list.add(new Skeleton(matcher.group()));
                }

                // Text after the last match is added only when it is non-empty.
                if (pos < text.length()) {
                    list.add(new Chunk(text.substring(pos)));
                }
            }
        }
    }

    // Break on strings that meeting the end-of-sentence puncutation plus
    // newlines.
    private void breakOnESPPlusNewlines(ChunkList list) {
        int pos;

        // Until loadRules builds espPattern, and whenever esps is empty, no split happens here.
        if (espPattern == null) {
            return;
        }

        // Pieces are inserted right after the current element with ++i. After the inner loop, i
        // points at the last inserted piece, so the for loop resumes with the element that
        // followed the original Chunk.
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                String text = chunk.toString();

                pos = 0;
                Matcher matcher = espPattern.matcher(text);
                // Example with esps ".!?:": "Done." then backslash-n then "Next". The lookbehind
                // requires the period but does not consume it, so the Chunk keeps "Done.", the
                // Skeleton holds the backslash-n with surrounding whitespace, and "Next" becomes a
                // new Chunk.
                if (matcher.find(pos)) {
                    chunk.s = text.substring(0, matcher.start());
                    list.add(++i, new Skeleton(matcher.group()));

                    for (pos = matcher.end(); matcher.find(pos); pos = matcher
                        .end()) {
                        list.add(
                            ++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, new Skeleton(matcher.group()));
                    }

                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    // Break on external tags
    private void breakOnExternalTags(ChunkList list) {
        int pos;

        // Skipped unless a non-empty external-tag regex was configured.
        if (externalTagPattern == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                String text = chunk.toString();

                pos = 0;
                Matcher matcher = externalTagPattern.matcher(text);
                // Uses the same cut-and-insert scheme as breakOnESPPlusNewlines; a match at
                // position 0 leaves the original Chunk empty.
                if (matcher.find(pos)) {
                    chunk.s = text.substring(0, matcher.start());
                    list.add(++i, new Skeleton(matcher.group()));

                    for (pos = matcher.end(); matcher.find(pos); pos = matcher
                        .end()) {
                        list.add(
                            ++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, new Skeleton(matcher.group()));
                    }

                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    // Break on external HTML tags
    private void breakOnExternalHTMLTags(ChunkList list) {
        int pos;

        // Runs whenever parseHtml is set, using the fixed block-tag list in place of a configured
        // regex.
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                String text = chunk.toString();

                pos = 0;
                Matcher matcher = patternHTMLExternal.matcher(text);
                if (matcher.find(pos)) {
                    chunk.s = text.substring(0, matcher.start());
                    list.add(++i, new Skeleton(matcher.group()));

                    for (pos = matcher.end(); matcher.find(pos); pos = matcher
                        .end()) {
                        list.add(
                            ++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, new Skeleton(matcher.group()));
                    }

                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    // Do internal HTML matching; guess tag types.
    private void parseInternalHTMLTags(ChunkList list) {
        int pos;

        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                String text = chunk.toString();

                pos = 0;
                Matcher matcher = patternHTMLInternal.matcher(text);
                if (matcher.find(pos)) {
                    // Each match becomes a one-Chunk ChunkList placeholder rather than a Skeleton,
                    // so it stays inside the paragraph. Type, display and equivalent text start
                    // cleared before guessing.
                    ChunkList tag = new ChunkList(matcher.group());
                    tag.type = "unknown";
                    tag.displayText = null;
                    tag.equivText = null;
                    guessHTMLTagProperties(tag, matcher.group(), matcher.group(1));

                    chunk.s = text.substring(0, matcher.start());
                    list.add(++i, tag);

                    for (pos = matcher.end(); matcher.find(pos); pos = matcher
                        .end()) {
                        tag = new ChunkList(matcher.group());
                        tag.type = "unknown";
                        tag.displayText = null;
                        tag.equivText = null;
                        guessHTMLTagProperties(
                            tag, matcher.group(), matcher.group(1));

                        // The Chunk for the text before this match is inserted ahead of its tag,
                        // which keeps source order.
                        list.add(
                            ++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, tag);
                    }

                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    // Do internal tag parsing; guess tag types.
    private void parseInternalTags(ChunkList list) {
        int pos;

        if (internalTagPattern == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                String text = chunk.toString();

                pos = 0;
                Matcher matcher = internalTagPattern.matcher(text);
                if (matcher.find(pos)) {
                    ChunkList tag = new ChunkList(matcher.group());
                    tag.type = "unknown";
                    tag.displayText = null;
                    tag.equivText = null;
                    // Configured tags have no name group, so only the line-break test in
                    // guessTagProperties can give them a type.
                    guessTagProperties(tag, matcher.group());

                    chunk.s = text.substring(0, matcher.start());
                    list.add(++i, tag);

                    for (pos = matcher.end(); matcher.find(pos); pos = matcher
                        .end()) {
                        tag = new ChunkList(matcher.group());
                        tag.type = "unknown";
                        tag.displayText = null;
                        tag.equivText = null;
                        guessTagProperties(tag, matcher.group());

                        list.add(
                            ++i, new Chunk(text.substring(pos, matcher.start())));
                        list.add(++i, tag);
                    }

                    if (pos < text.length()) {
                        list.add(++i, new Chunk(text.substring(pos)));
                    }
                }
            }
        }
    }

    /**
     * Does anything only when decodeUnicode is off and decodeEncodeUnicode is on. Otherwise the
     * text was either decoded before splitting or is meant to stay escaped.
     */
    private void handleUnicodes(ChunkList list) {
        int pos;

        if (decodeUnicode || !decodeEncodeUnicode) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof Chunk) {
                Chunk chunk = (Chunk) obj;
                String text = chunk.toString();

                pos = 0;
                Matcher matcher = unicodePattern.matcher(text);
                if (matcher.find(pos)) {
                    StringBuffer temp = new StringBuffer(text
                            .substring(0, matcher.start()));

                    String unicode = StringEscapeUtils
                            .unescapeJava(matcher.group());
                    temp.append(unicode);
                    unicodeSet.add(unicode);

                    for (pos = matcher.end(); matcher.find(pos); pos = matcher
                        .end()) {
                        temp.append(text.substring(pos, matcher.start()));

                        unicode = StringEscapeUtils
                                .unescapeJava(matcher.group());
                        temp.append(unicode);
                        unicodeSet.add(unicode);
                    }

                    if (pos < text.length()) {
                        temp.append(text.substring(pos));
                    }

                    chunk.s = temp.toString();
                }
            }
        }
    }

    // Assumes all list elements are atomic (but could be either translatable
    // text or skeleton)
    // There are also lots of complications to handle; e.g., when two tags appear
    // with no string in between or with tag(s) and skeleton (and nothing else)
    // in between. (These, separately or in combination, lead to empty
    // translatable strings.)
    private void outputParagraphs(ChunkList list) {
        if (debug) {
            System.err.println("\nOutputting " + list);
        }

        // Ensure skeleton at start of list as a vector. Then process
        // each element as either skeleton or translatable.
        // And the same for end.
        // Output whole list but checking emptiness of each contiguous
        // translatable string and of each para thereof, etc.
        ChunkList skelBefore = new ChunkList();
        ChunkList skelAfter = new ChunkList();
        list = extractSurroundingSkeleton(list, skelBefore, skelAfter);
        if (debug) {
            System.err.println("skelBefore=" + skelBefore);
            System.err.println(" skelAfter=" + skelAfter);
            System.err.println("  list new=" + list);
        }

        // Leading skeleton is written before any paragraph handling.
        int max = skelBefore.size();
        for (int i = 0; i < max; i++) {
            Object obj = skelBefore.get(i);
            if (obj instanceof Skeleton) {
                m_dom.addSkeleton(((Skeleton) obj).toString());
            } else if (obj instanceof ChunkList) {
                System.err.println("Subtext in skeletal tag not handled.");
            }
        }

        // inPara stays true through a run of Chunks and tags with no Skeleton between them, and
        // extract holds the decision for that run.
        boolean inPara = false;
        boolean extract = false;
        int max1 = list.size();
        for (int i = 0; i < max1; i++) {
            Object obj = list.get(i);
            if (obj instanceof Skeleton) {
                m_dom.addSkeleton(((Skeleton) obj).toString());
                // A Skeleton ends the run, so the next Chunk triggers a fresh extractability
                // decision.
                inPara = false;
            } else if (obj instanceof Chunk) {
                if (!inPara) {
                    // The decision is made once per run, from the joined text of the run's Chunks
                    // up to the next Skeleton, and applies to every Chunk and tag in that run.
                    String paraText = getParagraphText(list, i);
                    extract = getExtractionSupport().isExtractable(paraText);
                    if (debug) {
                        System.err
                            .println("Para text=`" + paraText + "` - extracts: "
                                    + extract);
                    }
                    inPara = true;
                }

                String text = ((Chunk) obj).toString();

                if (!extract) {
                    m_dom.addSkeleton(text);
                } else {
                    m_dom.addTranslatable(text);
                    // When a property-name attribute is configured, the piece just added gets that
                    // name mapped to currentKey.
                    if (!extractCustomNameToContext.isEmpty()) {
                        customParaAttrs = new HashMap<String, String>();
                        customParaAttrs
                            .put(extractCustomNameToContext, currentKey);
                        m_dom.setTranslatableAttrs(customParaAttrs);
                    }
                    m_dom.setTranslatableAttrs("generic-prop", null, null);
                }

            } else if (obj instanceof ChunkList) {
                ChunkList tag = (ChunkList) obj;

                // A tag is judged by extract, which only a Chunk sets. A tag met before any Chunk
                // of this value sees false and goes to the skeleton.
                if (!extract) {
                    int maxj = tag.size();
                    for (int j = 0; j < maxj; j++) {
                        Object tagObj = tag.get(j);
                        if (tagObj instanceof Chunk) {
                            String tagText = ((Chunk) tagObj).toString();
                            m_dom.addSkeleton(tagText);
                        } else if (tagObj instanceof ChunkList) {
                            System.err
                                .println("Subtext in skeletal tag not handled.");
                        }
                    }
                } else {
                    // Take placeholder's properties into account in the TMX
                    TagGenerator generator = tagGenerator
                            .getPlaceholderTag(tag.type);
                    generator.setDisplayText(tag.displayText);
                    generator.setEquivText(tag.equivText);
                    generator.setErasable(false);
                    m_dom.addTranslatable(generator.getStart());
                    m_dom.setTranslatableAttrs(tag.datatype, tag.extype,
                        tag.type);

                    int maxj = tag.size();
                    for (int j = 0; j < maxj; j++) {
                        Object tagObj = tag.get(j);
                        if (tagObj instanceof Chunk) {
                            String tagText = ((Chunk) tagObj).toString();
                            m_dom.addTranslatable(tagText);
                        } else if (tagObj instanceof ChunkList) {
                            System.err
                                .println("Subtext in tag not handled.");
                        }
                    }
                    m_dom.addTranslatable(generator.getEnd());
                }
            } else {
                // The passes add only Skeleton, Chunk and ChunkList elements, so this is reached
                // only if another element type is put in the list.
                throw new RuntimeException("Unexpected object in list: " + obj);
            }
        }

        int max2 = skelAfter.size();
        for (int i = 0; i < max2; i++) {
            Object obj = skelAfter.get(i);
            if (obj instanceof Skeleton) {
                m_dom.addSkeleton(((Skeleton) obj).toString());
            } else if (obj instanceof ChunkList) {
                System.err.println("Subtext in skeletal tag not handled.");
            }
        }

        // Setup pattern for encoding unicode
        if (decodeEncodeUnicode && unicodeSet.size() > 0) {
            StringBuffer temp = new StringBuffer();
            temp.append("(");
            for (String unicode : unicodeSet) {
                temp.append("(");
                temp.append(unicode);
                temp.append(")|");
            }
            temp.setLength(temp.length() - 1);
            temp.append(")");
            m_dom.setDecodedUncodePattern(temp.toString());
        }
    }

    // Remove skeletal tags surrounding text; slice off skeletal portions at start
    // and end of list and put them into corresponding skel lists, returning the
    // (inside) middle portion (which may be empty).
    private ChunkList extractSurroundingSkeleton(ChunkList list,
            ChunkList skelBefore,
            ChunkList skelAfter) {
        // Example: [Skeleton a, Chunk b, tag c, Skeleton d] puts a in skelBefore and d in
        // skelAfter, and returns [b, c].
        int start = 0;
        int end = list.size() - 1;

        Object obj = list.get(start);
        while (obj instanceof Skeleton && start <= end) {
            skelBefore.add(obj);
            start++;
            obj = list.get(start);
        }

        obj = list.get(end);
        while (obj instanceof Skeleton && end > start) {
            skelAfter.add(obj);
            end--;
            obj = list.get(end);
        }

        // subList is a view, so copying it into a new ChunkList separates the result from the
        // input list.
        return new ChunkList(list.subList(start, end + 1));
    }

    // List contains an element at `index' that is a string, so step through,
    // interested in greedy step-through until hit something that is a skeletal
    // tag. Translatable tags contribute nothing to the text.
    private String getParagraphText(ChunkList list, int index) {
        StringBuffer result = new StringBuffer();

        // index is a local copy, so advancing it does not move the caller's loop.
        while (index < list.size()) {
            Object obj = list.get(index++);
            if (obj instanceof Chunk) {
                result.append(((Chunk) obj).toString());
            } else if (obj instanceof ChunkList) {
                // translatable tag so add nothing.
            } else if (obj instanceof Skeleton) {
                break;
            }
        }
        return result.toString();
    }

    /**
     * Only line-break tags are classified, and any other configured tag keeps "unknown". Examples
     * that match patternInlineBreak: "<br/>", " \r " and "&lt;br&gt;".
     */
    private void guessTagProperties(ChunkList tag, String text) {
        if (patternInlineBreak.matcher(text).matches()) {
            // convert to space so a word is not split.
            tag.equivText = " ";
            tag.type = "lb";
            tag.displayText = "\\n";
        }
    }

    /**
     * Maps names case-insensitively to placeholder types; names not listed, such as span or img,
     * keep "unknown".
     */
    private void guessHTMLTagProperties(ChunkList tag, String text,
            String tagName) {
        if ("a".equalsIgnoreCase(tagName)) {
            tag.type = "link";
        } else if ("b".equalsIgnoreCase(tagName)
                || "strong".equalsIgnoreCase(tagName)) {
            tag.type = "bold";
        } else if ("i".equalsIgnoreCase(tagName)
                || "em".equalsIgnoreCase(tagName)) {
            tag.type = "italic";
        } else if ("u".equalsIgnoreCase(tagName)) {
            tag.type = "ulined";
        } else if ("sub".equalsIgnoreCase(tagName)) {
            tag.type = "x-sub";
        } else if ("sup".equalsIgnoreCase(tagName)) {
            tag.type = "x-sub";
        } else if ("font".equalsIgnoreCase(tagName)) {
            tag.type = "font";
        }
    }

    private void readExtractionDirectiveComment(String p_comment) {
        p_comment = p_comment.trim();
    }

    @Override
    protected TagGenerationContext createTagGenerationContext(
            TagGenerationContext context) {
        return new PropTagGenerationContext(context);
    }

    /**
     * Reads only the debug switch, and uses the current value when the key is absent.
     */
    @Override
    protected void loadConfiguration(Configuration config) {
        debug = config.getBoolean("filter.extractor.debug", debug);
        if (debug) {
            System.err.println("loading extractor config `"
                    + ConfigurationUtils.toString(config) + "'");
        }

    }

    /**
     * Each setting falls back to its current field value when its key is absent.
     * BooleanUtils.toBoolean accepts "true", "yes" and "on" in any case, and anything else gives
     * false.
     */
    @Override
    protected void loadRules(Properties rules) {
        if (debug) {
            System.err.println("loading generic properties rules `" + rules
                    + "'");
        }

        // Enable processing entities.
        rules.setProperty("decodeentities", Boolean.TRUE.toString());

        // Read custom directives
        extractCustomNameToContext = rules
                .getProperty(CONFIG_EXTRACT_CUSTOM_PROPERTYNAME_AS_CONTEXT,
                    extractCustomNameToContext);
        parseHtml = BooleanUtils.toBoolean(
            rules.getProperty(CONFIG_PARSE_HTML, Boolean.toString(parseHtml)));
        breakOnNewline = BooleanUtils
                .toBoolean(rules.getProperty(CONFIG_BREAK_ON_NEWLINE, Boolean
                        .toString(breakOnNewline)));
        decodeUnicode = BooleanUtils
                .toBoolean(rules.getProperty(CONFIG_DECODE_UNICODE, Boolean
                        .toString(decodeUnicode)));

        inlineTagRegexp = rules.getProperty(CONFIG_INLINE_TAG_REGEX,
            inlineTagRegexp);
        externalTagRegexp = rules.getProperty(CONFIG_EXTERNAL_TAG_REGEX,
            externalTagRegexp);

        // set patterns for inline and external tags
        if (StringUtils.isNotEmpty(inlineTagRegexp)) {
            // DOTALL lets "." in a configured regex span line breaks inside a value.
            internalTagPattern = Pattern.compile(inlineTagRegexp,
                Pattern.DOTALL);
        }

        if (StringUtils.isNotEmpty(externalTagRegexp)) {
            externalTagPattern = Pattern.compile(externalTagRegexp,
                Pattern.DOTALL);
        }

        // pattern for end-of-sentence punctuation plus newline
        esps = rules.getProperty(CONFIG_BREAK_ON_ESP_NEWLINE, esps);
        // Example: esps ".!" builds (?<=\Q.\E|\Q!\E), then optional whitespace, a backslash with r
        // or n, further whitespace-separated backslash r, n or t, and trailing whitespace.
        if (StringUtils.isNotEmpty(esps)) {
            StringBuffer temp = new StringBuffer("(?<=");
            int max = esps.length();
            for (int i = 0; i < max; i++) {
                temp.append(Pattern.quote(esps.substring(i, i + 1)));
                if (i < max - 1) {
                    temp.append("|");
                }
            }
            temp.append(")\\s*\\\\[rn](\\s*\\\\[rnt])*\\s*");

            espPattern = Pattern
                    .compile(temp.toString(),
                        Pattern.DOTALL);

            if (debug) {
                System.err.println("ESP pattern = " + espPattern.pattern());
            }
        }

        // decodeEncodeUnicode is read only when decodeUnicode is false; otherwise it keeps its
        // previous value.
        if (!decodeUnicode) {
            decodeEncodeUnicode = BooleanUtils.toBoolean(rules
                    .getProperty(CONFIG_ENCODE_DECODE_UNICODE, Boolean
                            .toString(decodeEncodeUnicode)));
        }
    }
}
