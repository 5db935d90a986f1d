package org.brarimex.openxml3.presentation;

/**
 * A click hyperlink of a portion: the relationship target and its mode ("External" or "Internal"),
 * the action (e.g. "ppaction://hlinkshowjump?jump=nextslide") and the tooltip.
 */
public class Link {
    /**
     * Portion.setLink treats null and empty values alike as absent. getLink gives "" for target
     * and mode when there is no relationship.
     */
    private String action;
    private String target;
    private String targetMode;
    private String tooltip;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetMode() {
        return targetMode;
    }

    public void setTargetMode(String targetMode) {
        this.targetMode = targetMode;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
