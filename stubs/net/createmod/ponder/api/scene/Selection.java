// Stand-in for Ponder's Selection: only the members this mod calls.
package net.createmod.ponder.api.scene;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/** A set of block positions in a scene. */
public class Selection implements Iterable<BlockPos>, Predicate<BlockPos> {
    private final Set<BlockPos> positions;

    private Selection(Collection<BlockPos> positions) {
        this.positions = new LinkedHashSet<>(positions);
    }

    public static Selection of(Collection<BlockPos> positions) {
        return new Selection(positions);
    }

    public Selection add(Selection other) {
        Selection union = new Selection(positions);
        union.positions.addAll(other.positions);
        return union;
    }

    @Override
    public boolean test(BlockPos pos) {
        return positions.contains(pos);
    }

    @Override
    public Iterator<BlockPos> iterator() {
        return positions.iterator();
    }
}
