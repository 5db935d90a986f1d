/*
 * Runs plaintext extraction: it sets the main format, opens the input, and feeds a Parser's tokens
 * to an ExtractionHandler that writes into the pseudo-DOM. Rules passed to loadRules go into the
 * one ExtractionRules object that the handler reads.
 */
package org.brarimex.filters3.extractor.plaintext;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;

/**
 * Extractor for plaintext
 *
 */
public class Extractor extends BaseExtractor {

    /**
     * Shared with each handler created in extract, so settings loaded through loadRules shape the
     * extraction.
     */
    private ExtractionRules m_rules;

    public Extractor() {
        m_rules = new ExtractionRules();
    }

    @Override
    public void extract() throws ExtractorException {
        setMainFormat("plaintext"); //$NON-NLS-1$

        ExtractionHandler handler = new ExtractionHandler(getInput(),
                getPseudoDom(), this, m_rules);
        Reader inputReader = readInput();

        try {
            Parser parser = new Parser(inputReader);
            handler.extract(parser);
        } catch (ExtractorException ex) // rethrow again
        {
            // Extractor errors pass through unchanged; anything else is wrapped with its cause.
            throw ex;
        } catch (Throwable ex) // a more serious error
        {
            throw new ExtractorException("unexpected parse error", ex); //$NON-NLS-1$
        } finally {
            // The reader is closed on every path, including failures.
            IOUtils.closeQuietly(inputReader);
        }
    }

    @Override
    protected TagGenerationContext createTagGenerationContext(
            TagGenerationContext context) {
        return context;
    }

    /**
     * The configuration is ignored here; only the Properties rules affect this extractor.
     */
    @Override
    protected void loadConfiguration(Configuration config) {
    }

    @Override
    protected void loadRules(Properties rules) {
        m_rules.loadRules(rules);
    }

}
