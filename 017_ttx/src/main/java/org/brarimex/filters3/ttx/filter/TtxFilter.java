/*
 * Converts a TTX XML file into an XLIFF document. Each translation unit becomes a paragraph with
 * one segment, and all other markup is copied verbatim into a skeleton string. filter clears the
 * skeleton and calls convert, which parses the file, checks locales, creates the builder, strips
 * df wrappers and walks the Raw content. writeTtxTu copies each Tu's markup and, on reaching its
 * second child element, calls writeTtxTu2 to build the segments and write a placeholder carrying
 * the paragraph id. The skeleton, builder and both stacks are instance fields shared by these
 * calls, so conversions on one instance must not overlap.
 */
package org.brarimex.filters3.ttx.filter;

import java.io.File;
import java.util.List;
import java.util.Stack;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.ttx.common.TtxHeader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

public class TtxFilter {

	private static final String EOL = System.getProperty("line.separator");

	public static final String s_TOOL = "TDC TtxToTxlf";
	public static final String s_TOOLVERSION = "1.0";

	private static final int s_defaultParagraphsPerPage = 0;

	/**
	 * checkLocales rejects any file whose source language differs from this value, so callers
	 * converting non-US sources must set it first.
	 */
	private Locale sourceLocale = Locale.US; // default TTX locale
	/**
	 * When null, any TTX target language is accepted, and the file's own target language, if
	 * present, is given to the builder.
	 */
	private Locale targetLocale;

	private int paragraphsPerPage = s_defaultParagraphsPerPage;

	private XliffNotificationListener listener;

	private TtxHeader ttxHeader;

	private DefaultXliffBuilder builder; // NOSONAR

	/**
	 * Collects everything outside the translatable target text; it is emptied before conversion
	 * and again once handed to the builder.
	 */
	private StringBuffer skeleton = new StringBuffer();

	/**
	 * Each push in writeTtxTu2 is matched by a pop in the same call, so this stack and tagContent
	 * are empty between translation units.
	 */
	private Stack<TranslatableContentBuilder> segmentBuilderStack = new Stack<TranslatableContentBuilder>();

	private Stack<PlaceableContentBuilder> tagContent = new Stack<PlaceableContentBuilder>();

	private String documentDatatype = "ttx";

	public void setConfiguration(Configuration config) {
		// do nothing
	}

	/**
	 * convert must run first because it creates the builder used below. With no target file the
	 * output name appends ".txlf", e.g. "a.ttx" is saved as "a.ttx.txlf".
	 */
	public XliffDocument filter(String filename, File targetXliffFile) {
		skeleton.setLength(0);
		convert(filename);
		builder.addSkeleton(skeleton.toString());
		skeleton.setLength(0);
		builder.save(targetXliffFile != null ? targetXliffFile : new File(filename + ".txlf"));
		return builder.getXliffDocument();
	}

	private void addSkeleton(String text) {
		skeleton.append(text);
	}

	/**
	 * Every df element found by the document-wide XPath is replaced by its own children, so the
	 * wrapper disappears but its text and nested markup stay in place.
	 */
	private void removeDfElements(Element ttxRoot) {
		// remove any <df>...</df> elements:

		List<Element> dfs = (List) ttxRoot.selectNodes("//df");
		for (Element df : dfs) {
			removeElement(df);
		}
	}

	/**
	 * The index is read before detaching so the children land exactly where the element was; e.g.
	 * <a>x<df>y</df>z</a> becomes <a>x y z</a> as three adjacent nodes.
	 */
	private void removeElement(Element element) {
		Element parent = element.getParent();
		int index = parent.indexOf(element);
		element.detach();
		parent.content().addAll(index, element.content());
	}

	/**
	 * A ut with Style="external" is copied to the skeleton unchanged; a ut with any Style value
	 * other than "external" matches neither this test nor isTtxInternal and is rejected in
	 * convertContent.
	 */
	private boolean isTtxSkeleton(Element elem) {
		if (elem.getName().equals("ut") && "external".equals(elem.attributeValue("Style"))) {
			return true;
		}
		return false;
	}

	private boolean isTtxInternal(Element elem) {
		// not sure how to tell that the element is "internal"
		// (probably by absence of "Style" attribute):

		if (elem.getName().equals("ut") && elem.attribute("Style") == null) {
			return true;
		}
		return false;
	}

	private boolean isTtxTu(Element elem) {
		return elem.getName().equals("Tu");
	}

