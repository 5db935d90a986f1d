/*
 * Keeps an ordered list of WordObject instances together with a translatable flag that starts
 * false. add appends to the end of the list, and reset empties the list and clears the flag so the
 * instance can be reused.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.ArrayList;
import java.util.List;

public class WordObjects {
    private List<WordObject> _wordObjects;
    private boolean _translatable;

    public WordObjects() {
	_wordObjects = new ArrayList<>();
	_translatable = false;
    }

    public void add(WordObject wordObject) {
	getWordObjects().add(wordObject);
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in size, isEmpty and
     * later reads.
     */
    public List<WordObject> getWordObjects() {
	return _wordObjects;
    }

    public boolean isEmpty() {
	return getWordObjects().isEmpty();
    }

    public boolean isTranslatable() {
	return _translatable;
    }

    public void setTranslatable(boolean translatable) {
	_translatable = translatable;
    }

    public int size() {
	return getWordObjects().size();
    }

    protected void reset() {
	getWordObjects().clear();
	setTranslatable(false);
    }
}
