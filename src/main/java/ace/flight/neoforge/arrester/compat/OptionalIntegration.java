/*
 * Static facade that picks one IntegrationBackend and forwards block, block-entity and body
 * queries to it. The field starts as the Sable backend. install swaps in a reflectively loaded
 * alternative when its mod is present, then registers whichever backend was chosen, so the
 * forwarding methods only see that choice after install has run. Classes are named as strings so
 * optional integrations are not linked when their mods are absent, and reflective failures surface
 * as IllegalStateException.
 */
package ace.flight.neoforge.arrester.compat;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

public final class OptionalIntegration {
    /**
     * Default backend, used until install replaces it.
     */
    private static IntegrationBackend backend = new SableIntegration();

    private OptionalIntegration() {}

    public static void install(IEventBus modBus) {
        if (ModList.get().isLoaded("synaxis")) {
            backend = load("ace.flight.neoforge.arrester.compat.synaxis.SynaxisIntegration", IntegrationBackend.class);
        }
        backend.register(modBus);
    }

    public static void setup() {
        backend.setup();
        if (ModList.get().isLoaded("sable_schematic_api")) {
            try {
                // The receiver is null because register is called as a static, no-argument method.
                Class.forName("ace.flight.neoforge.arrester.BlueprintCompat").getMethod("register").invoke(null);
            } catch (ReflectiveOperationException exception) {
                throw failure("Photomancy", exception);
            }
        }
    }

    private static <T> T load(String name, Class<T> type) {
        try {
            return type.cast(Class.forName(name).getConstructor().newInstance());
        } catch (ReflectiveOperationException exception) {
            throw failure(name, exception);
        }
    }

    private static IllegalStateException failure(String name, ReflectiveOperationException exception) {
        // Unwraps InvocationTargetException so the error thrown inside the constructor or method
        // is reported instead of the reflective wrapper.
        return new IllegalStateException("Installed arrester integration is incompatible: " + name,
                exception instanceof InvocationTargetException invocation ? invocation.getCause() : exception);
    }

    public static DeviceBlock block(boolean cable, BlockBehaviour.Properties properties) { return backend.block(cable, properties); }
    public static DeviceBE device(BlockPos pos, BlockState state) { return backend.device(pos, state); }
    public static BodyId bodyOrGroundAt(Level level, BlockPos pos) { return backend.bodyOrGroundAt(level, pos); }
    public static PhysicsBodyView readSelf(Level level, BlockPos pos) { return backend.readSelf(level, pos); }
}
