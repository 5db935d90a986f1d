/*
 * Registers the MIF format with the filter service layer and runs its two main jobs directly.
 * createXliffDocument opens the MIF file and runs FramemakerFilter to write and save an XLIFF
 * file, while align feeds the original file and an existing XLIFF document to FramemakerAligner to
 * write the aligned output. Each job opens its own input stream and closes it in a finally block.
 * The remaining methods describe the format (datatype, extension, display name, configuration
 * options) and let content detection claim files that ContentDetectionHelper accepts.
 */
package org.brarimex.filters3.framemaker2.legacy.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.framemaker2.legacy.ContentDetectionHelper;
import org.brarimex.filters3.framemaker.FramemakerAligner;
import org.brarimex.filters3.framemaker.FramemakerFilter;
import org.brarimex.filters3.framemaker.Messages;
import org.brarimex.filters3.framemaker.util.MIFConfigReader;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

public class MifFilterServiceImpl extends AbstractFilterService implements MIFConstants {
	
	public MifFilterServiceImpl(){
		// Hands a MifDocumentWriter and a MifDocumentAligner to the base class; align and
		// createXliffDocument below do not use them.
		super(new MifDocumentWriter(), new MifDocumentAligner());
	}

	@Override
	public void align(File sourceFile, final XliffDocument xliffDocument, File xliffFile, Configuration configuration, XliffNotificationListener xliffNotificationListener)
			throws XliffNotificationException, FilterServiceException {

		if (xliffDocument == null) {
			throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.0")); //$NON-NLS-1$
		}

		// Check to see the source file is there
		if(sourceFile == null){
			sourceFile = new File(xliffDocument.getOriginalFile());
			if(!sourceFile.exists()){
				throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.1")); //$NON-NLS-1$
			}
		}
		
		// Check that an output file was given
		if(xliffFile == null){
			throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.2")); //$NON-NLS-1$
		}

		FileInputStream sourceInputStream = null;
		
		try {
			sourceInputStream = new FileInputStream(sourceFile);
			FramemakerAligner aligner = new FramemakerAligner(sourceInputStream,xliffDocument,configuration,null);
			// The listener is registered before align so it covers the whole run, and it is
			// removed only after the aligned document has been written and the aligner disposed.
			aligner.registerListener(xliffNotificationListener);
			aligner.align();
			aligner.writeAlignedDocument(xliffFile);
			aligner.dispose();
			aligner.unregisterListener(xliffNotificationListener);
		} catch (Exception ex) {
			throw new FilterServiceException(ex);
		} finally {
			IOUtils.closeQuietly(sourceInputStream);
		}
	}

	@Override
	public XliffDocument createXliffDocument(File sourceFile, File xliffFile, Locale sourceLocale, Locale targetLocale, Configuration configuration, Integer paragraphsPerPage,
			XliffNotificationListener xliffNotificationListener) throws XliffNotificationException, FilterServiceException {

		if (sourceFile == null) {
			throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.3")); //$NON-NLS-1$
		} 
			
		if (xliffFile == null) {
			throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.4")); //$NON-NLS-1$
		}
		else if (sourceLocale == null) {
			throw new FilterServiceException(Messages.getString("MifFilterServiceImpl.5")); //$NON-NLS-1$
		}

		FileInputStream sourceInputStream = null;
		
		try {
			sourceInputStream = new FileInputStream(sourceFile);
			FramemakerFilter filter = new FramemakerFilter(configuration, sourceFile.getAbsolutePath(), sourceInputStream, sourceLocale, targetLocale);
			filter.registerListener(xliffNotificationListener);
			// paragraphsPerPage goes straight to the filter, and write must come before save,
			// which stores the result in xliffFile.
			filter.write(paragraphsPerPage);
			filter.save(xliffFile);
			filter.dispose();
			filter.unregisterListener(xliffNotificationListener);
			
			return filter.getXliffDocument();
		} catch (Throwable ex) {
			throw new FilterServiceException(ex);
		} finally {
			IOUtils.closeQuietly(sourceInputStream);
		}
	}

	@Override
	public String getDatatype() {
		return XliffDatatypeEnum.normalizeDatatype("mif"); //$NON-NLS-1$
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// Each call builds a new instance that shares no state with this one.
		MifFilterServiceImpl filter = new MifFilterServiceImpl();
	    return filter;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		return MIFConfigReader.getMIFFilterConfigurations();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		// Returns a new, empty, modifiable map on each call, because this format has no
		// system-level settings.
		return new HashMap<String, ConfigurationValueHolder>();
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		return Collections.emptyMap();
	}

	@Override
	public List<String> getPrettyNames() {
		List<String> prettyNames = new ArrayList<String>();
		prettyNames.add("Maker Interchange Format (*.mif)");
		return prettyNames;
	}

	@Override
	public List<String> getSupportedExtensions() {
		List<String> prettyNames = new ArrayList<String>();
		prettyNames.add("mif");
		return prettyNames;
	}

	@Override
	public boolean isClonable() {
		return false; // Not currently cloneable
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		ContentDetectorInfo<FilterService> contentDetectorInfo = null;
		
		if(ContentDetectionHelper.mifFilterSupports(file)){
			// Integer.MAX_VALUE is passed as the first ContentDetectorInfo argument, with no
			// sub-rule. When the helper rejects the file the method returns null, so callers must
			// check for it.
			contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
			
			contentDetectorInfo.setPrettyName("Maker Interchange Format (*.mif)");
			contentDetectorInfo.setExtension("mif");
		}
		return contentDetectorInfo;
	}
	


	
}
