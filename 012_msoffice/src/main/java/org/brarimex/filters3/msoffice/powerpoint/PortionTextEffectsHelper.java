/*
 * Tracks the text effects of consecutive text portions: outer and inner shadow, reflection, glow,
 * outline and text fill. On one side, each create*Placeable method compares a portion's effective
 * formatting with what it has already opened. It tells the
 * PowerPointTranslatableContentBuilderHelper to open or close an effect placeable only when the
 * effect appears, disappears or, for glow, outline and text fill, changes. On the other side,
 * collect* methods store the effect carried by a placeable, and apply* methods copy it onto each
 * later portion's format. reset() returns all of this shared state to its initial values.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.EffectFactory;
import com.aspose.slides.IEffectFormat;
import com.aspose.slides.IEffectFormatEffectiveData;
import com.aspose.slides.IFillFormat;
import com.aspose.slides.IFillFormatEffectiveData;
import com.aspose.slides.IGlow;
import com.aspose.slides.IGlowEffectiveData;
import com.aspose.slides.IGradientFormat;
import com.aspose.slides.IInnerShadow;
import com.aspose.slides.IInnerShadowEffectiveData;
import com.aspose.slides.ILineFillFormat;
import com.aspose.slides.ILineFormat;
import com.aspose.slides.IOuterShadow;
import com.aspose.slides.IOuterShadowEffectiveData;
import com.aspose.slides.IPatternFormat;
import com.aspose.slides.IPortionFormat;
import com.aspose.slides.IPortionFormatEffectiveData;
import com.aspose.slides.IReflection;
import com.aspose.slides.IReflectionEffectiveData;

import java.awt.Color;

/**
 * One instance holds a started flag per effect for the create side and a current value per effect
 * for the collect and apply side. The glow, outline and text fill create methods also read the
 * current value to detect a change, so both sides use the same fields.
 */
public class PortionTextEffectsHelper
{
    /**
     * True from the moment an outer shadow placeable has been opened until it is closed. Only
     * createOuterShadowPlaceable reads it, and reset() clears it.
     */
    private boolean _outerShadowStarted;

    private boolean _innerShadowStarted;

    private boolean _reflectionStarted;

    /**
     * The Aspose shadow built by collectOuterShadowPlaceableInfo; null makes
     * applyOuterShadowEffect disable the outer shadow.
     */
    private IOuterShadow _currentOuterShadow;

    private IInnerShadow _currentInnerShadow;

    private IReflection _currentReflection;

    /**
     * Unlike the shadow flags, this flag and _currentOutlineInfo are set and cleared together in
     * createOutlinePlaceable, so while the flag is true the info is non-null there, which the
     * equals call in that method depends on.
     */
    private boolean _outlineStarted;

    private AbstractPortionOutlineInfo _currentOutlineInfo;

    private boolean _glowEffectStarted;

    private GlowEffectInfo _currentGlowEffectInfo;

    /**
     * Paired with _currentTextFillInfo in the same way as the outline flag:
     * createTextFillPlaceable sets both together, so its later equals call finds a non-null value.
     */
    private boolean _isTextFillEffectStarted;

    private TextFillInfo _currentTextFillInfo;

    /**
     * Starts with every flag false and every current value null, the same state that reset()
     * produces.
     */
    PortionTextEffectsHelper()
    {
        setInnerShadowStarted(false);
        setOuterShadowStarted(false);
        setReflectionStarted(false);
        setOutlineStarted(false);
        setGlowEffectStarted(false);

        setTextFillEffectStarted(false);

        setCurrentOuterShadow(null);
        setCurrentInnerShadow(null);
        setCurrentReflection(null);
        setCurrentOutlineInfo(null);
        setCurrentGlowEffectInfo(null);

        setCurrentTextFillInfo(null);
    }

    /**
     * @param outLineFilltype
     * @param portionFormatEffectiveData
     */
    private AbstractPortionOutlineInfo
            createPortionOutlineInfo(byte outLineFilltype, IPortionFormatEffectiveData portionFormatEffectiveData)
    {
        // 1 = solid fill, 3 = pattern fill, anything else is treated as gradient
        if (outLineFilltype == 1)
        {
            // Example: fill type 1 gives SolidOutlineInfo, 3 gives PatternOutlineInfo, and 2 or
            // any other non-zero type passed in by createOutlinePlaceable gives
            // GradientOutlineInfo. applyOutlineEffect later casts by the same fill type codes.
            return new SolidOutlineInfo(portionFormatEffectiveData);
        }
        else if (outLineFilltype == 3)
        {
            return new PatternOutlineInfo(portionFormatEffectiveData);
        }
        else
        {
            return new GradientOutlineInfo(portionFormatEffectiveData);
        }
    }

