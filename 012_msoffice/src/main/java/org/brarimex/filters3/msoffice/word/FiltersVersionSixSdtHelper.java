/*
 * Handles structured document tags of SDT types 4 and 5 and ignores every other type at both start
 * and end. At start, a level-4 tag first has the iterator visit its cell and paragraph start. Then
 * the tag flag is set, pending objects are flushed at inline level, the start is collected, and
 * each list item is collected and flushed as its own unit. At end, the tag is closed and flushed
 * unless the iterator has already visited the end; in that case only the visited, table and
 * skip-runs flags are cleared. getInstance lazily creates one instance and then reuses it.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.StructuredDocumentTag;

public class FiltersVersionSixSdtHelper implements StructuredDocumentTagHelper {

	private static FiltersVersionSixSdtHelper _sdtHelper;
	
	public static FiltersVersionSixSdtHelper getInstance(){
		if(_sdtHelper == null){
			_sdtHelper = new FiltersVersionSixSdtHelper();
		}
		return _sdtHelper;
	}
	
	@Override
	public void handleStructuredDocumentTagEnd(StructuredDocumentTag sdt, WordObjectsCollector wordObjectsCollector,
			WordObjectsHandler wordObjectsHandler, WordDocumentContentIterator iterator) throws Exception {
		if (sdt.getSdtType() == 4 || sdt.getSdtType() == 5) {
			if (!iterator.isSdtEndVisited()) {
				wordObjectsCollector.setStructuredDocumentTag(false);
				wordObjectsCollector.collectStructuredDocumentTagEnd(sdt, true);
				wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
			} else {
                iterator.setSdtEndVisited(false);
                iterator.setTableElementVisited(false);
                iterator.setSkipRuns(false);
			}
		}
	}

	@Override
	public void handleStructuredDocumentTagStart(StructuredDocumentTag sdt, WordObjectsCollector wordObjectsCollector,
			WordObjectsHandler wordObjectsHandler, WordDocumentContentIterator iterator) throws Exception {
		if (sdt.getSdtType() == 4 || sdt.getSdtType() == 5) {
			if(sdt.getLevel() == 4){
			    iterator.visitCellStartAndParagraphStart(sdt);
		    } 
			wordObjectsCollector.setStructuredDocumentTag(true);
			wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
			wordObjectsCollector.collectStructuredDocumentTagStart(sdt);
			for(int i = 0; i < sdt.getListItems().getCount(); ++i){
				wordObjectsCollector.collectSDTItem(i, sdt);
				wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
			}
		}
	}
}
