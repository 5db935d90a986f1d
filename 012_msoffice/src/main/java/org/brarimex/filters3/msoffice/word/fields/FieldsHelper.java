package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.Field;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeList;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.filters3.msoffice.word.WordUtils;

/**
 * The class for handling different types of Word fields.
 * NOT THREAD-SAFE
 */
public class FieldsHelper
{
    /**
     * Contains field types that should be ignored - not to be extracted from
     * the Word-document.
     */
    private static final Set<Integer> INVALID_FIELDS = new HashSet<Integer>();

    /**
     * Contains field types that should be extracted from the Word-document.
     */
    private static final Set<Integer> REQUIRED_FIELDS = new HashSet<Integer>();

    /**
     * Field type codes: those in REQUIRED_FIELDS give text from getFieldValue; those in
     * INVALID_FIELDS are reported by isInvalidField. A type in neither set gives an empty value
     * from getFieldValue.
     */
    static
    {
        // Translatable
        REQUIRED_FIELDS.add(88);
        REQUIRED_FIELDS.add(4);

        // Non translatable
        INVALID_FIELDS.add(31);
        INVALID_FIELDS.add(33);
        INVALID_FIELDS.add(37);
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
        INVALID_FIELDS.add(8);
        INVALID_FIELDS.add(21);
        INVALID_FIELDS.add(28);
        INVALID_FIELDS.add(27);
    }

    private List<Field> _fieldsForUpdate;

    private List<Integer> _fieldTypesForUpdate;

    private IndexEntryParser _indexEntryParser = new IndexEntryParser();

    private List<Node> _paragraphsNodes;

    private boolean _extractIndexMarkers;

    /**
     * Constructor.
     * 
     * @param extractIndexMarkers
     *            If index markers have to be extracted.
     */
    public FieldsHelper(boolean extractIndexMarkers)
    {
        // Filled by addFieldsFromParagraphForUpdate and emptied by nothing, so updateFields runs
        // over every field collected during this helper's lifetime.
        _fieldsForUpdate = new ArrayList<Field>();

        _extractIndexMarkers = extractIndexMarkers;
        // The update type list depends only on the constructor flag, so it is built once here.
        createFieldTypesForUpdatesList(extractIndexMarkers);
    }

    /**
     * Adds fields for update to fields update collection.
     * 
     * @param replaceableParagraph
     *            Replaceable paragraph.
     * @throws Exception
     */
    public void addFieldsFromParagraphForUpdate(
            Paragraph replaceableParagraph)
            throws Exception
    {
        // 24 = field end
        NodeCollection fieldEnds = replaceableParagraph
                .getChildNodes(24, true);

        // Update only the required types of fields
        for (Object node : fieldEnds)
        {
            // The cast holds because only node type 24 was requested above.
            FieldEnd fEnd = (FieldEnd) node;

            addFieldForUpdate(fEnd);
        }
    }

    /**
     * Complete XE fields.
     * 
     * @param doc
     *            The doc.
     * @throws Exception
     */
    public void completeXeFields(Document doc) throws Exception
    {
        // Does nothing unless index markers are extracted, so the document is left unchanged
        // otherwise.
        if (isExtractIndexMarkers())
        {
            NodeList nodes = doc.selectNodes("//Run");
            for (Object nod : nodes)
            {
                Node node = (Node) nod;
                // selectNodes already filters on Run, so this check is only a guard before the
                // cast.
                if (node.getNodeType() == 21)
                {
                    Run run = (Run) node;

                    if (WordUtils.isRunInFieldIndexMarker(run))
                    {
                        String runText = run.getText();

                        // Prefix the run with XE " when it directly follows
                        // the field start
                        if (run.getPreviousSibling().getNodeType() == 22)
                        {
                            runText = " XE \"".concat(runText);
                        }

                        // The text is written back even when no prefix was added; the stored text
                        // then stays as it was.
                        run.setText(runText);
                    }
                }
            }
        }
    }

