// Stand-in for GeckoLib's AnimationState: only the members this mod calls.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
}
