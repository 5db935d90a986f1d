// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Small DOM helpers over the live XML of the POI objects (DrawingML namespace). */
final class Dom {
    static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final List<String> FILLS = Arrays.asList("noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill");
    static final List<String> COLORS = Arrays.asList("scrgbClr", "srgbClr", "hslClr", "sysClr", "schemeClr", "prstClr");
    /** Child order of a:rPr (and a:endParaRPr, a:defRPr). */
    static final List<String> RPR = Arrays.asList("ln", "noFill", "solidFill", "gradFill", "blipFill", "pattFill",
            "grpFill", "effectLst", "effectDag", "highlight", "uLnTx", "uLn", "uFillTx", "uFill", "latin", "ea", "cs",
            "sym", "hlinkClick", "hlinkMouseOver", "rtl", "extLst");
    /** Child order of a:ln. */
    static final List<String> LN = Arrays.asList("noFill", "solidFill", "gradFill", "pattFill", "prstDash", "custDash",
            "round", "bevel", "miter", "headEnd", "tailEnd", "extLst");
    /** Child order of a:effectLst. */
    static final List<String> EFFECTS = Arrays.asList("blur", "fillOverlay", "glow", "innerShdw", "outerShdw",
            "prstShdw", "reflection", "softEdge");

    private Dom() {
    }

    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first child whose name is in the list. */
    static Element child(Element parent, List<String> names) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && names.contains(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The child of that name, made at its place in the order when missing. */
    static Element ensure(Element parent, String name, List<String> order) {
        Element e = child(parent, name);
        if (e != null) {
            return e;
        }
        e = parent.getOwnerDocument().createElementNS(A, "a:" + name);
        int rank = order == null ? -1 : order.indexOf(name);
        Node before = null;
        if (rank >= 0) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && order.indexOf(n.getLocalName()) > rank) {
                    before = n;
                    break;
                }
            }
        }
        parent.insertBefore(e, before);
        return e;
    }

    static void remove(Element parent, String name) {
        Element e = child(parent, name);
        if (e != null) {
            parent.removeChild(e);
        }
    }

    static void removeAll(Element parent, List<String> names) {
        for (Element e = child(parent, names); e != null; e = child(parent, names)) {
            parent.removeChild(e);
        }
    }

    static String attr(Element e, String name) {
        if (e == null || !e.hasAttribute(name)) {
            return null;
        }
        return e.getAttribute(name);
    }

    static long num(Element e, String name, long dflt) {
        String v = attr(e, name);
        if (v == null || v.isEmpty()) {
            return dflt;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }

    static void set(Element e, String name, Object value) {
        if (value == null) {
            e.removeAttribute(name);
        } else {
            e.setAttribute(name, String.valueOf(value));
        }
    }

    /** Reads the colour held by an element (srgbClr, prstClr, sysClr with their alpha). */
    static Color color(Element holder) {
        Element c = child(holder, COLORS);
        if (c == null) {
            return null;
        }
        Color base;
        switch (c.getLocalName()) {
        case "srgbClr":
            base = hex(attr(c, "val"));
            break;
        case "sysClr":
            base = hex(attr(c, "lastClr"));
            break;
        case "prstClr":
            base = preset(attr(c, "val"));
            break;
        // scrgbClr, hslClr and schemeClr read as black in this stub, unlike Aspose.Slides, which
        // resolves them to the colour they stand for.
        default:
            base = Color.BLACK;
        }
        if (base == null) {
            base = Color.BLACK;
        }
        Element alpha = child(c, "alpha");
        int a = alpha == null ? 255 : (int) Math.round(num(alpha, "val", 100000) * 255 / 100000.0);
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(0, Math.min(255, a)));
    }

    /** Writes the colour into an element as srgbClr, with an alpha child when not opaque. */
    static void setColor(Element holder, Color color) {
        removeAll(holder, COLORS);
        if (color == null) {
            return;
        }
        Element c = holder.getOwnerDocument().createElementNS(A, "a:srgbClr");
        c.setAttribute("val", String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
        if (color.getAlpha() < 255) {
            Element alpha = holder.getOwnerDocument().createElementNS(A, "a:alpha");
            alpha.setAttribute("val", String.valueOf(Math.round(color.getAlpha() * 100000 / 255.0)));
            c.appendChild(alpha);
        }
        holder.insertBefore(c, holder.getFirstChild());
    }

    private static Color hex(String v) {
        if (v == null || v.length() != 6) {
            return null;
        }
        try {
            return new Color(Integer.parseInt(v, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Color preset(String name) {
        if (name == null) {
            return null;
        }
        try {
            return (Color) Color.class.getField(name.toUpperCase()).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
