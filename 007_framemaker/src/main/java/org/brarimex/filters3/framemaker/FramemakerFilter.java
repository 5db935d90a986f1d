package org.brarimex.filters3.framemaker;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.framemaker.parser.MIFAutoNumberFormatsParser;
import org.brarimex.filters3.framemaker.parser.MIFCrossReferenceParser;
import org.brarimex.filters3.framemaker.parser.MIFFrameParser;
import org.brarimex.filters3.framemaker.parser.MIFMarkersParser;
import org.brarimex.filters3.framemaker.parser.MIFPageParser;
import org.brarimex.filters3.framemaker.parser.MIFTextFlowParser;
import org.brarimex.filters3.framemaker.parser.MIFTextLineParser;
import org.brarimex.filters3.framemaker.parser.MIFVariablesParser;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFFrame;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFGraphicObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPage;
import org.brarimex.filters3.framemaker.util.MIFConfigReader;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFXliffExporterImpl;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffWriter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * This is the core Java Filter class to parse the text contents of Framemaker MIF files and extract them into Xliff
 * format. Text in frame objects and pages is parsed, and variables, cross-references, auto number formats and
 * markers are extracted depending on the configuration.
 * 
 */
public class FramemakerFilter implements MIFConstants, XliffWriter, XliffNotification
{
	private static final Log _logger = LogFactory.getLog(FramemakerFilter.class);

	private MIFConfigReader mifConfigReader = new MIFConfigReader();
	private XliffNotificationSupport notificationSupport;

	private MIFTextFlowParser textFlowParser = null;
	private MIFAutoNumberFormatsParser autoNumParser = null;
	private MIFVariablesParser variableParser = null;
	private MIFCrossReferenceParser crossRefParser = null;
	private MIFMarkersParser markerParser = null;
	private MIFTextLineParser textLineParser = null;
	private XliffDocument xliffDocument = null;
	private MIFExporter mifExporter;

	private MIFFileScanner mifFileScanner;

	/**
	 * Creates new instance of MIF Filter.
	 * 
	 * @param config
	 *            Filter option configuration.
	 * @param sourceFileName
	 *            Framemaker MIF source file name.
	 * @param sourceFile
	 *            Source MIF file as InputStream.
	 * @param sourceLocale
	 *            Source Locale.
	 * @param targetLocale
	 *            Target Locale.
	 * 
	 * @throws Exception
	 */
	public FramemakerFilter(final Configuration config, final String sourceFileName, final InputStream sourceFile,
			final Locale sourceLocale, final Locale targetLocale) throws Exception
	{
		try
		{
			notificationSupport = new XliffNotificationSupport();

			mifConfigReader.setUserConfigurations(config);
			Configuration newConfig = mifConfigReader.getConfiguration();
			mifFileScanner = new MIFFileScanner(sourceFileName, sourceFile);
			// check if it is a Framemaker file
			String firstLine = mifFileScanner.getLine(1);
			// Only versions 8.0 to 2015 are accepted. Right-to-left targets are refused for 8.0 to
			// 11.0. A null target locale skips the right-to-left check.
			if (firstLine.indexOf("MIFFile 9.0") == -1 && firstLine.indexOf("MIFFile 8.0") == -1
					&& firstLine.indexOf("MIFFile 10.0") == -1 && firstLine.indexOf("MIFFile 11.0") == -1
					&& firstLine.indexOf("MIFFile 12.0") == -1 && firstLine.indexOf("MIFFile 2015") == -1)
			{
				throw new Exception(Messages.getString("FramemakerFilter.1"));
			}
			else if ((firstLine.indexOf("MIFFile 9.0") != -1 || firstLine.indexOf("MIFFile 8.0") != -1
					|| firstLine.indexOf("MIFFile 10.0") != -1 || firstLine.indexOf("MIFFile 11.0") != -1)
					&& targetLocale != null && targetLocale.isRTL())
			{
				throw new Exception(Messages.getString("FramemakerFilter.0"));
			}

			mifExporter = new MIFXliffExporterImpl(sourceLocale, targetLocale, sourceFileName, newConfig);
			// generate import objects
			mifFileScanner.extractImportObjects();
			// Configure markers parser
			markerParser = new MIFMarkersParser(mifFileScanner, newConfig, sourceLocale, mifExporter);
			// Configure MIFTextLineParser
			textLineParser = new MIFTextLineParser(mifFileScanner, newConfig, sourceLocale, mifExporter);
			// Configure text flow parser
			textFlowParser = new MIFTextFlowParser(mifFileScanner, textLineParser, markerParser,
					newConfig, sourceLocale, mifExporter);
			// create auto number format parser instance
			autoNumParser = new MIFAutoNumberFormatsParser(mifFileScanner, newConfig, sourceLocale, mifExporter);
			// create variable parser instance
			variableParser = new MIFVariablesParser(mifFileScanner, newConfig, sourceLocale, mifExporter);
			// create cross-reference parser instance
			crossRefParser = new MIFCrossReferenceParser(mifFileScanner, newConfig, sourceLocale, mifExporter);
		}
		catch (Exception e)
		{
			if (mifFileScanner != null)
			{
				mifFileScanner.close();
			}
			_logger.error(e);
			throw e;
		}

	}

	/**
	 * This will register the listener with FramemakerFilter so it will get notifications from this class.
	 * 
	 * @param xliffNotificationListener
	 */
	@Override
	public void registerListener(XliffNotificationListener xliffNotificationListener)
	{
		getNotificationSupport().registerListener(xliffNotificationListener);
	}

	/**
	 * If you want to stop listening from the listener where you registered previously.
	 * 
	 * @param xliffNotificationListener
	 */
	@Override
	public void unregisterListener(XliffNotificationListener xliffNotificationListener)
	{
		getNotificationSupport().unregisterListener(xliffNotificationListener);
	}

