/*
 * Extracts translatable text lines of a MIF file into exporter paragraphs. parse asks the scanner
 * for text lines on master, reference and body pages as configured, while parseAndExtractTextLine
 * handles one graphic object at a time. Both join the decoded String tag contents to judge
 * translatability. They then run processStringTags, which merges adjacent String tags and folds
 * Char tags into them. Next they write segments and the placeable runs between them, and close the
 * paragraph with its id and String range. The shared copyLine field carries the last written
 * segment's trimmed text into processPlaceable, so each segment must be written before the
 * placeable that follows it.
 */
package org.brarimex.filters3.framemaker.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.parser.components.MIFPlaceableProcessor;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFGraphicObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextLine;
import org.brarimex.filters3.framemaker.util.MIFUtil;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;

public class MIFTextLineParser extends AbstractMIFParser {

    /**
     * Built on the same exporter, so placeables it writes land in the paragraph currently open on
     * mifExporter.
     */
    private MIFPlaceableProcessor mifPlaceableProcessor;

    /**
     * Trimmed decoded text of the String tag most recently written as a segment; processPlaceable
     * reads it to choose its last argument.
     */
    private String copyLine = "";

    public MIFTextLineParser(MIFFileScanner mifFileScanner, Configuration config,
            Locale sourceLocale, MIFExporter mifExporter) {

        super(mifFileScanner, config, sourceLocale, mifExporter);
        mifPlaceableProcessor = new MIFPlaceableProcessor(mifExporter);
    }

    /*
     * This method will not use in the time of Textline parsing in MIFTextLineParser
     * @see org.brarimex.filters3.framemaker.parser.AbstractMIFParser#export()
     */
    @Override
    public void export() {

    }

    /**
     * Strips every match of MIF_PLACEABLE_PATTERN from a copy of the text; replace removes all
     * occurrences of each match. With no match, the whole text goes to extractionSupport.
     * Otherwise the remainder must be non-blank and extractable, so a line made only of placeables
     * and spaces is never translatable.
     */
    @Override
    protected boolean isTranslatable(String text) {

        boolean translatable = false;
        Matcher matcher = MIF_PLACEABLE_PATTERN.matcher(text);
        int count = 0;
        String newValue = text;
        while (matcher.find()) {
            count++;
            String placeable = matcher.group();
            newValue = newValue.replace(placeable, StringUtils.EMPTY);
        }
        if (count == 0) {
            if (extractionSupport.isExtractable(text)) {
                translatable = true;
            }
        } else {
            if ((StringUtils.isNotEmpty(newValue.trim())) && (extractionSupport.isExtractable(newValue))) {
                translatable = true;
            }
        }
        return translatable;
    }

