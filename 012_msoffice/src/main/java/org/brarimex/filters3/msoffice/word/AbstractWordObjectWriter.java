/*
 * Base for Word object writers that gives do-nothing defaults for the content, reset, regex and
 * source-locale methods, and keeps the writer callback as its only state for subclasses to read.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

abstract class AbstractWordObjectWriter implements WordObjectWriter {

    private WordWriterCallback _wordWriterCallback;
    
    @Override
    public TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
        return null;
    }
    
    @Override
    public void reset() {
    }

    @Override
    public void setRegex(Pattern regex) {
    }

    @Override
    public void setSourceLocale(Locale sourceLocale) {
    }
    
    @Override
    public void setWriterCallback(WordWriterCallback wordWriterCallback) {
        _wordWriterCallback = wordWriterCallback;
    }

    /**
     * Returns null until setWriterCallback has been called.
     */
    protected WordWriterCallback getWordWriterCallback() {
        return _wordWriterCallback;
    }
}
