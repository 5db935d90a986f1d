/*
 * Exposes Visio diagrams in vsd, vdx and vsdx form as a filter service. It detects the three
 * formats by content, extracts a diagram into an XLIFF document, and merges a translated XLIFF
 * document back into a diagram or a PDF preview. Extraction and alignment both load the file
 * through the Aspose factory into a Diagram via getDiagramInstance. The Diagram is then handed to
 * a DiagramDocumentWriter or a DiagramDocumentAligner. align and createPdfPreview share one
 * private method that differs only by a flag, and the public name and extension constants also
 * fill a static map shared by all instances.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import com.aspose.diagram.Diagram;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.ContentDetectionHelper;
import org.brarimex.filters3.msoffice.visio.DiagramDocumentAligner;
import org.brarimex.filters3.msoffice.visio.DiagramDocumentWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

public class VisioOfficeFilterServiceImpl extends AbstractFilterService {

	public static final String VSD_VISIO_PRETTY_NAME = "MS Visio Document (*.vsd)"; //$NON-NLS-1$
	
	public static final String VDX_VISIO_PRETTY_NAME = "MS Visio Document (*.vdx)"; //$NON-NLS-1$
	
	public static final String VSDX_VISIO_PRETTY_NAME = "MS Visio Document (*.vsdx)"; //$NON-NLS-1$
	
	public static final String VSD = "vsd"; //$NON-NLS-1$
	
	public static final String VDX = "vdx"; //$NON-NLS-1$
	
	public static final String VSDX = "vsdx"; //$NON-NLS-1$
	
	/**
	 * Built once at class initialization from the constants above. Every call to
	 * getPrettyNameExtensionPairs returns this same map instance.
	 */
	private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS =
			createPrettyNameExtensionPairsMap();
	
	/**
	 * Starts empty and is never filled in this class. getPossibleConfigurations and
	 * getPossibleSystemConfigurations both return this same map.
	 */
	private Map<String, ConfigurationValueHolder> _configuration;
	
	/**
	 * Loads the Aspose license on every construction, including instances made by getNewInstance.
	 */
	public VisioOfficeFilterServiceImpl() {
		super(new DiagramDocumentWriter(), new DiagramDocumentAligner());
		AsposeFactoryHelper.loadLicenseFile();
		_configuration = new HashMap<String, ConfigurationValueHolder>();
	}
	
	@Override
	@Deprecated
	public void align(File sourceFile,
			XliffDocument xliffDocument, File targetFile,
			Configuration configuration, XliffNotificationListener listener)
					throws XliffNotificationException,
					FilterServiceException {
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
		alignToDiagramOrPdf(sourceFile, xliffDocument, targetFile, listener, false);
	}

	@Override
	@Deprecated
	public void createPdfPreview(File sourceFile,
			XliffDocument xliffDocument, File targetFile,
			Configuration configuration,
			XliffNotificationListener listener)
					throws XliffNotificationException,
					FilterServiceException {
		// The configuration argument is dropped, so this call behaves the same as the
		// four-argument createPdfPreview.
		createPdfPreview(sourceFile, xliffDocument, targetFile, listener);		
	}
	
	@Override
	public void createPdfPreview(File sourceFile,
			XliffDocument xliffDocument, File targetFile,
			XliffNotificationListener listener)
					throws XliffNotificationException,
					FilterServiceException {
		alignToDiagramOrPdf(sourceFile, xliffDocument, targetFile, listener, true);		
	}

	/**
	 * Builds the XLIFF for a diagram. The source file, target XLIFF file and source locale are
	 * required, and each missing one throws FilterServiceException. The target locale and listener
	 * are applied only when they are non-null.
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
			throw new FilterServiceException(Messages
					.getString("VisioFilterServisImpl.1")); //$NON-NLS-1$
		}
		if (targetXliffFile == null) {
			throw new FilterServiceException(Messages
					.getString("VisioFilterServisImpl.2")); //$NON-NLS-1$
		}
		if (sourceLocale == null) {
			throw new FilterServiceException(Messages
					.getString("VisioFilterServisImpl.3")); //$NON-NLS-1$
		}

		Diagram diagram = getDiagramInstance(sourceFile);
		
		DiagramDocumentWriter diagramDocWriter = null;

		diagramDocWriter =
				new DiagramDocumentWriter(diagram, sourceLocale,
						sourceFile.getAbsolutePath());

		if (targetLocale != null) {
			diagramDocWriter.setTargetLocale(targetLocale);
		}
		
		if (listener != null) {
			diagramDocWriter.registerListener(listener);
		}
		
		// paragraphsPerPage is passed straight to the writer. Writing comes before saving, and the
		// source checksum is recorded only after the XLIFF file exists.
		diagramDocWriter.write(paragraphsPerPage);
		diagramDocWriter.save(targetXliffFile);
		
		try {
			// An IOException while computing the checksum is rethrown as FilterServiceException,
			// with the original as its cause.
			diagramDocWriter.setMd5Checksum(sourceFile);
		} catch (IOException e) {
			throw new FilterServiceException(Messages.getString("VisioFilterServisImpl.4"), e); //$NON-NLS-1$
		}
		
		if (listener != null) {
			diagramDocWriter.unregisterListener(listener);
		}

		return diagramDocWriter.getXliffDocument();
	}

	@Override
	public String getDatatype() {
		return XliffDatatypeEnum.normalizeDatatype("ms-visio"); //$NON-NLS-1$
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		VisioOfficeFilterServiceImpl filter =
				new VisioOfficeFilterServiceImpl();
		return filter;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		return getConfiguration();
	}

	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		return getConfiguration();
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		return PRETTY_NAME_EXTENSION_PAIRS;
	}

	@Override
	public List<String> getPrettyNames() {
		// A fresh list is built on each call, in the same vsd, vdx, vsdx order as
		// getSupportedExtensions, so the two lists line up by index.
		List<String> prettyNames = new ArrayList<String>();
		prettyNames.add(VSD_VISIO_PRETTY_NAME);
		prettyNames.add(VDX_VISIO_PRETTY_NAME);
		prettyNames.add(VSDX_VISIO_PRETTY_NAME);
		return prettyNames;
	}

	@Override
	public List<String> getSupportedExtensions() {
		List<String> extensions = new ArrayList<String>();
		extensions.add(VSD);
		extensions.add(VDX);
		extensions.add(VSDX);
		return extensions;
	}

	@Override
	public boolean isClonable() {
		return false;
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		ContentDetectorInfo<FilterService> contentDetectorInfo = null;
		// The content checks run in the order vsd, vdx, vsdx, and the first match wins. Each hit
		// gets Integer.MAX_VALUE, a null second argument and this service, and a file that matches
		// none of them returns null.
		if(ContentDetectionHelper.isBinaryVisioVsd(file)) {
			contentDetectorInfo =
					new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null,
							this);
			contentDetectorInfo.setPrettyName(VSD_VISIO_PRETTY_NAME);
			contentDetectorInfo.setExtension(VSD);
		} else if(ContentDetectionHelper.isVisioVdx(file)) {
			contentDetectorInfo =
					new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null,
							this);
			contentDetectorInfo.setPrettyName(VDX_VISIO_PRETTY_NAME);
			contentDetectorInfo.setExtension(VDX);
		} else if(ContentDetectionHelper.isVisioVsdx(file)) {
			contentDetectorInfo =
					new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null,
							this);
			contentDetectorInfo.setPrettyName(VSDX_VISIO_PRETTY_NAME);
			contentDetectorInfo.setExtension(VSDX);
		}
		return contentDetectorInfo;
	}

	@Override
	public boolean supportsPdfPreview() {
		return true;
	}	

	private static Map<String, String> createPrettyNameExtensionPairsMap() {
		// Keys are pretty names and values are the matching extensions; for example, MS Visio
		// Document (*.vdx) maps to vdx.
		Map<String, String> map = new HashMap<String, String>();
		
		map.put(VSD_VISIO_PRETTY_NAME, VSD);
		map.put(VDX_VISIO_PRETTY_NAME, VDX);
		map.put(VSDX_VISIO_PRETTY_NAME, VSDX);
		
		return map;
	}
	
	// =========================== Private methods ==========================
	private void alignToDiagramOrPdf(File sourceFile, XliffDocument xliffDocument, File targetFile,
			XliffNotificationListener listener, boolean savePreview)
					throws XliffNotificationException, FilterServiceException {
		
		// Shared body of align and createPdfPreview. When savePreview is false the aligned diagram
		// is written to targetFile; when it is true a PDF preview is written there instead.
		if (xliffDocument == null) {
			throw new FilterServiceException(Messages
					.getString("VisioFilterServisImpl.2")); //$NON-NLS-1$
		}
		
		if (sourceFile == null) {
			// When no source is given, FilenameUtils splits the XLIFF's original-file path into a
			// directory and a name, which are then joined again. For example, C:/docs/plan.vsd
			// becomes the directory C:/docs/ and the name plan.vsd, and the resulting file must
			// exist.
			String fullFileName = xliffDocument.getOriginalFile();
			sourceFile =
					new File(FilenameUtils.getFullPath(fullFileName),
							FilenameUtils.getName(fullFileName));
			if (!sourceFile.exists()) {
				throw new FilterServiceException(Messages
						.getString("VisioFilterServisImpl.5"));
			}			
		}
		
		if (targetFile == null) {
			throw new FilterServiceException(Messages
					.getString("VisioFilterServisImpl.6")); //$NON-NLS-1$
		}

		Diagram diagram = getDiagramInstance(sourceFile);
				
		DiagramDocumentAligner aligner =
				new DiagramDocumentAligner(diagram, xliffDocument);
		
		if (listener != null) {
			aligner.registerListener(listener);
		}
		// align runs outside the try block, so its exceptions propagate unchanged. Any failure
		// while writing the output is rethrown as RuntimeException, with the original as its
		// cause.
		aligner.align();
		try {
			if (!savePreview) {
				aligner.writeAlignedDocument(targetFile);
			} else {
				aligner.writePdfPreview(targetFile);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Reached only when aligning and writing both succeeded.
		if (listener != null) {
			aligner.unregisterListener(listener);
		}
	}
	
	private Map<String, ConfigurationValueHolder> getConfiguration() {
		return _configuration;
	}
	
	/**
	 * Opens the file, lets the Aspose factory build the Diagram from the stream, and closes the
	 * stream before returning. An IOException while opening or closing is rethrown as
	 * RuntimeException.
	 */
	private Diagram getDiagramInstance(File sourceFile) {
		InputStream stream = null;
		
		try {
			stream = new FileInputStream(sourceFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		AsposeFactory factory = AsposeFactoryHelper.getAsposeFactory();
		
		Diagram document = factory.createDiagramInstance(stream);
		
		try {
			stream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return document;
	}
}
