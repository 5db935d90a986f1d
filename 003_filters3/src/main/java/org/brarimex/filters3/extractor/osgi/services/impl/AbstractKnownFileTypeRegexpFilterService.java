/*
 * Base for filter services that recognise files by a fixed extension list and extract them with a
 * hardcoded regexp rules file. Extraction drives a Converter, and alignment drives a Merger. Each
 * call registers the listener for its own duration and unregisters it in a finally block. On any
 * failure, each call deletes its output file and wraps the error in FilterServiceException.
 * supports() lowercases the file's extension and looks it up in getKnownFileExtensions(). The same
 * index then selects the pretty name, so subclasses must keep the two arrays parallel.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.merger.Merger;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public abstract class AbstractKnownFileTypeRegexpFilterService extends AbstractFilterService
{
	/**
	 * An unmodifiable empty map: nothing can be added to it.
	 */
	protected static Map<String, ConfigurationValueHolder> _systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

	/**
	 * Constructor of the AbstractKnownFileTypeRegexpFilterService.
	 * 
	 * @param filter
	 *            RegexpDocumentWriter to be used for this Filter
	 * @param aligner
	 *            RegexpDocumentAligner to be used for this Filter
	 */
	public AbstractKnownFileTypeRegexpFilterService(RegexpDocumentWriter filter,
			RegexpDocumentAligner aligner)
	{
		super(filter, aligner);		
	}

	public abstract String getDatatype();
	/**
	 * Entries should be lowercase, because supports() lowercases the incoming extension; a
	 * mixed-case entry would never match.
	 */
	protected abstract String[] getKnownFileExtensions();
	/**
	 * Must have the same order and length as getKnownFileExtensions(), since supports() indexes
	 * both arrays with one index.
	 */
	protected abstract String[] getKnownPrettyNames();
	protected abstract String getHardcodedRulesFileName();
	
	@Override
	public XliffDocument createXliffDocument(File sourceFile,
			File xliffFile, Locale sourceLocale, Locale targetLocale,
			Configuration configuration,
			Integer paragraphsPerPage,
            XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException
	{
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(listener);
		// Start is signalled before any work. The finally block then always signals end and drops
		// the listener, even when extraction throws.
		XliffNotificationUtils.notifyStart(xliffNotificationSupport);
		try
		{
			Converter conv = new Converter();
			conv.setXliffNotificationListener(listener);
			conv.setConfiguration(configuration);
			conv.setInputFile(sourceFile.getPath());
			conv.setTargetXliffFile(xliffFile);
			// A null default leaves encoding unset on the Converter when the key is absent.
			conv.setIanaEncoding(configuration.getString("converter.extractor.encoding", null));
			conv.setTargetEncoding(configuration.getString("converter.extractor.targetencoding", null));
			conv.setLocale(sourceLocale);
			conv.setTargetLocale(targetLocale);

			// The rules path comes from the subclass. The datatype passed is always "regexp",
			// whatever getDatatype() returns.
			conv.setRules(getHardcodedRulesFileName());
			conv.setDatatype("regexp");
			conv.setParagraphsPerPage(paragraphsPerPage);

			return conv.extract();
		}
		catch (Throwable e)
		{
			// Removes a partly written XLIFF file so a failed extraction leaves nothing behind.
			FileUtils.deleteQuietly(xliffFile);
			throw new FilterServiceException(e);
		}
		finally
		{
	        XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
	        xliffNotificationSupport.unregisterListener(listener);
		}
	}
	
	/**
	 * Aligns an Xliff with a target Document.
	 * 
	 * @param sourceFile
	 *            File object
	 * @param doc
	 *            XliffDocument to be aligned
	 * @param targetFile
	 *            File Object representing the target File
	 * @param listener
	 *            listener notified when saving starts and ends
	 * @throws XliffNotificationException
	 */
	@Override
	public void align(File sourceFile, XliffDocument doc,
			File targetFile, Configuration configuration,
			XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException
	{
		if (doc == null) throw new FilterServiceException("null xliff file");
		if (targetFile == null) throw new FilterServiceException("null target file");
		// Unlike the null checks, this precondition throws IllegalArgumentException rather than
		// FilterServiceException.
		if (!doc.useHiddenSegments()) throw new IllegalArgumentException(Messages.getString("FilterService.3"));
        XliffNotificationSupport n = new XliffNotificationSupport();
        n.registerListener(listener);
        XliffNotificationUtils.notifyStartSave(n);
		try
		{
			Merger merger = new Merger();
			merger.setXliffNotificationListener(listener);
			merger.setConfiguration(configuration);
			// The target is always written with the literal encoding "UTF-8".
			merger.writeDocument(doc, targetFile.getAbsolutePath(), "UTF-8");
		}
		catch (Throwable e)
		{
			// A failed merge deletes the target file rather than leaving partial output.
			FileUtils.deleteQuietly(targetFile);
			throw new FilterServiceException(e);
		}
		finally
		{
	        XliffNotificationUtils.notifyEndSave(n);
	        n.unregisterListener(listener);
		}
	}
	
	/**
	 * Retrieves possible non system (job) related configurations.
	 * 
	 * @return the base regexp configurations for this Filter Service
	 */
	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
	{
		// Returns the base regexp configuration set; no subclass-specific entries are added here.
		Map<String, ConfigurationValueHolder> configurations = RegexpConfigurationHelper.getBaseRegexpConfiguration();
		return configurations;
	}

	/**
	 * Return true if the filter can handle the source file.
	 * 
	 * @param sourceFile
	 */
	@Override
	public ContentDetectorInfo<FilterService> supports(File sourceFile, List<File> ruleDirs)
	{
		ContentDetectorInfo<FilterService> result = null;
		// Example: "Index.HTML" gives "html". A name with no extension, such as "README", gives an
		// empty string, which matches no entry, so null is returned.
		String extension = FilenameUtils.getExtension(sourceFile.getName()).toLowerCase(java.util.Locale.ROOT);
		int i = ArrayUtils.indexOf(getKnownFileExtensions(), extension);
		if (i != -1)
		{
			// On a match the result carries Integer.MAX_VALUE, the subclass rules file and this
			// service. Extension and pretty name are taken from the same index i.
			result = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, getHardcodedRulesFileName(), this);
			result.setExtension(getKnownFileExtensions()[i]);
			result.setPrettyName(getKnownPrettyNames()[i]);
		}
		return result;
	}
}
