package org.brarimex.filters3.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.Extractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorFactory;
import org.brarimex.filters3.common.ExtractorInputImpl;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.pseudodom.WhitespaceNormalizer;
import org.brarimex.filters3.pseudodom.XmlCtrlCharConverter;
import org.brarimex.filters3.validator.maxlen.MaxLenVerifier;
import org.brarimex.filters3.validator.rules.RulesVerifier;
import org.brarimex.filters3.validator.rules.regexprules.RegexpRulesVerifier;
import org.brarimex.filters3.validator.rules.xmlrules.XmlRulesVerifier;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.LinkedProperties;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.model.EOL;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;

/**
 * Main business logic entry point of the converter.
 *
 * To use:
 *
 * Create an instance: <code>Converter conv = new Converter();</code>
 *
 * Set input file, encoding, internal format, and locale(s):
 * <pre>{@code
 * conv.setInputFile(path);
 * conv.setJavaEncoding("ISO-8859-1");
 * conv.setDatatype(type);
 * conv.setLocale("en_US");
 * }
 * </pre>
 *
 * Set callbacks as necessary:
 * <pre>{@code
 * conv.setListener(listener);
 * conv.setXliffNotificationListener(xliffListener);
 * conv.setConfiguration(config);
 * }
 * </pre>
 *
 * Do the operation
 * <pre>{@code
 * XliffDocument doc = conv.extract();
 * }
 * </pre>
 */
public class Converter extends SystemConfigurable implements Configurable {
	static public final String KEY_CONVERTER_WRITE_TXML = "filter.extractor.writetxml";
	static public final String KEY_CONVERTER_NORMALIZE_WS = "filter.extractor.normalizewhitespace";
	static public final String KEY_CONVERTER_VALIDATE = "filter.extractor.validate";
	static public final String KEY_CONVERTER_DEBUG = "filter.extractor.debug";

	static final public Locale s_defaultLocale = Locale.US;
	static final public String s_defaultIanaEncoding = "UTF-8";
	static final public String s_defaultJavaEncoding = "UTF8";

	private static final int s_defaultParagraphsPerPage = 0;

	private ExtractorFactory extractorFactory = new ExtractorFactory();

	private Configuration config;
	private Properties rules = new Properties();

	private Locale locale = s_defaultLocale;
	private Locale targetLocale;
	private String encoding = s_defaultJavaEncoding;
	private String datatype = null;
	private String targetEncoding = null;
	private ExtractorInputImpl input = new ExtractorInputImpl();
	private XliffParagraphReaderCallback paragraphCallback;

	private ProcessStatusListener listener;
	private ProcessStatusListener warningListener;
	private XliffNotificationListener xliffListener;

	private int paragraphsPerPage = s_defaultParagraphsPerPage;
	private File targetXliffFile;
	private RulesVerifier rulesVerifier;
	private MaxLenVerifier maxlenVerifier;

	private boolean debug = false;
	private boolean normalizeWs = false;
	private boolean validate = false;
	private boolean writeTxml = false;

	public Converter() {
		super("properties/converter/filter.properties");
	}

	/**
	 * Merges the given configuration with the system configuration and refreshes local fields with the resulting
	 * settings.
	 * 
	 * @param userConfig configuration to use
	 */
	@Override
	public void setConfiguration(Configuration userConfig) {
		// The configured flags fall back to their current values, so a key missing from the merged
		// configuration keeps the earlier setting.
		config = mergeConfigs(userConfig);

		writeTxml = config.getBoolean(KEY_CONVERTER_WRITE_TXML, writeTxml);
		normalizeWs = config.getBoolean(KEY_CONVERTER_NORMALIZE_WS, normalizeWs);
		validate = config.getBoolean(KEY_CONVERTER_VALIDATE, validate);
		debug = config.getBoolean(KEY_CONVERTER_DEBUG, debug);
	}

	@Override
	public Configuration getConfiguration() {
		return config;
	}

