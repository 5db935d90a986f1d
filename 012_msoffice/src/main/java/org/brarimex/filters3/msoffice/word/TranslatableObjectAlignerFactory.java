/*
 * Returns a new VersionUnderElevenTranslatableObjectAligner when the aligning file version is
 * under eleven, and a new WordTranslatableObjectAligner otherwise; each call creates a new
 * instance.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

class TranslatableObjectAlignerFactory
{
    static WordTranslatableObjectAligner getTranslatableObjectAligner()
    {
    	boolean versionUnderEleven = FiltersVersion.isVersionUnderElevenFileAligning();
        if (versionUnderEleven)
        {
            return new VersionUnderElevenTranslatableObjectAligner();
        }
        else
        {
            return new WordTranslatableObjectAligner();
        }
    }
}
