package org.brarimex.filters3.framemaker.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

/**
 * Class models the parsing functionality of cross references in the MIF File.
 * 
 * 
 */
public class MIFCrossReferenceParser extends AbstractMIFParser {
	
	// Map to hold the unique cross reference definitions
	private Map<String, String> uniqueXrefs;

	/**
	 * Constructor creates instance of {@link MIFCrossReferenceParser}
	 * 
	 * @param mifFileScanner
	 * @param mifConfig
	 * @param sourceLocale
	 * @param mifExporter
	 */
	public MIFCrossReferenceParser(MIFFileScanner mifFileScanner,
			Configuration mifConfig, Locale sourceLocale,
			MIFExporter mifExporter) {
		super(mifFileScanner, mifConfig, sourceLocale, mifExporter);

		uniqueXrefs = new HashMap<String, String>();
	}

	/**
	 * Parses the contents of the MIF File.
	 */
	@Override
	public void parse() {

		Map<String, String> translatableMap = mifFileScanner.getXrefDefMap();

		for (Map.Entry<String, String> entry : translatableMap.entrySet()) {

			String xrefDef = entry.getValue();

			// Identical definitions are exported once; only the first key seen is kept, and which
			// one that is depends on map iteration order.
			if (isTranslatable(xrefDef) && !uniqueXrefs.containsValue(xrefDef)) {
				uniqueXrefs.put(
						entry.getKey().toString(),
						xrefDef);
			}
		}
	}

	/**
	 * Processes a Text segment.
	 * 
	 * @param segment
	 *            text to be processed.
	 */
	@Override
	protected void processSegment(String segment) {

		segment = encoder.decode(
				segment,
				sourceLocale.getCode());
		mifExporter.writeSegment(segment);

	}

	/**
	 * Processes a placeable object in a segment.
	 * 
	 * @param placeable
	 *            placeable text to be processed
	 */
	@Override
	protected void processPlaceable(String placeable) {

		mifExporter.writePlaceable(
				placeable,
				"",
				"x-unknown",

				PlaceableClosingType.STANDALONE, "");

	}
	
	/**
	 * Exports the parsed units as XLIFF.
	 */
	@Override
	public void export() {

		for (Map.Entry<String, String> entry : uniqueXrefs.entrySet()) {

			String xrefDefs = entry.getValue();
			Matcher matcher = MIF_XREF_PLACEABLE_PATTERN.matcher(xrefDefs);

			mifExporter.createNewParagraph();

			int end_index = 0;
			int start;
			int count = 0;
			while (matcher.find()) {
				count++;
				String placeable = matcher.group();
				// Searching from end_index keeps repeated identical placeables in order.
				start = xrefDefs.indexOf(placeable, end_index);

				if (end_index < start) {
					String text = xrefDefs.substring(
							end_index,
							start);
					processSegment(text);
				}
				end_index = start + placeable.length();
				processPlaceable(placeable);
			}

			// Trailing text after the last placeable; skipped when there were no matches, which
			// the next branch covers.
			if (end_index < xrefDefs.length() && count != 0) {
				String text = xrefDefs.substring(end_index);
				processSegment(text);
			}
			
			if (count == 0) {
				processSegment(xrefDefs);
			}

			Map<String, String> attributesList = new HashMap<String, String>();
			attributesList.put(
					"mifNonParaId",
					"X{" + entry.getKey() + "}");

			mifExporter.writeParagraph(attributesList);
		}

	}

	/**
     * Determines whether the passed property value is translatable
     * 
     * @param String
     *            The string to be checked.
     * 
     * @return boolean Return true if the propertyText is translatable.
     */
	@Override
	protected boolean isTranslatable(String text) {

		if (StringUtils.isEmpty(text)) {
            return false;
        }

		text = encoder.decode(
				text,
				this.sourceLocale.getCode());
		boolean translatable = false;
		Matcher matcher = MIF_XREF_PLACEABLE_PATTERN.matcher(text);

		int count = 0;
		String newValue = text;
		while (matcher.find()) {
			count++;

			String placeable = matcher.group();
			newValue = newValue.replace(placeable, "");
		}
		
		if (count == 0) {
			if(extractionSupport.isExtractable(text)) {
				translatable = true;
			}
		} else {
			// A definition made only of placeables and whitespace is not exported.
			if (StringUtils.isNotEmpty(newValue.trim())) {
				if (extractionSupport.isExtractable(newValue)) {
					translatable = true;
				}
			}
		}

		return translatable;
	}

}
