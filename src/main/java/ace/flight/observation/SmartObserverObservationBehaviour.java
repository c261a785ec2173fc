/*
 * Adds a wrench-only scroll setting to Create's Smart Observer that selects either the original
 * detector behaviour (empty id) or a catalog condition, plus an int argument. conditionId and
 * argument hold the real state, and the inherited value only mirrors the catalog index through
 * selectionIndex. matches finds the block entity the observer faces and tests the selected
 * condition against that block's fresh snapshot. Changes go through select, which stores the state
 * and syncs the block entity; read restores it from NBT, and the clipboard copies and pastes both
 * tags.
 */
package ace.flight.observation;

import com.simibubi.create.content.redstone.DirectedDirectionalBlock;
import com.simibubi.create.content.redstone.FilteredDetectorFilterSlot;
import com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Condition selector for the Smart Observer. The selected value is either the
 * original detector behaviour or a schema condition ID.
 */
public final class SmartObserverObservationBehaviour extends ScrollValueBehaviour {
    public static final BehaviourType<SmartObserverObservationBehaviour> TYPE = new BehaviourType<>();
    private static final String TAG_CONDITION = "CfcObservationCondition";
    private static final String TAG_ARGUMENT = "CfcObservationArgument";
    private static final String PREFIX = "create_flight_control.observation.";
    private static final ObservationCatalog CATALOG = FlightObservations.CATALOG;

    /**
     * The empty id means original mode, and the argument starts at 1.
     */
    private String conditionId = "";
    private int argument = 1;

    public SmartObserverObservationBehaviour(SmartObserverBlockEntity blockEntity) {
        super(Component.translatable(PREFIX + "condition"), blockEntity, new ObservationSlot(false));
        ((ObservationSlot) getSlotPositioning()).split = () -> parameter() != null;
        // Position 0 is original mode, plus one position per catalog condition.
        between(0, CATALOG.conditions().size());
        requiresWrench();
        // The setting stays visible while a condition is selected, even if the target is gone.
        onlyActiveWhen(() -> isStateMode() || target() != null);
    }

    @Override public BehaviourType<?> getType() { return TYPE; }
    @Override public int netId() { return 4408899; }
    @Override public String getClipboardKey() { return TAG_CONDITION; }
    public boolean isStateMode() { return !conditionId.isEmpty(); }

    private ObservableSource target() {
        Level level = blockEntity.getLevel();
        if (level == null) { return null; }
        // The target is the neighbouring block in the observer's target direction.
        BlockPos pos = getPos().relative(
                DirectedDirectionalBlock.getTargetDirection(blockEntity.getBlockState()));
        // An unloaded position gives null without the block entity being looked up.
        if (!level.isLoaded(pos)) { return null; }
        BlockEntity target = level.getBlockEntity(pos);
        return target == null || target.isRemoved() || !(target instanceof ObservableSource source)
                ? null : source;
    }

    public boolean matches() {
        ObservableSource source = target();
        // In original mode the empty id is not found in the catalog, so this returns false.
        return source != null && CATALOG.matches(conditionId, source.captureObservations(), argument);
    }

    @Override
    public void setValue(int selection) {
        // An out-of-range selection is ignored without any error.
        if (selection < 0 || selection > CATALOG.conditions().size()) { return; }
        select(CATALOG.idAt(selection));
    }

    private void select(String selectedId) {
        // Choosing the current condition again keeps its argument instead of resetting it to the
        // default.
        if (conditionId.equals(selectedId)) { return; }
        ObservableSchema.Condition<?> condition = CATALOG.find(selectedId);
        // Unknown or unparameterized conditions get argument 1.
        int selectedArgument = condition == null || condition.parameter() == null
                ? 1 : condition.parameter().defaultValue();
        select(selectedId, selectedArgument);
    }

    private void select(String selectedId, int selectedArgument) {
        if (conditionId.equals(selectedId) && argument == selectedArgument) { return; }
        conditionId = selectedId;
        argument = selectedArgument;
        // value is kept in step with conditionId; an unknown id maps to size + 1.
        value = selectionIndex(selectedId);
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    public ObservableSchema.IntParameter parameter() {
        ObservableSchema.Condition<?> condition = CATALOG.find(conditionId);
        return condition == null ? null : condition.parameter();
    }

    public int argument() { return argument; }

    /**
     * Ignored when no parameter is selected or the value is outside its range.
     */
    public void setArgument(int selectedArgument) {
        ObservableSchema.IntParameter parameter = parameter();
        if (parameter != null && parameter.accepts(selectedArgument)) {
            select(conditionId, selectedArgument);
        }
    }

    // Unknown condition ids map past the last valid selection.
    private static int selectionIndex(String selectedId) {
        // Example: with 12 conditions an unknown id gives 13.
        int index = CATALOG.indexOf(selectedId);
        return index < 0 ? CATALOG.conditions().size() + 1 : index;
    }

    @Override public String formatValue() { return labelFor(conditionId).getString(); }

    private MutableComponent labelFor(String selectedId) {
        if (selectedId.isEmpty()) { return Component.translatable(PREFIX + "original"); }
        ObservableSchema.Condition<?> condition = CATALOG.find(selectedId);
        if (condition == null) { return Component.translatable(PREFIX + "unavailable"); }
        if (condition.parameter() == null) { return Component.translatable(condition.labelKey()); }
        // Other conditions previewed on the board show their default; an argument out of range,
        // such as one read from a malformed tag, shows "?".
        int displayed = selectedId.equals(conditionId) ? argument : condition.parameter().defaultValue();
        return Component.translatable(condition.labelKey(), condition.parameter().accepts(displayed)
                ? displayed : "?");
    }

    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
        // The maximum includes the current value, so an unknown selection at size + 1 still fits
        // on the board.
        int maxValue = Math.max(value, CATALOG.conditions().size());
        return new ValueSettingsBoard(label, maxValue, 1,
                List.of(Component.translatable(PREFIX + "condition")),
                new ValueSettingsFormatter(settings -> {
                    // The position past the catalog is the unavailable current selection, so it is
                    // labelled from conditionId.
                    if (settings.value() > CATALOG.conditions().size()) {
                        return labelFor(conditionId);
                    }
                    return labelFor(CATALOG.idAt(settings.value()));
                }));
    }

