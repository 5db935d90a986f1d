/*
 * Returns a new VersionUnderSeventeenStructuredDocumentTagProcessor when the aligning file version
 * is under seventeen, and a new base processor otherwise.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

class StructuredDocumentTagProcessorFactory
{
    static StructuredDocumentTagProcessor getProcessorInstance()
    {
        if (FiltersVersion.isVersionUnderSeventeenFileAligning())
        {
            return new VersionUnderSeventeenStructuredDocumentTagProcessor();
        }
        else
        {
            return new StructuredDocumentTagProcessor();
        }
    }
}
