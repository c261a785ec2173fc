// Stand-in for GeckoLib's Animation: only the members this mod calls.
package software.bernie.geckolib.animation;

public class Animation {
}
