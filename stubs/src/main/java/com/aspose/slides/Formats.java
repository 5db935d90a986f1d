// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Fill, colour, line, gradient and pattern formats over the a:rPr of a portion, and their read-only views. */
final class Formats {
    static final List<String> DASHES = Arrays.asList("solid", "dot", "dash", "lgDash", "dashDot", "lgDashDot",
            "lgDashDotDot", "sysDash", "sysDot", "sysDashDot", "sysDashDotDot");
    static final List<String> COMPOUNDS = Arrays.asList("sng", "dbl", "thinThick", "thickThin", "tri");
    static final List<String> CAPS = Arrays.asList("rnd", "sq", "flat");
    static final List<String> JOINS = Arrays.asList("round", "bevel", "miter");
    static final List<String> GRADIENT_PATHS = Arrays.asList("rect", "circle", "shape");
    static final List<String> PATTERNS = Arrays.asList("pct5", "pct10", "pct20", "pct25", "pct30", "pct40", "pct50",
            "pct60", "pct70", "pct75", "pct80", "pct90", "horz", "vert", "ltHorz", "ltVert", "dkHorz", "dkVert",
            "narHorz", "narVert", "dashHorz", "dashVert", "cross", "dnDiag", "upDiag", "ltDnDiag", "ltUpDiag",
            "dkDnDiag", "dkUpDiag", "wdDnDiag", "wdUpDiag", "dashDnDiag", "dashUpDiag", "diagCross", "smCheck",
            "lgCheck", "smGrid", "lgGrid", "dotGrid", "smConfetti", "lgConfetti", "horzBrick", "diagBrick",
            "solidDmnd", "openDmnd", "dotDmnd", "plaid", "sphere", "weave", "divot", "shingle", "wave", "trellis",
            "zigZag");
    /** Fill type numbers: 0 none, 1 solid, 2 gradient, 3 pattern, 4 picture, 5 group. */
    static final List<String> FILL_TYPES = Arrays.asList("noFill", "solidFill", "gradFill", "pattFill", "blipFill",
            "grpFill");
    static final double EMU_PER_POINT = 12700;

    private Formats() {
    }

    static String[] append(String[] path, String name) {
        String[] result = Arrays.copyOf(path, path.length + 1);
        result[path.length] = name;
        return result;
    }

    static class FillFormat implements IFillFormat, ILineFillFormat {
        private final PortionFormat format;
        private final List<String> order;
        private final String[] path;

        FillFormat(PortionFormat format, List<String> order, String... path) {
            this.format = format;
            this.order = order;
            this.path = path;
        }

        @Override
        public void setFillType(byte value) {
            Element holder = format.element(true, path);
            Dom.removeAll(holder, Dom.FILLS);
            if (value >= 0 && value < FILL_TYPES.size()) {
                Dom.ensure(holder, FILL_TYPES.get(value), order);
            }
        }

        /**
         * Getting a solid, gradient or pattern format here replaces any other fill with that kind,
         * unlike Aspose Slides, whose getters leave the fill type as it is until setFillType is
         * called.
         */
        private String[] fill(String name) {
            Element holder = format.element(true, path);
            if (Dom.child(holder, name) == null) {
                Dom.removeAll(holder, Dom.FILLS);
                Dom.ensure(holder, name, order);
            }
            return append(path, name);
        }

        @Override
        public IColorFormat getSolidFillColor() {
            return new ColorFormat(format, false, fill("solidFill"));
        }

        @Override
        public IGradientFormat getGradientFormat() {
            return new GradientFormat(format, fill("gradFill"));
        }

        @Override
        public IPatternFormat getPatternFormat() {
            return new PatternFormat(format, fill("pattFill"));
        }
    }

    static class ColorFormat implements IColorFormat {
        private final PortionFormat format;
        private final boolean dropWhenClear;
        private final String[] path;

        ColorFormat(PortionFormat format, boolean dropWhenClear, String... path) {
            this.format = format;
            this.dropWhenClear = dropWhenClear;
            this.path = path;
        }

        /** A transparent colour clears a highlight; no colour leaves the format as it is. */
        @Override
        public void setColor(Color value) {
            if (value == null) {
                return;
            }
            if (dropWhenClear && value.getAlpha() == 0) {
                Element holder = format.element(false, path);
                if (holder != null) {
                    holder.getParentNode().removeChild(holder);
                }
                return;
            }
            Dom.setColor(format.element(true, path), value);
        }

        /** The colour is always written as RGB. */
        @Override
        public void setColorType(int value) {
        }
    }

    static class LineFormat implements ILineFormat {
        private final PortionFormat format;