    @Override
    public void parse() {

        // The three configuration flags decide which page kinds contribute text lines.
        List<MIFTextLine> mifTextLines =
                mifFileScanner.getTextLines(
                        mifConfigReader.getMIFConfigurations().isMasterPageTranslatable(),
                        mifConfigReader.getMIFConfigurations().isReferencePageTranslatable(),
                        mifConfigReader.getMIFConfigurations().isBodyPageTranslatable());
        for (MIFTextLine mifTextLine : mifTextLines) {
            String text;
            String content = StringUtils.EMPTY;
            // Translatability is judged on the String tag lines as the scanner delivered them,
            // before processStringTags rewrites them; \x escapes are decoded for the source locale
            // first.
            for (String stringTags : mifTextLine.getStringTagLines()) {
                text = MIFUtil.getDecodedStringTagContents(stringTags);
                if (text.contains("\\x")) {
                    text = encoder.decode(text, sourceLocale.getCode());
                }
                content += text;
            }
            if (isTranslatable(content)) {
                // Must run before the loops below, because it replaces the merged and String tag
                // lines they read.
                processStringTags(mifTextLine);
                mifExporter.createNewParagraph();
                // The first String is written directly. Non-String lines after it are buffered as
                // a placeable, and each later String flushes that buffer first. Lines before the
                // first String are never buffered, and neither are lines after the last: with a
                // count of 2, stringCount reaches 3 after the second String, and 3 <= 2 fails.
                if (mifTextLine.getStringTagCount() > 1) {
                    int stringCount = 1;
                    String placeable = StringUtils.EMPTY;
                    for (String line : mifTextLine.getMergedTagLines()) {
                        if (line.contains("<String ") && stringCount == 1) {
                            copyLine = MIFUtil.getDecodedStringTagContents(line).trim();
                            processSegment(line);
                            stringCount++;
                        } else if (line.contains("<String ") && stringCount > 1) {
                            if (!placeable.equals("")) {
                                // The indentation before '<' is appended after the buffered NL, so
                                // processPlaceable can split it off as end spacing.
                                String spacing = line.substring(0, line.indexOf("<"));
                                processPlaceable(placeable + spacing);
                                placeable = StringUtils.EMPTY;
                            }
                            copyLine = MIFUtil.getDecodedStringTagContents(line).trim();
                            processSegment(line);
                            stringCount++;
                        } else if (stringCount > 1 && stringCount <= mifTextLine.getStringTagCount()) {
                            placeable = placeable + line + NL;
                        }
                    }
                } else if (mifTextLine.getStringTagCount() == 1) {
                    for (String line : mifTextLine.getMergedTagLines()) {
                        if (line.contains("<String ")) {
                            processSegment(line);
                            break;
                        }
                    }
                }

                // These attributes tie the written paragraph to its source paragraph and String
                // range.
                Map<String, String> attributes = new HashMap<>();
                attributes.put("mifParaId", mifTextLine.getUniqueParaId());
                attributes.put("mifParaStringStart", String.valueOf(mifTextLine.getStringStart()));
                attributes.put("mifParaStringEnd", String.valueOf(mifTextLine.getStringEnd()));
                mifExporter.writeParagraph(attributes);
            }
        }
    }

    @Override
    protected void processPlaceable(String placeable) {

        // Callers end every buffered line with NL, so a last NL exists; the text from it onward
        // (NL plus the next String's indentation) becomes endSpacing.
        String endSpacing = placeable.substring(placeable.lastIndexOf(NL));
        placeable = placeable.substring(0, placeable.lastIndexOf(NL));
        boolean xrefPresent = false;
        if (placeable.contains("<XRef")) {
            xrefPresent = true;
        }
        // Blocks holding an XRef go to the XRef handler. Others get "A" as the last argument when
        // the preceding segment, via copyLine, ends with a period, and an empty string otherwise.
        if (xrefPresent) {
            mifPlaceableProcessor.parseAndExportXrefPlaceable(placeable, endSpacing, null, null);
        } else {
            if (copyLine.endsWith(".")) {
                mifPlaceableProcessor.parseAndExportPlaceable(placeable, endSpacing, null, null,
                        "A");
            } else {
                mifPlaceableProcessor.parseAndExportPlaceable(placeable, endSpacing, null, null, StringUtils.EMPTY);
            }
        }
    }

    @Override
    protected void processSegment(final String segment) {

        // Decodes the tag's contents and then any \x escapes for the source locale, writing the
        // result as one segment.
        String text = MIFUtil.getDecodedStringTagContents(segment);
        if (text.contains("\\x")) {
            text = encoder.decode(text, sourceLocale.getCode());
        }
        mifExporter.writeSegment(text);
    }

    /**
     * Returns the mapped character, or the marker "ut-tag" when the Char must stay a tag. Note the
     * inverse tests: a hyphen stays a tag when hyphens are included, but a tab stays a tag when
     * tabs are not included.
     */
    protected String processCharacterTags(String line) {

        String charName = MIFUtil.getSpecialCharacterName(line);
        String specialChar = MIFUtil.CHARACTER_TAGS_MAP.get(charName);
        if (charName.contains("Hyphen")) {
            if (!mifConfigReader.getMIFConfigurations().isHyphenIncluded()) {
                return specialChar;
            }
            return "ut-tag";
        } else if (charName.equals("Tab")) {
            if (mifConfigReader.getMIFConfigurations().isTabIncluded()) {
                return specialChar;
            }
            return "ut-tag";
        }
        return specialChar;
    }

