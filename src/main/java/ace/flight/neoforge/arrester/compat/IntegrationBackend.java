/*
 * Abstracts the physics integration: an implementation resolves which body occupies a block
 * position, snapshots that body, and hooks into the mod event bus. Block and block-entity creation
 * default to the plain device classes unless a backend supplies its own subclasses.
 */
package ace.flight.neoforge.arrester.compat;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;

public interface IntegrationBackend {
    default DeviceBlock block(boolean cable, BlockBehaviour.Properties properties) {
        return new DeviceBlock(cable, properties);
    }

    default DeviceBE device(BlockPos pos, BlockState state) {
        return new DeviceBE(pos, state);
    }

    BodyId bodyOrGroundAt(Level level, BlockPos pos);

    /**
     * Returns a view of the body containing pos, which may be an empty view when there is none.
     */
    PhysicsBodyView readSelf(Level level, BlockPos pos);

    void register(IEventBus modBus);

    default void setup() {}
}