    /**
     * @return the currentGlowEffectInfo
     */
    private GlowEffectInfo getCurrentGlowEffectInfo()
    {
        return _currentGlowEffectInfo;
    }

    /**
     * @return the currentInnerShadow
     */
    private IInnerShadow getCurrentInnerShadow()
    {
        return _currentInnerShadow;
    }

    /**
     * @return the currentOuterShadow
     */
    private IOuterShadow getCurrentOuterShadow()
    {
        return _currentOuterShadow;
    }

    /**
     * @return the currentOutlineInfo
     */
    private AbstractPortionOutlineInfo getCurrentOutlineInfo()
    {
        return _currentOutlineInfo;
    }

    /**
     * @return the currentReflection
     */
    private IReflection getCurrentReflection()
    {
        return _currentReflection;
    }

    /**
     * @return the currentTextFillInfo
     */
    private TextFillInfo getCurrentTextFillInfo()
    {
        return _currentTextFillInfo;
    }

    /**
     * @return the glowEffectStarted
     */
    private boolean isGlowEffectStarted()
    {
        return _glowEffectStarted;
    }

    /**
     * @return the innerShadowStarted
     */
    private boolean isInnerShadowStarted()
    {
        return _innerShadowStarted;
    }

    /**
     * @return the outerShadowStarted
     */
    private boolean isOuterShadowStarted()
    {
        return _outerShadowStarted;
    }

    /**
     * @return the outlineStarted
     */
    private boolean isOutlineStarted()
    {
        return _outlineStarted;
    }

    /**
     * @return the reflectionStarted
     */
    private boolean isReflectionStarted()
    {
        return _reflectionStarted;
    }

    /**
     * @param fillFormat
     */
    private boolean isTextFillApplied(IFillFormatEffectiveData fillFormat)
    {
        // Only the gradient, pattern and no-fill types count as a text fill. Solid fill (1) and
        // any other code return false, so a plainly solid-coloured portion opens no text fill
        // placeable.
        byte fillType = fillFormat.getFillType();

        // gradient (2), pattern (3) or no fill (0)
        return fillType == 2 || fillType == 3 || fillType == 0;
    }

    /**
     * @return the isTextFillEffectStarted
     */
    private boolean isTextFillEffectStarted()
    {
        return _isTextFillEffectStarted;
    }

    /**
     * @param currentOutlineType
     */
    private boolean isTextOutlined(byte currentOutlineType)
    {
        // 0 means the outline has no fill
        return currentOutlineType != 0;
    }

    /**
     * @param currentGlowEffectInfo
     *        the currentGlowEffectInfo to set
     */
    private void setCurrentGlowEffectInfo(GlowEffectInfo currentGlowEffectInfo)
    {
        _currentGlowEffectInfo = currentGlowEffectInfo;
    }

    /**
     * @param currentInnerShadowPlaceable
     *        the currentInnerShadowPlaceable to set
     */
    private void setCurrentInnerShadow(IInnerShadow currentInnerShadowPlaceable)
    {
        _currentInnerShadow = currentInnerShadowPlaceable;
    }

    /**
     * @param currentOuterShadow
     *        the currentOuterShadow to set
     */
    private void setCurrentOuterShadow(IOuterShadow currentOuterShadow)
    {
        _currentOuterShadow = currentOuterShadow;
    }

    /**
     * @param currentOutlineInfo
     *        the currentOutlineInfo to set
     */
    private void setCurrentOutlineInfo(AbstractPortionOutlineInfo currentOutlineInfo)
    {
        _currentOutlineInfo = currentOutlineInfo;
    }

    /**
     * @param currentReflection
     *        the currentReflection to set
     */
    private void setCurrentReflection(IReflection currentReflection)
    {
        _currentReflection = currentReflection;
    }

    /**
     * @param currentTextFillInfo
     *        the currentTextFillInfo to set
     */
    private void setCurrentTextFillInfo(TextFillInfo currentTextFillInfo)
    {
        _currentTextFillInfo = currentTextFillInfo;
    }

    /**
     * @param glowEffectStarted
     *        the glowEffectStarted to set
     */
    private void setGlowEffectStarted(boolean glowEffectStarted)
    {
        _glowEffectStarted = glowEffectStarted;
    }

    /**
     * @param innerShadowStarted
     *        the innerShadowStarted to set
     */
    private void setInnerShadowStarted(boolean innerShadowStarted)
    {
        _innerShadowStarted = innerShadowStarted;
    }

