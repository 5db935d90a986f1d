package org.brarimex.foundation3.placeables;

/**
 * One segment of a paragraph: its source content and, when translated, its target content.
 */
public interface TranslatedContent {

    TranslatableContentBuilder.TranslatableContent getSourceContent();

    /**
     * Only an interface; whether an untranslated segment gives null or empty content is up to the
     * implementation.
     */
    TranslatableContentBuilder.TranslatableContent getTargetContent();

    int getTmScore();

    boolean isEmptySourceContent();

    boolean isEmptyTargetContent();
}
