/*
 * Builds an HTML preview of a Markdown target from an XLIFF document, marking each segment with
 * link placeholders. createHtmlPreview first rewrites segment targets in two passes over the
 * paragraphs. The first pass collects the ids of paragraphs referenced as subs. The second pass
 * puts a pair of link placeholders around each ordinary segment, using URLs from the
 * SegmentUrlProviderCallback. It then calls the inherited align with the target file and renders
 * that file to HTML with flexmark. reconstructPreviewHtmlFile is a separate later step that uses
 * jsoup to wrap the body in divs and add classes and stylesheet links. The paragraph iterator, the
 * segment counter and the sub-paragraph id set are instance state shared by these steps.
 */
package org.brarimex.filters3.markdown.htmlpreview;

import com.vladsch.flexmark.ext.abbreviation.AbbreviationExtension;
import com.vladsch.flexmark.ext.anchorlink.AnchorLinkExtension;
import com.vladsch.flexmark.ext.definition.DefinitionExtension;
import com.vladsch.flexmark.ext.emoji.EmojiExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.superscript.SuperscriptExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.markdown.Messages;
import org.brarimex.filters3.markdown.merge.MarkdownMerger;
import org.brarimex.foundation3.encoding.CharsetPrinter;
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
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MarkdownHtmlPreviewAligner extends MarkdownMerger {

	//
	// paragraph extype value indicating
	// that the content of the paragraph is actually
	// a metadata part, such as an attribute value
	// in an XML element
	//
	private static final String XML_ATTR = "XML-ATTR";

	private static final String UTF_8 = StandardCharsets.UTF_8.name();

	private static final String HTML_DIV = "div";

	private static final String HTML_UL = "ul";

	private static final String HTML_LI = "li";

	private static final String HTML_TABLE = "table";

	private static final String HTML_CLASS = "class";

	private static final String HTML_CONTAINER = "container";

	private static final String HTML_MARKDOWN_BODY = "markdown-body";

	private XliffDocument _xliffDocument;

	/**
	 * Cursor over the document's paragraphs. getAllSubParagraphIds exhausts it and then replaces
	 * it with a fresh one, which the main rewrite loop then exhausts in turn.
	 */
	private XliffDocument.XliffParagraphIterator _paragraphIterator;

	/**
	 * Ordinal passed to the URL callback. It starts at 0 and carries across paragraphs. It
	 * advances once per visible segment, and also per hidden segment when hidden URLs are
	 * exported.
	 */
	private MutableInt _segmentCounter = new MutableInt(0);

	private SegmentUrlProviderCallback _urlProviderCallback;

	private HtmlPreviewAlignerCallbackImpl _htmlPreviewAlignerCallback;

	private boolean _exportHiddenSegmentUrls;
	
	/**
	 * Ids collected by getAllSubParagraphIds and checked by isSubParagraphOrMetaContent. Nothing
	 * clears it, so ids stay from one run to the next.
	 */
	private Set<String> subParagraphIdSet;

	public MarkdownHtmlPreviewAligner(XliffDocument xliffDocument, SegmentUrlProviderCallback urlProviderCallback) {
		_xliffDocument = xliffDocument;
		_urlProviderCallback = urlProviderCallback;
		// With a null document the iterator stays null, and insertHrefLinkTagToSegment returns at
		// once.
		if (_xliffDocument != null) {
			_paragraphIterator = _xliffDocument.getParagraphIterator();
		}
		_htmlPreviewAlignerCallback = new HtmlPreviewAlignerCallbackImpl();
		subParagraphIdSet = new LinkedHashSet<String>();
	}

	public void createHtmlPreview(File targetFile, File targetHtmlFile) throws Exception {
		XliffDocument doc = getXliffDocument();

		try {
			// Segment targets are rewritten first, so the link placeholders are already in them
			// when align runs.
			insertHrefLinkTagToSegment();
			
			align(doc, targetFile);

			saveHtmlPreview(targetFile, targetHtmlFile);
		} catch (HtmlPreviewAbortException ex) {
			throw ex;
		} catch (Exception ex) {
			String message = String.format(Messages.getString("MarkdownHtmlPreviewer.1"), ex.getMessage());

			throw new Exception(message);
		}
	}

	/**
	 * For an ordinary segment with a non-empty URL, the new target is a link placeholder, then the
	 * original content, then a second link placeholder with the same URL. The two placeholders get
	 * consecutive ids starting one past the segment's placeable count. Example: with two
	 * placeables, the ids are 3 and 4.
	 */
	private void insertHrefLinkTagToSegment() {

		if (_paragraphIterator == null) {
			return;
		}

		// collect the ids of all sub paragraphs
		getAllSubParagraphIds();
		
		while (_paragraphIterator.hasNext()) {
			XliffParagraph xliffParagraph = _paragraphIterator.next();

			// check paragraph
			// It should not add href link tag to sub paragraph or metadata
			if (isSubParagraphOrMetaContent(xliffParagraph)) {
				
				// Sub-paragraph and XML-ATTR segments still get a target rebuilt from their
				// current content (the target if it is non-empty, otherwise the source), but with
				// no placeholders.
				for (XliffSegment segment : xliffParagraph.getSegmentsIterator()) {
					XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
							TranslatableContentBuilder.TranslatableContentType.SEGMENT);
					
			        addAllTextHolderIntoContentBuilder(contentBuilder, segment);
					
		            segment.updateTarget(contentBuilder.getTranslatableContent());
				}
				
			} else { // continue process
				//
				// segment counter
				//
				MutableInt segmentCounter = getSegmentCounter();

				for (XliffSegment segment : xliffParagraph.getSegmentsIterator()) {

					// The ordinal is read before incrementSegmentCounter runs, so the first
					// counted segment in the document gets 0. The result is null for a hidden
					// segment unless hidden URLs are exported.
					String urlWithSegmentId = _htmlPreviewAlignerCallback.insertSegmentUrl(segment,
							segmentCounter.toInteger());

					XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
							TranslatableContentBuilder.TranslatableContentType.SEGMENT);

					// maxTagId is computed only when a URL exists. The same object feeds both
					// createHrefLinkTag calls, so the second call sees the value the first one
					// advanced.
					MutableInt maxTagId = null;
					if (StringUtils.isNotEmpty(urlWithSegmentId)) {
						maxTagId = getLargestTagIdFromTextHolder(segment);

						TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId, maxTagId);

						contentBuilder.addPlaceable(hrefLinkTag);
					}

					addAllTextHolderIntoContentBuilder(contentBuilder, segment);

					if (StringUtils.isNotEmpty(urlWithSegmentId)) {
						TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId, maxTagId);

						contentBuilder.addPlaceable(hrefLinkTag);
					}

					// Runs after both placeholders are built, so they use the ordinal that was
					// current for this segment.
					_htmlPreviewAlignerCallback.incrementSegmentCounter(segmentCounter, segment);
					
		            segment.updateTarget(contentBuilder.getTranslatableContent());
				}			
			}

			xliffParagraph.update();
		}
	}
	
	/**
	 * Finds XliffSub holders only directly inside top-level tags of each paragraph's content with
	 * subs, and records their paragraph ids. A fresh iterator is set afterwards so the caller's
	 * loop starts again from the first paragraph.
	 */
	private void getAllSubParagraphIds() {
		
		if (_paragraphIterator == null) {
			return;
		}
		
		while (_paragraphIterator.hasNext()) {
			XliffParagraph xliffParagraph = _paragraphIterator.next();

			XliffTranslatedParagraphContent2 content = xliffParagraph.getTranslatedParagraphContentWithSubs();
			
			for (TextHolder obj : content.getTextHolderIterator()) {
				
				if (obj instanceof TypedPlaceable) {
					TypedPlaceable tag = (TypedPlaceable) obj;
					
					for (TextHolder tagObj : tag.getTextHolderIterator()) {
						
						if (tagObj instanceof XliffSub) {
							XliffSub sub = (XliffSub) tagObj;
							String subParaId = sub.getParagraphId();
							subParagraphIdSet.add(subParaId);
						}
						
					}					
				}
			}
		}
		
		// renew paragraph Iterator
		_paragraphIterator = _xliffDocument.getParagraphIterator();
	}
	
	/**
	 * True when the paragraph is referenced as a sub, or when its extype equals XML-ATTR exactly.
	 * A null extype counts as ordinary.
	 */
	private boolean isSubParagraphOrMetaContent(XliffParagraph xliffParagraph) {
		String paraId = xliffParagraph.getId();
		if (subParagraphIdSet.contains(paraId)) {
			return true;
		}
				
		String exType = xliffParagraph.getExtype();
		if (exType != null && exType.equals(XML_ATTR)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Copies the segment's current content in order: typed placeables are added as placeables and
	 * every other holder is added as text.
	 */
	private void addAllTextHolderIntoContentBuilder(XliffTranslatableContentBuilder contentBuilder,
			XliffSegment segment) {
        final Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

        while (textHolderIterator.hasNext()) {
            final TextHolder textHolder = textHolderIterator.next();

            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable typedPlaceableHolder = (TypedPlaceable) textHolder;

                contentBuilder.addPlaceable(typedPlaceableHolder);
            } else {
            	contentBuilder.addText(textHolder.getText());
            }
        }		
	}

	/**
	 * Creates a standalone placeholder of type link whose id is maxTagId's current value, then
	 * increments maxTagId so the next call gets the following id. maxTagId must not be null.
	 */
	private TypedPlaceable createHrefLinkTag(String urlWithSegmentId, MutableInt maxTagId) {
		String tagContent = createTagContentWithUrlAndSegmentId(urlWithSegmentId);

		String type = "link";

		PlaceableTypeHolder placeableTypeHolder = PlaceableTypeHolder
				.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.PH, type));

		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent, placeableTypeHolder,
				String.valueOf(maxTagId.intValue()));

		maxTagId.increment();

		return tag;
	}

	/**
	 * Builds an empty anchor; for example, the URL u gives <a href="u"></a>.
	 */
	private String createTagContentWithUrlAndSegmentId(String urlWithSegmentId) {
		StringBuffer sb = new StringBuffer();

		sb.append("<a href=\"");

		sb.append(urlWithSegmentId).append("\"");

		sb.append("></a>");

		return sb.toString();
	}

	/**
	 * Counts placeables rather than reading their ids: the result is 1 plus the number of
	 * Placeable holders. For example, 0 placeables gives 1 and 2 placeables give 3.
	 */
	private MutableInt getLargestTagIdFromTextHolder(XliffSegment segment) {
		MutableInt maxTagId = new MutableInt(1);

		final Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

		while (textHolderIterator.hasNext()) {
			final TextHolder textHolder = textHolderIterator.next();

			if (textHolder instanceof Placeable) {
				maxTagId.increment();
			}
		}

		return maxTagId;
	}
	
    /**
     * Calls unsimplify on the segment first. It then iterates the target when that exists and is
     * non-empty, and otherwise the source.
     */
    public Iterator<TextHolder> getTextHolderIterator(final XliffSegment segment) {

        segment.unsimplify();

        final XliffTarget target = segment.getTarget();

        final XliffSource source = segment.getSource();

        final AbstractXliffContent.TextHolderIterator textHolderIterator = (target != null) && !target.isEmpty() ? target.getTextHolderIterator() : source.getTextHolderIterator();

        return (Iterator) textHolderIterator;
    }

	/*
	 * Saves the HTML preview file.
	 */
	@SuppressWarnings("deprecation")
	private void saveHtmlPreview(File targetFile, File targetHtmlFile) throws IOException {
		// Reads the merged target in its guessed encoding and renders it with the listed flexmark
		// extensions. The HTML is then written as UTF-8, replacing the file's previous content.
		String encoding = new CharsetPrinter().guessEncoding(targetFile);

		String content = FileUtils.readFileToString(targetFile, encoding);

		MutableDataSet options = new MutableDataSet();
		options.set(Parser.EXTENSIONS, Arrays.asList(new Extension[] { TablesExtension.create(), StrikethroughExtension.create(),
				AbbreviationExtension.create(), AnchorLinkExtension.create(), DefinitionExtension.create(),
				EmojiExtension.create(), TaskListExtension.create(), SuperscriptExtension.create() }));

		// for soft-breaks to be treated as hard break in HTML
		options.set(HtmlRenderer.SOFT_BREAK, "<br />\n");

		Parser parser = Parser.builder(options).build();
		HtmlRenderer renderer = HtmlRenderer.builder(options).build();

		Node document = parser.parse(content);

		String html = renderer.render(document);

		// Errors from close are swallowed by closeQuietly; errors from write still propagate.
		Writer writer = new FileWriterWithEncoding(targetHtmlFile, UTF_8);
		try {
			writer.write(html);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/*
	 * Reconstruct HTML preview file as follows.
	 * 
	 * 1. Appends opening and closing <div> tags to the HTML content.
	 * 
	 * 2. Adds class='markdown-body' to <div> tag, which is needed for Markdown CSS
	 * library.
	 * 
	 * 3. Adds HTML & CSS library links to the <head>.
	 * 
	 * 4. Markdown CSS library uses the class structure for styling - adds the
	 * appropriate class attribute values for tables, lists, etc.
	 */
	public void reconstructPreviewHtmlFile(File targetHtmlFile) {
		// An IOException is swallowed, so a failed read or write is not reported to the caller.
		try {
			// The added div is the first div in document order, so appendDivContainer finds this
			// one as the markdown-body element.
			String htmlBody = prependDivTag(FileUtils.readFileToString(targetHtmlFile, UTF_8));

			Document doc = Jsoup.parseBodyFragment(htmlBody);

			appendDivContainer(doc);

			addClassVals(doc);

			appendCSSLink(doc);

			FileUtils.writeStringToFile(targetHtmlFile, doc.outerHtml(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// do nothing
		}
	}

	private String prependDivTag(String htmlBody) {
		StringBuffer sb = new StringBuffer();

		sb.append("<").append(HTML_DIV).append(">");

		sb.append(htmlBody);

		sb.append("</").append(HTML_DIV).append(">");

		return sb.toString();
	}

	private void appendCSSLink(Document doc) {
		// Appends the charset, viewport and two stylesheet elements to head. Each call adds them
		// again.
		Element head = doc.head();

		head.append("<meta charset=\"utf-8\">");

		head.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, shrink-to-fit=no\">");

		head.append(
				"<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/github-markdown-css/4.0.0/github-markdown.min.css\"/>");

		head.append(
				"<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0/css/bootstrap.min.css\" integrity=\"sha384-Gn5384xqQ1aoWXA+058RXPxPg6fy4IWvTNh0E263XmFcJlSAwiGgFAW/dAiS6JXm\" crossorigin=\"anonymous\">");
	}

	// Wraps <div> tag with another <div> tag of class container
	private void appendDivContainer(Document doc) {
		// The outer div is tagged markdown-body, then a new container div takes its place and
		// adopts it. The replaceWith comes first because it needs the div to still have a parent.
		Element div = doc.select(HTML_DIV).first();

		div.attr(HTML_CLASS, HTML_MARKDOWN_BODY);

		Element container = doc.createElement("div");

		container.attr(HTML_CLASS, HTML_CONTAINER);

		div.replaceWith(container);

		container.appendChild(div);
	}

	private void addClassVals(Document doc) {
		// Replaces any existing class on every table with table, and on every ul with list-group,
		// to match the Bootstrap stylesheet linked in head.
		doc.select(HTML_TABLE).stream().forEach(elem -> {
			elem.attr(HTML_CLASS, "table");
		});

		doc.select(HTML_UL).stream().forEach(elem -> {
			elem.attr(HTML_CLASS, "list-group");
		});
	}

	public SegmentUrlProviderCallback getSegmentUrlProviderCallback() {
		return _urlProviderCallback;
	}

	/**
	 * The URL decision and the counter step use the same hidden/export test, so a skipped hidden
	 * segment never uses up an ordinal. A visible segment advances the counter even when the
	 * callback returns no URL.
	 */
	class HtmlPreviewAlignerCallbackImpl {

		String insertSegmentUrl(XliffSegment xliffSegment, int segmentOrdinalNumber) {
			// The info is filled before the hidden check, but it reaches the callback only for
			// visible segments or when hidden URLs are exported. existsInPreviewFile is always
			// true here.
			SegmentInfoImpl segmentInfo = new SegmentInfoImpl();

			segmentInfo.setSegment(xliffSegment);

			segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);

			segmentInfo.setExistsInPreviewFile(true);

			if (xliffSegment.isHidden() && !isExportHiddenSegmentUrls()) {
				return null;
			}

			return getSegmentUrlProviderCallback().provideUrl(segmentInfo);
		}

		void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
			if (!segment.isHidden() || isExportHiddenSegmentUrls()) {
				segmentCounter.increment();
			}
		}

	}

	public XliffDocument getXliffDocument() {
		return _xliffDocument;
	}

	public XliffDocument.XliffParagraphIterator getParagraphIterator() {
		return _paragraphIterator;
	}

	public MutableInt getSegmentCounter() {
		return _segmentCounter;
	}

	/**
	 * Read during insertHrefLinkTagToSegment, so it must be set before createHtmlPreview is
	 * called.
	 */
	public void setExportHiddenSegmentUrls(boolean exportHiddenSegmentUrls) {
		_exportHiddenSegmentUrls = exportHiddenSegmentUrls;
	}

	public boolean isExportHiddenSegmentUrls() {
		return _exportHiddenSegmentUrls;
	}

}
