/*
 * Hooks called at a footnote's start and end, with the collector and list helper they act on.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Footnote;

public interface WordFootnoteHandler {
    void handleFootnoteEnd(final Footnote footnote, WordObjectsCollector objectsCollector, ListHelper listHelper);

    void handleFootnoteStart(final Footnote footnote, WordObjectsCollector objectsCollector, ListHelper listHelper);
}
