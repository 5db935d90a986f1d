package org.brarimex.filters3.idml.v3;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public abstract class IDMLFilter extends SystemConfigurable implements Configurable {

	private boolean debug = false;
	
	private boolean debugFontMapping = false;
	
	// Baseline font replacement data
	private String fontMapFilename = null;
	private boolean isProcessFontmapping = false;
	private int sourceLocaleWritingScript = -1;
	
	private int targetLocaleWritingScript = -1;
	private String targetLocaleDefaultFontFamilyName = null;
	// Default FontFamily element of the target locale, taken from the font map
	private Element targetLocaleDefaultFontFamilyElement = null;
	private Document fontsDocument = null;
	
	private List<String> indexStories;
	private boolean isIndexStory;
	
	// Collect TOC stories
	private void collectTOCStories(Document storyDoc, List<String> tocStoryList) {
		Element story = storyDoc.getRootElement().element("Story");

		String tocStyle = story.attributeValue("AppliedTOCStyle");
		// "n" is the value for no TOC style. Stories with any other value that are not user text
		// are recorded by their Self id.
		if (!"n".equals(tocStyle)) {
			String userText = story.attributeValue("UserText");
			// A missing UserText attribute counts the same as "false".
			if (userText == null || "false".equals(userText)) {
				tocStoryList.add(story.attributeValue("Self"));
			}
		}
	}
	
	private void collectIndexStories(Document designMapDoc) {
		List<Element>indexes = designMapDoc.selectNodes("/" + "Document" + "/Properties/InstanceList/IndexInstanceType[@Name='$ID/Index']");
		// The list is rebuilt on every call, so it holds only the index stories of the most recent
		// design map. isIndexStory needs this to have run first; otherwise indexStories is null.
		indexStories = new ArrayList<String>();
		int max = indexes.size();
		for (int i = 0; i < max; i++) {
			Element index = indexes.get(i);
			
			indexStories.add(index.attributeValue("Story"));
		}
	}
	
	private boolean isIndexStory(String story) {
		return indexStories.contains(story);
	}
	
	private void replaceStylesAppliedFont(Document xmlDoc) {
		String styleSelf = null;

		List<Element>appliedFontList = xmlDoc.selectNodes("//" + "AppliedFont");
		int max = appliedFontList.size();
		for (int i = 0; i < max; i++) {
			Element element = appliedFontList.get(i);
			String appliedFont = element.getTextTrim();

			Element styleElement = getStyleElement(element);
			if (styleElement != null) {
				styleSelf = styleElement.attributeValue("Self");
			}

			// A font is only replaced when a target default family name exists. A blank name
			// leaves every AppliedFont unchanged.
			if (isFontReplaceable(appliedFont, styleSelf) && StringUtils.isNotBlank(targetLocaleDefaultFontFamilyName)) {
				if (debugFontMapping) {
					System.err.println("Font " + appliedFont + " in style " + styleSelf + " is updated to " + targetLocaleDefaultFontFamilyName + ".");
				}
				element.setText(targetLocaleDefaultFontFamilyName);
			} else {
				if (debugFontMapping) {
					System.err.println("Font " + appliedFont + " in style " + styleSelf + " is not updated.");
				}
			}
		}
	}

	// Decides whether fonts must be mapped, i.e. whether source and target locales use different writing scripts.
	// The numbers are the writing script ids used by the WritingScript attribute of the fonts.
	private boolean isProcessFontmapping(Locale srcLocale, Locale trgLocale) {
		// get source locale category
		if (srcLocale.isJapanese())
			sourceLocaleWritingScript = 1;
		else if (srcLocale.isChineseTraditional())
			sourceLocaleWritingScript = 25;
		else if (srcLocale.isChinese() || srcLocale.isChineseSimplified())
			sourceLocaleWritingScript = 2;
		else if (srcLocale.isKorean())
			sourceLocaleWritingScript = 3;
		else if (srcLocale.isArabic())
			sourceLocaleWritingScript = 4;
		else if (srcLocale.isHebrew())
			sourceLocaleWritingScript = 5;
		else if (srcLocale.isGreek())
			sourceLocaleWritingScript = 6;
		else if (srcLocale.isRussian()
				|| srcLocale.getLanguage().equals("be")		// Byelorussian
				|| srcLocale.getLanguage().equals("uk")		// Ukrainian
				|| srcLocale.getLanguage().equals("kk")		// Kazakh
				|| srcLocale.getLanguage().equals("tk")		// Turkmen
				|| srcLocale.getLanguage().equals("bg")		// Bulgarian
				|| srcLocale.getLanguage().equals("ky")		// Kyrgyz
		)
			sourceLocaleWritingScript = 7;
		else if (srcLocale.isHindi()
			|| srcLocale.getLanguage().equals("ne")
			|| srcLocale.getLanguage().equals("mr")
		)
			sourceLocaleWritingScript = 9;
		else if (srcLocale.getLanguage().equals("pa"))
			sourceLocaleWritingScript = 10;
		else if (srcLocale.getLanguage().equals("gu"))
			sourceLocaleWritingScript = 11;
		else if (srcLocale.getLanguage().equals("or"))
			sourceLocaleWritingScript = 12;
		else if (srcLocale.getLanguage().equals("bn"))
			sourceLocaleWritingScript = 13;
		else if (srcLocale.getLanguage().equals("ta"))
			sourceLocaleWritingScript = 14;
		else if (srcLocale.getLanguage().equals("te"))
			sourceLocaleWritingScript = 15;
		else if (srcLocale.getLanguage().equals("kn"))
			sourceLocaleWritingScript = 16;
		else if (srcLocale.getLanguage().equals("ml"))
			sourceLocaleWritingScript = 17;
		else if (srcLocale.getLanguage().equals("si"))
			sourceLocaleWritingScript = 18;
		else if (srcLocale.getLanguage().equals("my"))
			sourceLocaleWritingScript = 19;
		else if (srcLocale.getLanguage().equals("km"))
			sourceLocaleWritingScript = 20;
		else if (srcLocale.isThai())
			sourceLocaleWritingScript = 21;
		else if (srcLocale.getLanguage().equals("lo"))
			sourceLocaleWritingScript = 22;
		else if (srcLocale.getLanguage().equals("ka"))
			sourceLocaleWritingScript = 23;
		else if (srcLocale.getLanguage().equals("hy"))
			sourceLocaleWritingScript = 24;
		else if (srcLocale.getLanguage().equals("bo"))
			sourceLocaleWritingScript = 26;
		else if (srcLocale.getLanguage().equals("mn"))
			sourceLocaleWritingScript = 27;
		else if (srcLocale.getLanguage().equals("am"))
			sourceLocaleWritingScript = 28;
		else if (srcLocale.getLanguage().equals("po")
			|| srcLocale.getLanguage().equals("cs")
			|| srcLocale.getLanguage().equals("sk")
			|| srcLocale.getLanguage().equals("sl")
			|| srcLocale.getLanguage().equals("hu")
			|| srcLocale.getLanguage().equals("ro")
		)
			sourceLocaleWritingScript = 29;
		else if (srcLocale.getLanguage().equals("vi"))
			sourceLocaleWritingScript = 30;
		else if (srcLocale.getLanguage().equals("fa")
			|| srcLocale.getLanguage().equals("ps")
			|| srcLocale.getLanguage().equals("ur")
		)
			sourceLocaleWritingScript = 31;
		else if (srcLocale.isWesternLocale())
			sourceLocaleWritingScript = 0;
		
		// get target locale category
		if (trgLocale.isJapanese())
			targetLocaleWritingScript = 1;
		else if (trgLocale.isChineseTraditional())
			targetLocaleWritingScript = 25;
		else if (trgLocale.isChinese() ||
				trgLocale.isChineseSimplified())
			targetLocaleWritingScript = 2;
		else if (trgLocale.isKorean())
			targetLocaleWritingScript = 3;
		else if (trgLocale.isArabic())
			targetLocaleWritingScript = 4;
		else if (trgLocale.isHebrew())
			targetLocaleWritingScript = 5;
		else if (trgLocale.isGreek())
			targetLocaleWritingScript = 6;
		else if (trgLocale.isRussian()
				|| trgLocale.getLanguage().equals("be")		// Byelorussian
				|| trgLocale.getLanguage().equals("uk")		// Ukrainian
				|| trgLocale.getLanguage().equals("kk")		// Kazakh
				|| trgLocale.getLanguage().equals("tk")		// Turkmen
				|| trgLocale.getLanguage().equals("bg")		// Bulgarian
				|| trgLocale.getLanguage().equals("ky")		// Kyrgyz
		)
			targetLocaleWritingScript = 7;
		else if (trgLocale.isHindi()
			|| trgLocale.getLanguage().equals("ne")
			|| trgLocale.getLanguage().equals("mr")
		)
			targetLocaleWritingScript = 9;
		else if (trgLocale.getLanguage().equals("pa"))
			targetLocaleWritingScript = 10;
		else if (trgLocale.getLanguage().equals("gu"))
			targetLocaleWritingScript = 11;
		else if (trgLocale.getLanguage().equals("or"))
			targetLocaleWritingScript = 12;
		else if (trgLocale.getLanguage().equals("bn"))
			targetLocaleWritingScript = 13;
		else if (trgLocale.getLanguage().equals("ta"))
			targetLocaleWritingScript = 14;
		else if (trgLocale.getLanguage().equals("te"))
			targetLocaleWritingScript = 15;
		else if (trgLocale.getLanguage().equals("kn"))
			targetLocaleWritingScript = 16;
		else if (trgLocale.getLanguage().equals("ml"))
			targetLocaleWritingScript = 17;
		else if (trgLocale.getLanguage().equals("si"))
			targetLocaleWritingScript = 18;
		else if (trgLocale.getLanguage().equals("my"))
			targetLocaleWritingScript = 19;
		else if (trgLocale.getLanguage().equals("km"))
			targetLocaleWritingScript = 20;
		else if (trgLocale.isThai())
			targetLocaleWritingScript = 21;
		else if (trgLocale.getLanguage().equals("lo"))
			targetLocaleWritingScript = 22;
		else if (trgLocale.getLanguage().equals("ka"))
			targetLocaleWritingScript = 23;
		else if (trgLocale.getLanguage().equals("hy"))
			targetLocaleWritingScript = 24;
		else if (trgLocale.getLanguage().equals("bo"))
			targetLocaleWritingScript = 26;
		else if (trgLocale.getLanguage().equals("mn"))
			targetLocaleWritingScript = 27;
		else if (trgLocale.getLanguage().equals("am"))
			targetLocaleWritingScript = 28;
		else if (trgLocale.getLanguage().equals("po")
			|| trgLocale.getLanguage().equals("cs")
			|| trgLocale.getLanguage().equals("sk")
			|| trgLocale.getLanguage().equals("sl")
			|| trgLocale.getLanguage().equals("hu")
			|| trgLocale.getLanguage().equals("ro")
		)
			targetLocaleWritingScript = 29;
		else if (trgLocale.getLanguage().equals("vi"))
			targetLocaleWritingScript = 30;
		else if (trgLocale.getLanguage().equals("fa")
			|| trgLocale.getLanguage().equals("ps")
			|| trgLocale.getLanguage().equals("ur")
		)
			targetLocaleWritingScript = 31;
		else if (trgLocale.isWesternLocale())
			targetLocaleWritingScript = 0;
		
		// Compare the source and target Writing Systems
		if (targetLocaleWritingScript != -1 && sourceLocaleWritingScript == targetLocaleWritingScript) {
			if (debug || debugFontMapping) {
				System.err.println("Font mapping between " + srcLocale + " (" + sourceLocaleWritingScript + ") and " + trgLocale + " (" + targetLocaleWritingScript + ") is not needed.");
			}
			return false;
		} else {
			if (debug || debugFontMapping) {
				System.err.println("Font mapping between " + srcLocale + " (" + sourceLocaleWritingScript + ") and " + trgLocale + " (" + targetLocaleWritingScript + ") is needed.");
			}
			return true;
		}
	}
	
	// Retrieve the default FontFamily element and name of the target locale from the font map
	private void populateTargetLocaleDefaultFontFamily(Locale targetLocale) {
		// This is reset so that a later call without a matching group cannot keep the previous
		// target's font name. The element field is not reset, so it can still hold the last one
		// found.
		targetLocaleDefaultFontFamilyName = null;
		String languageGroup = "UNKNOWN";

		// get target locale category
		if (targetLocale.isJapanese())
			languageGroup = "JAPANESE";
		else if (targetLocale.isChineseTraditional())
			languageGroup = "TRADITIONALCHINESE";
		else if (targetLocale.isChinese() || targetLocale.isChineseSimplified())
			languageGroup = "SIMPLIFIEDCHINESE";
		else if (targetLocale.isKorean())
			languageGroup = "KOREAN";
		else if (targetLocale.isArabic())
			languageGroup = "ARABIC";
		else if (targetLocale.isHebrew())
			languageGroup = "HEBREW";
		else if (targetLocale.isGreek())
			languageGroup = "GREEK";
		else if (targetLocale.isRussian()
				|| targetLocale.getLanguage().equals("be")		// Byelorussian
				|| targetLocale.getLanguage().equals("uk")		// Ukrainian
				|| targetLocale.getLanguage().equals("kk")		// Kazakh
				|| targetLocale.getLanguage().equals("tk")		// Turkmen
				|| targetLocale.getLanguage().equals("bg")		// Bulgarian
				|| targetLocale.getLanguage().equals("ky")		// Kyrgyz
		)
			languageGroup = "RUSSIAN";
		else if (targetLocale.isHindi()
			|| targetLocale.getLanguage().equals("ne")
			|| targetLocale.getLanguage().equals("mr") )
			languageGroup = "HINDI";
		else  if (targetLocale.getLanguage().equals("pa"))
			languageGroup = "PUNJABI";
		else  if (targetLocale.getLanguage().equals("gu"))
			languageGroup = "GUJARATI";
		else  if (targetLocale.getLanguage().equals("or"))
			languageGroup = "ODIA";
		else  if (targetLocale.getLanguage().equals("bn"))
			languageGroup = "BENGALI";
		else  if (targetLocale.getLanguage().equals("ta"))
			languageGroup = "TAMIL";
		else  if (targetLocale.getLanguage().equals("te"))
			languageGroup = "TELUGU";
		else  if (targetLocale.getLanguage().equals("kn"))
			languageGroup = "KANNADA";
		else  if (targetLocale.getLanguage().equals("ml"))
			languageGroup = "MALAYALAM";
		else  if (targetLocale.getLanguage().equals("si"))
			languageGroup = "SINHALA";
		else  if (targetLocale.getLanguage().equals("my"))
			languageGroup = "BURMESE";
		else  if (targetLocale.getLanguage().equals("km"))
			languageGroup = "KHMER";
		else  if (targetLocale.isThai())
			languageGroup = "THAI";
		else  if (targetLocale.getLanguage().equals("lo"))
			languageGroup = "LAO";
		else  if (targetLocale.getLanguage().equals("ka"))
			languageGroup = "GEORGIAN";
		else  if (targetLocale.getLanguage().equals("hy"))
			languageGroup = "ARMENIAN";
		else  if (targetLocale.getLanguage().equals("bo"))
			languageGroup = "TIBETAN";
		else  if (targetLocale.getLanguage().equals("mn"))
			languageGroup = "MONGOLIAN";
		else  if (targetLocale.getLanguage().equals("am"))
			languageGroup = "AMHARIC";
		else  if (targetLocale.getLanguage().equals("po")
			|| targetLocale.getLanguage().equals("cs")
			|| targetLocale.getLanguage().equals("sk")
			|| targetLocale.getLanguage().equals("sl")
			|| targetLocale.getLanguage().equals("hu")
			|| targetLocale.getLanguage().equals("ro")
		)
			languageGroup = "EASTEUROPEAN";
		else  if (targetLocale.isVietnamese())
			languageGroup = "VIETNAMESE";
		else  if (targetLocale.isFarsi()
			|| targetLocale.isUrdu()
			|| targetLocale.isPashto()
		)
			languageGroup = "PERSIAN";
		else  if (targetLocale.isWesternLocale())
			languageGroup = "WESTERN";

		InputStream in = null;
		try {
			SAXReader saxReader = new SAXReader();
			// A configured font map file takes precedence over the bundled fontmapping.xml
			if (StringUtils.isNotBlank(fontMapFilename)) {
				in = new FileInputStream(fontMapFilename);
			} else {
				in = this.getClass().getResourceAsStream("/properties/idml/fontmapping.xml");
			}
			Document fontmapDoc = saxReader.read(in);
			List<Element> familyList = fontmapDoc.selectNodes("//FontFamily");
			int max = familyList.size();
			for (int i = 0; i < max; i++) {
				Element element = familyList.get(i);
				String fontGroup = element.attributeValue("locale");
				// A target locale that matches no group keeps "UNKNOWN", so it only matches a font
				// map entry with locale="UNKNOWN". Otherwise the name stays null and no font gets
				// replaced.
				if (languageGroup.equals(fontGroup)) {
					Attribute nameAttr = element.attribute("Name");
					if (nameAttr != null) {
						targetLocaleDefaultFontFamilyName = nameAttr.getText();
						// Detach the target font element, drop its locale attribute and hold a reference
						element.detach();
						// The reference kept here is inserted once by updateFontsTargetFontFamily.
						// Adding the same element to a second document without detaching it again
						// would fail.
						element.addAttribute("locale", null);
						targetLocaleDefaultFontFamilyElement = element;
						// Only the first FontFamily whose locale matches and that has a Name is
						// used. Later matches for the same group are ignored.
						break;
					}
				}
			}

			// These two calls read from the same parsed map after the target family has been
			// detached from it.
			populateSymbolFonts(fontmapDoc);
			populateUnmappableStyles(fontmapDoc);
		} catch (DocumentException ex) {
			throw new RuntimeException(ex);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		} finally {
			// This runs on both success and failure. The input stream can still be null if opening
			// it threw.
			IOUtils.closeQuietly(in);
		}
	}

	// Add the target FontFamily element from the font map to the fonts document
	@SuppressWarnings("unchecked")
	private void updateFontsTargetFontFamily(Document fontsDocument) {
		Element root = fontsDocument.getRootElement();

		Element lastFontFamily = null;
		List<Element> fontList = root.selectNodes("//FontFamily");
		int max = fontList.size();

		// look for the target font family among the existing families, remembering the last one
		for (int i = 0; i < max; i++) {
			Element element = fontList.get(i);
			lastFontFamily = element;
			String fontName = element.attributeValue("Name");
			// A family already named after the target default means it was added on an earlier
			// pass or was already present. Inserting it again would duplicate it.
			if (StringUtils.isNotBlank(fontName)
					&& fontName.equals(targetLocaleDefaultFontFamilyName)) {
				// If the targetLocaleDefaultFontFamilyName already exists, then do nothing
				return;
			}
		}

		// This is null when no font map entry matched the target group. In that case the fonts
		// document is left unchanged.
		if (targetLocaleDefaultFontFamilyElement != null) {
			if (debug || debugFontMapping)
				System.err.println("Adding new target font '" + targetLocaleDefaultFontFamilyElement.attributeValue("Name") + "'.");
			// append the default fontFamily to the existing list of families
			if (lastFontFamily == null) {
				root.add(targetLocaleDefaultFontFamilyElement);
			} else {
				int index = root.indexOf(lastFontFamily);
				// Both inserts use index + 1, so the text node added second lands before the
				// FontFamily added first. The result is lastFontFamily, then a newline and tab,
				// then the new family. Swapping the two add calls would put the whitespace after
				// the new element.
				root.content().add(index + 1, targetLocaleDefaultFontFamilyElement);
				root.content().add(index + 1, DocumentHelper.createText("\n\t"));
			}
		} else {
			if (debug || debugFontMapping)
				System.err.println("Not adding target font family because it already exists.");
		}
	}
	
	/**
	 * Returns the WritingScript of the font family or font matched by Name or Self. It returns 0
	 * when nothing matches, the same value as a western script. A WritingScript value that is not
	 * an integer ends in a RuntimeException.
	 */
	private int getFontWritingScript(String appliedFont) {
		int writingScript = 0;
		Attribute attr = null;
		String name = null;
		try {
			List<Element> fontList = fontsDocument.selectNodes("//FontFamily");
			Iterator<Element> eIter = fontList.iterator();
			while(eIter.hasNext()) {
				Element element = eIter.next();
				attr = element.attribute("Name");
				if(attr != null) {
					name = attr.getText();
					if (name.equals(appliedFont)) {
						// The first child carrying a WritingScript decides the family's script.
						// Children without that attribute are skipped.
						for (Iterator<Element> fontIter = element.elements().iterator(); fontIter.hasNext();) {
							Element fontElement = fontIter.next();
							attr = fontElement.attribute("WritingScript");
							if(attr != null) {
								writingScript = Integer.parseInt(attr.getText());
								return writingScript;
							}
						}
						// A matching family with no WritingScript on any child falls through to
						// the remaining families and then to the Font lookup.
						continue;
					} else {
						// the applied font may also refer to the family by its Self id
						attr = element.attribute("Self");
						if(attr != null) {
							name = attr.getText();
							if (name.equals(appliedFont)) {
								for (Iterator<Element> fontIter = element.elements().iterator(); fontIter.hasNext();) {
									Element fontElement = fontIter.next();
									attr = fontElement.attribute("WritingScript");
									if(attr != null) {
										writingScript = Integer.parseInt(attr.getText());
										return writingScript;
									}
								}
								continue;
							}
						}
					}
				}
			}

			// fall back to the single Font elements
			fontList = fontsDocument.selectNodes("//Font");
				// Font elements are searched only when no FontFamily gave a result. The same
				// Name-then-Self order is used here.
				for (eIter = fontList.iterator(); eIter.hasNext();) {
					Element element = eIter.next();
					attr = element.attribute("Name");
					if (attr != null) {
						name = attr.getText();
						if (name.equals(appliedFont)) {
							attr = element.attribute("WritingScript");
							if (attr != null) {
								writingScript = Integer.parseInt(attr.getText());
								return writingScript;
							}
						} else {
							attr = element.attribute("Self");
							if (attr != null) {
								name = attr.getText();
								if (name.equals(appliedFont)) {
									attr = element.attribute("WritingScript");
									if (attr != null) {
										writingScript = Integer.parseInt(attr.getText());
										return writingScript;
									}
								}
							}
						}
					}
				}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return writingScript;
	}
	
	private void replaceStoryAppliedFont(Document storyDoc) {
		// When both locales share a writing script, the stories keep their fonts.
		if (!isProcessFontmapping)
			return;

		List<Element>appliedFontList = storyDoc.selectNodes("//" + "AppliedFont");
		int max = appliedFontList.size();
		for (int i = 0; i < max; i++) {
			Element element = appliedFontList.get(i);
			String appliedFont = element.getTextTrim();
			
			// Story fonts are checked against the story style name from getStoryStyleName, not
			// against a style Self id.
			String style = getStoryStyleName(element);
			if (isFontReplaceable(appliedFont, style) && StringUtils.isNotBlank(targetLocaleDefaultFontFamilyName)) {
				element.setText(targetLocaleDefaultFontFamilyName);
			}
		}
	}
}
