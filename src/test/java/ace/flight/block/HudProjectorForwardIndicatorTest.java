/*
 * Each test starts the mod and builds a TestWorld body at height 100 with no rotation. It places a
 * HUD projector and a forward indicator, then links them: the tool gun clicks the indicator, and
 * the same gun is used on the projector. One test tilts the body, ticks once and reads the
 * displayed attitude. The other shows that while the link lasts, the facing from the projector's
 * config is ignored but its other values are taken. Once the indicator block is removed, the
 * config's facing applies.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;
import ace.flight.neoforge.FlightBlocksNeoForge;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A forward indicator linked to a HUD projector with the tool gun tells the HUD which way the
 * aircraft's nose points; the HUD reads pitch, heading and roll about that nose.
 */
class HudProjectorForwardIndicatorTest {
    private static final BlockPos HUD = new BlockPos(1, 64, 0);
    private static final BlockPos INDICATOR = new BlockPos(0, 64, 1);

    private TestWorld world;
    private HudProjectorBlock hudBlock;
    private HudProjectorBlockEntity hud;

    @BeforeEach
    void linkIndicatorFacingEastWithToolGun() throws Exception {
        StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge"); // registers the blocks
        // With the identity orientation, each attitude reading starts from level, so the rotation
        // applied in a test is the only change.
        world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        hudBlock = (HudProjectorBlock) FlightBlocksNeoForge.HUD_PROJECTOR.get();
        world.level.setBlock(HUD, hudBlock.defaultBlockState(), Block.UPDATE_ALL);
        // The model's front faces west, so the aircraft's nose is east.
        world.level.setBlock(INDICATOR, FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        hud = (HudProjectorBlockEntity) world.level.getBlockEntity(HUD);

        // UseOnContext takes its item from the player's hand, so the gun goes into the main hand
        // before the click.
        ServerPlayer player = new ServerPlayer(world.level.getServer(), world.level, UUID.randomUUID());
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // The first click selects the indicator on the gun; the second, on the projector, links
        // that selection to it.
        gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(INDICATOR), Direction.UP, INDICATOR, false)));
        hudBlock.useItemOn(gun, world.level.getBlockState(HUD), world.level, HUD, player, InteractionHand.MAIN_HAND, null);
    }

    @Test
    void hudShowsAttitudeAboutTheIndicatedNose() {
        assertEquals(BodyForwardFacing.EAST, hud.bodyForwardFacing);
        world.body.logicalPose().orientation().rotateZ(Math.toRadians(20)); // east nose up 20 degrees
        // One tick lets the projector read the new pose into its displayed values.
        world.tick(1);
        assertTrue(hud.hasAttitudeData);
        assertEquals(20.0, hud.displayedPitch, 1e-6);
        // With the nose pointing east, the heading reads 90 degrees.
        assertEquals(90.0, hud.displayedYaw, 1e-6);
        assertEquals(0.0, hud.displayedRoll, 1e-6);
    }

    @Test
    void linkedFacingIgnoresTheScreenUntilTheIndicatorIsBroken() {
        // The config asks for SOUTH, but the linked indicator keeps the facing EAST while the
        // height of 3.0 is still applied.
        hud.setConfig(3.0, 0.5, 1.5, BodyForwardFacing.SOUTH);
        assertEquals(BodyForwardFacing.EAST, hud.bodyForwardFacing);
        assertEquals(3.0, hud.projectionHeight);

        // Removing the indicator breaks the link, so the same call now sets the facing.
        world.level.removeBlock(INDICATOR, false);
        assertFalse(hud.hasForwardIndicatorLink());
        hud.setConfig(3.0, 0.5, 1.5, BodyForwardFacing.SOUTH);
        assertEquals(BodyForwardFacing.SOUTH, hud.bodyForwardFacing);
    }
}