    /**
     * @param outerShadowStarted
     *        the outerShadowStarted to set
     */
    private void setOuterShadowStarted(boolean outerShadowStarted)
    {
        _outerShadowStarted = outerShadowStarted;
    }

    /**
     * @param isOutlineStarted
     */
    private void setOutlineStarted(boolean isOutlineStarted)
    {
        _outlineStarted = isOutlineStarted;
    }

    /**
     * @param reflectionStarted
     *        the reflectionStarted to set
     */
    private void setReflectionStarted(boolean reflectionStarted)
    {
        _reflectionStarted = reflectionStarted;
    }

    /**
     * @param isTextFillEffectStarted
     *        the isTextFillEffectStarted to set
     */
    private void setTextFillEffectStarted(boolean isTextFillEffectStarted)
    {
        _isTextFillEffectStarted = isTextFillEffectStarted;
    }

    /**
     * @param currentEffectFormat
     */
    void applyGlowEffect(IEffectFormat currentEffectFormat)
    {
        // A new Aspose glow is built from the collected GlowEffectInfo on every call, so each
        // portion gets its own IGlow object. With no collected glow the format is left untouched,
        // whereas the shadow and reflection apply methods disable their effect.
        GlowEffectInfo glowEffect = getCurrentGlowEffectInfo();

        if (glowEffect != null)
        {
            EffectFactory factory = new EffectFactory();

            IGlow aaGlow = factory.createGlow();
            aaGlow.getColor().setColor(glowEffect.getColor());
            aaGlow.setRadius(glowEffect.getRadius());

            currentEffectFormat.setGlowEffect(aaGlow);
        }
    }

    /**
     * @param currentEffectFormat
     */
    void applyInnerShadowEffect(IEffectFormat currentEffectFormat)
    {
        // The IInnerShadow built in collectInnerShadowPlaceableInfo is handed to every portion
        // applied until another collect call or reset() replaces it; null disables the inner
        // shadow on the portion.
        IInnerShadow aaInnerShadow = getCurrentInnerShadow();

        if (aaInnerShadow != null)
        {
            currentEffectFormat.setInnerShadowEffect(aaInnerShadow);
        }
        else
        {
            currentEffectFormat.disableInnerShadowEffect();
        }
    }

    /**
     * @param currentEffectFormat
     */
    void applyOuterShadowEffect(IEffectFormat currentEffectFormat)
    {
        // Mirrors applyInnerShadowEffect for the outer shadow: a collected shadow is set,
        // otherwise the effect is switched off.
        IOuterShadow aaOuterShadow = getCurrentOuterShadow();

        if (aaOuterShadow != null)
        {
            currentEffectFormat.setOuterShadowEffect(aaOuterShadow);
        }
        else
        {
            currentEffectFormat.disableOuterShadowEffect();
        }
    }

    /**
     * @param currentPortionFormat
     */
    void applyOutlineEffect(IPortionFormat currentPortionFormat)
    {
        // Nothing changes when no outline was collected. Otherwise width, dash, line style, cap
        // and join are copied first, then the fill type selects which of the branches below writes
        // the fill details.
        AbstractPortionOutlineInfo outlineInfo = getCurrentOutlineInfo();

        if (outlineInfo != null)
        {
            ILineFormat lineFormat = currentPortionFormat.getLineFormat();

            lineFormat.setWidth(outlineInfo.getWidth());
            lineFormat.setDashStyle(outlineInfo.getLineDashStyle());
            lineFormat.setStyle(outlineInfo.getLineStyle());
            lineFormat.setCapStyle(outlineInfo.getCapStyle());
            lineFormat.setJoinStyle(outlineInfo.getJoinStyle());

            ILineFillFormat fillFormat = lineFormat.getFillFormat();
            fillFormat.setFillType(outlineInfo.getFillType());

            // 1 = solid fill, 3 = pattern fill, otherwise gradient
            if (outlineInfo.getFillType() == 1)
            {
                // The casts rely on getFillType() agreeing with the subclass chosen by
                // createPortionOutlineInfo; a solid type on a non-solid info would throw
                // ClassCastException.
                SolidOutlineInfo solidFill = (SolidOutlineInfo)outlineInfo;

                fillFormat.getSolidFillColor().setColor(solidFill.getSolidFillColor());
            }
            else if (outlineInfo.getFillType() == 3)
            {
                IPatternFormat patternFormat = fillFormat.getPatternFormat();

                PatternOutlineInfo patternOutline = (PatternOutlineInfo)outlineInfo;

                patternFormat.getBackColor().setColor(patternOutline.getBackColor());
                patternFormat.getForeColor().setColor(patternOutline.getForeColor());
                patternFormat.setPatternStyle(patternOutline.getPatternStyle());

            }
            else
            {
                // Any fill type other than 1 and 3 reaches this branch, matching
                // createPortionOutlineInfo, which returns a GradientOutlineInfo for those same
                // codes.
                IGradientFormat gradientFormat = fillFormat.getGradientFormat();
                GradientOutlineInfo gradientOutlineInfo = (GradientOutlineInfo)outlineInfo;

                byte gradientShape = gradientOutlineInfo.getGradientShape();

                // Example: shape 0 gets both direction and linear angle, shape 3 gets neither, and
                // any other shape gets only the direction.
                gradientFormat.setGradientShape(gradientShape);

                // direction is not set for shape 3, angle only for shape 0
                if (gradientShape != 3)
                {
                    gradientFormat.setGradientDirection(gradientOutlineInfo.getGradientDirection());
                }

                if (gradientShape == 0)
                {
                    gradientFormat.setLinearGradientAngle(gradientOutlineInfo.getLinearGradientAngle());
                }

                for (GradientStopInfo gradientStopinfo : gradientOutlineInfo.getGradientInfoStops())
                {
                    // Stops are added in list order to the format's stop collection, on top of any
                    // stops it already holds.
                    gradientFormat.getGradientStops().add(gradientStopinfo.getPosition(), gradientStopinfo.getColor());
                }
            }
        }
    }

