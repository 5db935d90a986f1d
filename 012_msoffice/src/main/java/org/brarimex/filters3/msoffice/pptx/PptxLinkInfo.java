/*
 * Plain holder for one link's attributes, filled by setters and read when link placeable text is
 * formatted or parsed.
 */
package org.brarimex.filters3.msoffice.pptx;

/**
 * Container class to hold information about PowerPoint link object.
 * <p/>
 */
public class PptxLinkInfo {

    /**
     * The string fields start as empty strings, so a tag formatted from an info whose fields were
     * never set shows empty attributes rather than the text null; the placeable type has no
     * default and is null until set.
     */
    private String _action = "";
    private String _target = "";
    private String _targetMode = "";
    private String _toolTip = "";
    private PptxLinkPlaceableType _placeableType;
    private String _displayText = "";

    public String getAction() {
        return _action;
    }

    public String getDisplayText() {
        return _displayText;
    }

    public PptxLinkPlaceableType getPlaceableType() {
        return _placeableType;
    }

    public String getTarget() {
        return _target;
    }

    public String getTargetMode() {
        return _targetMode;
    }

    public String getToolTip() {
        return _toolTip;
    }

    public void setAction(String action) {
        _action = action;
    }

    public void setDisplayText(String displayText) {
        _displayText = displayText;
    }

    public void setPlaceableType(PptxLinkPlaceableType placeableType) {
        _placeableType = placeableType;
    }

    public void setTarget(String target) {
        _target = target;
    }

    public void setTargetMode(String targetMode) {
        _targetMode = targetMode;
    }

    public void setToolTip(String toolTip) {
        _toolTip = toolTip;
    }
}
