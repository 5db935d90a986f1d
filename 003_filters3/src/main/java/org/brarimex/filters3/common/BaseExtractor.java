/*
 * Abstract base for extractors that turn one input into a PseudoDom held by the output. A caller
 * sets the factory, listeners and configuration, where setting the configuration also runs the
 * subclass's loadConfiguration. It then calls init with an input and output, and finally extract.
 * init copies the locale and target encoding, EOL and BOM onto the pseudo-dom, hands the input
 * rules to the subclass and obtains the extraction support. Embedded content in another format
 * goes through switchExtractor, which runs a child extractor from the factory on a string and
 * returns the child's pseudo-dom. Meta-markup comments set flags that exclude() reads, and partly
 * clears, to decide whether the next item is extracted.
 */
package org.brarimex.filters3.common;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.foundation3.codec.Codec;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

public abstract class BaseExtractor implements Extractor, Configurable {

    private ExtractorFactory extractorFactory;

    private Configuration config;

    private ExtractorInput input;

    private ExtractorOutputImpl output;

    private TagGenerationContext tagGenerationContext;

    private ProcessStatusListener listener = null;

    private ProcessStatusListener warningListener = null;

    private XliffNotificationListener xliffListener;

    /**
     * One factory per instance, used only by init to obtain the extraction support for the input
     * locale and the current configuration.
     */
    private ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();

    private ExtractionSupport extractionSupport;

    private static final Logger LOGGER = Logger.getLogger(BaseExtractor.class.getName());

    /**
     * Static defaults are shared by every extractor. The constructor copies this one into
     * m_bExtractUnmarked.
     */
    private static boolean s_bExtractUnmarkedDefault = true;

    private static boolean s_bExtractEmbeddedUnmarkedDefault = true;

    /**
     * When true, a child built by makeExtractor starts with its parent's current unmarked setting;
     * when false it starts with s_bExtractEmbeddedUnmarkedDefault.
     */
    private static boolean s_bExtractEmbeddedInherit = true;

    private boolean m_bExtractUnmarked = true;

    /**
     * Block flags stay set until the matching END_ marker is read. Children copy them, so an
     * embedded extractor started inside a block begins in that block.
     */
    private boolean m_bInExtractBlock = false;

    private boolean m_bInExcludeBlock = false;

    /**
     * One-shot flags, cleared by exclude() when it acts on them. makeExtractor does not pass them
     * on to children.
     */
    private boolean m_bExtractNext = false;

    private boolean m_bExcludeNext = false;

    /**
     * Keywords that readMetaMarkup looks for in comments. They are public and not final, so
     * reassigning one changes what every extractor recognises.
     */
    public static String s_excludeUnmarked = "EXCLUDE_UNMARKED";

    public static String s_extractUnmarked = "EXTRACT_UNMARKED";

    public static String s_beginExclude = "BEGIN_EXCLUDE";

    public static String s_endExclude = "END_EXCLUDE";

    public static String s_beginExtract = "BEGIN_EXTRACT";

    public static String s_endExtract = "END_EXTRACT";

    public static String s_extractNext = "EXTRACT_NEXT";

    public static String s_excludeNext = "EXCLUDE_NEXT";

    protected BaseExtractor() {
        // The field is still unset here, so the first context gets a null parent. makeExtractor
        // later replaces it with a context chained to the parent extractor's context.
        setTagGenerationContext(createTagGenerationContext(getTagGenerationContext()));

        m_bExtractUnmarked = s_bExtractUnmarkedDefault;
    }

    public void setFactory(ExtractorFactory f) {
        this.extractorFactory = f;
    }

    @Override
    public final void setConfiguration(Configuration c) {
        config = c;

        loadConfiguration(c);
    }

    public final Configuration getConfiguration() {
        return config;
    }

    protected abstract void loadConfiguration(Configuration c);

    protected abstract void loadRules(Properties rules);

    protected abstract TagGenerationContext createTagGenerationContext(TagGenerationContext parent);

    @Override
    public abstract void extract() throws ExtractorException;

    @Override
    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public ProcessStatusListener getListener() {
        return listener;
    }

    @Override
    public void setWarningListener(ProcessStatusListener warningListener) {
        this.warningListener = warningListener;
    }

    public ProcessStatusListener getWarningListener() {
        return warningListener;
    }

    @Override
    public void setXliffNotificationListener(final XliffNotificationListener l) {
        xliffListener = l;
    }
    
    public XliffNotificationListener getXliffNotificationListener() {
        return xliffListener;
    }