    /**
     * @param currentEffectFormat
     */
    void applyReflectionEffect(IEffectFormat currentEffectFormat)
    {
        // Same pattern as the shadow apply methods: a collected reflection is set, otherwise the
        // reflection is disabled.
        IReflection aaReflection = getCurrentReflection();

        if (aaReflection != null)
        {
            currentEffectFormat.setReflectionEffect(aaReflection);
        }
        else
        {
            currentEffectFormat.disableReflectionEffect();
        }
    }

    /**
     * @param currentPortionFormat
     */
    void applyTextFillEffect(IPortionFormat currentPortionFormat)
    {

        // Does nothing when no text fill was collected. For fill type 0 only the fill type is
        // written, since neither branch below runs; 2 copies a gradient and 3 copies a pattern.
        TextFillInfo textFillEffect = getCurrentTextFillInfo();

        if (textFillEffect != null)
        {
            IFillFormat fillFormat = currentPortionFormat.getFillFormat();
            byte fillType = textFillEffect.getFillType();
            fillFormat.setFillType(fillType);

            // 2 = gradient fill, 3 = pattern fill
            if (fillType == 2)
            {
                GradientFormatInfo gradientFormatInfo = textFillEffect.getGradientFormat();
                IGradientFormat gradientFormat = fillFormat.getGradientFormat();

                gradientFormat.setGradientDirection(gradientFormatInfo.getGradientDirection());

                byte gradientShape = gradientFormatInfo.getGradientShape();
                gradientFormat.setGradientShape(gradientShape);

                if (gradientShape != 3)
                {
                    gradientFormat.setGradientDirection(gradientFormatInfo.getGradientDirection());
                }

                // Example: shape 0 additionally receives the angle from getLinearAngle(); for
                // every other shape no angle is written here.
                if (gradientShape == 0)
                {
                    gradientFormat.setLinearGradientAngle(gradientFormatInfo.getLinearAngle());
                }

                for (GradientStopInfo gradientStopinfo : gradientFormatInfo.getGradientInfoStops())
                {
                    gradientFormat.getGradientStops().add(gradientStopinfo.getPosition(), gradientStopinfo.getColor());
                }
            }
            else if (fillType == 3)
            {
                // Relies on getPatternFormat() returning a value whenever the collected fill type
                // is 3.
                PatternFormatInfo patternFormatInfo = textFillEffect.getPatternFormat();
                IPatternFormat patternFormat = fillFormat.getPatternFormat();

                patternFormat.setPatternStyle(patternFormatInfo.getPatternStyle());
                patternFormat.getBackColor().setColor(patternFormatInfo.getBackColor());
                patternFormat.getForeColor().setColor(patternFormatInfo.getForeColor());
            }
        }
    }

    /**
     * @param powerPointGlowPlaceable
     */
    void collectGlowPlaceableInfo(PowerPointGlowPlaceable powerPointGlowPlaceable)
    {
        // Stores only the glow description; the Aspose glow object is built later, in
        // applyGlowEffect, whereas the shadow and reflection collectors build theirs here. A null
        // glow info from the placeable clears the current glow.
        setCurrentGlowEffectInfo(powerPointGlowPlaceable.getGlowEffectInfo());
    }

