/*
 * Captures a gradient fill's effective direction, shape, linear angle and ordered stops from
 * Aspose.Slides data into a plain value object. Each source stop becomes a GradientStopInfo, and
 * equality checks the scalar fields and then the stops pairwise in order, so the same stops in a
 * different order are not equal. The no-argument constructor starts with an empty stop list that
 * addGradientStops can fill.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IGradientFormatEffectiveData;
import com.aspose.slides.IGradientStopCollectionEffectiveData;
import com.aspose.slides.IGradientStopEffectiveData;

import java.util.ArrayList;
import java.util.Objects;

public class GradientFormatInfo {

    private int _gradientDirection;
    private byte _gradientShape;
    private ArrayList<GradientStopInfo> _gradientStopsInfo;
    private float _linearAngle;

    public GradientFormatInfo() {
        _gradientStopsInfo = new ArrayList<GradientStopInfo>();
    }

    public GradientFormatInfo(IGradientFormatEffectiveData gradientFormat) {

        _gradientDirection = gradientFormat.getGradientDirection();
        _gradientShape = gradientFormat.getGradientShape();
        _gradientStopsInfo = createGradientStopsInfo(gradientFormat.getGradientStops());
        _linearAngle = gradientFormat.getLinearGradientAngle();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GradientFormatInfo) {
            GradientFormatInfo incomingGradientFormatInfo = (GradientFormatInfo) obj;

            // The float angle is compared with ==, so it must match exactly; the stop lists are
            // compared last, after the cheaper scalar checks.
            if (getGradientDirection() == incomingGradientFormatInfo.getGradientDirection()
                    && getGradientShape() == incomingGradientFormatInfo.getGradientShape()
                    && getLinearAngle() == incomingGradientFormatInfo.getLinearAngle()
                    && areGradientStopsEqual(incomingGradientFormatInfo.getGradientInfoStops())) {
                return true;
            }
        } else {
            return false;
        }

        return false;

    }

    @Override
    public int hashCode() {
        // Uses the stop list's own hash, which follows element order and each stop's hashCode, so
        // it agrees with the ordered comparison in equals.
        return Objects.hash(getGradientDirection(), getGradientShape(), getGradientInfoStops(), getLinearAngle());
    }

    private boolean areGradientStopsEqual(ArrayList<GradientStopInfo> incomingStops) {
        ArrayList<GradientStopInfo> currentStops = getGradientInfoStops();

        // Lists of different length differ, for example two stops against three, before any
        // element is examined.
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
     * Reads stops by index from 0 to size minus one, keeping source order; an empty collection
     * gives an empty list.
     */
    private ArrayList<GradientStopInfo> createGradientStopsInfo(IGradientStopCollectionEffectiveData gradientStops) {
        ArrayList<GradientStopInfo> gradientInfoStops = new ArrayList<GradientStopInfo>();

        for (int i = 0; i < gradientStops.size(); i++) {
            IGradientStopEffectiveData gradentStop = gradientStops.get_Item(i);
            gradientInfoStops.add(new GradientStopInfo(gradentStop.getPosition(), gradentStop.getColor()));
        }

        return gradientInfoStops;
    }

    /**
     * Appends rather than replaces, so two calls with two stops each leave four.
     */
    void addGradientStops(ArrayList<GradientStopInfo> createGradientStopsList) {
        getGradientInfoStops().addAll(createGradientStopsList);
    }

    int getGradientDirection() {
        return _gradientDirection;
    }

    ArrayList<GradientStopInfo> getGradientInfoStops() {
        return _gradientStopsInfo;
    }

    byte getGradientShape() {
        return _gradientShape;
    }

    float getLinearAngle() {
        return _linearAngle;
    }

    void setGradientDirection(int gradientDirection) {
        _gradientDirection = gradientDirection;
    }

    void setGradientShape(byte gradientShape) {
        this._gradientShape = gradientShape;
    }

    void setGradientStopsInfo(ArrayList<GradientStopInfo> gradientStopsInfo) {
        this._gradientStopsInfo = gradientStopsInfo;
    }

    void setLinearAngle(float linearAngle) {
        this._linearAngle = linearAngle;
    }

}
