/*
 * Handles structured document tag start and end after checking whether a tag is supported. A
 * supported tag's SDT type is not 1, 2, 8 or 9. It has a first child whose node type is not 28 or
 * 5, and its level is not 3. A supported tag flushes pending objects at inline level on start, is
 * collected, and marks the iterator as inside a tag until its end flushes again. An unsupported
 * tag is skipped at start, but its end still flushes pending objects.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.StructuredDocumentTag;

import java.util.Arrays;
import java.util.List;

public class FiltersVersionNineSdtHelper implements StructuredDocumentTagHelper {

	private static FiltersVersionNineSdtHelper _sdtHelper;
	
	public static FiltersVersionNineSdtHelper getInstance(){
		if(_sdtHelper == null){
			_sdtHelper = new FiltersVersionNineSdtHelper();
		}
		return _sdtHelper;
	}
	private List<Integer> _unsupportedSdtTypes = Arrays
	        .asList(new Integer[] { 1, 2, 8, 9 });
	
	@Override
	public void handleStructuredDocumentTagEnd(StructuredDocumentTag sdt, WordObjectsCollector wordObjectsCollector,
			                    					WordObjectsHandler wordObjectsHandler, WordDocumentContentIterator iterator)
			                    	    			throws Exception {
		if (isSdtSupported(sdt)) {
			// If the iterator has already visited the end, only its visited, table and skip-runs
			// flags are reset, and nothing is collected or flushed.
			if (!iterator.isSdtEndVisited()) {
				wordObjectsCollector.setStructuredDocumentTag(false);
				wordObjectsCollector.collectStructuredDocumentTagEnd(sdt, true);
				wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
				iterator.setIsInSdt(false);
			} else {
                iterator.setSdtEndVisited(false);
                iterator.setTableElementVisited(false);
                iterator.setSkipRuns(false);
			}
		} else {
			wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
		}
	}

	@Override
	public void handleStructuredDocumentTagStart(StructuredDocumentTag sdt, WordObjectsCollector wordObjectsCollector,
	                                WordObjectsHandler wordObjectsHandler, WordDocumentContentIterator iterator) throws Exception {
		if(isSdtSupported(sdt)){
            // Flushing before the tag start is collected keeps the objects gathered before the tag
            // in a unit of their own.
            wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
			if(sdt.getLevel() == 4){
			    iterator.visitCellStartAndParagraphStart(sdt);
		    } 
			wordObjectsCollector.collectStructuredDocumentTagStart(sdt);
			wordObjectsCollector.setStructuredDocumentTag(true);
			iterator.setIsInSdt(true);
			
			if (sdt.getSdtType() == 4 || sdt.getSdtType() == 5) {
				for(int i = 0; i < sdt.getListItems().getCount(); ++i){
					wordObjectsCollector.collectSDTItem(i, sdt);
					wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL, wordObjectsCollector.getAllWordObjects());
				}
			}
		}
	}
	
	private List<Integer> getUnsupportedSdtTypesList() {
        return _unsupportedSdtTypes;
    }
	
	private List<Integer> _unsupportedFirstChildOfSdt = Arrays
            .asList(new Integer[] { 28, 5 });
	
	private List<Integer> getUnsupportedFirstChildOfSdt() {
        return _unsupportedFirstChildOfSdt;
    }
	
	/**
	 * The first child is checked for null before its node type is read, so a tag with no children
	 * counts as unsupported instead of throwing.
	 */
	private boolean isSdtSupported(StructuredDocumentTag sdt) {
	    Node firstChild = sdt.getFirstChild();
        return !getUnsupportedSdtTypesList().contains(sdt.getSdtType()) 
                && firstChild != null
                && !getUnsupportedFirstChildOfSdt().contains(firstChild.getNodeType())
                && sdt.getLevel() != 3;
    }
}
