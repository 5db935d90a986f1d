package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Footnote;

/**
 * Handler for footnotes in word files saved with older Filters versions.
 * 
 * 
 */
public class FiltersVersionUnderEightFootnoteHandler implements
		WordFootnoteHandler {
	
	/**
	 * Created lazily and shared by all callers. The handler keeps no state, so a second instance
	 * made by a race does no harm.
	 */
	private static FiltersVersionUnderEightFootnoteHandler _footnoteHandler;

	/**
	 * Return instance of FiltersVersionUnderEightFootnoteHandler
	 * 
	 * @return _footnoteHandler
	 */
	public static FiltersVersionUnderEightFootnoteHandler getInstance() {
		
		if (_footnoteHandler == null) {
			_footnoteHandler = new  FiltersVersionUnderEightFootnoteHandler();
		}
		return _footnoteHandler;
	}	
	
	/**
	 * Private constructor prevents direct instantiation.
	 */
	private FiltersVersionUnderEightFootnoteHandler() {
		//intentionally blank
	}

	/**
	 * Method used to collect footnote object end.
	 * 
	 * @param footnote footnote object
	 * @param wordObjectsCollector collects word objects
	 * @param listHelper (not used)
	 */
	@Override
	public void handleFootnoteEnd(Footnote footnote, WordObjectsCollector 
								wordObjectsCollector, ListHelper listHelper) {
		// Only the footnote end is collected. The list helper is ignored and nothing is flushed to
		// the handler here.
		wordObjectsCollector.collectFootnoteEnd(footnote);
	}
	/**
	 * Method used to collect footnote object start.
	 * 
	 * @param footnote footnote object
	 * @param wordObjectsCollector collects word objects
	 * @param listHelper (not used)
	 */
	@Override
	public void handleFootnoteStart(Footnote footnote, WordObjectsCollector 
								wordObjectsCollector, ListHelper listHelper) {
		// Only the footnote start is collected. The list helper is ignored and nothing is flushed
		// here.
		wordObjectsCollector.collectFootnoteStart(footnote);
	}

	
}
