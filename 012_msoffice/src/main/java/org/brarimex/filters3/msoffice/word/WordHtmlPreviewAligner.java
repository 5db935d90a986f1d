/*
 * Builds an HTML preview of a Word document from an XLIFF document. It runs the inherited
 * alignment with two callbacks: one handles document content and the other document properties.
 * During alignment each counted segment gets a URL from the URL provider callback. In the content
 * pass, a zero-width hyperlink to that URL is inserted in the body text. After alignment, tracked
 * revisions may be accepted, and then the document is saved as HTML using the save options held in
 * the preview options.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HtmlSaveOptions;
import com.aspose.words.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.filters3.msoffice.htmlpreview.SegmentUrlProviderCallback;
import org.brarimex.filters3.msoffice.htmlpreview.WordHtmlPreviewOptions;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;

public class WordHtmlPreviewAligner extends WordDocumentAligner {

    private WordHtmlPreviewOptions _wordHtmlPreviewOptions;

    private SegmentUrlProviderCallback _urlProviderCallback;

    /**
     * Properties pass: URLs are requested for these segments, but nothing is written into the
     * document and the returned URL is discarded.
     */
    class DocumentPropertiesHtmlPreviewCallback extends DocumentPropertiesAlignerCallback {

        @Override
        void incrementSegmentCounter(
                MutableInt segmentCounter,
                XliffSegment segment) {
            // Uses the same visibility test as insertSegmentUrl, so the counter moves only for
            // segments that are also offered to the URL provider.
            if (!segment.isHidden() || getWordHtmlPreviewOptions().exportHiddenSegmentUrls()) {
                segmentCounter.increment();
            }
        }

        @Override
        void insertSegmentUrl(
                XliffSegment xliffSegment,
                DocumentBuilder documentBuilder,
                int segmentOrdinalNumber) {
            SegmentInfoImpl segmentInfo = new SegmentInfoImpl();
            // Marked as not present in the preview file because properties text gets no hyperlink
            // in the HTML body.
            segmentInfo.setExistsInPreviewFile(false);
            segmentInfo.setSegment(xliffSegment);
            segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);

            if (!xliffSegment.isHidden() || getWordHtmlPreviewOptions().exportHiddenSegmentUrls()) {
                getUrlProviderCallback().provideUrl(segmentInfo);
            }
        }
    }

    // @formatter:off
    class DocumentContentHtmlPreviewCallback extends DocumentContentAlignerCallback {

        public DocumentContentHtmlPreviewCallback(Document sourceDocument) throws Exception {
            super(sourceDocument);
        }

        @Override
        public Iterator<TextHolder> getTextHolderIterator(XliffSegment segment) {
            XliffTarget target = segment.getTarget();

            // The target is used only when it is non-null and non-empty; otherwise the source is
            // used. The test runs before unsimplify, so emptiness is judged on the segment as it
            // was passed in.
            boolean useTarget = true;
            if (target == null || target.isEmpty()) {
                useTarget = false;
            }
            segment.unsimplify();
            Iterator<TextHolder> textHolderIterator;
            if (useTarget) {
                textHolderIterator = segment.getTarget().getTextHolderIterator();
            } else {
                textHolderIterator = segment.getSource().getTextHolderIterator();
            }
            return textHolderIterator;
        }
        // @formatter:on

        @Override
        void incrementSegmentCounter(
                MutableInt segmentCounter,
                XliffSegment segment) {
            // Hidden segments advance the counter only when hidden URLs are exported, which keeps
            // ordinals matched to the segments that get links.
            if (!segment.isHidden() || getWordHtmlPreviewOptions().exportHiddenSegmentUrls()) {
                segmentCounter.increment();
            }
        }

        @Override
        void insertSegmentUrl(
                XliffSegment xliffSegment,
                DocumentBuilder documentBuilder,
                int segmentOrdinalNumber) {
            SegmentInfoImpl segmentInfo = new SegmentInfoImpl();
            // Content segments are flagged as present because a link is inserted at the builder
            // position.
            segmentInfo.setExistsInPreviewFile(true);
            segmentInfo.setSegment(xliffSegment);
            segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);

            Node currentNode = documentBuilder.getCurrentNode();

            Node parentNode = null;
            // Stays 0 when the builder has no current node or that node has no parent, so the type
            // check below then allows insertion.
            int parentNodeType = 0;

            if (currentNode != null) {
                parentNode = currentNode.getParentNode();
                if (parentNode != null) {
                    parentNodeType = parentNode.getNodeType();
                }
            }

            // A segment is skipped if it is hidden and hidden URLs are not exported, or if the
            // parent node type is 17; in both cases provideUrl is not called.
            if ((!xliffSegment.isHidden() || getWordHtmlPreviewOptions().exportHiddenSegmentUrls()) &&
                parentNodeType != 17) {
                // insert a zero-width hyperlink pointing to the segment url
                String hyperlinkUrl = getUrlProviderCallback().provideUrl(segmentInfo);
                // The display text is a single zero-width space, so the link adds no visible text;
                // false makes the second argument a URL rather than a bookmark name.
                documentBuilder.insertHyperlink("\u200b", hyperlinkUrl, false);
            }

        }

    }

    public WordHtmlPreviewAligner(
            Document wordDocument,
            XliffDocument xliffDocument,
            SegmentUrlProviderCallback urlProviderCallback) {
        super(wordDocument, xliffDocument);
        _urlProviderCallback = urlProviderCallback;
        // Default options apply until setWordHtmlPreviewOptions replaces them. Callbacks read the
        // options during align, so any replacement must happen before createHtmlPreview.
        _wordHtmlPreviewOptions = new WordHtmlPreviewOptions();
    }

    public void createHtmlPreview(File targetFile) throws Exception {
        // Abort exceptions pass through unchanged so callers can tell them apart; any other
        // failure is rewrapped and keeps only its message text.
        try {
            align();
        } catch (HtmlPreviewAbortException e) {
            throw e;
        } catch (Exception e) {
            // wrap and rethrow exception
            throw new Exception(String.format(Messages.getString("WordHtmlPreviewAligner.0"), //$NON-NLS-1$
                    e.getMessage()));
        }

        // Revisions are accepted after alignment and before saving, so the HTML shows the accepted
        // text together with the inserted links.
        if (getWordHtmlPreviewOptions().getAcceptTrackChangesForHtmlPreview() &&
            getWordDocument().hasRevisions()) {
            getWordDocument().acceptAllRevisions();
        }

        saveHtmlPreview(targetFile);
    }

    public void setWordHtmlPreviewOptions(WordHtmlPreviewOptions wordHtmlPreviewOptions) {
        _wordHtmlPreviewOptions = wordHtmlPreviewOptions;
    }

    //@formatter:off
    @SuppressWarnings("unused")
    @Override
    protected WordDocumentIterator createDocumentContentIterator(
            Document wordDocument,
            Configuration wordConfiguration) throws Exception {
        // use XliffDocument as a source for target segments
        return new WordDocumentContentIterator(null, new DocumentContentHtmlPreviewCallback(wordDocument),
                getSourceLocale(), getWordConfiguration());
    }

    /**
     * Builds the properties iterator with the properties callback; like the content iterator, it
     * is given null as its first argument.
     */
    @Override
    protected WordDocumentIterator createDocumentPropertiesIterator(
            Document wordDocument,
            Configuration wordConfiguration) {
        // use XliffDocument as a source for target segments
        return new WordDocumentPropertiesIterator(null, new DocumentPropertiesHtmlPreviewCallback(), getSourceLocale(),
                getWordConfiguration());
    }
    //@formatter:on

    WordHtmlPreviewOptions getWordHtmlPreviewOptions() {
        return _wordHtmlPreviewOptions;
    }

    private HtmlSaveOptions getHtmlSaveOptions() {
        return _wordHtmlPreviewOptions.getHtmlSaveOptions();
    }

    private SegmentUrlProviderCallback getUrlProviderCallback() {
        return _urlProviderCallback;
    }

    /**
     * The try-with-resources block closes the stream before a save failure is wrapped in an
     * exception carrying only its message.
     */
    private void saveHtmlPreview(File targetFile) throws Exception {
        try {
            try (OutputStream outputStream = new FileOutputStream(targetFile);) {
                getWordDocument().save(outputStream, getHtmlSaveOptions());
            }
        } catch (Exception e) {
            // wrap and rethrow exception
            throw new Exception(String.format(Messages.getString("WordHtmlPreviewAligner.1"), //$NON-NLS-1$
                    e.getMessage()));
        }
    }
}
