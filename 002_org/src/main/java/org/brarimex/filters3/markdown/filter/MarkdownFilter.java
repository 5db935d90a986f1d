/*
 * Converts one Markdown file into an XLIFF document. The file is parsed into a node tree, and runs
 * of translatable inline nodes become segments, with placeholders standing for formatting, links,
 * images, code and HTML. All other markup is copied into a skeleton string, where each segment
 * appears as a marker holding its paragraph id. convertDocument drives a run, and processChildNode
 * sends each node to a handler by type. The handlers recurse through first children and next
 * siblings, sharing a prefix stack, a suffix stack, the skeleton buffer and several flags.
 * setConfiguration must run first, since it creates the extraction rules every handler reads.
 */
package org.brarimex.filters3.markdown.filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.commonmark.ext.gfm.highlight.Highlight;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.underline.Underline;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.DefinedList;
import org.commonmark.node.Document;
import org.commonmark.node.Emoji;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlEntity;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.markdown.html.HtmlParser;
import org.brarimex.filters3.markdown.utils.MarkdownParser;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * Per-run state lives in instance fields. convertDocument does not clear the skeleton, the stacks
 * or paragraphId, so state from one call carries into the next call on the same instance. convert
 * clears only the escaped-chars map before delegating.
 */
public class MarkdownFilter {

    /**
     * Datatype given to the XLIFF builder. It is also the datatype of every sub element that
     * points at an extracted link or image sub-paragraph.
     */
    private static final String DATATYPE = "md";

    private static final Log LOGGER = LogFactory.getLog(MarkdownFilter.class);

    private static final String SPACE = " ";

    /**
     * The tag names below are passed to mapHtmlTagType, which turns "strong" into bold, "em" into
     * italic, "br" into lb, "a" into link and "strike" into x-strike-through. The rest go through
     * DefaultPlaceableTypes.normalizeType.
     */
    private static final String HTML_STRONG = "strong";

    private static final String HTML_EM = "em";

    private static final String HTML_BR = "br";

    private static final String HTML_HREF = "a";

    private static final String HTML_CODE = "code";

    private static final String HTML_STRIKE_THROUGH = "strike";

    private static final String HTML_UNDERLINE = "underline";

    private static final String HTML_IMAGE = "image";

    private static final String HTML_HIGHLIGHT = "mark";

    /**
     * Repeated Code.getLevel() times on each side of inline code by wholeHighlightText, so a
     * level-2 code span is rebuilt with two backticks before and after.
     */
    private static final Character BACK_TICK = '`';

    private static final Character LINE_FEED = '\n';

    private static final Character CARRIAGE_RETURN = '\r';

    private static final Character BAR = '|';

    /**
     * COMMA, COLON and PERCENTAGE are the separators of the escaped-chars header attribute.
     * Paragraph 1 with '*' and '_' plus paragraph 3 with '#' gives "1:*,_%3:#".
     */
    private static final Character COMMA = ',';

    private static final Character COLON = ':';

    private static final Character PERCENTAGE = '%';

    private static final Character QUOTE = '\"';

    private static final Character BLOCK_QUOTE = '>';

    private static final String ESCAPED_QUOTE = "\"";

    private static final String BACK_SLASH = "\\";

    private static final String ESCAPED_CHAR_KEY = "escaped-chars";

    /**
     * An HTML inline tag whose name matches is handled as a pair: its open and close placeholders
     * are linked through a stack. Any other tag becomes a standalone placeholder. Only the end is
     * anchored and the pattern is used with find(), so a name matches if it ends with one of the
     * alternatives, ignoring case.
     */
    private static final Pattern DEFAULT_HTML_PAIRED_INLINE_TAG = Pattern.compile(
            "(a|abbr|acronym|b|bdo|big|blink|button|canvas|caption|cite|code|data|del|dfn|em|font|i|ins|kbd|label|legend|link|map|mark|nobr|output|plaintext|q|rp|rt|ruby|s|samp|select|small|span|strike|strong|sub|sup|textarea|time|tt|u|var|xmp)$",
            Pattern.CASE_INSENSITIVE);

    public static final String getDatatype() {
        return DATATYPE;
    }

    /**
     * Set at the start of every four-argument convertTextSegment call, from the extraction rules
     * when they give a pattern and from the default otherwise. It is read by
     * checkIfPairedPatternTag.
     */
    private Pattern PATTERN_HTML_PAIRED_INLINE_TAG;

    private boolean debug = false;

    private Configuration config;

    private Locale sourceLocale;

    private Locale targetLocale;

    private ProcessStatusListener listener;

    private ProcessStatusListener warningListener;

    private XliffNotificationListener xliffListener;

    private int paragraphsPerPage;

    private String targetEncoding;

    private DefaultXliffBuilder builder;

    private ExtractionSupport extractionSupport;

    private ExtractionRules extractionRules;

    private StringBuffer skeleton;

    /**
     * Holds the block-quote prefix of the paragraph being processed. processNode pushes it when a
     * paragraph sits directly under a quote and pops it when that paragraph ends. Meanwhile
     * line-break handling writes the top entry after each break, so the next line starts with the
     * quote marks again.
     */
    private Stack<String> prefixSkeletonStack;

    /**
     * processNode pushes node suffixes here. For a single-line segment, handleSuffixSkeleton pops
     * the suffix and writes it. For multi-line content it only peeks, and the paragraph pops the
     * entry when it finishes.
     */
    private Stack<String> suffixSkeletonStack;

    /**
     * Markup of links that are not extracted, gathered while a segment is still being built.
     * addTranslatedContents flushes it after the segment marker, so this markup lands after the
     * segment in the skeleton.
     */
    private Queue<String> skeletonQueue;

    /**
     * Set when a line break splits a paragraph into several segments. While set,
     * handleSuffixSkeleton peeks instead of popping. The end of the paragraph clears it and drops
     * the suffix that was left on the stack.
     */
    private boolean multipleLineContent;

    // Counter of extracted paragraphs, used as key of the escaped chars map.
    private int paragraphId = 1;

    private Document doc;

    /**
     * True while the last segment of a run is converted. Together with multipleLineContent it
     * makes handleSuffixSkeleton write the line's real suffix instead of a bare newline.
     */
    private boolean endOfContent;

    /**
     * htmlBRTag and endOfBRTag are set by convertTextSegments when it meets a br HtmlInline, and
     * reset when that method returns. They keep handleSuffixSkeleton from adding a second line end
     * next to the br literal.
     */
    private boolean htmlBRTag;

    private boolean endOfBRTag;

    /**
     * True while a paragraph directly under a block quote is processed. After a br followed by a
     * line break, it makes the block-quote prefix be written instead of the paragraph's own line
     * prefix.
     */
    private boolean inBlockQuote;

    private boolean containsBOM;

    /**
     * Header line of the most recent TableBlock. It is written verbatim in place of a TableHead
     * when header extraction is off.
     */
    private String headerLine;

    /**
     * Maps paragraphId to the escaped characters found in that segment. The linked map and linked
     * sets keep first-seen order, so the header attribute lists paragraphs and characters in
     * document order.
     */
    private Map<Integer, Set<Character>> escapedCharsMap;

    /**
     * Literal of the last text node passed to segment conversion. convertDocument prints it when
     * conversion fails, to locate the failure in the source.
     */
    private String lastTextBeforeException;

    /**
     * Per-line prefixes of the current paragraph, such as the indentation of a list item's
     * following lines. The first prefix is taken at paragraph start when there is more than one;
     * each later line break takes the next.
     */
    private Queue<String> paragraphPrefixes;

    private boolean insideParagraphNode;

    public MarkdownFilter() {
        skeleton = new StringBuffer();
        suffixSkeletonStack = new Stack<>();
        prefixSkeletonStack = new Stack<>();
        endOfContent = false;
        escapedCharsMap = new LinkedHashMap<>();
        paragraphPrefixes = new LinkedList<>();
        skeletonQueue = new LinkedList<>();
    }

    /**
     * The output is written beside the input with ".txlf" appended, so "a.md" gives "a.md.txlf".
     * The returned XLIFF document is disposed at once because nothing here uses it.
     */
    public void convert(final String filename) {
        escapedCharsMap.clear();
        XliffDocument doc = convertDocument(filename, new File(filename + ".txlf"));
        doc.dispose();
    }

    /**
     * Order of work: progress 5, builder setup, encoding and BOM detection, the empty-file check,
     * tree conversion, the skeleton, the escaped-chars header, save, then progress 100. Any
     * Throwable during conversion is rethrown as a RuntimeException after the last text is
     * printed, so a failed run saves nothing. A listener that refuses the 5 percent event aborts
     * before the builder exists.
     */
    public XliffDocument convertDocument(final String fileName, final File targetFile) {
        speakXliff(5);

        builder = new DefaultXliffBuilder(sourceLocale, fileName, DATATYPE);
        builder.setParagraphsPerPage(paragraphsPerPage);
        builder.setCanAddFormatting(false);
        builder.addFiltersVersion("1");

        if (targetLocale != null) {
            builder.setTargetLocale(targetLocale);
        }

        extractionSupport = new ExtractionSupportFactory().getExtractionSupport(this.sourceLocale, null, this.config);
        try {
            String encoding = new CharsetPrinter().guessEncoding(new File(fileName));
            // A pure-ASCII file is written back as UTF-8, so that translations may hold any character.
            if ("US-ASCII".equals(encoding)) {
                encoding = "UTF-8";
            }
            // An encoding given through setTargetEncoding wins unless it is blank. Otherwise the
            // guessed encoding is used, with UTF-8 substituted for US-ASCII.
            builder.setTargetEncoding(StringUtils.defaultIfBlank(targetEncoding, encoding));
            // Must run before convertFile, because the parser receives containsBOM.
            setContainsBomFlag(fileName);
            // A file that is empty or holds only whitespace produces no paragraphs. Its skeleton
            // stays blank and is therefore not added, but the XLIFF file is still saved.
            boolean isEmptyContent = isFileEmptyContent(fileName, encoding);
            if (!isEmptyContent) {
                convertFile(fileName);
            }

            String skeletonText = skeleton.toString();
            // A skeleton holding only whitespace is not added to the builder.
            if (StringUtils.isNotBlank(skeletonText)) {
                builder.addSkeleton(skeletonText);
            }
        } catch (Throwable ex) {
            System.err.println("Error happened before text: \"" + lastTextBeforeException + "\"");
            throw new RuntimeException(ex);
        }

        // Runs after conversion because escapedCharsMap is filled while segments are built.
        addEscapedCharsToHeader();
        builder.save(targetFile);
        speakXliff(100);

        return builder.getXliffDocument();
    }

    /**
     * The file is read with the encoding chosen by convertDocument, which has already been
     * switched from US-ASCII to UTF-8. isBlank already covers the empty case, so whitespace-only
     * content counts as empty.
     */
    private boolean isFileEmptyContent(final String fileName, final String encoding) throws IOException {
        String sourceContent = FileUtils.readFileToString(new File(fileName), encoding);
        return StringUtils.isBlank(sourceContent) || StringUtils.isEmpty(sourceContent);
    }

