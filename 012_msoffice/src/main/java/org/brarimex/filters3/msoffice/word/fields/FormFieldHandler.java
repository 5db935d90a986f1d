/*
 * Turns the start, separator and end markers of a Word field into WordObject entries for the
 * collector, keeping per-field state on a FieldInfo stack that the caller supplies.
 * handleFormFieldStart pushes a FieldInfo recording validity, movability and the last start node
 * taken. handleFormFieldSeparator reads that entry without removing it, and handleFormFieldEnd
 * pops it, so each field's markers must arrive in start, separator, end order, with inner fields
 * closed before outer ones. Every returned object carries an XliffFieldInfo positioned at the
 * collector's current object count. With help-text extraction on, the start handler also copies a
 * form field's status-bar text and help key into two out-of-bounds lists exposed through public
 * getters.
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.word.DefaultOutBoundsWordObjects;
import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordObjects;
import org.brarimex.filters3.msoffice.word.WordObjectsCollector;
import org.brarimex.filters3.msoffice.word.XliffFieldInfo;

public class FormFieldHandler {
    private static final Log _logger = LogFactory.getLog(GenericFieldsHandler.class);

    private FieldsHelper _fieldsHelper;

    /**
     * The same Stack instance the caller holds, so pushes and pops here are visible to it; an
     * unmatched push or pop makes every later end pair with the wrong FieldInfo.
     */
    private Stack<FieldInfo> _fieldStack;

    private WordObjectsCollector _wordObjectsCollector;

    private FormFieldStatusBarHandler _formFieldStatusBarHandler;

    /**
     * Gains one new out-of-bounds list for each status-bar text extracted by
     * collectFormFieldStatusBar.
     */
    private DefaultOutBoundsWordObjects _formFieldStatusBarList;

    private FormFieldHelpKeyHandler _formFieldHelpKeyHandler;

    /**
     * Gains one new out-of-bounds list for each help key extracted by collectFormFieldHelpKey.
     */
    private DefaultOutBoundsWordObjects _formFieldHelpKeyList;

    private boolean _writingXliff;

    private boolean _extractIndexMarkers;

    private boolean _extractFormFieldHelpText;

    private boolean _translateIncludeTextFields;

    public FormFieldHandler(FieldsHelper fieldsHelper, Stack<FieldInfo> fieldStack,
            Configuration officeConfiguration, WordObjectsCollector wordObjectsCollector) {

        _fieldsHelper = fieldsHelper;

        _fieldStack = fieldStack;

        _wordObjectsCollector = wordObjectsCollector;

        _formFieldStatusBarHandler = new FormFieldStatusBarHandler(officeConfiguration);

        _formFieldStatusBarList = new DefaultOutBoundsWordObjects();

        _formFieldHelpKeyHandler = new FormFieldHelpKeyHandler(officeConfiguration);

        _formFieldHelpKeyList = new DefaultOutBoundsWordObjects();

        // Unlike the help-text flag, this key and the include-text key below are read without a
        // default.
        _extractIndexMarkers = officeConfiguration.getBoolean("word.extractIndexMarkers");

        _extractFormFieldHelpText = officeConfiguration.getBoolean("word.extractFormFieldHelpText", false);

        _translateIncludeTextFields = officeConfiguration.getBoolean("word.translateIncludeTextFields");
    }

    /**
     * Returns null inside a table of contents without pushing, matching handleFormFieldEnd, which
     * also skips the pop there; otherwise exactly one FieldInfo is pushed and a FIELD_START object
     * is returned.
     */
    WordObject handleFormFieldStart(FieldStart fieldStart) {
        int fieldType = fieldStart.getFieldType();
        FieldsHelper fieldsHelper = getFieldsHelper();
        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
        if (wordObjectsCollector.isInToc()) {
            return null;
        }
        fieldsHelper.initializeParagraphsNodes(fieldStart);

        // Include-text fields count as valid only when their translation is enabled; every other
        // type is checked by FieldsHelper.isInvalidField.
        boolean isValid = isFieldValid(fieldType);

        // field type 4 is the index entry field
        boolean isIndexMarker = isExtractIndexMarkers() && (fieldType == 4);

        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.setFiledType(fieldType);
        fieldInfo.setValid(isValid);
        // Ordinary fields start collecting content only once the separator handler switches this
        // on; index markers below switch it on at once.
        fieldInfo.setCollectContent(false);

        WordObject translatableObject = WordObject
                .createWordObjectInstance(WordObject.WordObjectType.FIELD_START);
        if (isIndexMarker) {
            fieldInfo.setCollectContent(true);
            translatableObject.setIndexMarker(true);
        }
        boolean movable = fieldsHelper.isFieldMovable(fieldStart, fieldType);
        List<Node> fieldStartCollection = new LinkedList<Node>();
        // The helper fills the list in place and returns the last node it took; that node is
        // stored so the separator and end handlers can continue from it.
        Node lastNode = fieldsHelper.fillFieldStartCollection(fieldStart, fieldType, fieldStartCollection, isValid,
                fieldInfo, movable, isIndexMarker);
        fieldInfo.setLastFieldStartNode(lastNode);
        fieldInfo.setMovable(movable);
        // Pushed only after the FieldInfo is complete, because the separator and end handlers read
        // lastFieldStartNode and movability from the top entry.
        getFieldStack().push(fieldInfo);

        String fieldValue = fieldsHelper.getFieldStartValue(fieldStart);

        // Both collectors run even if the first one finds nothing, and each flag records only its
        // own result.
        if (isExtractFormFieldHelpText()) {
            translatableObject.setContainFormFieldStatusBar(collectFormFieldStatusBar(fieldStart));
            translatableObject.setContainFormFieldHelpKey(collectFormFieldHelpKey(fieldStart));
        }

        XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
        xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.START);
        xliffFieldInfo.setMovable(fieldInfo.isMovable());
        // The position is the number of objects already gathered, so with twelve objects collected
        // it is 12.
        xliffFieldInfo.setFieldPosition(wordObjectsCollector.getWordObjects().size());
        xliffFieldInfo.setFieldValue(fieldValue);

        translatableObject.setFieldStart(fieldStartCollection);
        translatableObject.setXliffFieldInfo(xliffFieldInfo);
        return translatableObject;
    }

    /**
     * Peeks instead of popping because the matching end still needs this FieldInfo; an empty stack
     * means no start was recorded and is reported as a RuntimeException.
     */
    WordObject handleFormFieldSeparator(FieldSeparator fieldSeparator) {
        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
        int fieldType = fieldSeparator.getFieldType();
        FieldsHelper fieldsHelper = getFieldsHelper();
        Stack<FieldInfo> fieldStack = getFieldStack();

        if (fieldStack.isEmpty()) {
            throw new RuntimeException(Messages.getString("WordTranslatableObjectsCollector.1")); //$NON-NLS-1$
        }

        FieldInfo fieldInfo = fieldStack.peek();
        // The top entry's type is overwritten with the separator's type before validity is
        // checked.
        fieldInfo.setFiledType(fieldType);
        if (fieldInfo.isValid()) {
            fieldsHelper.initializeParagraphsNodes(fieldSeparator);
            // From the separator onward the field's result content is collected, but only for
            // fields judged valid at their start.
            fieldInfo.setCollectContent(true);
            Node lastFieldStartNode = fieldInfo.getLastFieldStartNode();
            List<Node> fieldSeparatorCollection = new LinkedList<Node>();
            fieldsHelper.fillFieldSeparatorCollection(fieldSeparator, lastFieldStartNode, fieldSeparatorCollection,
                    fieldInfo);
            // No object is emitted when the helper took no nodes, though content collection stays
            // switched on.
            if (fieldSeparatorCollection.isEmpty()) {
                return null;
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("WordTranslatableObjectsCollector.2"), fieldType));
            }

            XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
            xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.SEPARATOR);
            xliffFieldInfo.setFieldPosition(wordObjectsCollector.getWordObjects().size());
            xliffFieldInfo.setMovable(fieldInfo.isMovable());

            WordObject translatableObject = WordObject
                    .createWordObjectInstance(WordObject.WordObjectType.FIELD_SEPARATOR);
            translatableObject.setFieldSeparator(fieldSeparatorCollection);
            translatableObject.setXliffFieldInfo(xliffFieldInfo);
            return translatableObject;
        }
        // Invalid fields emit no separator object and leave the FieldInfo untouched apart from its
        // type.
        return null;
    }

    /**
     * Pops the matching FieldInfo; when the stack is empty, an end with no recorded start, it
     * builds a fresh non-movable FieldInfo with no start node and judges validity from the field
     * type alone.
     */
    WordObject handleFormFieldEnd(FieldEnd fieldEnd) {
        int fieldType = fieldEnd.getFieldType();

        WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();

        FieldsHelper fieldsHelper = getFieldsHelper();

        if (wordObjectsCollector.isInToc()) {
            return null;
        }
        fieldsHelper.initializeParagraphsNodes(fieldEnd);

        Stack<FieldInfo> fieldStack = getFieldStack();

        // field type 4 is the index entry field
        boolean isIndexMarker = isExtractIndexMarkers() && (fieldType == 4);

        FieldInfo fieldInfo;
        boolean isValid;

        if (fieldStack.isEmpty()) {
            fieldInfo = new FieldInfo();
            fieldInfo.setMovable(false);
            isValid = isFieldValid(fieldType);
        } else {

            fieldInfo = fieldStack.pop();
            // Validity comes from the start, not the end's type, so a field rejected at its start
            // stays rejected here.
            isValid = fieldInfo.isValid();
        }
        fieldInfo.setFiledType(fieldType);
        fieldInfo.setCollectContent(true);
        Node lastFieldStartNode = fieldInfo.getLastFieldStartNode();
        List<Node> fieldEndCollection = new LinkedList<Node>();
        // The start node saved by the start handler tells the helper where the field's own nodes
        // began; for an end with no recorded start it is whatever a new FieldInfo holds.
        fieldsHelper.fillFieldEndCollection(fieldEnd, isValid, lastFieldStartNode, fieldEndCollection, fieldInfo,
                isIndexMarker, false);

        // The stack has already been popped, so returning null here still closes the field.
        if (fieldEndCollection.isEmpty()) {
            return null;
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("WordTranslatableObjectsCollector.0"), fieldType)); //$NON-NLS-1$
        }

        XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
        xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.END);
        xliffFieldInfo.setFieldPosition(wordObjectsCollector.getWordObjects().size());
        xliffFieldInfo.setMovable(fieldInfo.isMovable());
        // The end's value is derived from the field type only, whereas the start's value is read
        // from the start node itself.
        xliffFieldInfo.setFieldValue(fieldsHelper.getFieldEndValue(fieldEnd.getFieldType()));

        WordObject translatableObject = WordObject
                .createWordObjectInstance(WordObject.WordObjectType.FIELD_END);
        translatableObject.setFieldEnd(fieldEndCollection);
        translatableObject.setXliffFieldInfo(xliffFieldInfo);
        return translatableObject;
    }

    /**
     * Extracts the status-bar text only when it is non-empty and the collector's extraction
     * support accepts it, and returns whether it did. Each hit creates a new out-of-bounds list
     * holding a single FORM_FIELD_STATUS_BAR object marked translatable. The object's PositionInfo
     * is the list count minus one, read right after createOutBoundsList, so with three lists it is
     * 2.
     */
    private boolean collectFormFieldStatusBar(FieldStart fieldStart) {
        String statusBarValue = getFormFieldStatusBarHandler().getFormFieldStatusBar(fieldStart);

        if (StringUtils.isNotEmpty(statusBarValue)
                && getWordObjectsCollector().getExtractionSupport().isExtractable(statusBarValue)) {
            WordObject formFieldStatusBarObject = WordObject
                    .createWordObjectInstance(WordObject.WordObjectType.FORM_FIELD_STATUS_BAR);
            formFieldStatusBarObject.setFormFieldStatusBar(statusBarValue);

            DefaultOutBoundsWordObjects formFieldStatusBarObjects = getFormFieldStatusBarObjects();
            formFieldStatusBarObjects.createOutBoundsList();
            formFieldStatusBarObject.setPositionInfo(
                    new PositionInfo(formFieldStatusBarObjects.getWordObjectsLists().size() - 1));
            WordObjects formFieldStatusBarObjectsList = formFieldStatusBarObjects.getOutBoundsList();
            formFieldStatusBarObjectsList.add(formFieldStatusBarObject);
            formFieldStatusBarObjectsList.setTranslatable(true);
            return true;
        }
        return false;
    }

    /**
     * Same steps as collectFormFieldStatusBar, applied to the help key and its own out-of-bounds
     * lists, with a FORM_FIELD_HELP_KEY object.
     */
    private boolean collectFormFieldHelpKey(FieldStart fieldStart) {
        String helpKeyValue = getFormFieldHelpKeyHandler().getFormFieldHelpKey(fieldStart);

        if (StringUtils.isNotEmpty(helpKeyValue)
                && getWordObjectsCollector().getExtractionSupport().isExtractable(helpKeyValue)) {
            WordObject formFieldHelpKeyObject = WordObject
                    .createWordObjectInstance(WordObject.WordObjectType.FORM_FIELD_HELP_KEY);
            formFieldHelpKeyObject.setFormFieldHelpKey(helpKeyValue);

            DefaultOutBoundsWordObjects formFieldHelpKeyObjects = getFormFieldHelpKeyObjects();
            formFieldHelpKeyObjects.createOutBoundsList();
            formFieldHelpKeyObject
                    .setPositionInfo(new PositionInfo(formFieldHelpKeyObjects.getWordObjectsLists().size() - 1));
            WordObjects formFieldHelpKeyObjectsList = formFieldHelpKeyObjects.getOutBoundsList();
            formFieldHelpKeyObjectsList.add(formFieldHelpKeyObject);
            formFieldHelpKeyObjectsList.setTranslatable(true);
            return true;
        }
        return false;
    }

    /**
     * Include-text fields bypass FieldsHelper entirely, so their validity depends only on the
     * translate-include-text setting.
     */
    private boolean isFieldValid(int fieldType) {
        // field type 68 is the include text field
        if (fieldType == 68) {
            if (isTranslateIncludeTextFields()) {
                return true;
            }
            return false;
        }
        return !getFieldsHelper().isInvalidField(fieldType);
    }

    private FieldsHelper getFieldsHelper() {
        return _fieldsHelper;
    }

    private Stack<FieldInfo> getFieldStack() {
        return _fieldStack;
    }

    private WordObjectsCollector getWordObjectsCollector() {
        return _wordObjectsCollector;
    }

    private FormFieldStatusBarHandler getFormFieldStatusBarHandler() {
        return _formFieldStatusBarHandler;
    }

    /**
     * Public so the caller can read the status-bar lists filled during start handling.
     */
    public DefaultOutBoundsWordObjects getFormFieldStatusBarObjects() {
        return _formFieldStatusBarList;
    }

    private FormFieldHelpKeyHandler getFormFieldHelpKeyHandler() {
        return _formFieldHelpKeyHandler;
    }

    /**
     * Public so the caller can read the help-key lists filled during start handling.
     */
    public DefaultOutBoundsWordObjects getFormFieldHelpKeyObjects() {
        return _formFieldHelpKeyList;
    }

    private boolean isWritingXliff() {
        return _writingXliff;
    }

    private boolean isExtractIndexMarkers() {
        return _extractIndexMarkers;
    }

    private boolean isExtractFormFieldHelpText() {
        return _extractFormFieldHelpText;
    }

    private boolean isTranslateIncludeTextFields() {
        return _translateIncludeTextFields;
    }
}