    /**
     * @param shadowPlaceable
     */
    void collectInnerShadowPlaceableInfo(PowerPointInnerShadowPlaceable shadowPlaceable)
    {
        // A placeable without shadow info clears the stored shadow, so applyInnerShadowEffect
        // disables the inner shadow on later portions.
        PowerPointInnerShadowInfo shadowInfo = shadowPlaceable.getShadowInfo();

        if (shadowInfo != null)
        {
            EffectFactory factory = new EffectFactory();

            IInnerShadow innerShadow = factory.createInnerShadow();

            innerShadow.setBlurRadius(shadowInfo.getBlurRadius());
            innerShadow.setDirection(shadowInfo.getDirection());
            innerShadow.setDistance(shadowInfo.getDistance());

            // The int constructor of java.awt.Color throws IllegalArgumentException if red, green,
            // blue or alpha lies outside 0 to 255, so the info values must stay in that range.
            Color shadowColor = new Color(shadowInfo.getRed(), shadowInfo.getGreen(), shadowInfo.getBlue(),
                    shadowInfo.getAlpha());

            innerShadow.getShadowColor().setColor(shadowColor);
            
            setCurrentInnerShadow(innerShadow);
        }
        else
        {
            setCurrentInnerShadow(null);
        }
    }

    /**
     * @param shadowPlaceable
     */
    void collectOuterShadowPlaceableInfo(PowerPointOuterShadowPlaceable shadowPlaceable)
    {

        // Same flow as collectInnerShadowPlaceableInfo, plus the alignment, rotation, scale and
        // skew settings that the inner shadow collector does not copy.
        PowerPointOuterShadowInfo shadowInfo = shadowPlaceable.getShadowInfo();

        if (shadowInfo != null)
        {
            EffectFactory factory = new EffectFactory();

            IOuterShadow outerShadow = factory.createOuterShadow();

            outerShadow.setBlurRadius(shadowInfo.getBlurRadius());
            outerShadow.setDirection(shadowInfo.getDirection());
            outerShadow.setDistance(shadowInfo.getDistance());
            outerShadow.setRectangleAlign(shadowInfo.getRectangleAlign());
            outerShadow.setRotateShadowWithShape(shadowInfo.isRotateShadowWithShape());
            outerShadow.setScaleHorizontal(shadowInfo.getScaleHorizontal());
            outerShadow.setScaleVertical(shadowInfo.getScaleVertical());
            outerShadow.setSkewHorizontal(shadowInfo.getSkewHorizontal());
            outerShadow.setSkewVertical(shadowInfo.getSkewVertical());

            // As for the inner shadow, each RGBA component must be within 0 to 255 or the Color
            // constructor throws.
            Color shadowColor = new Color(shadowInfo.getRed(), shadowInfo.getGreen(), shadowInfo.getBlue(),
                    shadowInfo.getAlpha());

            outerShadow.getShadowColor().setColor(shadowColor);
            
            setCurrentOuterShadow(outerShadow);
        }
        else
        {
            setCurrentOuterShadow(null);
        }
    }

    /**
     * @param outlinePlaceable
     */
    void collectOutlineEffect(PowerPointOutlinePlaceable outlinePlaceable)
    {
        // Stores the placeable's outline info as it is; applyOutlineEffect reads it for each later
        // portion, and a null value makes that method change nothing.
        setCurrentOutlineInfo(outlinePlaceable.getOutlineInfo());
    }

    /**
     * @param textHolder
     */
    void collectPowerPointTextFillPlaceableInfo(PowerPointTextFillPlaceable textHolder)
    {
        // Stores the text fill info for applyTextFillEffect; a null value leaves later portions'
        // fill unchanged.
        setCurrentTextFillInfo(textHolder.getTextFillInfo());
    }

