package org.brarimex.foundation3.placeables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the content of one segment (or of the whitespace between segments): text and placeables
 * in order.
 */
public abstract class TranslatableContentBuilder {

    /**
     * What a built content is: a segment to translate, or whitespace between segments.
     */
    public enum TranslatableContentType {
        SEGMENT, WHITESPACE
    }

    private final TranslatableContent _content;

    protected TranslatableContentBuilder(TranslatableContentType type) {
        _content = new TranslatableContent(type);
    }

    public void addText(String text) {
        _content.add(new TextHolder(text));
    }

    public void addPlaceable(TypedPlaceable placeable) {
        _content.add(placeable);
    }

    /**
     * Adds a placeable whose partner is not in this content (written as an XLIFF it element).
     */
    public void addIsolatedPlaceable(TypedPlaceable placeable) {
        // This flags the placeable object itself, so the flag stays if the same object is added
        // elsewhere.
        placeable.setIsolated(true);
        _content.add(placeable);
    }

    public TranslatableContent getTranslatableContent() {
        return _content;
    }

    /**
     * The built content: text holders and placeables, in order.
     */
    public static class TranslatableContent {

        private final TranslatableContentType _type;
        private final List<TextHolder> _holders = new ArrayList<TextHolder>();

        public TranslatableContent(TranslatableContentType type) {
            _type = type;
        }

        void add(TextHolder holder) {
            // Exact class check: only plain text is dropped when empty or joined. Placeables and
            // subs extend TextHolder but are always kept as separate entries.
            if (holder.getClass() == TextHolder.class) {
                if (holder.getText() == null || holder.getText().isEmpty()) {
                    return;
                }
                // adjacent text is joined
                int last = _holders.size() - 1;
                if (last >= 0 && _holders.get(last).getClass() == TextHolder.class) {
                    // For example, "ab" then "c" give one holder "abc". A new holder is made
                    // because TextHolder has no setter.
                    _holders.set(last, new TextHolder(_holders.get(last).getText() + holder.getText()));
                    return;
                }
            }
            _holders.add(holder);
        }

        public TranslatableContentType getType() {
            return _type;
        }

        public boolean isEmpty() {
            return _holders.isEmpty();
        }

        public List<TextHolder> getTextHolders() {
            // A read-only view; later adds show through it.
            return Collections.unmodifiableList(_holders);
        }

        /**
         * @return the content as XLIFF 1.2 inline XML (the inside of a source or target element)
         */
        public String getContent() {
            // Placeables whose partner is not in this content are written as it elements.
            return XliffInlineWriter.write(this);
        }
    }
}
