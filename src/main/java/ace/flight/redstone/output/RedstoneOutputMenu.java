/*
 * Edits a draft of output channels, each with a port id, two frequency references and an enabled
 * flag. The server builds it from the host's component and mirrors each channel's frequencies into
 * 64 ghost slots, two per channel. Actions from handleAction rebuild the draft through setDraft,
 * which refills the slots and sets dirty so broadcastChanges sends one snapshot through the
 * installed sender. On the client there is no host: snapshots arrive through acceptSnapshot for
 * the same session, and viewVersion counts them. APPLY writes the draft back by revision, and a
 * failed write puts the draft in conflict, which blocks later edits.
 */
package ace.flight.redstone.output;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Server-authoritative menu for 32 independent frequency-pair editor channels. */
public final class RedstoneOutputMenu extends AbstractContainerMenu {
    /**
     * Action codes for handleAction. ADD ignores the row, SELECT needs any existing row, and the
     * rest act only on the selected row.
     */
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int PREVIOUS_PORT = 2;
    public static final int NEXT_PORT = 3;
    public static final int TOGGLE = 4;
    public static final int APPLY = 5;
    public static final int SELECT = 6;
    /**
     * Two ghost slots per channel, so 64 slots cover the 32 channels that ADD allows; slot 2r
     * holds row r's first frequency and 2r+1 its second.
     */
    public static final int GHOST_SLOTS = 64;

    /**
     * Frequencies live here rather than in view; snapshot() merges the two.
     */
    private final SimpleContainer frequencies = new SimpleContainer(GHOST_SLOTS);
    private final RedstoneOutputHost host;
    /**
     * Kept from construction so stillValid can tell when the host starts returning a different
     * block entity or component instance.
     */
    private final BlockEntity originalBlockEntity;
    private final RedstoneOutputComponent component;
    private RedstoneOutputEditorSnapshot view;
    /**
     * Drafts are dropped until setSnapshotSender installs a real sender.
     */
    private Consumer<RedstoneOutputEditorSnapshot> sender = snapshot -> {};
    /**
     * Set by setDraft and by any change to the ghost container; cleared by broadcastChanges on the
     * server.
     */
    private boolean dirty;
    private int viewVersion;

    /** Server constructor. */
    public RedstoneOutputMenu(MenuType<?> type, int id, Inventory inventory, RedstoneOutputHost host) {
        // A fresh random session ties later actions and packets to this opening; -1 means no row
        // is selected, and the draft starts without conflict.
        this(type, id, inventory, host, new RedstoneOutputEditorSnapshot(
                UUID.randomUUID(), host.redstoneOutputs().revision(), host.redstoneOutputs().ports(),
                host.redstoneOutputs().channels(), -1, false));
    }

    /** Client constructor; the menu has no host. */
    public RedstoneOutputMenu(MenuType<?> type, int id, Inventory inventory, RedstoneOutputEditorSnapshot snapshot) {
        this(type, id, inventory, null, snapshot);
    }