    private void processStringTags(MIFTextLine tl) {

        String previousLine = StringUtils.EMPTY;
        List<String> processedList = new ArrayList<>();
        boolean stringFlag = false;
        List<String> mergedLines = tl.getOriginalTagLines();
        StringBuilder placeable = new StringBuilder();
        int index = 0;
        int lastStringIndex = 0;
        // Char lines at or after the last String line are never folded into a preceding String.
        for (int i = mergedLines.size() - 1; i >= 0; i--) {
            if (mergedLines.get(i).contains("<String ")) {
                lastStringIndex = i;
                break;
            }
        }
        // Placeable start is fixed at 1. Lines from index 2 up to the first String line form the
        // leading placeable that parseAndExtractTextLine writes.
        tl.setPlaceableStart(1);
        for (int i = 2; i < mergedLines.size(); i++) {
            if (!mergedLines.get(i).contains("<String ")) {
                placeable.append(mergedLines.get(i)).append(NL);
            } else {
                break;
            }
        }
        tl.setPlaceables(placeable.toString());

        for (String line : tl.getOriginalTagLines()) {
            // Two String lines in a row are merged: the second's text is inserted before the last
            // quote of the first, and the earlier list entry is replaced. Because previousLine
            // becomes the merged line, a run of three Strings ends as one tag.
            if (line.contains("<String ") && previousLine.contains("<String ")) {
                stringFlag = true;
                String text = MIFUtil.getDecodedStringTagContents(line);
                line = MIFUtil.replaceLast(previousLine, String.valueOf('\''), text + '\'');
                processedList.remove(processedList.size() - 1);
                processedList.add(line);
            } else if (previousLine.contains("<String ") && line.contains("<Char ") && (index < lastStringIndex)) {
                // string previous, char present and a later line still holds a string
                String specialChar = processCharacterTags(line);
                if (!StringUtils.isEmpty(specialChar) && !specialChar.equals("ut-tag")) {
                    line = MIFUtil.replaceLast(previousLine, String.valueOf('\''), specialChar + '\'');
                    processedList.remove(processedList.size() - 1);
                    processedList.add(line);
                } else {
                    processedList.add(line);
                }
            } else if (previousLine.contains("<Char ") && line.contains("<Char ") && stringFlag) {
                if (MIFUtil.isSameCharacterTags(previousLine, line)) {
                    String specialChar = processCharacterTags(line);
                    if (specialChar.equals("ut-tag")) {
                        processedList.add(line);
                    } else {
                        String previousChar = processCharacterTags(previousLine);
                        processedList.remove(processedList.size() - 1);
                        line = line.replaceFirst("<.*?\\>", "<String `" + previousChar + specialChar + '\'' + ">");
                        processedList.add(line);
                    }
                } else {
                    String specialChar = processCharacterTags(line);
                    if (specialChar.equals("ut-tag")) {
                        processedList.add(line);
                    } else {
                        line = line.replaceFirst("<.*?\\>", "<String `" + specialChar + '\'' + ">");
                        processedList.add(line);
                    }
                }
            } else if (line.contains("<String ")) {
                stringFlag = true;
                processedList.add(line);
            } else { // any other line ends a run of strings
                stringFlag = false;
                processedList.add(line);
            }
            previousLine = line;
            index++;
        }

        // Empty lines are removed from the merged list, and the String lines left are collected as
        // the new String tag lines.
        List<String> stringTagList = new ArrayList<>();
        if (processedList.size() > 0) {
            Iterator<String> iter = processedList.iterator();
            while (iter.hasNext()) {
                String line = iter.next();
                if (StringUtils.isEmpty(line)) {
                    iter.remove();
                } else if (line.contains("<String ")) {
                    stringTagList.add(line);
                }
            }
        }

        tl.setMergedTagLines(processedList);
        tl.setStringTagLines(stringTagList);
    }

