/*
 * Server handlers for the smart vector thruster settings packets. Each handler hands its edit to
 * enqueueNearby, which queues it as work for the main thread, resolves the sending player and a
 * thruster at the payload's position through ServerBlockEntityPayloadGuard, and applies the edit
 * only when both checks pass. Most handlers forward the received value to a setter on the block
 * entity, some also passing the player's level. The flame mode and colour handlers write fields
 * directly and then mark and sync the entity themselves.
 */
package ace.flight.neoforge.network;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterFlamePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SmartVectorThrusterServerPayloadHandlers {
    private SmartVectorThrusterServerPayloadHandlers() {
    }

    public static void handleSetSmartVectorThrusterFlame(SetSmartVectorThrusterFlamePayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> {
            // On/off is stored in the length multiplier itself. Disabling writes 0, so a later
            // enable finds 0 and falls back to 1.0 rather than the earlier length. An enable on a
            // thruster already at 2.5 keeps 2.5.
            if (payload.flameEffect()) {
                // Restore flame length to a sane default if it was not positive.
                blockEntity.setFlameLengthMultiplier(blockEntity.flameLengthMultiplier > 0.0F ? blockEntity.flameLengthMultiplier : 1.0F);
            } else {
                blockEntity.setFlameLengthMultiplier(0.0F);
            }
        });
    }

    public static void handleSetSmartVectorThrusterHalfAngle(SetSmartVectorThrusterHalfAnglePayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setHalfAngleDeg(payload.halfAngleDeg(), player.level()));
    }

    public static void handleSetSmartVectorThrusterFlameMode(SetSmartVectorThrusterFlameModePayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> {
            // This is a direct field write, so the setChanged and syncToClient calls below are
            // what mark the mode for saving and push it to clients.
            blockEntity.flameMode = payload.flameMode();
            blockEntity.setChanged();
            blockEntity.syncToClient();
        });
    }

    public static void handleSetSmartVectorThrusterFlameColor(
            SetSmartVectorThrusterFlameColorPayload payload,
            IPayloadContext context
    ) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> {
            // The mask clears the top 8 bits and keeps the low 24, so a received 0xFF112233 is
            // stored as 0x112233.
            blockEntity.flameColor = payload.flameColor() & 0x00ffffff;
            blockEntity.setChanged();
            blockEntity.syncToClient();
        });
    }

    /**
     * The multiplier is passed to the setter exactly as received in the payload.
     */
    public static void handleSetSmartVectorThrusterFlameLength(SetSmartVectorThrusterFlameLengthPayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setFlameLengthMultiplier(payload.flameLengthMultiplier()));
    }

    public static void handleSetSmartVectorThrusterSoundVolume(SetSmartVectorThrusterSoundVolumePayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setSoundVolumeScale(payload.soundVolumeScale()));
    }

    public static void handleSetSmartVectorThrusterThrustLimit(SetSmartVectorThrusterThrustLimitPayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setThrustLimitMultiplier(payload.thrustLimitMultiplier(), player.level()));
    }

    public static void handleSetSmartVectorThrusterNozzleRotationSpeed(SetSmartVectorThrusterNozzleRotationSpeedPayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setNozzleRotationSpeedDegPerSec(payload.degreesPerSecond()));
    }

    public static void handleSetSmartVectorThrusterSmallIdleAngles(SetSmartVectorThrusterSmallIdleAnglesPayload payload, IPayloadContext context) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setSmallIdleNozzleAngles(payload.yawDeg(), payload.pitchDeg()));
    }

    public static void handleSetSmartVectorThrusterDefaultEnabled(
            SetSmartVectorThrusterDefaultEnabledPayload payload,
            IPayloadContext context
    ) {
        enqueueNearby(context, payload.pos(), (player, blockEntity) -> blockEntity.setDefaultEnabled(payload.defaultEnabled(), player.level()));
    }

    /**
     * The range and type checks run inside the queued work, so they see the world as it is when
     * the edit applies. A player who is too far away, or a block that is not a smart vector
     * thruster, makes the payload drop silently with no reply.
     */
    private static void enqueueNearby(IPayloadContext context, BlockPos pos, BiConsumer<Player, SmartVectorThrusterBlockEntity> action) {
        context.enqueueWork(() -> {
            Player player = context.player();
            SmartVectorThrusterBlockEntity blockEntity =
                    ServerBlockEntityPayloadGuard.getNearby(player, pos, SmartVectorThrusterBlockEntity.class);
            if (blockEntity != null) action.accept(player, blockEntity);
        });
    }
}
