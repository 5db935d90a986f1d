/*
 * Reads the configuration carried by an XLIFF document and fills in defaults for six settings it
 * may lack, leaving keys already present untouched. Some defaults differ from MifConfiguration's
 * constructor: text inset defaults to true here and header/footer markers to false.
 */
package org.brarimex.filters3.framemaker2.configuration;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.framemaker2.FiltersVersionUtils;
import org.brarimex.foundation3.xliff.XliffSimpleConverter;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Configuration loader that can read in a MIF Configuration from XLIFF
 */
public class XliffConfigurationLoader {
    /**
     * Each addition is guarded by containsKey, so an existing value is never overwritten and
     * addProperty never gives a present key a second value.
     */
    public static Configuration loadConfiguration(XliffDocument xliffDocument) {
        Configuration configuration = xliffDocument.getConfiguration(new XliffSimpleConverter());

        if (!configuration.containsKey(MifConfiguration.EXTRACT_TEXT_INSET_KEY)) {
            configuration.addProperty(MifConfiguration.EXTRACT_TEXT_INSET_KEY, Boolean.TRUE.toString());
        }

        if (!configuration.containsKey(MifConfiguration.INDEX_MARKER_SEGMENTATION_STRATEGY_KEY)) {
            configuration.addProperty(MifConfiguration.INDEX_MARKER_SEGMENTATION_STRATEGY_KEY,
                    IndexMarkerSegmentationStrategy.TAG.value());
        }

        if (!configuration.containsKey(MifConfiguration.EXTRACT_HEADER_FOOTER_MARKERS_KEY)) {
            configuration.addProperty(MifConfiguration.EXTRACT_HEADER_FOOTER_MARKERS_KEY, Boolean.FALSE.toString());
        }

        if (!configuration.containsKey(MifConfiguration.EXCLUDE_UNNECESSARY_CONTENT_KEY)) {
            configuration.addProperty(MifConfiguration.EXCLUDE_UNNECESSARY_CONTENT_KEY, Boolean.FALSE.toString());
        }

        if (!configuration.containsKey(MifConfiguration.EXTRACT_CROSS_REFERENCE_CONTENT_KEY)) {
            // the default depends on the filters version in use
            if (FiltersVersionUtils.isVersionFiveFileAligning()) {
                configuration.addProperty(MifConfiguration.EXTRACT_CROSS_REFERENCE_CONTENT_KEY, Boolean.FALSE.toString());
            } else {
                configuration.addProperty(MifConfiguration.EXTRACT_CROSS_REFERENCE_CONTENT_KEY, Boolean.TRUE.toString());
            }
        }

        // Normalizing special spaces defaults to true, the same default MifConfiguration uses.
        if (!configuration.containsKey(MifConfiguration.NORMALIZE_SPECIAL_SPACES_KEY)) {
                configuration.addProperty(MifConfiguration.NORMALIZE_SPECIAL_SPACES_KEY, Boolean.TRUE.toString());
        }
        return configuration;
    }
}
