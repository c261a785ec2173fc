// Stand-in for GeckoLib's Keyframe: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

public class Keyframe<T> {
}
