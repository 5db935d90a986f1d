package org.brarimex.filters3.htmlpreview;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.merger.Merger;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent2;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * This class provides XLIFF<->HTML preview alignment.
 */
public class RegexHtmlPreviewAligner extends Merger {

    private static final String HTML_DATATYPE = "html";

    private static final String XML_ATTR = "XML-ATTR";

    private static final String UTF_8 = StandardCharsets.UTF_8.name();

    private boolean _exportHiddenSegmentUrls;

    private HtmlPreviewAlignerCallbackImpl _htmlPreviewAlignerCallback;

    private XliffDocument.XliffParagraphIterator _paragraphIterator;

    private SegmentUrlProviderCallback _urlProviderCallback;

    private XliffDocument _xliffDocument;

    private MutableInt _segmentCounter;

    private Set<String> subParagraphIdSet;

    /**
     * Creates a new instance of <code>RegexHtmlPreviewAligner</code> class.
     *
     * @param xliffDocument
     * @param urlProviderCallback
     */
    public RegexHtmlPreviewAligner(XliffDocument xliffDocument, SegmentUrlProviderCallback urlProviderCallback) {
        _xliffDocument = xliffDocument;
        _urlProviderCallback = urlProviderCallback;

        _segmentCounter = new MutableInt(0);

        if (_xliffDocument != null) {
            _paragraphIterator = _xliffDocument.getParagraphIterator();
        }

        _htmlPreviewAlignerCallback = new HtmlPreviewAlignerCallbackImpl();

        subParagraphIdSet = new LinkedHashSet<String>();
    }

    /**
     * Creates html preview file
     * 
     * @param targetFile
     * @param listener
     * @throws Exception
     */
    public void createHtmlPreview(File targetFile, XliffNotificationListener listener) throws Exception {
        XliffDocument doc = _xliffDocument;

        try {
            // Only documents whose datatype is "html", case-insensitively, can be previewed; a
            // null datatype also aborts here.
            if (!isHtmlDataType(doc)) {
                throw new HtmlPreviewAbortException(Messages.getString("RegexFilterHtmlPreviewer.2")); //$NON-NLS-1$
            }

            setXliffNotificationListener(listener);

            // inject segment link tags into the xliff content
            insertHrefLinkTagToSegment();

            // Write document to target file
            writeDocument(doc, targetFile.getAbsolutePath(), UTF_8);

        } catch (HtmlPreviewAbortException ex) {
            throw ex;
        } catch (Exception ex) {
            String message = String.format(Messages.getString("RegexFilterHtmlPreviewer.1"), ex.getMessage()); //$NON-NLS-1$

            throw new Exception(message);
        }
    }

    private boolean isHtmlDataType(XliffDocument xliffDoc) {
        String dataType = xliffDoc.getDatatype();
        return StringUtils.equalsIgnoreCase(dataType, HTML_DATATYPE);
    }

