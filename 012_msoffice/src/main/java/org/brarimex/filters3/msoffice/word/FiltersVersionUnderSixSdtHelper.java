package org.brarimex.filters3.msoffice.word;

import com.aspose.words.StructuredDocumentTag;

/**
 * Helper for structured Document tags (sdt) for Word files saved with older
 * Filters versions. 
 * 
 * 
 */
public class FiltersVersionUnderSixSdtHelper implements StructuredDocumentTagHelper {
	
	/**
	 * Created lazily and shared by all callers. The helper keeps no state of its own.
	 */
	private static FiltersVersionUnderSixSdtHelper _sdtHelper;
	
	/**
	 * Return instance of FiltersVersionUnderSixSdtHelper.
	 * 
	 * @return _sdtHelper
	 */
	public static FiltersVersionUnderSixSdtHelper getInstance() {

		if (_sdtHelper == null) {
			_sdtHelper = new FiltersVersionUnderSixSdtHelper();
		}
		return _sdtHelper;
	}
	
	/**
	 * Private constructor prevents direct instantiation.
	 */
	private FiltersVersionUnderSixSdtHelper() {
		// intentionally blank
	}
	
	/**
	 * Handles replace/removal of structured document tags .
	 * 
	 * @param sdt
	 * @param wordObjectsCollector
	 * @param wordObjectsHandler
	 * @throws Exception
	 */
	@Override
	public void handleStructuredDocumentTagEnd(StructuredDocumentTag sdt,
			WordObjectsCollector wordObjectsCollector,
			WordObjectsHandler wordObjectsHandler,
			WordDocumentContentIterator iterator) throws Exception {
		// The sdt flag is cleared for every sdt type, not only for list boxes.
		wordObjectsCollector.setStructuredDocumentTag(false);
		// sdt types 4 and 5 are drop down list and combo box
		if (sdt.getSdtType() == 4  
				|| sdt.getSdtType() == 5)	{
			// Collect end of sdt and post to memory store
			wordObjectsCollector.collectStructuredDocumentTagEnd(sdt, true);
			// Only list and combo box sdts flush at the end. For other types the collected objects
			// stay pending.
			wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
					wordObjectsCollector.getAllWordObjects());
		}
	}
	

	/**
	 * Handles replace/removal of structured document tags .
	 * 
	 * @param sdt
	 * @param wordObjectsCollector
	 * @param wordObjectsHandler
	 * @throws Exception
	 */
	@Override
	public void handleStructuredDocumentTagStart(StructuredDocumentTag sdt,
			WordObjectsCollector wordObjectsCollector,
			WordObjectsHandler wordObjectsHandler,
			WordDocumentContentIterator iterator) throws Exception {
		// If sdt is supported, collect end of last text object, if any, and
		// post to memory store
		wordObjectsCollector.setStructuredDocumentTag(true);
		// sdt types 4 and 5 are drop down list and combo box
		if (sdt.getSdtType() == 4  
				|| sdt.getSdtType() == 5)	{					
			// The sdt flag is set for every type above, but only list and combo box sdts flush and
			// collect here.
			wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
											wordObjectsCollector.getAllWordObjects());
			// Collect start of sdt and post to memory store
			wordObjectsCollector.collectStructuredDocumentTagStart(sdt);
			// Collect text from Drop Down List and Comboboxes and post to
			// memory store
			for (int i = 0; i < sdt.getListItems().getCount(); i++) {
				// Each list item is flushed on its own as a separate inline unit.
				wordObjectsCollector.collectSDTItem(i, sdt);
				wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
												wordObjectsCollector.getAllWordObjects());
			}
		}
	}
}
