/*
 * Aligns the paragraphs of an IDML document with the paragraphs of an XLIFF file loaded in the
 * constructor, then rebuilds each XLIFF target from the IDML text and tags. After write, the XLIFF
 * is saved to the target file. processParagraph pulls XLIFF paragraphs in order from one shared
 * iterator and passes each with its IDML runs to alignParaFromDTP. That method matches each IDML
 * run to the next XLIFF text holder, and IterationHelper steps through every segment's
 * before-whitespace, target and after-whitespace. Mismatches between text and placeables throw a
 * RuntimeException. Metadata and custom bullets are merged; bookmarks, index topics,
 * cross-reference formats, alt text and text variables are ignored.
 */
package org.brarimex.filters3.idml.v3;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
	Aligns the paragraphs of a DTP'd IDML document with the paragraphs of an
	existing XLIFF document, writing the IDML content into the XLIFF targets.
	Paragraphs are matched in order; text and tags must correspond one to one,
	otherwise the alignment fails with an exception.
*/
public class IDMLDTPAlignmentHandler extends IDMLFilter {

	/**
	 * XLIFF document whose paragraph targets are rewritten; processFile saves it and then disposes
	 * it.
	 */
	private XliffDocument txlf;

	private Configuration _config = new BaseConfiguration();

	/**
	 * Shared across all processParagraph calls, so XLIFF paragraphs are consumed in document order
	 * over the whole IDML file.
	 */
	private XliffDocument.XliffParagraphIterator _paraIt;

	public IDMLDTPAlignmentHandler(String txlfFile) {
		txlf = new XliffDocument(new File(txlfFile));
		// The target locale becomes the filter's source locale because the IDML text read here
		// goes into the targets; if the XLIFF has no target locale, its source locale is used
		// instead.
		Locale targetLocale = txlf.getTargetLocale();
		if (targetLocale == null)
			targetLocale = txlf.getSourceLocale();
		super.setSourceLocale(targetLocale);
		super.setConfiguration(txlf.getConfiguration(new IDMLXliffConfigurationConverter()));
		_paraIt = txlf.getParagraphIterator();
	}

	/**
	 * Sets only the local field; it does not change the superclass configuration, which the
	 * constructor set from the XLIFF.
	 */
	public void setConfiguration(Configuration config) {
		_config = config;
	}

	@Override
	public void processFile() {
		try {
			// dispose runs in the finally block, so it happens even when write or save throws.
			super.write();
			txlf.save(new File(super.getTargetFile()));
		} finally {
			txlf.dispose();
		}
	}

	@Override
	protected void processParagraph(Element para, List<List<IDMLTag>> brokenTranslatableList) {
		// Only odd indexes are visited; for a list of size 5, that means entries 1 and 3.
		int max = brokenTranslatableList.size();
		for (int i = 1; i < max; i += 2) {
			List<IDMLTag> paraList = brokenTranslatableList.get(i);
			if (isExtractableTranslatable(paraList)) {
				// Having more extractable IDML paragraphs than XLIFF paragraphs throws here;
				// leftover XLIFF paragraphs are not checked in this method.
				if (_paraIt.hasNext() == false)
					throw new RuntimeException("DTP alignment failed: encountered additional paragraph in DTP'd document.");
				XliffParagraph xliffPara = _paraIt.next();
				// The debug line on standard error shows the source of the XLIFF paragraph's first
				// segment.
				System.err.println("Aligning " + paraList + "\nwith " + xliffPara.getSegmentsIterator().next().getSource().getXliffContent() + "\n");
				alignParaFromDTP(xliffPara, paraList);
			}
		}
	}

	@Override
	protected void processMetadata(Element item, String text) {
		super.mergeMetadata(item, text);
	}

	@Override
	protected void processBookmark(Element bookmark, String name) {
	}

	@Override
	protected void processIndexTopic(Element topic, String name) {
	}

	@Override
	protected void processCrossReferenceFormat(Element format) {
	}

	@Override
	protected void processCustomAltText(Element exportOption, String text) {
	}

	@Override
	protected void processTextVariable(Element textVariable, String text) {
	}

	@Override
	protected void processCustomBullet(Attribute customBullet, String text) {
		super.mergeCustomBullet(customBullet, text);
	}

