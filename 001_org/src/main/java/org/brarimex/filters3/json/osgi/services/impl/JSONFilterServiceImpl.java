/*
 * Serves as the JSON filter service, binding a JSONDocumentWriter and a JSONDocumentAligner to the
 * base filter service. createXliffDocument converts a source file into XLIFF through JSONFilter,
 * and align writes translations back through JSONMerger. Both wrap the work in start and end
 * notifications for the given listener, delete the partial output on any failure and rethrow it as
 * FilterServiceException. The remaining methods report the single supported "json" extension, its
 * display name and an empty set of configuration options, and supports detects files by extension
 * alone.
 */
package org.brarimex.filters3.json.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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
import org.brarimex.filters3.json.filter.JSONFilter;
import org.brarimex.filters3.json.merge.JSONMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * This is the filter service implementation for the JSON filter.
 *
 */
public class JSONFilterServiceImpl extends AbstractFilterService {


	  public static final String EXTENSION_JSON = "json";
	
	  public static final String PRETTY_NAME_JSON = "JSON files (*.json)";
	  
      /**
       * Filled once in the static block with a single entry mapping the display name to the
       * extension, and the same instance is returned by getPrettyNameExtensionPairs.
       */
      private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS 	= new HashMap<String, String>();
      
      static {
       
          PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_JSON, EXTENSION_JSON);

      }
      
      /**
       * Wrapping an empty map in unmodifiableMap makes put on the returned map throw
       * UnsupportedOperationException, so callers always see no options.
       */
      private Map<String, ConfigurationValueHolder> _systemConfiguration = Collections
  			.<String, ConfigurationValueHolder> unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

      private Map<String, ConfigurationValueHolder> _configuration = Collections
  			.<String, ConfigurationValueHolder> unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());
	
	
	
	public JSONFilterServiceImpl() {
		// Each service instance gets its own writer and aligner, which keep state between calls.
		super(new JSONDocumentWriter(), new JSONDocumentAligner());
	}

	
	@Override
	public void align(File sourceFile, XliffDocument xliffDocument, File targetFile, Configuration configuration,
			XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
		 XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
	     xliffNotificationSupport.registerListener(listener);
	     XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);
	     if (xliffDocument == null) {
	            throw new FilterServiceException("null xliff file");
	       }
	     if (targetFile == null) {
	            throw new FilterServiceException("null target file");
	      }

		 // Any Throwable from the merger, errors included, deletes the possibly half-written
		 // target file and is rethrown wrapped in FilterServiceException.
		 try {
			    JSONMerger merger = new JSONMerger();

		        merger.setConfiguration(configuration);
		        merger.setListener(listener);
				merger.align(xliffDocument, targetFile);
	     }
	     catch (Throwable ex) {
	            FileUtils.deleteQuietly(targetFile);
	            throw new FilterServiceException(ex);
	     }
	     finally {
	           // Sends the end-of-save notification and unregisters the listener after both
	           // success and failure inside the try.
	           XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
	           xliffNotificationSupport.unregisterListener(listener);
	    }

	}
	
	@Override
	public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile, Locale sourceLocale,
			Locale targetLocale, Configuration configuration,
			Integer paragraphsPerPage, XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(listener);
		XliffNotificationUtils.notifyStart(xliffNotificationSupport);
		XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);
		
		if (sourceFile == null) {
	            throw new FilterServiceException("null source file");
        }

	    if (targetXliffFile == null) {
	        	throw new FilterServiceException("null output file");
	    }

	   	if (sourceLocale == null) {
            throw new FilterServiceException("null source locale");
        }
		 
	    // A new filter per call carries this call's configuration, locales, page size and
	    // listener, so no settings leak between conversions.
	    JSONFilter filter = new JSONFilter();
	    filter.setConfiguration(configuration);

	    filter.setSourceLocale(sourceLocale);
	    filter.setTargetLocale(targetLocale);
	    filter.setParagraphsPerPage(paragraphsPerPage);
	     
	    filter.setListener(listener);
        
	    try {
	              	XliffDocument doc = filter.convertDocument(sourceFile.getAbsolutePath(), targetXliffFile);
	               	return doc;
	    }
	    catch (Throwable ex) {
	               // On failure the partly written XLIFF file is removed before the error is
	               // wrapped, so callers never find an incomplete output file.
	               FileUtils.deleteQuietly(targetXliffFile);
	                throw new FilterServiceException(ex);
	    }
	    finally {
	               XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
	               xliffNotificationSupport.unregisterListener(listener);
	    }
	}
	
	@Override
	public String getDatatype() {
		 // The filter's own datatype string is passed through XliffDatatypeEnum.normalizeDatatype
		 // before it is reported.
		 return XliffDatatypeEnum.normalizeDatatype(JSONFilter.getDatatype());
	}
	
	/**
     * {@inheritDoc}
     * <p>
     * Returns an empty Map.
     */
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        return _configuration;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns an empty Map.
     */
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        return _systemConfiguration;
    }

	@Override
	public List<String> getPrettyNames() {
		// A new list is built on each call, so a caller that changes it does not affect later
		// results.
		final List<String> prettyNames = new ArrayList<String>();

		prettyNames.add(PRETTY_NAME_JSON);
		return prettyNames;
	}

	@Override
	public List<String> getSupportedExtensions() {
		final List<String> extensions = new ArrayList<String>();

		extensions.add(EXTENSION_JSON);
		return extensions;
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		return PRETTY_NAME_EXTENSION_PAIRS;
	}


	@Override
	public XliffDocument getXliffDocument() {
		 return null;
	}


	@Override
	public boolean hasDefaultConfiguration() {
        return false;
	}

	@Override
	public boolean isClonable() {
		return false;
	}


	@Override
	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		ContentDetectorInfo<FilterService> result = null;

		// The extension check ignores case, so data.JSON matches, while data.txt or a name without
		// an extension yields null.
		if (FilenameUtils.getExtension(file.getName()).equalsIgnoreCase(EXTENSION_JSON)) {
			result = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
			result.setPrettyName(PRETTY_NAME_JSON);
			result.setExtension(EXTENSION_JSON);
    	}
		
		return result;
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// Returns a fresh service rather than this instance, matching isClonable returning false.
		JSONFilterServiceImpl filter = new JSONFilterServiceImpl();
		
		return filter;
	}

}