	/**
	 * Locales are checked before the builder exists, so a mismatch leaves no partial output. The
	 * builder's target is the configured locale if set, otherwise the file's own, otherwise none.
	 * The skeleton is rebuilt from the header, FrontMatter and a fresh Body/Raw wrapper; because
	 * dom4j's element() returns null for an absent child, the file needs FrontMatter and Body/Raw
	 * elements.
	 */
	private void convert(String filename) {
		// NOTE: We assume the converted XLIFF file
		// will have the same directory as the TTX file.
		Document document = XmlParser.parseXmlFile(filename);
		document.normalize();
		Element root = document.getRootElement();

		ttxHeader = new TtxHeader(root);
		String ttxSourceLanguage = ttxHeader.getSourceLanguage();
		String ttxTargetLanguage = ttxHeader.getTargetLanguage();
		Locale ttxSourceLocale = Locale.makeLocale(ttxSourceLanguage);
		Locale ttxTargetLocale = (ttxTargetLanguage != null) ? Locale.makeLocale(ttxTargetLanguage) : null;
		if (!checkLocales(ttxSourceLocale, ttxTargetLocale)) {
			throw new RuntimeException("This TTX file cannot be imported into the current project (locale mismatch)."); // NO-SONAR
		}

		builder = new DefaultXliffBuilder(ttxSourceLocale, filename, documentDatatype);
		builder.setParagraphsPerPage(getParagraphsPerPage());
		builder.setCanAddFormatting(false);
		if (targetLocale != null) {
			builder.setTargetLocale(targetLocale);
		} else if (ttxTargetLocale != null) {
			builder.setTargetLocale(ttxTargetLocale);
		}

		removeDfElements(root);

		// The check is document-wide, so a single Tuv anywhere is enough to proceed.
		List<Element> tuvs = (List) root.selectNodes("//Tuv");
		if (tuvs.size() == 0) {
			throw new RuntimeException("Cannot convert this TTX file because it has not been pre-translated in Trados TagEditor."); // NO-SONAR
		}

		// all ttx element are re-output as skeleton segments EXCEPT <Tu>:

		addSkeleton("<?xml version='1.0'?>" + EOL);
		addSkeleton(ttxHeader.getTtxXml());
		addSkeleton(root.element("FrontMatter").asXML());
		addSkeleton("<Body>");
		addSkeleton("<Raw>");
		List<Node> content = root.element("Body").element("Raw").content();
		convertContent(content);
		addSkeleton("</Raw>");
		addSkeleton("</Body>");
		addSkeleton("</TRADOStag>");
	}