        LineFormat(PortionFormat format) {
            this.format = format;
        }

        private Element ln() {
            return format.element(true, "ln");
        }

        /** In points. */
        @Override
        public void setWidth(double value) {
            Dom.set(ln(), "w", Math.round(value * EMU_PER_POINT));
        }

        @Override
        public void setDashStyle(byte value) {
            Element ln = ln();
            if (value >= 0 && value < DASHES.size()) {
                Dom.ensure(ln, "prstDash", Dom.LN).setAttribute("val", DASHES.get(value));
            } else {
                Dom.remove(ln, "prstDash");
            }
        }

        @Override
        public void setStyle(byte value) {
            Dom.set(ln(), "cmpd", value >= 0 && value < COMPOUNDS.size() ? COMPOUNDS.get(value) : null);
        }

        @Override
        public void setCapStyle(byte value) {
            Dom.set(ln(), "cap", value >= 0 && value < CAPS.size() ? CAPS.get(value) : null);
        }

        @Override
        public void setJoinStyle(byte value) {
            Element ln = ln();
            Dom.removeAll(ln, JOINS);
            if (value >= 0 && value < JOINS.size()) {
                Dom.ensure(ln, JOINS.get(value), Dom.LN);
            }
        }

        @Override
        public ILineFillFormat getFillFormat() {
            return new FillFormat(format, Dom.LN, "ln");
        }
    }

    static class GradientFormat implements IGradientFormat {
        private final PortionFormat format;
        private final String[] path;

        GradientFormat(PortionFormat format, String[] path) {
            this.format = format;
            this.path = path;
        }

        private Element grad() {
            return format.element(true, path);
        }

        /** 0..3 from one of the four corners, 4 from the centre. */
        @Override
        public void setGradientDirection(int value) {
            Element shadePath = Dom.child(grad(), "path");
            if (shadePath == null) {
                return;
            }
            Dom.remove(shadePath, "fillToRect");
            if (value >= 0 && value <= 4) {
                Element rect = Dom.ensure(shadePath, "fillToRect", null);
                int l = value == 4 ? 50000 : (value % 2) * 100000;
                int t = value == 4 ? 50000 : (value / 2) * 100000;
                Dom.set(rect, "l", l);
                Dom.set(rect, "t", t);
                Dom.set(rect, "r", 100000 - l);
                Dom.set(rect, "b", 100000 - t);
            }
        }

        /** 0 linear, 1 rectangle, 2 radial, 3 shape path. */
        @Override
        public void setGradientShape(byte value) {
            Element grad = grad();
            Dom.remove(grad, "lin");
            Dom.remove(grad, "path");
            List<String> order = Arrays.asList("gsLst", "lin", "path", "tileRect");
            if (value == 0) {
                Dom.ensure(grad, "lin", order).setAttribute("scaled", "0");
            } else if (value > 0 && value <= 3) {
                Dom.ensure(grad, "path", order).setAttribute("path", GRADIENT_PATHS.get(value - 1));
            }
        }

        /** In degrees. */
        @Override
        public void setLinearGradientAngle(float value) {
            Element lin = Dom.child(grad(), "lin");
            if (lin != null) {
                Dom.set(lin, "ang", Math.round(value * 60000));
            }
        }

        @Override
        public IGradientStopCollection getGradientStops() {
            return new IGradientStopCollection() {
                /** The position runs from 0 to 1. */
                public void add(float position, Color color) {
                    Element gsLst = Dom.ensure(grad(), "gsLst", Arrays.asList("gsLst", "lin", "path", "tileRect"));
                    Element gs = gsLst.getOwnerDocument().createElementNS(Dom.A, "a:gs");
                    gs.setAttribute("pos", String.valueOf(Math.round(position * 100000)));
                    gsLst.appendChild(gs);
                    Dom.setColor(gs, color);
                }
            };
        }
    }

    static class PatternFormat implements IPatternFormat {
        private final PortionFormat format;
        private final String[] path;

        PatternFormat(PortionFormat format, String[] path) {
            this.format = format;
            this.path = path;
        }

        @Override
        public IColorFormat getForeColor() {
            format.element(true, append(path, "fgClr"));
            return new ColorFormat(format, false, append(path, "fgClr"));
        }

        @Override
        public IColorFormat getBackColor() {
            format.element(true, append(path, "fgClr"));
            return new ColorFormat(format, false, append(path, "bgClr"));
        }

        /** The pattern's place in the DrawingML preset list, from 1. */
        @Override
        public void setPatternStyle(byte value) {
            Dom.set(format.element(true, path), "prst", value > 0 && value <= PATTERNS.size() ? PATTERNS.get(value - 1) : null);
        }
    }

