/*
 * Contract for a writer that takes WordObject instances one at a time through writeObject and
 * exposes its result through getTranslatableContent. A source locale, a regex pattern and a
 * callback are supplied through setters, and reset and handleRemainingText complete the lifecycle.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

interface WordObjectWriter {

    public TranslatableContentBuilder.TranslatableContent getTranslatableContent();

    public void reset();

    public void setSourceLocale(Locale sourceLocale);

    public void setRegex(Pattern regex);

    public void setWriterCallback(WordWriterCallback wordWriterCallback);

    public void writeObject(WordObject wordObject) throws Exception;

    public void handleRemainingText();
}
