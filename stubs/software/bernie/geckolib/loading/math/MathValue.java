// Stand-in for GeckoLib's MathValue: only the members this mod calls.
package software.bernie.geckolib.loading.math;

import java.util.function.DoubleSupplier;

/** A value in an animation file: a number or an expression that gives one. */
@FunctionalInterface
public interface MathValue extends DoubleSupplier {
    double get();

    @Override
    default double getAsDouble() {
        return get();
    }
}
