/*
 * Returns the SDT helper singleton that matches the aligning file version reported by
 * FiltersVersion.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class StructuredDocumentTagHelperFactory
{
	public static StructuredDocumentTagHelper createStructuredDocumentTagHelper(WordAlignerCallback wordAlignerCallback)
	{
		boolean versionUnderSix = FiltersVersion.isVersionUnderSixFileAligning();
		boolean versionSix = FiltersVersion.isVersionSixFileAligning();
		boolean versionSeven = FiltersVersion.isVersionSevenFileAligning();
		boolean versionEight = FiltersVersion.isVersionEightFileAligning();
		boolean versionNine = FiltersVersion.isVersionNineFileAligning();
		
		// Version-specific helpers are chosen only when an aligner callback is given. The flags
		// are tested in ascending order and the first true one wins; a null callback, or no true
		// flag, falls through to the version-ten helper.
		if (wordAlignerCallback != null)
		{
			if (versionUnderSix)
			{
				return FiltersVersionUnderSixSdtHelper.getInstance();
			}
			else if (versionSix)
			{
				return FiltersVersionSixSdtHelper.getInstance();
			}
			else if (versionSeven)
			{
				return FiltersVersionSevenSdtHelper.getInstance();
			}
			else if (versionEight)
			{
				return FiltersVersionEightSdtHelper.getInstance();
			}
			else if (versionNine)
			{
				return FiltersVersionNineSdtHelper.getInstance();
			}
		}

		return FiltersVersionTenSdtHelper.getInstance();
	}
}