    /** The fill held by an element (a:rPr, a:ln, a:uFill), or a solid colour worked out by POI. */
    static class FillData implements IFillFormatEffectiveData, ILineFillFormatEffectiveData {
        private final Element fill;
        private final byte type;
        private final Color solid;

        FillData(Element holder, byte whenMissing) {
            fill = Dom.child(holder, Dom.FILLS);
            type = fill == null ? whenMissing : (byte) FILL_TYPES.indexOf(fill.getLocalName());
            solid = type == 1 ? Dom.color(fill) : null;
        }

        FillData(Color solid) {
            this.fill = null;
            this.type = 1;
            this.solid = solid;
        }

        @Override
        public byte getFillType() {
            return type;
        }

        @Override
        public Color getSolidFillColor() {
            return solid == null ? Color.BLACK : solid;
        }

        @Override
        public IGradientFormatEffectiveData getGradientFormat() {
            return new GradientData(type == 2 ? fill : null);
        }

        @Override
        public IPatternFormatEffectiveData getPatternFormat() {
            final Element patt = type == 3 ? fill : null;
            return new IPatternFormatEffectiveData() {
                public Color getBackColor() {
                    Color c = Dom.color(Dom.child(patt, "bgClr"));
                    return c == null ? Color.WHITE : c;
                }

                public Color getForeColor() {
                    Color c = Dom.color(Dom.child(patt, "fgClr"));
                    return c == null ? Color.BLACK : c;
                }

                public byte getPatternStyle() {
                    return (byte) (PATTERNS.indexOf(Dom.attr(patt, "prst")) + 1);
                }
            };
        }
    }

    static class GradientData implements IGradientFormatEffectiveData {
        private final Element grad;

        GradientData(Element grad) {
            this.grad = grad;
        }

        @Override
        public int getGradientDirection() {
            Element rect = Dom.child(Dom.child(grad, "path"), "fillToRect");
            if (rect == null) {
                return -1;
            }
            long l = Dom.num(rect, "l", 0);
            long t = Dom.num(rect, "t", 0);
            if (l == 50000 && t == 50000) {
                return 4;
            }
            return (int) (l / 100000 + 2 * (t / 100000));
        }

        @Override
        public byte getGradientShape() {
            if (Dom.child(grad, "lin") != null) {
                return 0;
            }
            Element shadePath = Dom.child(grad, "path");
            return shadePath == null ? -1 : (byte) (GRADIENT_PATHS.indexOf(Dom.attr(shadePath, "path")) + 1);
        }

        @Override
        public float getLinearGradientAngle() {
            return Dom.num(Dom.child(grad, "lin"), "ang", 0) / 60000f;
        }

        @Override
        public IGradientStopCollectionEffectiveData getGradientStops() {
            final List<IGradientStopEffectiveData> stops = new ArrayList<IGradientStopEffectiveData>();
            Element gsLst = Dom.child(grad, "gsLst");
            for (Node n = gsLst == null ? null : gsLst.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    final float position = Dom.num((Element) n, "pos", 0) / 100000f;
                    final Color color = Dom.color((Element) n);
                    stops.add(new IGradientStopEffectiveData() {
                        public float getPosition() {
                            return position;
                        }

                        public Color getColor() {
                            return color == null ? Color.BLACK : color;
                        }
                    });
                }
            }
            return new IGradientStopCollectionEffectiveData() {
                public int size() {
                    return stops.size();
                }

                public IGradientStopEffectiveData get_Item(int index) {
                    return stops.get(index);
                }
            };
        }
    }

    /** The outline of the text (a:ln); without one the line has no fill. */
    static class LineData implements ILineFormatEffectiveData {
        private final Element ln;

        LineData(Element ln) {
            this.ln = ln;
        }

        @Override
        public double getWidth() {
            return Dom.num(ln, "w", 0) / EMU_PER_POINT;
        }

        @Override
        public byte getDashStyle() {
            return (byte) DASHES.indexOf(Dom.attr(Dom.child(ln, "prstDash"), "val"));
        }

        @Override
        public byte getStyle() {
            return (byte) COMPOUNDS.indexOf(Dom.attr(ln, "cmpd"));
        }

        @Override
        public byte getCapStyle() {
            return (byte) CAPS.indexOf(Dom.attr(ln, "cap"));
        }

        @Override
        public byte getJoinStyle() {
            Element join = Dom.child(ln, JOINS);
            return join == null ? -1 : (byte) JOINS.indexOf(join.getLocalName());
        }

        @Override
        public ILineFillFormatEffectiveData getFillFormat() {
            return new FillData(ln, (byte) 0);
        }
    }
}
