/*
 * Registers plain .txt files as a regexp-extracted file type. A static initializer writes a fixed
 * rules text to a temp file once per class load. Each constructor passes that file's path to a
 * RegexpDocumentWriter, paired with a RegexpDocumentAligner, through the superclass. The
 * extension, the pretty name and their pairing sit in static fields that every instance returns,
 * and getNewInstance builds a new instance that reuses the same rules file.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;

/**
 * Filter service - implementation for regexp-based extraction of text files.
 */
public class TxtFilterServiceImpl extends AbstractKnownFileTypeRegexpFilterService {

    private static final String PRETTY_NAME_TXT = "Plain Text (*.txt)";
    private static final String EXTENSION_TXT = "txt";
    /**
     * Passed through XliffDatatypeEnum.normalizeDatatype in getDatatype, so callers never see this
     * raw value.
     */
    private static final String DATATYPE = "regexp"; // see XliffDatatypeEnum

    /**
     * Maps the pretty name to the extension and holds exactly one entry.
     * getPrettyNameExtensionPairs returns this map itself, so every instance and caller share it.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<>();
    /**
     * Returned as is by getKnownFileExtensions, so all instances share one array.
     */
    private static String[] s_knownExtensions;
    private static String[] s_knownPrettyNames;

    // The rules file name and contents.
    private static final String RULESNAME = "txt.rules";

    /**
     * The rules use the start and end anchors as paragraph prefix and suffix. A single line break
     * (\n, \r\n or \r) is marked as an internal tag, and a run of two or more, such as a blank
     * line, as an external tag. Each backslash is doubled in the Java literal, so the file itself
     * holds \\n.
     */
    private static final String RULES =
            "# Regexps for parsing TXT files."
                    + "\r\n"
                    + "\r\n"

                    + "paragraphPrefix.0=^" + "\r\n"
                    + "paragraphSuffix.0=$" + "\r\n"
                    + "\r\n"

                    + "internalTag.0=(\\\\n|\\\\r\\\\n?)" + "\r\n"
                    + "externalTag.0=(\\\\n|\\\\r\\\\n?){2,}" + "\r\n";

    /**
     * Set only in the static block, and only after the rules have been written, so a constructed
     * instance always has a path to a complete file.
     */
    private static String s_rulesFileName;

    /*
     * Initialize static data, such as the "extension-prettyname" pairs and the hardcoded
     * rules.
     */
    static {
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_TXT, EXTENSION_TXT);

        s_knownExtensions = new String[] {EXTENSION_TXT};
        s_knownPrettyNames = new String[] {PRETTY_NAME_TXT};

        // Write out the rules.
        try {
            // Each class load writes the rules to a newly created temp file owned by this process.
            File f = File.createTempFile("AP4-", "-" + RULESNAME);
            // The temp file is removed at normal JVM exit, so runs do not leave rules files
            // behind.
            f.deleteOnExit();
            FileUtils.writeStringToFile(f, RULES, "UTF8");
            s_rulesFileName = f.getAbsolutePath();
        } catch (IOException ex) {
            // Rethrowing unchecked makes class initialization fail, so no instance can exist
            // without its rules file.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Create a new instance of the filter service.
     */
    public TxtFilterServiceImpl() {
        // The writer gets the rules path from the static block, which has already run by the time
        // any constructor runs.
        super(new RegexpDocumentWriter(s_rulesFileName), new RegexpDocumentAligner());
    }

    /////////////////////////////////////////////////////////////////////////////
    // Filter Service implementation.
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getKnownFileExtensions() {
        return s_knownExtensions;
    }

    @Override
    public String[] getKnownPrettyNames() {
        return s_knownPrettyNames;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.brarimex.filters3.filterservice.FilterService#getPossibleConfigurations()
     */
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        // Returns the superclass field itself, not a copy.
        return _systemConfiguration;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.filterservice.FilterService#getSupportedExtensions()
     */
    public List<String> getSupportedExtensions() {
        // A new list is built on each call, so callers may change it without affecting the static
        // data.
        List<String> result = new ArrayList<>();
        result.add(EXTENSION_TXT);
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.filterservice.FilterService#getPrettyNames()
     */
    public List<String> getPrettyNames() {
        List<String> result = new ArrayList<>();
        result.add(PRETTY_NAME_TXT);
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.brarimex.filters3.filterservice.FilterService#getPrettyNameExtensionPairs(
     * )
     */
    public Map<String, String> getPrettyNameExtensionPairs() {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.filterservice.FilterService#isClonable()
     */
    public boolean isClonable() {
        // Always false for this type.
        return false;
    }

    @Override
    public String getDatatype() {
        return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
    }

    @Override
    protected String getHardcodedRulesFileName() {
        // The same path the constructor gave to the RegexpDocumentWriter.
        return s_rulesFileName;
    }

    public ContentDetector<FilterService> getNewInstance() {
        // No new temp file is written here, because the static block runs only once per class
        // load.
        TxtFilterServiceImpl filter = new TxtFilterServiceImpl();
        return filter;
    }
}