	/**
	 * Text nodes are re-encoded because getText returns unescaped text that would otherwise break
	 * the skeleton XML. Any node that is neither element nor text, such as a comment, aborts the
	 * conversion.
	 */
	private void convertContent(List<Node> content) {
		// only <Tu> elements are really interesting for the conversion...

		for (Node node : content) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if (isTtxSkeleton(element)) {
					addSkeleton(element.asXML());
				} else if (isTtxInternal(element)) {
					addSkeleton(element.asXML());
				} else if (isTtxTu(element)) {
					writeTtxTu(element);
				} else {
					throw new RuntimeException("unexpected TTX element " + node.asXML()); // NO-SONAR
				}
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				addSkeleton(XmlUtils.encodeXmlEntities(node.getText()));
			} else {
				throw new RuntimeException("unexpected TTX element (2): " + node.asXML()); // NO-SONAR
			}
		}
	}

	/**
	 * The first child element (the source Tuv) is copied whole. Each later element keeps its start
	 * and end tags, but its content is replaced by the paragraph placeholder that writeTtxTu2
	 * writes.
	 */
	private void writeTtxTu(Element tu) {
		boolean haveSource = false; // sometimes we can't tell if it's
		// a <Tuv> or some other element.

		addSkeleton(XmlUtils.elementToString(tu));

		List<Node> content = tu.content();
		for (Node node : content) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				addSkeleton(XmlUtils.encodeXmlEntities(node.getText()));
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element tuv = (Element) node;

				if (!haveSource) {
					addSkeleton(tuv.asXML());
					haveSource = true;
				} else {
					addSkeleton(XmlUtils.elementToString(tuv));
					writeTtxTu2(tu);
					addSkeleton("</" + tuv.getName() + ">");
				}
			}
		}

		addSkeleton("</" + tu.getName() + ">");
	}

	/**
	 * Source text nodes become segment text, and each child element becomes one standalone
	 * placeable of type "unknown" holding that element's full XML. Placeables are numbered from 1.
	 * For example, "Click <ut>x</ut> now" yields text "Click ", placeable "1", then text " now".
	 * The first two Tuv elements of the Tu are always reread here, whichever child triggered the
	 * call.
	 */
	private void writeTtxTu2(Element tu) {

		// note: when this method is called, we are still in the middle
		// of the tu (we will call addSkeleton(</tu>) after this)

		List<Element> ttxTuvs = tu.elements("Tuv");
		Element ttxSourceTuv = ttxTuvs.get(0);
		Element ttxTargetTuv = (ttxTuvs.size() > 1 ? ttxTuvs.get(1) : null);
		int tagId = 1;

		segmentBuilderStack.push(new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT));
		List<Node> sourceContent = ttxSourceTuv.content();
		for (Node node : sourceContent) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				segmentBuilderStack.peek().addText(node.getText());
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element tag = (Element) node;
				tagContent.push(new XliffPlaceableContentBuilder());
				tagContent.peek().addText(tag.asXML());
				PlaceableContentBuilder.PlaceableContent content = tagContent.pop().getPlaceableContent();
				TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapXliffTagType("unknown"),
						String.valueOf(tagId++));
				segmentBuilderStack.peek().addPlaceable(placeable);
			}
		}
		TranslatableContentBuilder segmentBuilder = segmentBuilderStack.pop();
		XliffParagraph paragraph = XliffParagraph.createEmptyXliffParagraph();
		paragraph.updateSegmentation(new TranslatableContentBuilder.TranslatableContent[] { segmentBuilder.getTranslatableContent() });
		setParagraphTypes(paragraph, documentDatatype, "text");

		if (ttxTargetTuv != null) {
			// Numbering restarts so that the nth tag in the target gets the same id as the nth tag
			// in the source, pairing them by position.
			tagId = 1;
			segmentBuilderStack.push(new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT));
			List<Node> targetContent = ttxTargetTuv.content();
			for (Node node : targetContent) {
				if (node.getNodeType() == Node.TEXT_NODE) {
					segmentBuilderStack.peek().addText(node.getText());
				} else if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element tag = (Element) node;
					tagContent.push(new XliffPlaceableContentBuilder());
					tagContent.peek().addText(tag.asXML());
					PlaceableContentBuilder.PlaceableContent content = tagContent.pop().getPlaceableContent();
					TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content,
							mapXliffTagType("unknown"), String.valueOf(tagId++));
					segmentBuilderStack.peek().addPlaceable(placeable);
				}
			}

			// The paragraph was built from a single content item, so its first segment is the only
			// one.
			XliffSegment segment = paragraph.getSegmentsIterator().next();

			segmentBuilder = segmentBuilderStack.pop();

			segment.updateTarget(segmentBuilder.getTranslatableContent());

			// set the translation state based on MatchPercent:

			int score = getTuScore(tu);
			if (score >= 0) {
				segment.getTarget().updateScore(score);
			}
			if (score == 100) {
				segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
				segment.getTarget().updateState(XliffTargetStateEnum.TRANSLATED);
				segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.EXACT_MATCH);
			} else if (score > 75) {
				// FUZZY
				segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
				segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
				segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
			} else {
				// NO_MATCH
				segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
			}
			segment.setUnconfirmed(false);
		}

		// Without a target Tuv, the paragraph is added with source only and no score or state.
		builder.addParagraph(paragraph);

		// The paragraph id, framed by U+FFFC characters and braces, marks where this unit's target
		// sits in the skeleton.
		addSkeleton("\uFFFC{");
		addSkeleton(paragraph.getId());
		addSkeleton("}\uFFFC");
	}

	/**
	 * The value is trimmed before parsing, so " 85 " gives 85. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException, which ends the conversion.
	 */
	private int getTuScore(Element tu) {
		// the score is read from the "MatchPercent" attribute of the <Tu> element;
		// -1 if there is none
		String score = tu.attributeValue("MatchPercent");
		if (StringUtils.isNotBlank(score)) {
			return Integer.parseInt(score.trim());
		}
		return -1;
	}

	private final PlaceableTypeHolder mapXliffTagType(String type) {
		return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeType(type));
	}

	/**
	 * writeTtxTu2 passes documentDatatype and "text", which fail both tests, so neither setter
	 * runs for TTX paragraphs.
	 */
	private void setParagraphTypes(XliffParagraph paragraph, String datatype, String type) {
		if (StringUtils.isNotEmpty(datatype) && !documentDatatype.equals(datatype)) {
			paragraph.setDatatype(datatype);
		}
		if (StringUtils.isNotEmpty(type) && !type.equals("text")) {
			paragraph.setExtradata(DefaultPlaceableTypes.normalizeType(type));
		}
	}

	/**
	 * The target is compared only when one is configured; with no configured target, any file
	 * target, or none, is accepted.
	 */
	private boolean checkLocales(Locale ttxSourceLocale, Locale ttxTargetLocale) {
		// the TTX locales must match the configured ones:

		if (!sourceLocale.equals(ttxSourceLocale)) {
			return false;
		}
		if ((targetLocale != null) && !targetLocale.equals(ttxTargetLocale)) {
			return false;
		}
		return true;
	}

	/**
	 * @param sourceLocale the sourceLocale to set
	 */
	public void setSourceLocale(Locale sourceLocale) {
		this.sourceLocale = sourceLocale;
	}

	/**
	 * @param targetLocale the targetLocale to set
	 */
	public void setTargetLocale(Locale targetLocale) {
		this.targetLocale = targetLocale;
	}

	/**
	 * @return the listener
	 */
	public XliffNotificationListener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(XliffNotificationListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the paragraphsPerPage
	 */
	public int getParagraphsPerPage() {
		return paragraphsPerPage;
	}

	/**
	 * @param paragraphsPerPage the Paragraphs per Page setting
	 */
	public void setParagraphsPerPage(Integer paragraphsPerPage) {
		if (paragraphsPerPage == null) {
			this.paragraphsPerPage = s_defaultParagraphsPerPage;
		} else {
			this.paragraphsPerPage = paragraphsPerPage.intValue();
		}
	}
}
