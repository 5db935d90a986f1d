/*
 * Exposes PowerPoint presentations as a filter service. It detects presentation formats, extracts
 * a presentation into an XLIFF document, and merges a translated XLIFF document back into a
 * presentation or a PDF preview. Extraction loads the file through the Aspose factory into a
 * Presentation and hands it to a PresentationWriter, which writes and saves the XLIFF; the
 * checksum of the source file is then recorded. Both align and createPdfPreview go through one
 * private method that differs only by a flag. That method picks the current PresentationAligner or
 * the older PPTX aligner from the XLIFF datatype, while format lists, names and detection are left
 * to PresentationFormatHelper.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import com.aspose.slides.Presentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.powerpoint.PresentationAligner;
import org.brarimex.filters3.msoffice.powerpoint.PresentationWriter;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormat;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormatException;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormatHelper;
import org.brarimex.filters3.msoffice.pptx.PptxPresentationAligner;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

public class PowerPointFilterServiceImpl extends
		AbstractFilterService {

	/**
	 * Configuration options offered to callers. They are fetched once per instance in the
	 * constructor and returned unchanged by getPossibleConfigurations.
	 */
	private Map<String, ConfigurationValueHolder> _configuration;

	/**
	 * Loads the Aspose license before any instance method can build a Presentation. Every instance
	 * repeats this and the configuration lookup, including instances made by getNewInstance.
	 */
	public PowerPointFilterServiceImpl() {
		super(new PresentationWriter(), new PresentationAligner());
		AsposeFactoryHelper.loadLicenseFile();
		_configuration = OfficeConfigurationHelper.getPowerPointConfiguration();
	}

	@Override
	@Deprecated
	public void align(File sourceFile,
			XliffDocument xliffDocument, File targetFile,
			Configuration configuration, XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException {
		// The configuration argument is dropped, so this call behaves the same as the
		// four-argument align.
		align(sourceFile, xliffDocument, targetFile, listener);
	}

	@Override
	public void align(File sourceFile,
			XliffDocument xliffDocument,
			File targetFile,
			XliffNotificationListener listener)
					throws XliffNotificationException,
					FilterServiceException {
		// A false flag makes the shared method write an aligned presentation rather than a PDF.
		alignToPresentaionOrPdf(sourceFile, xliffDocument, targetFile, listener, false);
	}

	@Override
	@Deprecated
	public void createPdfPreview(File sourceFile, XliffDocument xliffDocument,
			File targetFile, Configuration configuration,
			XliffNotificationListener listener)
					throws XliffNotificationException,
					FilterServiceException {
		// The configuration argument is dropped, so this call behaves the same as the
		// four-argument createPdfPreview.
		createPdfPreview(sourceFile, xliffDocument, targetFile, listener);
	}

	@Override
	public void createPdfPreview(File sourceFile, XliffDocument xliffDocument,
			File targetFile, XliffNotificationListener listener)
					throws XliffNotificationException, FilterServiceException {
		alignToPresentaionOrPdf(sourceFile, xliffDocument, targetFile, listener, true);
	}

	/**
	 * Builds the XLIFF for a presentation. The source file, target XLIFF file and source locale
	 * are required, and each missing one throws FilterServiceException. The target locale,
	 * listener and configuration are applied only when they are non-null.
	 */
	@Override
	public XliffDocument createXliffDocument(
			File sourceFile,
			File targetXliffFile,
			Locale sourceLocale,
			Locale targetLocale,
			Configuration configuration,
			Integer paragraphsPerPage,
			XliffNotificationListener listener)
					throws XliffNotificationException,
					FilterServiceException {
		if (sourceFile == null) {
			throw new FilterServiceException(Messages.getString("PowerPointFilterServiceImpl.3")); //$NON-NLS-1$
		}
		if (targetXliffFile == null) {
			throw new FilterServiceException(Messages.getString("PowerPointFilterServiceImpl.4")); //$NON-NLS-1$
		}
		if (sourceLocale == null) {
			throw new FilterServiceException(Messages.getString("PowerPointFilterServiceImpl.5")); //$NON-NLS-1$
		}

		Presentation presentation = getPresentationInstance(sourceFile);

		PresentationWriter writer =
				new PresentationWriter(presentation, sourceLocale, sourceFile.getAbsolutePath());

		if (targetLocale != null) {
			writer.setTargetLocale(targetLocale);
		}

		if (listener != null) {
			writer.registerListener(listener);
		}

		if (configuration != null) {
			writer.addPowerPointConfiguration(configuration);
		}

		// The presentation is disposed whether write and save succeed or fail, so it is released
		// before the checksum step, which reads only the source file.
		try {
			writer.write();
			writer.save(targetXliffFile);
		} finally {
			presentation.dispose();
		}

		try {
			// The source checksum is recorded only after the XLIFF has been saved. An IOException
			// here is rethrown as FilterServiceException, with the original as its cause.
			writer.setMd5Checksum(sourceFile);
		} catch (IOException e) {
			throw new FilterServiceException(Messages.getString("PowerPointFilterServiceImpl.6"), e); //$NON-NLS-1$
		}

		if (listener != null) {
			writer.unregisterListener(listener);
		}

		return writer.getXliffDocument();
	}

	@Override
	public String getDatatype() {
		// alignToPresentaionOrPdf compares an XLIFF datatype against this normalized name to
		// choose the current aligner.
		return XliffDatatypeEnum.normalizeDatatype("ms-powerpoint"); //$NON-NLS-1$
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		PowerPointFilterServiceImpl filter =
				new PowerPointFilterServiceImpl();
		return filter;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		return _configuration;
	}

	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		// A new empty map is returned on every call, so there are no system options and a caller's
		// changes are not kept.
		return new HashMap<String, ConfigurationValueHolder>();
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		return PresentationFormatHelper.getSupportedPrettyNameExtensionPairs();
	}

	@Override
	public List<String> getPrettyNames() {
		return PresentationFormatHelper.getSupportedPrettyNames();
	}

	@Override
	public List<String> getPreviousDatatypes() {
		// A fresh list is built on each call, holding the normalized pptx and ppt datatypes. Of
		// the two, only pptx is matched by name in alignToPresentaionOrPdf.
		List<String> datatypes = new ArrayList<String>();
		datatypes.add(XliffDatatypeEnum.normalizeDatatype("pptx")); //$NON-NLS-1$
		datatypes.add(XliffDatatypeEnum.normalizeDatatype("ppt")); //$NON-NLS-1$
		return datatypes;
	}

	@Override
	public List<String> getSupportedExtensions() {
		return PresentationFormatHelper.getSupportedExtensions();
	}

	@Override
	public boolean isClonable() {
		return false;
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		// The formats are tested in a fixed order, ppt first and potm last, and the first match
		// wins. A file that matches none of them returns null.
		ContentDetectorInfo<FilterService> contentDetectorInfo = null;

		if (PresentationFormatHelper.isPpt(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.PPT);
		} else if (PresentationFormatHelper.isPptx(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.PPTX);
		} else if (PresentationFormatHelper.isPpsx(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.PPSX);
		} else if (PresentationFormatHelper.isPpsm(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.PPSM);
		} else if (PresentationFormatHelper.isPptm(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.PPTM);
		} else if (PresentationFormatHelper.isPot(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.POT);
		} else if (PresentationFormatHelper.isPotx(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.POTX);
		} else if (PresentationFormatHelper.isPotm(file)) {
			contentDetectorInfo = createContentDetectorInfo(PresentationFormat.POTM);
		}

		return contentDetectorInfo;
	}

	@Override
	public boolean supportsPdfPreview() {
		return true;
	}

	/**
	 * Shared body of align and createPdfPreview. When savePreview is false the aligned
	 * presentation is written to targetFile; when it is true a PDF preview is written there
	 * instead.
	 */
	private void alignToPresentaionOrPdf(File sourceFile, XliffDocument xliffDocument, File targetFile,
			XliffNotificationListener listener, boolean savePreview)
					throws XliffNotificationException, FilterServiceException {

		if (xliffDocument == null) {
			throw new FilterServiceException(Messages.getString("PowerPointFilterServiceImpl.0")); //$NON-NLS-1$
		}

		// When no source is given, the path the XLIFF records as its original file is used, and
		// that file must exist on disk.
		if (sourceFile == null) {
			sourceFile = new File(xliffDocument.getOriginalFile());
			if (!sourceFile.exists()) {
				throw new FilterServiceException(Messages
						.getString("PowerPointFilterServiceImpl.1")); //$NON-NLS-1$
			}
		}

		if (targetFile == null) {
			throw new FilterServiceException(Messages.getString("PowerPointFilterServiceImpl.2")); //$NON-NLS-1$
		}

		String xliffDataType = xliffDocument.getDatatype();

		// Example: an XLIFF whose datatype equals getDatatype() goes to the current aligner, and
		// one with the normalized pptx datatype goes to the older OpenXML aligner. Any other
		// datatype is rejected with FilterServiceException.
		if (xliffDataType.equals(getDatatype())) {
			try {
				alignWithPowerPointFilter(sourceFile, xliffDocument, targetFile, listener, savePreview);
			} catch (PresentationFormatException e) {
				throw new FilterServiceException(e);
			}
		} else if (xliffDataType.equals(XliffDatatypeEnum.normalizeDatatype("pptx"))) { //$NON-NLS-1$
			// XLIFF documents of the "pptx" datatype are aligned with the older PPTX filter
			alignWithOldPptxFilter(sourceFile, xliffDocument, targetFile, listener, savePreview);
		} else {
			throw new FilterServiceException(Messages
					.getString("PowerPointFilterServiceImpl.7"));
		}
	}

	private void alignWithOldPptxFilter(File sourceFile, XliffDocument xliffDocument, File targetFile,
			XliffNotificationListener listener, boolean savePreview) throws XliffNotificationException {

		// Loads the file with the OpenXML presentation model instead of Aspose. The finally block
		// disposes it whatever the outcome.
		org.brarimex.openxml3.presentation.Presentation presentation =
				new org.brarimex.openxml3.presentation.Presentation(sourceFile);

		PptxPresentationAligner aligner = new PptxPresentationAligner(presentation, xliffDocument);

		if (listener != null) {
			aligner.registerListener(listener);
		}

		try {
			aligner.align();
			if (!savePreview) {
				aligner.writeAlignedDocument(targetFile);
			} else {
				aligner.writePdfPreview(targetFile);
			}
		} catch (Exception e) {
			// Any failure while aligning or writing, checked or unchecked, is rethrown as an
			// unchecked exception with the original as its cause.
			throw new RuntimeException(e);
		} finally {
			presentation.dispose();
		}

		// Reached only when aligning and writing both succeeded.
		if (listener != null) {
			aligner.unregisterListener(listener);
		}
	}

	private void alignWithPowerPointFilter(File sourceFile, XliffDocument xliffDocument, File targetFile,
			XliffNotificationListener listener, boolean savePreview) {

		// The aligner loads the source file itself. disposePresentation in the finally block
		// releases what it loaded, even when align or write fails.
		PresentationAligner aligner =
				new PresentationAligner(sourceFile, xliffDocument);

		if (listener != null) {
			aligner.registerListener(listener);
		}

		try {
			aligner.align();
			if (!savePreview) {
				aligner.writeAlignedDocument(targetFile);
			} else {
				aligner.writePdfPreview(targetFile);
			}
		} catch (Exception e) {
			// Any failure while aligning or writing is rethrown as RuntimeException, with the
			// original as its cause.
			throw new RuntimeException(e);
		} finally {
			aligner.disposePresentation();
		}

		if (listener != null) {
			aligner.unregisterListener(listener);
		}
	}

	private ContentDetectorInfo<FilterService> createContentDetectorInfo(
			PresentationFormat presentationFormat) {
		// Every detected format gets the same Integer.MAX_VALUE first argument and null second
		// argument, with this service as the handler. Only the extension and pretty name differ
		// from one format to another.
		ContentDetectorInfo<FilterService> contentDetectorInfo =
				new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);

		contentDetectorInfo.setExtension(presentationFormat.getExtension());
		contentDetectorInfo.setPrettyName(presentationFormat.getPrettyName());

		return contentDetectorInfo;
	}

	/**
	 * Opens the file, lets the Aspose factory build the Presentation from the stream, and closes
	 * the stream before returning. An IOException while opening or closing is rethrown as
	 * RuntimeException. The caller owns the returned Presentation, and createXliffDocument
	 * disposes it.
	 */
	private Presentation getPresentationInstance(File sourceFile) {
		InputStream stream = null;

		try {
			stream = new FileInputStream(sourceFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		AsposeFactory factory = AsposeFactoryHelper.getAsposeFactory();

		Presentation presentation = factory.createPresentationInstance(stream);

		try {
			stream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return presentation;
	}
}
