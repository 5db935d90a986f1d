/*
 * Copies wiki text into the pseudo-DOM one logical line at a time, as returned by Parser with
 * continuation lines joined and a CRLF ending. Each line is classified by its right-trimmed form.
 * Blank lines, lines wrapped in ___ and lines that are a whole tag become skeleton. A line
 * starting with "* " keeps that marker as skeleton and the rest as translatable text. Every other
 * line is translatable in full, including its trailing line break.
 */
package org.brarimex.filters3.extractor.wiki;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;

public class Extractor
    extends BaseExtractor
{
    //------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------

    @Override
    public void extract()
        throws ExtractorException
    {
        String line;

        getPseudoDom().setCurrentDataFormat("wiki");

        Reader inputReader = readInput();
        try {
            Parser parser = new Parser(inputReader);
            line = parser.getNextLine();
            while (line != null) {
                // stripEnd with a null set removes all trailing whitespace, including the "\r\n"
                // that Parser always appends; the trimmed form is used only for the tests below.
                String trimmed = StringUtils.stripEnd(line, null);
                if (trimmed.length() == 0) {
                    getPseudoDom().addSkeleton(line);
                }
                else if (trimmed.startsWith("___") && trimmed.endsWith("___")) {
                    getPseudoDom().addSkeleton(line);
                }
                else if (trimmed.startsWith("<") && trimmed.endsWith(">")) {
                    getPseudoDom().addSkeleton(line);
                }
                else if (trimmed.startsWith("* ")) {
                    // Only the end was stripped, so offsets in trimmed and line agree and the
                    // two-character marker split is exact.
                    getPseudoDom().addSkeleton(line.substring(0, 2));
                    getPseudoDom().addTranslatable(line.substring(2));
                }
                else {
                    getPseudoDom().addTranslatable(line);
                }
                line = parser.getNextLine();
            }
        } finally {
            IOUtils.closeQuietly(inputReader);
        }
    }

    
    @Override
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) {
        return context;
    }

    @Override
    protected void loadConfiguration(Configuration config) {
    }

    @Override
    public void loadRules(Properties rules) {
    }

}
