/*
 * Holds a snapshot of the effective outline formatting of a text portion, read from Aspose.Slides
 * effective data: line width, dash, cap, join and line style, plus the line fill type. Subclasses
 * add fill-specific fields and compare instances field by field, and the package-private setters
 * let same-package code build or adjust a snapshot without a source portion.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.ILineFillFormatEffectiveData;
import com.aspose.slides.ILineFormatEffectiveData;
import com.aspose.slides.IPortionFormatEffectiveData;

public abstract class AbstractPortionOutlineInfo {

    private double _width;
    private byte _lineDashStyle;
    private byte _capStyle;
    private byte _joinStyle;
    private byte _lineStyle;
    private byte _fillType;

    public AbstractPortionOutlineInfo() {
        super();
    }

    /**
     * Copies every value at construction, so later edits to the portion do not change this
     * snapshot; the argument must be non-null and expose a line format with a fill format.
     */
    public AbstractPortionOutlineInfo(IPortionFormatEffectiveData portionFormatEffectiveData) {

        ILineFormatEffectiveData lineFormat = portionFormatEffectiveData.getLineFormat();

        _width = lineFormat.getWidth();
        _lineDashStyle = lineFormat.getDashStyle();
        _capStyle = lineFormat.getCapStyle();
        _joinStyle = lineFormat.getJoinStyle();
        _lineStyle = lineFormat.getStyle();

        ILineFillFormatEffectiveData fillFormat = lineFormat.getFillFormat();
        _fillType = fillFormat.getFillType();
    }

    byte getCapStyle() {
        return _capStyle;
    }

    byte getFillType() {
        return _fillType;
    }

    byte getJoinStyle() {
        return _joinStyle;
    }

    byte getLineDashStyle() {
        return _lineDashStyle;
    }

    byte getLineStyle() {
        return _lineStyle;
    }

    double getWidth() {
        return _width;
    }

    void setCapStyle(byte capStyle) {
        _capStyle = capStyle;
    }

    void setFillType(byte fillType) {
        _fillType = fillType;
    }

    void setJoinStyle(byte joinStyle) {
        _joinStyle = joinStyle;
    }

    void setLineDashStyle(byte lineDashStyle) {
        _lineDashStyle = lineDashStyle;
    }

    void setLineStyle(byte lineStyle) {
        _lineStyle = lineStyle;
    }

    void setWidth(double width) {
        _width = width;
    }

}
