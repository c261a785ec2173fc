// Stand-in for GeckoLib's Animation: only the members this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

/** A named animation from an animation file: its length in ticks and what it does to each bone. */
public record Animation(String name, double length, boolean loop, BoneAnimation[] boneAnimations) {
}
