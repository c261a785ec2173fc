/*
 * Checks the altitude hold config payload at both ends. Its stream codec must encode and decode to
 * an equal record with no bytes left over. The registered server handler must copy every field
 * into the block entity placed before each test. A second test sends values the handler should
 * refuse outright, a NaN gain and a negative delay, and values it should repair, a negative gain
 * and a huge delay.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.network.SetAltitudeHoldGainsPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The altitude hold config payload crosses as bytes and reaches its block entity through the handler the mod registers. */
class FlightNetworkingNeoForgeTest {
    private static final BlockPos POS = new BlockPos(2, 64, 1);
    /**
     * Reassigned by the setup before each test and read directly after each send, with no further
     * sync step.
     */
    private AltitudeHoldBlockEntity altitudeHold;

    @BeforeEach
    void placeAltitudeHold() throws Exception {
        StandInLauncher.start(CreateFlightControlNeoForge.class.getName());
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        player.setPos(0.5, 64.0, 0.5);
        player.level().removeBlock(POS, false);
        player.level().setBlock(POS, FlightBlocksNeoForge.ALTITUDE_HOLD.get().defaultBlockState(), 3);
        altitudeHold = (AltitudeHoldBlockEntity) player.level().getBlockEntity(POS);
    }

    @Test
    void altitudeHoldGainsRoundTripAndReachTheBlockEntity() {
        SetAltitudeHoldGainsPayload payload = new SetAltitudeHoldGainsPayload(POS, 3.25, 1.5, true,
                AltitudeHoldBlockEntity.MODE_HOLD_PRESET, true, 120.0, 2.5, 8.0);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        SetAltitudeHoldGainsPayload.STREAM_CODEC.encode(buf, payload);
        assertEquals(payload, SetAltitudeHoldGainsPayload.STREAM_CODEC.decode(buf));
        // No readable bytes left means decode consumed exactly what encode wrote, so no field is
        // written without being read back.
        assertEquals(0, buf.readableBytes());

        PacketDistributor.sendToServer(payload);

        assertEquals(3.25, altitudeHold.kp);
        assertEquals(1.5, altitudeHold.kd);
        assertTrue(altitudeHold.defaultEnabled);
        assertEquals(AltitudeHoldBlockEntity.MODE_HOLD_PRESET, altitudeHold.altitudeMode);
        assertTrue(altitudeHold.hasSetAltitude);
        assertEquals(120.0, altitudeHold.presetAltitude);
        assertEquals(2.5, altitudeHold.holdCurrentCaptureDelaySeconds);
        assertEquals(8.0, altitudeHold.presetAltitudeStep);
    }

    @Test
    void badValuesAreRefusedOrClamped() {
        // Remembers the gain the fresh block entity starts with, to show that the two refused
        // payloads leave it alone.
        double kp = altitudeHold.kp;
        // A NaN gain or a negative delay is refused whole: nothing changes.
        PacketDistributor.sendToServer(new SetAltitudeHoldGainsPayload(POS, Double.NaN, 1.0, true,
                AltitudeHoldBlockEntity.MODE_HOLD_PRESET, true, 90.0, 1.0, 1.0));
        PacketDistributor.sendToServer(new SetAltitudeHoldGainsPayload(POS, 4.0, 1.0, true,
                AltitudeHoldBlockEntity.MODE_HOLD_PRESET, true, 90.0, -1.0, 1.0));
        assertEquals(kp, altitudeHold.kp);
        // defaultEnabled stays false although both refused payloads asked for true, so nothing in
        // them was applied, not only the bad field.
        assertFalse(altitudeHold.defaultEnabled);

        // A negative gain is stored as its magnitude and an hour-plus delay is clamped to one hour.
        PacketDistributor.sendToServer(new SetAltitudeHoldGainsPayload(POS, -4.0, 1.0, true,
                AltitudeHoldBlockEntity.MODE_HOLD_PRESET, true, 90.0, 1.0e6, 1.0));
        assertEquals(4.0, altitudeHold.kp);
        assertEquals(3600.0, altitudeHold.holdCurrentCaptureDelaySeconds);
        // The preset altitude from the same payload is applied too, so repairing one field does
        // not reject the rest.
        assertEquals(90.0, altitudeHold.presetAltitude);
    }
}
