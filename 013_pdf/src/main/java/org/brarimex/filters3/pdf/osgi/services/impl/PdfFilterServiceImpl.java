/*
 * Serves PDF files by treating them as Word documents. For extraction, createXliffDocument
 * converts the PDF to a ".doc" file beside it, opens that file through the AsposeFactory and lets
 * a WordDocumentWriter build and save the XLIFF. For alignment, align opens the source through the
 * same factory, applies the XLIFF with a WordDocumentAligner and saves the result to the target
 * path. On activation, a "bcl-res-temp/" folder in the bundle's data area is ensured and its path
 * is stored in BclMediator's static field, which every instance shares. The remaining overrides
 * report the fixed "pdf" extension and pretty name, the Word configuration map and content
 * detection.
 */
package org.brarimex.filters3.pdf.osgi.services.impl;

import com.aspose.words.Document;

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
import org.brarimex.filters3.msoffice.common.ContentDetectionHelper;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.osgi.services.impl.AsposeFactoryHelper;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.filters3.pdf.PdfDocumentWriter;
import org.brarimex.filters3.pdf.activator.Activator;
import org.brarimex.filters3.pdf.bcl.BclMediator;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

//####################################################################################################################
//	CLASSES
//####################################################################################################################
/**
 * A {@link FilterService} for PDF documents, which are converted to Word documents for extraction and aligned
 * as Word documents.
 */
