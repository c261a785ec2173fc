// Stand-in for GeckoLib's BoneSnapshot: only the members this mod calls.
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
}
