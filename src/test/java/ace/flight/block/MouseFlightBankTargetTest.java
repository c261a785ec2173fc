package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The target attitude shown to the pilot (built by the same heading-error and bank rule that flies
 * the craft): a level craft facing north, defaults of 65 degrees maximum bank reached at a
 * 35 degree heading error.
 */
class MouseFlightBankTargetTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private MouseFlightControllerBlockEntity mouse;

    @BeforeEach
    void placeLinkedToSeatWithMouseControlOn() {
        // Identity orientation: level, with the nose toward -Z (north).
        TestWorld world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        world.level.setBlock(AT, new MouseFlightControllerBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        mouse = (MouseFlightControllerBlockEntity) world.level.getBlockEntity(AT);
        TestWorld.power(mouse);
        // The seat link points at the block just above.
        assertTrue(mouse.setLinkedMouseSeat(AT.above()));
        mouse.setDefaultEnabled(true);
        // A full signal of 15 on the toggle turns mouse control on, as the next line confirms.
        mouse.applyRedstoneSignal("toggle_mouse_control", true, true, 15);
        assertTrue(mouse.mouseControlEnabled);
    }

    /** Signed bank of the shown target about its forward axis, in degrees (positive = right wing down). */
    private double bankDegreesWhenAimingAt(double degreesRightOfNose, boolean newSession) {
        // Aim stays on the horizon: 0 degrees is (0, 0, -1) straight ahead, and 90 is (1, 0, 0) to
        // the right.
        double a = Math.toRadians(degreesRightOfNose);
        Vector3d target = new Vector3d(Math.sin(a), 0, -Math.cos(a));
        mouse.setTargetDirection(target.x, target.y, target.z, newSession);
        Quaterniond shown = new Quaterniond(mouse.mouseRenderTargetQx, mouse.mouseRenderTargetQy,
                mouse.mouseRenderTargetQz, mouse.mouseRenderTargetQw);
        Vector3d up = shown.transform(new Vector3d(0, 1, 0));
        Vector3d levelUp = new Vector3d(0, 1, 0);
        // atan2 of the sine (taken about the aim axis) and the cosine between world up and the
        // target's up gives the signed bank.
        return Math.toDegrees(Math.atan2(levelUp.cross(up, new Vector3d()).dot(target), levelUp.dot(up)));
    }

    @Test
    void bankGrowsSmoothlyWithHeadingErrorUpToTheMaximum() {
        // 90 degrees is past 35, so the bank holds at the 65 degree maximum.
        assertEquals(65.0, bankDegreesWhenAimingAt(90, true), 1e-6);
        // Smoothstep t²(3 - 2t): t ≈ 0.2857 gives ≈ 0.198 of the maximum, about 12.9 degrees.
        double t = 10.0 / 35.0;
        assertEquals(65.0 * t * t * (3 - 2 * t), bankDegreesWhenAimingAt(10, true), 1e-6);
        assertEquals(-65.0, bankDegreesWhenAimingAt(-60, true), 1e-6);
    }

    @Test
    void aimSwingingAcrossTheTailKeepsTheTurnSide() {
        // A new session aimed 170 degrees right commits to a right turn, and the next aim
        // continues it.
        assertEquals(65.0, bankDegreesWhenAimingAt(170, true), 1e-6);
        // 170 degrees left is 190 degrees right along the turn already under way.
        assertEquals(65.0, bankDegreesWhenAimingAt(-170, false), 1e-6);
    }
}
