/*
 * Static helpers that the Word filter uses on Aspose.Words documents: checking
 * configuration-driven options for tracked changes and bookmarks, snapshotting a font into a
 * FontFormatInfo, classifying fields and text, and positioning, removing or cloning the nodes
 * behind lists of WordObject items. moveToFirst scans a WordObject list for the first item that
 * maps to a usable node and moves a DocumentBuilder there, while removeAlignedNodes detaches the
 * nodes of every item in such a list through removeNode and removeCollection. The only shared
 * state is the set of field type ids and the compiled patterns, filled once when the class loads
 * and never changed by any method here.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Bookmark;
import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Cell;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FieldStart;
import com.aspose.words.Font;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.Revision;
import com.aspose.words.RevisionCollection;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Shape;
import com.aspose.words.StructuredDocumentTag;
import com.aspose.words.Table;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.FontFormatInfo;

public class WordUtils
{
    /**
     * Zone id used by alignWithUtc to reinterpret a local wall-clock time as UTC.
     */
    private static final String UTC = "UTC";

    public static final String XE_FIELD_MARKER = " XE \"";

    public static final String QUOTES_CHAR = "\"";
    
    public static final String SPACE_CHAR = " ";

    public static Pattern ENDS_WITH_QUOTES_REGEX = Pattern.compile("\"$");

    /**
     * Field type ids that isInvalidField reports as invalid; filled once by the static block below
     * with 17 ids.
     */
    private static final Set<Integer> INVALID_FIELDS = new HashSet<Integer>();

    // Matches any letter.
    private static final Pattern NON_WHITESPACE_REGEX = Pattern.compile("\\p{L}");

    public static Pattern GREATER_THAN_SING_PATTERN = Pattern.compile(">");

    public static Pattern LESS_THAN_SIGN_PATTERN = Pattern.compile("<");

    public static final String GREATER_THAN = "&gt";

    public static final String LESS_THAN = "&lt";

    public static Pattern GREATER_THAN_PATTERN = Pattern.compile(GREATER_THAN);

    public static Pattern LESS_THAN_PATTERN = Pattern.compile(LESS_THAN);

    static
    {
        INVALID_FIELDS.add(31);
        INVALID_FIELDS.add(33);
        INVALID_FIELDS.add(10);
        INVALID_FIELDS.add(40);
        INVALID_FIELDS.add(22);
        INVALID_FIELDS.add(84);
        INVALID_FIELDS.add(12);
        INVALID_FIELDS.add(26);
        INVALID_FIELDS.add(71);
        INVALID_FIELDS.add(83);
        INVALID_FIELDS.add(54);
        INVALID_FIELDS.add(57);
        INVALID_FIELDS.add(9);
        INVALID_FIELDS.add(4);
        INVALID_FIELDS.add(21);
        INVALID_FIELDS.add(28);
        INVALID_FIELDS.add(27);
    }

    /**
     * Keeps the wall-clock reading and drops the offset: the instant is rendered in the JVM
     * default zone and that local time is then read as UTC. For example, with a default zone of
     * UTC+2, an instant of 10:00 UTC reads locally as 12:00 and comes back as 12:00 UTC, two hours
     * later than the input. With a UTC default zone the instant is unchanged.
     */
    public static Date alignWithUtc(Date revisionDate)
    {
        LocalDateTime localDateTime = revisionDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of(UTC));
        Date date = Date.from(zonedDateTime.toInstant());
        return date;
    }

    /**
     * Applies the word.extractTrackChanges and word.acceptTrackChanges settings;
     * Boolean.parseBoolean turns a missing key into false. Without revisions nothing happens. With
     * revisions, accepting them takes precedence; if neither option is true the document is
     * rejected with an exception.
     */
    public static void checkTrackChanges(Configuration officeConfiguration, Document document)
    {
        String extractTrackChangesString = officeConfiguration.getString("word.extractTrackChanges");
        String acceptChangesString = officeConfiguration.getString("word.acceptTrackChanges");
        boolean extractTrackChanges = Boolean.parseBoolean(extractTrackChangesString);
        boolean acceptChanges = Boolean.parseBoolean(acceptChangesString);
        boolean hasChanges = false;
        try
        {
            // Any failure while reading revisions is rethrown unchecked, so callers need not
            // declare checked exceptions.
            hasChanges = document.hasRevisions();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        if (hasChanges)
        {
            // Runs before acceptAllRevisions, so every revision's group has been read while the
            // revisions still exist.
            fixTrackChangesGroups(document);
            if (acceptChanges)
            {
                try
                {
                    document.acceptAllRevisions();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(Messages.getString("WordUtils.0"), e);
                }
            }
            else if (!extractTrackChanges)
            {
                // Reached only when the document has revisions, acceptance is off and extraction
                // is off.
                throw new RuntimeException(Messages.getString("WordUtils.1"));
            }
        }
    }

    /**
     * Reads the group of each revision and discards the result; the method's only effect is
     * whatever getGroup does on the document.
     */
    private static void fixTrackChangesGroups(Document document)
    {
        RevisionCollection revisions = document.getRevisions();
        for (Revision revision : revisions)
        {
            revision.getGroup();
        }
    }

    /**
     * Off by default; when word.removeEmptyAndHiddenBookmarks is true it deletes bookmarks whose
     * text is empty and whose name begins with an underscore followed by the letters toc in any
     * case, such as _Toc123 or _TOC9.
     */
    public static void checkBookmarks(Configuration officeConfiguration, Document document) throws Exception
    {
        boolean deleteEmptyAndHiddenBookmarks = officeConfiguration.getBoolean("word.removeEmptyAndHiddenBookmarks", false);
        if (deleteEmptyAndHiddenBookmarks)
        {
            Iterator<Bookmark> bookmarkIterator = document.getRange().getBookmarks().iterator();
            while (bookmarkIterator.hasNext())
            {
                Bookmark bookmark = bookmarkIterator.next();
                if (Pattern.matches("^_[t|T][o|O][c|C].*", bookmark.getName()) && bookmark.getText().isEmpty())
                {
                    bookmark.remove();
                }
            }
        }
    }

    /**
     * Counts nodes of type 8 in the whole tree, because the second argument makes the search deep
     * rather than limited to direct children.
     */
    public static int countParagraphs(Document document)
    {
        NodeCollection paragraphs = document.getChildNodes(8, true);
        return paragraphs.getCount();
    }

    /**
     * Copies the four channels of the text colour, highlight colour and the shading's background
     * and foreground pattern colours, plus name, size, bidi and hidden flags. The font name comes
     * from the far-east name when the locale is far-east and from the regular name otherwise.
     * Names pass through XliffUtils.removeInvalidCharacters, and any exception is rethrown
     * unchecked.
     */
    public static FontFormatInfo createFontFormatInfo(Font font, Locale locale)
    {
        FontFormatInfo fontFormatInfo = new FontFormatInfo();
        try
        {
            fontFormatInfo.setFontRed(font.getColor().getRed());
            fontFormatInfo.setFontGreen(font.getColor().getGreen());
            fontFormatInfo.setFontBlue(font.getColor().getBlue());
            fontFormatInfo.setFontAlpha(font.getColor().getAlpha());
            fontFormatInfo.setHighlightRed(font.getHighlightColor().getRed());
            fontFormatInfo.setHighlightGreen(font.getHighlightColor().getGreen());
            fontFormatInfo.setHighlightBlue(font.getHighlightColor().getBlue());
            fontFormatInfo.setHighlightAlpha(font.getHighlightColor().getAlpha());
            if (locale.isFarEast())
            {
                fontFormatInfo.setFontName(XliffUtils.removeInvalidCharacters(font.getNameFarEast()));
            }
            else
            {
                fontFormatInfo.setFontName(XliffUtils.removeInvalidCharacters(font.getName()));
            }
            fontFormatInfo.setBiName(XliffUtils.removeInvalidCharacters(font.getNameBi()));
            fontFormatInfo.setBidirectional(font.getBidi());
            fontFormatInfo.setFontSize(font.getSize());
            fontFormatInfo.setBackgroundRed(font.getShading().getBackgroundPatternColor().getRed());
            fontFormatInfo.setBackgroundGreen(font.getShading().getBackgroundPatternColor().getGreen());
            fontFormatInfo.setBackgroundBlue(font.getShading().getBackgroundPatternColor().getBlue());
            fontFormatInfo.setBackgroundAlpha(font.getShading().getBackgroundPatternColor().getAlpha());
            fontFormatInfo.setForegroundRed(font.getShading().getForegroundPatternColor().getRed());
            fontFormatInfo.setForegroundGreen(font.getShading().getForegroundPatternColor().getGreen());
            fontFormatInfo.setForegroundBlue(font.getShading().getForegroundPatternColor().getBlue());
            fontFormatInfo.setForegroundAlpha(font.getShading().getForegroundPatternColor().getAlpha());
            fontFormatInfo.setHidden(font.getHidden());
            return fontFormatInfo;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience form that always moves the builder to the node before inserting its copy.
     */
    public static void insertStucturedNode(DocumentBuilder documentBuilder, Node node) throws Exception
    {
        insertStructuredNode(documentBuilder, node, true);
    }

    /**
     * Membership test against the fixed set filled in the static block; any id not in that set
     * gives false.
     */
    public static boolean isInvalidField(int fieldType)
    {
        return INVALID_FIELDS.contains(fieldType);
    }

    // Walks back over the preceding siblings of the run looking for the start of an enclosing field.
    public static boolean isRunInFieldIndexMarker(Run run)
    {
        // Scanning stops at the first node of type 8 or at the start of the sibling chain; either
        // way the result stays false.
        boolean result = false;
        Node node = run.getPreviousSibling();
        while (node != null && node.getNodeType() != 8)
        {
            int nodeType = node.getNodeType();
            // Meeting a node of type 23 or 24 first ends the search without a match.
            if (nodeType == 24 || nodeType == 23)
            {
                break;
            }
            // Every other node type except 22 is stepped over, so runs and bookmarks between the
            // field start and this run do not stop the search.
            if (nodeType != 22)
            {
                node = node.getPreviousSibling();
                continue;
            }

            // Only the nearest node of type 22 counts: for example, a run preceded by another run
            // and a field start of type 4 gives true, while a field start of any other type gives
            // false even if an earlier one has type 4.
            FieldStart filed = (FieldStart) node;
            if (filed.getFieldType() == 4)
            {
                result = true;
            }
            break;
        }
        return result;
    }

    public static boolean isTocField(int fieldType)
    {
        // True only for field type 13.
        return fieldType == 13;
    }

    /**
     * True as soon as one letter is found anywhere in the text; "12 %" gives false and "a1" gives
     * true.
     */
    public static boolean isTranslatable(String text)
    {
        Matcher matcher = NON_WHITESPACE_REGEX.matcher(text);
        return matcher.find();
    }

    /**
     * Picks the node of the first list item that yields one, moves the builder there and resets
     * its font; an empty list, or one where no item yields a node, leaves the builder untouched.
     */
    public static void moveToFirst(DocumentBuilder documentBuilder, List<WordObject> translatableObjects)
            throws Exception
    {
        Node nodeToMoveTo = null;
        for (WordObject translatableObject : translatableObjects)
        {
            WordObject.WordObjectType translatableObjectType = translatableObject.getObjectType();
            Paragraph paragraph;
            switch (translatableObjectType)
            {
            case RUN:
                nodeToMoveTo = translatableObject.getRun();
                break;
            case RUN_ITEM:
                nodeToMoveTo = translatableObject.getRun();
                break;
            case STRUCTURED_DOCUMENT_TAG_TITLE:
                StructuredDocumentTag sdt = translatableObject.getSdt();
                // When FiltersVersion.isVersionUnderElevenFileAligning() returns true, title tags
                // yield no target and the scan goes on to the next item.
                if (!FiltersVersion.isVersionUnderElevenFileAligning())
                {
                    int sdtMarkupLevel = sdt.getLevel();
                    switch (sdtMarkupLevel)
                    {
                    case 1:
                        nodeToMoveTo = sdt;
                        break;
                    case 2:
                        // For markup level 2, a tag wrapping a table targets the first paragraph
                        // of the first cell of the first row, looking through nested tags and
                        // skipping non-row siblings; otherwise it targets the first paragraph
                        // found among the children.
                        Node child = sdt.getFirstChild();
                        if (child instanceof Table)
                        {
                            Table table = (Table) child;
                            child = table.getFirstChild();
                            if (child instanceof StructuredDocumentTag)
                            {
                                child = getChildOfLastSdtChild(child);
                            }
                            while (!(child instanceof Row))
                            {
                                child = child.getNextSibling();
                            }
                            Row row = (Row) child;
                            Cell cell = row.getCells().get(0);
                            paragraph = (Paragraph) cell.getFirstChild();
                        }
                        else
                        {
                            paragraph = getFirstParagraph(child);
                        }
                        nodeToMoveTo = paragraph;
                        break;
                    case 4:
                        // For markup level 4, the scan walks siblings until it finds a cell or
                        // runs out; a trailing bookmark end makes the item's own bookmark end the
                        // target, and anything else yields no target.
                        child = sdt.getFirstChild();
                        if (child instanceof StructuredDocumentTag)
                        {
                            child = getChildOfLastSdtChild(child);
                        }
                        while (!(child instanceof Cell) && child.getNextSibling() != null)
                        {
                            child = child.getNextSibling();
                        }
                        if (child instanceof Cell)
                        {
                            Cell cell = (Cell) child;
                            paragraph = (Paragraph) cell.getFirstChild();
                            nodeToMoveTo = paragraph;
                        }
                        else if (child instanceof BookmarkEnd)
                        {
                            nodeToMoveTo = translatableObject.getBookmarkEnd();
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            case STRUCTURED_DOCUMENT_TAG_END:
                sdt = translatableObject.getSdt();
                int sdtMarkupLevel = sdt.getLevel();
                switch (sdtMarkupLevel)
                {
                case 1:
                    nodeToMoveTo = sdt;
                    break;
                case 2:
                    paragraph = (Paragraph) sdt.getFirstChild();
                    nodeToMoveTo = paragraph;
                    break;
                case 4:
                    Cell cell = (Cell) sdt.getFirstChild();
                    paragraph = (Paragraph) cell.getFirstChild();
                    nodeToMoveTo = paragraph;
                    break;
                default:
                    break;
                }
                break;
            case FIELD_START:
                nodeToMoveTo = translatableObject.getFieldStart().get(0);
                break;
            case FIELD_SEPARATOR:
                nodeToMoveTo = translatableObject.getFieldSeparator().get(0);
                break;
            case FIELD_END:
                nodeToMoveTo = translatableObject.getFieldEnd().get(0);
                break;
            case SYMBOL:
                nodeToMoveTo = translatableObject.getRun();
                break;
            case BOOKMARK_START:
                nodeToMoveTo = translatableObject.getBookmarkStart();
                break;
            case BOOKMARK_END:
                nodeToMoveTo = translatableObject.getBookmarkEnd();
                break;
            case SHAPE:
                Shape shape = translatableObject.getShape();
                // Shapes whose text and alternative text are both empty or null are passed over so
                // the next item can supply the target.
                if (!StringUtils.isNotEmpty(shape.getText()) && !StringUtils.isNotEmpty(shape.getAlternativeText()))
                {
                    break;
                }
                nodeToMoveTo = translatableObject.getShape();
                break;
            case HIDDEN_TEXT:
                nodeToMoveTo = translatableObject.getRun();
                break;
            case SMART_TAG_START:
                nodeToMoveTo = translatableObject.getSmartTag();
                break;
            case BILINGUAL_STYLE:
                nodeToMoveTo = translatableObject.getRun();
                break;
            default:
                break;
            }
            // Only the first usable item matters; later items are not inspected.
            if (nodeToMoveTo != null)
            {
                break;
            }
        }
        if (nodeToMoveTo == null)
        {
            return;
        }
        documentBuilder.moveTo(nodeToMoveTo);
        // Snapshots the builder's current font before clearing it and then copies the snapshot
        // back, so after the move the font holds only what FontAttributes carries rather than all
        // formatting of the node it landed on.
        FontAttributes fontAttributes = new FontAttributes(documentBuilder.getFont(), false);
        documentBuilder.getFont().clearFormatting();
        fontAttributes.copyFontAttributesToFont(documentBuilder.getFont(), true);
    }

    /**
     * Detaches from the tree the nodes held by every item; types with no case here, such as the
     * structured document tag kinds, are left in place. Each removal goes through removeNode or
     * removeCollection, which ignore nodes that already have no parent, so items sharing a node do
     * not fail.
     */
    public static void removeAlignedNodes(List<WordObject> translatableObjects) throws Exception
    {
        for (WordObject translatableObject : translatableObjects)
        {
            switch (translatableObject.getObjectType())
            {
            case RUN:
                removeNode(translatableObject.getRun());
                break;
            case RUN_ITEM:
                removeNode(translatableObject.getRun());
                break;
            case FIELD_START:
                removeCollection(translatableObject.getFieldStart());
                break;
            case FIELD_SEPARATOR:
                removeCollection(translatableObject.getFieldSeparator());
                break;
            case FIELD_END:
                removeCollection(translatableObject.getFieldEnd());
                break;
            case SYMBOL:
                removeNode(translatableObject.getRun());
                break;
            case BOOKMARK_START:
                BookmarkStart bookmarkStart = translatableObject.getBookmarkStart();
                if (bookmarkStart.getParentNode() != null)
                {
                    removeNode(bookmarkStart);
                }
                break;
            case BOOKMARK_END:
                BookmarkEnd bookmarkEnd = translatableObject.getBookmarkEnd();
                if (bookmarkEnd.getParentNode() != null)
                {
                    removeNode(bookmarkEnd);
                }
                break;
            case SHAPE:
                Node shapeNode = translatableObject.getShape();
                removeNode(shapeNode);
                break;
            case HIDDEN_TEXT:
                removeNode(translatableObject.getRun());
                break;
            case SMART_TAG_START:
                Node smartTag = translatableObject.getSmartTag();
                removeNode(smartTag);
                break;
            case BILINGUAL_STYLE:
                removeNode(translatableObject.getRun());
                break;
            case SPECIAL_CHAR:
                removeNode(translatableObject.getSpecialChar());
                break;
            case TEXT_INPUT:
                removeNode(translatableObject.getSpecialChar());
                break;
            case EQUATION:
                // Equation items may carry no math node, so a null is skipped rather than passed
                // to removeNode.
                Node equationNode = translatableObject.getOfficeMath();
                if (equationNode != null)
                {
                    removeNode(equationNode);
                }
                break;
            case CLOSING_TAG:
                removeNode(translatableObject.getRun());
                break;
            case INNER_TAG:
                removeNode(translatableObject.getRun());
                break;
            case OPENING_TAG:
                removeNode(translatableObject.getRun());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Removes each attached node of the collection except those of node type 20, which stay in the
     * document.
     */
    public static void removeCollection(Collection<Node> fieldCollection) throws Exception
    {
        for (Node node : fieldCollection)
        {
            if (node.getParentNode() != null && node.getNodeType() != 20)
            {
                node.remove();
            }
        }
    }

    /**
     * Nodes without a parent are already detached and are ignored, so calling this twice on the
     * same node is harmless.
     */
    public static void removeNode(Node node)
    {
        if (node.getParentNode() != null)
        {
            node.remove();
        }
    }

    /**
     * Inserts a clone at the builder's position and leaves the given node where it is. A node in
     * the tree is cloned deeply with its children; a detached node gets a shallow clone.
     */
    static void insertStructuredNode(DocumentBuilder documentBuilder, Node structuredNode, boolean moveToOriginalNode)
            throws Exception
    {
        if (moveToOriginalNode)
        {
            documentBuilder.moveTo(structuredNode);
        }
        boolean deepClone = structuredNode.getParentNode() != null;
        documentBuilder.insertNode(structuredNode.deepClone(deepClone));
    }

    /**
     * Precondition: the argument is a structured document tag, or the cast fails. Follows first
     * children down through nested tags and returns the first one that is not a tag, which may be
     * null for an empty tag.
     */
    private static Node getChildOfLastSdtChild(Node node)
    {
        do
        {
            StructuredDocumentTag childSdt = (StructuredDocumentTag) node;
            node = childSdt.getFirstChild();
        }
        while (node instanceof StructuredDocumentTag);
        return node;
    }

    /**
     * Scans forward through siblings to the first paragraph or tag and descends into a tag's first
     * child recursively; a paragraph or tag must follow among the siblings for the scan to end.
     */
    private static Paragraph getFirstParagraph(Node node)
    {
        while (!(node instanceof Paragraph) && !(node instanceof StructuredDocumentTag))
        {
            node = node.getNextSibling();
        }

        if (node instanceof StructuredDocumentTag)
        {
            StructuredDocumentTag sdt = (StructuredDocumentTag) node;
            return getFirstParagraph(sdt.getFirstChild());
        }
        else
        {
            return (Paragraph) node;
        }
    }

    /**
     * Asks the revision's parent whether it is a move-to revision; only runs, paragraphs and
     * shapes are checked, and any other parent gives false.
     */
    public static boolean isMovingToRevision(Revision revision)
    {
        Node node = revision.getParentNode();
        if (node instanceof Run)
        {
            return ((Run) node).isMoveToRevision();
        }
        if (node instanceof Paragraph)
        {
            return ((Paragraph) node).isMoveToRevision();
        }
        else if (node instanceof Shape)
        {
            return ((Shape) node).isMoveToRevision();
        }
        return false;
    }

}