    /**
     * Returns the text of the runs after the field start, up to the first separator or end.
     * Returns an empty string for types not in REQUIRED_FIELDS and for any node type not handled
     * below, so callers cannot tell "no text" from "unsupported content".
     */
    public String getFieldValue(FieldStart fieldStart)
    {
        int fieldType = fieldStart.getFieldType();

        if (!isRequiredField(fieldType))
        {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        // Walks the list built by initializeParagraphsNodes, which must be called first or
        // getNextNode fails on a null list.
        Node nextNode = getNextNode(fieldStart);

        while (null != nextNode)
        {
            int nodeType = nextNode.getNodeType();

            Run run;

            switch (nodeType)
            {
                case 21:
                    run = (Run) nextNode;
                    // Invalid characters are stripped from each run before they are joined, so the
                    // result can be shorter than the raw run text.
                    String runText = XliffUtils.removeInvalidCharacters(run
                            .getText());
                    buffer.append(runText);
                    break;
                case 23:
                    // Separator break field.
                    return buffer.toString();
                case 24:
                    // End of field.
                    return buffer.toString();
                // Node types 9 and 10 are passed over without ending the walk.
                case 9:
                case 10:
                    break;
                default:
                    // Any other node inside the field code makes the whole value empty, not
                    // partial.
                    return "";
            }

            nextNode = getNextNode(nextNode);
        }

        // Reached only when the list runs out before a separator or end, and returns whatever was
        // gathered.
        return buffer.toString();
    }

    /**
     * This method collects all the children of the enclosing paragraph. When
     * that paragraph holds only a field start, the children of the following
     * sibling paragraphs are added to the same list.
     * 
     * Used in the {@link #getNextNode(Node)} and {@link #getPreviousNode(Node)}
     * methods.
     * 
     * @param nodeParagraph
     *            The paragraph node.
     */
    public void initializeParagraphsNodes(Node nodeParagraph)
    {
        // Returns without touching _paragraphsNodes, so a list from an earlier call stays in use.
        if (null == nodeParagraph || null == nodeParagraph.getParentNode())
        {
            return;
        }

        // The argument is a node inside a paragraph; its parent is climbed until a node of type 8
        // is reached.
        nodeParagraph = nodeParagraph.getParentNode();

        if (nodeParagraph.getNodeType() != 8)
        {
            Node parentNode = nodeParagraph.getParentNode();

            if (null == parentNode)
            {
                return;
            }

            // When the grandparent is a paragraph, the call repeats with the parent so that the
            // next pass lands on the paragraph.
            if (parentNode.getNodeType() == 8)
            {
                // After one more call, nodeParagraph's parent is this paragraph.
                initializeParagraphsNodes(nodeParagraph);
            }
            // if parent node if not a PARAGRAPH, but current
            else
            {
                initializeParagraphsNodes(parentNode);
            }
            return;
        }

        Paragraph paragraph = (Paragraph) nodeParagraph;

        // A new list replaces the old one on each successful call, so node positions from a
        // previous paragraph are no longer valid.
        _paragraphsNodes = new ArrayList<Node>();

        NodeCollection<Node> children = paragraph.getChildNodes(0,
                false);

        if ((children != null) && (children.getCount() > 0))
        {
            fillParagraphsNodesList(_paragraphsNodes, children);
        }

        Boolean siblingParagraphExists = siblingParagraphExists(paragraph);

        // Only a paragraph whose sole collected node is a field start (type 22) pulls in the
        // following paragraphs. This lets a field code that spans several paragraphs be walked as
        // one list.
        if (siblingParagraphExists && _paragraphsNodes.size() == 1
                && _paragraphsNodes.get(0).getNodeType() == 22)
        {
            // combine the content of next paragraph to _paragraphsNodes
            Node nextSibling = paragraph.getNextSibling();
            // The cast holds because siblingParagraphExists confirmed type 8.
            paragraph = (Paragraph) nextSibling;

            while (null != paragraph)
            {
                children = paragraph.getChildNodes(0, false);
                if ((children != null) && (children.getCount() > 0))
                {
                    fillParagraphsNodesList(_paragraphsNodes, children);
                }
                // Stops at the last paragraph of a run of sibling paragraphs, so every following
                // paragraph up to a non-paragraph sibling is appended.
                if (!siblingParagraphExists(paragraph))
                {
                    break;
                }

                nextSibling = paragraph.getNextSibling();
                paragraph = (Paragraph) nextSibling;
                // make sure paragraph not null and node type is
                // PARAGRAPH
                if (null == paragraph
                        || paragraph.getNodeType() != 8)
                {
                    break;
                }
            }
        }

    }

    /**
     * Determine if sibling paragraph exist.
     * 
     * @param currentParagraph
     *            The current paragraph.
     * @return true if it exists, else false.
     */
    public boolean siblingParagraphExists(Paragraph currentParagraph)
    {
        // True only when the very next sibling is a paragraph (type 8). Other sibling types, or
        // none, give false.
        boolean siblingParagraphExists = false;
        Node nextSibling = currentParagraph.getNextSibling();
        if (null != nextSibling)
        {
            int nodeType = nextSibling.getNodeType();
            if (nodeType == 8)
            {
                siblingParagraphExists = true;
            }
        }
        return siblingParagraphExists;
    }

    /**
     * Updates collected fields.
     *
     * @throws Exception
     *             if exception is occurred.
     */
    public void updateFields() throws Exception
    {
        // Updates in the order the fields were added. A field added twice is updated twice.
        for (Field field : getFieldsForUpdate())
        {
            field.update();
        }
    }

    /**
     * Adds field for update to fields update collection.
     * 
     * @param fieldEnd
     *            The end of field.
     * @throws Exception
     *             If exception occurred.
     */
    private void addFieldForUpdate(FieldEnd fieldEnd) throws Exception
    {
        // Only field ends whose type is in the list from createFieldTypesForUpdatesList are kept.
        // With index markers off that list is empty and nothing is added.
        if (getFieldTypesForUpdate().contains(fieldEnd.getFieldType()))
        {
            getFieldsForUpdate().add(fieldEnd.getField());
        }
    }

    /**
     * Copies all elements from stack to list.
     * <p>
     * The stack is empty after execution of this method.
     * <p>
     * Elements will be copied in reverse order.
     * 
     * @param listCollection
     *            List to fill.
     * @param stackCollection
     *            Stack to copy.
     */
    private void copyStackToList(List<Node> listCollection,
            Stack<Node> stackCollection)
    {
        // Popping gives reverse push order. The fill methods push the boundary node first and then
        // walk backwards, so the list comes out in document order; e.g. pushing end, C, B yields
        // B, C, end.
        while (!stackCollection.isEmpty())
        {
            listCollection.add(stackCollection.pop());
        }
    }

    /**
     * Creates fields types for updates list.
     * 
     * @param extractIndexMarkers
     *            If index markers have to be extracted.
     */
    private void createFieldTypesForUpdatesList(boolean extractIndexMarkers)
    {
        // Type 8 is added only when index markers are extracted.
        _fieldTypesForUpdate = new ArrayList<Integer>();

        if (extractIndexMarkers)
        {
            _fieldTypesForUpdate.add(Integer.valueOf(8));
        }
    }

    /**
     * Flattens the children depth-first, putting each composite node before its own children.
     * Composite nodes of type 35 are added but their children are not.
     */
    private void fillParagraphsNodesList(List<Node> paragraphsNodes,
            NodeCollection<Node> children)
    {
        int size = children.getCount();
        for (int i = 0; i < size; i++)
        {
            Node node = children.get(i);
            paragraphsNodes.add(node);
            if ((node.isComposite())
                    && (node.getNodeType() != 35))
            {
                @SuppressWarnings("unchecked")
                CompositeNode<Node> root = (CompositeNode<Node>) node;
                NodeCollection<Node> nodeChildren = root
                        .getChildNodes(0, false);

                if ((nodeChildren != null) && (nodeChildren.getCount() > 0))
                {
                    fillParagraphsNodesList(paragraphsNodes, nodeChildren);
                }
            }
        }
    }

    /**
     * Collects the runs from after the start up to the first type-24 node. Runs of nested fields
     * are included, because any end (not only the matching one) stops the walk.
     */
    private List<Run> getFieldRuns(FieldStart fieldStart)
    {
        List<Run> result = new ArrayList<Run>();

        Node nextNode = getNextNode(fieldStart);

        while (null != nextNode)
        {
            int nodeType = nextNode.getNodeType();

            if (nodeType == 21)
            {
                result.add((Run) nextNode);
            }
            else if (nodeType == 24)
            {
                return result;
            }
            nextNode = getNextNode(nextNode);
        }

        return result;
    }

    /**
     * Return the document fields
     * 
     * @return The fields
     */
    private List<Field> getFieldsForUpdate()
    {
        return _fieldsForUpdate;
    }

    /**
     * Returns the fields types collection.
     * 
     * @return The list with the collected field types.
     */
    private List<Integer> getFieldTypesForUpdate()
    {
        return _fieldTypesForUpdate;
    }

    /**
     * Return index entry parser.
     * 
     * @return The index entry parser.
     */
    private IndexEntryParser getIndexEntryParser()
    {
        return _indexEntryParser;
    }

    /**
     * Skips from a field start past its matching end, counting nested starts (22) and ends (24) on
     * a stack. Returns the node after the balancing end, or null when the list runs out first.
     */
    private Node getNextFieldNode(Node nextNode)
    {
        Stack<Node> stack = new Stack<Node>();

        while (true)
        {
            if (nextNode.getNodeType() == 22)
            {
                stack.push(nextNode);
            }

            if (nextNode.getNodeType() == 24)
            {
                // An end with no start on the stack makes pop throw EmptyStackException.
                stack.pop();
            }

            nextNode = getNextNode(nextNode);

            if (nextNode == null)
            {
                return null;
            }

            if (stack.isEmpty())
            {
                return nextNode;
            }
        }
    }

    /**
     * Returns the node following the given one in the collected paragraph
     * nodes, which also covers nested fields.
     * 
     * @param nextNode
     *            Next node.
     * @return The next node.
     */
    private Node getNextNode(Node nextNode)
    {
        // indexOf uses equals and scans the whole list, so each step costs time linear in the list
        // size.
        List<Node> paragraphNodes = getParagraphsNodes();
        int position = paragraphNodes.indexOf(nextNode);

        Node next = null;
        // No next node is returned for the last two entries. With 5 nodes, positions 0 to 2 give a
        // next node and 3 and 4 give null.
        if (position < paragraphNodes.size() - 2)
        {
            next = paragraphNodes.get(position + 1);
        }
        return next;
    }

    private List<Node> getParagraphsNodes()
    {
        return _paragraphsNodes;
    }

    /**
     * Returns the node preceding the given one in the collected paragraph
     * nodes, which also covers nested fields.
     * 
     * @param previousNode
     *            Previous node.
     * @return The previous node.
     */
    private Node getPreviousNode(Node previousNode)
    {
        List<Node> paragraphNodes = getParagraphsNodes();
        int position = paragraphNodes.indexOf(previousNode);

        Node previous = null;
        // No previous node is returned for positions 0 and 1, so the walk back never reaches the
        // first entry.
        if (position > 1)
        {
            previous = paragraphNodes.get(position - 1);
        }
        return previous;
    }

    /**
     * Return boolean value indicating whether index markers to be extracted.
     * 
     * @return Boolean value - true or false
     */
    private boolean isExtractIndexMarkers()
    {
        return _extractIndexMarkers;
    }

    /**
     * Collects the nodes before the field end back to the last field start, then the end itself,
     * in document order. Backward collection only happens for a non-index-marker field that is
     * invalid or marked non-translatable.
     */
    void fillFieldEndCollection(FieldEnd fieldEnd, boolean isValid,
            Node lastFieldStartNode, List<Node> fieldEndCollection,
            FieldInfo fieldInfo, boolean isIndexMarker,
            boolean nonTranslatableFieldEnd)
    {
        // Returns without collecting when the end has already been recorded as the last node
        // reached.
        if (lastFieldStartNode != null && lastFieldStartNode.equals(fieldEnd))
        {
            return;
        }

        Stack<Node> fieldEndStack = new Stack<Node>();
        fieldEndStack.push(fieldEnd);

        if (!isIndexMarker && (!isValid || nonTranslatableFieldEnd)
                && lastFieldStartNode != null)
        {
            Node previousNode = getPreviousNode(fieldEnd);
            Node parentNode = fieldEnd.getParentNode();

            while ((previousNode != null)
                    && (!previousNode.equals(lastFieldStartNode)))
            {
                int previousNodeType = previousNode.getNodeType();

                // Stops at an earlier field end, so the nodes of a previous field are not taken.
                if (previousNodeType == 24)
                {
                    break;
                }

                // Skip nodes that belong to another parent.
                if ((previousNode.getParentNode()) != parentNode)
                {
                    previousNode = getPreviousNode(previousNode);
                    continue;
                }

                // A separator or start met before the last start node means the structure is not
                // as expected, so this throws.
                if (previousNodeType == 23)
                {
                    throw new RuntimeException(
                            Messages.getString("FieldsHelper.1")); //$NON-NLS-1$
                }
                if (previousNodeType == 22)
                {
                    throw new RuntimeException(
                            Messages.getString("FieldsHelper.2")); //$NON-NLS-1$
                }
                fieldEndStack.push(previousNode);
                previousNode = getPreviousNode(previousNode);
            }
        }
        copyStackToList(fieldEndCollection, fieldEndStack);
        // All nodes collected in the list so far are appended, including any the caller put there
        // before this call.
        fieldInfo.getCollectedFieldNodes().addAll(fieldEndCollection);
    }

    /**
     * Collects the nodes from the last start up to and including the separator. lastFieldStartNode
     * must not be null.
     */
    void fillFieldSeparatorCollection(FieldSeparator fieldSeparator,
            Node lastFieldStartNode, List<Node> fieldSeparatorCollection,
            FieldInfo fieldInfo)
    {
        if (lastFieldStartNode.equals(fieldSeparator))
        {
            return;
        }
        Stack<Node> fieldSeparatorStack = new Stack<Node>();
        fieldSeparatorStack.push(fieldSeparator);

        Node previousNode = getPreviousNode(fieldSeparator);

        while ((previousNode != null)
                && (!lastFieldStartNode.equals(previousNode)))
        {
            int previousNodeType = previousNode.getNodeType();

            // Stops at an earlier field end without throwing.
            if (previousNodeType == 24)
            {
                break;
            }

            if (previousNodeType == 23)
            {
                throw new RuntimeException(
                        Messages.getString("FieldsHelper.3")); //$NON-NLS-1$
            }
            if (previousNodeType == 22)
            {
                throw new RuntimeException(
                        Messages.getString("FieldsHelper.4")); //$NON-NLS-1$
            }
            fieldSeparatorStack.push(previousNode);
            previousNode = getPreviousNode(previousNode);
        }
        copyStackToList(fieldSeparatorCollection, fieldSeparatorStack);
        fieldInfo.getCollectedFieldNodes().addAll(fieldSeparatorCollection);
    }

    /**
     * Collects the start and following nodes until the matching separator or end. Returns the last
     * node collected, which the caller uses as the new lastFieldStartNode.
     */
    Node fillFieldStartCollection(FieldStart fieldStart, int fieldType,
            List<Node> fieldStartCollection, boolean isValid,
            FieldInfo fieldInfo, boolean movable, boolean isIndexMarker)
    {
        fieldStartCollection.add(fieldStart);

        Node lastNode = fieldStart;

        // An index marker with non-blank text is parsed from its runs instead of being collected
        // node by node, so only the start itself is added.
        if (isIndexMarker
                && StringUtils.isNotBlank(getFieldValue(fieldStart)))
        {
            getIndexEntryParser().parse(getFieldRuns(fieldStart));
        }
        else
        {
            Node nextNode = getNextNode(fieldStart);

            while (nextNode != null)
            {
                int nextNodeType = nextNode.getNodeType();
                if (nextNodeType == 22)
                {
                    // A nested field is jumped over whole. Its nodes are not added, and a null
                    // result ends the loop.
                    nextNode = getNextFieldNode(nextNode);
                    continue;
                }
                else if (nextNodeType == 23)
                {
                    FieldSeparator fieldSeparator = (FieldSeparator) nextNode;

                    // A separator of a different type here means the nesting is not as expected,
                    // so this throws.
                    if (fieldSeparator.getFieldType() != fieldType)
                    {
                        throw new RuntimeException(
                                Messages.getString("FieldsHelper.5")); //$NON-NLS-1$
                    }
                    else if (isValid || movable)
                    {
                        fieldStartCollection.add(nextNode);
                        lastNode = nextNode;
                        break;
                    }
                    fieldStartCollection.add(nextNode);
                    lastNode = nextNode;
                    nextNode = getNextNode(nextNode);
                }
                else if (nextNodeType == 24)
                {
                    FieldEnd fieldEnd = (FieldEnd) nextNode;

                    // An end of a different type throws; nested ends are not met here because
                    // nested fields were skipped.
                    if (fieldEnd.getFieldType() != fieldType)
                    {
                        throw new RuntimeException(
                                Messages.getString("FieldsHelper.6")); //$NON-NLS-1$
                    }
                    fieldStartCollection.add(nextNode);
                    lastNode = nextNode;
                    break;
                }
                else
                {
                    // Any other node is collected as part of the field
                    fieldStartCollection.add(nextNode);
                    lastNode = nextNode;
                    nextNode = getNextNode(nextNode);
                }
            }
        }

        fieldInfo.getCollectedFieldNodes().addAll(fieldStartCollection);

        return lastNode;
    }

    /**
     * Only type 4 gives a non-empty end value, and it comes from the last parse by the index entry
     * parser, so it must follow fillFieldStartCollection for the same field.
     */
    String getFieldEndValue(int fieldType)
    {
        String result = "";
        if (fieldType == 4)
        {
            result = getIndexEntryParser().getFieldEndValue();
        }
        return result;
    }

    String getFieldStartValue(FieldStart fieldStart)
    {
        String result;

        // For type 4 the value comes from the last parse, not from the runs directly.
        if (fieldStart.getFieldType() == 4)
        {
            result = getIndexEntryParser().getFieldStartValue();
        }
        else
        {
            result = getFieldValue(fieldStart);
        }
        return result;
    }

    /**
     * Returns whether a nested field start is found after the given field
     * start before the end of a field of the given type.
     * 
     * @param fieldStart
     *            Field start node.
     * @param fieldType
     *            The field type.
     * @return true if a nested field start comes first, else false.
     */
    boolean isFieldMovable(FieldStart fieldStart, int fieldType)
    {
        Node nextNode;
        int nextNodeType;

        nextNode = getNextNode(fieldStart);

        while (nextNode != null)
        {
            nextNodeType = nextNode.getNodeType();

            // Any field start met first, whatever its type, makes the field movable.
            if (nextNodeType == 22)
            {
                return true;
            }
            else if (nextNodeType == 24)
            {
                FieldEnd fieldEnd = (FieldEnd) nextNode;
                // Ends of other types are passed over.
                if (fieldEnd.getFieldType() == fieldType)
                {
                    return false;
                }
            }

            nextNode = getNextNode(nextNode);
        }

        // The list ran out without a matching end.
        return false;
    }

    boolean isInvalidField(int fieldType)
    {
        return INVALID_FIELDS.contains(fieldType);
    }

    boolean isRequiredField(int fieldType)
    {
        return REQUIRED_FIELDS.contains(fieldType);
    }

    boolean isTocField(int fieldType)
    {
        return (fieldType == 13);
    }
}
