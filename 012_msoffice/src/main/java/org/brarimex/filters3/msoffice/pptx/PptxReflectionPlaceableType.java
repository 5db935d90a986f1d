/*
 * Placeable type for reflection effects, with one constant for the opening tag and one for the
 * closing tag. The opening tag's text embeds the reflection XML inside a content attribute. The
 * same pattern parses that XML back into a PptxReflectionInfo, so placeables can round-trip
 * between objects and text. Closing placeables get the fixed closing tag as their text.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PptxReflectionPlaceableType implements PlaceableType {
    CLOSE_PPTX_REFLECTION, OPEN_PPTX_REFLECTION;

    public static final String PPTX_REFLECTION_TYPE = "x-pptxReflection"; //$NON-NLS-1$
    public static final String CLOSE_PPTX_REFLECTION_VALUE = "</pptxReflection>"; //$NON-NLS-1$

    private static final String OPEN_PPTX_REFLECTION_VALUE = "<pptxReflection content=\"%s\">"; //$NON-NLS-1$

    /**
     * Anchored at both ends and requires at least one character of content; the group is greedy,
     * so the capture runs to the final quote and bracket. For example, content="abc" yields abc.
     */
    private static final Pattern PPTX_LINK_REGEX = Pattern
            .compile("^<pptxReflection content=\"(.+)\">$"); //$NON-NLS-1$

    /**
     * Only the text-based and the info-based factory methods are supported.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }

    /**
     * The text is parsed back into an info object, and text that does not match leaves the info
     * null. For CLOSE, the given text is ignored and replaced by the closing tag.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String index) {

        PptxReflectionInfo info = getReflcetionInfo(placeableText);
        PptxReflectionPlaceable placeable = createPlaceableInternal(
                closingType, placeableText, index);
        placeable.setReflectionInfo(info);
        return placeable;
    }

    /**
     * Builds the opening-tag text from the info even for CLOSE, where createPlaceableInternal
     * discards it. For example, XML abc on OPEN gives the text <pptxReflection content="abc">.
     */
    public TypedPlaceable createPlaceable(PptxReflectionInfo pptxReflection,
            String index) {

        String placeableText = getPlaceableText(pptxReflection);
        PlaceableClosingType closingType = null;
        switch (this) {
        case OPEN_PPTX_REFLECTION:
            closingType = PlaceableClosingType.OPEN;
            break;
        case CLOSE_PPTX_REFLECTION:
            closingType = PlaceableClosingType.CLOSE;
            break;
        }

        if (null == closingType) {
            return null;
        }

        PptxReflectionPlaceable placeable = createPlaceableInternal(
                closingType, placeableText, index);
        placeable.setReflectionInfo(pptxReflection);
        return placeable;
    }

    public String type() {
        return PPTX_REFLECTION_TYPE;
    }

    /**
     * Returns null for any closing type other than OPEN or CLOSE.
     */
    private PptxReflectionPlaceable createPlaceableInternal(
            PlaceableClosingType closingType, String placeableText, String index) {

        switch (closingType) {
        case OPEN:
            return new PptxReflectionPlaceable(closingType, placeableText,
                    PlaceableTypeHolder.createInstance(PPTX_REFLECTION_TYPE),
                    index);
        case CLOSE:
            return new PptxReflectionPlaceable(closingType,
                    CLOSE_PPTX_REFLECTION_VALUE, PlaceableTypeHolder
                            .createInstance(PPTX_REFLECTION_TYPE), index);
        default:
            return null;
        }
    }

    /**
     * The XML is inserted as it is, with no escaping of quotes.
     */
    private String getPlaceableText(PptxReflectionInfo pptxReflection) {
        return String.format(OPEN_PPTX_REFLECTION_VALUE,
                pptxReflection.getXmlString());
    }

    /**
     * Returns null, not an empty info object, when the text does not match the pattern.
     */
    private PptxReflectionInfo getReflcetionInfo(String placeableText) {
        PptxReflectionInfo info = null;
        Matcher matcher = PPTX_LINK_REGEX.matcher(placeableText);
        String xmlSrt = ""; //$NON-NLS-1$
        if (matcher.find()) {
            xmlSrt = matcher.group(1);
            info = new PptxReflectionInfo();
            info.setXmlString(xmlSrt);
        }

        return info;
    }
}
