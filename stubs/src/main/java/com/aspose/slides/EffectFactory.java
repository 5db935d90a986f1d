// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

/** Makes the effects that IEffectFormat sets on a portion. */
public class EffectFactory {
    public IGlow createGlow() {
        return new Effects.Effect("glow");
    }

    public IInnerShadow createInnerShadow() {
        return new Effects.Effect("innerShdw");
    }

    public IOuterShadow createOuterShadow() {
        return new Effects.Effect("outerShdw");
    }

    public IReflection createReflection() {
        return new Effects.Effect("reflection");
    }
}