	/**
	 * Gets the XLIFF Document created from the MIF source file on save.
	 * 
	 * @return XLIFF Document.
	 */
	public XliffDocument getXliffDocument()
	{
		// Before save (the streaming reader writes without saving) the exporter's document is given.
		if (xliffDocument == null && mifExporter != null)
		{
			return (XliffDocument) mifExporter.getDocument();
		}
		return xliffDocument;
	}

	@Override
	public void save(File targetFile)
	{
		try
		{
			mifExporter.save(targetFile);
			// The saved document is kept, so it stays reachable after dispose.
			xliffDocument = (XliffDocument) mifExporter.getDocument();
		}
		catch (Exception e)
		{
			if (mifFileScanner != null)
			{
				mifFileScanner.close();
			}
			_logger.error(e);
			throw new RuntimeException(Messages.getString("FramemakerFilter.2"), e);
		}
	}

	/**
	 * Runs parsing the MIF resource.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("javadoc")
	public void write() throws Exception
	{
		// A null page size leaves the exporter's paragraphs-per-page setting unchanged.
		write(null);
	}

	/**
	 * Runs parsing the MIF resource.
	 * 
	 * @param paragraphsPerPage
	 * @throws XliffNotificationException
	 */
	public void write(Integer paragraphsPerPage) throws XliffNotificationException
	{
		boolean continueProcess = false;
		try
		{
			// Only the start notification's failure is swallowed. Later progress calls can throw
			// XliffNotificationException, which is rethrown as it is, while other failures are
			// wrapped.
			continueProcess = !XliffNotificationUtils.notifyStart(getNotificationSupport());
		}
		catch (Exception e)
		{
			_logger.error(e);
		}
		XliffNotificationUtils.interrupt(continueProcess);
		if (paragraphsPerPage != null)
		{
			mifExporter.setParagraphsPerPage(paragraphsPerPage);
		}
		try
		{
			boolean isAutoNumberTranslatable = mifConfigReader.getMIFConfigurations().isAutoNumberTranslatable();
			boolean isVariablesTranslatable = mifConfigReader.getMIFConfigurations().isVariablesTranslatable();
			boolean isCrossRefTranslatable = mifConfigReader.getMIFConfigurations().isCrossRefTranslatable();

			// Variables, cross-references and auto numbers are exported before the page and frame
			// text, each only when it is enabled.
			if (isVariablesTranslatable)
			{
				// Parse variable formats
				variableParser.parse();
				variableParser.export();
			}
			if (isCrossRefTranslatable)
			{
				// Parse cross-references
				crossRefParser.parse();
				crossRefParser.export();
			}
			if (isAutoNumberTranslatable)
			{
				// Parse all auto number formats
				autoNumParser.parse();
				autoNumParser.export();
			}
			continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 25, 100);
			XliffNotificationUtils.interrupt(continueProcess);

			if (mifConfigReader.getMIFConfigurations().isHiddenConditionalTextTranslatable())
			{
				// Parse hidden-text formats
				textFlowParser.parseAndExportHiddenTextFlows();
			}
			List<MIFPage> pages = mifFileScanner.processPages(
					mifConfigReader.getMIFConfigurations().isMasterPageTranslatable(),
					mifConfigReader.getMIFConfigurations().isReferencePageTranslatable());

			continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 35, 100);
			XliffNotificationUtils.interrupt(continueProcess);

			// Process and frame objects - anchored frame, inline and in-text
			MIFFrameParser frameParser = new MIFFrameParser(textFlowParser);
			// Frame text objects are collected first, so the page parser can place in-line and
			// in-text frames while it walks the pages.
			Map<String, MIFFrame> frames = mifFileScanner.processAFrames();
			// returns all text objects that are in-line or in-text
			Map<String, List<MIFGraphicObject>> frameObjects = frameParser.processTextFlowsForFrames(frames);

			continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 50, 100);
			XliffNotificationUtils.interrupt(continueProcess);

			// Now actually handle the pages.
			MIFPageParser pageParser = new MIFPageParser(textFlowParser, textLineParser);
			pageParser.processTextFlows(pages, frameObjects);

			continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 95, 100);
			XliffNotificationUtils.interrupt(continueProcess);
		}
		catch (XliffNotificationException xne)
		{
			_logger.error(xne);
			throw xne;
		}
		catch (Exception e)
		{
			_logger.error(e);
			throw new RuntimeException(Messages.getString("FramemakerFilter.3"), e);
		}
		finally
		{
			// The scanner is closed after every write, successful or not. A second write on the
			// same instance therefore works on a closed scanner.
			if (mifFileScanner != null)
			{
				mifFileScanner.close();
			}
		}
		// The end notification is sent only when no exception was thrown above.
		XliffNotificationUtils.notifyEnd(getNotificationSupport());
	}

	/**
	 * Disposes the filter instance.
	 * 
	 */
	public void dispose()
	{
		if (mifFileScanner != null)
		{
			mifFileScanner.close();
			mifFileScanner = null;
			// The exporter is cleared only when a scanner was still set. After dispose, save can
			// no longer be used.
			mifExporter = null;
		}
	}

	/**
	 * This will give the actual notification support class.
	 * 
	 * @return XliffNotificationSupport
	 */
	public XliffNotificationSupport getNotificationSupport()
	{
		return notificationSupport;
	}

	/**
	 * Sets the actual notification support class.
	 * 
	 * @param notificationSupport
	 */
	public void setNotificationSupport(XliffNotificationSupport notificationSupport)
	{
		this.notificationSupport = notificationSupport;
	}
}
