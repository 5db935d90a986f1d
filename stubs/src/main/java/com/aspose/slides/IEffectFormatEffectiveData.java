// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IEffectFormatEffectiveData {
    IGlowEffectiveData getGlowEffect();
    IInnerShadowEffectiveData getInnerShadowEffect();
    IOuterShadowEffectiveData getOuterShadowEffect();
    IReflectionEffectiveData getReflectionEffect();
}
