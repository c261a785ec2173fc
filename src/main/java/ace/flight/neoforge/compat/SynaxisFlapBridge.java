/*
 * Hooks a flap bearing implements so callers can toggle flap rotation, set its angle range in
 * degrees, bracket native writes, read native links and release control.
 */
package ace.flight.neoforge.compat;

import net.minecraft.nbt.CompoundTag;

/**
 * Flap control hooks exposed by Synaxis flap bearings.
 */
public interface SynaxisFlapBridge {
	boolean cfc$isFlapRotationEnabled();

	void cfc$setFlapRotationEnabled(boolean enabled);

	void cfc$setFlapRange(double lowerDegrees, double upperDegrees);

	void cfc$beginNativeWrite();

	void cfc$endNativeWrite(CompoundTag receiverData, boolean syncReceiver);

	void cfc$readNativeLink(CompoundTag receiverData, boolean syncReceiver);

	void cfc$releaseFlap();
}
