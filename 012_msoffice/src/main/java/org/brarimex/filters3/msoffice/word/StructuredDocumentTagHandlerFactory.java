/*
 * Picks the handler by aligning file version: a new VersionUnderElevenStructuredDocumentTagHandler
 * when FiltersVersion reports a version under eleven, and a new base StructuredDocumentTagHandler
 * otherwise.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class StructuredDocumentTagHandlerFactory
{
    public static StructuredDocumentTagHandler getHandler()
    {
        boolean versionUnderEleven = FiltersVersion.isVersionUnderElevenFileAligning();
        if (versionUnderEleven)
        {
            return new VersionUnderElevenStructuredDocumentTagHandler();
        }
        else
        {
            return new StructuredDocumentTagHandler();
        }
    }
}
