/*
 * Rebuilds a PowerPoint paragraph from aligned translatable content. The constructor empties the
 * paragraph, then align is called for each text holder in order, and complete finishes the
 * paragraph. Most typed placeables only record formatting state in the font, effects, underline,
 * links and symbols helpers. Plain text, breaks, symbols and fields produce the actual portions.
 * formatPortion applies the state collected so far to a portion, and plain text is handed to
 * PresentationLanguageHelper together with this aligner. The hyperlink value helper is not created
 * here and must be supplied through setHyperlinkValueHelper before any portion is formatted or a
 * link opening tag arrives.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Hyperlink;
import com.aspose.slides.IEffectFormat;
import com.aspose.slides.IFieldType;
import com.aspose.slides.IParagraph;
import com.aspose.slides.IParagraphFormat;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionCollection;
import com.aspose.slides.IPortionFormat;
import com.aspose.slides.Portion;
import com.aspose.words.ControlChar;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.PresentationEscapementPlaceable;
import org.brarimex.filters3.msoffice.common.SymbolPlaceable;
import org.brarimex.filters3.msoffice.powerpoint.placeables.CharacterSpacingPlaceable;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * PowerPoint portion aligner, extends
 * AbstractPresentationObjectAligner. Contains helper objects to format pasted PowerPoint
 * objects.
 * 
 */
public class PortionAligner extends AbstractPresentationObjectAligner
{
    private IParagraph                    _paragraph;
    /**
     * The portion being built for the next field. handlePowerPointFiledPlaceable adds it to the
     * paragraph and then replaces it with a fresh one.
     */
    private IPortion                      _portion = new Portion();
    private Locale                        _sourceLocale;
    private Locale                        _targetLocale;
    /**
     * Starts as the target locale's RTL flag, or false when there is no target locale. setBidi can
     * change it later.
     */
    private boolean                       _bidi;
    private PortionFontFormattingHelper   _fontFormattingHelper;
    private PortionTextEffectsHelper      _textEffectsHelper;
    private PortionUnderlineHelper        _underlineHelper;
    private PortionLinksHelper            _linksHelper;
    private PortionSymbolsHelper          _symbolsHelper;
    /**
     * Not created by the constructor. It must be set through setHyperlinkValueHelper before
     * formatPortion runs or a link opening tag is aligned.
     */
    private HyperlinkValueHelper          _hyperlinkValueHelper;

    /**
     * When true, formatPortion skips applying the collected character spacing.
     */
    private boolean                       _normalizeCharacterSpacing;
    /**
     * The aligner's own methods only get and set the two font mapping flags. The aligner itself is
     * passed to applyFontFormat.
     */
    private boolean                       _isDefaultFontMappingApplied;
    private boolean                       _isCustomFontMappingApplied;

    /**
     * Creates portion aligner for working with PowerPoint paragraph object.
     * 
     * @param  paragraph
     *            Paragraph object to align.
     * @param  sourceLocale
     *            Source locale held by paragraph.
     * @param  targetLocale
     *            Target locale held by paragraph.
     * @param  powerpointConfiguration
     *            PowerPoint specific configurations
     */
    PortionAligner( IParagraph paragraph, Locale sourceLocale, Locale targetLocale, Configuration powerpointConfiguration )
    {
        _paragraph = paragraph;

        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;

        _textEffectsHelper = new PortionTextEffectsHelper();
        _underlineHelper = new PortionUnderlineHelper();
        _linksHelper = new PortionLinksHelper( paragraph.getPresentation(), powerpointConfiguration );
        _symbolsHelper = new PortionSymbolsHelper();

        // Example: an RTL target gives true, and a null target gives false without calling isRTL.
        _bidi = targetLocale == null ? false : targetLocale.isRTL();

        _fontFormattingHelper = new PortionFontFormattingHelper( sourceLocale, targetLocale );
        // Runs before clearPortions, so the helper receives the paragraph while it still holds its
        // existing portions.
        _fontFormattingHelper.createDefaultFontFormatInfo( paragraph );

        // In the older file-aligning mode, normalization is off regardless of configuration.
        // Otherwise the powerpoint.normalizeCharacterSpacing key decides, and it defaults to true
        // when the key is absent.
        if ( FiltersVersion.isVersionUnderTwentyFourFileAligning() )
        {
            _normalizeCharacterSpacing = false;
        }
        else
        {
            _normalizeCharacterSpacing = powerpointConfiguration.getBoolean( "powerpoint.normalizeCharacterSpacing",
                                                                             true );
        }

        // Empties the paragraph so that align appends every portion from scratch. A paragraph
        // whose portion collection is null is left as it is.
        clearPortions( paragraph );
    }

