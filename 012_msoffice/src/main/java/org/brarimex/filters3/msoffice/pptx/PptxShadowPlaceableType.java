/*
 * Builds shadow placeables in two directions: from tag text, by parsing the attributes into a
 * PptxShadowInfo, or from a PptxShadowInfo, by formatting the tag text. Both paths go through
 * createPlaceableInternal, which picks the stored value from the closing type. The OPEN constant
 * produces opening placeables and the CLOSE constant produces closing ones. Only the string-based
 * and info-based createPlaceable overloads build anything; the other two throw.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PptxShadowPlaceableType implements PlaceableType {
    CLOSE_PPTX_SHADOW,
    OPEN_PPTX_SHADOW;

    /**
     * Type name given to every PlaceableTypeHolder created here, for both the opening and the
     * closing placeable.
     */
    public static final String PPTX_SHADOW_TYPE = "x-pptxShadow";
    private static final String CLOSE_PPTX_SHADOW_VALUE = "</pptxShadow>";
    /**
     * Nine %s slots filled in a fixed order by getPlaceableText. Note that the tag attribute is
     * named srgbColor while the field is named srgbClr.
     */
    private static final String OPEN_PPTX_SHADOW_VALUE =
        "<pptxShadow dist=\"%s\" dir=\"%s\" algn=\"%s\" rotWithShape=\"%s\" srgbColor=\"%s\" " +
            "alpha=\"%s\" blurRad=\"%s\" schemeClr=\"%s\" prstClr=\"%s\">";
    /**
     * Anchored at both ends, with groups 1 to 9 in the same order as the format string, so
     * getShadowInfo reads each group back into the matching field. Because the groups are greedy,
     * a value that contains a double-quote followed by the next attribute name shifts the split.
     */
    private static final Pattern PPTX_SHADOW_REGEX =
        Pattern.compile("^<pptxShadow dist=\"(.*)\" dir=\"(.*)\" algn=\"(.*)\" rotWithShape=\"(.*)\" " +
            "srgbColor=\"(.*)\" alpha=\"(.*)\" blurRad=\"(.*)\" schemeClr=\"(.*)\" prstClr=\"(.*)\">$");

    /**
     * Not supported for this type; callers must use the string-based or info-based overloads
     * instead.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType type, PlaceableContentBuilder.PlaceableContent content,
                                          String placeableIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String placeableIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Parses value before building the placeable. For a closing tag such as </pptxShadow> the
     * regex does not match, so the attached info is null, while the stored text is replaced by the
     * fixed closing value.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String value, String placeableIndex) {
        PptxShadowInfo shadowInfo = getShadowInfo(value);
        PptxShadowPlaceable placeable = createPlaceableInternal(type, value, placeableIndex);
        placeable.setShadowInfo(shadowInfo);
        return placeable;
    }

    /**
     * Formats the opening tag text from shadowInfo, then takes the closing type from this
     * constant. For CLOSE_PPTX_SHADOW the formatted text is discarded by createPlaceableInternal,
     * but the same shadowInfo is still attached to the closing placeable.
     */
    public TypedPlaceable createPlaceable(PptxShadowInfo shadowInfo, String placeableIndex) {
        String value = getPlaceableText(shadowInfo);
        PptxShadowPlaceable placeable;
        PlaceableClosingType type;
        switch (this) {
            case OPEN_PPTX_SHADOW:
                type = PlaceableClosingType.OPEN;
                break;
            case CLOSE_PPTX_SHADOW:
                type = PlaceableClosingType.CLOSE;
                break;
            default:
                return null;
        }

        placeable = createPlaceableInternal(type, value, placeableIndex);
        placeable.setShadowInfo(shadowInfo);
        return placeable;
    }

    public String type() {
        return PPTX_SHADOW_TYPE;
    }

    /**
     * OPEN keeps the given text, while CLOSE always stores </pptxShadow> whatever value was passed
     * in.
     */
    private PptxShadowPlaceable createPlaceableInternal(PlaceableClosingType type, String value, String placeableIndex) {
        PptxShadowPlaceable result;
        switch (type) {
            case OPEN:
                result = new PptxShadowPlaceable(type, value, PlaceableTypeHolder.createInstance(PPTX_SHADOW_TYPE),
                    placeableIndex);
                break;
            case CLOSE:
                result =
                    new PptxShadowPlaceable(type, CLOSE_PPTX_SHADOW_VALUE,
                        PlaceableTypeHolder.createInstance(PPTX_SHADOW_TYPE),
                        placeableIndex);
                break;
            default:
                return null;
        }
        return result;
    }

    /**
     * Fills the format in the order dist, dir, algn, rotWithShape, srgbClr, alpha, blurRad,
     * schemeClr, prstClr. That order must stay in step with the regex groups for a write then a
     * parse to give back equal fields.
     */
    private String getPlaceableText(PptxShadowInfo shadowInfo) {
        return String.format(OPEN_PPTX_SHADOW_VALUE,
            shadowInfo.getDist(), shadowInfo.getDir(),
            shadowInfo.getAlgn(), shadowInfo.getRotWithShape(),
            shadowInfo.getSrgbClr(), shadowInfo.getAlpha(),
            shadowInfo.getBlurRad(), shadowInfo.getSchemeClr(),
            shadowInfo.getPrstClr());
    }

    /**
     * Returns null when the text is not a complete opening tag. An attribute that is present but
     * empty yields an empty string rather than null.
     */
    private PptxShadowInfo getShadowInfo(String value) {
        PptxShadowInfo result = null;
        Matcher matcher = PPTX_SHADOW_REGEX.matcher(value);
        String dist = "";
        String dir = "";
        String algn = "";
        String rotWithShape = "";
        String srgbClr = "";
        String alpha = "";
        String blurRad = "";
        String schemeClr = "";
        String prstClr = "";
        if (matcher.find()) {
            dist = matcher.group(1);
            dir = matcher.group(2);
            algn = matcher.group(3);
            rotWithShape = matcher.group(4);
            srgbClr = matcher.group(5);
            alpha = matcher.group(6);
            blurRad = matcher.group(7);
            schemeClr = matcher.group(8);
            prstClr = matcher.group(9);
            result = new PptxShadowInfo();
            result.setDist(dist);
            result.setDir(dir);
            result.setAlgn(algn);
            result.setRotWithShape(rotWithShape);
            result.setSrgbClr(srgbClr);
            result.setAlpha(alpha);
            result.setBlurRad(blurRad);
            result.setSchemeClr(schemeClr);
            result.setPrstClr(prstClr);
        }
        return result;
    }
}
