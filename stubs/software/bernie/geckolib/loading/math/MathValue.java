// Stand-in for GeckoLib's MathValue: only the members this mod calls.
package software.bernie.geckolib.loading.math;

public class MathValue {
}
