// Stand-in for GeckoLib's BoneAnimation: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

public class BoneAnimation {
}