    /**
     * @param reflectionPlaceable
     */
    void collectReflectionPlaceableInfo(PowerPointReflectionPlaceable reflectionPlaceable)
    {
        // Copies every reflection setting onto a fresh Aspose reflection, so a setting added to
        // the info class must also be copied here and in createReflectionPlaceable to make the
        // round trip.
        PowerPointReflectionInfo reflectionInfo = reflectionPlaceable.getReflectionInfo();

        if (reflectionInfo != null)
        {
            EffectFactory factory = new EffectFactory();

            IReflection reflection = factory.createReflection();

            reflection.setBlurRadius(reflectionInfo.getBlurRadius());
            reflection.setDirection(reflectionInfo.getDirection());
            reflection.setDistance(reflectionInfo.getDistance());
            reflection.setFadeDirection(reflectionInfo.getFadeDirection());
            reflection.setRectangleAlign(reflectionInfo.getRectangleAlign());
            reflection.setRotateShadowWithShape(reflectionInfo.isRotateShadowWithShape());
            reflection.setScaleHorizontal(reflectionInfo.getScaleHorizontal());
            reflection.setScaleVertical(reflectionInfo.getScaleVertical());
            reflection.setSkewHorizontal(reflectionInfo.getSkewHorizontal());
            reflection.setSkewVertical(reflectionInfo.getSkewVertical());
            reflection.setStartPosAlpha(reflectionInfo.getStartPosAlpha());
            reflection.setEndPosAlpha(reflectionInfo.getEndPosAlpha());
            reflection.setStartReflectionOpacity(reflectionInfo.getStartReflectionOpacity());
            reflection.setEndReflectionOpacity(reflectionInfo.getEndReflectionOpacity());

            setCurrentReflection(reflection);
        }
        else
        {
            setCurrentReflection(null);
        }
    }

