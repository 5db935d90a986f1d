/*
 * Chain of handlers for Word objects. Each handler has a numeric level and an optional next
 * handler. handleWordObjects passes the collected objects down the whole chain first, then runs
 * handle on each handler whose level is no higher than the requested one. Because the call
 * recurses before handling, the last handler in the chain handles first, and the handler that
 * linked it handles after.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

abstract class AbstractWordObjectsHandler implements WordObjectsHandler {
	
	protected static int ENDNOTE_LEVEL = 8;
	protected static int COMMENT_LEVEL = 7;
	protected static int FOOTNOTE_LEVEL = 6;
	static int STRUCTURED_DOCUMENT_TAG_LEVEL = 5;
	protected static int FORM_FIELD_HELP_TEXT_LEVEL = 4;
	protected static int FORM_FIELD_STATUS_BAR_LEVEL = 3;
	protected static int HYPERLINK_LEVEL = 2;
	protected static int INLINE_LEVEL = 1;
	
	private int _level;
	private WordWriterCallback _wordWriterCallback;
	private WordAlignerCallback _wordAlignerCallback;
	private AbstractWordObjectsHandler _nextHandler;
	
	public AbstractWordObjectsHandler(int level, WordWriterCallback wordWriterCallback, WordAlignerCallback wordAlignerCallback) {
		_level = level;
		_wordWriterCallback = wordWriterCallback;
		_wordAlignerCallback = wordAlignerCallback;
	}

	@Override
	public void handleWordObjects(int level, AllWordObjects allWordObjects) throws Exception {
		AbstractWordObjectsHandler nextHandler = getNextHandler();
		if(nextHandler != null) {
			nextHandler.handleWordObjects(level, allWordObjects);
		}
		
		// Example: a request at FOOTNOTE_LEVEL (6) runs the handlers of levels 1 to 6 and skips
		// those at 7 and 8, while INLINE_LEVEL (1) runs only the level-1 handlers.
		if(getLevel() <= level) {
			handle(allWordObjects);
		}
	}

	private int getLevel() {
		return _level;
	}
	
	private AbstractWordObjectsHandler getNextHandler() {
	    return _nextHandler;
	}
	
	protected WordAlignerCallback getWordAlignerCallback() {
    	return _wordAlignerCallback;
    }

    protected WordWriterCallback getWordWriterCallback() {
        return _wordWriterCallback;
    }

    protected abstract void handle(AllWordObjects allWordObjects) throws XliffNotificationException, Exception;

	protected void setNextHandler(AbstractWordObjectsHandler nextHandler) {
        _nextHandler = nextHandler;
    }	
}
