/*
 * Walks a MIF document's paragraphs in list order for files aligned with an under-six filters
 * version, overriding how DocumentContentIterator visits paragraphs and markers. Each paragraph is
 * first filtered by page type and configuration, then updated and transformed. It is then either
 * split at hard returns into sub-paragraphs or passed whole to handleMifObject. Its hidden
 * conditional text, tables, markers and text lines are visited after that.
 */
package org.brarimex.filters3.framemaker2;

import java.util.List;

import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.Paragraph;

public class DocumentContentUnderSixIterator extends DocumentContentIterator {

    public DocumentContentUnderSixIterator(Document document, DocumentAlignerCallback callback, MifConfiguration config) {
        super(document, callback, config);
    }

    public DocumentContentUnderSixIterator(Document document, DocumentWriterCallback callback, MifConfiguration config) {
        super(document, callback, config);
    }

    @Override
    void handleParagraph(Paragraph paragraph) {
        final MifConfiguration config = getMifConfiguration();

        // skip the paragraph if it is on a reference or master page excluded from extraction, or on a hidden page
        if ((!config.isExtractReferencePages() && isOnReferencePage(paragraph))
                || (!config.isExtractMasterPages() && isOnMasterPage(paragraph))
                || isOnHiddenPage(paragraph)) {
            return;
        }

        // The paragraph is updated before the text-inset test, so that test sees the updated
        // content.
        updateParagraph(paragraph);

        if (!config.isExtractTextInset() && isCompletelyInTextInset(paragraph)) {
            return;
        }

        transformParagraphContent(paragraph);

        processLocalAutonumberFormatting(paragraph);

        final ParagraphSplitter splitter = getParagraphSplitter();
        // When breaking on hard returns is enabled and the paragraph can be split, splitting wins
        // over whole-paragraph extraction.
        if (config.isBreakParagraphOnHardReturn() && splitter.isSplittable(paragraph)) {
            iterateSubParagraphs(splitter.split(paragraph));
        }
        else if (paragraph.isExtractable(getExtractionSupport())) {
            handleMifObject(paragraph);
            endParagraph();
        }

        // Nested content is still visited when the paragraph itself was not extractable. It is not
        // visited when the paragraph returned early at the page or text-inset checks.
        iterateHiddenConditionalTextParagraphs(paragraph);

        iterateParagraphTables(paragraph);
        iterateMarkers(paragraph);
        iterateTextLines(paragraph);
    }

    @Override
    void iterateParagraphs() {
        final Document document = getDocument();
        final List<Paragraph> paragraphs = document.getParagraphs();
        for (int i = 0; i < paragraphs.size(); i++) {
            Paragraph paragraph = paragraphs.get(i);
            handleParagraph(paragraph);
        }
    }

    @Override
    void iterateMarkers(Paragraph paragraph) {
        final MifConfiguration config = getMifConfiguration();
        // Only index markers are visited here, and only when the configuration asks for them.
        if (config.isExtractIndexMarkers()) {
            iterateIndexMarkers(paragraph);
        }
    }

}
