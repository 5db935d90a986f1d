/*
 * Extracts FrameMaker auto-number formats for translation. parse reads the formats from the
 * scanner and keeps those with translatable text. export then writes each kept format as one
 * paragraph, splitting it into text segments and standalone placeables around matches of
 * MIF_AUTONUMBER_PATTERN, and tags the paragraph with the format's key. parse must run before
 * export, because export only walks the map that parse fills.
 */
package org.brarimex.filters3.framemaker2.legacy.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker2.legacy.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

public class MIFAutoNumberFormatsParser extends AbstractMIFParser {

	/**
	 * Holds the kept formats, keyed by the scanner's integer key as a string, so each key appears
	 * once.
	 */
	private Map<String, String> uniqueAutoNumFormats = new HashMap<String, String>();// auto num

	public MIFAutoNumberFormatsParser(MIFFileScanner mifFileScanner, Configuration config, Locale sourceLocale, MIFExporter mifExporter) {
		super(mifFileScanner, config, sourceLocale, mifExporter);
	}

	public void parse() {
		Map<Integer, String> translatableMap = this.mifFileScanner.getAutoNumFormats();
		for (Map.Entry<Integer, String> entry : translatableMap.entrySet()) {
			String autoNum = entry.getValue();
			if(isTranslatable(autoNum)) {
				uniqueAutoNumFormats.put(entry.getKey().toString(), autoNum);
			}
		}
	}

	@Override
	protected void processSegment(String String) {
		// Text is decoded with the source locale's code before it is written, whereas placeables
		// go out exactly as they appear in the file.
		String = this.encoder.decode(String, this.sourceLocale.getCode());
		this.mifExporter.writeSegment(String);
	}

	@Override
	protected void processPlaceable(String string) {
		this.mifExporter.writePlaceable(string, getDisplayMessage(string), "x-unknown", PlaceableClosingType.STANDALONE, "");
	}

	@Override
	public void export() {
		for (Map.Entry<String, String> entry : uniqueAutoNumFormats.entrySet()) {
			String autoNum = entry.getValue();
			
			Matcher m = MIF_AUTONUMBER_PATTERN.matcher(autoNum);
			String placeable = null;
			this.mifExporter.createNewParagraph();
			int start;
			int end_index = 0;
			int count = 0;
			while (m.find()) {
				count++;
				placeable = m.group();
				// Trace: for a 12-character format with one match covering characters 5 to 8, this
				// writes segment [0,5) and then the placeable, and end_index becomes 9, so the
				// tail [9,12) is written after the loop.
				start = autoNum.indexOf(placeable, end_index);
				// Write the text
				if (end_index < start) {
					String text = autoNum.substring(end_index, start);
					processSegment(text);
				}
				
				end_index = start + placeable.length();

				processPlaceable(placeable);
			}
			// Write the text
			if (end_index < autoNum.length() && count != 0) {
				String text = autoNum.substring(end_index);
				processSegment(text);
			}

			// With no match the loop writes nothing, so the whole format becomes a single segment.
			if (count == 0) {
				processSegment(autoNum);
			}
			
			Map<String,String> attributesList=new HashMap<String, String>();
			// The attribute carries the format's key, for example N{3} for key 3.
			attributesList.put( "mifNonParaId", "N{" + entry.getKey() + "}");//make placeable or attribute
			this.mifExporter.writeParagraph(attributesList);
		}
	}

	@Override
	protected boolean isTranslatable(String str) {
		if (StringUtils.isEmpty(str)) {
			return false;
		}
		
		int count = 0;
		boolean translatable = false;
		
		str = this.encoder.decode(str, this.sourceLocale.getCode());
		String newStr = str;
		Matcher m = MIF_AUTONUMBER_PATTERN.matcher(str);
		while (m.find()) {
			count++;
			String placeable = m.group();
			newStr = newStr.replace(placeable, "");
		}

		// Without matches the whole decoded string decides. Otherwise only the text left after
		// removing every match counts, so a format made only of placeables and whitespace is
		// skipped.
		if (count == 0) {
			if (this.extractionSupport.isExtractable(str)) {
				translatable = true;
			}
		} else {
			if(StringUtils.isNotEmpty(newStr.trim())) {
				if (this.extractionSupport.isExtractable(newStr)) {
					translatable = true;
				}
			}
		}
		return translatable;
	}

	static private String getDisplayMessage(String placeable) {
		// The first check that matches picks the label, so a placeable containing both "<a" and
		// "<n" is labelled Alphabets; a placeable that matches none gets an empty label.
		String display = "";
		if((placeable.contains("<a") || placeable.contains("<A"))) {
			display = "Alphabets";
		} else if ((placeable.contains("<r") || placeable.contains("<R"))) {
			display = "Roman Numerals";
		} else if ((placeable.contains("<n"))) {
			display = "Number";
		} else if ((placeable.contains("\\t") || placeable.contains("\\\\t"))) {
			display = "Tab";
		} else if ((placeable.contains("< >") || placeable.contains("="))) {
			display = "Framemaker Numeric Placeholder";
		} else if (placeable.contains("\\b")) {
			display = "Bullet";
		} 
		
		
//		<a, <a T=\"21\",  <a 65, <A, <R T=\\"21\\"
//		<r, <A1...<A6 A-Head 1V,2V,3V,4V,5V,6V Roman Numerals 
//		<n, <n (Number) 
//		\t, (tab), \\t, (tab) 
//		< > ,(<) =, <     <<<    >>>> numbering schemes
//		\b   Bullet
		
		return display;
	}
}
