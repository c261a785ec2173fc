// Stand-in for Catnip's LerpedFloat: only the members this mod calls.
package net.createmod.catnip.animation;

/** A value eased toward a target; here it holds the value it was last started with. */
public class LerpedFloat {
    private float previousValue;
    private float value;

    public LerpedFloat startWithValue(double value) {
        this.previousValue = (float) value;
        this.value = (float) value;
        return this;
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }
}
