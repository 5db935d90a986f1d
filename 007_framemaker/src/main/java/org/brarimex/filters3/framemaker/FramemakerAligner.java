package org.brarimex.filters3.framemaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.parser.components.MIFFontMapper;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.util.MIFConfigReader;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.util.MIFUtil;
import org.brarimex.filters3.framemaker.util.MIFXliffConfigurationConverter;
import org.brarimex.filters3.framemaker.xliff.importer.MIFImporter;
import org.brarimex.filters3.framemaker.xliff.importer.MIFXliffImporterImpl;
import org.brarimex.filters3.framemaker.xliff.importer.MIFXliffParagraphImporter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

/**
 * This is the Framemaker MIF Filter Aligner class to align the translated text with XLIFF document.
 * 
 */
public class FramemakerAligner implements MIFConstants, XliffNotification
{
	private static final Log _logger = LogFactory.getLog(FramemakerAligner.class);

	private XliffNotificationSupport notificationSupport;

	private boolean isUnicode = false;
	private Locale sourceLocale;
	private Locale targetLocale;

	private NotificationBlockingQueue<XliffParagraph> paragraphSource;
	private XliffDocument xliffDocument;
	private MIFImporter mifImporter;
	private MIFXliffParagraphImporter mifParagraphImporter;
	private MIFConfigReader mifConfigReader = new MIFConfigReader();
	private MIFFileScanner mifFileScanner;
	private MIFEncoder encoder;
	private MIFFontMapper fontMapper;
	private Unmerge _unmerger;

