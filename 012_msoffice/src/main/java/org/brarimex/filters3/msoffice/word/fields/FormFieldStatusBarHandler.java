/*
 * Reads and writes a form field's status-bar text by binding the shared base logic to STATUS_BAR;
 * longer text is cut to 138 characters on write.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.FieldStart;

import org.apache.commons.configuration.Configuration;

public class FormFieldStatusBarHandler extends FormFieldHelpTextContent {

    public FormFieldStatusBarHandler(Configuration wordConfiguration) {
        super(wordConfiguration);
    }

    public String getFormFieldStatusBar(FieldStart fieldStart) {
        return super.getFormFieldHelpTextContent(fieldStart, FormFieldHelpTextContentType.STATUS_BAR);
    }

    /**
     * Returns false and changes nothing unless a field was saved and the in-form-field flag is
     * set.
     */
    public boolean handleFormFieldStatusBar(String formFieldStatusBar) {
        return super.handleFormFieldHelpTextContent(formFieldStatusBar, FormFieldHelpTextContentType.STATUS_BAR);
    }

}
