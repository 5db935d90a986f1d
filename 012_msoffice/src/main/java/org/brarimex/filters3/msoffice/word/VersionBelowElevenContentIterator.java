/*
 * Reacts to the start and end of structured document tags while walking a Word document. When
 * drop-down list extraction is off, the start turns run skipping on and the end turns it off
 * again, so runs between the two are dropped. Otherwise both events go to a
 * StructuredDocumentTagHelper built from the aligner callback and given the current extraction
 * support, collector, handler and this iterator.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.StructuredDocumentTag;
import com.aspose.words.VisitorAction;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;

public class VersionBelowElevenContentIterator extends
		WordDocumentContentIterator {

	protected VersionBelowElevenContentIterator(WordWriterCallback writerCallback, WordAlignerCallback alignerCallback, Locale sourceLocale, Configuration officeConfiguration) {
		super(writerCallback, alignerCallback, sourceLocale, officeConfiguration);
	}

	@Override
	public int visitStructuredDocumentTagStart(StructuredDocumentTag sdt) throws Exception {
		if (!isExtractDropDownList()) {
			setSkipRuns(true);
			// Both paths return CONTINUE, so the visitor still descends into the tag's children.
			return VisitorAction.CONTINUE;
		}
		
		final StructuredDocumentTagHelper sdtHelper = StructuredDocumentTagHelperFactory.createStructuredDocumentTagHelper(getAlignerCallback());
		sdtHelper.setExtractionSupport(getExtractionSupport());
		
		sdtHelper.handleStructuredDocumentTagStart(sdt, getWordObjectsCollector(),
				getWordObjectsHandler(), this);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitStructuredDocumentTagEnd(StructuredDocumentTag sdt) throws Exception {
		if (!isExtractDropDownList()) {
			setSkipRuns(false);
			return VisitorAction.CONTINUE;
		}

		final StructuredDocumentTagHelper sdtHelper = StructuredDocumentTagHelperFactory.createStructuredDocumentTagHelper(getAlignerCallback());
		sdtHelper.setExtractionSupport(getExtractionSupport());
		
		sdtHelper.handleStructuredDocumentTagEnd(sdt, getWordObjectsCollector(),
				getWordObjectsHandler(), this);
		return VisitorAction.CONTINUE;
	}

}
