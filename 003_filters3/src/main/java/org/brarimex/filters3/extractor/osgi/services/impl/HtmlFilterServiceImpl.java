/*
 * Filter service for html, htm, asp and jsp files built on the regexp base class. The rule text is
 * a string constant that a static initializer writes once per class load to a temporary file. That
 * file's absolute path is then shared by the document writer given to every instance and by
 * extraction through getHardcodedRulesFileName(). The extension and pretty-name arrays are
 * parallel, as the base supports() requires.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;

public class HtmlFilterServiceImpl extends AbstractKnownFileTypeRegexpFilterService
{

	private static final String DATATYPE = "html";
	
	protected static final String EXTENSION_HTML = "html";
	protected static final String EXTENSION_HTM = "htm";
	private static final String EXTENSION_ASP = "asp";
	private static final String EXTENSION_JSP = "jsp";

	private static final String PRETTY_NAME_HTML = "Hypertext Markup Language (*.html)";
	private static final String PRETTY_NAME_HTM = "Hypertext Markup Language (*.htm)";
	private static final String PRETTY_NAME_ASP = "Active Server Page (*.asp)";
	private static final String PRETTY_NAME_JSP = "Java Server Page (*.jsp)";

	/**
	 * Order matters: index i here must correspond to index i in s_knownPrettyNames.
	 */
	private static String[] s_knownExtensions = { EXTENSION_HTML, EXTENSION_HTM, EXTENSION_ASP, EXTENSION_JSP };
	private static String[] s_knownPrettyNames = { PRETTY_NAME_HTML, PRETTY_NAME_HTM, PRETTY_NAME_ASP, PRETTY_NAME_JSP };

	/**
	 * A HashMap, so iteration order does not follow the order of the lists returned below.
	 */
	private final static Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
	static
	{
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_HTM, EXTENSION_HTM);
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_HTML, EXTENSION_HTML);
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_ASP, EXTENSION_ASP);
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_JSP, EXTENSION_JSP);
	}

	private static final String RULESNAME = "html.rules";

	/**
	 * Java escaping halves the backslashes, so each "\\\\" in the source becomes two backslash
	 * characters in the written file.
	 */
	private static final String RULES = 
			"# Regexps for parsing HTML files.\r\n" + 
			"\r\n" +
            "paragraphPrefix.0=^\r\n" +
            "paragraphSuffix.0=$\r\n" +
            "paragraphFormat.0=html-included\r\n" + 
            "\r\n" + 
        	"internalTag.1=&lt;.*?&gt;\r\n" + 
            "internalTag.2=<[^>]*?>\r\n" + 
        	"internalTag.3=\\\\$\\\\{[^\\\\{]*?\\\\}\r\n" +
        	"internalTag.4=&amp;[^ ;]*?;\r\n" + 
            "internalTag.5=&[^; ]*?;\r\n";
	
	/**
	 * Set by the static block below, which runs before any constructor, so instances always see a
	 * path.
	 */
	private static String s_rulesFileName;
	
	/**
	 * Rules are materialised once per class load into a newly created temp file owned by this
	 * process.
	 */
	static 
	{
		try
		{
			// A fresh temp file per class load, scheduled for deletion when the JVM exits. An
			// IOException here aborts class initialisation, so the class cannot be used.
			File file = File.createTempFile("AP4-", "-" + RULESNAME);
			file.deleteOnExit();
			FileUtils.writeStringToFile(file, RULES, "UTF8");
		
			s_rulesFileName = file.getAbsolutePath();
		}
		catch (IOException ex) 
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Basic constructor of an HtmlFilter. It provides the RegexpDocumentWriter
	 * built on the html rules and the RegexpDocumentAligner for the base
	 * implementation.
	 */
	public HtmlFilterServiceImpl()
	{
		// Each instance gets its own writer, but all instances read the same shared rules file.
		super(new RegexpDocumentWriter(s_rulesFileName),
				new RegexpDocumentAligner());
	}

	/**
	 * This function returns all extensions that the html filter supports.
	 * 
	 * @return a list of extensions (strings) that this filter accepts
	 */
	public String[] getKnownFileExtensions()
	{
		// The shared static array is returned directly, so a caller writing into it changes what
		// supports() matches for every instance.
		return s_knownExtensions;
	}

	/**
	 * This function returns all pretty names that the html filter supports.
	 * 
	 * @return a list of all pretty names (strings) that this filter accepts.
	 */
	public String[] getKnownPrettyNames()
	{
		return s_knownPrettyNames;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations()
	{
		Map<String, ConfigurationValueHolder> configs = new LinkedHashMap<String, ConfigurationValueHolder>();

		// Declares a boolean option offering true and false as choices.
		ConfigurationValueHolder decodeHtmlEntities = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Decode Html Entities", Arrays.asList(new Boolean[] { true, false }), false, false, false);

		configs.put("decodeEntities", decodeHtmlEntities);
		return configs;
	}

	@Override
	public List<String> getSupportedExtensions()
	{
		// A new list is built on each call, so callers may modify it without affecting the filter.
		List<String> list = new ArrayList<String>();
		list.add(EXTENSION_HTML);
		list.add(EXTENSION_HTM);
		list.add(EXTENSION_ASP);
		list.add(EXTENSION_JSP);
		return list;
	}

	@Override
	public List<String> getPrettyNames()
	{
		List<String> list = new ArrayList<String>();
		list.add(PRETTY_NAME_HTML);
		list.add(PRETTY_NAME_HTM);
		list.add(PRETTY_NAME_ASP);
		list.add(PRETTY_NAME_JSP);
		return list;
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs()
	{
		return PRETTY_NAME_EXTENSION_PAIRS;
	}

	@Override
	public boolean isClonable()
	{
		return false;
	}

	@Override
	public String getDatatype() 
	{
		return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
	}

	@Override
	protected String getHardcodedRulesFileName() 
	{
		return s_rulesFileName;
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// Creating a new instance does not rewrite the rules file, because that happens only once
		// in the static initializer.
		HtmlFilterServiceImpl filter = new HtmlFilterServiceImpl();
		return filter;
	}
}