    public void parseAndExtractParaForFrame(MIFGraphicObject graphicObj) {
        // do nothing
    }

    /**
     * The caller must pass a MIFTextLine, since the cast fails for any other graphic object.
     */
    public void parseAndExtractTextLine(MIFGraphicObject graphicObj) {

        MIFTextLine mifTextLine = (MIFTextLine) graphicObj;
        String text;
        String content = StringUtils.EMPTY;

        for (String stringTags : mifTextLine.getStringTagLines()) {
            text = MIFUtil.getDecodedStringTagContents(stringTags);
            if (text.contains("\\x")) {
                text = encoder.decode(text, sourceLocale.getCode());
            }
            content += text;
        }
        if (isTranslatable(content)) {
            processStringTags(mifTextLine);
            mifExporter.createNewParagraph();
            // Unlike parse, the leading placeable collected by processStringTags is written first,
            // before any segment.
            // Without a leading placeable the line is replaced from its first String tag, as
            // with placeable start 0.
            if (StringUtils.isNotEmpty(mifTextLine.getPlaceables())) {
                processPlaceable(mifTextLine.getPlaceables());
            } else {
                mifTextLine.setPlaceableStart(0);
            }
            if (mifTextLine.getStringTagCount() > 1) {
                int stringCount = 1;
                String placeable = StringUtils.EMPTY;
                for (String line : mifTextLine.getMergedTagLines()) {
                    if (line.contains("<String ") && stringCount == 1) {
                        copyLine = MIFUtil.getDecodedStringTagContents(line).trim();
                        processSegment(line);
                        stringCount++;
                    } else if (line.contains("<String ") && stringCount > 1) {
                        // A blank later String is not written as a segment. When a placeable is
                        // pending, the blank String is rebuilt as a String tag at the end of it,
                        // followed by NL, so only that NL is split off as end spacing. With
                        // nothing pending, the blank String is dropped.
                        if (StringUtils.isNotBlank(MIFUtil.getDecodedStringTagContents(line))) {
                            if (!placeable.equals("")) {
                                String spacing = line.substring(0, line.indexOf("<"));
                                processPlaceable(placeable + spacing);
                                placeable = StringUtils.EMPTY;
                            }
                            copyLine = MIFUtil.getDecodedStringTagContents(line).trim();
                            processSegment(line);
                        } else {
                            if (!placeable.equals("")) {
                                String spacing = line.substring(0, line.indexOf("<"));
                                processPlaceable(placeable + spacing + "<String " + '`'
                                        + MIFUtil.getDecodedStringTagContents(line) + '\'' + ">" + NL);
                                placeable = StringUtils.EMPTY;
                            }
                        }
                        // Counted whether written or not, so trailing lines after the last String
                        // tag are still excluded.
                        stringCount++;
                    } else if (stringCount > 1 && stringCount <= mifTextLine.getStringTagCount()) {
                        placeable = placeable + line + NL;
                    }
                }
            } else if (mifTextLine.getStringTagCount() == 1) {
                for (String line : mifTextLine.getMergedTagLines()) {
                    if (line.contains("<String ")) {
                        processSegment(line);
                        break;
                    }
                }
            }

            Map<String, String> attributes = new HashMap<>();
            attributes.put("mifParaId", mifTextLine.getUniqueParaId());
            attributes.put("mifParaStringStart", String.valueOf(mifTextLine.getStringStart()));
            attributes.put("mifParaStringEnd", String.valueOf(mifTextLine.getStringEnd()));
            // Also records where the leading placeable starts: 1 as processStringTags sets it, or 0
            // when there is none.
            attributes.put("mifParaPlaceableStart", String.valueOf(mifTextLine.getPlaceableStart()));
            mifExporter.writeParagraph(attributes);
        }
    }
}
