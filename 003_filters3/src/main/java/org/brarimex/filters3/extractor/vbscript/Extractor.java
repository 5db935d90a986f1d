/*
 * Turns VBScript source into pseudo-DOM content by pulling tokens from Parser until the
 * end-of-input type 10. Quoted string literals that pass the exclusion check and isExtractable
 * become translatable text, with their surrounding quotes written as skeleton. Every other token
 * is copied unchanged as skeleton. Comment tokens, after their leading apostrophe is removed, are
 * also handed to readMetaMarkup. isExtractable checks the token list filled by loadRules, so the
 * rules must be loaded before extract runs for that list to have any effect.
 */
package org.brarimex.filters3.extractor.vbscript;

import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.pseudodom.PseudoDom;

public class Extractor
    extends BaseExtractor
{
    private PseudoDom output;
    private ExtractionRules m_rules = new ExtractionRules();

    @Override
    public void extract()
        throws ExtractorException
    {
        setMainFormat("vbscript");
        // The output must be an ExtractorOutputImpl; any other implementation fails here with a
        // ClassCastException.
        output = ((ExtractorOutputImpl) getOutput()).getPseudoDom();
        extractStrings();
    }

    private void extractStrings()
        throws ExtractorException
    {
        Reader inputReader = readInput();
        try {
            VBToken token;
            Parser parser = new Parser(inputReader);
            token = parser.getNextToken();
            // type 10 marks the end of input
            while (token.type != 10) {
                // The length test len > 2 keeps the empty literal "" (just two quote characters)
                // out of the translatable path, so it is written as skeleton.
                int len = token.content.length();
                // type 2 is a quoted string
                if ((token.type == 2) && (len > 2) && !exclude() && isExtractable(token.content.toString()))
                {
                    // For the token "Hello" with its quotes (len 7), this writes a quote as
                    // skeleton, Hello as translatable text, and a quote as skeleton.
                    output.addSkeleton(token.content.substring(0, 1));
                    output.addTranslatable(token.content.substring(1, len - 1));
                    output.setTranslatableAttrs("vbscript", null, "string");
                    output.addSkeleton(token.content.substring(len - 1));
                }
                else {
                    // type 3 is a comment
                    if (token.type == 3)
                        readMetaMarkup(token.content.substring(1));
                    // Comment tokens take this path as well, so their text is both passed to
                    // readMetaMarkup and kept unchanged in the skeleton.
                    output.addSkeleton(token.content.toString());
                }
                token = parser.getNextToken();
            }
        } finally {
            IOUtils.closeQuietly(inputReader);
        }
    }

    
    /**
     * Receives the literal with its quotes, strips them, and rejects text that looks like code
     * rather than prose. Rejected cases are single characters, anything containing '_', ADODB or
     * Scripting object names, text starting with select, &, % or ', configured tokens, several
     * punctuation literals, and image or Flash file names. For example, "ADODB.Connection" fails
     * on its lowercase "adodb." prefix.
     */
    private boolean isExtractable(String s)
    {
        if (s.length() <= 2)
            return false;
        String temp = s.substring(1, s.length() - 1);
        String tempLow = temp.toLowerCase(Locale.ROOT);

        // The shared extraction-support check from the base class runs first; only text it accepts
        // reaches the VBScript-specific filters below.
        if (!getExtractionSupport().isExtractable(temp)) {
            return false;
        }

        if ((temp.length() == 1) || (temp.indexOf('_') >= 0) || tempLow.startsWith("adodb.")|| tempLow.startsWith("scripting.")|| tempLow.startsWith("select")
            || tempLow.startsWith("&")          || tempLow.startsWith("%")          || tempLow.startsWith("'")
            || m_rules.isToken(temp)             || "undefined".equals(temp)          || "\"".equals(temp)
            || "'".equals(temp)         || "'>".equals(temp)         || ":".equals(temp)
            || "-".equals(temp)         || "&".equals(temp))
            return false;
        // The file-extension test is done on the lowercased copy, so "LOGO.GIF" is rejected too.
        if (tempLow.endsWith(".gif") || tempLow.endsWith(".jpg") || tempLow.endsWith(".png") || tempLow.endsWith(".swf"))
            return false;
        return true;
    }

    @Override
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) {
        return context;
    }

    @Override
    protected void loadConfiguration(Configuration config) {
    }

    @Override
    protected void loadRules(Properties rules) {
        m_rules.loadRules(rules);
    }

}
