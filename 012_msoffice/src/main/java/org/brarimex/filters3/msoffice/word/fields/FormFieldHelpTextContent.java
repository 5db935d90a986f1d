/*
 * Shared base for reading and writing the status-bar text or help text of a Word form field,
 * chosen by FormFieldHelpTextContentType. Reading walks forward through siblings from a field
 * start to the form field node. Writing targets a FormField stored earlier by
 * saveFormFieldNodeForUpdate, at index _position, and only while the in-form-field flag is set by
 * the caller. After each write the flag is cleared, and the stored list is emptied once the
 * position points at its last entry.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.FieldStart;
import com.aspose.words.FormField;
import com.aspose.words.Node;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.word.Messages;

public class FormFieldHelpTextContent {

    public enum FormFieldHelpTextContentType {
        STATUS_BAR, HELP_KEY
    }

    /**
     * Text longer than these limits is truncated to them, with a warning, when written back.
     */
    public static final int STATUS_BAR_MAX_LENGTH = 138;

    public static final int HELP_KEY_MAX_LENGTH = 255;

    private static final Log _logger = LogFactory.getLog(FormFieldHelpTextContent.class);

    /**
     * Index into _formFieldsForUpdate of the field the next write goes to; nothing in this class
     * advances it, only setPosition and the reset to 0.
     */
    private int _position = 0;

    /**
     * Must be set true by the caller before a write can succeed, and is cleared after every
     * successful write.
     */
    private boolean _inFormField = false;

    private boolean _extractFormFieldHelpText;

    private List<FormField> _formFieldsForUpdate = new ArrayList<FormField>();

    protected FormFieldHelpTextContent(Configuration wordConfiguration) {
        _extractFormFieldHelpText = wordConfiguration.getBoolean("word.extractFormFieldHelpText", false);
    }

    /**
     * Returns null when the first stopping node is not a form field, and for a form field returns
     * the status text or the help text depending on contentType.
     */
    protected String getFormFieldHelpTextContent(FieldStart fieldStart, FormFieldHelpTextContentType contentType) {

        // walk the siblings until the form field node (type 25) or node type 23 or 24 is reached
        Node node = fieldStart;
        int nodeTypeValue;
        do {
            node = node.getNextSibling();
            nodeTypeValue = node.getNodeType();
        } while ((nodeTypeValue != 25) && (nodeTypeValue != 23)
                && (nodeTypeValue != 24));

        if ((nodeTypeValue) == 25 && contentType.equals(FormFieldHelpTextContentType.STATUS_BAR)) {
            return ((FormField) node).getStatusText();
        } else if ((nodeTypeValue) == 25 && contentType.equals(FormFieldHelpTextContentType.HELP_KEY)) {
            return ((FormField) node).getHelpText();
        }
        return null;
    }

    /**
     * Stores nothing when help-text extraction is off; the node must be a FormField or the cast
     * throws ClassCastException.
     */
    public void saveFormFieldNodeForUpdate(Node formFieldNode) {
        if (isExtractFormFieldHelpText()) {
            FormField formField = ((FormField) formFieldNode);
            getFormFieldsForUpdate().add(formField);
        }
    }

    protected boolean handleFormFieldHelpTextContent(String content, FormFieldHelpTextContentType contentType) {
        // With no saved fields or the flag cleared, nothing is written and false is returned.
        if (!getFormFieldsForUpdate().isEmpty() && isInFormField()) {

            FormField formFieldForUpdate = getFormFieldsForUpdate().get(getPosition());

            if (contentType.equals(FormFieldHelpTextContentType.STATUS_BAR)) {
                if (content.length() > STATUS_BAR_MAX_LENGTH) {
                    // For example, a 200-character status text is cut to its first 138 characters.
                    content = content.substring(0, STATUS_BAR_MAX_LENGTH);
                    _logger.warn(String.format(Messages.getString("FormFieldHelpTextContent.0"), STATUS_BAR_MAX_LENGTH));
                }
                formFieldForUpdate.setStatusText(content);
            } else if (contentType.equals(FormFieldHelpTextContentType.HELP_KEY)) {
                if (content.length() > HELP_KEY_MAX_LENGTH) {
                    content = content.substring(0, HELP_KEY_MAX_LENGTH);
                    _logger.warn(String.format(Messages.getString("FormFieldHelpTextContent.1"), HELP_KEY_MAX_LENGTH));
                }
                formFieldForUpdate.setHelpText(content);
            }

            // Clearing happens only when the written field was the last saved one.
            resetFormFieldsListAndPosition();
            setInFormField(false);
            return true;
        }
        return false;
    }

    /**
     * With two saved fields, position 1 clears the list and resets position to 0, while position 0
     * keeps both.
     */
    public void resetFormFieldsListAndPosition() {
        if ((getPosition() + 1) == getFormFieldsForUpdate().size()) {
            getFormFieldsForUpdate().clear();
            setPosition(0);
        }
    }

    public void setPosition(int position) {
        _position = position;
    }

    public int getPosition() {
        return _position;
    }

    public boolean isInFormField() {
        return _inFormField;
    }

    public boolean isExtractFormFieldHelpText() {
        return _extractFormFieldHelpText;
    }

    public void setInFormField(boolean inFormField) {
        _inFormField = inFormField;
    }

    public List<FormField> getFormFieldsForUpdate() {
        return _formFieldsForUpdate;
    }

    public void setFormFieldsForUpdate(List<FormField> helpFormFieldsForUpdate) {
        this._formFieldsForUpdate = helpFormFieldsForUpdate;
    }

}
