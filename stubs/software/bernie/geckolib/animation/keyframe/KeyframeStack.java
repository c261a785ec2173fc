// Stand-in for GeckoLib's KeyframeStack: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

public class KeyframeStack<T> {
}
