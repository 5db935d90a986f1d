/*
 * Builds an XLIFF document from MIF content that is fed in one paragraph at a time. The
 * constructor sets up a DefaultXliffBuilder with the source locale, the original file name, the
 * "mif" data type and the filter configuration, plus the target locale when one is given. For each
 * paragraph a caller runs createNewParagraph, then any mix of writeSegment and writePlaceable,
 * then writeParagraph. writeParagraph hands the collected content to the builder, copies the MIF
 * bookkeeping properties onto the new XLIFF paragraph and restarts placeable numbering. save
 * writes the result to a file, and getDocument and getBuilder expose it for further processing.
 */
package org.brarimex.filters3.framemaker2.legacy.xliff.exporter;

import java.io.File;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.util.MIFXliffConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * MIF Exporter Implementation - XLIFF
 *
 */
public class MIFXliffExporterImpl implements MIFConstants, MIFExporter {

	private DefaultXliffBuilder xliffBuilder;
	/**
	 * Content of the paragraph being built. It is null until the first createNewParagraph and is
	 * replaced by each later call; writeParagraph does not clear it.
	 */
	private TranslatableContentBuilder contentBuilder;
	/**
	 * Numbers the placeables within one paragraph: the first gets id 1, the second 2, and
	 * writeParagraph resets the counter to 0.
	 */
	private int placeableCounter = 0;

	public MIFXliffExporterImpl(Locale sourceLocale, Locale targetLocale, String originalFileName, Configuration config) {

		this.xliffBuilder = new DefaultXliffBuilder(sourceLocale, originalFileName, DATA_TYPE);
		this.xliffBuilder.setCanAddFormatting(false);
		this.xliffBuilder.addFiltersConfiguration(config, new MIFXliffConfigurationConverter());
		this.xliffBuilder.addFiltersVersion("3");
		// The target locale is optional; a null target is simply not passed to the builder.
		if (targetLocale != null) {
			this.xliffBuilder.setTargetLocale(targetLocale);
		}
	}

	@Override
	public void createNewParagraph() {
		// A new segment-type collector for each paragraph. It must exist before writePlaceable is
		// called, because that method uses it without a null check.
		this.contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
	}

	@Override
	public void writeParagraph(Map<String, String> paraProperties) {
		// With no open paragraph, or with null collected content, nothing is added, but the
		// placeable counter is still reset below.
		if (this.contentBuilder != null) {
			TranslatableContentBuilder.TranslatableContent contents = this.contentBuilder.getTranslatableContent();
			if (contents != null) {
				XliffParagraph paragraph = this.xliffBuilder.addParagraph(contents);

				// Only six keys are copied, matched case-insensitively; others are ignored. The
				// value is read with the exact lower-camel key, so a key such as "MIFPARAID"
				// matches here but get("mifParaId") then returns null.
				for (String key : paraProperties.keySet()) {
					if (key.equalsIgnoreCase("mifParaId")) {
						paragraph.setMifParaId(paraProperties.get("mifParaId"));
					} else if (key.equalsIgnoreCase("mifParaStringStart")) {
						paragraph.setMifParaStringStart(paraProperties.get("mifParaStringStart"));
					} else if (key.equalsIgnoreCase("mifParaStringEnd")) {
						paragraph.setMifParaStringEnd(paraProperties.get("mifParaStringEnd"));
					} else if (key.equalsIgnoreCase("mifNonParaId")) {
						paragraph.setMifNonParaId(paraProperties.get("mifNonParaId"));
					} else if (key.equalsIgnoreCase("mifParaSplit")) {
						paragraph.setMifParaSplit(paraProperties.get("mifParaSplit"));
					} else if (key.equalsIgnoreCase("mifParaPlaceableStart")) {
						paragraph.setMifParaPlaceableStart(paraProperties.get("mifParaPlaceableStart"));
					}
				}
			}
		}

		// Lets placeable ids restart at 1 in the next paragraph.
		resetPlaceableCounter();
	}

	@Override
	public void writePlaceable(String placeablenType, String displayText, String originalText, PlaceableClosingType closingType,
			String equivText) {
		// The placeable's content is the type string itself, originalText becomes its type holder,
		// and its id is the next counter value; for example, the third placeable of a paragraph
		// gets "3".
		XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
		tagBuilder.addText(placeablenType);
		PlaceableTypeHolder placeableTypeHolder = PlaceableTypeHolder.createInstance(originalText);
		TypedPlaceable xliffPlaceable = new TypedPlaceable(closingType, tagBuilder.getPlaceableContent(), placeableTypeHolder,
				String.valueOf(getPlaceableCounter()));
		// Null or empty display and equivalent texts are left unset rather than stored as empty
		// strings.
		if (StringUtils.isNotEmpty(displayText)) {
			xliffPlaceable.setDisplayText(displayText);
		}
		if (StringUtils.isNotEmpty(equivText)) {
			xliffPlaceable.setEquivText(equivText);
		}
		this.contentBuilder.addPlaceable(xliffPlaceable);
	}

	@Override
	public void writeSegment(String text) {
		// Text written before any createNewParagraph is dropped without error.
		if (this.contentBuilder != null) {
			this.contentBuilder.addText(text);
		}
	}

	@Override
	public void save(File file) {
		if (this.xliffBuilder != null) {
			this.xliffBuilder.save(file);
		}
	}

	@Override
	public Object getDocument() {
		if (this.xliffBuilder != null) {
			return this.xliffBuilder.getXliffDocument();
		}
		return null;
	}

	@Override
	public Object getBuilder() {
		return this.xliffBuilder;
	}

	@Override
	public void setParagraphsPerPage(Integer paragraphsPerPage) {
		// A null value leaves the builder's paragraphs-per-page setting untouched.
		if (paragraphsPerPage != null) {
			this.xliffBuilder.setParagraphsPerPage(paragraphsPerPage);
		}
	}

	private int getPlaceableCounter() {
		// Pre-increment, so the first call after a reset returns 1.
		return ++this.placeableCounter;
	}

	private void resetPlaceableCounter() {
		this.placeableCounter = 0;
	}
}
