/*
 * Drives the redstone proxy's frequency-editing screen as one menu class used on both sides: the
 * server instance holds the block entity and an editable list of channel frequencies, while the
 * client instance has none and reads synced values instead. Each channel is shown as a row of two
 * frequency slots, and only five rows are visible at once, paged by channelView. Button clicks on
 * the server add, remove or scroll channels, bump viewGeneration and push the slots and data to
 * the client. The client predicts each click in prepareClientButton and keeps its slots disabled
 * until the synced generation matches the one it expects.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.WirelessRedstoneFrequency;
import ace.flight.redstone.WirelessRedstoneSlot;
import ace.flight.util.DataSlotCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class FlightControlRedstoneProxyMenu extends AbstractContainerMenu {
    /**
     * Each synced int uses a pair of data slots at base and base + 1, split and rejoined by
     * DataSlotCodec, so the indices step by two and DATA_COUNT is the total slot count.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_GENERATION = 8;
    private static final int DATA_VIEW = 10;
    private static final int DATA_COUNT = 12;

    private final @Nullable FlightControlRedstoneProxyBlockEntity blockEntity;
    /**
     * Client-side copy of the raw data-slot values, written only through ProxyDataSlot.set; the
     * server computes live values instead.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public static final int FREQUENCY_X = 400;
    public static final int FACE_Y = 24;
    public static final int FACE_HEIGHT = 37;
    public static final int INVENTORY_X = 141;
    public static final int INVENTORY_Y = 235;
    public static final int VISIBLE_CHANNELS = 5;
    public static final int FREQUENCY_SLOTS = VISIBLE_CHANNELS * 2;
    public static final int ADD_CHANNEL = 0;
    public static final int REMOVE_CHANNEL_BASE = 1;
    public static final int CHANNEL_VIEW_BASE = 512;
    /**
     * Server-side working list of channels; the ten frequency slots mirror channels channelView to
     * channelView + 4 of it and are written back by storeVisibleFrequencies.
     */
    private final List<WirelessRedstoneFrequency> draftFrequencies = new ArrayList<>();
    private int channelView;
    private int clientChannelCount;
    /**
     * Server counter bumped on each accepted button; expectedGeneration is the client's prediction
     * of it after its own clicks.
     */
    private int viewGeneration;
    private int expectedGeneration;
    private boolean channelPage;
    private final SimpleContainer frequencies = new SimpleContainer(FREQUENCY_SLOTS);
    private boolean frequenciesEditable;
    /**
     * Proxy id and configuration revision captured when the draft was built, so a draft that no
     * longer matches the block entity stops accepting edits.
     */
    private UUID draftProxyId;
    private long draftRevision;

    public FlightControlRedstoneProxyMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public FlightControlRedstoneProxyMenu(
            int containerId,
            Inventory playerInventory,
            @Nullable FlightControlRedstoneProxyBlockEntity blockEntity
    ) {
        this(
                containerId,
                playerInventory,
                blockEntity,
                PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_MENU_TYPE
        );
    }

    FlightControlRedstoneProxyMenu(
            int containerId,
            Inventory playerInventory,
            @Nullable FlightControlRedstoneProxyBlockEntity blockEntity,
            MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < FREQUENCY_SLOTS; i++) {
            int slot = i;
            // Slot i sits in row i / 2 and column i % 2; slot 3, for example, lands at x 422, y 24
            // + 37 + 16 = 77. The lambda keeps a slot active only while editing is on, the server
            // owns it or the client is on the channel page and synchronized, and its row maps to
            // an existing channel.
            addSlot(new WirelessRedstoneSlot(
                    frequencies,
                    i,
                    FREQUENCY_X + (i % 2) * 22,
                    FACE_Y + (i / 2) * FACE_HEIGHT + 16,
                    () -> frequenciesEditable
                            && (blockEntity != null || channelPage && viewSynchronized())
                            && channelView + frequenciesRow(slot) < channelCount()));
        }
        // Player inventory fills menu slots 10 to 36 for the three main rows and 37 to 45 for the
        // hotbar, drawn 58 pixels below the top row.
        if (playerInventory != null) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 9; col++) {
                    addSlot(new Slot(playerInventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
                }
            }
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col, INVENTORY_X + col * 18, INVENTORY_Y + 58));
            }
        }
        // Data slots are added last and in the same order on both sides, so index i pairs up
        // between server and client.
        for (int i = 0; i < clientData.length; i++) {
            addDataSlot(new ProxyDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public @Nullable FlightControlRedstoneProxyBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    public void setFrequenciesEditable(boolean editable) {
        if (blockEntity == null) frequenciesEditable = editable;
    }

    /**
     * Server only. Unless an existing draft is kept, rebuilds the draft from the block entity's
     * channel inputs, clamps the view to the new size and refills the slots; it then records the
     * id and revision the draft belongs to and pushes everything to the client.
     */
    public void prepareFrequencySnapshot(boolean ready, boolean retainDraft) {
        if (blockEntity == null) return;
        if (!retainDraft || draftProxyId == null) {
            draftFrequencies.clear();
            blockEntity.getChannelInputs().forEach(input -> draftFrequencies.add(input.frequency()));
            channelView = Math.clamp(channelView, 0, Math.max(0, draftFrequencies.size() - VISIBLE_CHANNELS));
            loadVisibleFrequencies();
        }
        draftProxyId = blockEntity.getProxyId();
        draftRevision = blockEntity.getConfigurationRevision();
        frequenciesEditable = ready;
        broadcastChanges();
        sendAllDataToRemote();
    }

    public boolean frequencyDraftMatches(UUID proxyId, long revision) {
        // Any change to the block entity's proxy id or configuration revision makes this false and
        // so freezes editing of the old draft.
        return frequenciesEditable && proxyId.equals(draftProxyId) && revision == draftRevision;
    }

    private static int frequenciesRow(final int slot) {
        return slot / 2;
    }

    public int channelCount() {
        // The server counts its draft; the client uses the count installed through
        // installChannelCount or prepareClientButton.
        return blockEntity == null ? clientChannelCount : draftFrequencies.size();
    }

    public int channelView() {
        return channelView;
    }

    public boolean viewSynchronized() {
        // On the client this turns false after a predicted button and true again once the server's
        // incremented generation arrives.
        return blockEntity != null
                || intValue(DATA_GENERATION) == expectedGeneration;
    }

    public void setChannelPage(final boolean visible) {
        channelPage = visible;
    }

    public void installChannelCount(final int count) {
        clientChannelCount = count;
        // Takes the server's view, clamped so a full page fits; with 7 channels the view ranges
        // from 0 to 2. Resetting expectedGeneration accepts whatever generation is synced right
        // now.
        channelView = Math.clamp(intValue(DATA_VIEW), 0, Math.max(0, count - VISIBLE_CHANNELS));
        expectedGeneration = intValue(DATA_GENERATION);
    }

    public void prepareClientButton(
            final int button,
            final int nextCount,
            final int nextView
    ) {
        if (blockEntity != null) return;
        clientChannelCount = nextCount;
        channelView = nextView;
        expectedGeneration++;
        // Clearing the slots hides stale items until the server's reloaded frequencies arrive.
        for (int i = 0; i < FREQUENCY_SLOTS; i++) frequencies.setItem(i, ItemStack.EMPTY);
    }

    private void storeVisibleFrequencies() {
        // Rows past the end of the draft are not written back, so empty slots below the last
        // channel never grow the list.
        for (int row = 0; row < VISIBLE_CHANNELS && channelView + row < draftFrequencies.size(); row++) draftFrequencies.set(channelView + row, new WirelessRedstoneFrequency(frequencies.getItem(row * 2), frequencies.getItem(row * 2 + 1)));
    }

    private void loadVisibleFrequencies() {
        for (int row = 0; row < VISIBLE_CHANNELS; row++) {
            // Rows past the last channel are filled from WirelessRedstoneFrequency.EMPTY so those
            // slots show nothing.
            final var frequency = channelView + row < draftFrequencies.size() ? draftFrequencies.get(channelView + row) : WirelessRedstoneFrequency.EMPTY;
            frequencies.setItem(row * 2, frequency.first());
            frequencies.setItem(row * 2 + 1, frequency.second());
        }
    }

    public List<WirelessRedstoneFrequency> frequencyDraft() {
        // Visible slot contents are flushed first so edits on the current page are included in the
        // returned copy.
        storeVisibleFrequencies();
        return List.copyOf(draftFrequencies);
    }

    public boolean clickMenuButton(final Player player, final int button) {
        // Refuses the click unless the player may use the menu, the draft still matches the block
        // entity and no blueprint restore is pending.
        if (blockEntity == null || !stillValid(player) || player.isSpectator() || !frequencyDraftMatches(blockEntity.getProxyId(), blockEntity.getConfigurationRevision()) || blockEntity.isBlueprintLinkedTargetRestoreDeferred()) return false;
        // Saves visible edits before the list shifts, since removing a channel changes which
        // channel each row shows.
        storeVisibleFrequencies();
        // Button 0 adds a channel up to 256; buttons 1 to size remove channel button - 1, so
        // button 3 removes index 2; buttons 512 to 767 set the first visible channel. Any other
        // id, including 0 when the list is full, is refused.
        if (button == ADD_CHANNEL && draftFrequencies.size() < 256) draftFrequencies.add(WirelessRedstoneFrequency.EMPTY);
        else if (button >= REMOVE_CHANNEL_BASE && button < REMOVE_CHANNEL_BASE + draftFrequencies.size()) draftFrequencies.remove(button - REMOVE_CHANNEL_BASE);
        else if (button < CHANNEL_VIEW_BASE || button >= CHANNEL_VIEW_BASE + 256) return false;
        else channelView = button - CHANNEL_VIEW_BASE;
        // Clamps after every action; with 7 channels, button 520 asks for view 8 and ends at 2.
        channelView = Math.clamp(channelView, 0, Math.max(0, draftFrequencies.size() - VISIBLE_CHANNELS));
        // Lets the client's viewSynchronized detect that this click has been applied.
        viewGeneration++;
        loadVisibleFrequencies();
        broadcastChanges();
        sendAllDataToRemote();
        return true;
    }

    @Override
    public void clicked(int slot, int button, ClickType clickType, Player player) {
        if (!stillValid(player) || player.isSpectator()) return;
        // Frequency slots never reach the normal slot click logic; the click is swallowed even
        // when editing is not allowed.
        if (slot >= 0 && slot < FREQUENCY_SLOTS) {
            // On the client there is no block entity to compare against, so only the local checks
            // below apply.
            final boolean current = blockEntity == null
                    || frequencyDraftMatches(blockEntity.getProxyId(), blockEntity.getConfigurationRevision())
                        && !blockEntity.isBlueprintLinkedTargetRestoreDeferred();
            if (frequenciesEditable && current
                    && slot / 2 + channelView < channelCount()
                    && (blockEntity != null || viewSynchronized()))
                WirelessRedstoneSlot.click(frequencies, slot, button, clickType, getCarried());
            return;
        }
        super.clicked(slot, button, clickType, player);
    }

    @Override
    public boolean canDragTo(final Slot slot) {
        // Frequency slots are kept out of drag splitting and double-click collection, so items
        // enter them only through WirelessRedstoneSlot.click.
        return !(slot instanceof WirelessRedstoneSlot) && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        return !(slot instanceof WirelessRedstoneSlot) && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-click moves nothing in either direction.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        final var pos = getBlockPos();
        // On the server the entity at the position must still be this exact instance, so a removed
        // or replaced block closes the menu.
        if (blockEntity != null && (blockEntity.isRemoved() || player.level().getBlockEntity(pos) != blockEntity)) return false;
        // 64 is a squared distance, so the player must be within 8 blocks of the block's center.
        return player.level().getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    private int getDataValue(int index) {
        // On the client, raw values are returned exactly as received.
        if (blockEntity == null) return clientData[index];
        // Rounds the index down to its pair base; index 5 gives base 4 and part 1 of the Y
        // coordinate.
        final int base = index - index % 2;
        final int value = switch (base) {
            // Always 1 on the server, which is what hasServerData reads on the client.
            case DATA_READY -> 1;
            case DATA_X -> blockEntity.getBlockPos().getX();
            case DATA_Y -> blockEntity.getBlockPos().getY();
            case DATA_Z -> blockEntity.getBlockPos().getZ();
            case DATA_GENERATION -> viewGeneration;
            case DATA_VIEW -> channelView;
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(value, index - base);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(
                getDataValue(baseIndex),
                getDataValue(baseIndex + 1));
    }

    private final class ProxyDataSlot extends DataSlot {
        private final int index;

        ProxyDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Incoming synced values land here on the client.
            clientData[index] = value;
        }
    }
}