	private void alignParaFromDTP(XliffParagraph xliffPara, List<IDMLTag> idmlTags) {
		IterationHelper helper = new IterationHelper(xliffPara);
		// The first content is the first segment's before-whitespace if it has one, otherwise the
		// segment's target.
		AbstractXliffContent xliffContent = helper.getNextContent();
		AbstractXliffContent.TextHolderIterator it = xliffContent.getTextHolderIterator();
		TextHolder nextXliff;
		IDMLTag nextIDML;
		int max = idmlTags.size();
		for (int i = 0; i < max; i++) {
			nextIDML = idmlTags.get(i);
			nextXliff = null;
			if (nextIDML.isText()) {
				List<Node> textNodes = nextIDML.getTextNodes();
				Node textNode;
				int maxj = textNodes.size();
				// Each IDML text node uses up exactly one non-fake XLIFF holder. A plain text node
				// must meet a non-placeable holder, and any other node kind must meet a placeable,
				// whose content is replaced by the node's XML.
				for (int j = 0; j < maxj; j++) {
					textNode = textNodes.get(j);
					// When the current content runs out of holders, the helper moves to the next
					// whitespace, target or segment, and throws once the paragraph has no segments
					// left.
					while ((nextXliff = getNextXliff(it, helper.getBuilder())) == null)
						it = helper.getNextContent().getTextHolderIterator();
					if (textNode.getNodeType() == Node.TEXT_NODE) {
						if (nextXliff instanceof TypedPlaceable)
							throw new RuntimeException("DTP: PI was deleted from IDML.");
						// The XLIFF holder's own text is dropped; the IDML text is written in its
						// place.
						helper.getBuilder().addText(textNode.getText());
					} else {
						if (nextXliff instanceof TypedPlaceable == false)
							throw new RuntimeException("DTP: PI was added to IDML.");
						TypedPlaceable xliffTag = (TypedPlaceable)nextXliff;
						xliffTag.editPlaceableContent(textNode.asXML());
						helper.getBuilder().addPlaceable(xliffTag);
					}
				}
			} else if (nextIDML.isTag()) {
				while ((nextXliff = getNextXliff(it, helper.getBuilder())) == null)
					it = helper.getNextContent().getTextHolderIterator();
				if (nextXliff instanceof TypedPlaceable) {
					TypedPlaceable xliffTag = (TypedPlaceable)nextXliff;
					String text;
					// For a standalone tag with block id 7, the content becomes <object id="7"/>;
					// with a block id of zero or less, it becomes the element's XML.
					if (nextIDML.getTagType() == IDMLTag.STANDALONE_TAG) {
						if (nextIDML.getBlockId() > 0)
							text = "<object id=\"" + nextIDML.getBlockId() + "\"/>";
						else
							text = nextIDML.getTag().asXML();
						// Br tags are checked against a line-break placeable, which is added as it
						// is.
						if (nextIDML.getTag().getName().equals("Br") == true) {
							if (xliffTag.getType().getType().equals(BreakPlaceableType.LINE_BREAK.type())) {
								helper.getBuilder().addPlaceable(xliffTag);
							} else
								throw new RuntimeException("DTP: unexpected <Br/> in IDML.");
						} else {
							xliffTag.editPlaceableContent(text);
							helper.getBuilder().addPlaceable(xliffTag);
						}
					} else if (nextIDML.getTagType() == IDMLTag.OPEN_TAG) {
						// An opening IDML tag must meet an OPEN placeable whose type is "x-" plus
						// the element name; for example, element CharacterStyleRange needs type
						// x-CharacterStyleRange.
						if (PlaceableClosingType.OPEN.equals(xliffTag.getClosingType()) && xliffTag.getType().getType().equals("x-" + nextIDML.getTag().getName())) {

						} else
							throw new RuntimeException("DTP: unexpected opening formatting in IDML.");
						text = createAttributeTag(nextIDML.getTag());
						xliffTag.editPlaceableContent(text);
						helper.getBuilder().addPlaceable(xliffTag);
					} else if (nextIDML.getTagType() == IDMLTag.CLOSE_TAG) {
						if (PlaceableClosingType.CLOSE.equals(xliffTag.getClosingType()) && xliffTag.getType().getType().equals("x-" + nextIDML.getTag().getName())) {

						} else
							throw new RuntimeException("DTP: unexpected closing formatting in IDML.");
						// The closing content is rebuilt as a bare end tag, such as
						// </CharacterStyleRange>.
						text = "</" + nextIDML.getTag().getName() + '>';
						xliffTag.editPlaceableContent(text);
						helper.getBuilder().addPlaceable(xliffTag);
					}
				} else
					throw new RuntimeException("DTP: unexpected tag in IDML.");
			}
		}
		// Copies the fake placeables left after the last IDML run.
		getNextXliff(it, helper.getBuilder());
		// Writes the last builder into its content and updates the current segment and the
		// paragraph.
		helper.finish();
	}

