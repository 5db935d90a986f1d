package org.brarimex.foundation3.xliff.placeables;

import java.util.List;

import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Builds the content of an XLIFF segment or whitespace, and moves contents to and from XLIFF 1.2
 * inline XML.
 */
public class XliffTranslatableContentBuilder extends TranslatableContentBuilder {

    /**
     * Compared with the attribute's local name, so a display-text attribute is found whatever its
     * namespace prefix.
     */
    private static final String DISPLAY_TEXT = "display-text";

    /**
     * The ways createPlaceable can rebuild a placeable: with no text, from its text, or from the
     * whole content including subs.
     */
    private static final int NO_TEXT = 0;
    private static final int TEXT = 1;
    private static final int CONTENT = 2;

    public XliffTranslatableContentBuilder(TranslatableContentType type) {
        super(type);
    }

    /**
     * @return the content as XLIFF 1.2 inline XML, without namespace prefixes on the XLIFF
     *         elements (the inside of a source or target element)
     */
    public static String toXliff(TranslatableContent content) {
        return content.getContent();
    }

    /**
     * Reads the inline content of a source, target or whitespace element. Each inline element
     * becomes a placeable of the type its ctype names: from the handlers first, then the default
     * types, else a plain {@link TypedPlaceable}. it elements are added as isolated placeables; g
     * and mrk elements are read through, a g giving an opening and a closing placeable around its
     * content.
     */
    public static TranslatableContent fromXliff(Element element, TranslatableContentType type,
            List<XliffPlaceableTypeHandler> handlers) {
        // handlers may be null; then only the default types and TypedPlaceable are used.
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(type);
        builder.read(element, handlers);
        return builder.getTranslatableContent();
    }

