/*
 * Chooses which ObjectsHandler implementation a PowerPoint aligning run gets. Either
 * implementation receives the same writer callback, aligner callback, source locale and
 * configuration.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.foundation.locale.Locale;

public class ObjectsHandlerFactory
{
    public static ObjectsHandler createObjectsHandler( PresentationWriterCallback writerCallback,
                                                       PresentationAlignerCallback alignerCallback,
                                                       Locale sourceLocale,
                                                       Configuration powerpointConfiguration )
    {
        // The FiltersVersion check runs on every call, so the choice follows that setting at call
        // time. When the check is false, PowerPointObjectsHandler is returned.
        if ( FiltersVersion.isVersionUnderTwelveFileAligning() )
        {
            return new FiltersVersionUnderTwelveObjectsHandler( writerCallback, alignerCallback, sourceLocale,
                                                                powerpointConfiguration );
        }

        return new PowerPointObjectsHandler( writerCallback, alignerCallback, sourceLocale, powerpointConfiguration );
    }
}