	/**
	 * Clears all settings to allow a Converter object to be used
	 * for multiple files without interference between them.
	 */
	public void reset() {
		// Only the input-related state is reset; configuration, listeners, rules, paragraph
		// callback, page size, target file and any kept verifiers survive.
		locale = s_defaultLocale;
		targetLocale = null;
		encoding = s_defaultJavaEncoding;
		datatype = null;
		targetEncoding = null;
		// A new input object drops any file, string or byte input and the EOL and BOM flags from
		// the previous document.
		input = new ExtractorInputImpl();
	}

	/**
	 * Loads the rules from the given file. A blank name clears the rules.
	 *
	 * @param rulesFileName
	 *            rules file name
	 */
	public void setRules(String rulesFileName) {
		if (StringUtils.isBlank(rulesFileName)) {
			// An empty Properties, not null, is pushed to the input, so later code always sees a
			// rules object.
			rules = new Properties();
			input.setRules(rules);
			return;
		}
		if (!new File(rulesFileName).exists()) {
			throw new RuntimeException("Rules file `" + rulesFileName + "' not found");
		}

		InputStream stream = null;
		try {
			stream = new FileInputStream(rulesFileName);
			// LinkedProperties is used for file loading, which presumably keeps the file's rule
			// order; plain Properties set via the other overload need not.
			rules = new LinkedProperties();
			rules.load(stream);
			input.setRules(rules);
		} catch (IOException ex) {
			throw new RuntimeException("Rules file cannot be loaded", ex);
		} finally {
			// The stream is closed quietly in every case, so a close failure never hides a load
			// error.
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Sets the rules.
	 *
	 * @param rules
	 *            rules
	 */
	public void setRules(Properties rules) {
		// The rules are stored by reference, so changes the caller makes afterwards reach the next
		// extraction.
		this.rules = rules;
		input.setRules(rules);
	}

	/**
	 * Sets the input file and detects its EOL and BOM status.
	 *
	 * @param filename
	 *            filename
	 */
	public void setInputFile(String filename) {
		input.setInputFile(filename);
		input.setFilename(filename);

		// Guess and set the EOL and BOM status
		try {
			FileStatus status = FileUtils.getStatus(new File(filename));
			EOL eol = status.getEol();
			// A file whose line endings cannot be determined is treated as Windows style.
			if (eol == null) {
				eol = EOL.WIN;
			}

			switch (eol) {
			case WIN:
				input.setEol("dos");
				break;
			case MAC:
				input.setEol("mac");
				break;
			case DEFAULT:
				input.setEol("unix");
				break;
			// Any other EOL value leaves the input's EOL setting unchanged.
			default:
				break;
			}

			// Only the presence of a BOM is recorded, not which BOM was found.
			input.setBOM(status.getBom() != null);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sets a string as input.
	 *
	 * @param string
	 *            String containing input
	 * @param originalFilename
	 *            filename to use as "original" for the created document.
	 * 
	 *            If null, then "(string)" is used.
	 */
	public void setInputString(String string, String originalFilename) {
		input.setInputString(string);
		// The placeholder name becomes the document's original filename and also the source of the
		// extension used to guess the datatype.
		input.setFilename(originalFilename != null ? originalFilename : "(string)");
	}

	/**
	 * Sets a byte array as input.
	 * 
	 * @param bytes
	 * @param originalFilename
	 *            filename to use as "original"; if null, then "(bytes)" is used.
	 */
	public void setInputBytes(byte[] bytes, String originalFilename) {
		input.setInputBytes(bytes);
		input.setFilename(originalFilename != null ? originalFilename : "(bytes)");

	}

	/**
	 * Allows the data type to be explicitly specified. Normally if no data type is specified, the type is guessed from
	 * the file's extension.
	 *
	 * @param datatype
	 *            name of an installed data type, or null to revert to guessing
	 */
	public void setDatatype(String datatype) {
		this.datatype = datatype;
		input.setDatatype(datatype);
	}

	/**
	 * Returns the currently set datatype
	 *
	 * @return the currently set datatype.
	 */
	public String getDatatype() {
		return datatype;
	}

	/**
	 * Sets the source locale from its string form.
	 *
	 * @param locale
	 *            Locale as string
	 */
	public void setLocale(String locale) {
		// XXX validate locale string
		setLocale(Locale.makeLocale(locale));
	}

	/**
	 * Sets the source locale.
	 *
	 * @param locale
	 *            Locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		input.setLocale(locale);
	}

	/**
	 * Sets the target locale.
	 *
	 * @param targetLocale
	 *            target locale
	 */
	public void setTargetLocale(Locale targetLocale) {
		this.targetLocale = targetLocale;
	}

	/**
	 * Sets the Iana name of the encoding , which will be mapped to the corresponding Java encoding.
	 *
	 * @param encoding
	 *            IANA encoding name of charset in which content is stored
	 */
	public void setIanaEncoding(String encoding) {
		// A null name is passed through unmapped, which leaves the encoding unset so validateInput
		// guesses it from the file.
		String javaEncoding = encoding;
		if (encoding != null) {
			javaEncoding = CodesetMapper.getJavaEncoding(encoding);
			if (javaEncoding == null) {
				throw new RuntimeException("unknown Iana encoding " + encoding);
			}
		}

		this.encoding = javaEncoding;
		input.setCodeset(javaEncoding);
	}

	/**
	 * Sets the Java name of the encoding.
	 *
	 * @param encoding
	 *            Java encoding name of charset in which content is stored
	 */
	public void setJavaEncoding(String encoding) {
		this.encoding = encoding;
		input.setCodeset(encoding);
	}

	/**
	 * Sets the target encoding.
	 *
	 * @param encoding
	 *            IANA encoding name of the target charset.
	 */
	public void setTargetEncoding(String encoding) {
		if (StringUtils.isNotBlank(encoding)) {
			// The name is only checked here; the IANA form, not the mapped Java name, is stored.
			String javaEncoding = CodesetMapper.getJavaEncoding(encoding);
			if (javaEncoding == null) {
				throw new RuntimeException("unknown Iana encoding " + encoding);
			}
		}
		targetEncoding = encoding;
	}

	/**
	 * Sets a call-back for notifying the calling application of document paragraphs
	 *
	 * @param callback
	 *            call-back object, implementing {@link XliffParagraphReaderCallback}
	 */
	public void setParagraphCallback(XliffParagraphReaderCallback callback) {
		paragraphCallback = callback;
	}

	/**
	 * Optional parameter of the call-back object for user notification.
	 *
	 * @param listener
	 *            call-back object, implementing {@link ProcessStatusListener}
	 */
	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Optional parameter for warning notification.
	 *
	 * @param listener
	 *            call-back object, implementing {@link ProcessStatusListener}
	 */
	public void setWarningListener(ProcessStatusListener listener) {
		warningListener = listener;
	}

	public void setXliffNotificationListener(XliffNotificationListener listener) {
		xliffListener = listener;
	}

	/**
	 * Sets the number of paragraphs per page.
	 *
	 * @param paragraphsPerPage
	 *            number of paragraphs per page, or null for the default
	 */
	public void setParagraphsPerPage(Integer paragraphsPerPage) {
		if (paragraphsPerPage == null) {
			this.paragraphsPerPage = s_defaultParagraphsPerPage;
		} else {
			// Zero is the default; the value is passed unchanged to the extractor output.
			this.paragraphsPerPage = paragraphsPerPage;
		}
	}

	/**
	 * Sets the target XLIFF file passed on to the extractor output.
	 *
	 * @param targetXliffFile
	 *            target XLIFF file
	 */
	public void setTargetXliffFile(File targetXliffFile) {
		this.targetXliffFile = targetXliffFile;
	}

	/**
	 * Guesses the encoding and datatype if they are not set, and checks that the input is complete.
	 *
	 * @throws RuntimeException
	 *             when no input, locale or datatype is available
	 */
	private void validateInput() {
		// try to figure out encoding first
		if (encoding == null) {
			// Guessing only works for file input; string and byte input with no encoding fall back
			// to the default.
			encoding = guessInputEncoding();
			if (encoding == null) {
				warn(input.getInputFile() + ": encoding guesser failed, using " + s_defaultJavaEncoding);
				encoding = s_defaultJavaEncoding;
			} else if (debug) {
				System.err.println(input.getInputFile() + ": encoding guessed as " + encoding);
			}
			input.setCodeset(encoding);
		}

		if ((input.getInputFile() == null) && (input.getInputString() == null) && (input.getInputBytes() == null)) {
			speak("Extraction error: no input specified.");
			throw new RuntimeException("converter: no input specified");
		}

		if (locale == null) {
			speak("Extraction error: no locale specified.");
			throw new RuntimeException("converter: no locale specified");
		}

		// The datatype is guessed only when none is set, so an explicit datatype always wins over
		// the file extension.
		if (StringUtils.isEmpty(datatype)) {
			datatype = guessInputFormat();
			input.setDatatype(datatype);
		}
		if (StringUtils.isEmpty(datatype)) {
			speak("Extraction error: no datatype specified.");
			throw new RuntimeException("converter: no datatype specified");
		}
	}

	/**
	 * Converts the source document to XLIFF and returns it as {@link XliffDocument}.
	 *
	 * <p>
	 * If a paragraph callback is set, the paragraphs are passed to it and null is returned.
	 * </p>
	 *
	 * @return document
	 */
	public XliffDocument extract() {
		// The progress percentages below are fixed milestones; a listener that returns false at
		// any of them aborts the run with UserAbortException.
		speakXliff(5);
		validateInput();

		// When no target encoding is set, a Unicode source encoding is reused for the target, so
		// UTF-16 input stays UTF-16; a non-Unicode source leaves it blank.
		if (StringUtils.isBlank(targetEncoding)
				&& CodesetMapper.isJavaUnicodeEncoding(CodesetMapper.getJavaEncoding(encoding))) {
			targetEncoding = encoding;
		}
		// All settings are copied to the input again because fields such as locale and rules can
		// be changed after their setters ran.
		input.setCodeset(encoding);
		input.setTargetEncoding(targetEncoding);
		input.setLocale(locale);
		input.setDatatype(datatype);
		input.setRules(rules);

		Extractor extractor = extractorFactory.createExtractor(datatype);

		ExtractorOutputImpl output = new ExtractorOutputImpl(locale.toString(), input.getFilename(),
				input.getDatatype(), paragraphsPerPage, targetXliffFile);

		extractor.setListener(listener);
		extractor.setWarningListener(warningListener);
		extractor.setXliffNotificationListener(xliffListener);
		extractor.setConfiguration(getConfiguration());

		// Pass the data to the extractor
		extractor.init(input, output);

		speakXliff(10);

		try {
			extractor.extract();
		} catch (ExtractorException ex) {
			speak("Extraction error: " + ex);
			throw new RuntimeException(ex);
		}

		speakXliff(45);
		// Control characters are converted before optional whitespace normalization, and both run
		// before paragraphs or the document are produced, so both outputs see the cleaned content.
		XmlCtrlCharConverter.convertChars(output.getPseudoDom());
		if (normalizeWs) {
			WhitespaceNormalizer.normalize(output.getPseudoDom());
		}

		speakXliff(50);
		if (paragraphCallback != null) {
			output.produceParagraphs(paragraphCallback, targetLocale);
			speakXliff(100);
			// With a paragraph callback no document is built, so callers get null and writeTxml is
			// not applied.
			return null;
		}

		speakXliff(55);
		XliffDocument result = null;
		try {
			result = output.getDocument(targetLocale);
		} catch (Throwable ex) {
			speak("XLIFF generation error: " + ex);
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

		speakXliff(95);
		if (writeTxml) {
			// The TXML result is not kept; only the call is made.
			output.getTxmlDocument();
		}
		speakXliff(100);
		return result;
	}

	/**
	 * Checks lengths against the given locale; with reuseVerifier the first verifier is kept, and
	 * its locale and target encoding stay fixed for later calls.
	 */
	public boolean verifyMaxlen(String maxLenLocale, boolean reuseVerifier) {
		validateInput();
		input.setCodeset(encoding);
		input.setLocale(locale);
		input.setTargetEncoding(targetEncoding);
		input.setDatatype(datatype);
		input.setRules(rules);

		if (maxlenVerifier == null) {
			// A kept verifier keeps the locale and target encoding it was created with, even if
			// other values are passed later.
			maxlenVerifier = new MaxLenVerifier(input, maxLenLocale, targetEncoding);
		}
		// The current input is given to a kept verifier each time, so it checks the latest
		// document.
		maxlenVerifier.setInput(input);
		maxlenVerifier.setListener(listener);
		maxlenVerifier.setDebug(debug);
		boolean result = maxlenVerifier.verify();
		if (!reuseVerifier) {
			maxlenVerifier = null;
		}
		return result;

	}

	/**
	 * Runs the regexp rules verifier without report and without keeping the verifier.
	 *
	 * @return true if successful
	 */
	public boolean verifyRules() {
		return verifyRules(false, false, false);
	}

	/**
	 * Runs rules verifier using XML element or regexp rules.
	 *
	 * @param verifyXmlRules
	 *            whether to use XML elements as rules
	 * @param createReport
	 *            whether to create a report of this verification (use #getFinalRulesVerificationReport to retrieve it)
	 * @param reuseVerifier
	 *            whether to keep the verifier for further calls
	 *
	 * @return true if the verification succeeds
	 */
	public boolean verifyRules(boolean verifyXmlRules, boolean createReport, boolean reuseVerifier) {
		validateInput();
		input.setCodeset(encoding);
		input.setLocale(locale);
		input.setDatatype(datatype);
		input.setRules(rules);

		// The type of a kept verifier is fixed on creation; verifyXmlRules is ignored while one is
		// kept.
		if (rulesVerifier == null) {
			if (verifyXmlRules) {
				rulesVerifier = new XmlRulesVerifier(input);
			} else {
				rulesVerifier = new RegexpRulesVerifier(input);
			}
		}
		rulesVerifier.setInput(input);
		rulesVerifier.setListener(listener);
		rulesVerifier.setCreateReport(createReport);
		boolean result = rulesVerifier.verify();
		if (!reuseVerifier) {
			rulesVerifier = null;
		}
		return result;
	}

	/**
	 * Returns null unless a verifier was kept by passing reuseVerifier as true;
	 * endRulesVerification drops it.
	 */
	public String getFinalRulesVerificationReport() {
		if (rulesVerifier != null) {
			return rulesVerifier.getReport();
		}
		return null;
	}

	public void endRulesVerification() {
		rulesVerifier = null;
	}

	/**
	 * Reads in the file and guesses the encoding.
	 *
	 * @return the guessed encoding.
	 */
	private String guessInputEncoding() {
		String fileName = input.getInputFile();
		if (fileName == null) {
			return null;
		}

		try {
			CharsetPrinter guesser = new CharsetPrinter();
			String result = guesser.guessEncoding(new File(fileName));
			// fall back to Cp1252 when no usable encoding was found
			if (result == null || result.equals("void")) {
				result = "Cp1252";
			}
			return result;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Takes the extension of the specified file and tries to guess the type of file.
	 *
	 * @return the datatype
	 */
	private String guessInputFormat() {
		if (input.getFilename() == null) {
			return null;
		}

		// The extension comes from the display filename and is lowercased with the root locale, so
		// "FILE.XML" maps like "file.xml".
		String ext = FilenameUtils.getExtension(input.getFilename()).toLowerCase(java.util.Locale.ROOT);
		return extractorFactory.getDatatypeByExtension(ext);
	}

	/**
	 * Method for writing messages via the ProcessStatusListener callback.
	 *
	 * @param message
	 *            message to speak
	 */
	private void speak(String message) {
		if (listener != null) {
			try {
				// An IOException from the listener is taken as a request to stop the whole run.
				listener.listen(0, 0, message);
			} catch (IOException ex) {
				throw new UserAbortException();
			}
		}
	}

	/**
	 * Method for writing warning messages via the warning ProcessStatusListener callback.
	 *
	 * @param message
	 *            message to output as a warning
	 */
	private void warn(String message) {
		if (warningListener != null) {
			try {
				warningListener.listen(0, 0, message);
			} catch (IOException ex) {
				throw new UserAbortException();
			}
		}
	}

	private void speakXliff(int percentage) {
		if (xliffListener == null) {
			return;
		}

		boolean ret = xliffListener.handleEvent(new XliffNotificationInfo(XliffNotificationTypeEnum.PERCENTAGE_CREATION,
				new Date().getTime(), Float.valueOf(percentage)));

		if (!ret) {
			throw new UserAbortException();
		}
	}
}
