/*
 * Handles the start and end of structured document tags during iteration. It flushes the collected
 * objects to the handler chain at inline level around each tag and keeps the iterator's in-tag
 * flags in step. Tags of SDT type 8 are ignored at both ends. A tag whose parent has node type 28
 * does not flush at its start and does not clear the iterator's in-tag flag at its end.
 * getInstance lazily creates one instance and then reuses it.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.StructuredDocumentTag;

public class FiltersVersionEightSdtHelper implements StructuredDocumentTagHelper {

	private static FiltersVersionEightSdtHelper _sdtHelper;
	
	public static FiltersVersionEightSdtHelper getInstance(){
		if(_sdtHelper == null){
			_sdtHelper = new FiltersVersionEightSdtHelper();
		}
		return _sdtHelper;
	}
	
	@Override
	public void handleStructuredDocumentTagEnd(StructuredDocumentTag sdt,
			WordObjectsCollector wordObjectsCollector, WordObjectsHandler wordObjectsHandler, WordDocumentContentIterator iterator)
					throws Exception {
	    if (sdt.getSdtType() != 8) {
	        boolean hasParentSdt = sdt.getParentNode() != null ? sdt.getParentNode().getNodeType() == 28 : false;
    		// When the iterator has already visited this end, the only action is clearing the
    		// visited, table and skip-runs flags, and that happens only when the parent's node
    		// type is not 28.
    		if (!iterator.isSdtEndVisited()) {
    			wordObjectsCollector.setStructuredDocumentTag(false);
    			wordObjectsCollector.collectStructuredDocumentTagEnd(sdt, true);
    			// A level-4 tag whose parent has node type 28 also collects the end of that parent
    			// here.
    			if (sdt.getLevel() == 4 && hasParentSdt) {
    				StructuredDocumentTag parentSdt = (StructuredDocumentTag) sdt.getParentNode();
    				wordObjectsCollector.collectStructuredDocumentTagEnd(parentSdt, true);
    			}
    			if(!hasParentSdt) {
    			    iterator.setIsInSdt(false);
                    wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
    			}
    		} else if(!hasParentSdt) {
    		    iterator.setSdtEndVisited(false);
                iterator.setTableElementVisited(false);
                iterator.setSkipRuns(false);
    		}
        }
	}

	@Override
	public void handleStructuredDocumentTagStart(StructuredDocumentTag sdt, WordObjectsCollector wordObjectsCollector,
			WordObjectsHandler wordObjectsHandler, WordDocumentContentIterator iterator) throws Exception {
	    if (sdt.getSdtType() != 8) {
			if (sdt.getParentNode().getNodeType() == 6) {
			    // If the first child has node type 28, that child goes to the iterator instead,
			    // and the method returns after collecting the start. It skips the flush, the
			    // in-tag flags and the list items.
			    if (sdt.getFirstChild().getNodeType() == 28) {
			        StructuredDocumentTag chidlSdt = (StructuredDocumentTag) sdt.getFirstChild();
			        iterator.visitCellStartAndParagraphStart(chidlSdt);
			        wordObjectsCollector.collectStructuredDocumentTagStart(sdt);
			        return;
			    } else {
	                iterator.visitCellStartAndParagraphStart(sdt);
			    }
			}
			if (sdt.getParentNode().getNodeType() != 28) {
                wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
			}
			wordObjectsCollector.collectStructuredDocumentTagStart(sdt);
			wordObjectsCollector.setStructuredDocumentTag(true);
			iterator.setIsInSdt(true);
			
			// For SDT types 4 and 5, each list item is collected and then flushed on its own, so
			// every item reaches the handlers as a separate unit.
			if (sdt.getSdtType() == 4 || sdt.getSdtType() == 5) {
				for (int i = 0; i < sdt.getListItems().getCount(); i++) {
					wordObjectsCollector.collectSDTItem(i, sdt);
					wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
				}
			}
			if (iterator.isTableElementVisited()) {
			    iterator.visitRunInSdt(sdt);
	        }
		}
	}

}
