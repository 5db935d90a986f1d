/*
 * Turns Markdown text into a commonmark-style node tree whose blocks carry the exact source text
 * around their content. parse runs flexmark, then build calls addBlocks, which hands each flexmark
 * block to convertBlock. Paragraphs and headings go through addLeaf and tables through
 * convertTable, and both turn inline content into nodes with addInlines, addText and flushText.
 * Each block with content is added to the shared leaves list with its start and end offsets in
 * source, in document order. Only after the whole tree is converted does build cut source at the
 * boundaries between consecutive leaves into prefixes and suffixes.
 */
package org.brarimex.filters3.markdown.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.commonmark.ext.gfm.highlight.Highlight;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.gfm.underline.Underline;
import org.commonmark.internal.util.EmojiPattern;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Document;
import org.commonmark.node.Emoji;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlEntity;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;

import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.ins.InsExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.sequence.BasedSequence;
import com.vladsch.flexmark.util.sequence.Escaping;

/**
 * Reads a Markdown file into the node tree MarkdownFilter walks. The structure comes from the
 * flexmark parser, which keeps the source offset of every node; from these offsets every block
 * that holds text (paragraph, heading, table cell, HTML block) gets as prefix and suffix the
 * source text around its content, so that the skeleton the filter writes rebuilds the file.
 * Blocks without translatable text (code blocks, thematic breaks, link reference definitions)
 * are not made nodes: their source stays in the text between two such blocks, i.e. in the
 * suffix of the block before them, or, before the first one, in the document's suffix, which
 * the filter writes first.
 */
public class MarkdownParser {

    /**
     * Anchored at the start of an inline tag. Group 1 is the slash of a closing tag and group 2
     * the tag name: "</em>" gives "/" and "em", and "<b class=x>" gives null and "b".
     */
    private static final Pattern HTML_TAG = Pattern.compile("^<\\s*(/)?\\s*([A-Za-z][A-Za-z0-9:-]*)");

    /**
     * "[ ]", "[x]" or "[X]" followed by at least one space or tab, as in "- [x] done".
     */
    private static final Pattern TASK_MARKER = Pattern.compile("\\[[ xX]\\][ \\t]+");

    /**
     * Used with lookingAt, so an emoji is only taken where it starts at the current position.
     */
    private static final Pattern EMOJI = EmojiPattern.createEmojiPattern();

    /**
     * The same text flexmark parsed, so every offset flexmark reports indexes into it.
     */
    private final String source;

    /** Blocks holding content, in document order. */
    private final List<Leaf> leaves = new ArrayList<>();

    /**
     * One instance per parse, since leaves only grows.
     */
    private MarkdownParser(String source) {
        this.source = source;
    }