    public RedstoneOutputMenu(MenuType<?> type, int id, Inventory inventory, RedstoneOutputHost host,
            RedstoneOutputEditorSnapshot snapshot) {
        super(type, id);
        this.host = host;
        this.originalBlockEntity = host == null ? null : host.redstoneOutputBlockEntity();
        this.component = host == null ? null : host.redstoneOutputs();
        this.view = snapshot;
        // Ghost slots are added first, so menu slot ids 0..63 equal container indices, which
        // clicked and quickMoveStack rely on.
        for (int i = 0; i < GHOST_SLOTS; i++) addSlot(new FrequencySlot(i));
        if (inventory != null) {
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 9; col++)
                    addSlot(new Slot(inventory, col + row * 9 + 9, 80 + col * 18, 228 + row * 18));
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 80 + col * 18, 286));
        }
        // Filled before the listener is attached, so the initial copy does not mark the menu
        // dirty.
        fillFrequencies();
        frequencies.addListener(container -> dirty = true);
    }

    /** Installs the callback that receives changed drafts. */
    public void setSnapshotSender(Consumer<RedstoneOutputEditorSnapshot> sender) {
        this.sender = sender;
    }

    public int viewVersion() { return viewVersion; }

    /** Returns the current draft with frequencies taken from the ghost slots. */
    public RedstoneOutputEditorSnapshot snapshot() {
        ArrayList<RedstoneOutputChannel> channels = new ArrayList<>();
        for (int i = 0; i < view.channels().size(); i++) {
            RedstoneOutputChannel source = view.channels().get(i);
            // Channel i reads slots 2i and 2i+1; port and enabled flag still come from view.
            channels.add(new RedstoneOutputChannel(source.portId(), frequencies.getItem(i * 2),
                    frequencies.getItem(i * 2 + 1), source.enabled()));
        }
        return new RedstoneOutputEditorSnapshot(view.session(), view.revision(), view.ports(), channels,
                view.selected(), view.conflict());
    }

    /** Accepts only a packet for the currently opened synchronization session. */
    public void acceptSnapshot(RedstoneOutputEditorSnapshot snapshot) {
        // On the server host is set, so this always returns; a packet from another session is
        // dropped.
        if (host != null || !view.session().equals(snapshot.session())) return;
        view = snapshot;
        fillFrequencies();
        viewVersion++;
    }

    private void fillFrequencies() {
        for (int i = 0; i < GHOST_SLOTS; i++) {
            // For example, i = 5 is row 2's second frequency; slots past the last row are emptied.
            frequencies.setItem(i, i / 2 >= view.channels().size() ? ItemStack.EMPTY
                    : i % 2 == 0 ? view.channels().get(i / 2).first() : view.channels().get(i / 2).second());
        }
    }

    private void setDraft(List<RedstoneOutputChannel> channels, int selected, boolean conflict) {
        view = new RedstoneOutputEditorSnapshot(view.session(), view.revision(), view.ports(), channels,
                selected, conflict);
        fillFrequencies();
        // Set explicitly so a change in selection or conflict alone is still sent.
        dirty = true;
    }

    /** Authenticates actions against the exact live menu instance and snapshot session. */
    public boolean handleAction(Player player, UUID session, int action, int row) {
        // Only the server acts, and only for the player's currently open menu with a matching
        // session.
        if (host == null || player.containerMenu != this || !view.session().equals(session)
                || !stillValid(player)) return false;
        if (action == APPLY) {
            if (!applyDraft()) return false;
            if (player instanceof ServerPlayer serverPlayer) serverPlayer.closeContainer();
            return true;
        }
        return editDraft(action, row);
    }

    boolean applyDraft() {
        if (component == null || view.conflict()) return false;
        // The write is checked against the revision the draft began from. On refusal the edited
        // channels are kept but conflict is set, which deactivates the ghost slots and makes
        // editDraft and applyDraft refuse from then on in this menu.
        if (!component.replace(view.revision(), snapshot().channels())) {
            setDraft(snapshot().channels(), view.selected(), true);
            return false;
        }
        // The block entity is marked for saving before the host is told.
        originalBlockEntity.setChanged();
        host.redstoneOutputsChanged();
        return true;
    }

    boolean editDraft(int action, int row) {
        // Built from snapshot() so frequencies placed in the ghost slots carry into the edited
        // draft.
        ArrayList<RedstoneOutputChannel> channels = new ArrayList<>(snapshot().channels());
        if (view.conflict()) return false;
        if (action == ADD) {
            if (channels.size() >= 32) return false;
            // A new channel uses the first listed port, starts enabled with empty frequencies, and
            // becomes the selected row.
            channels.add(new RedstoneOutputChannel(view.ports().getFirst().id(), ItemStack.EMPTY,
                    ItemStack.EMPTY, true));
            setDraft(channels, channels.size() - 1, false);
            return true;
        }
        if (row < 0 || row >= channels.size()) return false;
        if (action == SELECT) {
            setDraft(channels, row, false);
            return true;
        }
        if (row != view.selected()) return false;
        if (action == DELETE) {
            channels.remove(row);
            // Deleting clears the selection, since row indices after it shift down.
            setDraft(channels, -1, false);
            return true;
        }
        RedstoneOutputChannel old = channels.get(row);
        if (action == TOGGLE) {
            channels.set(row, new RedstoneOutputChannel(old.portId(), old.first(), old.second(), !old.enabled()));
        } else if (action == PREVIOUS_PORT || action == NEXT_PORT) {
            int index = 0;
            while (!view.ports().get(index).id().equals(old.portId())) index++;
            // Steps one port with wrap-around: with 3 ports, PREVIOUS from index 0 gives
            // floorMod(-1, 3) = 2.
            index = Math.floorMod(index + (action == NEXT_PORT ? 1 : -1), view.ports().size());
            channels.set(row, new RedstoneOutputChannel(view.ports().get(index).id(), old.first(),
                    old.second(), old.enabled()));
        } else return false;
        setDraft(channels, row, false);
        return true;
    }

    /** Sends the draft to the sender once after it changed. */
    @Override public void broadcastChanges() {
        super.broadcastChanges();
        // Only the server sends, and only once per broadcast however many edits came before it.
        if (host != null && dirty) {
            dirty = false;
            sender.accept(snapshot());
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu is always valid; on the server the same block entity and component
        // instances must still be in place and the player must be allowed to edit.
        return host == null || (host.redstoneOutputBlockEntity() == originalBlockEntity
                && host.redstoneOutputs() == component && host.canEditRedstoneOutputs(player));
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (!stillValid(player)) return;
        // Ghost slots never take or hold real items: shift-click clears one, and a left or right
        // pickup click stores a frequency reference of the carried stack while leaving the carried
        // stack as it is. Other click types, and clicks on a slot of an unselected row, do
        // nothing.
        if (slotId >= 0 && slotId < GHOST_SLOTS) {
            Slot slot = slots.get(slotId);
            if (!slot.isActive()) return;
            if (type == ClickType.QUICK_MOVE) slot.set(ItemStack.EMPTY);
            else if (type == ClickType.PICKUP && (button == 0 || button == 1))
                slot.set(RedstoneOutputChannel.frequencyReference(getCarried()));
            return;
        }
        if (type == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        super.clicked(slotId, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotId) {
        // No item ever moves here, so the result is always EMPTY; nothing happens during a
        // conflict.
        if (!stillValid(player) || slotId < 0 || slotId >= slots.size() || view.conflict())
            return ItemStack.EMPTY;
        if (slotId < GHOST_SLOTS) {
            if (slots.get(slotId).isActive()) slots.get(slotId).set(ItemStack.EMPTY);
        } else if (view.selected() >= 0 && slots.get(slotId).hasItem()) {
            // Fills the first empty slot of the selected pair, e.g. selected row 3 tries slots 6
            // then 7; if both are filled nothing changes.
            for (int i = view.selected() * 2; i < view.selected() * 2 + 2; i++) {
                if (!slots.get(i).hasItem()) {
                    slots.get(i).set(RedstoneOutputChannel.frequencyReference(slots.get(slotId).getItem()));
                    break;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps ghost slots out of double-click gathering and drag distribution.
        return !(slot instanceof FrequencySlot) && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return !(slot instanceof FrequencySlot) && super.canDragTo(slot);
    }

    /**
     * All pairs share one screen position, and isActive decides which pair is in use: only the
     * selected row's, and none during a conflict. Items can never be picked up from these slots.
     */
    private final class FrequencySlot extends Slot {
        private final int row;
        FrequencySlot(int index) {
            super(frequencies, index, 140 + (index % 2) * 22, 190);
            row = index / 2;
        }
        @Override public boolean isActive() {
            return row == view.selected() && !view.conflict();
        }
        @Override public boolean mayPlace(ItemStack stack) { return isActive(); }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public int getMaxStackSize() { return 1; }
    }
}