    /**
     * @param contentBuilderHelper
     * @param effectFormat
     */
    void createGlowPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
                                             IEffectFormatEffectiveData effectFormat)
    {
        // Three cases are handled. With no glow open, a present glow opens a placeable. With a
        // glow open, a missing glow closes it, and a different glow closes the old placeable and
        // opens a new one. An equal glow, or no glow while none is open, sends nothing, so a run
        // of portions sharing one glow shares one placeable.
        IGlowEffectiveData aaSlidesGlowEffect = effectFormat.getGlowEffect();

        boolean glowEffectStarted = isGlowEffectStarted();

        if (aaSlidesGlowEffect != null && !glowEffectStarted)
        {
            GlowEffectInfo glowEffectInfo = new GlowEffectInfo(aaSlidesGlowEffect);

            setCurrentGlowEffectInfo(glowEffectInfo);
            setGlowEffectStarted(true);

            contentBuilderHelper.handlePowerPointGlowPlaceable(glowEffectInfo, true);
        }
        else if (glowEffectStarted)
        {
            if (aaSlidesGlowEffect == null)
            {
                setCurrentGlowEffectInfo(null);
                setGlowEffectStarted(false);

                contentBuilderHelper.handlePowerPointGlowPlaceable(null, false);
            }
            else
            {
                GlowEffectInfo incomingGlowEffect = new GlowEffectInfo(aaSlidesGlowEffect);

                // Uses GlowEffectInfo.equals and relies on the current info being non-null, which
                // holds as long as only this method and reset() change the glow state while
                // placeables are being created.
                if (!getCurrentGlowEffectInfo().equals(incomingGlowEffect))
                {
                    // The close is sent before the open, so the builder receives the end of the
                    // old glow run before the start of the new one.
                    contentBuilderHelper.handlePowerPointGlowPlaceable(null, false);
                    contentBuilderHelper.handlePowerPointGlowPlaceable(incomingGlowEffect, true);

                    setCurrentGlowEffectInfo(incomingGlowEffect);
                }
            }

        }
    }

    /**
     * @param contentBuilderHelper
     * @param effectFormat
     */
    void createInnerShadowPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
                                                     IEffectFormatEffectiveData effectFormat)
    {
        // Only presence matters for the inner shadow. A placeable opens when a shadow appears and
        // closes when it disappears. A shadow that changes while one is open sends nothing, so the
        // values of the first shadowed portion stand for the whole run.
        IInnerShadowEffectiveData aaInnerShadow = effectFormat.getInnerShadowEffect();

        // Created on every call. When closing, it is sent unfilled, and when nothing changes it is
        // simply discarded.
        PowerPointInnerShadowInfo shadowInfo = new PowerPointInnerShadowInfo();

        if (aaInnerShadow == null && isInnerShadowStarted())
        {
            contentBuilderHelper.handlePowerPointInnerShadowPlaceable(shadowInfo, false);

            setInnerShadowStarted(false);
        }
        else if (aaInnerShadow != null && !isInnerShadowStarted())
        {
            shadowInfo.setBlurRadius(aaInnerShadow.getBlurRadius());
            shadowInfo.setDirection(aaInnerShadow.getDirection());
            shadowInfo.setDistance(aaInnerShadow.getDistance());

            // Without a shadow colour, the RGBA fields keep whatever values the new info object
            // starts with.
            Color color = aaInnerShadow.getShadowColor();
            if (color != null)
            {
                shadowInfo.setRed(color.getRed());
                shadowInfo.setGreen(color.getGreen());
                shadowInfo.setBlue(color.getBlue());
                shadowInfo.setAlpha(color.getAlpha());
            }

            contentBuilderHelper.handlePowerPointInnerShadowPlaceable(shadowInfo, true);

            setInnerShadowStarted(true);
        }
    }

    /**
     * @param contentBuilderHelper
     * @param effectFormatEffectiveData
     */
    void createOuterShadowPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
                                                     IEffectFormatEffectiveData effectFormatEffectiveData)
    {
        // Follows createInnerShadowPlaceable: open on appearance, close on disappearance, no
        // reaction to changed values while a shadow is open, and an unfilled info object passed
        // with the close.
        IOuterShadowEffectiveData aaOuterShadow = effectFormatEffectiveData.getOuterShadowEffect();

        PowerPointOuterShadowInfo shadowInfo = new PowerPointOuterShadowInfo();

        if (aaOuterShadow == null && isOuterShadowStarted())
        {
            contentBuilderHelper.handlePowerPointOuterShadowPlaceable(shadowInfo, false);

            setOuterShadowStarted(false);
        }
        else if (aaOuterShadow != null && !isOuterShadowStarted())
        {
            shadowInfo.setBlurRadius(aaOuterShadow.getBlurRadius());
            shadowInfo.setDirection(aaOuterShadow.getDirection());
            shadowInfo.setDistance(aaOuterShadow.getDistance());
            shadowInfo.setRectangleAlign(aaOuterShadow.getRectangleAlign());
            shadowInfo.setRotateShadowWithShape(aaOuterShadow.getRotateShadowWithShape());
            shadowInfo.setScaleHorizontal(aaOuterShadow.getScaleHorizontal());
            shadowInfo.setScaleVertical(aaOuterShadow.getScaleVertical());
            shadowInfo.setSkewHorizontal(aaOuterShadow.getSkewHorizontal());
            shadowInfo.setSkewVertical(aaOuterShadow.getSkewVertical());

            Color color = aaOuterShadow.getShadowColor();
            if (color != null)
            {
                shadowInfo.setRed(color.getRed());
                shadowInfo.setGreen(color.getGreen());
                shadowInfo.setBlue(color.getBlue());
                shadowInfo.setAlpha(color.getAlpha());
            }

            contentBuilderHelper.handlePowerPointOuterShadowPlaceable(shadowInfo, true);

            setOuterShadowStarted(true);
        }

    }

    /**
     * @param contentBuilderHelper
     * @param portionFormatEffectiveData
     */
    void createOutlinePlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
                                             IPortionFormatEffectiveData portionFormatEffectiveData)
    {

        // Same three cases as createGlowPlaceable, keyed on the line fill type: 0 means not
        // outlined, and any other type opens or keeps an outline placeable. Example: types 1, 1,
        // 3, 0 across four portions give an open, nothing, a close and reopen as a pattern outline
        // if the two infos are unequal, and a final close.
        boolean isOutlineStarted = isOutlineStarted();

        byte currentOutlineType = portionFormatEffectiveData.getLineFormat().getFillFormat().getFillType();

        boolean isOutlined = isTextOutlined(currentOutlineType);

        if (!isOutlineStarted && isOutlined)
        {
            AbstractPortionOutlineInfo outlineInfo = createPortionOutlineInfo(currentOutlineType,
                                                                                   portionFormatEffectiveData);

            contentBuilderHelper.handlePowerPointOutlinePlaceable(outlineInfo, true);

            setCurrentOutlineInfo(outlineInfo);
            setOutlineStarted(true);
        }
        else if (isOutlineStarted)
        {
            if (!isOutlined)
            {
                contentBuilderHelper.handlePowerPointOutlinePlaceable(null, false);

                setCurrentOutlineInfo(null);
                setOutlineStarted(false);
            }
            else
            {
                AbstractPortionOutlineInfo incomingOutlineInfo = createPortionOutlineInfo(currentOutlineType,
                                                                                               portionFormatEffectiveData);

                // Compares through the outline info classes' equals, so a portion with the same
                // fill type but, say, a different width starts a new placeable only if that equals
                // takes width into account.
                if (!getCurrentOutlineInfo().equals(incomingOutlineInfo))
                {
                    contentBuilderHelper.handlePowerPointOutlinePlaceable(null, false);
                    contentBuilderHelper.handlePowerPointOutlinePlaceable(incomingOutlineInfo, true);

                    setCurrentOutlineInfo(incomingOutlineInfo);
                }

            }

        }
    }

    /**
     * @param contentBuilderHelper
     * @param effectFormat
     */
    void createReflectionPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
                                                    IEffectFormatEffectiveData effectFormat)
    {
        // Behaves like the shadow methods: a placeable opens when a reflection appears and closes
        // when it disappears, and changed reflection values while one is open send nothing.
        IReflectionEffectiveData aaReflection = effectFormat.getReflectionEffect();

        PowerPointReflectionInfo reflectionInfo = new PowerPointReflectionInfo();

        if (aaReflection == null && isReflectionStarted())
        {
            contentBuilderHelper.handlePowerPointReflectionPlaceable(reflectionInfo, false);

            setReflectionStarted(false);
        }
        else if (aaReflection != null && !isReflectionStarted())
        {
            reflectionInfo.setBlurRadius(aaReflection.getBlurRadius());
            reflectionInfo.setDirection(aaReflection.getDirection());
            reflectionInfo.setDistance(aaReflection.getDistance());
            reflectionInfo.setFadeDirection(aaReflection.getFadeDirection());
            reflectionInfo.setRectangleAlign(aaReflection.getRectangleAlign());
            reflectionInfo.setRotateShadowWithShape(aaReflection.getRotateShadowWithShape());
            reflectionInfo.setScaleHorizontal(aaReflection.getScaleHorizontal());
            reflectionInfo.setScaleVertical(aaReflection.getScaleVertical());
            reflectionInfo.setSkewHorizontal(aaReflection.getSkewHorizontal());
            reflectionInfo.setSkewVertical(aaReflection.getSkewVertical());
            reflectionInfo.setStartPosAlpha(aaReflection.getStartPosAlpha());
            reflectionInfo.setEndPosAlpha(aaReflection.getEndPosAlpha());
            reflectionInfo.setStartReflectionOpacity(aaReflection.getStartReflectionOpacity());
            reflectionInfo.setEndReflectionOpacity(aaReflection.getEndReflectionOpacity());

            contentBuilderHelper.handlePowerPointReflectionPlaceable(reflectionInfo, true);

            setReflectionStarted(true);
        }
    }

    /**
     * @param contentBuilderHelper
     * @param portionFormatEffectiveData
     */
    void createTextFillPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
                                                  IPortionFormatEffectiveData portionFormatEffectiveData)
    {
        // Same open, close and change logic as the glow and outline methods, with
        // isTextFillApplied deciding presence. Example: a gradient portion followed by a solid one
        // opens a text fill placeable and then closes it, since a solid fill does not count as
        // applied.
        boolean isTextFillApllied = isTextFillApplied(portionFormatEffectiveData.getFillFormat());

        boolean isSolidFillEffectStarted = isTextFillEffectStarted();

        if (isTextFillApllied && !isSolidFillEffectStarted)
        {
            TextFillInfo textFillInfo = new TextFillInfo(portionFormatEffectiveData);

            contentBuilderHelper.handlePowerPointTextFillPlaceable(textFillInfo, true);

            setCurrentTextFillInfo(textFillInfo);

            setTextFillEffectStarted(true);
        }
        else if (isSolidFillEffectStarted)
        {
            if (!isTextFillApllied)
            {
                contentBuilderHelper.handlePowerPointTextFillPlaceable(null, false);

                setCurrentTextFillInfo(null);
                setTextFillEffectStarted(false);
            }
            else
            {
                TextFillInfo incomingTextFillInfo = new TextFillInfo(portionFormatEffectiveData);

                // Relies on TextFillInfo.equals to decide whether the next portion's gradient or
                // pattern differs; an equal fill keeps the open placeable.
                if (!getCurrentTextFillInfo().equals(incomingTextFillInfo))
                {
                    contentBuilderHelper.handlePowerPointTextFillPlaceable(null, false);
                    contentBuilderHelper.handlePowerPointTextFillPlaceable(incomingTextFillInfo, true);

                    setCurrentTextFillInfo(incomingTextFillInfo);
                }
            }
        }
    }

    /**
     * Returns every flag and current value to its starting state without sending anything to the
     * builder, so placeables still marked as started are forgotten rather than closed.
     */
    void reset()
    {
        setInnerShadowStarted(false);
        setOuterShadowStarted(false);
        setReflectionStarted(false);
        setOutlineStarted(false);
        setGlowEffectStarted(false);

        setTextFillEffectStarted(false);

        setCurrentOuterShadow(null);
        setCurrentInnerShadow(null);
        setCurrentReflection(null);
        setCurrentOutlineInfo(null);
        setCurrentGlowEffectInfo(null);

        setCurrentTextFillInfo(null);
    }
}
