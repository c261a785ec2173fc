/*
 * Keeps one server-wide boolean, full, as saved data in the overworld's data storage. It defaults
 * to true, and it is written only when it actually changes.
 */
package ace.flight.block;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class EngineCollisionRules extends SavedData {

    private static final String DATA_ID = "create_flight_control_engine_collision";
    /**
     * The data-fix type is null, and a fresh instance keeps full at true.
     */
    private static final Factory<EngineCollisionRules> FACTORY =
            new Factory<>(EngineCollisionRules::new, EngineCollisionRules::load, null);

    private boolean full = true;

    private static EngineCollisionRules load(CompoundTag tag, HolderLookup.Provider registries) {
        EngineCollisionRules data = new EngineCollisionRules();
        // A tag without the key keeps the default of true.
        if (tag.contains("full")) {
            data.full = tag.getBoolean("full");
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("full", full);
        return tag;
    }

    private static EngineCollisionRules get(MinecraftServer server) {
        // Always stored in the overworld, so the whole server shares one value regardless of the
        // level asking.
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, DATA_ID);
    }

    public static boolean isFull(Level level) {
        // A level without a server reports true, the default.
        return level.getServer() == null || isFull(level.getServer());
    }

    public static boolean isFull(MinecraftServer server) {
        return get(server).full;
    }

    public static void setFull(MinecraftServer server, boolean full) {
        EngineCollisionRules data = get(server);
        // Marks the data dirty only on a real change, so setting the same value again triggers no
        // save.
        if (data.full != full) {
            data.full = full;
            data.setDirty();
        }
    }
}
