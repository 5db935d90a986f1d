/*
 * Registers Visio .vdx drawings as a regexp-extracted file type and is marked deprecated. A static
 * initializer writes fixed rules to a temp file once per class load. Each constructor gives that
 * path to a RegexpDocumentWriter, paired with a RegexpDocumentAligner, through the superclass. The
 * extension and pretty-name data live in static fields that every instance returns directly, and
 * getNewInstance creates another instance over the same rules file.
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
 * Filter service - implementation for regexp-based extraction of Visio drawings.
 */
@Deprecated
public class VisioFilterServiceImpl extends AbstractKnownFileTypeRegexpFilterService {

    private static final String PRETTY_NAME_VDX = "Visio Drawing (*.vdx)";
    private static final String EXTENSION_VDX = "vdx";
    /**
     * Normalized through XliffDatatypeEnum in getDatatype.
     */
    private static final String DATATYPE = "regexp"; // see XliffDatatypeEnum

    /**
     * Holds the single pretty-name to extension pair. It is shared by all instances and returned
     * without copying.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<>();
    /**
     * Returned directly by getKnownFileExtensions, so changes by a caller would be visible
     * everywhere.
     */
    private static String[] s_knownExtensions;
    private static String[] s_knownPrettyNames;

    // The rules file name and contents.
    private static final String RULESNAME = "visio.rules";

    /**
     * Paragraphs run from <Text> to </Text>. A line break and the empty cp, pp and tp elements
     * with IX 0 are external tags. For example, both <cp IX="0"/> and <cp IX='0'/> match, because
     * ['\"] accepts either quote. Internal tags cover escaped markup such as &lt;b&gt;, any
     * element tag, ${name} placeholders, and entities written as &amp;name; or &name;. The lazy
     * quantifiers stop each match at the first closing character.
     */
    private static final String RULES =
            "# Regexps for parsing Visio VDX files."
                    + "\r\n"
                    + "\r\n"
                    + "paragraphPrefix.0=<Text>" + "\r\n"
                    + "paragraphSuffix.0=</Text>" + "\r\n"
                    + "\r\n"
                    + "externalTag.0=\\\\n" + "\r\n"
                    + "externalTag.1=<cp IX=['\"]0['\"]/>" + "\r\n"
                    + "externalTag.2=<pp IX=['\"]0['\"]/>" + "\r\n"
                    + "externalTag.3=<tp IX=['\"]0['\"]/>" + "\r\n"
                    + "\r\n"
                    + "internalTag.1=&lt;.*?&gt;" + "\r\n"
                    + "internalTag.2=<[^>]*?>" + "\r\n"
                    + "internalTag.3=\\\\$\\\\{[^\\\\{]*?\\\\}" + "\r\n"
                    + "internalTag.4=&amp;[^ ;]*?;" + "\r\n"
                    + "internalTag.5=&[^; ]*?;" + "\r\n";

    /**
     * Absolute path of the written rules file. It is assigned only after the write succeeds.
     */
    private static String s_rulesFileName;

    /*
     * Initialize static data, such as the "extension-prettyname" pairs and the hardcoded
     * rules.
     */
    static {
        PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_VDX, EXTENSION_VDX);

        s_knownExtensions = new String[] {EXTENSION_VDX};
        s_knownPrettyNames = new String[] {PRETTY_NAME_VDX};

        // Write out the rules.
        try {
            // Each class load writes the rules to a newly created temp file owned by this process.
            File f = File.createTempFile("AP4-", "-" + RULESNAME);
            // Deleting at JVM exit keeps repeated runs from piling up temp rules files.
            f.deleteOnExit();
            FileUtils.writeStringToFile(f, RULES, "UTF8");
            s_rulesFileName = f.getAbsolutePath();
        } catch (IOException ex) {
            // An unchecked rethrow fails class initialization, so later use of the class throws
            // instead of running without rules.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Create a new instance of the filter service.
     */
    public VisioFilterServiceImpl() {
        // Relies on the static block having set the rules path, which the JVM guarantees before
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
        // The configuration map comes from the superclass and is returned as is.
        return _systemConfiguration;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.filterservice.FilterService#getSupportedExtensions()
     */
    public List<String> getSupportedExtensions() {
        // A new list on each call; callers own it.
        List<String> result = new ArrayList<>();
        result.add(EXTENSION_VDX);
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.filterservice.FilterService#getPrettyNames()
     */
    public List<String> getPrettyNames() {
        List<String> result = new ArrayList<>();
        result.add(PRETTY_NAME_VDX);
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
        // Always reports false for this type.
        return false;
    }

    @Override
    public String getDatatype() {
        return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
    }

    @Override
    protected String getHardcodedRulesFileName() {
        // Same path that every instance's writer was built with.
        return s_rulesFileName;
    }

    public ContentDetector<FilterService> getNewInstance() {
        // Reuses the class-wide rules file; no new file is written per instance.
        VisioFilterServiceImpl filter = new VisioFilterServiceImpl();
        return filter;
    }
}
