package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.StructuredDocumentTag;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

/**
 * Helper for structured Document tags (sdt) for Word files. 
 * 
 *
 */
public class FiltersVersionTenSdtHelper implements StructuredDocumentTagHelper {

	/**
	 * Created lazily by getInstance and shared by every caller. The extraction support set on it
	 * is therefore shared too.
	 */
	private static FiltersVersionTenSdtHelper _sdtHelper;
	
	/**
	 * This class declares no constructor, so the default public one lets callers create more
	 * instances besides this shared one.
	 */
	public static FiltersVersionTenSdtHelper getInstance() {
		
		if (_sdtHelper == null) {
			_sdtHelper = new  FiltersVersionTenSdtHelper();
		}
		return _sdtHelper;
	}
	
	// Sdt types that are not supported
	private List<Integer> _unsupportedSdtTypes = Arrays.asList(new Integer[]{1, 2, 8, 9});
	/**
	 * Must be set through setExtractionSupport before either handler method runs, because both
	 * dereference it while testing support.
	 */
	private ExtractionSupport _extractionSupport;
	
	/**
	 * Constants for Sdt Types and Nodes:
	 * SDT_TYPE : Gets a value specifying the type of this structured document tag.	
	 */
	private static final int DROP_DOWN_LIST = 4;
	/**
	 * Both constant values are compared against getSdtType in isDropDownListOrComboBox. Any sdt of
	 * either type passes the start and end conditions even when its text is not extractable.
	 */
	private static final int COMBOBOX = 5;
	/**
	 * This value is used as a node type when collecting descendant paragraphs, not as an sdt type.
	 */
	private static final int PARAGRAPH = 8;
	
