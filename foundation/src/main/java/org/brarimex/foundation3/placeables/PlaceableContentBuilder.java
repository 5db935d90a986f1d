package org.brarimex.foundation3.placeables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.List;

/**
 * Builds the content of one placeable: its code text, with subs (nested translatable text kept in
 * other paragraphs) between the pieces of text.
 */
public abstract class PlaceableContentBuilder {

    /**
     * One content per builder. getPlaceableContent returns this live object, so later adds show in
     * it.
     */
    private PlaceableContent _content = new PlaceableContent();

    public void addText(String text) {
        _content.add(new TextHolder(text));
    }

    /**
     * Adds a sub that refers to the paragraph with the given id.
     */
    public void addSubElement(String paragraphId, String datatype, String type) {
        // The sub id and the paragraph id are the same.
        addSubElement(paragraphId, datatype, type, paragraphId);
    }

    /**
     * Adds a sub with its own id that refers to the paragraph with the given id.
     */
    public void addSubElement(String subId, String datatype, String type, String paragraphId) {
        _content.add(createSub(subId, datatype, type, paragraphId));
    }

    /**
     * The subclass decides which id the Sub carries.
     */
    protected abstract Sub createSub(String subId, String datatype, String type, String paragraphId);

    public PlaceableContent getPlaceableContent() {
        return _content;
    }

    /**
     * The pieces of a placeable's content: text holders and subs, in order.
     */
    public static class PlaceableContent {

        private final List<TextHolder> _holders = new ArrayList<TextHolder>();

        public PlaceableContent() {
        }

        public PlaceableContent(String text) {
            add(new TextHolder(text));
        }

        void add(TextHolder holder) {
            // Null or empty text is dropped, but a sub is always added.
            if (!(holder instanceof Sub) && (holder.getText() == null || holder.getText().isEmpty())) {
                return;
            }
            // adjacent text is joined, so the content holds at most one text between two subs
            int last = _holders.size() - 1;
            if (last >= 0 && !(holder instanceof Sub) && !(_holders.get(last) instanceof Sub)) {
                // Adding "a" then "b" leaves one holder "ab". A sub in between keeps them as
                // separate holders.
                _holders.set(last, new TextHolder(_holders.get(last).getText() + holder.getText()));
            } else {
                _holders.add(holder);
            }
        }

        public ListIterator<TextHolder> contentIterator() {
            // The view is read-only, so the iterator's set, add and remove throw
            // UnsupportedOperationException.
            return Collections.unmodifiableList(_holders).listIterator();
        }

        public List<TextHolder> getTextHolders() {
            return Collections.unmodifiableList(_holders);
        }

        public boolean isEmpty() {
            return _holders.isEmpty();
        }

        /**
         * @return true when the content has a sub, so it is more than one plain text
         */
        public boolean hasSubs() {
            for (TextHolder holder : _holders) {
                if (holder instanceof Sub) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return the code text, with subs left out
         */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (TextHolder holder : _holders) {
                if (!(holder instanceof Sub)) {
                    // The holders "<a ", a sub, and ">" give "<a >".
                    sb.append(holder.getText());
                }
            }
            return sb.toString();
        }
    }
}