    @Override
    public void setValueSettings(Player player, ValueSettingsBehaviour.ValueSettings valueSetting, boolean ctrlHeld) {
        // Only building players on the server side can change the selection.
        if (player == null || !player.mayBuild() || getWorld().isClientSide()) { return; }
        // The board has one row; only row 0 with a catalog index is applied.
        if (valueSetting.row() == 0 && valueSetting.value() >= 0
                && valueSetting.value() <= CATALOG.conditions().size()) {
            setValue(valueSetting.value());
        }
    }

    @Override public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // A non-string tag becomes an id that is not in the catalog, so it shows as unavailable
        // and never matches; a missing tag reads as empty, which is original mode.
        conditionId = tag.contains(TAG_CONDITION) && !tag.contains(TAG_CONDITION, Tag.TAG_STRING)
                ? "invalid:cfc_observation" : tag.getString(TAG_CONDITION);
        argument = readArgument(tag, conditionId);
        // Unlike select, this neither marks the block entity changed nor resends data.
        value = selectionIndex(conditionId);
    }

    private static int readArgument(CompoundTag tag, String selectedId) {
        if (tag.contains(TAG_ARGUMENT)) {
            // A non-int argument becomes Integer.MIN_VALUE, which is outside the 1..64 parameter
            // range, so matching fails and the label shows "?".
            return tag.contains(TAG_ARGUMENT, Tag.TAG_INT)
                    ? tag.getInt(TAG_ARGUMENT) : Integer.MIN_VALUE;
        }
        ObservableSchema.Condition<?> condition = CATALOG.find(selectedId);
        // With no argument tag the condition's default is used, or 1.
        return condition == null || condition.parameter() == null
                ? 1 : condition.parameter().defaultValue();
    }

    @Override public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putString(TAG_CONDITION, conditionId);
        tag.putInt(TAG_ARGUMENT, argument);
    }

    @Override public boolean writeToClipboard(HolderLookup.Provider registries, CompoundTag tag, Direction side) {
        tag.putString(TAG_CONDITION, conditionId);
        tag.putInt(TAG_ARGUMENT, argument);
        return true;
    }

    @Override
    public boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player,
            Direction side, boolean simulate) {
        // A paste needs a string condition tag and a player who may build; a simulated paste or a
        // client-side paste only reports success.
        if (!tag.contains(TAG_CONDITION, Tag.TAG_STRING) || !player.mayBuild()) { return false; }
        if (!simulate && !getWorld().isClientSide()) {
            // Pasting goes through select, so the block is marked changed and synced, and unknown
            // ids are kept as they are.
            select(tag.getString(TAG_CONDITION), readArgument(tag, tag.getString(TAG_CONDITION)));
        }
        return true;
    }

    /** Detector filter slot that moves aside when a parameter slot shares the face. */
    static final class ObservationSlot extends FilteredDetectorFilterSlot {
        private final boolean parameterSlot;
        /**
         * The default here is replaced by the behaviour's constructor.
         */
        BooleanSupplier split = () -> true;

        ObservationSlot(boolean parameterSlot) {
            super(false);
            this.parameterSlot = parameterSlot;
        }
        @Override public float getScale() { return 0.375F; }

        @Override
        protected Vec3 getSouthLocation() {
            // Heights are in sixteenths of a block: 11 for the condition slot or 5 for the
            // parameter slot when split, otherwise centred at 8.
            double y = split.getAsBoolean() ? (parameterSlot ? 5 : 11) : 8;
            return new Vec3(0.5, y / 16.0, 0.96875);
        }

        @Override
        protected boolean isSideActive(BlockState state, Direction direction) {
            // Active only on faces other than the target face and where the parent slot would not
            // be active.
            return direction != DirectedDirectionalBlock.getTargetDirection(state)
                    && !super.isSideActive(state, direction);
        }
    }

}
