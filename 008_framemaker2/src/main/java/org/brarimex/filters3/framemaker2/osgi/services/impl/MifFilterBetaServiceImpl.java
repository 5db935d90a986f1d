/*
 * Exposes MIF handling as a filter service with two main operations. createXliffDocument parses a
 * MIF file into a Document, runs a DocumentWriter over it and saves the resulting XLIFF. align
 * takes an XLIFF document and writes a translated target file, choosing its path from the filters
 * version recorded in that document: legacy documents go to a held legacy service and the rest to
 * a fresh DocumentAligner. The remaining overrides report the "mif" extension, its display name,
 * the default configuration and a content-detection result. Writers, aligners and listener
 * registrations are created per call, so no parse state is kept between calls.
 */
package org.brarimex.filters3.framemaker2.osgi.services.impl;

import java.io.File;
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
import org.brarimex.filters3.framemaker2.ContentDetectionHelper;
import org.brarimex.filters3.framemaker2.Document;
import org.brarimex.filters3.framemaker2.DocumentAligner;
import org.brarimex.filters3.framemaker2.DocumentWriter;
import org.brarimex.filters3.framemaker2.FiltersVersionUtils;
import org.brarimex.filters3.framemaker2.Messages;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.legacy.osgi.services.impl.MifFilterServiceImpl;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

public class MifFilterBetaServiceImpl extends AbstractFilterService {

   /**
    * Built once per class and returned as is by getPrettyNameExtensionPairs, so every instance and
    * every caller sees this same map.
    */
   private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = createPrettyNameExtensionPairsMap();

   /**
    * Created once per instance in the constructor and reused by every alignment that takes the
    * legacy path.
    */
   private MifFilterServiceImpl _legacyFilterService;

   public MifFilterBetaServiceImpl() {
      // The superclass gets its own writer and aligner from their no-argument constructors, while
      // each request below builds separate, document-bound ones.
      super(new DocumentWriter(), new DocumentAligner());
      _legacyFilterService = new MifFilterServiceImpl();
   }

   @Override
   public void align(File originalFile, XliffDocument txlfDocument, File targetFile, Configuration configuration,
         XliffNotificationListener listener)
               throws XliffNotificationException, FilterServiceException {
      // Delegates to the four-argument overload, so the configuration argument plays no part in
      // alignment.
      align(originalFile, txlfDocument, targetFile, listener);
   }

   @Override
   public void align(File originalFile, XliffDocument txlfDocument, File targetFile,
         XliffNotificationListener listener)
               throws XliffNotificationException, FilterServiceException {

      // Checked first because the fallback for a null originalFile reads its path from this
      // document.
      if (txlfDocument == null) {
         throw new FilterServiceException(Messages.getString("BetaMifFilterServiceImplementation.0"));
      }

      // A null originalFile is replaced by the path recorded in the XLIFF document, and only that
      // fallback path is checked for existence; a file passed in explicitly is used as given.
      if (originalFile == null) {
         originalFile = new File(txlfDocument.getOriginalFile());
         if (!originalFile.exists()) {
            throw new FilterServiceException(Messages.getString("BetaMifFilterServiceImplementation.1"));
         }
      }
      if (targetFile == null) {
         throw new FilterServiceException(Messages.getString("BetaMifFilterServiceImplementation.2"));
      }
      // Thrown as an unchecked IllegalArgumentException rather than FilterServiceException, so
      // callers that catch only the declared exceptions will not handle it.
      if (!txlfDocument.useHiddenSegments()) {
         throw new IllegalArgumentException(Messages.getString("BetaMifFilterServiceImplementation.6"));
      }
      // The filters version stored in the XLIFF document decides which implementation reads it
      // back; a document the legacy check recognises goes to the legacy aligner, and anything else
      // goes to DocumentAligner.
      if (FiltersVersionUtils.isLegacyFiltersVersion(txlfDocument.getFiltersVersion())) {
         alignWithLegacyFilter(originalFile, txlfDocument, targetFile, listener);
      } else {
         alignWithNewFilter(originalFile, txlfDocument, targetFile, listener);
      }

   }