	/**
	 * Handles replace/removal of structured document tags .
	 * 
	 * @param sdt
	 * @param wordObjectsCollector
	 * @param wordObjectsHandler
	 * @throws Exception
	 */
	@Override
	public void handleStructuredDocumentTagEnd(	StructuredDocumentTag sdt, 
												WordObjectsCollector wordObjectsCollector,
												WordObjectsHandler wordObjectsHandler,
												WordDocumentContentIterator iterator) throws Exception {
		// This condition must stay identical to the one in handleStructuredDocumentTagStart.
		// Otherwise the end of an sdt could be handled differently from its start.
		if ( isSdtSupported(sdt) && 
			 (getExtractionSupport().isExtractable(sdt.getText()) || StringUtils.isBlank(sdt.getTitle()) || isDropDownListOrComboBox(sdt))) {
			// If sdt is supported and contains translatable text, collect text
			// values and post to memory store
			if (!iterator.isSdtEndVisited()) {
				// Collect end of sdt and post to memory store
				wordObjectsCollector.setStructuredDocumentTag(false);
				wordObjectsCollector.collectStructuredDocumentTagEnd(sdt, false);
				wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
												wordObjectsCollector.getAllWordObjects());
				// This undoes the setIsInSdt(true) made at the start of the same sdt.
				iterator.setIsInSdt(false);
			}
			else {
				// The end was already visited, so the iterator flags are reset instead of
				// collecting a second end.
				iterator.setSdtEndVisited(false);
				iterator.setTableElementVisited(false);
				iterator.setSkipRuns(false);
			}
		} else {
			// When sdt is not supported, reset the table flag and pass the
			// collected objects to the handler
			iterator.setTableElementVisited(false);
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
		// A supported sdt is handled when its text is extractable, its title is blank, or it is a
		// list or combo box. The else branch covers a titled sdt that is unsupported or not
		// extractable.
		if ( isSdtSupported(sdt) && 
			 (getExtractionSupport().isExtractable(sdt.getText()) || StringUtils.isBlank(sdt.getTitle()) || isDropDownListOrComboBox(sdt))) {
			// If sdt is supported, collect end of last text object, if any, and
			// post to memory store
			iterator.setIsSdtTitleOnly(false);
			// Objects collected before the sdt are flushed, so they are not merged with the sdt
			// content.
			wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
											wordObjectsCollector.getAllWordObjects());
			// For a level 4 sdt, the cell and paragraph starts are visited before the sdt's own
			// markers are collected.
			if (sdt.getLevel() == 4) {
				iterator.visitCellStartAndParagraphStart(sdt);
			}
			// Check if sdt has title associated with it
			if (!StringUtils.isBlank(sdt.getTitle())) {
				wordObjectsCollector.collectStructuredDocumentTagTitle(sdt, false);
			}
			// Collect start of sdt and post to memory store
			wordObjectsCollector.collectStructuredDocumentTagStart(sdt);
			// The sdt flag and the iterator state are only cleared again in
			// handleStructuredDocumentTagEnd.
			wordObjectsCollector.setStructuredDocumentTag(true);
			iterator.setIsInSdt(true);
			if (isDropDownListOrComboBox(sdt)) {
				// Collect text from Drop Down List and Comboboxes and post to
				// memory store
				for (int i = 0; i < sdt.getListItems().getCount(); i++) {
					// Each list item is flushed on its own, so every item becomes a separate
					// inline unit. With no items, nothing is collected here.
					wordObjectsCollector.collectSDTItem(i, sdt);
					wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
													wordObjectsCollector.getAllWordObjects());
				}
			}
		} else if (!StringUtils.isBlank(sdt.getTitle()) && sdt.getLevel() != 3) {
			// Only the title of the sdt is collected
			if (sdt.getLevel() == 4) {
				// Level 3 sdts are excluded by the branch condition. Level 4 also marks the
				// iterator as title-only.
				iterator.setIsSdtTitleOnly(true);
				iterator.visitCellStartAndParagraphStart(sdt);
			}
			wordObjectsCollector.collectStructuredDocumentTagTitle(sdt, true);
			wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
											wordObjectsCollector.getAllWordObjects());
		}
	}
	
	@Override
	public void setExtractionSupport(final ExtractionSupport extractionSupport) {
		_extractionSupport = extractionSupport;		
	}
	
	/**
	 * Returns instance of ExtractionSupport
	 * 
	 * @return _extractionSupport
	 */
	private ExtractionSupport getExtractionSupport() {
		return _extractionSupport;
	}
	
	/**
	 * Returns current instance of unsupported Sdt types list.
	 * @return _unsupportedSdtTypes current instance of unsupported Sdt types list
	 */
	private List<Integer> getUnsupportedSdtTypesList() {
		return _unsupportedSdtTypes;
	}
	
	private boolean isDropDownListOrComboBox(StructuredDocumentTag sdt) {
		return (sdt.getSdtType() == DROP_DOWN_LIST || sdt.getSdtType() == COMBOBOX);
	}
	
	private boolean isSdtSupported(StructuredDocumentTag sdt) {
		boolean isSdtSupported = false;
		NodeCollection<Paragraph> sdtParagraphCollection = sdt.getChildNodes(
				PARAGRAPH,  true);
		Node firstParaNode = sdt.getFirstChild();
		NodeCollection<Node> sdtChildNodes = sdt.getChildNodes(
				0, true);
		// The sdt is supported when its type is not in the unsupported list, it has a first child,
		// its level is not 3, and it contains none of the excluded node types.
		isSdtSupported = !getUnsupportedSdtTypesList().contains(sdt.getSdtType())
				&& firstParaNode != null && sdt.getLevel() != 3
				&& isSdtValid(sdtChildNodes);
		// More than one paragraph means the sdt is not treated as plain text. For example, 0 or 1
		// paragraphs is supported and 2 is not.
		boolean isPlainText = sdtParagraphCollection.getCount() < 2;
		isSdtSupported = isSdtSupported && isPlainText;	
		return isSdtSupported;
	}	
	private boolean isSdtValid(NodeCollection<Node> sdtChildNodes) {
		// The whole descendant list is scanned. The first excluded node type returns false, and an
		// empty list is valid.
		for (Node childNode : sdtChildNodes) {
			int nodeType = childNode.getNodeType();
			// child nodes of type 5, 28 or 22 make the sdt invalid
			if ( nodeType == 5 ||
				 nodeType == 28 ||
				 nodeType == 22
				) {
				return false;
			}
		}
		return true;
	}
}
