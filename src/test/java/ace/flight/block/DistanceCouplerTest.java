/*
 * Tests a distance coupler in direct-force mode on a launcher body. Each test places the coupler,
 * links a stub optical sensor one block east of it with the tool gun, sets gain and band through a
 * config payload, then steps physics and reads the body's x velocity. Tests change the stub's
 * reported distance between ticks to check readings above, inside and below the band. The last
 * test drives the coupler's screen and checks that applying it keeps the band set beforehand.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCOpticalSensor;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.network.SetDistanceCouplerConfigPayload;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.client.DistanceCouplerScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/** The distance coupler pushes the body along its sensors' ray until the reading is back inside the set band. */
class DistanceCouplerTest {
    /** Stands in for an optical sensor, which the mod joins by mixin: it reads a set distance looking east. */
    private static final class Sensor extends BlockEntity implements IFCCOpticalSensor {
        /**
         * The one reading returned as both hit and ray distance; tests change it before each
         * physics tick.
         */
        float distance;

        Sensor(BlockPos pos) {
            // Built with a null type and an air state, so it does nothing beyond answering the
            // sensor interface at its position.
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        @Override public boolean createfc$hasHit() { return true; }
        @Override public boolean createfc$isActive() { return true; }
        @Override public float createfc$getDistance() { return distance; }
        @Override public float createfc$getRayDistance() { return distance; }
        @Override public float createfc$getRange() { return 128f; }
        @Override public Direction createfc$getBlockDirection() { return Direction.EAST; }
        /**
         * The ray points along +x, so any push along it shows only in the body's x velocity.
         */
        @Override public Vec3 createfc$getRayDirection() { return new Vec3(1, 0, 0); }
    }

    private LauncherBody world;
    private Sensor sensor;

    /** A direct-force coupler with band 2..8 and kp 2, its sensor linked with the tool gun as a player does. */
    private void placeLinkedCoupler(int chunkX) throws Exception {
        // Each test passes a different chunk X (64, 66, 68), which places its body apart from the
        // others'.
        world = new LauncherBody(chunkX, 60, new Quaterniond());
        DistanceCouplerBlockEntity coupler = world.place(world.at, FlightBlocksNeoForge.DISTANCE_COUPLER.get());
        sensor = new Sensor(world.at.relative(Direction.EAST));
        world.level.setBlockEntity(sensor);
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        // The sensor is stored on the gun first; using the gun on the coupler then links that
        // stored position.
        FlightControlToolGunItem.setSelected(gun, sensor.getBlockPos());
        ((DistanceCouplerBlock) FlightBlocksNeoForge.DISTANCE_COUPLER.get()).useItemOn(gun, coupler.getBlockState(),
                world.level, world.at, NetworkRegistry.connectedServerPlayer(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(world.at), Direction.UP, world.at, false));
        assertTrue(coupler.isSensorLinked(sensor.getBlockPos()));

        // Gain 2 and band 2 to 8 sit in the positions the third test reads back as kp,
        // lowerDistance and upperDistance.
        PacketDistributor.sendToServer(new SetDistanceCouplerConfigPayload(world.at, true, 2.0, 0.0, 2.0, 8.0, false,
                DistanceCouplerBlockEntity.DistanceMode.AVERAGE.id()));
        coupler.setDirectForce(true);
    }

    @Test
    void beyondTheBandTheBodyIsPulledAlongTheSensorRay() throws Exception {
        placeLinkedCoupler(64);
        sensor.distance = 11f;
        world.physicsTick();
        // kp 2 * (11 - 8) = 6 m/s^2 toward the obstacle for 0.05 s.
        assertEquals(0.3, world.velocity().x, 1e-9);
    }

    @Test
    void insideTheBandNothingAndBelowItThePushIsAway() throws Exception {
        placeLinkedCoupler(66);
        sensor.distance = 5f;
        world.physicsTick();
        // A reading of 5 lies inside 2..8, so the error and the push are both zero.
        assertEquals(0.0, world.velocity().x, 1e-12);

        sensor.distance = 1f;
        // Velocity is still 0 after the first tick, so this tick alone gives -2 * 0.05 = -0.1.
        world.physicsTick();
        // kp 2 * (1 - 2) = -2 m/s^2, away from the obstacle.
        assertEquals(-0.1, world.velocity().x, 1e-9);
    }

    @Test
    void aScreenResizedBeforeApplyKeepsTheBand() throws Exception {
        placeLinkedCoupler(68);
        // Moves the band to 3..9 before the screen opens, so the screen starts from these values.
        PacketDistributor.sendToServer(new SetDistanceCouplerConfigPayload(world.at, true, 2.0, 0.0, 3.0, 9.0, false,
                DistanceCouplerBlockEntity.DistanceMode.AVERAGE.id()));
        DistanceCouplerBlockEntity coupler = (DistanceCouplerBlockEntity) world.level.getBlockEntity(world.at);
        Minecraft client = Minecraft.getInstance();
        DistanceCouplerScreen screen = new DistanceCouplerScreen((DistanceCouplerMenu) coupler.createMenu(1,
                client.player.getInventory(), client.player), client.player.getInventory(), Component.literal("Coupler"));
        client.setScreen(screen);
        // Sizes the screen at 480 by 360 before any field is edited.
        screen.init(client, 480, 360); // the window is enlarged until the screen fits

        // Edit boxes in child order: index 0 is the P gain and index 1 is the D gain.
        var boxes = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        boxes.get(0).setValue("4"); // P
        boxes.get(1).setValue("0"); // D
        Button apply = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList()
                .get(5); // after the two toggles and three presets
        // Left-clicks 2 pixels inside the button's top-left corner, which is within its bounds.
        screen.mouseClicked(apply.getX() + 2, apply.getY() + 2, 0);

        // kp takes the screen's 4, while the band must stay at 3..9 rather than fall back to the
        // placement's 2..8.
        assertEquals(4.0, coupler.kp, 1e-9);
        assertEquals(3.0, coupler.lowerDistance, 1e-9);
        assertEquals(9.0, coupler.upperDistance, 1e-9);
    }
}
