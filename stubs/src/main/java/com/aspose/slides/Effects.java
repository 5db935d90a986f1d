// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/** The text effects of a portion (a:effectLst: glow, inner and outer shadow, reflection). */
final class Effects {
    static final List<String> ALIGNS = Arrays.asList("tl", "t", "tr", "l", "ctr", "r", "bl", "b", "br");
    static final double EMU_PER_POINT = 12700;

    private Effects() {
    }

    /** An effect made by EffectFactory: the attributes and colour it will have in the XML. */
    static class Effect implements IGlow, IInnerShadow, IOuterShadow, IReflection {
        final String kind;
        final Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        Color color;

        Effect(String kind) {
            this.kind = kind;
        }

        private IColorFormat colorFormat() {
            return new IColorFormat() {
                public void setColor(Color value) {
                    color = value;
                }

                // This stub ignores the argument. In Aspose.Slides, setColorType chooses how the
                // colour is defined, for example as RGB or as a scheme colour. Here only setColor
                // has an effect, and Dom.setColor always writes the colour as srgbClr.
                public void setColorType(int value) {
                }
            };
        }

        public IColorFormat getColor() {
            return colorFormat();
        }

        public IColorFormat getShadowColor() {
            return colorFormat();
        }

        public void setRadius(double value) {
            attrs.put("rad", Math.round(value * EMU_PER_POINT));
        }

        public void setBlurRadius(double value) {
            attrs.put("blurRad", Math.round(value * EMU_PER_POINT));
        }

        public void setDistance(double value) {
            attrs.put("dist", Math.round(value * EMU_PER_POINT));
        }

        public void setDirection(float value) {
            attrs.put("dir", Math.round(value * 60000));
        }

        public void setFadeDirection(float value) {
            attrs.put("fadeDir", Math.round(value * 60000));
        }

        public void setRectangleAlign(byte value) {
            attrs.put("algn", value >= 0 && value < ALIGNS.size() ? ALIGNS.get(value) : null);
        }

        public void setRotateShadowWithShape(boolean value) {
            attrs.put("rotWithShape", value ? "1" : "0");
        }

        public void setScaleHorizontal(double value) {
            attrs.put("sx", Math.round(value * 1000));
        }

        public void setScaleVertical(double value) {
            attrs.put("sy", Math.round(value * 1000));
        }

        public void setSkewHorizontal(double value) {
            attrs.put("kx", Math.round(value * 60000));
        }

        public void setSkewVertical(double value) {
            attrs.put("ky", Math.round(value * 60000));
        }

        public void setStartPosAlpha(float value) {
            attrs.put("stPos", Math.round(value * 1000));
        }

        public void setEndPosAlpha(float value) {
            attrs.put("endPos", Math.round(value * 1000));
        }

        public void setStartReflectionOpacity(float value) {
            attrs.put("stA", Math.round(value * 1000));
        }

        public void setEndReflectionOpacity(float value) {
            attrs.put("endA", Math.round(value * 1000));
        }
    }

    static class Format implements IEffectFormat {
        private final PortionFormat format;

        Format(PortionFormat format) {
            this.format = format;
        }

        private void write(IGlow effect) {
            Effect e = (Effect) effect;
            Element old = format.element(false, "effectLst", e.kind);
            if (old != null) {
                old.getParentNode().removeChild(old);
            }
            Element element = format.element(true, "effectLst", e.kind);
            for (Map.Entry<String, Object> a : e.attrs.entrySet()) {
                Dom.set(element, a.getKey(), a.getValue());
            }
            Dom.setColor(element, e.color);
        }

        private void disable(String kind) {
            Element old = format.element(false, "effectLst", kind);
            if (old != null) {
                old.getParentNode().removeChild(old);
            }
        }

        public void setGlowEffect(IGlow value) {
            write(value);
        }

        public void setInnerShadowEffect(IInnerShadow value) {
            write((Effect) value);
        }

        public void setOuterShadowEffect(IOuterShadow value) {
            write((Effect) value);
        }

        public void setReflectionEffect(IReflection value) {
            write((Effect) value);
        }

        public void disableInnerShadowEffect() {
            disable("innerShdw");
        }

        public void disableOuterShadowEffect() {
            disable("outerShdw");
        }

        public void disableReflectionEffect() {
            disable("reflection");
        }
    }

    /** Reads the effect list of a:rPr; a missing effect is null. */
    static class Data implements IEffectFormatEffectiveData {
        private final Element list;

        Data(Element list) {
            this.list = list;
        }

        private EffectData get(String kind) {
            Element e = Dom.child(list, kind);
            return e == null ? null : new EffectData(e);
        }

        public IGlowEffectiveData getGlowEffect() {
            return get("glow");
        }

        public IInnerShadowEffectiveData getInnerShadowEffect() {
            return get("innerShdw");
        }

        public IOuterShadowEffectiveData getOuterShadowEffect() {
            return get("outerShdw");
        }

        public IReflectionEffectiveData getReflectionEffect() {
            return get("reflection");
        }
    }

    static class EffectData implements IGlowEffectiveData, IInnerShadowEffectiveData, IOuterShadowEffectiveData,
            IReflectionEffectiveData {
        private final Element e;

        EffectData(Element e) {
            this.e = e;
        }

        public Color getColor() {
            Color c = Dom.color(e);
            return c == null ? Color.BLACK : c;
        }

        public Color getShadowColor() {
            return getColor();
        }

        public double getRadius() {
            return Dom.num(e, "rad", 0) / EMU_PER_POINT;
        }

        public double getBlurRadius() {
            return Dom.num(e, "blurRad", 0) / EMU_PER_POINT;
        }

        public double getDistance() {
            return Dom.num(e, "dist", 0) / EMU_PER_POINT;
        }

        public float getDirection() {
            return Dom.num(e, "dir", 0) / 60000f;
        }

        public float getFadeDirection() {
            return Dom.num(e, "fadeDir", 5400000) / 60000f;
        }

        public byte getRectangleAlign() {
            String algn = Dom.attr(e, "algn");
            return (byte) ALIGNS.indexOf(algn == null ? "b" : algn);
        }

        public boolean getRotateShadowWithShape() {
            String v = Dom.attr(e, "rotWithShape");
            return v == null || "1".equals(v) || "true".equals(v);
        }

        public double getScaleHorizontal() {
            return Dom.num(e, "sx", 100000) / 1000.0;
        }

        public double getScaleVertical() {
            return Dom.num(e, "sy", 100000) / 1000.0;
        }

        public double getSkewHorizontal() {
            return Dom.num(e, "kx", 0) / 60000.0;
        }

        public double getSkewVertical() {
            return Dom.num(e, "ky", 0) / 60000.0;
        }

        public float getStartPosAlpha() {
            return Dom.num(e, "stPos", 0) / 1000f;
        }

        public float getEndPosAlpha() {
            return Dom.num(e, "endPos", 100000) / 1000f;
        }

        public float getStartReflectionOpacity() {
            return Dom.num(e, "stA", 100000) / 1000f;
        }

        public float getEndReflectionOpacity() {
            return Dom.num(e, "endA", 0) / 1000f;
        }
    }
}
