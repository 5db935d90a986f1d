/*
 * Turns PowerPoint text portions, one at a time, into translatable content. It holds a content
 * builder helper plus one helper each for font formatting, links, text effects, underline and
 * symbols. writePortion reads the portion's effective format and asks the helpers for placeables
 * in a fixed order: underline, effects, outline, fill, font style and optional character spacing.
 * It then makes either a symbol placeable or font format and link placeables, and finally writes
 * the text or field through handleText. Helpers keep state from portion to portion, so reset is
 * needed before a new run of content. getTranslatableContent returns what the current builder
 * helper has collected.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IEffectFormatEffectiveData;
import com.aspose.slides.IField;
import com.aspose.slides.IFieldType;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.util.Arrays;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class PortionWriter
{

    private static final Log _logger = LogFactory.getLog(PortionWriter.class);

    /**
     * Read from "powerpoint.translateHyperlinkText", default true; when false, hyperlink text is
     * left out of the content.
     */
    private boolean _translateHyperlinkText;

    private PowerPointTranslatableContentBuilderHelper _contentBuilderHelper;
    private PortionFontFormattingHelper _fontFormattingHelper;
    private PortionLinksHelper _linksHelper;
    private PortionTextEffectsHelper _textEffectsHelper;
    private PortionUnderlineHelper _underlineHelper;
    private PortionSymbolsHelper _symbolsHelper;
    /**
     * Read from "powerpoint.normalizeCharacterSpacing", default true; a character spacing
     * placeable is made only when it is false.
     */
    private boolean _normalizeCharacterSpacing;

    PortionWriter(final Configuration p_configuration, final Locale p_sourceLocale)
    {
        _translateHyperlinkText = p_configuration.getBoolean("powerpoint.translateHyperlinkText", true);

        _contentBuilderHelper = new PowerPointTranslatableContentBuilderHelper();
        _fontFormattingHelper = new PortionFontFormattingHelper(p_sourceLocale);
        _linksHelper = new PortionLinksHelper(p_configuration);
        _textEffectsHelper = new PortionTextEffectsHelper();
        _underlineHelper = new PortionUnderlineHelper();
        _symbolsHelper = new PortionSymbolsHelper();
        _normalizeCharacterSpacing = p_configuration.getBoolean("powerpoint.normalizeCharacterSpacing", true);
    }

    private PowerPointTranslatableContentBuilderHelper getContentBuilderHelper()
    {
        return _contentBuilderHelper;
    }

    private PortionFontFormattingHelper getFontFormattingHelper()
    {
        return _fontFormattingHelper;
    }

    private PortionLinksHelper getLinksHelper()
    {
        return _linksHelper;
    }

    private PortionSymbolsHelper getSymbolsHelper()
    {
        return _symbolsHelper;
    }

    private PortionTextEffectsHelper getTextEffectsHelper()
    {
        return _textEffectsHelper;
    }

    private PortionUnderlineHelper getUnderlineHelper()
    {
        return _underlineHelper;
    }

    /**
     * Indicates whether the character spacing settings should be normalized.
     * @return true if normalization is wanted
     */
    private boolean getNormalizeCharacterSpacing()
    {
        return _normalizeCharacterSpacing;
    }

    /**
     * Returns true when the portion holds a field, which is then written as a field placeable
     * instead of its text. A field whose internal type string equals EC_LINKED_FIELD_TYPE keeps
     * the portion text as placeable content; other fields get null content.
     */
    private boolean handlePortionField(final IPortion p_portion)
    {
        final IField field = p_portion.getField();

        if (field != null)
        {
            final PowerPointTranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
            final IFieldType fieldType = field.getType();
            if (fieldType.getInternalString().equals(PowerPointConstants.EC_LINKED_FIELD_TYPE))
            {
                contentBuilderHelper.addPowerPointFieldPlaceable(field, p_portion.getText());
            }
            else
            {
                contentBuilderHelper.addPowerPointFieldPlaceable(field, null);
            }

            return true;
        }

        return false;
    }

    private void handleText(final PowerPointTranslatableContentBuilderHelper p_contentBuilderHelper, final IPortion p_portion)
    {
        // Write the text, or its field placeable, unless it is a hyperlink
        // whose translation is not required.

        final boolean containsHyperlink = p_portion.getPortionFormat().getEffective().getHyperlinkClick() != null;

        // If the current text has a hyperlink, but the translation of all
        // hyperlinks is not required, then simply write any outstanding
        // placeables and skip this portion.

        if (containsHyperlink && !isTranslateHyperlinkText())
        {
            // Outstanding placeables are still written, so formatting gathered before this portion
            // is kept. The portion's own text and field are dropped.
            p_contentBuilderHelper.writePlaceables();
        }
        else
        {

            /**
             * Look for a field and handle it if found. Otherwise, write the
             * text.
             */

            if (!handlePortionField(p_portion))
            {
                p_contentBuilderHelper.writeText(p_portion.getText(), true);
            }
        }
    }

    private boolean isTranslateHyperlinkText()
    {
        return _translateHyperlinkText;
    }

    private void setContentBuilderHelper(final PowerPointTranslatableContentBuilderHelper p_contentBuilderHelper)
    {
        _contentBuilderHelper = p_contentBuilderHelper;
    }

    private void setNormalizeCharacterSpacing(final boolean p_normalizeCharacterSpacing)
    {
        _normalizeCharacterSpacing = p_normalizeCharacterSpacing;
    }

    /**
     * Reads from whichever builder helper is in place at call time; after reset, that is the newly
     * created one.
     */
    TranslatableContentBuilder.TranslatableContent getTranslatableContent()
    {
        return getContentBuilderHelper().getTranslatableContent();
    }

    /**
     * Replaces the builder helper and clears the state of the effects, underline, links and font
     * formatting helpers, so an open underline or other carried state does not pass into the next
     * run.
     */
    void reset()
    {
        setContentBuilderHelper(new PowerPointTranslatableContentBuilderHelper());

        getTextEffectsHelper().reset();
        getUnderlineHelper().reset();
        getLinksHelper().reset();
        getFontFormattingHelper().reset();

    }

    /**
     * The underline placeable comes first, so an underline that this portion closes is closed
     * before this portion's other placeables are added.
     */
    void writePortion(final IPortion p_portion)
    {
        final PowerPointTranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
        final PortionFontFormattingHelper fontFormattingHelper = getFontFormattingHelper();
        final PortionLinksHelper linksHelper = getLinksHelper();
        final PortionTextEffectsHelper textEffectsHelper = getTextEffectsHelper();
        final PortionUnderlineHelper underlineHelper = getUnderlineHelper();
        final PortionSymbolsHelper symbolsHelper = getSymbolsHelper();

        // The cleaned text only decides whether the portion is empty. The helpers and handleText
        // still receive the portion with its own text.
        String portionText = XliffUtils.removeInvalidCharacters(p_portion.getText(), Arrays.asList((char) 11));

        // Empty text gets no placeables and only a log entry, but handleText still runs for it.
        if (StringUtils.isNotEmpty(portionText))
        {
            final IPortionFormatEffectiveData portionFormatEffectiveData = p_portion.getPortionFormat().getEffective();

            // Extract the underline type.

            underlineHelper.createUnderlinePlaceable(contentBuilderHelper, portionFormatEffectiveData);

            // Text effects.

            final IEffectFormatEffectiveData effectFormatEffectiveData = portionFormatEffectiveData.getEffectFormat();
            // The four effect placeables are requested in this order: inner shadow, outer shadow,
            // reflection, glow.
            textEffectsHelper.createInnerShadowPlaceable(contentBuilderHelper, effectFormatEffectiveData);
            textEffectsHelper.createOuterShadowPlaceable(contentBuilderHelper, effectFormatEffectiveData);
            textEffectsHelper.createReflectionPlaceable(contentBuilderHelper, effectFormatEffectiveData);
            textEffectsHelper.createGlowPlaceable(contentBuilderHelper, effectFormatEffectiveData);

            // Apply text outline and fill, if available.

            textEffectsHelper.createOutlinePlaceable(contentBuilderHelper, portionFormatEffectiveData);
            textEffectsHelper.createTextFillPlaceable(contentBuilderHelper, portionFormatEffectiveData);

            // Font style

            fontFormattingHelper.createFontStylePlaceable(contentBuilderHelper, portionFormatEffectiveData);

            // Character spacing is only kept when it is not normalized.
            if (!getNormalizeCharacterSpacing())
            {
                fontFormattingHelper.createCharacterSpacingPlaceable(contentBuilderHelper, portionFormatEffectiveData);
            }

            // Sub portion with a symbol is handled as a special case; its
            // text is not written.
            if (PortionSymbolsHelper.containsSymbols(p_portion))
            {
                // Symbol portions stop here. No font format or link placeable is made and
                // handleText is not reached, so neither hyperlink skipping nor field handling
                // applies to them.
                symbolsHelper.createSymbolPlaceable(contentBuilderHelper, p_portion);
                return;
            }
            else
            {
                fontFormattingHelper.createFontFormatPlaceable(contentBuilderHelper, portionFormatEffectiveData);
                // Links are handled as a special case.
                linksHelper.createLinkPlaceable(contentBuilderHelper, p_portion);
            }
        }
        else
        {
            PowerPointLoggerUtils.logEmptyPortionText(_logger);
        }

        // Reached for non-empty portions that are not symbols, and for portions whose cleaned text
        // is empty.
        handleText(contentBuilderHelper, p_portion);

    }
}
