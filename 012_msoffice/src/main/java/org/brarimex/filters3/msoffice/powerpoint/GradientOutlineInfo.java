/*
 * Extends the portion outline snapshot with the gradient of the line fill: shape, direction,
 * linear angle and ordered stops, all read from the same portion's effective line format. Equality
 * needs every inherited line field and every gradient field to match, with stops compared pairwise
 * in order, and hashCode covers the same ten values so equal outlines hash alike. The no-argument
 * constructor leaves numeric fields at zero and an empty stop list, ready for the setters and
 * addGradientStops.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IGradientFormatEffectiveData;
import com.aspose.slides.IGradientStopCollectionEffectiveData;
import com.aspose.slides.IGradientStopEffectiveData;
import com.aspose.slides.ILineFillFormatEffectiveData;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GradientOutlineInfo extends AbstractPortionOutlineInfo {

    private byte _gradientShape;
    private int _gradientDirection;
    private float _linearGradientAngle;
    private ArrayList<GradientStopInfo> _gradientInfoStops;

    public GradientOutlineInfo() {
        _gradientInfoStops = new ArrayList<GradientStopInfo>();
    }

    /**
     * The superclass constructor copies the line fields first; the gradient is then read from the
     * same line format's fill, so both parts describe one portion.
     */
    public GradientOutlineInfo(IPortionFormatEffectiveData portionFormatEffectiveData) {
        super(portionFormatEffectiveData);

        ILineFillFormatEffectiveData fillFormat = portionFormatEffectiveData.getLineFormat().getFillFormat();
        IGradientFormatEffectiveData gradientFormat = fillFormat.getGradientFormat();

        _gradientShape = gradientFormat.getGradientShape();
        _gradientDirection = gradientFormat.getGradientDirection();
        _linearGradientAngle = gradientFormat.getLinearGradientAngle();

        _gradientInfoStops = createGradientStopsInfo(gradientFormat.getGradientStops());
    }

    /**
     * Accepts any List and appends in its order, so stops added after construction follow those
     * read from the source.
     */
    public void addGradientStops(List<GradientStopInfo> gradientStopsList) {
        getGradientInfoStops().addAll(gradientStopsList);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof GradientOutlineInfo) {
            GradientOutlineInfo incominfOutlineInfo = (GradientOutlineInfo) obj;
            // Width and angle are compared with ==, so they must match exactly; the stop lists are
            // compared only after all scalar fields agree.
            if (getFillType() == incominfOutlineInfo.getFillType()
                    && getJoinStyle() == incominfOutlineInfo.getJoinStyle()
                    && getWidth() == incominfOutlineInfo.getWidth()
                    && getLineDashStyle() == incominfOutlineInfo.getLineDashStyle()
                    && getCapStyle() == incominfOutlineInfo.getCapStyle()
                    && getLineStyle() == incominfOutlineInfo.getLineStyle()
                    && getGradientShape() == incominfOutlineInfo.getGradientShape()
                    && getGradientDirection() == incominfOutlineInfo.getGradientDirection()
                    && getLinearGradientAngle() == incominfOutlineInfo.getLinearGradientAngle()
                    && areGradientStopsEqual(incominfOutlineInfo.getGradientInfoStops())) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares; the stop list hash depends on order, matching
        // the pairwise stop check.
        return Objects.hash(getWidth(), getLineDashStyle(), getCapStyle(), getJoinStyle(), getLineStyle(),
                getFillType(), getGradientDirection(), getGradientInfoStops(), getGradientShape(),
                getLinearGradientAngle());
    }

    /**
     * Same ordered comparison as the gradient fill class: equal length first, then stop i against
     * stop i.
     */
    private boolean areGradientStopsEqual(List<GradientStopInfo> incomingStops) {
        ArrayList<GradientStopInfo> currentStops = getGradientInfoStops();

        if (currentStops.size() != incomingStops.size()) {
            return false;
        }

        for (int i = 0; i < currentStops.size(); i++) {
            if (!currentStops.get(i).equals(incomingStops.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks the collection by index, so an empty gradient yields an empty list and stops keep
     * their source order.
     */
    private ArrayList<GradientStopInfo> createGradientStopsInfo(IGradientStopCollectionEffectiveData gradientStops) {
        ArrayList<GradientStopInfo> gradientInfoStops = new ArrayList<GradientStopInfo>();

        for (int i = 0; i < gradientStops.size(); i++) {
            IGradientStopEffectiveData gradentStop = gradientStops.get_Item(i);
            gradientInfoStops.add(new GradientStopInfo(gradentStop.getPosition(), gradentStop.getColor()));
        }

        return gradientInfoStops;
    }

    int getGradientDirection() {
        return _gradientDirection;
    }

    ArrayList<GradientStopInfo> getGradientInfoStops() {
        return _gradientInfoStops;
    }

    byte getGradientShape() {
        return _gradientShape;
    }

    float getLinearGradientAngle() {
        return _linearGradientAngle;
    }

    void setGradientDirection(int gradientDirection) {
        _gradientDirection = gradientDirection;
    }

    /**
     * Replaces the list itself; later addGradientStops calls append to the list passed here.
     */
    void setGradientInfoStops(ArrayList<GradientStopInfo> gradientInfoStops) {
        this._gradientInfoStops = gradientInfoStops;
    }

    void setGradientShape(byte gradientShape) {
        _gradientShape = gradientShape;
    }

    void setLinearGradientAngle(float linearGradientAngle) {
        this._linearGradientAngle = linearGradientAngle;
    }

}
