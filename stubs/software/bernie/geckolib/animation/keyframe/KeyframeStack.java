// Stand-in for GeckoLib's KeyframeStack: only the members this mod calls.
package software.bernie.geckolib.animation.keyframe;

import java.util.List;

/** The keyframes of one property of a bone, per axis. */
public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {
}