public class PdfFilterServiceImpl
	extends
	AbstractFilterService {

	// ================================================================================================================
	//	CONSTANTS
	// ================================================================================================================
	public static final String PDF = "pdf";
	/**
	 * This same label is used in the extension map, in getPrettyNames and in the detector info
	 * built by supports.
	 */
	public static final String PDF_PRETTY_NAME = "Portable Document Format (*.pdf)";

	// ================================================================================================================
	//	MEMBERS
	// ================================================================================================================
	/**
	 * Prettyname - Extension pairs.
	 */
	private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;

	static {
		// The map is built once for the class, and getPrettyNameExtensionPairs returns this very
		// instance rather than a copy.
		PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
		PRETTY_NAME_EXTENSION_PAIRS.put( PDF_PRETTY_NAME, PDF );
	}

	/**
	 * The {@link AsposeFactory} associated to this {@link PdfFilterServiceImpl}.
	 */
	private AsposeFactory _asposeFactory;

	/**
	 * Contains every possible configuration for the Word module.
	 */
	private Map<String, ConfigurationValueHolder> _configuration;

	// ================================================================================================================
	//	CONSTRUCTORS
	// ================================================================================================================
	/**
	 * Default constructor.
	 * <p>
	 * Creates a new instance using the factory from {@link AsposeFactoryHelper}.
	 */
	public PdfFilterServiceImpl() {

		// The writer is PDF-specific, but the aligner is the Word one, because aligned output is a
		// Word document; align also builds its own aligner on each call.
		super( /* documentWriter */new PdfDocumentWriter(), /* documentAligner */new WordDocumentAligner() );
		// The factory is fetched once per instance and is the only route by which
		// getDocumentInstance turns files into Aspose documents.
		_asposeFactory = AsposeFactoryHelper.getAsposeFactory();

		// Creates the implemented configuration:
		_configuration = OfficeConfigurationHelper.getWordConfiguration();
	}

	// ================================================================================================================
	//	PUBLIC METHODS
	// ================================================================================================================
	/**
	 * Sets up the BCL extraction path on activation.
	 */
	public void activate() {

		// The path lands in a static slot in BclMediator, so every instance shares it and each
		// activation overwrites the value from the last one.
		setBclPath();
	}

	// ----------------------------------------------------------------------------------------------------------------
	//	AbstractFilterService abstract method implementation
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void align(
		File sourceFile,
		XliffDocument xliffDocument,
		File targetFile,
		Configuration alignConfiguration,
		XliffNotificationListener listener )
		throws XliffNotificationException,
		FilterServiceException {

		// 1. Check inputs
		// -------------------------------------
		if ( xliffDocument == null ) {
			// A null XLIFF document is rejected first, because the source-file fallback below
			// reads its original file.
			throw new FilterServiceException( org.brarimex.filters3.msoffice.osgi.services.impl.Messages.getString( "WordFilterServiceImpl.1" ) );
		}

		// Without a source file, falls back to the XLIFF document's original file.
		if ( sourceFile == null ) {
			// The existence check runs only in this fallback case; an explicit source file is
			// passed on without being checked.
			sourceFile = new File( xliffDocument.getOriginalFile() );
			if ( !sourceFile.exists() ) {
				// Log this message to notify the user of this issue:
				final StringBuilder exceptionMessage = new StringBuilder();
				exceptionMessage.append( org.brarimex.filters3.msoffice.osgi.services.impl.Messages.getString( "WordFilterServiceImpl.0" ) );
				throw new FilterServiceException( exceptionMessage.toString() );
			}
		}

		// The target is checked only after the source has been resolved, so a missing fallback
		// source is reported before a missing target.
		if ( targetFile == null ) {
			throw new FilterServiceException( org.brarimex.filters3.msoffice.osgi.services.impl.Messages.getString( "WordFilterServiceImpl.2" ) );
		}

		// No PDF conversion happens here: the source is read directly as an Aspose Word document.
		final Document originalFileDoc = this.getDocumentInstance( sourceFile );
		// Applies the xliffDocument.
		final WordDocumentAligner wordDocAligner = new WordDocumentAligner( originalFileDoc, xliffDocument );
		wordDocAligner.registerListener( listener );

		// Sets the alignement configuration:
		// ----------------------------------
		if ( alignConfiguration != null ) {
			// The caller's configuration is added before the one stored in the XLIFF document, so
			// both reach the aligner in that order.
			wordDocAligner.addWordConfiguration( alignConfiguration );
		}

		// Sets the xliff configuration:
		// ----------------------------------
		final OfficeConfigurationConverterImpl converter = new OfficeConfigurationConverterImpl();
		// The converter maps the configuration stored in the XLIFF into Office form; a null result
		// means none is stored, and nothing is added.
		final Configuration xliffConfig = xliffDocument.getConfiguration( converter );
		if ( xliffConfig != null ) {

			wordDocAligner.addWordConfiguration( xliffConfig );
		}

		// CORE OF THE ALIGNMENT:
		wordDocAligner.align();

		// Word specific:
		// Use of AsPose saving.
		// File saving:
		try {
			// Save failures are wrapped in an unchecked RuntimeException rather than a
			// FilterServiceException, so callers catching only the declared exceptions will not
			// see them.
			wordDocAligner.getWordDocument().save( targetFile.getAbsolutePath() );
		} catch ( Exception exception ) {
			throw new RuntimeException( exception );
		}
		// The listener is unregistered only after a successful save.
		wordDocAligner.unregisterListener( listener );
	}

	@Override
	public XliffDocument createXliffDocument(
		File sourceFile,
		File targetXliffFile,
		Locale sourceLocale,
		Locale targetLocale,
		Configuration configuration,
		Integer paragraphsPerPage,
		XliffNotificationListener listener )
		throws XliffNotificationException,
		FilterServiceException {

		// 1. Check inputs
		// -------------------------------------
		if ( sourceFile == null ) {
			// The source file, the target XLIFF file and the source locale are required; the
			// target locale and the configuration are optional.
			throw new FilterServiceException( org.brarimex.filters3.msoffice.osgi.services.impl.Messages.getString( "WordFilterServiceImpl.3" ) );
		}

		if ( targetXliffFile == null ) {
			throw new FilterServiceException( org.brarimex.filters3.msoffice.osgi.services.impl.Messages.getString( "WordFilterServiceImpl.4" ) );
		}

		if ( sourceLocale == null ) {
			throw new FilterServiceException( org.brarimex.filters3.msoffice.osgi.services.impl.Messages.getString( "WordFilterServiceImpl.5" ) );
		}

		// A) Converts the pdf file to doc file:
		final File sourceWordFile = new File( sourceFile.getPath() + ".doc" );
		// The converted file's name is the full source path plus ".doc", so for example
		// "a/report.pdf" becomes "a/report.pdf.doc", placed next to the PDF.
		PdfDocumentWriter.convertPdfToDocInternal( sourceFile.getPath(), sourceWordFile.getPath() );
		// Opens a new document instance:
		final Document convertedPdfFileDoc = this.getDocumentInstance( sourceWordFile );
		// B) Workflow for the conversion:
		final WordDocumentWriter wordDocWriter = new WordDocumentWriter( convertedPdfFileDoc, sourceLocale, sourceWordFile.getAbsolutePath() );
		// The listener is registered before any work starts, so it receives notifications from
		// write and save.
		wordDocWriter.registerListener( listener );

		if ( null != targetLocale ) {
			// Without a target locale, the writer keeps whatever default it has.
			wordDocWriter.setTargetLocale( targetLocale );
		}

		if ( configuration != null ) {
			wordDocWriter.addWordConfiguration( configuration );
		}
		// The page size is passed through unchanged; it may be null, since nothing here checks it.
		wordDocWriter.write( paragraphsPerPage );

		// Saves the XLIFF file:
		wordDocWriter.save( targetXliffFile );

		// Sets the checksum of the converted Word file.
		try {
			// The checksum is taken from the converted Word file, not from the PDF, and only after
			// the XLIFF has been saved.
			wordDocWriter.setMd5Checksum( sourceWordFile );
		} catch ( final IOException ioException ) {
			// An IOException from the checksum is rethrown with a message from this module's own
			// bundle, not the Word module's.
			throw new FilterServiceException( Messages.getString( "PdfFilterServiceImpl.0" ) );
		}
		wordDocWriter.unregisterListener( listener );

		// Return the built xliffDoc.
		return wordDocWriter.getXliffDocument();
	}

	@Override
	public String getDatatype() {

		// The datatype string is the same as the single supported extension.
		return PDF;
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {

		// Each call returns a new instance with its own factory lookup and configuration map;
		// activate is not called on it here.
		final ContentDetector<FilterService> filter = new PdfFilterServiceImpl();

		return filter;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {

		// This is the Word configuration map created in the constructor, returned as it is.
		return _configuration;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {

		// Every call returns a new empty map, so no system configurations are offered.
		return new HashMap<String, ConfigurationValueHolder>();
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {

		return PRETTY_NAME_EXTENSION_PAIRS;
	}

	@Override
	public List<String> getPrettyNames() {

		// A new single-item list is built on every call.
		final List<String> returnValues = new ArrayList<String>();
		returnValues.add( PDF_PRETTY_NAME );

		return returnValues;
	}

	@Override
	public List<String> getSupportedExtensions() {

		final List<String> extensions = new ArrayList<String>();
		extensions.add( PDF );
		return extensions;
	}

	@Override
	public boolean isClonable() {

		// Returning false here is all this class says about cloning.
		return false;
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(
		File file,
		List<File> subRules ) {

		// The result stays null when the file is not detected as a PDF.
		ContentDetectorInfo<FilterService> contentDetectorInfo = null;
		// Checks if the file is a Adobe Pdf file:
		if ( ContentDetectionHelper.pdfFilterSupports( file ) ) {
			// The detected service is this very instance, and the first argument is set to the
			// largest int value.
			contentDetectorInfo = new ContentDetectorInfo<FilterService>( Integer.MAX_VALUE, null, this );
			contentDetectorInfo.setPrettyName( PDF_PRETTY_NAME );
			contentDetectorInfo.setExtension( PDF );
		}

		return contentDetectorInfo;
	}

	// ================================================================================================================
	//	PRIVATE METHODS
	// ================================================================================================================
	/**
	 * @return the asposeFactory
	 */
	private AsposeFactory getAsposeFactory() {

		return _asposeFactory;
	}

	/**
	 * Returns a {@link Document} instance within the specified {@code sourceFile}.
	 * 
	 * @param sourceFile the file to read the document from.
	 * @return a Document instance.
	 */
	private Document getDocumentInstance(
		File sourceFile ) {

		// A missing or unreadable file surfaces as an unchecked RuntimeException wrapping the
		// IOException.
		InputStream in = null;
		try {
			in = new FileInputStream( sourceFile );
		} catch ( final IOException e ) {

			throw new RuntimeException( e );
		}

		final AsposeFactory factory = getAsposeFactory();
		// The stream is closed only after the factory has built the document from it.
		final Document convertedPdfFileDoc = factory.createDocumentInstance( in );

		try {
			in.close();
		} catch ( final IOException exception ) {

			throw new RuntimeException( exception );
		}
		return convertedPdfFileDoc;
	}
	/**
	 * Hand over bcl path to bcl.
	 */
	private void setBclPath() {

		// Hands over the bcl extraction path, a folder in the bundle's data area:
		final File datasSubFolder = Activator.getContext().getDataFile( "bcl-res-temp/" );
		// The folder is created when it is missing; the result of mkdirs is not checked before the
		// path is stored.
		if ( !datasSubFolder.isDirectory() ) {
			datasSubFolder.mkdirs();
		}
		// The absolute path is stored so that later readers can get it through
		// BclMediator.getBclExtractionPath.
		BclMediator.setBclExtractionPath( datasSubFolder.getAbsolutePath() );
	}
}
