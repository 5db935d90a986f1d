/*
 * Extracts paragraphs from an XML source file by setting up a Converter and handing each paragraph
 * to the caller's callback. initializeReader must run before startReader, because startReader
 * reads the stored file, locale and configuration. closeReader clears all three. getXliffDocument
 * returns null, so paragraphs reach the caller only through the callback.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.LinkedProperties;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Saves the data from source document in XLIFF format.
 */
public class XmlDocumentWriter implements XliffParagraphReader {
    // Private data.
    private File sourceFile;
    /**
     * Set by initializeReader and passed to the Converter as its locale.
     */
    private Locale sourceLocale;
    /**
     * Holds the extraction settings. startReader copies the XML rule keys from it into the
     * Converter's rules.
     */
    private Configuration configuration;

    ////////////////////////////////////////////////////////////////////
    // Implementation of the reader interface.
    ////////////////////////////////////////////////////////////////////
    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#closeReader()
     */
    public void closeReader() {
        // After this, startReader needs a fresh initializeReader call, since it dereferences these
        // fields.
        sourceFile = null;
        sourceLocale = null;
        configuration = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.brarimex.foundation3.xliff.filters.XliffParagraphReader#getXliffDocument
     * ()
     */
    public XliffDocument getXliffDocument() {
        // This should not be called.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.brarimex.foundation3.xliff.filters.XliffParagraphReader#initializeReader
     * (java.io.File,
     * org.apache.commons.configuration.Configuration,
     * org.brarimex.foundation.locale.Locale)
     */
    public void initializeReader(File file, Configuration config, Locale sourceLocale) {
        // Only stores the arguments; no file is opened until startReader.
        sourceFile = file;
        this.sourceLocale = sourceLocale;
        configuration = config;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#startReader(org.brarimex.
     * foundation3.xliff.filters.XliffParagraphReaderCallback)
     */
    public void startReader(XliffParagraphReaderCallback callback) {
        // A new Converter is built on every call, so nothing carries over between extractions.
        Converter converter = new Converter();
        converter.setInputFile(sourceFile.getPath());
        converter.setLocale(sourceLocale);
        converter.setDatatype("xml");
        converter.setConfiguration(configuration);
        Properties props = new LinkedProperties();
        // Copies the rules setting from the configuration under the same key.
        props.setProperty("extractor.xml.xmlrules", configuration.getString("extractor.xml.xmlrules"));
        // Stored as the string "true" or "false", defaulting to false when the key is absent.
        props.setProperty("extractor.xml.debugrules",
                String.valueOf(configuration.getBoolean("extractor.xml.debugrules", false)));
        converter.setRules(props);
        converter.setParagraphCallback(callback);
        // Runs the extraction, which passes paragraphs to the callback set above.
        converter.extract();
    }

}
