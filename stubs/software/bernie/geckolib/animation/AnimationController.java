// Stand-in for GeckoLib's AnimationController: only the members this mod calls.
package software.bernie.geckolib.animation;

public class AnimationController {
}
