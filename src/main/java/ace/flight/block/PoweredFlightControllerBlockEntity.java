/*
 * Create kinetic block entity base whose stress demand a level rule can switch on or off, with
 * subclasses able to opt out. The server asks ControllerStressRules directly and, when the
 * effective requirement changes, updates its kinetic network entry and syncs; the client uses the
 * rule value from the last update packet.
 */
package ace.flight.block;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class PoweredFlightControllerBlockEntity extends KineticBlockEntity {

    /**
     * Copy of the rule from update packets; true until one says otherwise.
     */
    private boolean requiresStress = true;
    /**
     * Last effective requirement applied on the server; null until the first refresh, so that
     * first refresh always applies it.
     */
    private Boolean lastRequiresStressInput;

    protected PoweredFlightControllerBlockEntity(
        final BlockEntityType<?> type,
        final BlockPos pos,
        final BlockState state
    ) {
        super(type, pos, state);
    }

    protected boolean isStressExempt() {
        return false;
    }

    /**
     * The level rule on the server, the synced flag on the client, and false for any stress-exempt
     * subclass.
     */
    public final boolean requiresStressInput() {
        final boolean required = this.level != null && !this.level.isClientSide()
            ? ControllerStressRules.requiresStress(this.level)
            : this.requiresStress;
        return required && !this.isStressExempt();
    }

    protected final void refreshControllerStressRule() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        // Compares against the last applied value so the network update and sync run only when the
        // effective requirement changes.
        this.requiresStress = ControllerStressRules.requiresStress(this.level);
        final boolean required = this.requiresStressInput();
        if (
            this.lastRequiresStressInput != null
                && this.lastRequiresStressInput == required
        ) {
            return;
        }
        this.lastRequiresStressInput = required;
        this.refreshStressRequirement();
        this.sendData();
    }

    /**
     * Pushes calculateStressApplied to the network only when this block is already one of its
     * members; otherwise nothing changes.
     */
    protected final void refreshStressRequirement() {
        if (this.level != null && !this.level.isClientSide() && this.hasNetwork()) {
            final KineticNetwork network = this.getOrCreateNetwork();
            if (!network.members.containsKey(this)) {
                return;
            }
            network.updateStressFor(this, this.calculateStressApplied());
        }
    }

    @Override
    protected void write(
        final CompoundTag tag,
        final HolderLookup.Provider registries,
        final boolean clientPacket
    ) {
        super.write(tag, registries, clientPacket);
        // Only client packets carry the raw rule; exemption is applied on the reading side by
        // requiresStressInput.
        if (clientPacket) {
            tag.putBoolean(
                "controllerRequiresStress",
                ControllerStressRules.requiresStress(this.level)
            );
        }
    }

    @Override
    protected void read(
        final CompoundTag tag,
        final HolderLookup.Provider registries,
        final boolean clientPacket
    ) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            // A packet without the key reads as requiring stress.
            this.requiresStress = !tag.contains("controllerRequiresStress")
                || tag.getBoolean("controllerRequiresStress");
        }
    }
}
