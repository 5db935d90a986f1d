/*
 * Reads and writes a form field's help text by binding the shared base logic to HELP_KEY, so the
 * text is found after a field start and cut to 255 characters on write.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.FieldStart;

import org.apache.commons.configuration.Configuration;

public class FormFieldHelpKeyHandler extends FormFieldHelpTextContent {

    public FormFieldHelpKeyHandler(Configuration wordConfiguration) {
        super(wordConfiguration);
    }

    public String getFormFieldHelpKey(FieldStart fieldStart) {
        return super.getFormFieldHelpTextContent(fieldStart, FormFieldHelpTextContentType.HELP_KEY);
    }

    public boolean handleFormFieldHelpKey(String formFieldHelpKey) {
        return super.handleFormFieldHelpTextContent(formFieldHelpKey, FormFieldHelpTextContentType.HELP_KEY);
    }
}
