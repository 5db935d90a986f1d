/*
 * Picks the property provider for the running filters version: the older provider extracts
 * everything and ignores the configuration, while the newer one follows the configured extraction
 * flags.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class DocumentPropertiesProviderFactory {
    public DocumentPropertiesProvider createDocumentPropertiesProvider(Configuration configuration) {
        if (FiltersVersion.isVersionUnderFourteenFileAligning()) {
            return new FiltersVersionUnderFourteenDocumentPropertiesProviderImpl();
        } else {
            return new DocumentPropertiesProviderImpl(configuration);
        }
    }
}
