// Stand-in for GeckoLib's BoneAnimation: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.loading.math.MathValue;

/** The keyframes an animation gives one bone. */
public record BoneAnimation(String boneName, KeyframeStack<Keyframe<MathValue>> rotationKeyFrames,
        KeyframeStack<Keyframe<MathValue>> positionKeyFrames, KeyframeStack<Keyframe<MathValue>> scaleKeyFrames) {
}
