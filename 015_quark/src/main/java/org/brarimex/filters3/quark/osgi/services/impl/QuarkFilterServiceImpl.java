/*
 * Registers the .tag file type with the filter-service framework and carries out its two jobs:
 * createXliffDocument converts a source file to XLIFF through the filter class, and align merges a
 * translated XLIFF document back into a target file through QuarkAligner. Both check their
 * arguments and report start and end to the listener through an XliffNotificationSupport made for
 * that call. On failure, both delete the output file and rethrow the error as
 * FilterServiceException. The other methods describe the format: its name, extension, datatype,
 * empty configuration maps, and a detector that claims files by extension alone.
 */
package org.brarimex.filters3.quark.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.quark.filter.QuarkFilter;
import org.brarimex.filters3.quark.merge.QuarkAligner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class QuarkFilterServiceImpl extends AbstractFilterService
{

	/**
	 * QUARK DOCUMENTS FILES
	 */
	public static final String EXTENSION_QUARK = "tag";
	public static final String PRETTY_NAME_QUARK = "Quark Documents (*.tag)";
	/**
	 * Maps the display name to the extension; it is filled once in the static block and the same
	 * map is returned on every call.
	 */
	private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;
	static
	{
		PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_QUARK, EXTENSION_QUARK);
	}

	/**
	 * CONFIGURATION
	 */
	private Map<String, ConfigurationValueHolder> _configuration = new LinkedHashMap<String, ConfigurationValueHolder>();
	/**
	 * Both configuration maps start empty and nothing in this class fills them; the getters return
	 * the maps themselves.
	 */
	private Map<String, ConfigurationValueHolder> _systemConfiguration = new LinkedHashMap<String, ConfigurationValueHolder>();

	public QuarkFilterServiceImpl()
	{
		// This class's own align uses a new QuarkAligner rather than the QuarkDocumentAligner
		// instance handed to the base class here.
		super(new QuarkDocumentWriter(), new QuarkDocumentAligner());
	}

	/**
	 * @param sourceFile
	 * @param xliffDocument
	 * @param targetFile
	 * @param configuration
	 * @param listener 
	 * @throws XliffNotificationException if operation was aborted by the listener 
	 * @throws FilterServiceException on filters service error
	 */
	@Override
	public void align(	File sourceFile,
	                   XliffDocument xliffDocument,
	                   File targetFile,
	                   Configuration configuration,
	                   XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException
	{		
		// sourceFile is neither checked nor used here; only the XLIFF document and the target file
		// are required.
		if (xliffDocument == null)
		{
			throw new FilterServiceException("null xliff file");
		}
		if (targetFile == null)
		{
			throw new FilterServiceException("null target file");
		}
		// Notification
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(listener);
		
		// Notify start
		XliffNotificationUtils.notifyStartSave(xliffNotificationSupport); 
		
		// Do save
		try
		{
			// A new aligner for each call, so its stored group texts never carry over; the
			// listener is passed on so that the aligner can ask whether to go ahead.
			QuarkAligner merger = new QuarkAligner();
			merger.setConfiguration(configuration);
			merger.setListener(listener);

			merger.align(xliffDocument, targetFile);
		}
		catch (Throwable ex)
		{
			// Any failure, errors included, removes the partly written target file before it is
			// rethrown as FilterServiceException.
			FileUtils.deleteQuietly(targetFile);
			throw new FilterServiceException(ex);
		}
		// Notify end and unregister listener
		finally
		{ 
			// Runs on success and on failure, so the end-of-save event is sent before the listener
			// is unregistered.
			XliffNotificationUtils.notifyEndSave(xliffNotificationSupport); 
			xliffNotificationSupport.unregisterListener(listener);
		}
	}

	/**
	 * @param sourceFile
	 * @param targetXliffFile
	 * @param sourceLocale
	 * @param targetLocale
	 * @param configuration
	 * @param paragraphsPerPage
	 * @param listener
	 * @return
	 * @throws XliffNotificationException if operation was aborted by the listener 
	 * @throws FilterServiceException on filters service error
	 */
	@Override
	public XliffDocument createXliffDocument(	File sourceFile,
	                                          File targetXliffFile,
	                                          Locale sourceLocale,
	                                          Locale targetLocale,
	                                          Configuration configuration,
	                                          Integer paragraphsPerPage,
	                                          XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException
	{
		if (sourceFile == null)
		{
			throw new FilterServiceException("null source file");
		}
		if (targetXliffFile == null)
		{
			throw new FilterServiceException("null output file");
		}
		// targetLocale is not checked and may be passed on as null.
		if (sourceLocale == null)
		{
			throw new FilterServiceException("null source locale");
		}
		// Notification
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(listener);
		// Notify start
		XliffNotificationUtils.notifyStart(xliffNotificationSupport);
		// Reports 1 of 1 right after the start event, before any work is done.
		XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

		// Do save
		try
		{
			QuarkFilter filter = new QuarkFilter();
			filter.setConfiguration(configuration);
			filter.setListener(listener);

			// paragraphsPerPage is passed through unchanged and may be null.
			return filter.write(sourceFile.getAbsolutePath(), targetXliffFile, sourceLocale, targetLocale, paragraphsPerPage);                                   
		}
		catch (Throwable ex)
		{
			FileUtils.deleteQuietly(targetXliffFile);
			throw new FilterServiceException(ex);
		}
		// Notify end and unregister listener
		finally
		{ 
			XliffNotificationUtils.notifyEnd(xliffNotificationSupport); 
			xliffNotificationSupport.unregisterListener(listener);
		}
	}

	@Override
	public String getDatatype()
	{
		return XliffDatatypeEnum.normalizeDatatype(QuarkFilter.getDatatype());
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
	{
		return _configuration;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations()
	{
		return _systemConfiguration;
	}

	@Override
	public List<String> getPrettyNames()
	{
		List<String> prettyNames = new ArrayList<String>();
		prettyNames.add(PRETTY_NAME_QUARK);
		return prettyNames;
	}

	@Override
	public List<String> getSupportedExtensions()
	{
		List<String> extensions = new ArrayList<String>();
		extensions.add(EXTENSION_QUARK);
		return extensions;
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs()
	{
		return PRETTY_NAME_EXTENSION_PAIRS;
	}

	@Override
	public XliffDocument getXliffDocument()
	{
		return null;
	}

	@Override
	public boolean isClonable()
	{
		return false;
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(	File file,
	                                                  List<File> subRules)
	{
		ContentDetectorInfo<FilterService> result = null;
		// Only the extension decides, compared without case, so "Doc.TAG" matches; file contents
		// and subRules are not examined, and any other file gets null.
		if (FilenameUtils.getExtension(file.getName()).equalsIgnoreCase(	QuarkFilterServiceImpl.EXTENSION_QUARK))
		{
			// give it highest priority
			result = new ContentDetectorInfo<FilterService>(	Integer.MAX_VALUE,
			                                                null,
			                                                this);
			result.setPrettyName(QuarkFilterServiceImpl.PRETTY_NAME_QUARK);
			result.setExtension(QuarkFilterServiceImpl.EXTENSION_QUARK);
		}
		return result;
		
	}

	@Override
	public ContentDetector<FilterService> getNewInstance()
	{
		// Each call builds a new service with its own reader, aligner and configuration maps.
		QuarkFilterServiceImpl filter = new QuarkFilterServiceImpl();
		return filter;
	}
}