    /**
     * A null tree from the parser becomes an IOException, which convertDocument wraps in a
     * RuntimeException.
     */
    private void convertFile(final String fileName) throws IOException {
        doc = MarkdownParser.getDocument(fileName, containsBOM);

        if (null == doc) {
            throw new IOException("Failed to read markdown file into document");
        }
        processDocument(doc);
    }

    /**
     * On a detected BOM, the flag is set for the parser and the "target-bom" user attribute is
     * added for the writer. The flag is never set back to false here.
     */
    private void setContainsBomFlag(final String filePath) {
        try {
            FileStatus status = org.brarimex.foundation3.io.utils.FileUtils.getStatus(new File(filePath));
            if (status.getBom() != null) {
                containsBOM = true;
                builder.addUserAttribute("target-bom", "true");
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The document's own suffix is written before any child is processed, so it precedes all child
     * output in the skeleton. A document with no children stops after that.
     */
    private void processDocument(final Document doc) {
        addDocumentSuffixToSkeleton(doc);
        Node firstChild = doc.getFirstChild();
        if (firstChild == null) {
            return;
        }
        processChildNode(firstChild);
    }

    /**
     * whitespacesOnly counts only the space character. An empty suffix, or one made only of
     * spaces, is skipped, while a suffix holding a newline or tab is written.
     */
    private void addDocumentSuffixToSkeleton(final Document doc) {
        String suffix = doc.getSuffix();
        if (whitespacesOnly(suffix)) {
            return;
        }
        addSuffixToSkeleton(doc);
    }

    /**
     * Dispatch point for every node. Code blocks and thematic breaks are copied whole through
     * their prefix and suffix. HTML nodes, text and inline formatting start segment handling, and
     * container nodes go to processNode. Each handler continues with the next sibling by calling
     * back into this method, so a long sibling chain deepens the call stack.
     */
    private void processChildNode(final Node node) {
        if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) {
            addPrefixAndSuffixSkeleton(node);
            processNextNode(node);
        } else if (node instanceof HtmlBlock) {
            processHtmlBlockNode((HtmlBlock) node);
        } else if (node instanceof HtmlEntity) {
            processHtmlEntity((HtmlEntity) node);
        } else if (node instanceof HtmlInline) {
            processHtmlInline((HtmlInline) node);
        } else if (node instanceof Text) {
            processText(node);
        } else if (node instanceof Emphasis || node instanceof StrongEmphasis || node instanceof Strikethrough
                || node instanceof Link || node instanceof Image || node instanceof Code || node instanceof Highlight
                || node instanceof Emoji || node instanceof Underline) {
            processFormattedNode(node);
        } else if (node instanceof ThematicBreak) {
            processThematicBreak(node);
        } else {
            processNode(node);
        }
    }

    /**
     * The run from this node to the last sibling, with formatted nodes expanded, is tested as a
     * whole. If nothing in it is translatable, only this tag's literal is written and processing
     * moves to the next sibling. Otherwise the whole run becomes one segment.
     */
    private void processHtmlInline(final HtmlInline node) {
        List<Node> nodes = getAllNodesStartFromHtmlInlineNode(node);
        boolean isNodeContainText = isNodesTranslatable(nodes);
        if (!isNodeContainText) {
            addSkeleton(node.getLiteral());
            if (node.hasNext()) {
                processChildNode(node.getNext());
            } else {
                handleSuffixSkeleton();
            }
        } else {
            convertTextSegment(nodes);
        }
    }

    /**
     * The entity is written to the skeleton. A Text node that follows it is processed as content. A
     * line break directly after the entity is written as a newline, and processing resumes after it.
     */
    private void processHtmlEntity(final HtmlEntity node) {
        addSkeleton(node.getLiteral());

        if (node.hasNext()) {
            Node nextNode = node.getNext();
            if (nextNode instanceof Text) {
                processChildNode(nextNode);
                return;
            }
            if (nextNode instanceof SoftLineBreak) {
                addSkeleton(LINE_FEED.toString());
            } else if (nextNode instanceof HardLineBreak) {
                addSkeleton(CARRIAGE_RETURN.toString());
                addSkeleton(LINE_FEED.toString());
            }

            if (nextNode != null && nextNode.hasNext()) {
                processChildNode(nextNode.getNext());
            } else {
                processNode(node);
            }
        } else {
            handleSuffixSkeleton();
        }
    }

    /**
     * A line break that ends a segment instead of becoming a br placeholder still takes its line's
     * prefix (e.g. the indentation of a list item's next line), written to the skeleton.
     */
    private void addParagraphLinePrefixToSkeleton() {
        if (insideParagraphNode && !paragraphPrefixes.isEmpty()) {
            addSkeleton(paragraphPrefixes.poll());
        }
    }

    /**
     * A thematic break has no translatable text, so its prefix and suffix reproduce it in the
     * skeleton.
     */
    private void processThematicBreak(final Node node) {
        addPrefixAndSuffixSkeleton(node);
        processNextNode(node);
    }

    /**
     * HtmlParser receives the shared skeleton buffer and XLIFF builder, so the block's segments
     * and markers are written straight into this filter's output between the block's prefix and
     * suffix.
     */
    private void processHtmlBlockNode(final HtmlBlock htmlBlock) {
        addPrefixToSkeleton(htmlBlock);
        String text = htmlBlock.getLiteral();
        HtmlParser htmlParser = new HtmlParser();
        setHtmlParserConfigs(htmlParser);

        // Markers are counted by the opening sequence addTranslatedContents writes. For example, 4
        // markers before parsing and 6 after means the block added 2 paragraphs.
        int placeholders = StringUtils.countMatches(skeleton.toString(), "\ufffc{");
        htmlParser.processHtmlText(text);
        // The merger numbers the escaped chars by skeleton placeholder, so the HTML block's
        // paragraphs advance paragraphId too.
        paragraphId += StringUtils.countMatches(skeleton.toString(), "\ufffc{") - placeholders;
        addSuffixToSkeleton(htmlBlock);

        processNextNode(htmlBlock);
    }

    /**
     * targetEncoding is the value from setTargetEncoding, which may be null, not the encoding
     * guessed for the builder.
     */
    private void setHtmlParserConfigs(final HtmlParser htmlParser) {
        htmlParser.setConfig(this.config);
        htmlParser.setSourceLocale(this.sourceLocale);
        htmlParser.setParagraphsPerPage(this.paragraphsPerPage);
        htmlParser.setSkeleton(this.skeleton);
        htmlParser.setBuilder(this.builder);
        htmlParser.setEncoding(this.targetEncoding);
        htmlParser.setListener(this.listener);
        htmlParser.setWarningListener(this.warningListener);
        htmlParser.setXliffListener(this.xliffListener);
    }

    private void processNextNode(final Node node) {
        if (!node.hasNext()) {
            return;
        }
        Node nextNode = node.getNext();
        processChildNode(nextNode);
    }

    /**
     * Handles containers: paragraphs, lists, list items, block quotes and tables. Prefixes are
     * written first, suffixes pushed, children processed, then the next sibling. The cleanups
     * after processNextNode run only once all later siblings have been handled, so their pops
     * close a container after everything that follows it at that level.
     */
    private void processNode(final Node node) {
        // A child of a block quote, other than a nested list or quote, gets the quote's prefix
        // before its own. Nested lists and quotes do not, because their items and paragraphs take
        // care of it.
        if (node.getParent() instanceof BlockQuote && !(node instanceof BulletList) && !(node instanceof OrderedList)
                && !(node instanceof DefinedList) && !(node instanceof BlockQuote)) {
            addPrefixToSkeleton(node.getParent());
        }

        if (node instanceof ListItem) {
            Node grandParentNode = node.getParent().getParent();
            if (grandParentNode instanceof BlockQuote) {
                addPrefixToSkeleton(grandParentNode);
            }
        } else if (node instanceof Paragraph && node.getParent() instanceof BlockQuote) {
            Node parNode = node.getParent();
            if (parNode.getPrefix() != null) {
                prefixSkeletonStack.add(parNode.getPrefix());
            }

            inBlockQuote = true;
        }

        if (!(node instanceof BlockQuote)) {
            addPrefixToSkeleton(node);
            // When a paragraph spans lines with more than one recorded prefix, the first is
            // written now and the rest are consumed one per line break. With prefixes [p1, p2,
            // p3], p1 goes out here and p2 and p3 at the two breaks.
            if (node instanceof Paragraph) {
                insideParagraphNode = true;
                Paragraph paragraphNode = (Paragraph) node;
                paragraphPrefixes = paragraphNode.getPrefixes();
                if (paragraphPrefixes.size() > 1) {
                    addSkeleton(paragraphPrefixes.poll());
                }
            }
        }

        // A top-level quote always pushes its suffix. A nested quote pushes one only when it has a
        // single child. An empty list item that is the last in its list writes a newline instead
        // of pushing anything.
        if (node instanceof BlockQuote) {
            BlockQuote blockQuoteNode = (BlockQuote) node;
            if (blockQuoteNode.getLevel() == 1) {
                addSuffixToSkeletonStack(node);
            } else {
                Node firstChild = blockQuoteNode.getFirstChild();

                // if it is the last sub-block quote under root block quote, add
                // the suffix to stack.
                if (firstChild != null && firstChild.getNext() == null) {
                    addSuffixToSkeletonStack(node);
                }
            }
        } else if (node instanceof ListItem && node.getFirstChild() == null && !node.hasNext()) {
            addSkeleton(LINE_FEED.toString());
        } else {
            addSuffixToSkeletonStack(node);
        }

        // A table pushes its separator line on top of its own suffix. headerLine is kept for a
        // head that is not extracted.
        if (node instanceof TableBlock) {
            TableBlock tableBlock = (TableBlock) node;
            suffixSkeletonStack.add(tableBlock.getSeparatedLine());
            headerLine = tableBlock.getHeaderLine();
        }

        if (!(node instanceof TableHead) || (node instanceof TableHead && extractionRules.isExtractTableHeader())) {
            // process table head when it requires extraction
            Node firstChild = node.getFirstChild();
            if (firstChild != null) {
                processChildNode(firstChild);
            } else if (node instanceof TableCell && !suffixSkeletonStack.isEmpty()) {
                String tableCellSuffix = suffixSkeletonStack.pop();
                if (tableCellSuffix.endsWith(LINE_FEED.toString())) {
                    addSkeleton(BAR.toString());
                    addSkeleton(LINE_FEED.toString());
                }
            } else if (node instanceof ListItem) {
                addSkeleton(LINE_FEED.toString());
            }
        } else if (node instanceof TableHead && !extractionRules.isExtractTableHeader()) {
            // add head line to skeleton when it does not require extraction
            addSkeleton(headerLine);
        }

        // A multi-line paragraph only peeked at its suffix while its lines were written, so the
        // leftover entry is dropped here.
        if (node instanceof Paragraph) {
            insideParagraphNode = false;
            if (multipleLineContent) {
                multipleLineContent = false;
                if (!suffixSkeletonStack.isEmpty()) {
                    suffixSkeletonStack.pop();
                }
            }
        }

        if (node instanceof Paragraph && node.getParent() instanceof BlockQuote) {
            BlockQuote blockQuoteNode = (BlockQuote) node.getParent();
            // remove the top suffix in suffix stack.
            // if suffix stack is empty, which means it is a one-line block
            // quote. Don't remove it, and let processNode(BlockQuote) to handle
            // it.
            if (suffixSkeletonStack.isEmpty()) {
                // suffixSkeletonStack is empty, which means it is one line
                // in block quote.
            } else {
                if (blockQuoteNode.getLevel() > 1) {
                    suffixSkeletonStack.pop();
                } else if (blockQuoteNode.getLevel() == 1) {
                    if (blockQuoteNode.isMutipleSuffixBlockQuote()) {
                        addSkeleton(suffixSkeletonStack.pop());
                        addSkeleton(LINE_FEED.toString());
                    }
                }
            }

            inBlockQuote = false;
        }

        // After their children, a table block or head writes the top suffix, which puts the
        // separator line or table ending after the rows.
        if (!suffixSkeletonStack.isEmpty() && (node instanceof TableBlock || node instanceof TableHead)) {
            // add table suffix in table block in the end.
            addSkeleton(suffixSkeletonStack.pop());
        }

        // handle block quote containing a list.
        if (node instanceof BlockQuote && !suffixSkeletonStack.isEmpty()) {
            Node firstChild = node.getFirstChild();
            if (firstChild instanceof OrderedList || firstChild instanceof BulletList) {
                if (StringUtils.isBlank(suffixSkeletonStack.peek()) && !isSkeletonEndWithBlockQuoteAndNewLine()) {
                    // this is for the blank list item, e.g.
                    // >
                    // > -
                    // >
                    // >> -
                    // >>
                    addSkeleton(LINE_FEED.toString());
                } else {
                    addSkeleton(suffixSkeletonStack.peek());
                }
            } else if (((BlockQuote) node).getLevel() == 1) {
                String suffix = suffixSkeletonStack.pop();
                addSkeleton(suffix);

            }
        }

        // All later siblings are processed here, recursively, before the pops below run.
        processNextNode(node);

        // Drops the suffix a list item inside a quoted list left on the stack.
        if (node instanceof ListItem) {
            Node grandParentNode = node.getParent().getParent();
            if (grandParentNode instanceof BlockQuote && !suffixSkeletonStack.isEmpty()) {
                suffixSkeletonStack.pop();
            }
        }

        if (node instanceof BlockQuote && !suffixSkeletonStack.isEmpty()) {
            BlockQuote blockQuoteNode = (BlockQuote) node;
            if (blockQuoteNode.getLevel() == 1) {
                suffixSkeletonStack.pop();
            }
        }

        if (node instanceof Paragraph && !prefixSkeletonStack.isEmpty()) {
            // Prefix pattern for block quote content paragraph node. Remove it.
            prefixSkeletonStack.pop();
        }
    }

    /**
     * Starts a segment at a formatted or inline node. A following text node continues the same run
     * through convertTextSegments. A following line break closes the segment at the break, writes
     * the next line's prefix and resumes after the break. Any other sibling pulls the rest of the
     * siblings into one segment. With no sibling, the node alone becomes a segment or goes to the
     * skeleton.
     */
    private void processFormattedNode(final Node curr) {
        List<Node> nodes = new ArrayList();

        if (isFormattedNode(curr)) {
            handleSubchildrenNodesInFormattedNode(curr, nodes);
        } else {
            nodes.add(curr);
        }

        if (curr.hasNext()) {
            Node next = curr.getNext();
            if (next instanceof Text) {
                convertTextSegments(nodes, (Text) next);
            } else if (next instanceof SoftLineBreak || next instanceof HardLineBreak) {
                multipleLineContent = true;
                endOfContent = false;

                convertTextSegment(nodes);
                addParagraphLinePrefixToSkeleton();
                if (next.hasNext()) {
                    processChildNode(next.getNext());
                }
            } else if (!nodes.isEmpty()) {
                getAllNextNodes(nodes, next);
                convertTextSegment(nodes);
            } else {
                processChildNode(next);
            }
        } else {
            boolean isNodeContainText = isNodesTranslatable(nodes);
            if (isNodeContainText) {
                // when current node has no next node, should
                // analyze whether the node contains text or not.
                convertTextSegment(nodes);
            } else {
                addNodesToSkeleton(nodes);
                handleSuffixSkeleton();
            }
        }
    }

    /**
     * The visited flag ensures a text node is converted at most once, even if it is reached again.
     * A text with no sibling is a whole segment on its own, and endOfContent is held true during
     * it so the line's suffix is written.
     */
    private void processText(final Node text) {
        if (text.isVisited()) {
            return;
        }
        text.setVisited(true);

        List<Node> nodes = new ArrayList();
        if (text.getNext() != null) {
            convertTextSegments(nodes, text);
        } else {
            endOfContent = true;
            nodes.add(text);
            convertTextSegment(nodes);
            endOfContent = false;
        }
    }

    /**
     * Walks the siblings from a text node and collects one run. With the "break" setting, every
     * line break ends a segment and writes the quote prefix. Otherwise breaks stay inside the
     * segment for convertTextSegment to render. Formatted nodes are expanded with synthetic end
     * tags, and whatever is left at the end becomes the final segment.
     */
    private void convertTextSegments(final List<Node> nodes, final Node text) {
        Node prev = text;
        Node curr = prev.getNext();
        nodes.add(prev);

        while (curr != null) {
            // handle line break based on line breaking setting
            if (curr instanceof SoftLineBreak || curr instanceof HardLineBreak) {
                String breakType = extractionRules.getSoftLineBreakType();
                if (StringUtils.equals("break", breakType)) {
                    multipleLineContent = true;
                    endOfContent = false;

                    convertTextSegment(nodes);
                    if (!prefixSkeletonStack.isEmpty()) {
                        addSkeleton(prefixSkeletonStack.peek());
                    }
                    nodes.clear();
                } else {
                    // default to tag or none for single line content
                    nodes.add(curr);
                }
            } else if ((curr instanceof HtmlInline) && (((HtmlInline) curr).isBRTag())) {
                HtmlInline htmlInline = (HtmlInline) curr;
                htmlBRTag = true;
                boolean lineBreakFollowed = false;
                if (curr.hasNext()) {
                    if (curr.getNext() instanceof SoftLineBreak || curr.getNext() instanceof HardLineBreak) {
                        multipleLineContent = true;
                        endOfContent = false;
                        // BR here means line break, need to jump the line
                        // break
                        // node.
                        prev = curr.getNext();
                        curr = curr.getNext().getNext();
                        lineBreakFollowed = true;
                    } else {
                        nodes.add(curr);
                        prev = curr;
                        curr = curr.getNext();

                        continue;
                    }
                } else {
                    endOfContent = true;
                    endOfBRTag = true;
                }

                // convert text segment and add break tag to its own skeleton.
                convertTextSegment(nodes);
                addSkeleton(htmlInline.getLiteral());

                nodes.clear();
                if (lineBreakFollowed) {
                    addSkeleton(LINE_FEED.toString());
                    if (inBlockQuote) {
                        addSkeleton(prefixSkeletonStack.peek());
                    } else {
                        addParagraphLinePrefixToSkeleton();
                    }
                    // prev and curr were already moved past the line break above, so the usual
                    // step at the loop's end is skipped.
                    continue;
                } else if (endOfBRTag && !suffixSkeletonStack.isEmpty()) {
                    addSkeleton(suffixSkeletonStack.peek());
                    break;
                }
            } else if (isFormattedNode(curr)) {
                handleSubchildrenNodesInFormattedNode(curr, nodes);
            } else {
                nodes.add(curr);
            }

            prev = curr;
            curr = curr.getNext();
        }

        if (!nodes.isEmpty()) {
            endOfContent = true;
            convertTextSegment(nodes);
            nodes.clear();
            endOfContent = false;
        }

        htmlBRTag = false;
        endOfBRTag = false;
    }

    /**
     * Flattens a formatted node into an ordered list. The list holds the node as the opener, its
     * content with nested openers, matching end-tag clones in reverse order, and finally a clone
     * of this node as the closer. For **a *b* c** the result is [Strong, "a ", Em, "b", /Em, " c",
     * /Strong]. For ***x*** it is [Em, Strong, "x", /Strong, /Em].
     */
    private void handleSubchildrenNodesInFormattedNode(final Node curr, final List<Node> nodes) {
        // clone the end tag outside all info, process
        // the nested format node first and then add the end tag node
        Node clonedNode = (Node) curr.clone();
        setEndTagToFormatNode(clonedNode);
        Node firstChild = curr.getFirstChild();

        nodes.add(curr);
        nodes.add(firstChild);

        // find the nested format node.
        Node nodePtr = firstChild;
        Stack<Node> endTagStack = new Stack();
        while (isFormattedNode(nodePtr)) {
            Node endTagNode = (Node) nodePtr.clone();
            setEndTagToFormatNode(endTagNode);
            endTagStack.push(endTagNode);
            nodePtr = nodePtr.getFirstChild();
            // handle `**text*`, still need to add this child node to convert
            // text segment.
            if (nodePtr == null) {
                break;
            }
            nodes.add(nodePtr);
            getAllNodesFromCurrNode(nodes, nodePtr);
        }

        while (!endTagStack.isEmpty()) {
            nodes.add(endTagStack.pop());
        }
        getAllNodesFromCurrNode(nodes, firstChild);

        // add end tag of the current formatted node.
        nodes.add(clonedNode);
    }

    /**
     * These five types are the ones that get separate open and end-tag entries. Link, Image, Code
     * and Emoji become single placeholders instead.
     */
    private boolean isFormattedNode(final Node node) {
        if (node == null) {
            return false;
        }
        if (node instanceof Emphasis || node instanceof StrongEmphasis || node instanceof Strikethrough
                || node instanceof Highlight || node instanceof Underline) {
            return true;
        }
        return false;
    }

    /**
     * Marks a clone as the closing half of its formatting pair. convertTextSegment then pops the
     * tag stack for it instead of opening a new tag.
     */
    private void setEndTagToFormatNode(final Node clonedNode) {
        if (clonedNode instanceof Emphasis) {
            Emphasis emphasisNode = (Emphasis) clonedNode;
            emphasisNode.setEndTag(true);
        } else if (clonedNode instanceof StrongEmphasis) {
            StrongEmphasis strongEmphasisNode = (StrongEmphasis) clonedNode;
            strongEmphasisNode.setEndTag(true);
        } else if (clonedNode instanceof Strikethrough) {
            Strikethrough strikethroughNode = (Strikethrough) clonedNode;
            strikethroughNode.setEndTag(true);
        } else if (clonedNode instanceof Highlight) {
            Highlight highlightNode = (Highlight) clonedNode;
            highlightNode.setEndTag(true);
        } else if (clonedNode instanceof Underline) {
            Underline underline = (Underline) clonedNode;
            underline.setEndTag(true);
        }
    }

    /**
     * A run with nothing translatable is written to the skeleton as Markdown. Otherwise leading
     * and trailing nodes that cannot carry text are moved out, so [Code, "hi", SoftLineBreak]
     * gives skeleton "`x`", segment "hi", skeleton "\n". tagId and refId restart at 1 for each
     * segment. The suffix is handled in both cases.
     */
    private void convertTextSegment(final List<Node> nodes) {
        if (nodes.isEmpty()) {
            return;
        }

        if (!isNodesTranslatable(nodes)) {
            addNodesToSkeleton(nodes);
        } else {
            XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
            MutableInt tagId = new MutableInt(1);
            MutableInt refId = new MutableInt(1);

            List<Node> prefixSkeletonNodes = new ArrayList<>();
            List<Node> suffixSkeletonNodes = new ArrayList<>();
            getPrefixSkeletonNodes(nodes, prefixSkeletonNodes);
            getSuffixSkeletonNodes(nodes, suffixSkeletonNodes);
            addNodesToSkeleton(prefixSkeletonNodes);
            convertTextSegment(nodes, contentBuilder, tagId, refId);
            addTranslatedContents(contentBuilder);
            addNodesToSkeleton(suffixSkeletonNodes);
        }

        handleSuffixSkeleton();
    }

    /**
     * Translates a flat node list into segment content. tagStack pairs each closing formatting
     * clone, and each closing paired HTML tag, with the most recent open tag, so the two
     * placeholders share a refId. Escaped characters are recorded under the current paragraphId,
     * which is this segment's id, because paragraphId advances only after the marker is written.
     */
    private void convertTextSegment(final List<Node> nodes, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final MutableInt refId) {
        Stack<InternalTag> tagStack = new Stack<>();
        boolean hasContent = true;

        PATTERN_HTML_PAIRED_INLINE_TAG = extractionRules.getHTMLInlinePairedTagPattern() != null
                ? extractionRules.getHTMLInlinePairedTagPattern() : DEFAULT_HTML_PAIRED_INLINE_TAG;

        for (Node node : nodes) {
            if (node instanceof Text) {
                Text textNode = (Text) node;
                String text = textNode.getLiteral();
                lastTextBeforeException = text;
                if (!StringUtils.isBlank(text)) {
                    hasContent = true;
                    parseInternalTags(text, contentBuilder, tagId);
                    handleEscapedChar(textNode);
                } else {
                    // handle blanks with content before
                    // omit blanks without content before or after
                    if (hasContent && text.length() > 0) {
                        parseInternalTags(text, contentBuilder, tagId);
                    }
                }
            } else if (node instanceof Emphasis) {
                Emphasis emphasisNode = (Emphasis) node;
                if (emphasisNode.isEndTag() && !tagStack.isEmpty()) {
                    InternalTag internalTag = tagStack.pop();
                    setCloseTag(internalTag, contentBuilder, tagId, null);
                } else {
                    String tagName = HTML_EM;
                    String openDelimiter = emphasisNode.getOpeningDelimiter();
                    String closeDelimiter = emphasisNode.getClosingDelimiter();
                    setOpenTag(tagName, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
                }
            } else if (node instanceof StrongEmphasis) {
                StrongEmphasis strongEmphasisNode = (StrongEmphasis) node;
                if (strongEmphasisNode.isEndTag() && !tagStack.isEmpty()) {
                    InternalTag internalTag = tagStack.pop();
                    setCloseTag(internalTag, contentBuilder, tagId, null);
                } else {
                    String openDelimiter = strongEmphasisNode.getOpeningDelimiter();
                    String closeDelimiter = strongEmphasisNode.getClosingDelimiter();
                    String tagName = HTML_STRONG;
                    setOpenTag(tagName, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
                }
            } else if (node instanceof Strikethrough) {
                Strikethrough strikethroughNode = (Strikethrough) node;
                if (strikethroughNode.isEndTag() && !tagStack.isEmpty()) {
                    InternalTag internalTag = tagStack.pop();
                    setCloseTag(internalTag, contentBuilder, tagId, null);
                } else {
                    String tagName = HTML_STRIKE_THROUGH;
                    String openDelimiter = strikethroughNode.getOpeningDelimiter();
                    String closeDelimiter = strikethroughNode.getClosingDelimiter();
                    setOpenTag(tagName, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
                }
            } else if (node instanceof Underline) {
                Underline underlineNode = (Underline) node;
                if (underlineNode.isEndTag() && !tagStack.isEmpty()) {
                    InternalTag internalTag = tagStack.pop();
                    setCloseTag(internalTag, contentBuilder, tagId, null);
                } else {
                    String tagName = HTML_UNDERLINE;
                    String openDelimiter = underlineNode.getOpeningDelimiter();
                    String closeDelimiter = underlineNode.getClosingDelimiter();
                    setOpenTag(tagName, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
                }
            } else if (node instanceof Highlight) {
                Highlight highlightNode = (Highlight) node;
                if (highlightNode.isEndTag() && !tagStack.isEmpty()) {
                    InternalTag internalTag = tagStack.pop();
                    setCloseTag(internalTag, contentBuilder, tagId, null);
                } else {
                    String tagName = HTML_HIGHLIGHT;
                    String openDelimiter = ((Highlight) node).getOpeningDelimiter();
                    String closeDelimiter = ((Highlight) node).getClosingDelimiter();
                    setOpenTag(tagName, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
                }
            } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
                // "tag" turns the break into a placeholder that also carries the next line's quote
                // prefix or indentation, when present. "none" replaces it with a single space so
                // words on both lines stay apart. Any other setting adds nothing for the break.
                String breakType = extractionRules.getSoftLineBreakType();
                if (StringUtils.equals("tag", breakType)) {
                    // when current markdown has prefix notations, add them in
                    // `br` content, e.g.
                    // > Line1
                    // > Line2
                    if (!prefixSkeletonStack.isEmpty()) {
                        setLineBreakWithPrefixContent(contentBuilder, tagId, prefixSkeletonStack.peek());
                    } else if (insideParagraphNode && !paragraphPrefixes.isEmpty()) {
                        setLinebreakTagWithPrefixSpaces(contentBuilder, tagId, paragraphPrefixes.poll());
                    } else {
                        setLinebreakTag(contentBuilder, tagId);
                    }
                } else if (StringUtils.equals("none", breakType)) {
                    // removing and adding space to avoid merging of words
                    contentBuilder.addText(SPACE);
                }
            } else if (node instanceof Link) {
                Link linkNode = (Link) node;
                if (linkNode.isAutoLink()) {
                    setAutoLinkTag(linkNode, contentBuilder, tagId, refId);
                } else {
                    setHyperLinkTag(linkNode, contentBuilder, tagId, refId);
                }
            } else if (node instanceof Code) {
                setInlineCodeTag((Code) node, contentBuilder, tagId);
            } else if (node instanceof Image) {
                setImageTag((Image) node, contentBuilder, tagId);
            } else if (node instanceof HtmlInline) {
                HtmlInline htmlInline = (HtmlInline) node;
                String tagName = htmlInline.getTagName();
                String tagContent = htmlInline.getLiteral();
                if (checkIfPairedPatternTag(tagName)) {
                    if (htmlInline.getClosingType() == PlaceableClosingType.OPEN) {
                        setOpenTag(tagName, tagStack, contentBuilder, tagId, refId, tagContent, "");
                    } else if (htmlInline.getClosingType() == PlaceableClosingType.CLOSE) {
                        if (!tagStack.isEmpty()) {
                            InternalTag internalTag = tagStack.pop();
                            setCloseTag(internalTag, contentBuilder, tagId, tagContent);
                        }
                    }
                } else {
                    // A br that is not a paired tag gets the type name "html-br", which keeps it
                    // apart from the "br" used for Markdown line breaks.
                    if (htmlInline.isBRTag()) {
                        tagName = "html-" + htmlInline.getTagName();
                    }
                    setStandaloneTag(tagName, contentBuilder, tagId, tagContent);
                }
            } else if (node instanceof HtmlEntity) {
                setHtmlEntityStandaloneTag((HtmlEntity) node, contentBuilder, tagId);
            } else if (node instanceof Emoji) {
                setEmojiStandaloneTag((Emoji) node, contentBuilder, tagId);
            }
        }
    }

    private boolean checkIfPairedPatternTag(final String tagName) {
        return PATTERN_HTML_PAIRED_INLINE_TAG.matcher(tagName).find();
    }

    /**
     * Splits text on the internal-tag pattern. Each match becomes a standalone x-variable
     * placeholder whose equivalent text is a space, and tagId advances for each. With a pattern
     * matching "{n}", "Hi {n}!" becomes text "Hi ", placeholder "{n}", text "!". Without a pattern
     * the text is added unchanged.
     */
    private void parseInternalTags(final String text, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId) {
        Pattern internalTagPattern = extractionRules.getInternalTagPattern();
        if (internalTagPattern == null) {
            contentBuilder.addText(text);

            return;
        }

        int pos = 0;
        Matcher matcher = internalTagPattern.matcher(text);
        while (matcher.find(pos)) {
            if (matcher.start() > pos) {
                contentBuilder.addText(text.substring(pos, matcher.start()));
            }

            XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
            String variableName = matcher.group();
            xPlaceableBuilder.addText(variableName);
            PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
            PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-variable");
            TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type,
                    String.valueOf(tagId.intValue()));
            tag.setEquivText(SPACE);
            contentBuilder.addPlaceable(tag);
            tagId.increment();

            pos = matcher.end();
        }

        if (pos < text.length()) {
            contentBuilder.addText(text.substring(pos));
        }
    }

    /**
     * Removes every internal-tag match and checks whether anything non-blank remains. With a
     * pattern matching braces, "{n} {m}" leaves " " and is not translatable. Without a pattern any
     * text counts.
     */
    private boolean isContainsTranslatableText(final String text) {
        Pattern internalTagPattern = extractionRules.getInternalTagPattern();
        if (internalTagPattern == null) {
            return true;
        }

        StringBuffer sb = new StringBuffer();
        int pos = 0;

        Matcher matcher = internalTagPattern.matcher(text);
        while (matcher.find(pos)) {
            if (matcher.start() > pos) {
                sb.append(text, pos, matcher.start());
            }

            pos = matcher.end();
        }

        if (pos < text.length()) {
            sb.append(text.substring(pos));
        }

        return StringUtils.isNotBlank(sb.toString());
    }

    private List<Node> getAllNodesStartFromHtmlInlineNode(final HtmlInline node) {
        List<Node> nodes = new ArrayList();
        nodes.add(node);

        getAllNodesFromCurrNode(nodes, node);
        return nodes;
    }

    /**
     * Appends every sibling after node. A formatted sibling is expanded into opener, first child,
     * the first child's following siblings (recursively) and an end-tag clone.
     */
    private void getAllNodesFromCurrNode(final List<Node> nodes, final Node node) {
        for (Node curr = node.getNext(); curr != null; curr = curr.getNext()) {
            nodes.add(curr);
            if (isFormattedNode(curr)) {
                Node clonedNode = (Node) curr.clone();
                setEndTagToFormatNode(clonedNode);
                Node firstChild = curr.getFirstChild();
                if (firstChild != null) {
                    nodes.add(firstChild);
                    getAllNodesFromCurrNode(nodes, firstChild);
                }

                nodes.add(clonedNode);
            }
        }
    }

    /**
     * True as soon as one node can carry translatable content. Qualifying nodes are text that is
     * non-blank, extractable and not only internal tags; an image under the image rules; a link
     * when URL value or title extraction is on or its first child is text or emphasis; an opening
     * HTML tag directly followed by another tag that is not a closing one; and any emoji. An empty
     * list is not translatable.
     */
    private boolean isNodesTranslatable(final List<Node> nodes) {
        if (nodes.isEmpty()) {
            return false;
        }

        for (Node node : nodes) {
            if (node instanceof Text) {
                Text textNode = (Text) node;
                String text = textNode.getLiteral();
                if (StringUtils.isNotBlank(text) && extractionSupport.isExtractable(text)
                        && isContainsTranslatableText(text)) {
                    return true;
                }
            } else if (node instanceof Link || node instanceof Image) {
                if (node instanceof Image) {
                    Image imageNode = (Image) node;
                    if (isImageNodeTranslatable(imageNode)) {
                        return true;
                    }
                }

                if (node instanceof Link) {
                    Node child = node.getFirstChild();
                    if (extractionRules.isExtractUrlTitle() || extractionRules.isExtractUrlValue()) {
                        return true;
                    } else if (child instanceof Text || child instanceof Emphasis || child instanceof StrongEmphasis) {
                        // setHyperLinkTag extracts formatted link text as well
                        return true;
                    } else {
                        continue;
                    }
                }

            } else if (node instanceof HtmlInline) {
                HtmlInline htmlInlineNode = (HtmlInline) node;
                if (htmlInlineNode.getClosingType() == PlaceableClosingType.OPEN) {
                    Node nextNode = htmlInlineNode.getNext();
                    if (nextNode instanceof HtmlInline
                            && ((HtmlInline) nextNode).getClosingType() != PlaceableClosingType.CLOSE) {
                        return true;
                    }
                }
            } else if (node instanceof Emoji) {
                return true;
            }
        }
        return false;
    }

    /**
     * The title counts only when non-empty and its rule is on, and the alt text only when present
     * and its rule is on. The link-value rule alone is enough, whether or not the image has a
     * destination.
     */
    private boolean isImageNodeTranslatable(final Image imageNode) {
        String title = imageNode.getTitle();
        if (StringUtils.isNotEmpty(title) && extractionRules.isExtractImageTitle()) {
            return true;
        }

        if (imageNode.getFirstChild() != null && extractionRules.isExtractImageAltText()) {
            return true;
        }

        if (extractionRules.isExtractImageLinkValue()) {
            return true;
        }

        return false;
    }

    /**
     * Moves leading br tags, line breaks and inline code into prefixSkeletonNodes, stopping at the
     * first other node. nodes is rewritten in place with what remains. For [Code, SoftLineBreak,
     * Text, Code] the prefix is [Code, SoftLineBreak] and nodes becomes [Text, Code].
     */
    private void getPrefixSkeletonNodes(final List<Node> nodes, final List<Node> prefixSkeletonNodes) {
        List<Node> newNodes = new ArrayList();
        boolean translatable = false;
        for (int i = 0, max = nodes.size(); i < max; i++) {
            Node node = nodes.get(i);
            if (!translatable) {
                if (node instanceof HtmlInline && ((HtmlInline) node).isBRTag()) {
                    prefixSkeletonNodes.add(node);
                } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak || node instanceof Code) {
                    // In the init stage, these three types of nodes cannot be
                    // translatable.
                    prefixSkeletonNodes.add(node);
                } else {
                    newNodes.add(node);
                    translatable = true;
                }
            } else {
                newNodes.add(node);
            }
        }

        nodes.clear();
        nodes.addAll(newNodes);
    }

    /**
     * Scans from the end, moving trailing line breaks, inline code and images with nothing to
     * extract into suffixSkeletonNodes. Both lists are built backwards and reversed at the end to
     * restore document order. Continuing the example, [Text, Code] leaves nodes [Text] and suffix
     * [Code].
     */
    private void getSuffixSkeletonNodes(final List<Node> nodes, final List<Node> suffixSkeletonNodes) {
        List<Node> newNodes = new ArrayList();
        boolean translatable = false;
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Node node = nodes.get(i);
            if (!translatable) {
                if (node instanceof Image) {
                    Image imageNode = (Image) node;
                    if (!isImageNodeTranslatable(imageNode)) {
                        suffixSkeletonNodes.add(node);
                    } else {
                        newNodes.add(node);
                        translatable = true;
                    }
                } else if (!(node instanceof SoftLineBreak) && !(node instanceof HardLineBreak)
                        && !(node instanceof Code)) {
                    newNodes.add(node);
                    translatable = true;
                } else {
                    // In the end stage, these three types of nodes cannot be
                    // translatable.
                    suffixSkeletonNodes.add(node);
                }
            } else {
                newNodes.add(node);
            }
        }

        nodes.clear();
        nodes.addAll(newNodes);
        Collections.reverse(nodes);
        Collections.reverse(suffixSkeletonNodes);
    }

    /**
     * Rebuilds the Markdown text of code, text, images, links, line breaks and br tags. Node types
     * not listed here add nothing to the skeleton.
     */
    private void addNodesToSkeleton(final List<Node> nodes) {
        if (nodes.isEmpty()) {
            return;
        }

        for (Node node : nodes) {
            if (node instanceof Code) {
                Code codeNode = (Code) node;
                String tagContent = wholeHighlightText(codeNode.getLiteral(), codeNode.getLevel(), BACK_TICK);
                addSkeleton(tagContent);
            } else if (node instanceof Text) {
                handleTextNodeWithEscapedCharsToSkeleton((Text) node);
            } else if (node instanceof Image) {
                handleImageNodeToSkeleton((Image) node);
            } else if (node instanceof Link) {
                handleLinkNodeToSkeleton((Link) node);
            } else if (node instanceof SoftLineBreak) {
                addSkeleton(LINE_FEED.toString());
            } else if (node instanceof HardLineBreak) {
                addSkeleton(CARRIAGE_RETURN.toString());
                addSkeleton(LINE_FEED.toString());
            } else if ((node instanceof HtmlInline) && ((HtmlInline) node).isBRTag()) {
                // <br/> <br /> <br>
                HtmlInline htmlInlineNode = (HtmlInline) node;
                addSkeleton(htmlInlineNode.getLiteral());
            }
        }
    }

    private void addPrefixAndSuffixSkeleton(final Node node) {
        addPrefixToSkeleton(node);
        addSuffixToSkeleton(node);
    }

    private void addPrefixToSkeleton(final Node node) {
        if (node.getPrefix() == null) {
            return;
        }
        addSkeleton(node.getPrefix());
    }

    private void addSuffixToSkeleton(final Node node) {
        if (node.getSuffix() == null) {
            return;
        }
        addSkeleton(node.getSuffix());
    }

    /**
     * Writes the map as one attribute in the form "id:c,c%id:c". The trailing comma of each entry
     * and the last percent sign are cut off. A set is created only when a character is added, so
     * no entry is empty.
     */
    private void addEscapedCharsToHeader() {
        if (escapedCharsMap.isEmpty()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        StringBuffer sub = new StringBuffer();

        for (Integer paraId : escapedCharsMap.keySet()) {
            sub.setLength(0);
            sub.append(paraId).append(COLON);
            Set<Character> set = escapedCharsMap.get(paraId);
            for (Character ch : set) {
                sub.append(ch).append(COMMA);
            }
            // remove the redundant comma
            sub.setLength(sub.length() - 1);
            sb.append(sub).append(PERCENTAGE);
        }
        sb.setLength(sb.length() - 1);
        builder.addUserAttribute(ESCAPED_CHAR_KEY, sb.toString());
    }

    /**
     * A text node may report one escaped character plus a list of further ones; all are checked
     * and recorded.
     */
    private void handleEscapedChar(final Text textNode) {
        if (!textNode.isContainsEscapedChar()) {
            return;
        }
        Character ch = textNode.getEscapedChar();
        addValidEscapedCharToSet(ch);
        for (Character ch2 : textNode.getEscapedChars()) {
            addValidEscapedCharToSet(ch2);
        }
    }

    /**
     * Only characters accepted by isValidEscapeChar are recorded, under the current paragraphId.
     */
    private void addValidEscapedCharToSet(final Character ch) {
        if (!isValidEscapeChar(ch)) {
            return;
        }
        Set<Character> set = escapedCharsMap.getOrDefault(paragraphId, new LinkedHashSet());
        set.add(ch);
        escapedCharsMap.put(paragraphId, set);
    }

    /**
     * Accepts the sixteen characters listed in the switch; any other character is rejected.
     */
    private boolean isValidEscapeChar(Character ch) {
        switch (ch) {
            case '\\':
            case '`':
            case '*':
            case '_':
            case '{':
            case '}':
            case '[':
            case ']':
            case '(':
            case ')':
            case '#':
            case '+':
            case '-':
            case '.':
            case '!':
            case '|':
                return true;
            default:
                return false;
        }
    }

    /**
     * Puts a backslash back before every occurrence of each escaped character in the literal. With
     * '*' escaped, "a*b*" is written as "a\*b\*". Characters are not filtered through
     * isValidEscapeChar here.
     */
    private void handleTextNodeWithEscapedCharsToSkeleton(final Text textNode) {
        String text = textNode.getLiteral();
        StringBuffer sb = new StringBuffer();
        if (!textNode.isContainsEscapedChar()) {
            sb.append(text);
        } else {
            Set<Character> escapedCharSet = new LinkedHashSet<>();
            escapedCharSet.add(textNode.getEscapedChar());
            escapedCharSet.addAll(textNode.getEscapedChars());
            for (char ch : text.toCharArray()) {
                if (escapedCharSet.contains(ch)) {
                    sb.append(BACK_SLASH);
                }
                sb.append(ch);
            }
        }

        addSkeleton(sb.toString());
    }

    private void handleImageNodeToSkeleton(final Image image) {
        String imageNodeText = getImageNodeAsText(image);
        addSkeleton(imageNodeText);
    }

    /**
     * Rebuilds ![alt](destination "title"), leaving out the parts that are empty. Alt "logo",
     * destination "img.png" and title "Logo" give ![logo](img.png "Logo").
     */
    private String getImageNodeAsText(final Image image) {
        StringBuffer sb = new StringBuffer();
        String title = image.getTitle();
        String destination = image.getDestination();

        sb.append("![");
        Node firstChild = image.getFirstChild();
        addFirstChildToSkeletonStringBuffer(sb, firstChild);
        sb.append("](");

        if (StringUtils.isNotEmpty(destination)) {
            sb.append(destination);
        }

        if (StringUtils.isNotEmpty(title)) {
            sb.append(SPACE).append(QUOTE);
            sb.append(title);
            sb.append(QUOTE);
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Writes [text](destination) for ordinary links and <text> for autolinks. The text comes from
     * the first child only.
     */
    private void handleLinkNodeToSkeleton(final Link linkNode) {
        StringBuffer sb = new StringBuffer();
        Node firstChild = linkNode.getFirstChild();

        if (!linkNode.isAutoLink()) {
            sb.append("[");
            addFirstChildToSkeletonStringBuffer(sb, firstChild);
            sb.append("](");

            sb.append(linkNode.getDestination());

            sb.append(")");
        } else {
            sb.append("<");
            addFirstChildToSkeletonStringBuffer(sb, firstChild);
            sb.append(">");
        }

        addSkeleton(sb.toString());
    }

    /**
     * Renders a single node, not its siblings. Emphasis uses its opening delimiter on both sides,
     * so an Emphasis with "_" around text "x" gives "_x_".
     */
    private void addFirstChildToSkeletonStringBuffer(final StringBuffer sb, final Node node) {
        if (node == null) {
            return;
        }
        if (node instanceof Text) {
            Text textNode = (Text) node;
            sb.append(textNode.getLiteral());
        } else if (node instanceof Image) {
            Image imageNode = (Image) node;
            String imageNodeText = getImageNodeAsText(imageNode);
            sb.append(imageNodeText);
        } else if (node instanceof Code) {
            Code codeNode = (Code) node;
            sb.append(wholeHighlightText(codeNode.getLiteral(), codeNode.getLevel(), BACK_TICK));
        } else if (node instanceof Emphasis || node instanceof StrongEmphasis) {
            String delimiter = node instanceof Emphasis ? ((Emphasis) node).getOpeningDelimiter()
                    : ((StrongEmphasis) node).getOpeningDelimiter();
            sb.append(delimiter);
            addFirstChildToSkeletonStringBuffer(sb, node.getFirstChild());
            sb.append(delimiter);
        }
    }

    /**
     * Each non-empty segment becomes one XLIFF paragraph, and the skeleton gets a marker made of
     * the object-replacement character, "{", the paragraph id, "}" and the same character. Link
     * markup queued while the segment was built is flushed after the marker, or on its own when
     * the segment turned out empty.
     */
    private void addTranslatedContents(final XliffTranslatableContentBuilder contentBuilder) {
        List<TranslatedContent> translatedContents = new ArrayList();

        TranslatableContent sourceTranslatedContent = contentBuilder.getTranslatableContent();
        if (!sourceTranslatedContent.isEmpty()) {
            translatedContents.add(new TranslatedContentImpl(sourceTranslatedContent, null));
            XliffParagraph para = builder.addParagraph(translatedContents);
            // Skeleton
            addSkeleton("\ufffc{");
            addSkeleton(para.getId());
            addSkeleton("}\ufffc");

            ++paragraphId;
        }

        while (!skeletonQueue.isEmpty()) {
            addSkeleton(skeletonQueue.poll());
        }
    }

    /**
     * For single-line content the pending suffix is popped and written. For multi-line content the
     * last part writes the suffix but leaves it on the stack for the paragraph to pop. Earlier
     * parts write a newline, unless a br tag is being handled.
     */
    private void handleSuffixSkeleton() {
        if (suffixSkeletonStack.isEmpty()) {
            return;
        }
        if (multipleLineContent) {
            if (endOfContent && !endOfBRTag) {
                addSkeleton(suffixSkeletonStack.peek());
            } else if (!htmlBRTag) { // htmlBRTag is reset for ever line above
                                     // the <br/> tag
                addNewLineToSkeleton();
            }
        } else {
            String text = suffixSkeletonStack.pop();
            addSkeleton(text);
        }
    }

    /**
     * Emits an open placeholder whose content is the opening delimiter and pushes the closing
     * delimiter with its refId for setCloseTag. For "**bold**" at the start of a segment: open id
     * 1 ref 1 "**", then "bold", then close id 2 ref 1 "**". After that tagId is 3 and refId is 2.
     */
    private void setOpenTag(final String tagName, final Stack<InternalTag> tagStack,
            final XliffTranslatableContentBuilder contentBuilder, final MutableInt tagId, final MutableInt refId,
            final String openDelimiter, final String closeDelimiter) {
        String tagContent = openDelimiter;
        String closeTagContent = closeDelimiter;
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.OPEN, tagContent,
                mapHtmlTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId.intValue()));
        tag.setReferenceId(refId.toString());
        contentBuilder.addPlaceable(tag);

        tagStack.push(new InternalTag(tagName, closeTagContent, refId.toInteger()));

        tagId.increment();
        refId.increment();
    }

    /**
     * HTML closing tags pass their own literal. Markdown closes pass null and reuse the delimiter
     * stored when the tag was opened. Reusing the opener's refId links the pair.
     */
    private void setCloseTag(final InternalTag internalTag, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final String closeTagContent) {
        String tagName = internalTag.tagName;
        String tagContent;
        if (closeTagContent == null) {
            tagContent = internalTag.tagContent;
        } else {
            tagContent = closeTagContent;
        }

        Integer openRefId = internalTag.refId;
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.CLOSE, tagContent,
                mapHtmlTagType(PlaceableTagName.EPT, tagName), String.valueOf(tagId.intValue()));
        tag.setReferenceId(openRefId.toString());
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    private void setStandaloneTag(final String tagName, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final String tagContent) {
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * The raw entity is kept as tag content, while its decoded form is shown to translators and
     * used as the equivalent text.
     */
    private void setHtmlEntityStandaloneTag(final HtmlEntity htmlEntity,
            final XliffTranslatableContentBuilder contentBuilder, final MutableInt tagId) {
        String tagName = "entity";
        String tagContent = htmlEntity.getLiteral();

        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        tag.setDisplayText(htmlEntity.getDecodedEntity());
        tag.setEquivText(htmlEntity.getDecodedEntity());
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * The emoji literal is both the content and the display text. A space is its equivalent text.
     */
    private void setEmojiStandaloneTag(final Emoji emoji, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId) {
        String tagName = "emoji";
        String tagContent = emoji.getLiteral();

        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        tag.setDisplayText(tagContent);
        tag.setEquivText(SPACE);
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * Emits "[" as an open placeholder, then the link text. The URL and title are written as
     * separate sub-paragraphs when their rules are on and referenced from a standalone placeholder
     * after the closing "]". Without them, the closing placeholder carries the whole tail, e.g.
     * ](guide.md "Guide") for a value trailing space of one space. Non-extractable links go to the
     * skeleton queue instead.
     */
    private void setHyperLinkTag(final Link link, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final MutableInt refId) {
        String tagName = HTML_HREF;
        String openTagContent = "[";
        if (isLinkNodeNotExtractable(link)) {
            addNodesToSkeleton(link);
            return;
        }

        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.OPEN, openTagContent,
                mapHtmlTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId.intValue()));
        tag.setReferenceId(refId.toString());
        contentBuilder.addPlaceable(tag);
        tagId.increment();

        // refId is not advanced after the open tag. A child needing its own ids first pushes the
        // current refId, and the final close pops it to pair with the opener. For [**x**](u), the
        // link opens with ref 1, the strong tags use ref 2, and the close pops 1.
        Stack<Integer> refIdStack = new Stack<>();
        for (Node firstChild = link.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
            if (firstChild instanceof Text) {
                Text text = (Text) firstChild;
                // Text followed by more children hands the rest of the link's children to the
                // general converter in one pass and stops this loop.
                if (text.hasNext()) {
                    List<Node> nodes = new ArrayList();
                    getAllNextNodes(nodes, text);
                    refIdStack.push(refId.toInteger());
                    refId.increment();
                    convertTextSegment(nodes, contentBuilder, tagId, refId);
                    break;
                }

                contentBuilder.addText(text.getLiteral());
            } else if (firstChild instanceof StrongEmphasis) {
                refIdStack.push(refId.toInteger());
                refId.increment();
                handleInlineStrongEmphasis((StrongEmphasis) firstChild, contentBuilder, tagId, refId);
            } else if (firstChild instanceof Emphasis) {
                // handle situation: [_abc_](uri), that's emphasis node, not has
                // text node inside it.
                refIdStack.push(refId.toInteger());
                refId.increment();
                handleImageTitleInlineEmphasis((Emphasis) firstChild, contentBuilder, tagId, refId);
            } else if (firstChild instanceof Code) {
                setInlineCodeTag((Code) firstChild, contentBuilder, tagId);
            } else if (firstChild instanceof Image) {
                refIdStack.push(refId.toInteger());
                refId.increment();
                setImageTag((Image) firstChild, contentBuilder, tagId);
            }
        }

        String valueTrailingSpace = link.getValueTrailingSpace();
        String titleTrailingSpace = link.getTitleTrailingSpace();
        String hrefLink = link.getDestination();

        List<SubInfo> subInfos = new ArrayList<>();
        Stack<TranslatableContentBuilder> segmentBuilderStack = new Stack<TranslatableContentBuilder>();
        // The URL sub-info is added before the title's, so index 0 is the URL whenever both are
        // extracted.
        if (StringUtils.isNotEmpty(hrefLink) && extractionRules.isExtractUrlValue()) {
            addNewSubInfo(subInfos, segmentBuilderStack, link.getDestination());
        }

        String title = link.getTitle();
        if (StringUtils.isNotEmpty(title) && extractionRules.isExtractUrlTitle()) {
            addNewSubInfo(subInfos, segmentBuilderStack, title);
        }

        String closeTagContent = null;

        if (!subInfos.isEmpty()) {
            writeSubParagraphs(subInfos);

            closeTagContent = "]";
            handleLastEptTagOfHyperLink(contentBuilder, tagId, refId, closeTagContent, tagName, refIdStack);

            // With one sub-paragraph, the fixed parts of "(url "title")" around it stay literal in
            // the placeholder. With two, the URL and title each become a sub element between "("
            // and the closing quote and parenthesis.
            if (subInfos.size() == 1) {
                String subParaId = subInfos.get(0).subParaId;
                if (extractionRules.isExtractUrlValue()) {
                    String prefixTagContent = "(";
                    String suffixTagContnet = "";
                    if (StringUtils.isNotEmpty(title)) {
                        suffixTagContnet = suffixTagContnet + valueTrailingSpace + "\"" + title + "\""
                                + titleTrailingSpace + ")";
                    } else {
                        suffixTagContnet = suffixTagContnet + valueTrailingSpace + ")";
                    }
                    handleHyperLinkUrlOrTitleTag(prefixTagContent, suffixTagContnet, subParaId, null, tagName,
                            contentBuilder, tagId, "");
                } else if (extractionRules.isExtractUrlTitle()) {
                    String prefixTagContent = "(";
                    if (StringUtils.isNotEmpty(hrefLink)) {
                        prefixTagContent = prefixTagContent + hrefLink;
                    }
                    prefixTagContent = prefixTagContent + valueTrailingSpace + "\"";
                    String suffixTagContnet = "\"" + titleTrailingSpace + ")";
                    handleHyperLinkUrlOrTitleTag(prefixTagContent, suffixTagContnet, subParaId, null, tagName,
                            contentBuilder, tagId, valueTrailingSpace);
                }

            } else {
                String prefixTagContent = "(";
                String suffixTagContnet = "\"" + titleTrailingSpace + ")";
                String subParaId = subInfos.get(0).subParaId;
                String subParaId2 = subInfos.get(1).subParaId;

                handleHyperLinkUrlOrTitleTag(prefixTagContent, suffixTagContnet, subParaId, subParaId2, tagName,
                        contentBuilder, tagId, valueTrailingSpace);
            }
        } else {
            closeTagContent = constructCloseTagContentByHrefLinkAndTitle(title, hrefLink, valueTrailingSpace,
                    titleTrailingSpace);
            handleLastEptTagOfHyperLink(contentBuilder, tagId, refId, closeTagContent, tagName, refIdStack);
        }
    }

    /**
     * With title extraction on and an image as the first child, the link is skipped unless some
     * image rule is on. A text first child is always extractable. Otherwise the link is skipped
     * only when neither URL rule is on, the parent's first child is not text, the parent sits
     * directly under the document, and neither the link nor the parent has a next sibling.
     */
    private boolean isLinkNodeNotExtractable(final Link link) {
        if (extractionRules.isExtractUrlTitle()) {
            if (link.getFirstChild() instanceof Image) {
                return isImageExtratable() ? false : true;
            }
        }

        if (link.getFirstChild() != null && link.getFirstChild() instanceof Text) {
            return false;
        }

        if (!extractionRules.isExtractUrlTitle() && !extractionRules.isExtractUrlValue()
                && !(link.getParent().getFirstChild() instanceof Text)
                && link.getParent().getParent() instanceof Document && !link.hasNext() && !link.getParent().hasNext()) {
            return true;
        }

        return false;
    }

    private boolean isImageExtratable() {
        return extractionRules.isExtractImageAltText() || extractionRules.isExtractImageLinkValue()
                || extractionRules.isExtractImageTitle();
    }

    /**
     * Writes to skeletonQueue rather than the skeleton because a segment is still being built.
     * addTranslatedContents flushes the queue after that segment's marker. A text child is written
     * only when it is the last child.
     */
    private void addNodesToSkeleton(final Link link) {
        String openTagContent = "[";
        String closeTagContent = "]";
        skeletonQueue.add(openTagContent);

        for (Node firstChild = link.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
            if (firstChild instanceof Text) {
                Text text = (Text) firstChild;
                if (!text.hasNext()) {
                    skeletonQueue.add(text.getLiteral());
                }
            } else if (firstChild instanceof Image) {
                Image image = (Image) firstChild;
                addImageToSkeleton(image);
            } else if (firstChild instanceof Code || firstChild instanceof Emphasis
                    || firstChild instanceof StrongEmphasis) {
                StringBuffer sb = new StringBuffer();
                addFirstChildToSkeletonStringBuffer(sb, firstChild);
                skeletonQueue.add(sb.toString());
            }
        }

        skeletonQueue.add(closeTagContent + "(");

        String hrefLink = link.getDestination();
        if (StringUtils.isNotEmpty(hrefLink)) {
            skeletonQueue.add(hrefLink);
        }

        String title = link.getTitle();
        if (StringUtils.isNotEmpty(title)) {
            skeletonQueue.add(" \"" + title + "\"");
        }

        skeletonQueue.add(")");
    }

    /**
     * The alt child is cast to Text, and "](" is queued only when an alt child exists.
     */
    private void addImageToSkeleton(final Image image) {
        skeletonQueue.add("![");
        if (image.getFirstChild() != null) {
            Text text = (Text) image.getFirstChild();
            skeletonQueue.add(text.getLiteral() + "](");
        }

        String imageLink = image.getDestination();
        if (StringUtils.isNotEmpty(imageLink)) {
            skeletonQueue.add(imageLink);
        }
        String title = image.getTitle();
        if (StringUtils.isNotEmpty(title)) {
            skeletonQueue.add(" \"" + title + "\"");
        }
        skeletonQueue.add(")");
    }

    /**
     * The stack only holds the new builder while its text is added. Each call wraps the content in
     * its own segment builder.
     */
    private void addNewSubInfo(final List<SubInfo> subInfos, final Stack<TranslatableContentBuilder> segmentBuilderStack,
            final String content) {
        segmentBuilderStack.push(new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT));
        segmentBuilderStack.peek().addText(content);

        TranslatableContentBuilder segmentBuilder = segmentBuilderStack.pop();
        subInfos.add(new SubInfo(segmentBuilder));
    }

    /**
     * A null title gives "](href" + trailing space + ")". A title adds it in quotes followed by
     * its trailing space.
     */
    private String constructCloseTagContentByHrefLinkAndTitle(final String title, final String hrefLink,
            final String hyperValTrailSpace, final String titleTrailingSpace) {
        StringBuffer sb = new StringBuffer();
        if (title == null) {
            sb.append("](").append(hrefLink).append(hyperValTrailSpace).append(")");
        } else {
            sb.append("](").append(hrefLink).append(hyperValTrailSpace).append("\"").append(title).append("\"")
                    .append(titleTrailingSpace).append(")");
        }

        return sb.toString();
    }

    /**
     * Builds one standalone placeholder made of prefix text, a sub element for the first
     * sub-paragraph, optionally the trailing space, a quote and a second sub element, then the
     * suffix text.
     */
    private void handleHyperLinkUrlOrTitleTag(final String prefixTagContent, final String suffixTagContent,
            final String subParaId, final String subParaId2, final String tagName,
            final XliffTranslatableContentBuilder contentBuilder, final MutableInt tagId,
            final String valueTrailngSpace) {
        PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
        if (StringUtils.isNotEmpty(prefixTagContent)) {
            placeableContentBuilder.addText(prefixTagContent);
        }

        String subCounter = "0";
        String datatype = DATATYPE;
        String type = "href";
        String subParagraphId = subParaId;
        placeableContentBuilder.addSubElement(subParagraphId, datatype, type);

        if (StringUtils.isNotEmpty(subParaId2)) {
            placeableContentBuilder.addText(valueTrailngSpace + "\"");

            subCounter = "1";
            subParagraphId = subParaId2;
            placeableContentBuilder.addSubElement(subParagraphId, datatype, type);
        }

        if (StringUtils.isNotEmpty(suffixTagContent)) {
            placeableContentBuilder.addText(suffixTagContent);
        }

        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE,
                placeableContentBuilder.getPlaceableContent(), mapHtmlTagType(PlaceableTagName.PH, tagName),
                String.valueOf(tagId.intValue()));
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * The closing "]" pairs with the opener through the refId that was pushed, or through the
     * current refId when no child pushed one.
     */
    private void handleLastEptTagOfHyperLink(final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final MutableInt refId, final String closeTagContent, final String tagName,
            final Stack<Integer> refIdStack) {
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.CLOSE, closeTagContent,
                mapHtmlTagType(PlaceableTagName.EPT, tagName), String.valueOf(tagId.intValue()));
        if (!refIdStack.isEmpty()) {
            tag.setReferenceId(refIdStack.pop().toString());
        } else {
            tag.setReferenceId(refId.toString());
        }

        contentBuilder.addPlaceable(tag);

        tagId.increment();
        refId.increment();
    }

    /**
     * Sub-paragraphs are added to the builder while the parent segment is still being built, so
     * their ids exist before the parent paragraph that references them is added in
     * addTranslatedContents.
     */
    private void writeSubParagraphs(final List<SubInfo> subInfos) {
        for (SubInfo sub : subInfos) {
            XliffParagraph subParagraph = builder.addParagraph(sub.subBuilder.getTranslatableContent());
            sub.subParaId = subParagraph.getId();
        }
    }

    /**
     * Unlike getAllNodesFromCurrNode, the starting node itself is included, and formatted nodes
     * are expanded through handleSubchildrenNodesInFormattedNode.
     */
    private void getAllNextNodes(final List<Node> nodes, final Node node) {
        for (Node curr = node; curr != null; curr = curr.getNext()) {
            if (isFormattedNode(curr)) {
                handleSubchildrenNodesInFormattedNode(curr, nodes);
            } else {
                nodes.add(curr);
            }
        }
    }

    /**
     * The strong node's first child is cast to Text, and its opening delimiter is reused as the
     * closing delimiter. A private tag stack keeps the pair apart from the enclosing segment's
     * stack.
     */
    private void handleInlineStrongEmphasis(final StrongEmphasis node,
            final XliffTranslatableContentBuilder contentBuilder, final MutableInt tagId, final MutableInt refId) {
        String openDelimiter = node.getOpeningDelimiter();
        String subTagName = HTML_STRONG;
        Stack<InternalTag> tagStack = new Stack<>();
        setOpenTag(subTagName, tagStack, contentBuilder, tagId, refId, openDelimiter, openDelimiter);
        Text text = (Text) node.getFirstChild();
        contentBuilder.addText(text.getLiteral());

        InternalTag internalTag = tagStack.pop();
        setCloseTag(internalTag, contentBuilder, tagId, null);
    }

    /**
     * Same shape as handleInlineStrongEmphasis, for single emphasis inside link text.
     */
    private void handleImageTitleInlineEmphasis(final Emphasis node,
            final XliffTranslatableContentBuilder contentBuilder, final MutableInt tagId, final MutableInt refId) {
        String openDelimiter = node.getOpeningDelimiter();
        String subTagName = HTML_EM;
        Stack<InternalTag> tagStack = new Stack<>();
        setOpenTag(subTagName, tagStack, contentBuilder, tagId, refId, openDelimiter, openDelimiter);
        Text text = (Text) node.getFirstChild();
        contentBuilder.addText(text.getLiteral());

        InternalTag internalTag = tagStack.pop();
        setCloseTag(internalTag, contentBuilder, tagId, null);
    }

    /**
     * "<" and ">" placeholders share one refId around the autolink text. Only a text first child
     * is written between them.
     */
    private void setAutoLinkTag(final Link link, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final MutableInt refId) {
        String tagName = HTML_HREF;
        String openTagContent = "<";
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.OPEN, openTagContent,
                mapHtmlTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId.intValue()));
        tag.setReferenceId(refId.toString());
        contentBuilder.addPlaceable(tag);
        tagId.increment();

        if (link.getFirstChild() != null && link.getFirstChild() instanceof Text) {
            Text text = (Text) link.getFirstChild();
            contentBuilder.addText(text.getLiteral());
        }

        String closeTagContent = ">";
        tag = new TypedPlaceable(PlaceableClosingType.CLOSE, closeTagContent,
                mapHtmlTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId.intValue()));
        tag.setReferenceId(refId.toString());
        contentBuilder.addPlaceable(tag);

