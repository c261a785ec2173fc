/*
 * Builds an unmodifiable list of aerodynamic surfaces from the blocks of a contraption, each with
 * its local position, block id and normal. Integrated sail blocks have their flap settings read
 * from block state and stored NBT, and take their normal from their facing. Symmetric sails, found
 * by tag or by id, get an axis normal and default drag scalars that a lift provider may replace.
 * Other blocks are skipped.
 */
package ace.flight.neoforge.compat;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.physics.IntegratedFlapAerodynamics;
import ace.flight.physics.IntegratedFlapSettings;

import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/** Collects aerodynamic surfaces from a contraption's blocks. */
public final class ContraptionFlapSurfaces {
    /**
     * Tag membership marks a symmetric sail; the id check further down also accepts sails without
     * the tag.
     */
    private static final TagKey<Block> SYMMETRIC = TagKey.create(
        Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("simulated", "symmetric_sails"));

    /**
     * For integrated sails both drag scalars are 0 and integrated holds the settings; for
     * symmetric sails integrated is null.
     */
    public record Local(BlockPos localPos, ResourceLocation blockId,
                        Vec3 localNormal, double parallelDragScalar,
                        double directionlessDragScalar,
                        IntegratedFlapAerodynamics integrated) {}

    private ContraptionFlapSurfaces() {}

    public static List<Local> collect(final Contraption contraption) {
        return collect(contraption, false);
    }

    public static List<Local> collect(
        final Contraption contraption, final boolean synaxisSails
    ) {
        final List<Local> surfaces = new ArrayList<>();
        for (final var entry : contraption.getBlocks().entrySet()) {
            final BlockState state = entry.getValue().state();
            final ResourceLocation id =
                BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // synaxisSails picks the reader that also takes the block's packed position. A null
            // result drops the block, and the continue keeps an integrated sail from being checked
            // as a symmetric one.
            if (state.getBlock() instanceof IntegratedSailBlock) {
                final IntegratedFlapAerodynamics integrated = synaxisSails
                    ? IntegratedFlapSettings.readSynaxis(
                        state, entry.getValue().nbt(), entry.getKey().asLong())
                    : IntegratedFlapSettings.read(state, entry.getValue().nbt());
                if (integrated != null) {
                    surfaces.add(new Local(
                        entry.getKey().immutable(), id,
                        Vec3.atLowerCornerOf(state.getValue(IntegratedSailBlock.FACING)
                            .getNormal()),
                        0, 0, integrated));
                }
                continue;
            }
            // For example, simulated:oak_symmetric_sail and simulated:symmetric_sail match, while
            // simulated:symmetric_sail_slab does not.
            boolean legacySymmetric = id.getNamespace().equals("simulated")
                && (id.getPath().equals("symmetric_sail")
                    || id.getPath().endsWith("_symmetric_sail"));
            if (!state.is(SYMMETRIC) && !legacySymmetric) continue;

            // Blocks without an axis property default to the Y axis, giving a normal of (0, 1, 0).
            final Direction.Axis axis = state.hasProperty(BlockStateProperties.AXIS)
                ? state.getValue(BlockStateProperties.AXIS) : Direction.Axis.Y;
            Vec3 normal = switch (axis) { case X -> new Vec3(1, 0, 0); case Y -> new Vec3(0, 1, 0);
                case Z -> new Vec3(0, 0, 1); };
            double parallel = 1.75;
            double directionless = 0.068882026;
            // A lift provider may override the normal and both scalars; a null normal keeps the
            // axis normal.
            if (state.getBlock() instanceof BlockSubLevelLiftProvider provider) {
                final Direction liftNormal = provider.sable$getNormal(state);
                if (liftNormal != null) normal = Vec3.atLowerCornerOf(liftNormal.getNormal());
                parallel = sanitize(provider.sable$getParallelDragScalar(), parallel);
                directionless = sanitize(
                    provider.sable$getDirectionlessDragScalar(), directionless);
            }
            surfaces.add(new Local(entry.getKey().immutable(), id, normal, parallel, directionless, null));
        }
        return List.copyOf(surfaces);
    }

    private static double sanitize(final double value, final double fallback) {
        // NaN, infinities and negative values fall back, so a provider returning -1 keeps 1.75 for
        // the parallel scalar; zero is accepted.
        return Double.isFinite(value) && value >= 0 ? value : fallback;
    }
}
