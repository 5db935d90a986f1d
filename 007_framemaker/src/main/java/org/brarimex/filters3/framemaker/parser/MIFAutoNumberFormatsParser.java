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
 * This class models the functionality to parse the AutoNumber Formats in a MIF
 * file.
 * 
 * 
 */
public class MIFAutoNumberFormatsParser extends AbstractMIFParser {
	
	// Holds the unique autoNumber Definitions
	private Map<String, String> uniqueAutoNumFormats;
	
	/**
	 * Constructor
	 * 
	 * @param mifFileScanner
	 * @param mifConfig
	 * @param sourceLocale
	 * @param mifExporter
	 */
	public MIFAutoNumberFormatsParser(
			MIFFileScanner mifFileScanner, 
            Configuration mifConfig,
            Locale sourceLocale,
            MIFExporter mifExporter) {
        
        super(mifFileScanner, mifConfig, sourceLocale, mifExporter);
        uniqueAutoNumFormats = new HashMap<String, String>();
    }

	/**
	 * Calls the relevant methods required to parse the Auto Number formats in a MIF
	 * file
	 */
	@Override
	public void parse() {

		// Obtain the AutoNumber Formats from the MIF File
		Map<Integer, String> translatableMap = mifFileScanner.getAutoNumFormats();

		for (Map.Entry<Integer, String> entry : translatableMap.entrySet()) {

			String autoNum = entry.getValue();

			// Formats that are only placeholders or whitespace are dropped here, so export never
			// writes an empty paragraph for them.
			if (isTranslatable(autoNum)) {
				// Keyed by the scanner's integer key as a string; the key comes back in the N{...}
				// paragraph id on export.
				this.uniqueAutoNumFormats.put(
						entry.getKey().toString(),
						autoNum);
			}
		}
	}
	
	/**
	 * Processes a Text segment
	 * 
	 * @param segmentText
	 */
	@Override
	protected void processSegment(String segmentText) {

		// The raw MIF escapes are decoded for the exporter; placeables are written undecoded.
		segmentText = encoder.decode(
				segmentText,
				sourceLocale.getCode());

		mifExporter.writeSegment(segmentText);
	}
	
	/**
	 * Processes a Placeable
	 * 
	 * @param placeable
	 */
	@Override
	protected void processPlaceable(String placeable) {

		mifExporter.writePlaceable(
				placeable,
				getDisplayMessage(placeable),
				"x-unknown",

				PlaceableClosingType.STANDALONE, "");
	}

	/**
	 * Exports the segments to the XLIFF file
	 */
	@Override
	public void export() {

		for (Map.Entry<String, String> entry : uniqueAutoNumFormats.entrySet()) {
			String autoNum = entry.getValue();
			// Splits the format into text runs and placeables in order; text before, between and
			// after matches is written as segments.
			Matcher matcher = MIF_AUTONUMBER_PATTERN.matcher(autoNum);

			mifExporter.createNewParagraph();

			int end_index = 0;
			int start;
			int count = 0;
			
			while (matcher.find()) {
				
				count++;
				String placeable = matcher.group();
				// Searching from end_index keeps repeated identical placeables in order, e.g.
				// "<n+>.<n+>" finds the second one after the first.
				start = autoNum.indexOf(placeable, end_index);
				if (end_index < start) {
					String text = autoNum.substring(
							end_index,
							start);
					processSegment(text);
				}
				end_index = start + placeable.length();
				processPlaceable(placeable);
			}

			// Trailing text after the last placeable; the count check keeps a placeable-free
			// format from being written twice.
			if (end_index < autoNum.length() && count != 0) {
				String text = autoNum.substring(end_index);
				processSegment(text);
			}
			
			// No placeables: the whole format is one segment.
			if (count == 0) {
				processSegment(autoNum);
			}

			Map<String, String> attributesList = new HashMap<String, String>();
			attributesList.put(
					"mifNonParaId",
					"N{" + entry.getKey() + "}");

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

		int count = 0;
		boolean translatable = false;
		text = encoder.decode(
				text,
				this.sourceLocale.getCode());

		String newValue = text; 
		
		Matcher matcher = MIF_AUTONUMBER_PATTERN.matcher(text);

		while (matcher.find()) {
			count++;

			String placeable = matcher.group();
			// Strips every occurrence of each placeable so only the remaining text is tested for
			// extractability.
			newValue = newValue.replace(placeable, "");

		}
		
		if (count == 0) {
			if(extractionSupport.isExtractable(text)) {
				translatable = true;
			}
		} else {
			// A format consisting only of placeables and whitespace is never translatable.
			if (StringUtils.isNotEmpty(newValue.trim())
					&& extractionSupport.isExtractable(newValue)) {
				translatable = true;
			}
		}

		return translatable;
	}
	
	/**
	 * Method to Determine the Display Message for every placeable
	 * 
	 * @param placeable
	 * @return displayText
	 */
	private static String getDisplayMessage(String placeable) {
		
		String display = "";
		
		// Checks run in order, so the first match wins; a placeable matching none gets an empty
		// display text.
		if (placeable.contains("<a") || placeable.contains("<A")) {
			display = "Alphabets";
		} else if (placeable.contains("<r") || placeable.contains("<R")) {
			display = "Roman Numerals";
		} else if (placeable.contains("<n")) {
			display = "Number";
		} else if (placeable.contains("\\t") || placeable.contains("\\\\t")) {
			display = "Tab";
		} else if (placeable.contains("< >") || placeable.contains("=")) {
			display = "Framemaker Numeric Placeholder";
		} else if (placeable.contains("\\b")) {
			display = "Bullet";
		}
		
		return display;

	}

}
