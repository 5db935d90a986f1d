/*
 * Turns each Aspose.Words field start, separator and end node into a WordObject that carries the
 * node collection and an XliffFieldInfo. Hyperlink (88) and form (70) fields go to their own
 * handlers, and every other type is handled here. A generic start pushes a FieldInfo onto a stack
 * shared with both sub-handlers, a separator reads the top entry, and an end pops it. TOC fields
 * only toggle the collector's in-TOC flag, and while it is set, generic starts and ends return
 * null. The top entry of the stack also answers collectFieldContent and isNodeInField, so nodes
 * must arrive in document order: start, optional separator, end.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Node;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.word.DefaultOutBoundsWordObjects;
import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordObject.WordObjectType;
import org.brarimex.filters3.msoffice.word.WordObjectsCollector;
import org.brarimex.filters3.msoffice.word.XliffFieldInfo;

public class GenericFieldsHandler
{
    private static final Log                     _logger                  = LogFactory.getLog(GenericFieldsHandler.class);

    private FieldsHelper                         _fieldsHelper;
    private FormFieldHandler                     _formFieldHandler;
    private HyperlinkFieldHandler                _hyperlinkFieldHandler;
    /**
     * Read once from configuration and consulted only in isFieldValid, where it alone decides
     * whether include-text fields are valid.
     */
    private boolean                              _translateIncludeTextFields;
    /**
     * Takes effect only together with field type 4, in both the start and end paths.
     */
    private boolean                              _extractIndexMarkers;

    /**
     * Set through setWritingXliff, which also passes the value on to the hyperlink handler.
     */
    private boolean                              _writingXliff;
    /**
     * Holds one FieldInfo per open field, innermost on top; the same instance is handed to both
     * sub-handlers, so nesting is tracked across all three.
     */
    private Stack<FieldInfo>                     _fieldStack;

    private WordObjectsCollector                 _wordObjectsCollector;

    public GenericFieldsHandler(
            FieldsHelper fieldsHelper,
            Configuration officeConfiguration,
            WordObjectsCollector wordObjectsCollector)
    {
        _fieldsHelper = fieldsHelper;
        // Created before the sub-handlers are built, because they receive this reference rather
        // than a stack of their own.
        _fieldStack = new Stack<FieldInfo>();

        // ***- Configuration -***
        _extractIndexMarkers = officeConfiguration.getBoolean("word.extractIndexMarkers");
        _translateIncludeTextFields = officeConfiguration.getBoolean(
                "word.translateIncludeTextFields");

        _wordObjectsCollector = wordObjectsCollector;

        _formFieldHandler =
                new FormFieldHandler(
                        _fieldsHelper,
                        _fieldStack,
                        officeConfiguration,
                        _wordObjectsCollector);
        _hyperlinkFieldHandler =
                new HyperlinkFieldHandler(
                        _fieldsHelper,
                        _fieldStack,
                        officeConfiguration,
                        _wordObjectsCollector);
    }

    /**
     * Outside any field all content is collected; inside one, the innermost FieldInfo decides. A
     * valid generic field starts with collectContent false, so its code is skipped until the
     * separator or end sets it true.
     */
    public boolean collectFieldContent()
    {
        Stack<FieldInfo> fieldStack = getFieldStack();

        if (fieldStack.isEmpty())
        {
            return true;
        }

        FieldInfo activeFieldInfo = fieldStack.peek();

        return activeFieldInfo.isCollectContent()
                || activeFieldInfo.isCollectFootnoteContent();
    }

    public DefaultOutBoundsWordObjects getFormFieldStatusBarObjects()
    {
        // These three getters delegate to the sub-handlers, which own the out-of-bounds objects.
        return getFormFieldHandler().getFormFieldStatusBarObjects();
    }

    public DefaultOutBoundsWordObjects getFormFieldHelpKeyObjects()
    {
        return getFormFieldHandler().getFormFieldHelpKeyObjects();
    }

    public DefaultOutBoundsWordObjects getHyperlinkValueObjects()
    {
        return getHyperlinkFieldHandler().getHyperlinkValueObjects();
    }

    // Field type 88 is a hyperlink, 70 a form field.
    public WordObject handleFieldEnd(FieldEnd node) throws Exception
    {
        // Dispatch goes by field type alone, and the separator and start methods below use the
        // same three-way split.
        if (node.getFieldType() == 88)
        {
            return getHyperlinkFieldHandler().handleHyperlinkFieldEnd(node);
        }
        else if (node.getFieldType() == 70)
        {
            return getFormFieldHandler().handleFormFieldEnd(node);
        }
        else
        {
            return handleGenericFieldEnd(node);
        }
    }

    public WordObject handleFieldSeparator(FieldSeparator node)
            throws Exception
    {
        if (node.getFieldType() == 88)
        {
            return getHyperlinkFieldHandler().handleHyperlinkFieldSeparator(
                    node);
        }
        else if (node.getFieldType() == 70)
        {
            return getFormFieldHandler().handleFormFieldSeparator(node);
        }
        else
        {
            return handleGenericFieldSeparator(node);
        }
    }

    public WordObject handleFieldStart(FieldStart node) throws Exception
    {
        if (node.getFieldType() == 88)
        {
            return getHyperlinkFieldHandler().handleHyperlinkFieldStart(node);
        }
        else if (node.getFieldType() == 70)
        {
            return getFormFieldHandler().handleFormFieldStart(node);
        }
        else
        {
            return handleGenericFieldStart(node);
        }
    }

    /**
     * Looks only at the innermost open field, so a node is counted as inside a field if that field
     * collected it, or if that field is an index entry, whatever the node is.
     */
    public boolean isNodeInField(Node node)
    {
        Stack<FieldInfo> fieldStack = getFieldStack();

        if (!fieldStack.isEmpty())
        {
            FieldInfo activeFieldInfo = fieldStack.peek();

            // Field type 4 is an index entry.
            if (activeFieldInfo.getCollectedFieldNodes().contains(node)
                    || activeFieldInfo.getFiledType() == 4)
            {
                return true;
            }
        }

        return false;
    }

    public void setCollectFootnoteContent(boolean collectFootnoteContent)
    {
        // Must only be called while a field is open; peek on an empty Stack throws
        // EmptyStackException.
        FieldInfo activeFieldInfo = getFieldStack().peek();

        activeFieldInfo.setCollectFootnoteContent(collectFootnoteContent);
    }

    public void setWritingXliff(boolean writingXliff)
    {
        _writingXliff = writingXliff;

        getHyperlinkFieldHandler().setWritingXliff(writingXliff);
    }

    private FieldsHelper getFieldsHelper()
    {
        return _fieldsHelper;
    }

    private Stack<FieldInfo> getFieldStack()
    {
        return _fieldStack;
    }

    private FormFieldHandler getFormFieldHandler()
    {
        return _formFieldHandler;
    }

    private HyperlinkFieldHandler getHyperlinkFieldHandler()
    {
        return _hyperlinkFieldHandler;
    }

    private WordObjectsCollector getWordObjectsCollector()
    {
        return _wordObjectsCollector;
    }

    /**
     * A TOC end clears the in-TOC flag and pops nothing, because a TOC start never pushes; any
     * other end inside a TOC is ignored.
     */
    private WordObject handleGenericFieldEnd(FieldEnd node) throws Exception
    {
        int fieldType = node.getFieldType();

        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
        FieldsHelper fieldsHelper = getFieldsHelper();
        if (fieldsHelper.isTocField(fieldType))
        {
            wordObjectsCollector.setInToc(false);
            return null;
        }
        else if (wordObjectsCollector.isInToc())
        {
            return null;
        }

        fieldsHelper.initializeParagraphsNodes(node);

        WordObject retVal = null;

        Stack<FieldInfo> fieldStack = getFieldStack();
        boolean extractIndexMarkers =
                isExtractIndexMarkers() && fieldType == 4;
        boolean isValid;
        FieldInfo fieldInfo;

        // An end with no open field gets a fresh FieldInfo marked non-movable, and its validity
        // comes from the type. Otherwise the FieldInfo pushed by the matching start is removed and
        // its stored validity is reused.
        if (fieldStack.isEmpty())
        {
            fieldInfo = new FieldInfo();

            fieldInfo.setMovable(false);

            isValid = isFieldValid(fieldType);
        }
        else
        {
            fieldInfo = fieldStack.pop();

            isValid = fieldInfo.isValid();
        }

        fieldInfo.setFiledType(fieldType);
        // The popped FieldInfo is no longer on the stack, so these settings only reach the helper
        // call below and never affect collectFieldContent.
        fieldInfo.setCollectContent(true);

        Node lastFieldStartNode = fieldInfo.getLastFieldStartNode();
        List<Node> fieldEndCollection = new LinkedList<Node>();

        // The last start node stored by the start path marks where the end collection begins; the
        // flag is false on this generic path.
        fieldsHelper.fillFieldEndCollection(
                node,
                isValid,
                lastFieldStartNode,
                fieldEndCollection,
                fieldInfo,
                extractIndexMarkers,
                false);

        // If the helper collected no nodes, no object is produced and null is returned.
        if (!fieldEndCollection.isEmpty())
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(String.format(
                        Messages.getString(
                                "WordTranslatableObjectsCollector.0"),
                        fieldType));
            }

            XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
            xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.END);
            // The position is the number of word objects collected so far; for example, with five
            // objects already held, the end records position 5.
            xliffFieldInfo.setFieldPosition(
                    wordObjectsCollector.getWordObjects().size());
            xliffFieldInfo.setMovable(fieldInfo.isMovable());
            // The end value is looked up by the type read again from the node, which equals
            // fieldType.
            xliffFieldInfo.setFieldValue(
                    fieldsHelper.getFieldEndValue(node.getFieldType()));

            retVal = WordObject
                    .createWordObjectInstance(WordObjectType.FIELD_END);
            retVal.setFieldEnd(fieldEndCollection);
            retVal.setXliffFieldInfo(xliffFieldInfo);
        }

        return retVal;
    }

    /**
     * Unlike the end path, the separator leaves the FieldInfo on the stack, so the later end pops
     * the same entry with any changes made here.
     */
    private WordObject handleGenericFieldSeparator(FieldSeparator node)
            throws Exception
    {
        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();

        int fieldType = node.getFieldType();
        WordObject retVal = null;

        FieldsHelper fieldsHelper = getFieldsHelper();
        Stack<FieldInfo> fieldStack = getFieldStack();

        // In cases where field separator was detected without any preceding
        // field start nodes - throw exception.
        if (fieldStack.isEmpty())
        {
            // A separator with no open field cannot be matched to a start, so it fails immediately
            // instead of being emitted.
            throw new RuntimeException(Messages.getString(
                    "WordTranslatableObjectsCollector.1"));
        }

        FieldInfo fieldInfo = fieldStack.peek();
        // The separator's type overwrites the type stored at the start.
        fieldInfo.setFiledType(fieldType);

        // For an invalid field nothing is collected and null is returned, leaving collectContent
        // false, so the result part stays excluded until the end.
        if (fieldInfo.isValid())
        {
            fieldsHelper.initializeParagraphsNodes(node);

            // From here on collectFieldContent reports true, so the field result after the
            // separator is collected.
            fieldInfo.setCollectContent(true);

            Node lastFieldStartNode = fieldInfo.getLastFieldStartNode();
            List<Node> fieldSeparatorCollection = new LinkedList<Node>();
            fieldsHelper.fillFieldSeparatorCollection(
                    node,
                    lastFieldStartNode,
                    fieldSeparatorCollection,
                    fieldInfo);

            if (!fieldSeparatorCollection.isEmpty())
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug(String.format(
                            Messages.getString(
                                    "WordTranslatableObjectsCollector.2"),
                            fieldType));
                }

                XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
                xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.SEPARATOR);
                xliffFieldInfo.setFieldPosition(
                        wordObjectsCollector.getWordObjects().size());
                xliffFieldInfo.setMovable(fieldInfo.isMovable());

                retVal =
                        WordObject.createWordObjectInstance(
                                WordObjectType.FIELD_SEPARATOR);
                retVal.setFieldSeparator(fieldSeparatorCollection);
                retVal.setXliffFieldInfo(xliffFieldInfo);
            }
        }

        return retVal;
    }

    /**
     * A TOC start only raises the in-TOC flag and pushes nothing; later non-TOC starts and ends
     * return null until a TOC end clears it.
     */
    private WordObject handleGenericFieldStart(FieldStart node) throws Exception
    {
        int fieldType = node.getFieldType();

        FieldsHelper fieldsHelper = getFieldsHelper();
        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
        if (fieldsHelper.isTocField(fieldType))
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(Messages.getString(
                        "WordTranslatableObjectsCollector.3"));
            }

            wordObjectsCollector.setInToc(true);
            return null;
        }
        else if (wordObjectsCollector.isInToc())
        {
            return null;
        }

        fieldsHelper.initializeParagraphsNodes(node);

        // Validity is fixed here and stored on the FieldInfo, so the separator and end paths reuse
        // it rather than recomputing it.
        boolean isValid = isFieldValid(fieldType);

        boolean extractIndexMarkers =
                isExtractIndexMarkers() && fieldType == 4;

        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.setFiledType(fieldType);
        fieldInfo.setValid(isValid);
        // Content collection starts off so the field code is skipped, unless the index-marker
        // branch below turns it on.
        fieldInfo.setCollectContent(false);

        WordObject retVal =
                WordObject.createWordObjectInstance(
                        WordObjectType.FIELD_START);

        // With extraction enabled, an index entry collects its content from the start and the
        // returned object is flagged as an index marker.
        if (extractIndexMarkers)
        {
            fieldInfo.setCollectContent(true);
            retVal.setIndexMarker(true);
        }

        boolean movable = fieldsHelper.isFieldMovable(node, fieldType);
        List<Node> fieldStartCollection = new LinkedList<Node>();
        // The helper fills the start collection and returns the last start node, which is saved
        // for the separator and end paths.
        Node lastFieldStartNode = fieldsHelper.fillFieldStartCollection(
                node,
                fieldType,
                fieldStartCollection,
                isValid,
                fieldInfo,
                movable,
                extractIndexMarkers);

        fieldInfo.setLastFieldStartNode(lastFieldStartNode);
        fieldInfo.setMovable(movable);

        // The FieldInfo is pushed only after it is fully set up, so anything that reads the stack
        // afterwards sees its final state.
        getFieldStack().push(fieldInfo);

        String fieldValue = fieldsHelper.getFieldStartValue(node);

        XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
        xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.START);
        xliffFieldInfo.setMovable(fieldInfo.isMovable());
        // The position is taken the same way as in the end and separator paths: the current count
        // of collected word objects.
        xliffFieldInfo.setFieldPosition(
                wordObjectsCollector.getWordObjects().size());
        xliffFieldInfo.setFieldValue(fieldValue);

        retVal.setFieldStart(fieldStartCollection);
        retVal.setXliffFieldInfo(xliffFieldInfo);

        return retVal;
    }

    private boolean isExtractIndexMarkers()
    {
        return _extractIndexMarkers;
    }

    /**
     * Include-text fields depend only on the configuration flag, and the helper's invalid list is
     * not consulted for them. Every other type is valid unless the helper lists it, so 68 with the
     * flag off is invalid.
     */
    private boolean isFieldValid(int fieldType)
    {
        // Field type 68 is an include-text field.
        if (fieldType == 68)
        {
            if (translateIncludeTextFields())
            {
                return true;
            }

            return false;
        }

        return !getFieldsHelper().isInvalidField(fieldType);
    }

    private boolean isWritingXliff()
    {
        return _writingXliff;
    }

    private boolean translateIncludeTextFields()
    {
        return _translateIncludeTextFields;
    }
}