    /**
     * Sends the message with both numeric arguments at 0. Anything the listener throws is
     * swallowed, so status reporting cannot abort an extraction. Without a listener this does
     * nothing.
     */
    public void speak(final String message) {
        if (listener != null) {
            try {
                listener.listen(0, 0, message);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Same contract as speak, but aimed at the warning listener.
     */
    public void warn(final String message) {
        if (warningListener != null) {
            try {
                warningListener.listen(0, 0, message);
            } catch (Throwable t) {
            }
        }
    }

    public ExtractorInput getInput() {
        return input;
    }

    public ExtractorOutput getOutput() {
        return this.output;
    }

    /**
     * Valid only after init, because output is assigned there.
     */
    public PseudoDom getPseudoDom() {
        return this.output.getPseudoDom();
    }

    public String getMainFormat() {
        return this.output.getPseudoDom().getDatatype();
    }

    /**
     * The first value wins: after setMainFormat("html"), a later setMainFormat("xml") leaves the
     * datatype as "html".
     */
    public void setMainFormat(String value) {
        if (false == this.isSetMainFormat()) {
            this.output.getPseudoDom().setDatatype(value);
        }
    }

    public boolean isSetMainFormat() {
        return this.output.getPseudoDom().getDatatype() != null;
    }

    @Override
    public void init(ExtractorInput input, ExtractorOutput output) {
        this.input = input;
        this.output = (ExtractorOutputImpl) output;

        String locale = input.getLocale().toString();

        this.output.getPseudoDom().setLocale(locale);

        this.output.getPseudoDom().setTargetEncoding(input.getTargetEncoding());
        this.output.getPseudoDom().setTargetEol(input.getEol());
        this.output.getPseudoDom().setTargetBOM(input.getBOM());

        loadRules(input.getRules());
        
        extractionSupport = extractionSupportFactory.getExtractionSupport(input.getLocale(), null, getConfiguration());
    }

    /**
     * Creates a child through the factory and casts it to BaseExtractor. It copies the unmarked
     * setting, the block flags and both status listeners, but not the XLIFF listener. The
     * configuration is applied before the tag context, which is chained to this extractor's
     * context.
     */
    private BaseExtractor makeExtractor(String datatype, Configuration c) {
        BaseExtractor result = (BaseExtractor) extractorFactory.createExtractor(datatype);
        // Example: after this extractor reads EXCLUDE_UNMARKED, m_bExtractUnmarked is false. With
        // inheritance on, the child also starts with it false.
        result.m_bExtractUnmarked = s_bExtractEmbeddedInherit ? m_bExtractUnmarked : s_bExtractEmbeddedUnmarkedDefault;
        result.m_bInExtractBlock = m_bInExtractBlock;
        result.m_bInExcludeBlock = m_bInExcludeBlock;
        result.setListener(this.getListener());
        result.setWarningListener(this.getWarningListener());
        result.setConfiguration(c);
        result.setTagGenerationContext(result.createTagGenerationContext(tagGenerationContext));
        return result;
    }

    public PseudoDom switchExtractor(String dataFormat, String toTranslate) throws ExtractorException {
        return switchExtractor(dataFormat, toTranslate, getConfiguration());
    }

    /**
     * Requires init to have run, since it reuses the current input's codeset, locale and rules for
     * a string input. The child writes into a fresh output built from the current one. Its
     * pseudo-dom is returned for the caller to place, and this extractor's own pseudo-dom is left
     * alone.
     */
    public PseudoDom switchExtractor(String datatype, String toTranslate, Configuration config) throws ExtractorException {
        ExtractorInput currentInput = getInput();

        ExtractorInputImpl newInput = new ExtractorInputImpl();
        newInput.setDatatype(datatype);
        newInput.setInputString(toTranslate);
        newInput.setCodeset(currentInput.getCodeset());
        newInput.setLocale(currentInput.getLocale());
        newInput.setRules(currentInput.getRules());

        BaseExtractor ex = makeExtractor(newInput.getDatatype(), config);

        ExtractorOutputImpl newOutput = new ExtractorOutputImpl(output);
        ex.init(newInput, newOutput);
        ex.extract();
        return newOutput.getPseudoDom();
    }

    /**
     * Turns the current rules Properties into a commons Configuration for the JSON filter. Only
     * the source locale is set; the target locale is null and paragraphs per page is 0.
     */
    public JSONFilter initializeJsonFilter() {
        ExtractorInput currentInput = getInput();

        JSONFilter filter = new JSONFilter();
        Configuration jsonConfig = ConfigurationConverter.getConfiguration(currentInput.getRules());
        filter.setConfiguration(jsonConfig);
        filter.setSourceLocale(currentInput.getLocale());
        filter.setTargetLocale(null);
        filter.setParagraphsPerPage(0);

        return filter;
    }

    /**
     * Needs setFactory to have been called first, since it delegates to the factory.
     */
    public Codec getEncoder(String datatype) {
        Codec result = extractorFactory.createCodec(datatype);
        return result;
    }

    /**
     * Peeks at the first character. If it is U+FEFF, the reader already sits past it and is
     * returned as is. Otherwise the reader is closed and a new one opened, so the caller still
     * gets that first character. Example: for "abc", 'a' is read, then the source is reopened and
     * the caller reads "abc". An empty input returns -1 and is also reopened.
     */
    public Reader readInput() throws ExtractorException {
        Reader reader = getInputReader();

        //
        // -- skip a leading byte order mark; otherwise reopen the input
        // so that no character is lost.
        //
        try {
            if (reader.read() == 0xfeff) {
                return reader;
            }

            reader.close();
            return getInputReader();
        } catch (IOException ex) {
            throw new ExtractorException("invalid input source", ex);
        }
    }

    /**
     * Builds a new reader from scratch on each call, which is what lets readInput reopen the
     * source. Bytes take priority over a file, and a file over a string. The codeset is applied to
     * bytes and files only. With none of the three set, it throws.
     */
    private Reader getInputReader() throws ExtractorException {
        Reader reader = null;
        if (input.getInputBytes() != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(input.getInputBytes());
                reader = new InputStreamReader(bis, input.getCodeset());
            } catch (UnsupportedEncodingException ex) {
                throw new ExtractorException("invalid encoding " + input.getCodeset(), ex);
            }
        } else if (input.getInputFile() != null) {
            try {
                reader = new InputStreamReader(new FileInputStream(input.getInputFile()), input.getCodeset());
            } catch (UnsupportedEncodingException ex) {
                throw new ExtractorException("invalid encoding " + input.getCodeset(), ex);
            } catch (IOException ex) {
                throw new ExtractorException("invalid source url " + input.getInputFile(), ex);
            }
        } else if (input.getInputString() != null) {
            reader = new StringReader(input.getInputString());
        } else {
            throw new ExtractorException("no input source");
        }
        return reader;
    }

    /**
     * Each keyword must match the whole comment, allowing only leading dashes and then whitespace.
     * "-- BEGIN_EXCLUDE" matches, but "-- BEGIN_EXCLUDE now" or a trailing space does not. Because
     * the matches are full and the keywords differ, at most one branch applies.
     */
    public void readMetaMarkup(String comment) {
        if (Pattern.matches("^-*\\s*" + s_excludeUnmarked, comment)) {
            m_bExtractUnmarked = false;
        } else if (Pattern.matches("^-*\\s*" + s_extractUnmarked, comment)) {
            m_bExtractUnmarked = true;
        } else if (Pattern.matches("^-*\\s*" + s_extractNext, comment)) {
            m_bExtractNext = true;
        } else if (Pattern.matches("^-*\\s*" + s_excludeNext, comment)) {
            m_bExcludeNext = true;
        } else if (Pattern.matches("^-*\\s*" + s_beginExclude, comment)) {
            m_bInExcludeBlock = true;
        } else if (Pattern.matches("^-*\\s*" + s_endExclude, comment)) {
            m_bInExcludeBlock = false;
        } else if (Pattern.matches("^-*\\s*" + s_beginExtract, comment)) {
            m_bInExtractBlock = true;
        } else if (Pattern.matches("^-*\\s*" + s_endExtract, comment)) {
            m_bInExtractBlock = false;
        }
    }

    /**
     * Decides for one item, in this order: EXTRACT_NEXT, EXCLUDE_NEXT, extract block, exclude
     * block, then the unmarked setting. EXTRACT_NEXT also drops a pending EXCLUDE_NEXT. Example:
     * inside BEGIN_EXCLUDE with EXTRACT_NEXT pending, the first call returns false and the next
     * returns true.
     */
    public boolean exclude() {
        if (m_bExtractNext) {
            m_bExtractNext = false;
            m_bExcludeNext = false;
            return false;
        } else if (m_bExcludeNext) {
            m_bExcludeNext = false;
            return true;
        } else if (m_bInExtractBlock) {
            return false;
        } else if (m_bInExcludeBlock) {
            return true;
        }
        return !m_bExtractUnmarked;
    }

    public TagGenerationContext getTagGenerationContext() {
        return tagGenerationContext;
    }

    public void setTagGenerationContext(TagGenerationContext value) {
        tagGenerationContext = value;
    }

    public ExtractionSupport getExtractionSupport() {
        return extractionSupport;
    }

}