    private void read(Element element, List<XliffPlaceableTypeHandler> handlers) {
        // Direct children in document order; text is added as it stands, so whitespace between
        // inline elements is kept.
        for (Node node : element.content()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                // Comments and processing instructions are dropped; text, CDATA and entity
                // references all become text.
                if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE
                        || node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                    addText(node.getText());
                }
                continue;
            }
            Element inline = (Element) node;
            String name = inline.getName();
            // getName is the local name, so the XLIFF namespace prefix does not matter here.
            switch (name) {
            case "ph":
            case "x":
                addPlaceable(readPlaceable(inline, PlaceableClosingType.STANDALONE, handlers));
                break;
            case "bpt":
            case "bx":
                addPlaceable(readPlaceable(inline, PlaceableClosingType.OPEN, handlers));
                break;
            case "ept":
            case "ex":
                addPlaceable(readPlaceable(inline, PlaceableClosingType.CLOSE, handlers));
                break;
            case "it":
                // An it has no partner in the segment: pos="close" makes a closing placeable, any
                // other or missing pos an opening one.
                addIsolatedPlaceable(readPlaceable(inline,
                        "close".equals(inline.attributeValue("pos")) ? PlaceableClosingType.CLOSE
                                : PlaceableClosingType.OPEN, handlers));
                break;
            case "g":
                // A g has no code of its own, so both placeables get empty content and are rebuilt
                // with no text first. They share the g's id as reference id, which pairs them.
                TypedPlaceable open = createPlaceable(handlers, inline.attributeValue("ctype"), PlaceableClosingType.OPEN,
                        new PlaceableContentBuilder.PlaceableContent(), inline.attributeValue("id"));
                open.setReferenceId(inline.attributeValue("id"));
                addPlaceable(open);
                // The g's content, nested g elements included, lands between the opening and the
                // closing placeable.
                read(inline, handlers);
                TypedPlaceable close = createPlaceable(handlers, inline.attributeValue("ctype"),
                        PlaceableClosingType.CLOSE, new PlaceableContentBuilder.PlaceableContent(),
                        inline.attributeValue("id"));
                close.setReferenceId(inline.attributeValue("id"));
                addPlaceable(close);
                break;
            default:
                // Any other element, mrk included, keeps its content but leaves no placeable of
                // its own.
                read(inline, handlers);
            }
        }
    }

    private static TypedPlaceable readPlaceable(Element inline, PlaceableClosingType closingType,
            List<XliffPlaceableTypeHandler> handlers) {
        XliffPlaceableContentBuilder contentBuilder = new XliffPlaceableContentBuilder();
        // Subs inside the inline element become subs of the content; other nested elements give
        // only their text.
        readPlaceableContent(inline, contentBuilder);
        TypedPlaceable placeable = createPlaceable(handlers, inline.attributeValue("ctype"), closingType,
                contentBuilder.getPlaceableContent(), inline.attributeValue("id"));
        // rid pairs bpt with ept, bx with ex and the parts of an it; a standalone placeable never
        // takes it, even when present.
        if (closingType != PlaceableClosingType.STANDALONE && inline.attributeValue("rid") != null) {
            placeable.setReferenceId(inline.attributeValue("rid"));
        }
        if (inline.attributeValue("equiv-text") != null) {
            placeable.setEquivText(inline.attributeValue("equiv-text"));
        }
        for (Attribute attribute : inline.attributes()) {
            if (DISPLAY_TEXT.equals(attribute.getName())) {
                placeable.setDisplayText(attribute.getValue());
            }
        }
        return placeable;
    }

    private static void readPlaceableContent(Element element, XliffPlaceableContentBuilder contentBuilder) {
        for (Node node : element.content()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                if ("sub".equals(child.getName())) {
                    String xid = child.attributeValue("xid");
                    // The xid serves as both the sub id and the paragraph id; a missing xid gives
                    // null for both.
                    contentBuilder.addSubElement(xid, child.attributeValue("datatype"), child.attributeValue("ctype"),
                            xid);
                } else {
                    // Non-sub children are flattened: their text joins the placeable's text and
                    // their own markup is dropped.
                    readPlaceableContent(child, contentBuilder);
                }
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE
                    || node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                contentBuilder.addText(node.getText());
            }
        }
    }

    /**
     * The type's own class rebuilds the placeable: from nothing when the content is empty, from the
     * content when it has subs, else from its text; when the type does not support that way (it
     * throws UnsupportedOperationException or gives null) the next fitting way is tried. A type
     * that cannot rebuild it at all gives a plain {@link TypedPlaceable}, so no content is lost.
     */
    private static TypedPlaceable createPlaceable(List<XliffPlaceableTypeHandler> handlers, String ctype,
            PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content, String id) {
        PlaceableType placeableType = null;
        // Handlers are asked in list order and the first that knows the ctype wins; a null ctype
        // is passed on as it is.
        if (handlers != null) {
            for (XliffPlaceableTypeHandler handler : handlers) {
                placeableType = handler.getPlaceableType(ctype);
                if (placeableType != null) {
                    break;
                }
            }
        }
        if (placeableType == null) {
            placeableType = DefaultPlaceableTypes.getPlaceableType(ctype);
        }
        TypedPlaceable placeable = null;
        if (placeableType != null) {
            // Empty content tries no text, then text. Content with subs tries only the content
            // way, because the text alone would lose the subs. Other content tries text, then the
            // whole content.
            int[] ways = content.isEmpty() ? new int[] { NO_TEXT, TEXT } : content.hasSubs() ? new int[] { CONTENT }
                    : new int[] { TEXT, CONTENT };
            // Stops at the first way that gives a placeable; a null result moves on to the next
            // way.
            for (int i = 0; i < ways.length && placeable == null; i++) {
                try {
                    switch (ways[i]) {
                    case NO_TEXT:
                        placeable = placeableType.createPlaceable(closingType, id);
                        break;
                    case TEXT:
                        placeable = placeableType.createPlaceable(closingType, content.getText(), id);
                        break;
                    default:
                        placeable = placeableType.createPlaceable(closingType, content, id);
                    }
                } catch (UnsupportedOperationException e) {
                    placeable = null;
                }
            }
        }
        if (placeable == null) {
            // Keeps the ctype string on the placeable even when no known type matches it.
            placeable = new TypedPlaceable(closingType, content, PlaceableTypeHolder.createInstance(ctype), id);
        }
        return placeable;
    }
}