	/**
	 * Fake placeables are copied straight into the builder and skipped, so they never take part in
	 * matching. Returns null once the content's holders are used up.
	 */
	private TextHolder getNextXliff(AbstractXliffContent.TextHolderIterator it, XliffTranslatableContentBuilder builder) {
		while (it.hasNext() == true) {
			TextHolder nextXliff = it.next();
			if (nextXliff instanceof TypedPlaceable && ((TypedPlaceable)nextXliff).isFake() == true)
				builder.addPlaceable((TypedPlaceable)nextXliff);
			else
				return nextXliff;
		}
		return null;
	}

	private boolean isEndOfParagraphTag(TypedPlaceable tag) {
		return "x-paragraph".equals(tag.getType().getType());
	}

	/**
	 * Walks one XLIFF paragraph's segments as a sequence of contents, with one content and one
	 * builder open at a time. In state 0 it enters the next segment's before-whitespace (or its
	 * target if there is none), in state 1 the target, and in state 2 the after-whitespace.
	 */
	private static class IterationHelper {

		XliffParagraph para;

		XliffParagraph.XliffSegmentIterator segmentIt;

		XliffSegment seg;

		AbstractXliffContent lastContent;

		XliffTranslatableContentBuilder builder;

		int state;

		public IterationHelper(XliffParagraph xliffPara) {
			para = xliffPara;
			segmentIt = para.getSegmentsIterator();
			state = 0;
		}

		public AbstractXliffContent getNextContent() {
			// Flushes the builder into the previous content before moving on, so each content is
			// replaced by what was built for it.
			if (lastContent != null) {
				lastContent.update(builder.getTranslatableContent());
				lastContent = null;
				builder = null;
			}
			XliffWhitespace temp;
			switch (state) {
			case 0:
				//before whitespace
				if (segmentIt.hasNext() == false)
					throw new RuntimeException("DTP: out of segments.");
				// The finished segment is updated before the iterator moves on to the next one.
				if (seg != null)
					seg.update();
				seg = segmentIt.next();
				temp = seg.getBeforeWhitespace();
				if (temp != null) {
					lastContent = (AbstractXliffContent)temp;
					builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.WHITESPACE);
					state = 1;
				} else {
					lastContent = seg.getTarget();
					builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
					// A segment with no target gets a copy of its source, so the holders to match
					// follow the source structure.
					if (lastContent == null) {
						seg.updateTarget(IterationHelper.cloneContent(seg.getSource()));
						lastContent = seg.getTarget();
					}
					state = 2;
				}
				break;
			case 1:
				//actual content
				lastContent = seg.getTarget();
				builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
				if (lastContent == null) {
					seg.updateTarget(IterationHelper.cloneContent(seg.getSource()));
					lastContent = seg.getTarget();
				}
				state = 2;
				break;
			case 2:
				//after whitespace
				temp = seg.getAfterWhitespace();
				if (temp != null) {
					lastContent = (AbstractXliffContent)temp;
					builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.WHITESPACE);
					state = 0;
				} else {
					//done.
					state = 0;
					// With no after-whitespace, the method recurses in state 0 to the next
					// segment; lastContent is already null here, so nothing is flushed twice.
					return getNextContent();
				}
				break;
			}
			return lastContent;
		}

		public void finish() {
			if (lastContent != null) {
				lastContent.update(builder.getTranslatableContent());
			}
			seg.update();
			para.update();
		}

		public XliffTranslatableContentBuilder getBuilder() {
			return builder;
		}

		/**
		 * Rebuilds the content holder by holder, keeping isolated placeables isolated and copying
		 * text by its string.
		 */
		public static TranslatableContentBuilder.TranslatableContent cloneContent(XliffContent content) {
			XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
			for (TextHolder obj : content.getTextHolderIterator()) {
				if (obj instanceof TypedPlaceable) {
					TypedPlaceable tag = (TypedPlaceable)obj;
					if (tag.isIsolated() == true)
						builder.addIsolatedPlaceable(tag);
					else
						builder.addPlaceable(tag);
				} else
					builder.addText(obj.getText());
			}
			return builder.getTranslatableContent();
		}

	}

}