        tagId.increment();
        refId.increment();
    }

    /**
     * The content keeps the code with its backticks so the source is reproduced, while the display
     * text shows the bare code. Level 2 with "a`b" gives "``a`b``".
     */
    private void setInlineCodeTag(final Code code, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId) {
        String tagName = HTML_CODE;
        String tagContent = wholeHighlightText(code.getLiteral(), code.getLevel(), BACK_TICK);
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        tag.setEquivText(SPACE);
        tag.setDisplayText(code.getLiteral());
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * The content is a newline followed by the quote prefix, so the line break and the next line's
     * quote marks come back exactly in the target.
     */
    private void setLineBreakWithPrefixContent(final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final String prefix) {
        String tagName = HTML_CODE;
        String tagContent = LINE_FEED + prefix;
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        tag.setEquivText(SPACE);
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * The content is "<br/>" followed by the next line's prefix, such as indentation.
     */
    private void setLinebreakTagWithPrefixSpaces(final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId, final String prefix) {
        String tagName = HTML_BR;
        String tagContent = inlineStandaloneTag(tagName) + prefix;
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        tag.setEquivText(SPACE);
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    private void setLinebreakTag(final XliffTranslatableContentBuilder contentBuilder, final MutableInt tagId) {
        String tagName = HTML_BR;
        String tagContent = inlineStandaloneTag(tagName);
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
        tag.setEquivText(SPACE);
        contentBuilder.addPlaceable(tag);

        tagId.increment();
    }

    /**
     * Sub-infos are added in the order alt text, link, title. addSubElementInContentBuilder relies
     * on that order when it walks them with a counter. An alt child that is not text is logged and
     * left out.
     */
    private void setImageTag(final Image image, final XliffTranslatableContentBuilder contentBuilder,
            final MutableInt tagId) {
        List<SubInfo> subInfos = new ArrayList<>();
        Stack<TranslatableContentBuilder> segmentBuilderStack = new Stack<TranslatableContentBuilder>();

        String imageLink = image.getDestination();
        String title = image.getTitle();

        if (extractionRules.isExtractImageAltText() && image.getFirstChild() != null) {
            if (image.getFirstChild() instanceof Text) {
                Text text = (Text) image.getFirstChild();
                String altText = text.getLiteral();
                if (StringUtils.isNotEmpty(altText)) {
                    addNewSubInfo(subInfos, segmentBuilderStack, altText);
                }
            } else {
                LOGGER.info("Image alt text is not a text node. Skipping extraction.");
            }
        }

        if (extractionRules.isExtractImageLinkValue()) {
            if (StringUtils.isNotEmpty(imageLink)) {
                addNewSubInfo(subInfos, segmentBuilderStack, imageLink);
            }
        }

        if (extractionRules.isExtractImageTitle()) {
            if (StringUtils.isNotEmpty(title)) {
                addNewSubInfo(subInfos, segmentBuilderStack, title);
            }
        }

        if (!subInfos.isEmpty()) {
            writeSubParagraphs(subInfos);
            addSubElementInContentBuilder(subInfos, image, contentBuilder, HTML_IMAGE, tagId);
        } else {
            addImageContentInStandaloneTag(image, contentBuilder, HTML_IMAGE, tagId);
        }
    }

    /**
     * Used when no image part is extracted. The whole ![alt](link "title") text becomes a single
     * standalone placeholder.
     */
    private void addImageContentInStandaloneTag(final Image image, final XliffTranslatableContentBuilder contentBuilder,
            final String tagName, final MutableInt tagId) {
        Node firstChild = image.getFirstChild();
        String imageLink = image.getDestination();
        String imageTitle = image.getTitle();
        StringBuffer sb = new StringBuffer();
        sb.append("![");

        if (firstChild != null) {
            String altText = ((Text) firstChild).getLiteral();
            if (StringUtils.isNotEmpty(altText)) {
                sb.append(altText);
            }
        }

        sb.append("](");
        sb.append(imageLink);

        if (StringUtils.isNotEmpty(imageTitle)) {
            sb.append(SPACE).append("\"");
            sb.append(imageTitle);
            sb.append("\"");
        }

        sb.append(")");

        PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();

        placeableContentBuilder.addText(sb.toString());
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE,
                placeableContentBuilder.getPlaceableContent(), mapHtmlTagType(PlaceableTagName.PH, tagName),
                String.valueOf(tagId.intValue()));
        contentBuilder.addPlaceable(tag);
        tagId.increment();
    }

    /**
     * The counter advances only when a part was added as a sub-info, under the same conditions
     * setImageTag used. With alt and title extracted but not the link, subInfos is [alt, title];
     * alt uses slot 0, the link stays literal, and the title uses slot 1.
     */
    private void addSubElementInContentBuilder(final List<SubInfo> subInfos, final Image image,
            final XliffTranslatableContentBuilder contentBuilder, final String tagName, final MutableInt tagId) {
        Node firstChild = image.getFirstChild();
        String imageAltText = null;
        if (firstChild != null) {
            imageAltText = ((Text) firstChild).getLiteral();
        }
        String imageLink = image.getDestination();
        String imageTitle = image.getTitle();

        PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();

        int subCounter = 0;
        String datatype = DATATYPE;
        String type = "href";
        placeableContentBuilder.addText("![");

        String subParagraphId;
        if (extractionRules.isExtractImageAltText() && StringUtils.isNotEmpty(imageAltText)) {
            subParagraphId = subInfos.get(subCounter).subParaId;
            placeableContentBuilder.addSubElement(subParagraphId, datatype, type);
            subCounter++;
        } else {
            if (StringUtils.isNotEmpty(imageAltText)) {
                placeableContentBuilder.addText(imageAltText);
            }
        }

        placeableContentBuilder.addText("](");

        if (extractionRules.isExtractImageLinkValue() && StringUtils.isNotEmpty(imageLink)) {
            subParagraphId = subInfos.get(subCounter).subParaId;
            placeableContentBuilder.addSubElement(subParagraphId, datatype, type);
            subCounter++;
        } else {
            if (StringUtils.isNotEmpty(imageLink)) {
                placeableContentBuilder.addText(imageLink);
            }
        }

        if (StringUtils.isNotEmpty(imageTitle)) {
            placeableContentBuilder.addText(" \"");
            if (extractionRules.isExtractImageTitle()) {
                subParagraphId = subInfos.get(subCounter).subParaId;
                placeableContentBuilder.addSubElement(subParagraphId, datatype, type);
            } else {
                placeableContentBuilder.addText(imageTitle);
            }
            placeableContentBuilder.addText("\"");
        }

        placeableContentBuilder.addText(")");

        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE,
                placeableContentBuilder.getPlaceableContent(), mapHtmlTagType(PlaceableTagName.PH, tagName),
                String.valueOf(tagId.intValue()));
        contentBuilder.addPlaceable(tag);
        tagId.increment();
    }

    /**
     * "br" becomes "<br/>".
     */
    private String inlineStandaloneTag(final String tagName) {
        StringBuffer sb = new StringBuffer();

        sb.append("<").append(tagName).append("/>");
        return sb.toString();
    }

    private String prefixHighlightText(final int level, final char c) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, max = level; i < max; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Wraps content in level copies of c on each side. ("x", 1, '`') gives "`x`", and level 0
     * returns the content alone.
     */
    private String wholeHighlightText(final String content, final int level, final char c) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefixHighlightText(level, c));
        sb.append(content);
        sb.append(prefixHighlightText(level, c));
        return sb.toString();
    }

    /**
     * An empty type becomes "unknown". The name is lower-cased with the root locale so that
     * matching does not depend on the JVM's locale. Known names are mapped and others normalized,
     * and the result is then normalized for the placeholder kind (bpt, ept or ph).
     */
    private PlaceableTypeHolder mapHtmlTagType(final PlaceableTagName tagName, String type) {
        if (StringUtils.isEmpty(type)) {
            type = "unknown";
        }
        type = StringUtils.lowerCase(type, java.util.Locale.ROOT);
        switch (type) {
            case "a":
                type = "link";
                break;
            case "i":
            case "em":
                type = "italic";
                break;
            case "b":
            case "strong":
                type = "bold";
                break;
            case "br":
                type = "lb";
                break;
            case "u":
                type = "underlined";
                break;
            case "sub":
                type = "x-sub";
                break;
            case "sup":
                type = "x-sup";
                break;
            case "strike":
                type = "x-strike-through";
                break;
            default:
                // normalize any other type
                type = DefaultPlaceableTypes.normalizeType(type);
        }

        return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
    }

    /**
     * All skeleton writes go through here into the buffer that HtmlParser also appends to.
     */
    private void addSkeleton(final String text) {
        skeleton.append(text);
    }

    /**
     * A null suffix leaves the stack unchanged.
     */
    private void addSuffixToSkeletonStack(Node node) {
        String suffix = node.getSuffix();
        if (suffix == null) {
            return;
        }
        suffixSkeletonStack.add(suffix);
    }

    /**
     * True when the skeleton ends with ">" followed by a newline. At least two characters are
     * needed before either position is read.
     */
    private boolean isSkeletonEndWithBlockQuoteAndNewLine() {
        if (skeleton.length() < 2) {
            return false;
        }

        return isSkeletonEndWithNewLine() && isSkeletonLastSecondCharMatch(BLOCK_QUOTE);
    }

    private boolean isSkeletonEndWithNewLine() {
        return skeleton.charAt(skeleton.length() - 1) == LINE_FEED.charValue();
    }

    private boolean isSkeletonLastSecondCharMatch(final Character ch) {
        return skeleton.charAt(skeleton.length() - 2) == ch.charValue();
    }

    private void addNewLineToSkeleton() {
        addSkeleton(LINE_FEED.toString());
    }

    /**
     * Only the space character counts, so an empty string returns true and "\t" returns false.
     */
    private boolean whitespacesOnly(final String text) {
        for (char c : text.toCharArray()) {
            if (c != SPACE.charAt(0)) {
                return false;
            }
        }
        return true;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Also creates the extraction rules that every conversion step reads, so this setter must be
     * called before convertDocument.
     */
    public void setConfiguration(final Configuration config) {
        this.config = config;
        extractionRules = new ExtractionRules();
        extractionRules.setConfiguration(config);
    }

    public int getParagraphsPerPage() {
        return paragraphsPerPage;
    }

    public void setParagraphsPerPage(final int paragraphsPerPage) {
        this.paragraphsPerPage = paragraphsPerPage;
    }

    public String getTargetEncoding() {
        return targetEncoding;
    }

    public void setTargetEncoding(final String targetEncoding) {
        this.targetEncoding = targetEncoding;
    }

    public Locale getSourceLocale() {
        return sourceLocale;
    }

    public void setSourceLocale(final Locale sourceLocale) {
        this.sourceLocale = sourceLocale;
    }

    public Locale getTargetLocale() {
        return targetLocale;
    }

    public void setTargetLocale(final Locale targetLocale) {
        this.targetLocale = targetLocale;
    }

    /**
     * For Markdown tags, tagContent holds the closing delimiter to write later, and refId is the
     * opener's reference id that the closer must repeat.
     */
    private class InternalTag {

        private String tagName;

        private String tagContent;

        private Integer refId;

        public InternalTag(String tagName, String tagContent, Integer refId) {
            this.tagName = tagName;
            this.tagContent = tagContent;
            this.refId = refId;
        }
    }

    /**
     * Carries only source content; the target is null and the TM score is -1.
     */
    private class TranslatedContentImpl implements TranslatedContent {

        private TranslatableContent _sourceContent;

        private TranslatableContent _targetContent;

        private TranslatedContentImpl(TranslatableContent sourceContent, TranslatableContent targetContent) {
            _sourceContent = sourceContent;
            _targetContent = targetContent;
        }

        @Override
        public TranslatableContent getSourceContent() {
            return _sourceContent;
        }

        @Override
        public TranslatableContent getTargetContent() {
            return _targetContent;
        }

        @Override
        public int getTmScore() {
            return -1;
        }

        @Override
        public boolean isEmptySourceContent() {
            return _sourceContent == null;
        }

        @Override
        public boolean isEmptyTargetContent() {
            return _targetContent == null;
        }
    }

    /**
     * subParaId stays null until writeSubParagraphs adds the sub-paragraph to the builder.
     */
    private class SubInfo {

        TranslatableContentBuilder subBuilder;

        String subParaId;

        SubInfo(final TranslatableContentBuilder subBuilder) {
            this.subBuilder = subBuilder;
        }
    }

    /**
     * A listener that returns false aborts the run with UserAbortException. At 5 percent this
     * happens before any work; at 100 percent, after the file is saved.
     */
    private void speakXliff(final int percentage) {
        if (xliffListener == null) {
            return;
        }

        boolean ret = xliffListener.handleEvent(new XliffNotificationInfo(
                XliffNotificationTypeEnum.PERCENTAGE_CREATION, new Date().getTime(), (float) percentage));
        if (!ret) {
            throw new UserAbortException();
        }
    }

    public void setListener(final XliffNotificationListener listener) {
        this.xliffListener = listener;
    }

}
