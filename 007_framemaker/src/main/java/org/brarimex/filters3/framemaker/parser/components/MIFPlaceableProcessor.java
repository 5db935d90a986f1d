/*
 * Splits a run of MIF placeable markup into single tags and passes each one to
 * MIFExporter.writePlaceable as a standalone placeable. Both parse methods loop the same way. Each
 * pass classifies the remaining text by its first line and cuts off everything up to the start of
 * the next tag using MIFUtil helpers. It then derives a display text, a placeable type and an
 * equivalent text, and writes the piece. The last piece gets endSpacing appended. The
 * cross-reference variant keeps a whole XRef block as one placeable and passes empty or fixed
 * equivalent text. parseAndExportPlaceable instead passes the caller's equivText and also handles
 * TextInset blocks. The private helpers build readable display text from Variable, Marker, Char
 * and XRef content.
 */
package org.brarimex.filters3.framemaker.parser.components;

import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.util.MIFUtil;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

public class MIFPlaceableProcessor implements MIFConstants {
	
	/**
	 * All output goes through this exporter; only the constructor sets it.
	 */
	MIFExporter mifExporter = null;
	
	public MIFPlaceableProcessor(MIFExporter mifExporter) {
		this.mifExporter = mifExporter;
	}
	
	/**
	 * Parses placeable and exports each tag in it as a standalone placeable.
	 * For a Cross Reference Placeable, only one Placeable is generated for the whole Cross Reference tag
	 * @param placeable
	 * @param endSpacing
	 * @param variablesMap
	 * @param xrefsMap
	 */
	public void parseAndExportXrefPlaceable(String placeable,
			String endSpacing, Map<String, String> variablesMap, Map<String, String> xrefsMap) {
		// Each pass removes the text before the next tag boundary. When the boundary reaches the
		// end, the rest plus endSpacing is exported and placeable becomes empty, which ends the
		// loop.
		while (placeable.length() > 0) {
			String temp = placeable;
			
			// The leading NL is stripped only for classification. The cut below still works on the
			// unstripped placeable, so the exported piece keeps its newline.
			if (placeable.startsWith(NL)) {
				temp = temp.replaceFirst(NL, "");
			}
			
			String[] lines = temp.split(NL);
			String firstLine = lines[0];
			
			if (StringUtils.isNotEmpty(firstLine)) {
				String export = "";
				
				// A trimmed length of 5 means the line is exactly "<XRef", a block tag whose
				// children follow on later lines. The XRef-specific boundary helper cuts the whole
				// block with its children as one piece.
				if (firstLine.contains("<XRef") && firstLine.trim().length() == 5) {
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTagForXref(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						// The display text comes from the block's String and Char lines and is
						// XML-escaped before writing.
						String displayText = getXrefDisplayText(export, xrefsMap);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown", 
								PlaceableClosingType.STANDALONE, "");
					}
				} else if (firstLine.trim().startsWith("<Variable ".trim()) &&
						firstLine.trim().length() == 9) {
					// process variable tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = getVariableDisplayText(export, variablesMap);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown", 
								PlaceableClosingType.STANDALONE, "");
					}
				} else if (firstLine.trim().startsWith("<Marker ".trim()) &&
						firstLine.trim().length() == 7) {
					// process marker tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = getMarkerDisplayText(export);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown", 
								PlaceableClosingType.STANDALONE, "");
					}
				} else if (firstLine.trim().startsWith("<Char ")) {
					// process char tag
					
					export = "";
					
					// A hard return whose third line holds a ParaLine is cut up to the next
					// ParaLine rather than the next tag. The break and the paragraph-line markup
					// after it thus become one "lb" placeable with a space as equivalent text.
					// When getIndexOfNextParaLine returns -1, export stays empty and nothing is
					// written.
					if (firstLine.contains("<Char HardReturn>") && lines.length > 2
							&& lines[2].contains("<ParaLine ")) {
						
						int index = MIFUtil.getIndexOfNextParaLine(placeable);
						if (index > -1) {
							if (index < placeable.length()) {
								export = placeable.substring(0, index);
								placeable = placeable.substring(index);
							} else {
								export = placeable + endSpacing;
								placeable = "";
							}
						}
						
						if (StringUtils.isNotEmpty(export)) {
							String displayText = getChracterDisplayText(export);
							this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "lb",
									PlaceableClosingType.STANDALONE, " ");
						}
					} else {						
						// Only these three character names get a specific type and equivalent
						// text. Any other Char tag is written as x-unknown with empty equivalent
						// text.
						String equivText = "";
						String placeableType =  "x-unknown";
						if (firstLine.contains("<Char HardSpace>")) {
							equivText = " ";
							placeableType =  "x-non-breaking-space";
						} else if (firstLine.contains("<Char HardHyphen>")) {
							equivText = "-";
							placeableType =  "x-non-break-hyphen";
						} else if (firstLine.contains("<Char Tab>")) {
							equivText = " ";
							placeableType =  "x-tab";
						}
						
						int index = MIFUtil.getBeginningOfNextTag(placeable);
						if (index < placeable.length()) {
							export = placeable.substring(0, index);
							placeable = placeable.substring(index);
						} else {
							export = placeable + endSpacing;
							placeable = "";
						}
						
						if (StringUtils.isNotEmpty(export)) {
							String displayText = getChracterDisplayText(export);
							this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), placeableType,
									PlaceableClosingType.STANDALONE, equivText);
						}
					}
				} else if (firstLine.trim().startsWith("<Font ".trim()) &&
						firstLine.trim().length() == 5) {
					// process font tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = getFontDisplayText(export);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, "");
					}
				} else {
					// process all other tags
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = "";
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, "");
					}
				}
			}
		}
	}
	
	/**
	 * Parses placeable and exports each tag in it as a standalone placeable.
	 * @param placeable
	 * @param endSpacing
	 * @param variablesMap
	 * @param xrefsMap
	 * @param equivText
	 */
	public void parseAndExportPlaceable(String placeable, String endSpacing, 
			Map<String, String> variablesMap, Map<String, String> xrefsMap, String equivText) {
		// Uses the same loop as the cross-reference variant, but without the XRef branch. Every
		// written piece carries the caller's equivText, except Char pieces, which may swap in
		// their own.
		while (placeable.length() > 0) {
			String temp = placeable;
			
			if (placeable.startsWith(NL)) {
				temp = temp.replaceFirst(NL, "");
			}
			
			String[] lines = temp.split(NL);
			String firstLine = lines[0];
			
			if (StringUtils.isNotEmpty(firstLine)) {
				String export = "";				
				
				if (firstLine.trim().startsWith("<Variable ".trim()) &&
						firstLine.trim().length() == 9) {
					// process variable tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = getVariableDisplayText(export, variablesMap);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, equivText);
					}
				} else if (firstLine.trim().startsWith("<Marker ".trim()) &&
						firstLine.trim().length() == 7) {
					// process marker tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = getMarkerDisplayText(export);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, equivText);
					}
				} else if (firstLine.trim().startsWith("<Char ")) {
					// process char tag
					
					export = "";
					
					if (firstLine.contains("<Char HardReturn>") && lines.length > 2
							&& lines[2].contains("<ParaLine ")) {						
						
						// As in the cross-reference variant, the cut stops at the next ParaLine.
						// Here, though, the "lb" placeable gets the caller's equivText instead of
						// a fixed space.
						int index = MIFUtil.getIndexOfNextParaLine(placeable);
						if (index > -1) {
							if (index < placeable.length()) {
								export = placeable.substring(0, index);
								placeable = placeable.substring(index);
							} else {
								export = placeable + endSpacing;
								placeable = "";
							}
						}
						
						if (StringUtils.isNotEmpty(export)) {
							String displayText = getChracterDisplayText(export);
							this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "lb",
									PlaceableClosingType.STANDALONE, equivText);
						}
					} else {						
						String placeableType =  "x-unknown";
						String charEquivText = equivText;
						if (firstLine.contains("<Char HardSpace>")) {
							// This sets a local equiv text only. A later placeable in the
							// same run keeps the equivText parameter.
							charEquivText = " ";
							placeableType =  "x-non-breaking-space";
						} else if (firstLine.contains("<Char HardHyphen>")) {
							charEquivText = "-";
							placeableType =  "x-non-break-hyphen";
						} else if (firstLine.contains("<Char Tab>")) {
							charEquivText = " ";
							placeableType =  "x-tab";
						}
						
						int index = MIFUtil.getBeginningOfNextTag(placeable);
						if (index < placeable.length()) {
							export = placeable.substring(0, index);
							placeable = placeable.substring(index);
						} else {
							export = placeable + endSpacing;
							placeable = "";
						}
						
						if (StringUtils.isNotEmpty(export)) {
							String displayText = getChracterDisplayText(export);
							this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), placeableType,
									PlaceableClosingType.STANDALONE, charEquivText);
						}
					}					
				} else if (firstLine.trim().startsWith("<Font ".trim()) &&
						firstLine.trim().length() == 5) {
					// process font tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = getFontDisplayText(export);
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, equivText);
					}
				} else if (firstLine.trim().startsWith("<TextInset ".trim()) &&
						firstLine.trim().length() == 10) {
					// process TextInset tag
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag_textInset(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = "";
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, equivText);
					}
				}
				else {
					// process all other tags
					
					export = "";
					
					int index = MIFUtil.getBeginningOfNextTag(placeable);
					if (index < placeable.length()) {
						export = placeable.substring(0, index);
						placeable = placeable.substring(index);
					} else {
						export = placeable + endSpacing;
						placeable = "";
					}
					
					if (StringUtils.isNotEmpty(export)) {
						String displayText = "";
						this.mifExporter.writePlaceable(export, StringEscapeUtils.escapeXml(displayText), "x-unknown",
								PlaceableClosingType.STANDALONE, equivText);
					}
				}
			}
		}
	}
	
	/**
	 * Returns an empty string for every font placeable, so those placeables carry no display text.
	 */
	private String getFontDisplayText(String placeable) {
		String displayText = "";
		
		return displayText;
	}
	
	/**
	 * For each line containing "<Char ", takes the second space-separated token without its last
	 * ">", and the last such line wins. Example: "<Char HardSpace>" gives "HardSpace".
	 */
	private String getChracterDisplayText(String placeable) {
		String displayText = "";
		
		for (String line : placeable.split(NL)) {
			if (line.contains("<Char ")) {
				line = line.trim();
				String[] arr = line.split(" ");
				displayText = arr[1].substring(0, arr[1].lastIndexOf(">"));
			}
		}
		
		return displayText;
	}
	
	/**
	 * Parse the Variable placeable to construct Display text using the variable definition value
	 * @param placeable
	 * @param variablesMap
	 * @return
	 */
	private String getVariableDisplayText(String placeable, Map<String, String> variablesMap) {
		// The first VariableName line whose decoded name is a key in variablesMap decides the
		// result. Every match of MIF_PLACEABLE_PATTERN is removed from the definition, and the
		// rest is returned with one space on each side. If no name matches, the result is an empty
		// string.
		String displayText = "";		
		
		for (String line : placeable.split(NL)) {
			if (line.contains("<VariableName ".trim())) {
				String variableName = MIFUtil.getDecodedTagContents(line);
				
				if (variablesMap.containsKey(variableName)) {
					String variableDef = variablesMap.get(variableName);
					
					// remove extra tags in variable Definition Text
					Matcher matcher = MIF_PLACEABLE_PATTERN.matcher(variableDef);
					while (matcher.find()) {
					    String extraTags = matcher.group();
					    // String.replace removes every occurrence of the matched text, not just
					    // the current match.
					    variableDef = variableDef.replace(extraTags, "");
					}
					
					return " " + variableDef + " ";
				}
			}
		}		
		
		return displayText;		
	}
	
	/**
	 * Parse the marker placeable to construct the Display text
	 * from its <MTypeName> and <MText> tags
	 * @param placeable
	 * @return
	 */
	private String getMarkerDisplayText(String placeable) {
		// Later MTypeName or MText lines overwrite earlier ones. Example: type "Index" and text
		// "term" give "Index Marker - term"; a missing tag leaves its part empty.
		String markerType = "";
		String markerText = "";
					
		for (String line : placeable.split(NL)) {
			if (line.contains("<MTypeName ".trim())) {
				markerType = MIFUtil.getDecodedTagContents(line);				
			} else if (line.contains("<MText ".trim())) {
				markerText = MIFUtil.getDecodedTagContents(line);				
			}
		}
		
		return markerType + " Marker - " + markerText;
	}
	
	
	/**
	 * Method to get the display text for a given Cross Reference placeable
	 * from its String and Char tags
	 * @param placeable
	 * @param xrefsMap
	 * @return
	 */
	private String getXrefDisplayText(String placeable, Map<String, String> xrefsMap) {
		// After the fixed prefix, appends decoded String contents and the mapped display names of
		// special characters in the order their lines occur in the block.
		String displayText = "Cross-Reference - ";
							
		for (String line : placeable.split(NL)) {
			if (line.contains("<String ")) {					
				displayText += MIFUtil.getDecodedStringTagContents(line);				
			} else if (line.contains("<Char ")) {
				String charName = MIFUtil.getSpecialCharacterName(line);
				
				String specialChar = MIFUtil.CHARACTER_TAGS_DISPLAY_MAP.get(charName);
				displayText += specialChar;
			}
		}
		return displayText;
	}
}
