/*
 * Routes footnote start and end events to the collector by footnote type. FOOTNOTE goes to the
 * footnote collectors, and any other type goes to the endnote collectors after the list helper is
 * reset. getInstance lazily creates the single instance behind the private constructor.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Footnote;
import com.aspose.words.FootnoteType;

public class FiltersVersionOverSevenFootnoteHandler implements WordFootnoteHandler {

	private static FiltersVersionOverSevenFootnoteHandler _footnoteHandler;
	
	private FiltersVersionOverSevenFootnoteHandler(){
	}

    public static FiltersVersionOverSevenFootnoteHandler getInstance() {
        if (_footnoteHandler == null) {
            _footnoteHandler = new FiltersVersionOverSevenFootnoteHandler();
        }
        return _footnoteHandler;
    }
    

	@Override
	public void handleFootnoteEnd(Footnote footnote, WordObjectsCollector wordObjectsCollector, ListHelper listHelper) {
        if (footnote.getFootnoteType() == FootnoteType.FOOTNOTE) {
            wordObjectsCollector.collectFootnoteEnd(footnote);
        } else {
            // The list helper is reset at both the endnote's start and its end, so it starts fresh
            // when the endnote's collection begins and again after it finishes.
            listHelper.reset();
            wordObjectsCollector.collectEndnoteEnd(footnote);
        }	    
	}

	@Override
	public void handleFootnoteStart(Footnote footnote, WordObjectsCollector wordObjectsCollector, ListHelper listHelper) {
	    if (footnote.getFootnoteType() == FootnoteType.FOOTNOTE) {
            wordObjectsCollector.collectFootnoteStart(footnote);
        } else {
            listHelper.reset();
            wordObjectsCollector.collectEndnoteStart(footnote);
        }	    
	}

}