    /**
     * add the segment url at the beginning and at the end of xliffSegment( we use anchor tag to wrap it).
     * The segment url is added to the target content, or to the source content( if no target)
     */
    private void insertHrefLinkTagToSegment() {
        // A null document leaves the iterator null, so nothing is rewritten; the write step below
        // still runs.
        if (_paragraphIterator == null) {
            return;
        }

        // Sub-paragraph ids must be collected over the whole document before any paragraph is
        // rewritten, because a sub can be referenced from a paragraph that comes after it.
        getAllSubParagraphIds();

        while (_paragraphIterator.hasNext()) {
            XliffParagraph xliffParagraph = _paragraphIterator.next();

            // Sub-paragraphs and XML attribute paragraphs get no links, but their target is still
            // rebuilt from target or source content, so an empty target is filled from the source.
            if (isSubParagraphOrMetaContent(xliffParagraph)) {
                // do not add href link to segment if it's subparagraph
                for (XliffSegment segment : xliffParagraph.getSegmentsIterator()) {
                    XliffTranslatableContentBuilder contentBuilder =
                        new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
                    // add segment content into content builder without href link tag
                    addAllTextHolderIntoContentBuilder(contentBuilder, segment);
                    segment.updateTarget(contentBuilder.getTranslatableContent());
                }
            } else {
                // This counter is shared across all paragraphs, so ordinal numbers run through the
                // whole document rather than restarting per paragraph.
                MutableInt segmentCounter = getSegmentCounter();

                for (XliffSegment segment : xliffParagraph.getSegmentsIterator()) {
                    String urlWithSegmentId =
                        _htmlPreviewAlignerCallback.insertSegmentUrl(segment, segmentCounter.toInteger());

                    XliffTranslatableContentBuilder contentBuilder =
                        new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);

                    MutableInt maxTagId = null;

                    // A null or empty url means no link: neither the opening nor the closing
                    // anchor is added.
                    if (StringUtils.isNotEmpty(urlWithSegmentId)) {
                        // get the next free tag id from the segment content
                        maxTagId = getLargestTagIdFromTextHolder(segment);
                        // create href link tag and add it at beginning of segment
                        TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId, maxTagId);
                        contentBuilder.addPlaceable(hrefLinkTag);
                    }

                    // add rest segment content into builder
                    addAllTextHolderIntoContentBuilder(contentBuilder, segment);

                    if (StringUtils.isNotEmpty(urlWithSegmentId)) {
                        // create href link tag and add it at end of segment
                        TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId, maxTagId);
                        contentBuilder.addPlaceable(hrefLinkTag);
                    }

                    // Hidden segments that get no url do not advance the counter, so linked
                    // segments keep consecutive ordinals.
                    _htmlPreviewAlignerCallback.incrementSegmentCounter(segmentCounter, segment);

                    // update target for segment with its content wrapped by href link tags
                    segment.updateTarget(contentBuilder.getTranslatableContent());
                }

            }

            // Commits the rewritten segment targets back into the paragraph.
            xliffParagraph.update();
        }

    }

    // get all subParagraphIds to subParagraphIdSet which are used to find sub-content later
    private void getAllSubParagraphIds() {

        if (_paragraphIterator == null) {
            return;
        }

        while (_paragraphIterator.hasNext()) {
            XliffParagraph xliffParagraph = _paragraphIterator.next();
            XliffTranslatedParagraphContent2 content = xliffParagraph.getTranslatedParagraphContentWithSubs();
            for (TextHolder obj : content.getTextHolderIterator()) {
                if (obj instanceof TypedPlaceable tag) {
                    for (TextHolder tagObj : tag.getTextHolderIterator()) {
                        if (tagObj instanceof XliffSub sub) {
                            String subParaId = sub.getParagraphId();
                            subParagraphIdSet.add(subParaId);
                        }
                    }

                }
            }
        }
        // The scan above drains the shared iterator, so a fresh one is taken here; without it the
        // link insertion loop would see no paragraphs.
        _paragraphIterator = _xliffDocument.getParagraphIterator();
    }

    private boolean isSubParagraphOrMetaContent(XliffParagraph xliffParagraph) {
        /*
         * - sub paragraphs or paragraphs holding XML attributes.
         */
        String paraId = xliffParagraph.getId();
        // A paragraph counts as a sub if any paragraph referenced it through an XliffSub inside a
        // placeable.
        if (subParagraphIdSet.contains(paraId)) {
            return true;
        }
        String exType = xliffParagraph.getExtype();
        if (exType != null && exType.equals(XML_ATTR)) {
            return true;
        }
        return false;
    }

    private void addAllTextHolderIntoContentBuilder(XliffTranslatableContentBuilder contentBuilder,
                                                    XliffSegment segment) {
        // add segment content into content builder without href link tag
        Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();

            // Placeables are copied as objects so their ids and types survive; everything else is
            // re-added as plain text.
            if (textHolder instanceof TypedPlaceable typedPlaceableHolder) {
                contentBuilder.addPlaceable(typedPlaceableHolder);
            } else {
                contentBuilder.addText(textHolder.getText());
            }
        }
    }

    /**
     * create typed placeable tag for href link tag following the rule listed:
     * 1. Type is "link" normalized for a PH tag.
     * 2. id is the current value of maxTagId, which is incremented afterwards.
     * 3. Closing type is STANDALONE.
     *
     * @param urlWithSegmentId
     * @param maxTagId
     */
    private TypedPlaceable createHrefLinkTag(String urlWithSegmentId, MutableInt maxTagId) {
        String tagContent = createTagContentWithUrlAndSegmentId(urlWithSegmentId);
        String type = "link";

        PlaceableTypeHolder placeableTypeHolder = PlaceableTypeHolder
            .createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.PH, type));
        // The tag id is the current counter value; the counter is then incremented so the next tag
        // never reuses it.
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent, placeableTypeHolder,
                                                String.valueOf(maxTagId.intValue()));
        maxTagId.increment();
        return tag;
    }

    /**
     * Create an empty anchor tag pointing to the given url.
     *
     * @param urlWithSegmentId
     */
    private String createTagContentWithUrlAndSegmentId(String urlWithSegmentId) {
        StringBuffer sb = new StringBuffer();
        sb.append("<a href=\"");
        sb.append(urlWithSegmentId).append("\"></a>");

        return sb.toString();
    }

    private MutableInt getLargestTagIdFromTextHolder(XliffSegment segment) {
        // Starts at 1 and adds one per placeable, giving an id one past the placeable count: with
        // two placeables the first free id is 3. This assumes existing ids run from 1 without
        // gaps.
        MutableInt maxTagId = new MutableInt(1);

        Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();

            if (textHolder instanceof Placeable) {
                maxTagId.increment();
            }
        }

        return maxTagId;
    }

    public Iterator<TextHolder> getTextHolderIterator(XliffSegment segment) {
        // The segment is expanded before reading so its placeables are visible as separate text
        // holders.
        segment.unsimplify();

        XliffTarget target = segment.getTarget();
        XliffSource source = segment.getSource();

        // Target content is used when present and non-empty; otherwise the source is read, so
        // segments without a target are linked from source text.
        AbstractXliffContent.TextHolderIterator textHolderIterator = !(target == null || target.isEmpty())
            ? target.getTextHolderIterator()
            : source.getTextHolderIterator();

        return (Iterator) textHolderIterator;
    }

    /**
     * @return the {@link SegmentUrlProviderCallback}.
     */
    public SegmentUrlProviderCallback getSegmentUrlProviderCallback() {
        return _urlProviderCallback;
    }

    class HtmlPreviewAlignerCallbackImpl {
        /**
         * Provides the url for the given {@link XliffSegment}, or null for a hidden segment when hidden segment urls
         * are not exported.
         *
         * @param xliffSegment
         * @param segmentOrdinalNumber
         */
        String insertSegmentUrl(XliffSegment xliffSegment, int segmentOrdinalNumber) {
            SegmentInfoImpl segmentInfo = new SegmentInfoImpl();
            segmentInfo.setSegment(xliffSegment);
            segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);
            // Always true here, even for a hidden segment whose url ends up suppressed.
            segmentInfo.setExistsInPreviewFile(true);

            // Suppression is checked after building the info, so the provider is never called for
            // hidden segments unless hidden urls are exported.
            if (xliffSegment.isHidden() && !RegexHtmlPreviewAligner.this.isExportHiddenSegmentUrls()) {
                return null;
            }

            // Call <code>SegmentUrlProviderCallback.provideUrl</code> to create url.
            return getSegmentUrlProviderCallback().provideUrl(segmentInfo);
        }

        void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
            // Must match the suppression rule in insertSegmentUrl so ordinals only count segments
            // that could get a url.
            if (!segment.isHidden() || RegexHtmlPreviewAligner.this.isExportHiddenSegmentUrls()) {
                segmentCounter.increment();
            }
        }
    }

    public XliffDocument.XliffParagraphIterator getParagraphIterator() {
        return _paragraphIterator;
    }

    public MutableInt getSegmentCounter() {
        return _segmentCounter;
    }

    /**
     * Defines whether to insert urls for hidden segments or not.
     *
     * @param _exportHiddenSegmentUrls
     */
    public void setExportHiddenSegmentUrls(boolean _exportHiddenSegmentUrls) {
        this._exportHiddenSegmentUrls = _exportHiddenSegmentUrls;
    }

    /**
     * @return true if urls are inserted for hidden segments.
     */
    public boolean isExportHiddenSegmentUrls() {
        return _exportHiddenSegmentUrls;
    }
}