    /**
     * Add placeable as hyperlink
     * 
     * @param portionText
     * @param targetUrl
     */
    public void addHyperlinkPortion( String portionText, String targetUrl )
    {
        // The portion is added with only a click hyperlink on it. None of the helper-collected
        // formatting is applied, and the current portion is not touched.
        IPortion portion = new Portion( portionText );
        portion.getPortionFormat().setHyperlinkClick( new Hyperlink( targetUrl ) );

        getParagraph().getPortions().add( portion );
    }

    /**
     * Aligns PowerPoint object with translatable content.
     * 
     * @param  textHolder
     *            Placeable to align.
     */
    public void align( TextHolder textHolder )
    {
        PortionLinksHelper linksHelper = getLinksHelper();
        // Typed placeables are dispatched by concrete class, and the first matching branch wins. A
        // typed placeable of any class not listed here is ignored.
        if ( textHolder instanceof TypedPlaceable )
        {
            PortionFontFormattingHelper fontFormattingHelper = getFontFormattingHelper();

            PortionTextEffectsHelper textEffectsHelper = getTextEffectsHelper();
            PortionUnderlineHelper underlineHandler = getUnderlineHelper();
            PortionSymbolsHelper symbolsHelper = getSymbolsHelper();

            if ( textHolder instanceof StylePlaceable )
            {
                fontFormattingHelper.collectStylePlaceableInfo( (StylePlaceable) textHolder );
            }
            else if ( textHolder instanceof BreakPlaceable )
            {
                // The break's text goes through handleText, where a line break or line feed
                // character gets a portion of its own.
                handleText( getBreakPlaceableText( (BreakPlaceable) textHolder ) );
            }
            else if ( textHolder instanceof FontFormatPlaceable )
            {
                fontFormattingHelper.collectFontFormatPlaceableInfo( (FontFormatPlaceable) textHolder );
            }
            else if ( textHolder instanceof PresentationEscapementPlaceable )
            {
                fontFormattingHelper.collectEscapementPlaceableInfo( (PresentationEscapementPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointOuterShadowPlaceable )
            {
                textEffectsHelper.collectOuterShadowPlaceableInfo( (PowerPointOuterShadowPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointInnerShadowPlaceable )
            {
                textEffectsHelper.collectInnerShadowPlaceableInfo( (PowerPointInnerShadowPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointReflectionPlaceable )
            {
                textEffectsHelper.collectReflectionPlaceableInfo( (PowerPointReflectionPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointGlowPlaceable )
            {
                textEffectsHelper.collectGlowPlaceableInfo( (PowerPointGlowPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointTextFillPlaceable )
            {
                textEffectsHelper.collectPowerPointTextFillPlaceableInfo( (PowerPointTextFillPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointUnderlinePlaceable )
            {
                underlineHandler.collectUnderlinePlaceableInfo( (PowerPointUnderlinePlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointLinkPlaceable )
            {
                PowerPointLinkPlaceable linkPlaceable = (PowerPointLinkPlaceable) textHolder;

                linksHelper.collectLinkPlaceableInfo( linkPlaceable );

                // A standalone link writes its display text right away. An opening tag starts a
                // new hyperlink value list for the link's action type. Any other tag only records
                // the link info.
                if ( linkPlaceable.isStandalone() )
                {
                    handleText( linkPlaceable.getLinkInfo().getDisplayText() );
                }
                else if ( linkPlaceable.isOpeningTag() )
                {
                    getHyperlinkValueHelper().createHyperlinkValueList( linkPlaceable.getLinkInfo().getActionType() );
                }
            }
            else if ( textHolder instanceof PowerPointLinkValuePlaceable )
            {
                // Only sets a flag on the links helper. Later plain text that saveLinkValue
                // accepts is not written to the paragraph.
                linksHelper.setIncommingLinkValue( true );
            }
            else if ( textHolder instanceof SymbolPlaceable )
            {
                symbolsHelper.collectSymbolPlaceableInfo( (SymbolPlaceable) textHolder );
                // The symbol string is read after the info is collected, so it reflects this
                // placeable.
                handleText( symbolsHelper.getSymbolString() );
            }
            else if ( textHolder instanceof PowerPointFieldPlaceable )
            {
                handlePowerPointFiledPlaceable( (PowerPointFieldPlaceable) textHolder );
            }
            else if ( textHolder instanceof PowerPointOutlinePlaceable )
            {
                textEffectsHelper.collectOutlineEffect( (PowerPointOutlinePlaceable ) textHolder );
            }
            else if ( textHolder instanceof CharacterSpacingPlaceable )
            {
                fontFormattingHelper.collectCharacterSpacingPlaceableInfo( (CharacterSpacingPlaceable) textHolder );
            }
        }
        else
        {
            // Plain text is written only when the links helper does not keep it as a link value.
            String text = textHolder.getText();
            if ( !linksHelper.saveLinkValue( text ) )
            {
                handleText( text );
            }
        }
    }

    public void complete()
    {
        Locale targetLocale = getTargetLocale();
        // For a right-to-left target, the paragraph gets a fixed alignment code and its
        // right-to-left flag is set. For any other target, or when there is no target, the
        // paragraph format is left as it was.
        if ( targetLocale != null && targetLocale.isRTL() )
        {
            IParagraph paragraph = getParagraph();
            IParagraphFormat paragraphFormat = paragraph.getParagraphFormat();
            paragraphFormat.setAlignment( 2 );
            paragraphFormat.setRightToLeft( (byte) 1 );
        }
    }

    /**
     * Removed portions from specified paragraph obj
     * 
     * @param paragraph
     */
    private void clearPortions( IParagraph paragraph )
    {
        IPortionCollection portions = paragraph.getPortions();
        if ( portions != null )
        {
            portions.clear();
        }
    }

    private void formatBreakPortion( IPortion portion )
    {
        FontFormatInfo fontFormatInfo = getFontFormattingHelper().getFontFormatInfo();

        // A break portion takes only the collected font size, and only when that size is positive.
        // Example: a collected size of 0, or no font format info at all, leaves the portion's font
        // height unchanged.
        if ( fontFormatInfo != null )
        {
            float fontSize = (float) fontFormatInfo.getFontSize();

            if ( fontSize > 0 )
            {
                portion.getPortionFormat().setFontHeight( fontSize );
            }
        }
    }

    private PortionFontFormattingHelper getFontFormattingHelper()
    {
        return _fontFormattingHelper;
    }

    private HyperlinkValueHelper getHyperlinkValueHelper()
    {
        return _hyperlinkValueHelper;
    }

    private PortionLinksHelper getLinksHelper()
    {
        return _linksHelper;
    }

    private Locale getSourceLocale()
    {
        return _sourceLocale;
    }

    private PortionSymbolsHelper getSymbolsHelper()
    {
        return _symbolsHelper;
    }

    private Locale getTargetLocale()
    {
        return _targetLocale;
    }

    private PortionTextEffectsHelper getTextEffectsHelper()
    {
        return _textEffectsHelper;
    }

    public PortionUnderlineHelper getUnderlineHelper()
    {
        return _underlineHelper;
    }

    private boolean getNormalizeCharacterSpacing()
    {
        return _normalizeCharacterSpacing;
    }

    private void handlePowerPointFiledPlaceable( PowerPointFieldPlaceable fieldPlaceable )
    {
        IPortion portion = getPortion();

        IFieldType fieldType = fieldPlaceable.getFieldType();
        // Only a field whose internal type string is ecLinkedField gets its stored content as
        // portion text. Other field types get no text here before the field is added.
        if ( fieldType.getInternalString().equals( "ecLinkedField" ) )
        {
            portion.setText( fieldPlaceable.getFieldContent() );
        }
        portion.addField( fieldType );

        Locale targetLocale = getTargetLocale();

        // The language falls back to the source locale when there is no target locale.
        Locale locale = targetLocale != null ? targetLocale : getSourceLocale();

        portion.getPortionFormat().setLanguageId( locale.getCode() );

        getParagraph().getPortions().add( portion );

        // Formatting is applied after the portion is already in the paragraph. The reset that
        // follows gives the next field a new portion instead of reusing this one.
        formatPortion( portion );

        resetPortion();
    }

    /**
     * Write naked (without any formatting) text
     * 
     * @param text
     */
    private void handleText( String text )
    {
        // Line break and line feed characters become standalone portions that get only the break
        // font size, not the rest of the collected formatting. Every other string goes to
        // PresentationLanguageHelper with this aligner and both locales.
        if ( text.equals( ControlChar.LINE_BREAK ) || text.equals( ControlChar.LINE_FEED ) )
        {
            IPortion portion = new Portion( text );
            formatBreakPortion( portion );
            getParagraph().getPortions().add( portion );
        }
        else
        {
            PresentationLanguageHelper.writeText( this, text, getSourceLocale(), getTargetLocale() );
        }
    }

    /**
     * This methods applies all formatting information, collected during
     * alignment procedure, to PowerPoint IPortion object.
     * 
     * @param portion
     *            power point portion,
     */
    void formatPortion( IPortion portion )
    {
        PortionFontFormattingHelper fontFormattingHelper = getFontFormattingHelper();

        PortionTextEffectsHelper textEffectsHandler = getTextEffectsHelper();
        PortionUnderlineHelper underlineHelper = getUnderlineHelper();

        PortionLinksHelper linksHandler = getLinksHelper();
        PortionSymbolsHelper symbolsHelper = getSymbolsHelper();

        IPortionFormat portionFormat = portion.getPortionFormat();

        // Each helper writes the state that align has collected so far onto this portion's format.
        // As a result, a portion reflects every placeable seen before its text.
        underlineHelper.applyUnderline( portionFormat );

        fontFormattingHelper.applyFontStyles( portionFormat );
        fontFormattingHelper.applyFontFormat( portionFormat, this );

        // Example: in the newer mode with default configuration, normalization is true, so the
        // collected spacing is not applied here.
        if ( !getNormalizeCharacterSpacing() )
        {
            fontFormattingHelper.applyCharacterSpacing( portionFormat );
        }

        IEffectFormat effectFormat = portionFormat.getEffectFormat();

        textEffectsHandler.applyInnerShadowEffect( effectFormat );
        textEffectsHandler.applyOuterShadowEffect( effectFormat );
        textEffectsHandler.applyReflectionEffect( effectFormat );
        textEffectsHandler.applyGlowEffect( effectFormat );

        textEffectsHandler.applyOutlineEffect( portionFormat );
        textEffectsHandler.applyTextFillEffect( portionFormat );

        linksHandler.applyHyperlink( portionFormat );

        symbolsHelper.applySymbolFormat( portionFormat );

        // Last, the portion is handed to the hyperlink value helper, which must have been set
        // beforehand.
        getHyperlinkValueHelper().savePortion( portion );
    }

    /**
     * Returns paragraph object held by this aligner.
     * 
     * @return paragraph object held by this aligner.
     */
    IParagraph getParagraph()
    {
        return _paragraph;
    }

    /**
     * Obtains current portion, creating it if missing.
     * 
     * @return current portion.
     */
    IPortion getPortion()
    {
        // The field starts non-null and resetPortion always assigns a new Portion, so the lazy
        // creation only covers a null that was never assigned by this class.
        if ( _portion == null )
        {
            _portion = new Portion();
        }

        return _portion;
    }

    boolean isBidi()
    {
        return _bidi;
    }

    /**
     * Resets current portion.
     */
    void resetPortion()
    {
        // Replaces the current portion rather than clearing it, so a portion already added to the
        // paragraph keeps its text and field.
        _portion = new Portion();
    }

    /**
     * Sets bidi flag.
     * 
     * @param bidi
     */
    void setBidi( boolean bidi )
    {
        _bidi = bidi;
    }

    void setHyperlinkValueHelper( HyperlinkValueHelper hyperlinkValueHelper )
    {
        _hyperlinkValueHelper = hyperlinkValueHelper;
    }

    /**
     * Set normalize the character spacing and scale considering differences in
     * the length of the text between the source and target language.
     * 
     * @param normalizeCharacterSpacing
     */
    void setNormalizeCharacterSpacing( boolean normalizeCharacterSpacing )
    {
        // Overrides the value the constructor chose from the file-aligning version and the
        // configuration.
        _normalizeCharacterSpacing = normalizeCharacterSpacing;
    }

    /**
     * Set given text to given portion
     */
    void writePortionText( IPortion portion, String text )
    {
        portion.setText( text );
    }

    public boolean isDefaultFontMappingApplied()
    {
        return _isDefaultFontMappingApplied;
    }

    public boolean isCustomFontMappingApplied()
    {
        return _isCustomFontMappingApplied;
    }

    public void setDefaultFontMappingApplication( boolean isDefaultFontMappingApplied )
    {
        _isDefaultFontMappingApplied = isDefaultFontMappingApplied;
    }

    public void setCustomFontMappingApplication( boolean isCustomFontMappingApplied )
    {
        _isCustomFontMappingApplied = isCustomFontMappingApplied;
    }
}