    /**
     * Reads the file in its guessed encoding; a byte order mark is dropped (the merger writes it
     * back from the TXLF's target-bom attribute).
     */
    public static Document getDocument(String fileName, boolean containsBOM) throws IOException {
        File file = new File(fileName);
        // The encoding is guessed from the file's bytes before reading.
        String encoding = new CharsetPrinter().guessEncoding(file);
        String text = FileUtils.readFileToString(file, encoding);
        // The BOM is removed only when the caller says there is one and the text really starts
        // with U+FEFF; offsets then count from the first character after it.
        if (containsBOM && text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        return parse(text);
    }

    public static Document parse(String text) {
        MutableDataSet options = new MutableDataSet();
        // Without these extensions, tables, ~~strikethrough~~ and ++inserted++ text would come
        // back as plain paragraphs and text.
        options.set(Parser.EXTENSIONS,
                Arrays.asList(TablesExtension.create(), StrikethroughExtension.create(), InsExtension.create()));
        com.vladsch.flexmark.util.ast.Document parsed = Parser.builder(options).build().parse(text);
        return new MarkdownParser(text).build(parsed);
    }

    /**
     * A block with content and its content's range in source: start is inclusive and end
     * exclusive. A paragraph's list and quote markers lie before start, in the prefix.
     */
    private static class Leaf {
        final Node node;
        final int start;
        final int end;
        /** Text written by the containers just before this block's prefix, if any. */
        String writtenBefore = "";
        /** For the last cell of a table head: its table and where the separator line starts. */
        TableBlock separatorOf;
        /**
         * Offset of the first character of the table's separator line.
         */
        int separatorStart;

        Leaf(Node node, int start, int end) {
            this.node = node;
            this.start = start;
            this.end = end;
        }
    }

    private Document build(com.vladsch.flexmark.util.ast.Document parsed) {
        Document doc = new Document();
        // Fills leaves; the prefix and suffix loop below needs all of them, in order.
        addBlocks(doc, parsed, 1);

        // With no leaves the whole text is the document's suffix. Otherwise everything before the
        // first leaf's line goes there.
        int boundary = leaves.isEmpty() ? source.length() : boundaryBefore(-1);
        doc.setSuffix(source.substring(0, boundary));
        for (int i = 0; i < leaves.size(); i++) {
            Leaf leaf = leaves.get(i);
            // Runs from where the previous leaf's suffix ended up to this leaf's content, so it
            // holds markers such as "# " or "- ".
            String prefix = source.substring(boundary, leaf.start);
            // The filter already wrote the quote's prefix. For "> text" the prefix "> " is written
            // once by the quote and removed here.
            if (!leaf.writtenBefore.isEmpty() && prefix.startsWith(leaf.writtenBefore)) {
                prefix = prefix.substring(leaf.writtenBefore.length());
            }
            // The last leaf's suffix runs to the end of the text, so trailing code blocks and
            // blank lines are kept.
            boundary = i + 1 < leaves.size() ? boundaryBefore(i) : source.length();
            // Keeps suffixEnd from falling before the leaf's end.
            int suffixEnd = Math.max(leaf.end, boundary);
            if (leaf.separatorOf != null) {
                // the last cell of a table head: the separator line follows, written by the table
                suffixEnd = leaf.separatorStart;
                // The head's last cell ends before the separator line; the table carries that
                // line, up to the next leaf's boundary.
                leaf.separatorOf.setSeparatedLine(
                        source.substring(leaf.separatorStart, Math.max(leaf.separatorStart, boundary)));
            }
            String suffix = source.substring(leaf.end, suffixEnd);
            // An empty cell is a zero-width leaf, so its prefix and suffix are merged and split
            // again at a final "|\n". Example: " |\n" becomes prefix " " and suffix "|\n".
            if (leaf.node instanceof TableCell && leaf.node.getFirstChild() == null) {
                // an empty cell: the filter writes its prefix and, when its suffix ends with a
                // newline, "|" and a newline
                prefix = prefix + suffix;
                suffix = "";
                if (prefix.endsWith("|\n")) {
                    prefix = prefix.substring(0, prefix.length() - 2);
                    suffix = "|\n";
                }
            }
            leaf.node.setPrefix(prefix);
            leaf.node.setSuffix(suffix);
        }
        return doc;
    }

    /**
     * Where the text before leaf i+1 starts: the beginning of its first line, or the end of leaf i
     * when both are on one line (table cells).
     */
    private int boundaryBefore(int i) {
        // For "| a | b |", b's line starts before a ends, so the boundary is a's end. a's suffix
        // is then empty and b's prefix is " | ".
        int lineStart = lineStart(leaves.get(i + 1).start);
        if (i >= 0 && lineStart < leaves.get(i).end) {
            return leaves.get(i).end;
        }
        return lineStart;
    }

    private int lineStart(int offset) {
        // lastIndexOf returns -1 when there is no newline, so offset 0 gives 0. In "ab\ncd",
        // offset 4 gives 3.
        return source.lastIndexOf('\n', offset - 1) + 1;
    }

    private void addBlocks(Node parent, com.vladsch.flexmark.util.ast.Node block, int quoteLevel) {
        for (com.vladsch.flexmark.util.ast.Node child = block.getFirstChild(); child != null; child = child.getNext()) {
            // Compared after conversion to see whether this child added any leaves.
            int leafCount = leaves.size();
            Node node = convertBlock(child, quoteLevel);
            if (node == null) {
                continue;
            }
            // Also holds for tables and quotes whose content gave no leaf.
            if (leaves.size() == leafCount) {
                // a container without any content block stays in the skeleton text
                continue;
            }
            parent.appendChild(node);
            // Only the first leaf of each such block gets the quote prefix. Lists, quotes and HTML
            // blocks are left out; a list in a quote is handled per item below.
            if (parent instanceof BlockQuote && !(node instanceof BulletList || node instanceof OrderedList
                    || node instanceof BlockQuote || node instanceof HtmlBlock)) {
                // the filter writes the quote's prefix before each of its blocks
                leaves.get(leafCount).writtenBefore = parent.getPrefix();
            } else if (node instanceof BulletList || node instanceof OrderedList) {
                if (parent instanceof BlockQuote) {
                    // ... and, for a list in a quote, before each of its items
                    for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
                        // Searches only the leaves this list added, starting at leafCount.
                        Leaf first = firstLeafOf(item, leafCount);
                        if (first != null) {
                            first.writtenBefore = parent.getPrefix();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first leaf from index from whose node has container among its ancestors, or null
     * if there is none.
     */
    private Leaf firstLeafOf(Node container, int from) {
        for (int i = from; i < leaves.size(); i++) {
            for (Node n = leaves.get(i).node; n != null; n = n.getParent()) {
                if (n == container) {
                    return leaves.get(i);
                }
            }
        }
        return null;
    }

    private Node convertBlock(com.vladsch.flexmark.util.ast.Node block, int quoteLevel) {
        if (block instanceof com.vladsch.flexmark.ast.Paragraph) {
            Paragraph paragraph = new Paragraph();
            Queue<String> prefixes = new LinkedList<>();
            // The first line's prefix is empty; addInlines adds one entry after each line break.
            prefixes.add("");
            return addLeaf(paragraph, block, prefixes);
        } else if (block instanceof com.vladsch.flexmark.ast.Heading) {
            Heading heading = new Heading();
            heading.setLevel(((com.vladsch.flexmark.ast.Heading) block).getLevel());
            // A heading gets no line prefixes; a setext underline stays in the suffix.
            return addLeaf(heading, block, null);
        } else if (block instanceof com.vladsch.flexmark.ast.HtmlBlock) {
            int start = block.getStartOffset();
            // Trailing CR and LF characters are left out, so the line end goes to the suffix and
            // the block's literal is its own text.
            int end = trimLineEnd(block.getEndOffset(), start);
            HtmlBlock html = new HtmlBlock();
            html.setLiteral(source.substring(start, end));
            leaves.add(new Leaf(html, start, end));
            return html;
        } else if (block instanceof com.vladsch.flexmark.ast.BlockQuote) {
            BlockQuote quote = new BlockQuote();
            quote.setLevel(quoteLevel);
            com.vladsch.flexmark.util.ast.Node first = block.getFirstChild();
            // An empty quote starts its content at its own end.
            int contentStart = first != null ? first.getStartOffset() : block.getEndOffset();
            // From the start of the line to the first child, e.g. "> " or "> > " for a quote in a
            // quote.
            quote.setPrefix(source.substring(lineStart(block.getStartOffset()), contentStart));
            quote.setSuffix("");
            // Nested quotes get level+1; lists and items keep the level they were given.
            addBlocks(quote, block, quoteLevel + 1);
            return quote;
        } else if (block instanceof com.vladsch.flexmark.ast.BulletList
                || block instanceof com.vladsch.flexmark.ast.OrderedList) {
            Node list = block instanceof com.vladsch.flexmark.ast.BulletList ? new BulletList() : new OrderedList();
            addBlocks(list, block, quoteLevel);
            return list;
        } else if (block instanceof com.vladsch.flexmark.ast.ListItem) {
            ListItem item = new ListItem();
            addBlocks(item, block, quoteLevel);
            return item;
        } else if (block instanceof com.vladsch.flexmark.ext.tables.TableBlock) {
            return convertTable(block);
        }
        // code blocks, thematic breaks, references, ...: skeleton text only
        return null;
    }

    private int trimLineEnd(int end, int start) {
        while (end > start && (source.charAt(end - 1) == '\n' || source.charAt(end - 1) == '\r')) {
            end--;
        }
        return end;
    }

    /**
     * A block whose content is its inline children; a block without any stays skeleton text.
     */
    private Node addLeaf(Node node, com.vladsch.flexmark.util.ast.Node block, Queue<String> prefixes) {
        // A block with no inline children gives null, and its text stays in the skeleton.
        if (block.getFirstChild() == null) {
            return null;
        }
        addInlines(node, block, prefixes);
        if (node.getFirstChild() == null) {
            return null;
        }
        // Starting at the first inline puts the block's markers before start, in the prefix.
        int start = block.getFirstChild().getStartOffset();
        if (node instanceof Paragraph) {
            ((Paragraph) node).setPrefixes(prefixes);
            Matcher task = TASK_MARKER.matcher(source);
            task.region(start, block.getLastChild().getEndOffset());
            // The task marker is stripped only from the first paragraph of a list item, and only
            // when text follows the marker.
            if (block.getParent() instanceof com.vladsch.flexmark.ast.ListItem && block.getPrevious() == null
                    && task.lookingAt() && task.end() < block.getLastChild().getEndOffset()) {
                // the check box of a task list item ("- [ ] text") stays in the skeleton
                int length = task.end() - start;
                start = task.end();
                // Removes length characters from the leading Text nodes. For "[x] done", 4
                // characters go and "done" is left; a shorter Text is unlinked and the rest is
                // taken from the next one. The loop stops at any node that is not Text.
                for (int left = length; left > 0 && node.getFirstChild() instanceof Text;) {
                    Text first = (Text) node.getFirstChild();
                    if (first.getLiteral().length() <= left) {
                        left -= first.getLiteral().length();
                        first.unlink();
                    } else {
                        first.setLiteral(first.getLiteral().substring(left));
                        left = 0;
                    }
                }
            }
        }
        leaves.add(new Leaf(node, start, block.getLastChild().getEndOffset()));
        return node;
    }

    private Node convertTable(com.vladsch.flexmark.util.ast.Node block) {
        TableBlock table = new TableBlock();
        table.setSuffix("");
        for (com.vladsch.flexmark.util.ast.Node part = block.getFirstChild(); part != null; part = part.getNext()) {
            if (part instanceof com.vladsch.flexmark.ext.tables.TableSeparator) {
                // Relies on the head's cells being added just before the separator, so the last
                // leaf is the head's last cell.
                Leaf lastHeadCell = leaves.get(leaves.size() - 1);
                lastHeadCell.separatorOf = table;
                lastHeadCell.separatorStart = lineStart(part.getStartOffset());
                // From the start of the table's first line up to the separator line, i.e. the raw
                // head row or rows.
                table.setHeaderLine(source.substring(lineStart(block.getStartOffset()), lastHeadCell.separatorStart));
                continue;
            }
            Node section;
            if (part instanceof com.vladsch.flexmark.ext.tables.TableHead) {
                section = new TableHead();
            } else if (part instanceof com.vladsch.flexmark.ext.tables.TableBody) {
                section = new TableBody();
            } else {
                // Table parts other than head and body, and their text, stay in the skeleton.
                continue;
            }
            for (com.vladsch.flexmark.util.ast.Node row = part.getFirstChild(); row != null; row = row.getNext()) {
                TableRow tableRow = new TableRow();
                for (com.vladsch.flexmark.util.ast.Node cell = row.getFirstChild(); cell != null; cell = cell.getNext()) {
                    TableCell tableCell = new TableCell();
                    tableCell.setHeader(section instanceof TableHead);
                    addInlines(tableCell, cell, null);
                    // An empty cell is a zero-width leaf at the cell's own start.
                    boolean empty = tableCell.getFirstChild() == null;
                    int start = empty ? cell.getStartOffset() : cell.getFirstChild().getStartOffset();
                    int end = empty ? start : cell.getLastChild().getEndOffset();
                    leaves.add(new Leaf(tableCell, start, end));
                    tableRow.appendChild(tableCell);
                }
                section.appendChild(tableRow);
            }
            table.appendChild(section);
        }
        return table;
    }

    /**
     * Converts the inline children of a flexmark node and appends them to parent. The leading
     * text of each line after a line break goes to prefixes (when given), one entry a line.
     */
    private void addInlines(Node parent, com.vladsch.flexmark.util.ast.Node flexParent, Queue<String> prefixes) {
        for (com.vladsch.flexmark.util.ast.Node inline = flexParent.getFirstChild(); inline != null; inline = inline.getNext()) {
            int start = inline.getStartOffset();
            int end = inline.getEndOffset();
            String raw = source.substring(start, end);
            if (inline instanceof com.vladsch.flexmark.ast.Text) {
                addText(parent, raw);
            } else if (inline instanceof com.vladsch.flexmark.ast.SoftLineBreak
                    || inline instanceof com.vladsch.flexmark.ast.HardLineBreak) {
                // what stands before the newline (trailing spaces, the backslash of a hard break)
                // stays with the line's text
                int markStart = inline.getPrevious() != null
                        ? Math.min(inline.getPrevious().getEndOffset(), start) : start;
                // Only a trailing CRLF or LF is removed, so the break node stands for the newline
                // alone.
                String mark = source.substring(markStart, end).replaceAll("\\r?\\n$", "");
                if (!mark.isEmpty()) {
                    if (parent.getLastChild() instanceof Text) {
                        Text last = (Text) parent.getLastChild();
                        last.setLiteral(last.getLiteral() + mark);
                    } else {
                        parent.appendChild(new Text(mark));
                    }
                }
                parent.appendChild(inline instanceof com.vladsch.flexmark.ast.HardLineBreak ? new HardLineBreak()
                        : new SoftLineBreak());
                // The text between the newline and the next inline, such as indentation or "> " in
                // a quote, becomes the next line's prefix.
                if (prefixes != null) {
                    int next = inline.getNext() != null ? inline.getNext().getStartOffset() : end;
                    prefixes.add(source.substring(end, Math.max(end, next)));
                }
            } else if (inline instanceof com.vladsch.flexmark.ast.StrongEmphasis) {
                // The opening marker is kept so "**" and "__" are written back as they were.
                StrongEmphasis strong = new StrongEmphasis(
                        ((com.vladsch.flexmark.ast.StrongEmphasis) inline).getOpeningMarker().toString());
                addInlines(strong, inline, prefixes);
                parent.appendChild(strong);
            } else if (inline instanceof com.vladsch.flexmark.ast.Emphasis) {
                Emphasis emphasis = new Emphasis(
                        ((com.vladsch.flexmark.ast.Emphasis) inline).getOpeningMarker().toString());
                addInlines(emphasis, inline, prefixes);
                parent.appendChild(emphasis);
            } else if (inline instanceof com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough) {
                Strikethrough strike = new Strikethrough(
                        ((com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough) inline).getOpeningMarker().toString());
                addInlines(strike, inline, prefixes);
                parent.appendChild(strike);
            } else if (inline instanceof com.vladsch.flexmark.ext.ins.Ins) {
                Underline underline = new Underline(
                        ((com.vladsch.flexmark.ext.ins.Ins) inline).getOpeningMarker().toString());
                addInlines(underline, inline, prefixes);
                parent.appendChild(underline);
            } else if (inline instanceof com.vladsch.flexmark.ast.Code) {
                com.vladsch.flexmark.ast.Code code = (com.vladsch.flexmark.ast.Code) inline;
                // The marker length is the number of backticks, so "``a`b``" keeps two.
                parent.appendChild(new Code(code.getText().toString(), code.getOpeningMarker().length()));
            } else if (inline instanceof com.vladsch.flexmark.ast.Link) {
                parent.appendChild(convertLink((com.vladsch.flexmark.ast.Link) inline, prefixes));
            } else if (inline instanceof com.vladsch.flexmark.ast.Image) {
                com.vladsch.flexmark.ast.Image image = (com.vladsch.flexmark.ast.Image) inline;
                BasedSequence title = image.getTitle();
                // A missing title is null, not an empty string.
                Image node = new Image(image.getUrl().toString(), title.isNull() ? null : title.toString());
                if (!image.getText().isEmpty()) {
                    node.appendChild(new Text(image.getText().toString()));
                }
                parent.appendChild(node);
            } else if ((inline instanceof com.vladsch.flexmark.ast.AutoLink
                    || inline instanceof com.vladsch.flexmark.ast.MailLink) && raw.startsWith("<")) {
                // Only the "<...>" form is a link here: the angle brackets are cut off. A bare URL
                // falls through to the last branch as text.
                Link link = new Link(raw.substring(1, raw.length() - 1), null);
                link.setAutoLink(true);
                link.appendChild(new Text(raw.substring(1, raw.length() - 1)));
                parent.appendChild(link);
            } else if (inline instanceof com.vladsch.flexmark.ast.HtmlEntity) {
                // Keeps the entity as written along with its decoded text, e.g. "&amp;" and "&".
                parent.appendChild(new HtmlEntity(raw, Escaping.unescapeString(raw)));
            } else if (inline instanceof com.vladsch.flexmark.ast.HtmlInlineComment) {
                parent.appendChild(htmlInline(raw, "comment", PlaceableClosingType.STANDALONE));
            } else if (inline instanceof com.vladsch.flexmark.ast.HtmlInline) {
                Matcher matcher = HTML_TAG.matcher(raw);
                boolean tag = matcher.find();
                String tagName = tag ? matcher.group(2) : "";
                // No tag match, "/>" or br give STANDALONE; otherwise a slash gives CLOSE and no
                // slash gives OPEN. "<b>" is OPEN, "</b>" CLOSE and "<br>" STANDALONE.
                PlaceableClosingType closing = !tag || raw.endsWith("/>") || "br".equalsIgnoreCase(tagName)
                        ? PlaceableClosingType.STANDALONE
                        : matcher.group(1) != null ? PlaceableClosingType.CLOSE : PlaceableClosingType.OPEN;
                parent.appendChild(htmlInline(raw, tagName, closing));
            } else {
                // reference links and the like are kept as written
                Text text = new Text(raw);
                parent.appendChild(text);
            }
        }
    }

    private HtmlInline htmlInline(String raw, String tagName, PlaceableClosingType closing) {
        HtmlInline html = new HtmlInline();
        html.setLiteral(raw);
        html.setTagName(tagName);
        html.setClosingType(closing);
        html.setBRTag("br".equalsIgnoreCase(tagName));
        return html;
    }

    /**
     * "[text](dest "title")": the destination as written (up to the space before the title or
     * the closing parenthesis), the title without its quotes, and the spaces after each.
     */
    private Link convertLink(com.vladsch.flexmark.ast.Link flexLink, Queue<String> prefixes) {
        // Offsets just after "(" and at ")".
        int open = flexLink.getLinkOpeningMarker().getEndOffset();
        int close = flexLink.getLinkClosingMarker().getStartOffset();
        BasedSequence titleOpen = flexLink.getTitleOpeningMarker();
        String title = null;
        int destEnd = close;
        String titleTrailingSpace = "";
        if (!titleOpen.isNull()) {
            destEnd = titleOpen.getStartOffset();
            title = flexLink.getTitle().toString();
            titleTrailingSpace = source.substring(flexLink.getTitleClosingMarker().getEndOffset(), close);
        }
        String destPart = source.substring(open, destEnd);
        // Trailing white space is stripped from the destination and kept apart. For "[a](u  \"t\"
        // )": destination "u", value trailing space "  ", title "t", title trailing space " ".
        String destination = destPart.replaceAll("\\s+$", "");
        Link link = new Link(destination, title);
        link.setValueTrailingSpace(destPart.substring(destination.length()));
        link.setTitleTrailingSpace(titleTrailingSpace);
        // The link text is converted with the same line prefixes as the paragraph around it.
        addInlines(link, flexLink, prefixes);
        return link;
    }

    /**
     * Plain text: emoji (EmojiPattern, at the start of the text or after a space) and "==text=="
     * highlights are split out; backslash escapes are removed and remembered.
     */
    private void addText(Node parent, String raw) {
        // Holds raw characters, escape backslashes included, until flushText turns them into a
        // Text node.
        StringBuilder pending = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            char ch = raw.charAt(i);
            // An escaped pair is copied as a unit, so "\=" or "\:" cannot start a highlight or an
            // emoji.
            if (ch == '\\' && i + 1 < raw.length() && isAsciiPunctuation(raw.charAt(i + 1))) {
                pending.append(ch).append(raw.charAt(i + 1));
                i += 2;
                continue;
            }
            // Emoji are looked for only at the start of the text or after white space.
            if (i == 0 || Character.isWhitespace(raw.charAt(i - 1))) {
                Matcher emoji = EMOJI.matcher(raw);
                emoji.region(i, raw.length());
                if (emoji.lookingAt()) {
                    flushText(parent, pending);
                    parent.appendChild(new Emoji(emoji.group()));
                    i = emoji.end();
                    continue;
                }
            }
            if (raw.startsWith("==", i)) {
                int endMark = raw.indexOf("==", i + 2);
                // The closing "==" must leave non-empty content that does not start or end with
                // white space. "==hi==" becomes a Highlight with text "hi"; "== hi==" stays plain
                // text.
                if (endMark > i + 2 && !Character.isWhitespace(raw.charAt(i + 2))
                        && !Character.isWhitespace(raw.charAt(endMark - 1))) {
                    flushText(parent, pending);
                    Highlight highlight = new Highlight("==");
                    // The highlighted text is read by addText too, so escapes and emoji inside it
                    // are handled.
                    addText(highlight, raw.substring(i + 2, endMark));
                    parent.appendChild(highlight);
                    i = endMark + 2;
                    continue;
                }
            }
            pending.append(ch);
            i++;
        }
        flushText(parent, pending);
    }

    private void flushText(Node parent, StringBuilder pending) {
        if (pending.length() == 0) {
            return;
        }
        Text text = new Text();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pending.length(); i++) {
            char ch = pending.charAt(i);
            // Drops the backslash of each escape and records the escaped character. "a\*b" gives
            // the literal "a*b" with '*' recorded.
            if (ch == '\\' && i + 1 < pending.length() && isAsciiPunctuation(pending.charAt(i + 1))) {
                i++;
                ch = pending.charAt(i);
                text.addEscapedChar(ch);
            }
            literal.append(ch);
        }
        text.setLiteral(literal.toString());
        parent.appendChild(text);
        // Cleared so the caller can keep adding to the same buffer.
        pending.setLength(0);
    }

    private static boolean isAsciiPunctuation(char ch) {
        // The 32 ASCII punctuation characters, the ones CommonMark lets a backslash escape.
        return ch < 128 && "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(ch) >= 0;
    }
}
