package org.brarimex.filters3.extractor.javaprop;

import java.io.Reader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.DatatypeNames;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.properties.PropParser;
import org.brarimex.filters3.extractor.properties.PropToken;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.foundation3.codec.Codec;

/**
 * Extractor of Java properties files ("javaprop"): the value of each entry becomes one paragraph
 * with its escapes resolved by the datatype's codec; keys, separators, comments and values that
 * hold nothing to translate stay skeleton. The subclasses choose the datatype (and so the codec
 * the merger encodes with) and the inline codes kept as placeholders.
 */
public class Extractor extends BaseExtractor {

    private PseudoDom dom;

    private Codec codec;

    protected String getDatatype() {
        return DatatypeNames.FORMAT_JAVAPROP;
    }

    /**
     * @return the pattern of the inline codes of a raw value, or null when values hold none
     */
    protected Pattern getTagPattern() {
        return null;
    }

    /**
     * @return the text of a raw value piece (between inline codes) with its escapes resolved
     */
    protected String decode(String raw) {
        return codec.decode(raw);
    }

    @Override
    public void extract() throws ExtractorException {
        // The main format is set first and the codec is taken for the same datatype, so a subclass
        // changes both by overriding getDatatype.
        setMainFormat(getDatatype());
        dom = getPseudoDom();
        codec = getEncoder(getDatatype());

        Reader reader = readInput();
        try {
            PropParser parser = new PropParser(reader);
            PropToken token = parser.getNextToken();
            // token types: 2 = value, 3 = comment, 4 = end of input
            while (token.m_nType != 4) {
                // When exclude() is true, the value goes to skeleton as written, like keys and
                // separators.
                if (token.m_nType == 2 && !exclude()) {
                    extractValue(token.m_strContent);
                } else {
                    if (token.m_nType == 3) {
                        // substring(1) drops the comment's first character before the meta markup
                        // is read; the comment itself still goes to skeleton whole.
                        readMetaMarkup(token.m_strContent.substring(1));
                    }
                    dom.addSkeleton(token.m_strContent);
                }
                token = parser.getNextToken();
            }
        } finally {
            // Closed even when parsing throws.
            IOUtils.closeQuietly(reader);
        }
    }

    private void extractValue(String raw) {
        Pattern tagPattern = getTagPattern();
        Matcher matcher = tagPattern == null ? null : tagPattern.matcher(raw);

        StringBuilder text = new StringBuilder();
        // The first pass only joins the decoded text between codes to decide extractability;
        // nothing is added to the dom yet. For example, if "{0}" is a code, "a{0}b" is checked as
        // "ab".
        for (int pos = 0; pos < raw.length();) {
            int start = matcher != null && matcher.find(pos) ? matcher.start() : raw.length();
            text.append(decode(raw.substring(pos, start)));
            // When no code is left, start equals raw.length() and the loop ends; matcher.end() is
            // read only after a match.
            pos = start < raw.length() ? matcher.end() : start;
        }
        // A value with no extractable text, such as codes alone, stays skeleton in its raw, still
        // escaped form.
        if (!getExtractionSupport().isExtractable(text.toString())) {
            dom.addSkeleton(raw);
            return;
        }

        TagGenerationContext tags = getTagGenerationContext();
        int pos = 0;
        // Rescans from 0. find(pos) resets the matcher, so the first pass leaves no state behind.
        while (matcher != null && matcher.find(pos)) {
            if (matcher.start() > pos) {
                dom.addTranslatable(decode(raw.substring(pos, matcher.start())));
            }
            // the code is written back as it stands in the file
            TagGenerator generator = tags.getPlaceholderTag("unknown");
            generator.setErasable(false);
            dom.addTranslatable(generator.getStart());
            // The code goes in raw, not decoded, between the placeholder's start and end.
            dom.addTranslatable(matcher.group());
            dom.addTranslatable(generator.getEnd());
            pos = matcher.end();
        }
        if (pos < raw.length()) {
            dom.addTranslatable(decode(raw.substring(pos)));
        }
        // Called once per value, after all its pieces are added.
        dom.setTranslatableAttrs(getDatatype(), null, null);
        // placeholder ids start anew in each value
        tags.reset();
    }

    @Override
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) {
        return new TagGenerationContext(context);
    }

    @Override
    protected void loadConfiguration(Configuration config) {
    }

    @Override
    protected void loadRules(Properties rules) {
    }
}