   @Override
   public XliffDocument createXliffDocument(File originalFile, File txlfFile, Locale sourceLocale, org.brarimex.foundation.locale.Locale targetLocale, Configuration configuration,
         Integer maxSizeOfSdlSegments, XliffNotificationListener listener)
               throws XliffNotificationException, FilterServiceException {
      // Only originalFile, txlfFile and sourceLocale are checked here; targetLocale,
      // configuration, maxSizeOfSdlSegments and listener are passed on unchecked.
      if (originalFile == null) {
         throw new FilterServiceException(Messages.getString("BetaMifFilterServiceImplementation.3"));
      }
      if (txlfFile == null) {
         throw new FilterServiceException(Messages.getString("BetaMifFilterServiceImplementation.4"));
      }
      if (sourceLocale == null) {
         throw new FilterServiceException(Messages.getString("BetaMifFilterServiceImplementation.5"));
      }

      // The steps run in a fixed order: parse the MIF file, configure the writer, write the
      // segments, save to txlfFile, then return the writer's in-memory document.
      try {
         final Document mifDocument = new Document(originalFile);
         final DocumentWriter writer = new DocumentWriter(mifDocument, sourceLocale, originalFile.getAbsolutePath());
         writer.setTargetLocale(targetLocale);
         writer.addConfiguration(configuration);
         // The listener is registered only when present and is removed after saving, so the writer
         // keeps no reference to it once the call succeeds.
         if (listener != null) {
            writer.registerListener(listener);
         }
         writer.write(maxSizeOfSdlSegments);
         writer.save(txlfFile);

         if (listener != null) {
            writer.unregisterListener(listener);
         }

         return writer.getXliffDocument();
      } catch (Throwable ex) {
         // Because Throwable is caught, every failure, including errors and FilterServiceException
         // itself, reaches the caller wrapped in a new FilterServiceException.
         throw new FilterServiceException(ex);
      }
   }

   @Override
   public String getDatatype() {
      return XliffDatatypeEnum.normalizeDatatype("mif");
   }

   @Override
   public ContentDetector<FilterService> getNewInstance() {
      // Each call builds a new instance with its own legacy service, never sharing this one.
      return new MifFilterBetaServiceImpl();
   }

   @Override
   public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
      return MifConfiguration.getDefaultConfiguration();
   }

   @Override
   public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
      // Returns a new empty map on each call, so this filter offers no system-level settings.
      return new HashMap<>();
   }

   @Override
   public Map<String, String> getPrettyNameExtensionPairs() {
      return PRETTY_NAME_EXTENSION_PAIRS;
   }

   @Override
   public List<String> getPrettyNames() {
      // Returns a new list on each call, so a caller can change it without affecting later calls.
      List<String> prettyNames = new ArrayList<String>();
      prettyNames.add("Adobe FrameMaker Interchange Format (*.mif)");
      return prettyNames;
   }

   @Override
   public List<String> getSupportedExtensions() {
      List<String> extensions = new ArrayList<String>();
      extensions.add("mif");
      return extensions;
   }

   @Override
   public boolean isClonable() {
      return false;
   }

   @Override
   public ContentDetectorInfo<FilterService> supports(final File inputFile, final List<File> resourceBundles) {

      // Stays null when ContentDetectionHelper rejects the file, and null is what callers receive
      // for unsupported input.
      ContentDetectorInfo<FilterService> contentDetectorInfo = null;

      if (ContentDetectionHelper.mifFilterSupports(inputFile)) {

         // The detector info refers back to this instance and carries the same display name and
         // extension that the other getters report.
         contentDetectorInfo = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
         contentDetectorInfo.setPrettyName("Adobe FrameMaker Interchange Format (*.mif)");
         contentDetectorInfo.setExtension("mif");
      }

      return contentDetectorInfo;
   }

   private void alignWithLegacyFilter(File originalFile, XliffDocument txlfDocument, File targetFile,
         XliffNotificationListener listener)
               throws XliffNotificationException, FilterServiceException {

      // The legacy service receives a null configuration, in line with align ignoring
      // configuration.
      getLegacyFilterService().align(originalFile, txlfDocument, targetFile, null, listener);

   }

   private void alignWithNewFilter(File originalFile, XliffDocument txlfDocument, File targetFile,
         XliffNotificationListener listener)
               throws FilterServiceException {

   // align must run before writeAlignedDocument, which writes the aligned result to targetFile.
   try {
         final Document mifDocument = new Document(originalFile);
         final DocumentAligner aligner = new DocumentAligner(mifDocument, txlfDocument);
         if (listener != null) {
            aligner.registerListener(listener);
         }
         aligner.align();
         aligner.writeAlignedDocument(targetFile);
         if (listener != null) {
            aligner.unregisterListener(listener);
         }

      } catch (Exception e) {
         // Only Exception subclasses are wrapped here, so errors raised during alignment pass
         // through unwrapped, unlike in createXliffDocument.
         throw new FilterServiceException(e);
      }
   }

   private MifFilterServiceImpl getLegacyFilterService() {
      return _legacyFilterService;
   }

   private static Map<String, String> createPrettyNameExtensionPairsMap() {
      // Holds one entry, mapping the display name to the "mif" extension.
      final Map<String, String> map = new HashMap<String, String>();
      map.put("Adobe FrameMaker Interchange Format (*.mif)", "mif");
      return map;
   }
}