	/**
	 * Creates new instance of MIF Paragraph Aligner.
	 * 
	 * @param sourceFileStream
	 *            Framemaker MIF source file as InputStream.
	 * @param paragraphSource
	 *            Paragraph Blocking Queue.
	 * @param sourceLocale
	 *            Source Locale.
	 * @param targetLocale
	 *            Target Locale.
	 * @param config
	 *            Filter option configuration.
	 * @param fontMappingFile
	 *            MIF Font Mapping file.
	 * 
	 * @throws Exception
	 */
	public FramemakerAligner(final InputStream sourceFileStream, NotificationBlockingQueue<XliffParagraph> paragraphSource,
			Locale sourceLocale, Locale targetLocale, Configuration config, String fontMappingFile) throws Exception
	{
		try
		{
			notificationSupport = new XliffNotificationSupport();
			mifConfigReader.setUserConfigurations(config);

			encoder = new MIFEncoder();
			this.paragraphSource = paragraphSource;
			this.sourceLocale = sourceLocale;
			// A null target locale falls back to the source locale. Without this, the isRTL call
			// and the font mapper would be given null.
			if (targetLocale == null)
			{
				targetLocale = sourceLocale;
			}
			this.targetLocale = targetLocale;

			// This constructor refuses every right-to-left target, whatever the MIF version. The
			// XLIFF-document constructor is different: it refuses them only for versions 8.0 to
			// 11.0.
			if (targetLocale.isRTL())
			{
				throw new Exception(Messages.getString("FramemakerAligner.0"));
			}
			// Configure font mapper
			if (mifConfigReader.getMIFConfigurations().isFontMappingEnabled())
			{
				if (MIFUtil.isNonCJKLocale(targetLocale))
				{
					if (mifConfigReader.getMIFConfigurations().isNonCJKFontReplaceable())
					{
						fontMapper = new MIFFontMapper(targetLocale, true, fontMappingFile);
					}
					else
					{
						fontMapper = new MIFFontMapper(targetLocale, false, fontMappingFile);
					}
				}
				else
				{
					fontMapper = new MIFFontMapper(targetLocale, true, fontMappingFile);
				}
			}
			else
			{
				fontMapper = new MIFFontMapper(targetLocale, false, fontMappingFile);
			}

			// get the source MIF file
			mifFileScanner = new MIFFileScanner(String.valueOf(new Date().getTime()), sourceFileStream);
			// check if this is a Framemaker file
			String firstLine = mifFileScanner.getLine(1);
			// Only the first line of the file is checked for the version. Versions 8.0 through
			// 2015 are read as Unicode MIF. 7.0 is still accepted here, but isUnicode is set to
			// false. Any other first line is rejected before an importer is built.
			if (firstLine.indexOf("MIFFile 9.0") == -1 && firstLine.indexOf("MIFFile 8.0") == -1
					&& firstLine.indexOf("MIFFile 10.0") == -1 && firstLine.indexOf("MIFFile 11.0") == -1
					&& firstLine.indexOf("MIFFile 12.0") == -1 && firstLine.indexOf("MIFFile 2015") == -1)
			{
				if (firstLine.indexOf("MIFFile 7.0") == -1)
				{
					throw new Exception(Messages.getString("FramemakerAligner.1"));
				}
				else
				{
					isUnicode = false;
				}
			}
			else
			{
				isUnicode = true;
			}

			// prepare importer
			mifParagraphImporter = new MIFXliffParagraphImporter(targetLocale, isUnicode);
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
	 * Creates new instance of MIF Filter Aligner.
	 * 
	 * @param sourceFileStream
	 *            Framemaker MIF source file as InputStream.
	 * @param xliffDocument
	 *            XLIFF document.
	 * @param config
	 *            Filter option configuration.
	 * @param fontMappingFile
	 *            MIF Font Mapping file.
	 * 
	 * @throws Exception
	 */
	public FramemakerAligner(final InputStream sourceFileStream, XliffDocument xliffDocument, Configuration config,
			final String fontMappingFile) throws Exception
	{
		try
		{
			notificationSupport = new XliffNotificationSupport();
			this.xliffDocument = xliffDocument;
			// With no explicit configuration, the filter options are rebuilt from the
			// configuration stored in the XLIFF document.
			if (config == null)
			{
				config = this.xliffDocument.getConfiguration(new MIFXliffConfigurationConverter());
			}

			mifConfigReader.setUserConfigurations(config);

			encoder = new MIFEncoder();
			sourceLocale = xliffDocument.getSourceLocale();
			targetLocale = xliffDocument.getTargetLocale();
			if (targetLocale == null)
			{
				targetLocale = sourceLocale;
			}

			_unmerger = new Unmerge();

			// unmerge
			_unmerger.unmergeXliffDocument(xliffDocument);

			// Configure font mapper
			if (config.containsKey("filters3.mif.EnableFontMapping"))
			{
				if (mifConfigReader.getMIFConfigurations().isFontMappingEnabled())
				{
					if (MIFUtil.isNonCJKLocale(targetLocale))
					{
						if (mifConfigReader.getMIFConfigurations().isNonCJKFontReplaceable())
						{
							fontMapper = new MIFFontMapper(targetLocale, true, fontMappingFile);
						}
						else
						{
							fontMapper = new MIFFontMapper(targetLocale, false, fontMappingFile);
						}
					}
					else
					{
						fontMapper = new MIFFontMapper(targetLocale, true, fontMappingFile);
					}
				}
				else
				{
					fontMapper = new MIFFontMapper(targetLocale, false, fontMappingFile);
				}
			}
			else if (MIFUtil.isNonCJKLocale(targetLocale))
			{
				if (mifConfigReader.getMIFConfigurations().isNonCJKFontReplaceable())
				{
					fontMapper = new MIFFontMapper(targetLocale, true, fontMappingFile);
				}
				else
				{
					fontMapper = new MIFFontMapper(targetLocale, false, fontMappingFile);
				}
			}
			else
			{
				fontMapper = new MIFFontMapper(targetLocale, true, fontMappingFile);
			}

			// get the source MIF file
			mifFileScanner = new MIFFileScanner(String.valueOf(new Date().getTime()), sourceFileStream);
			// check if it is a Framemaker file
			String firstLine = mifFileScanner.getLine(1);
			// This path accepts only versions 8.0 to 2015, so isUnicode is always true here.
			// Version 7.0 files are rejected.
			if (firstLine.indexOf("MIFFile 8.0") == -1 && firstLine.indexOf("MIFFile 9.0") == -1
					&& firstLine.indexOf("MIFFile 10.0") == -1 && firstLine.indexOf("MIFFile 11.0") == -1
					&& firstLine.indexOf("MIFFile 12.0") == -1 && firstLine.indexOf("MIFFile 2015") == -1)
			{
				throw new Exception(Messages.getString("FramemakerAligner.3"));
			}
			else
			{
				isUnicode = true;
			}

			// File is a unicode file
			// Check if BiDi text is enabled and throw an exception for older versions
			// which do not support this
			if (targetLocale.isRTL())
			{
				if (firstLine.indexOf("MIFFile 8.0") != -1 || firstLine.indexOf("MIFFile 9.0") != -1
						|| firstLine.indexOf("MIFFile 10.0") != -1 || firstLine.indexOf("MIFFile 11.0") != -1)
				{
					throw new Exception(Messages.getString("FramemakerAligner.2"));
				}
			}

			mifImporter = new MIFXliffImporterImpl(xliffDocument, isUnicode, getUnmerger());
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
	 * Runs alignment of the Framemaker MIF target file for a translated XLIFF document.
	 * 
	 * @throws Exception
	 */
	public void align() throws Exception
	{
		// Start and progress notifications are best effort. A listener failure is logged and does
		// not stop the alignment.
		XliffNotificationSupport notificationSupport = getNotificationSupport();
		try
		{
			XliffNotificationUtils.notifyStart(notificationSupport);
		}
		catch (Exception e)
		{
			_logger.error(e);
		}
		try
		{
			boolean continueProcess = true;
			boolean isAutoNumberTranslatable = mifConfigReader.getMIFConfigurations().isAutoNumberTranslatable();
			boolean isVariablesTranslatable = mifConfigReader.getMIFConfigurations().isVariablesTranslatable();
			boolean isCrossRefTranslatable = mifConfigReader.getMIFConfigurations().isCrossRefTranslatable();
			// Markers are replaced only when at least one marker type is listed as included. An
			// empty list skips marker replacement.
			boolean isMarkerTranslatable = !mifConfigReader.getMIFConfigurations().getIncludedMarkerList().isEmpty();

			try
			{
				continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 10, 100);
			}
			catch (Exception e)
			{
				_logger.error(e);
			}
			// Stops the run when a listener asked for cancellation. The notifyPercentage result is
			// negated into continueProcess for this check.
			XliffNotificationUtils.interrupt(continueProcess);

			// Non-text objects are replaced first, then paragraphs, then markers, all in the same
			// scanner temp file.
			Map<String, String> translatedNonTextObjectsMap = mifImporter.getTranslatedNonTextObjects();
			// Do replacement for non text bodies
			mifFileScanner.replaceNonTextTranslatedObjects(translatedNonTextObjectsMap, isVariablesTranslatable,
					isCrossRefTranslatable, isAutoNumberTranslatable, isUnicode, encoder, sourceLocale, targetLocale);

			try
			{
				continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 10, 100);
			}
			catch (Exception e)
			{
				_logger.error(e);
			}
			XliffNotificationUtils.interrupt(continueProcess);

			Map<String, MIFPara> translatedMap = mifImporter.getTranslatedParas();
			// Do replacement for all text frame bodies
			mifFileScanner.replaceTranslatedParas(translatedMap, fontMapper);

			try
			{
				continueProcess = !XliffNotificationUtils.notifyPercentage(getNotificationSupport(), 50, 100);
			}
			catch (Exception e)
			{
				_logger.error(e);
			}
			XliffNotificationUtils.interrupt(continueProcess);

			if (isMarkerTranslatable)
			{
				Map<String, MIFMarker> translatedMarkersMap = mifImporter.getTranslatedMarkerObjects();
				mifFileScanner.replaceMarkers(translatedMarkersMap);
			}

		}
		catch (Exception e)
		{
			if (mifFileScanner != null)
			{
				mifFileScanner.close();
			}
			_logger.error(e);
			// Any failure in the replacement steps closes the scanner and is wrapped in a
			// RuntimeException. The end notification is then never sent.
			throw new RuntimeException(Messages.getString("FramemakerAligner.4"), e);
		}

		try
		{
			XliffNotificationUtils.notifyEnd(notificationSupport);
		}
		catch (Exception e)
		{
			_logger.error(e);
		}
	}

	/**
	 * Aligns the translated paragraphs taken from the queue into the Framemaker MIF file.
	 * 
	 * @throws Exception
	 */
	public void alignParagraphs() throws Exception
	{
		try
		{
			if (paragraphSource != null)
			{
				boolean isAutoNumberTranslatable = mifConfigReader.getMIFConfigurations().isAutoNumberTranslatable();
				boolean isVariablesTranslatable = mifConfigReader.getMIFConfigurations().isVariablesTranslatable();
				boolean isCrossRefTranslatable = mifConfigReader.getMIFConfigurations().isCrossRefTranslatable();
				boolean isMarkerTranslatable = !mifConfigReader.getMIFConfigurations().getIncludedMarkerList().isEmpty();

				XliffParagraph xliffParagraph = null;
				// Consumes the queue until get() returns null.
				while ((xliffParagraph = paragraphSource.get()) != null)
				{
					// A paragraph ID takes priority over a non-paragraph ID. A paragraph with
					// neither ID is skipped.
					if (StringUtils.isNotEmpty(xliffParagraph.getMifParaId()))
					{
						// align the frame bodies paragraphs
						Map<String, MIFPara> map = mifParagraphImporter.getTranslatedPara(xliffParagraph);
						// Do replacement for all text frame bodies
						mifFileScanner.replaceTranslatedParas(map, fontMapper);
					}
					else if (StringUtils.isNotEmpty(xliffParagraph.getMifNonParaId()))
					{
						// align the non text objects paragraphs
						String mifNonParaId = xliffParagraph.getMifNonParaId();
						// A non-paragraph ID starting with "M" is treated as a marker, but only
						// while marker translation is enabled. Otherwise it goes through the
						// non-text object replacement.
						if (isMarkerTranslatable && mifNonParaId.startsWith("M"))
						{
							Map<String, MIFMarker> translatedMarkersMap = mifParagraphImporter
									.getTranslatedMarkerObject(xliffParagraph);
							mifFileScanner.replaceMarkers(translatedMarkersMap);
						}
						else
						{
							Map<String, String> translatedNonTextObjectsMap = mifParagraphImporter
									.getTranslatedNonTextObject(xliffParagraph);
							mifFileScanner.replaceNonTextTranslatedObjects(translatedNonTextObjectsMap,
									isVariablesTranslatable, isCrossRefTranslatable, isAutoNumberTranslatable, isUnicode,
									encoder, sourceLocale, targetLocale);
						}
					}
				}
			}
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
	 * Stops the blocking queue for aligned paragraphs.
	 * 
	 */
	public void closeQueue()
	{
		if (paragraphSource != null)
		{
			// Tells the producer side of the queue that this consumer has finished.
			paragraphSource.consumerDone();
		}
	}

	/**
	 * Disposes the aligner instance.
	 * 
	 */
	public void dispose()
	{
		if (mifFileScanner != null)
		{
			mifFileScanner.close();
			mifFileScanner = null;
		}
	}

	/**
	 * Gets MIF Font Mapper instance associated to the current MIF Aligner.
	 * 
	 * @return MIF Font Mapper instance.
	 */
	public MIFFontMapper getFontMapper()
	{
		return fontMapper;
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
	 * The listener that want to know the progress of this process need to register here.
	 * 
	 * @param xliffNotificationListener
	 */
	@Override
	public void registerListener(XliffNotificationListener xliffNotificationListener)
	{
		getNotificationSupport().registerListener(xliffNotificationListener);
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
	 * Writes aligned target MIF file.
	 * 
	 * @param targetFile
	 *            target MIF file.
	 */
	public void writeAlignedDocument(File targetFile)
	{
		BufferedReader br = null;
		Writer out = null;
		try
		{
			// Copies the scanner's temp file to the target, reading and writing it as UTF-8. The
			// streams are closed in finally even when the copy fails.
			File tempFile = mifFileScanner.getTempFile();
			br = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
			FileOutputStream fos = new FileOutputStream(targetFile);
			out = new OutputStreamWriter(fos, "UTF-8");
			IOUtils.copy(br, out);
		}
		catch (Exception e)
		{
			if (mifFileScanner != null)
			{
				mifFileScanner.close();
			}
			_logger.error(e);
			throw new RuntimeException(Messages.getString("FramemakerAligner.5"), e);
		}
		finally
		{
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(br);
		}
	}

	private Unmerge getUnmerger()
	{
		return _unmerger;
	}
}
