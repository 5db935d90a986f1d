/*
 * Writes a TranslatableContent as XLIFF 1.2 inline markup in two passes. First findUnpaired scans
 * all holders for opening and closing placeables without a partner. Then write walks the holders
 * in order, escaping plain text and passing each placeable to writePlaceable. writePlaceable picks
 * the element, adds only the non-null attributes and writes code text and sub elements inside it.
 */
package org.brarimex.foundation3.placeables;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a content as XLIFF 1.2 inline XML: text escaped; each placeable as ph, bpt, ept, x, bx, ex
 * or it with id (its index), rid (its reference id), ctype (its type), equiv-text and, for the
 * display text, txlf:display-text; a sub as {@code <sub xid="paragraph id" datatype ctype/>}. An
 * opening or closing placeable whose partner (same reference id) is not in the content is written
 * as an isolated it element.
 */
final class XliffInlineWriter {

    static final String DISPLAY_TEXT_ATTRIBUTE = "txlf:display-text";

    private XliffInlineWriter() {
    }

    static String write(TranslatableContentBuilder.TranslatableContent content) {
        List<TextHolder> holders = content.getTextHolders();
        // Pairing is worked out over the whole list first, because an opening can only be judged
        // unpaired once every later holder has been seen.
        Set<TypedPlaceable> unpaired = findUnpaired(holders);
        StringBuilder sb = new StringBuilder();
        for (TextHolder holder : holders) {
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) holder;
                // A placeable is written as isolated when it was flagged so, or when it has no
                // partner in this content.
                writePlaceable(sb, placeable, placeable.isIsolated() || unpaired.contains(placeable));
            } else {
                escape(sb, holder.getText(), false);
            }
        }
        return sb.toString();
    }

    /**
     * Openings with no later closing of the same reference id, and closings with no earlier opening.
     */
    static Set<TypedPlaceable> findUnpaired(List<TextHolder> holders) {
        Set<TypedPlaceable> unpaired = new HashSet<TypedPlaceable>();
        // Each reference id gets a stack of openings, so a closing always pairs with the nearest
        // earlier opening of that id.
        Map<String, Deque<TypedPlaceable>> open = new HashMap<String, Deque<TypedPlaceable>>();
        for (TextHolder holder : holders) {
            // Already-isolated placeables are skipped so they never use up a partner that another
            // placeable could pair with.
            if (!(holder instanceof TypedPlaceable) || ((TypedPlaceable) holder).isIsolated()) {
                continue;
            }
            TypedPlaceable placeable = (TypedPlaceable) holder;
            // A null reference id becomes the string "null", so placeables without ids still pair
            // with each other by order. For example, OPEN, OPEN, CLOSE with no ids pairs the
            // second opening and leaves the first unpaired.
            String rid = String.valueOf(placeable.getReferenceId());
            if (placeable.getClosingType() == PlaceableClosingType.OPEN) {
                open.computeIfAbsent(rid, k -> new ArrayDeque<TypedPlaceable>()).push(placeable);
            } else if (placeable.getClosingType() == PlaceableClosingType.CLOSE) {
                Deque<TypedPlaceable> openings = open.get(rid);
                // A closing that comes before any opening of its id has no partner.
                if (openings == null || openings.isEmpty()) {
                    unpaired.add(placeable);
                } else {
                    openings.pop();
                }
            }
        }
        // Openings left on a stack after the scan had no later closing.
        for (Deque<TypedPlaceable> openings : open.values()) {
            unpaired.addAll(openings);
        }
        return unpaired;
    }

    private static void writePlaceable(StringBuilder sb, TypedPlaceable placeable, boolean isolated) {
        // A standalone placeable never becomes it, even when isolated; it keeps ph or x.
        PlaceableTagName tagName = isolated && placeable.getClosingType() != PlaceableClosingType.STANDALONE
                ? PlaceableTagName.IT
                : placeable.getPlaceableTagName();
        sb.append('<').append(tagName.tagName());
        attribute(sb, "id", placeable.getIndex());
        if (placeable.getClosingType() != PlaceableClosingType.STANDALONE) {
            attribute(sb, "rid", placeable.getReferenceId());
        }
        if (tagName == PlaceableTagName.IT) {
            // Only OPEN and CLOSE placeables reach this line, so everything that is not OPEN is
            // written as "close".
            attribute(sb, "pos", placeable.getClosingType() == PlaceableClosingType.OPEN ? "open" : "close");
        }
        attribute(sb, "ctype", placeable.getType() == null ? null : placeable.getType().getType());
        attribute(sb, "equiv-text", placeable.getEquivText());
        attribute(sb, DISPLAY_TEXT_ATTRIBUTE, placeable.getDisplayText());
        // These three elements are chosen only for placeables without content, so they are
        // self-closed and nothing is written inside them.
        if (tagName == PlaceableTagName.X || tagName == PlaceableTagName.BX || tagName == PlaceableTagName.EX) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Subs inside the code become sub elements; everything else is escaped as text.
        for (TextHolder part : placeable.getTextHolderIterator()) {
            if (part instanceof Sub) {
                writeSub(sb, (Sub) part);
            } else {
                escape(sb, part.getText(), false);
            }
        }
        sb.append("</").append(tagName.tagName()).append('>');
    }

    private static void writeSub(StringBuilder sb, Sub sub) {
        sb.append("<sub");
        attribute(sb, "xid", sub.getParagraphReference());
        attribute(sb, "datatype", sub.getDatatype());
        attribute(sb, "ctype", sub.getType());
        sb.append("/>");
    }

    private static void attribute(StringBuilder sb, String name, String value) {
        // A null value leaves the attribute out, while an empty string writes name="".
        if (value != null) {
            sb.append(' ').append(name).append("=\"");
            escape(sb, value, true);
            sb.append('"');
        }
    }

    private static void escape(StringBuilder sb, String text, boolean attribute) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                // Double quotes need escaping only inside attribute values.
                sb.append(attribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\r':
            case '\t':
                if (attribute) {
                    // In attribute values these characters become numeric character references,
                    // for example '\n' becomes "&#10;". Without this, XML attribute-value
                    // normalisation would read them back as spaces.
                    sb.append("&#").append((int) c).append(';');
                } else {
                    sb.append(c);
                }
                break;
            default:
                sb.append(c);
            }
        }
    }
}
