// Stand-in for Ponder's SceneBuildingUtil: only the members this mod calls.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Positions, selections and vectors in a scene of the given size (x, y, z from 0). */
public class SceneBuildingUtil {
    private final PositionUtil grid = new PositionUtil();
    private final SelectionUtil select;
    private final VectorUtil vector = new VectorUtil();

    public SceneBuildingUtil(int sizeX, int sizeY, int sizeZ) {
        this.select = new SelectionUtil(sizeX, sizeY, sizeZ);
    }

    public PositionUtil grid() {
        return grid;
    }

    public SelectionUtil select() {
        return select;
    }

    public VectorUtil vector() {
        return vector;
    }

    public static class PositionUtil {
        public BlockPos at(int x, int y, int z) {
            return new BlockPos(x, y, z);
        }
    }

    public static class SelectionUtil {
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;

        SelectionUtil(int sizeX, int sizeY, int sizeZ) {
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
        }

        public Selection position(BlockPos pos) {
            return Selection.of(List.of(pos));
        }

        public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
            List<BlockPos> positions = new ArrayList<>();
            for (int px = Math.min(x, x2); px <= Math.max(x, x2); px++) {
                for (int py = Math.min(y, y2); py <= Math.max(y, y2); py++) {
                    for (int pz = Math.min(z, z2); pz <= Math.max(z, z2); pz++) {
                        positions.add(new BlockPos(px, py, pz));
                    }
                }
            }
            return Selection.of(positions);
        }

        public Selection fromTo(BlockPos pos1, BlockPos pos2) {
            return fromTo(pos1.getX(), pos1.getY(), pos1.getZ(), pos2.getX(), pos2.getY(), pos2.getZ());
        }

        public Selection layersFrom(int y) {
            return fromTo(0, y, 0, sizeX - 1, sizeY - 1, sizeZ - 1);
        }
    }

    public static class VectorUtil {
        public Vec3 of(double x, double y, double z) {
            return new Vec3(x, y, z);
        }

        public Vec3 centerOf(BlockPos pos) {
            return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }

        public Vec3 topOf(BlockPos pos) {
            return new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        }

        public Vec3 blockSurface(BlockPos pos, Direction face) {
            return blockSurface(pos, face, 0.0F);
        }

        public Vec3 blockSurface(BlockPos pos, Direction face, float margin) {
            double reach = 0.5 + margin;
            return new Vec3(pos.getX() + 0.5 + face.getStepX() * reach, pos.getY() + 0.5 + face.getStepY() * reach,
                    pos.getZ() + 0.5 + face.getStepZ() * reach);
        }
    }
}
