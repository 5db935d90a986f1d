// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IEffectFormat {
    void setGlowEffect(IGlow value);
    void setInnerShadowEffect(IInnerShadow value);
    void setOuterShadowEffect(IOuterShadow value);
    void setReflectionEffect(IReflection value);
    void disableInnerShadowEffect();
    void disableOuterShadowEffect();
    void disableReflectionEffect();
}
