/*
 * Defines optional per-device hooks for tick bracketing, bus updates, redstone inputs and
 * save/load. Every default does nothing or returns false, so an implementation overrides only what
 * it supports.
 */
package ace.flight.neoforge.arrester.compat;

import ace.flight.neoforge.arrester.physics.api.BodyId;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface DeviceSupport {
    /**
     * Shared do-nothing instance for devices without an integration; it overrides nothing, so
     * every call on it is inert.
     */
    DeviceSupport NONE = new DeviceSupport() {};

    default void beginTick() {}

    default void updateBus(BodyId bus) {}

    default void changed() {}

    default void endTick() {}

    default void close() {}

    default void unregisterBus() {}

    default void resetInputs() {}

    default boolean nativeRedstone() {
        return false;
    }

    default void refreshRedstone() {}
    default boolean toggleInput() { return false; }
    default boolean releaseInput() { return false; }
    default void save(CompoundTag tag, HolderLookup.Provider registries) {}

    default void load(CompoundTag tag, HolderLookup.Provider registries) {}
}
