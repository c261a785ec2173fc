/*
 * A wrench-only scroll slot that edits the integer argument of the observation held by a
 * SmartObserverObservationBehaviour, reading and writing it through that behaviour rather than
 * keeping a value of its own. The slot works only while the observation exposes an IntParameter.
 * Board positions are offsets from parameter.min(). One extra position past max - min stands for
 * an argument the parameter does not accept, and it is shown as unavailable. Edits are applied
 * only on the server, as min + offset through setArgument. The NBT and clipboard methods do
 * nothing or return false, so this behaviour carries no state of its own.
 */
package ace.flight.observation;

import com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public final class SmartObserverObservationParameterBehaviour extends ScrollValueBehaviour {
    public static final BehaviourType<SmartObserverObservationParameterBehaviour> TYPE = new BehaviourType<>();

    private final SmartObserverObservationBehaviour observation;

    public SmartObserverObservationParameterBehaviour(
            final SmartObserverBlockEntity blockEntity,
            final SmartObserverObservationBehaviour observation) {
        super(Component.translatable("create_flight_control.observation.argument"),
                blockEntity,
                new SmartObserverObservationBehaviour.ObservationSlot(true));
        this.observation = observation;
        this.requiresWrench();
        // Hides the slot whenever the current observation has no integer parameter, which matches
        // the null checks in the methods below.
        this.onlyActiveWhen(() -> observation.parameter() != null);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public int netId() {
        return 4_408_900;
    }

    @Override
    public String formatValue() {
        final ObservableSchema.IntParameter parameter = this.observation.parameter();
        // Shows the raw argument only when the parameter accepts it. Otherwise it shows the
        // translated unavailable text, which is the same label the board uses for its extra
        // position.
        return parameter != null && parameter.accepts(this.observation.argument())
                ? Integer.toString(this.observation.argument())
                : Component.translatable("create_flight_control.observation.unavailable").getString();
    }

    @Override
    public ValueSettingsBehaviour.ValueSettings getValueSettings() {
        final ObservableSchema.IntParameter parameter = this.observation.parameter();
        if (parameter == null) {
            // With no parameter, the board falls back to a single zero setting.
            return new ValueSettingsBehaviour.ValueSettings(0, 0);
        }
        // An accepted argument maps to its offset from min, and a rejected one maps to the
        // position just past the range. For example, with min -5 and max 5, argument 2 gives 7 and
        // argument 9 gives 11.
        final int value = parameter.accepts(this.observation.argument())
                ? this.observation.argument() - parameter.min()
                : parameter.max() - parameter.min() + 1;
        return new ValueSettingsBehaviour.ValueSettings(0, value);
    }

    @Override
    public ValueSettingsBoard createBoard(
            final Player player,
            final BlockHitResult hitResult) {
        final ObservableSchema.IntParameter parameter = this.observation.parameter();
        if (parameter == null) {
            return super.createBoard(player, hitResult);
        }
        // The range is normally max - min, and it widens by one when the argument is rejected so
        // the board can show the current position. For example, min 0, max 10 and a rejected
        // argument give a range of 11.
        final int range = Math.max(parameter.max() - parameter.min(),
                this.getValueSettings().value());
        return new ValueSettingsBoard(
                Component.translatable(parameter.labelKey()),
                range,
                range > 16 ? 8 : 1,
                List.of(Component.translatable(parameter.labelKey())),
                new ValueSettingsFormatter(setting -> {
                    // Offsets beyond max - min can only be the extra position, so they are
                    // labelled unavailable instead of printing a number out of range.
                    if (setting.value() > parameter.max() - parameter.min()) {
                        return Component.translatable(
                                "create_flight_control.observation.unavailable");
                    }
                    return Component.literal(Integer.toString(
                            parameter.min() + setting.value()));
                }));
    }

    @Override
    public void setValueSettings(
            final Player player,
            final ValueSettingsBehaviour.ValueSettings setting,
            final boolean ctrlDown) {
        final ObservableSchema.IntParameter parameter = this.observation.parameter();
        // Edits are ignored when there is no player, when the player may not build, on the client,
        // when there is no parameter, on rows other than 0, and for offsets outside 0..max-min.
        // That last check means the unavailable position is never written back as an argument.
        if (player == null
                || !player.mayBuild()
                || this.getWorld().isClientSide()
                || parameter == null
                || setting.row() != 0
                || setting.value() < 0
                || setting.value() > parameter.max() - parameter.min()) {
            return;
        }
        // Converts the offset back to an argument. For example, min -5 with offset 7 gives 2.
        this.observation.setArgument(parameter.min() + setting.value());
    }

    @Override
    public boolean isSafeNBT() {
        return false;
    }

    /**
     * Empty because the argument is held by the observation behaviour, so this slot reads and
     * writes no NBT of its own.
     */
    @Override
    public void read(
            final CompoundTag nbt,
            final HolderLookup.Provider registries,
            final boolean clientPacket) {
    }

    @Override
    public void write(
            final CompoundTag nbt,
            final HolderLookup.Provider registries,
            final boolean clientPacket) {
    }

    @Override
    public boolean writeToClipboard(
            final HolderLookup.Provider registries,
            final CompoundTag tag,
            final Direction side) {
        // Declines clipboard copy and paste for this slot.
        return false;
    }

    @Override
    public boolean readFromClipboard(
            final HolderLookup.Provider registries,
            final CompoundTag tag,
            final Player player,
            final Direction side,
            final boolean simulate) {
        return false;
    }
}
