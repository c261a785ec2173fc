// Stand-in for GeckoLib's Keyframe: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.loading.math.MathValue;

/** One step of a bone's animation: its length in ticks and the values it goes between. */
public record Keyframe<T extends MathValue>(double length, T startValue, T endValue) {
}
