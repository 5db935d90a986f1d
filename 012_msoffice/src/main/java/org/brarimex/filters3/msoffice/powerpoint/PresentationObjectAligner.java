package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * The {@code PresentationObjectAligner} interface is responsible for aligning of {@link TextHolder} object.
 */
public interface PresentationObjectAligner {
    /**
     * The related {@link TextHolder} implementation contains information which should be aligned for some PresentationObject.
     *
     * @param textHolder An instance of {@link TextHolder}
     */
    void align(TextHolder textHolder);

    /**
     * Adds hyper link portion with desired displayText and url
     *
     * @param displayText text shown for the link
     * @param url target of the link
     */
    void addHyperlinkPortion(String displayText, String url);

    /**
     * If current PresentationObjectAligner implementation is able to use several temporary algorithms during the alignment, this
     * method will permit to reset them or to reset any temporary data and objects
     */
    void complete();

    /**
     * This does nothing by default; implementations that apply font mapping override it.
     */
    default void setDefaultFontMappingApplication(final boolean isDefaultFontMappingApplied) {

    }

    /**
     * This does nothing by default; implementations that apply custom font mapping override it.
     */
    default void setCustomFontMappingApplication(final boolean isCustomFontMappingApplied) {

    }
}
