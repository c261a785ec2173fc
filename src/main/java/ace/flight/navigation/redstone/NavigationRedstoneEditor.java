/*
 * Holds the menu-side copy of a terminal's navigation redstone rules, and works as a server
 * instance (output present) or a client mirror (output null). The server applies client actions to
 * a local view, keeps frequency items in a 64-slot ghost container, and pushes a snapshot through
 * the sender whenever dirty is set. The client swaps in received snapshots through accept and
 * bumps version. Edits only reach the terminal when APPLY succeeds against the revision the view
 * was based on. A stale revision sets the conflict flag, which blocks further edits until REVERT.
 */
package ace.flight.navigation.redstone;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.redstone.WirelessRedstoneSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu-side editor for navigation redstone rules; edits stay local until applied to the terminal's output. */
public final class NavigationRedstoneEditor {
  public static final int REQUEST = 0;
  public static final int PAGE = 1;
  public static final int ADD = 2;
  public static final int REMOVE = 3;
  public static final int WAYPOINT = 4;
  public static final int THRESHOLD = 5;
  public static final int APPLY = 6;
  public static final int REVERT = 7;
  /**
   * Two ghost slots per rule, so 64 slots cover all 32 rules: slot n belongs to rule n / 2, with
   * even slots holding the first item and odd slots the second.
   */
  public static final int GHOST_SLOTS = 64;
  private final NavigationRedstoneOutput output;
  private final Runnable changed;
  /**
   * Frequency items live here while being edited, not in view; snapshot pairs them back with the
   * view's rules.
   */
  private final SimpleContainer frequencies = new SimpleContainer(GHOST_SLOTS);
  private NavigationRedstoneSnapshot view;
  /**
   * -1 means closed, so no slot is visible and edits are ignored; 0 to 8 pick a page of three
   * non-fixed rules, since 27 such rules at three per page make 9 pages.
   */
  private int page = -1;
  private int version;
  private boolean dirty;
  private Consumer<NavigationRedstoneSnapshot> sender = snapshot -> {
  };

  public NavigationRedstoneEditor(NavigationTerminalBlockEntity host) {
    this(host == null ? null : host.redstoneOutput(), host == null ? () -> {
    } : host::setChanged);
  }

  NavigationRedstoneEditor(NavigationRedstoneOutput output, Runnable changed) {
    this.output = output;
    this.changed = changed;
    // The server gets a random session that clients must echo back; the client starts with the
    // zero UUID, which accept treats as unbound.
    view =
        new NavigationRedstoneSnapshot(
            output == null ? new UUID(0, 0) : UUID.randomUUID(),
            output == null ? 0 : output.revision(),
            output == null ? NavigationRedstoneOutput.defaults() : output.rules(),
            false);
    fill();
    // The listener is added after the first fill, so construction does not mark dirty; from here
    // on, any container change, including later fills, schedules a broadcast.
    frequencies.addListener(ignored -> dirty = true);
  }

  /**
   * Ghost slots sit in two columns at x 249 and 271, with y from rowY; the player's main inventory
   * uses indices 9 to 35 and the hotbar uses 0 to 8.
   */
  public List<Slot> slots(Inventory inventory) {
    ArrayList<Slot> slots = new ArrayList<>();
    for (int index = 0; index < GHOST_SLOTS; index++) {
      int row = index / 2;
      slots.add(new WirelessRedstoneSlot(frequencies, index, 249 + index % 2 * 22, rowY(row), () -> visible(row)));
    }
    if (inventory != null) {
      for (int row = 0; row < 3; row++) {
        for (int column = 0; column < 9; column++) {
          slots.add(playerSlot(inventory, column + row * 9 + 9, 72 + column * 18, 282 + row * 18));
        }
      }
      for (int column = 0; column < 9; column++) {
        slots.add(playerSlot(inventory, column, 72 + column * 18, 340));
      }
    }
    return slots;
  }

  private Slot playerSlot(Inventory inventory, int slot, int x, int y) {
    return new Slot(inventory, slot, x, y) {
      @Override
      public boolean isActive() {
        return page >= 0;
      }
    };
  }

  public int version() {
    return version;
  }

  public int page() {
    return page;
  }

  /**
   * Only the client mirror takes the page directly; the server changes page only through a PAGE
   * action.
   */
  public void clientPage(int value) {
    if (output == null) {
      page = value;
    }
  }

  public void sender(Consumer<NavigationRedstoneSnapshot> value) {
    sender = value;
  }

  public NavigationRedstoneSnapshot snapshot() {
    ArrayList<NavigationRedstoneRule> rules = new ArrayList<>();
    for (int index = 0; index < view.rules().size(); index++) {
      rules.add(view.rules().get(index).withItems(frequencies.getItem(index * 2), frequencies.getItem(index * 2 + 1)));
    }
    return new NavigationRedstoneSnapshot(view.session(), view.revision(), rules, view.conflict());
  }

  /**
   * Only the client accepts: while its session is the zero UUID it takes any snapshot and adopts
   * that session, and afterwards only snapshots with a matching session. version lets the screen
   * notice new data.
   */
  public void accept(NavigationRedstoneSnapshot value) {
    if (output != null
        || (!view.session().equals(new UUID(0, 0)) && !view.session().equals(value.session()))) {
      return;
    }
    view = value;
    fill();
    version++;
  }

  private void fill() {
    for (int slot = 0; slot < GHOST_SLOTS; slot++) {
      int index = slot / 2;
      frequencies.setItem(
          slot,
          index >= view.rules().size()
              ? ItemStack.EMPTY
              : slot % 2 == 0 ? view.rules().get(index).first() : view.rules().get(index).second());
    }
  }

  /**
   * Keeps the session, rebuilds the container from the new rules and marks dirty, so the client
   * receives the result on the next broadcast.
   */
  private void set(List<NavigationRedstoneRule> rules, long revision, boolean conflict) {
    view = new NavigationRedstoneSnapshot(view.session(), revision, rules, conflict);
    fill();
    dirty = true;
  }

  public void broadcast() {
    // The snapshot is sent once after any change or explicit request, not every tick.
    if (output != null && dirty) {
      dirty = false;
      sender.accept(snapshot());
    }
  }

  /**
   * The checks run in order: REQUEST needs no session, PAGE works while closed, all other actions
   * need an open page, REVERT still works under a conflict, and everything else is blocked by a
   * conflict.
   */
  public void action(UUID session, int action, int row, int value) {
    if (output == null) {
      return;
    }
    if (action == REQUEST) {
      dirty = true;
      return;
    }
    if (!view.session().equals(session)) {
      return;
    }
    if (action == PAGE) {
      if (value >= -1 && value <= 8) {
        page = value;
      }
      return;
    }
    if (page < 0) {
      return;
    }
    if (action == REVERT) {
      set(output.rules(), output.revision(), false);
      return;
    }
    if (view.conflict()) {
      return;
    }
    // The rules come from snapshot, so items placed in ghost slots travel with both applied and
    // edited rules.
    ArrayList<NavigationRedstoneRule> rules = new ArrayList<>(snapshot().rules());
    if (action == APPLY) {
      // On rejection the local edits stay and conflict is set; the user must REVERT, which reloads
      // the terminal's rules and revision.
      if (output.replace(view.revision(), rules)) {
        changed.run();
        set(rules, output.revision(), false);
      } else {
        set(rules, view.revision(), true);
      }
      return;
    }
    // ADD appends a PROGRESS rule without checking row or page, up to the 32-rule limit.
    if (action == ADD) {
      if (rules.size() < NavigationRedstoneOutput.MAX_RULES) {
        rules.add(NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.PROGRESS));
        set(rules, view.revision(), false);
      }
      return;
    }
    // Fixed rules cannot be edited or removed, and the row must be on the open page; for example,
    // row 11 gives (11 - 5) / 3 = 2, so it is editable only on page 2.
    if (row < NavigationRedstoneOutput.FIXED_RULES || row >= rules.size() || (row - NavigationRedstoneOutput.FIXED_RULES) / 3 != page) {
      return;
    }
    NavigationRedstoneRule old = rules.get(row);
    switch (action) {
      // Removing shifts later rules up; set then refills the container, so each remaining rule
      // keeps its items.
      case REMOVE -> rules.remove(row);
      case WAYPOINT -> {
        if (value < 1 || value > 9) {
          return;
        }
        rules.set(row, new NavigationRedstoneRule(old.kind(), value, old.threshold(), old.first(), old.second()));
      }
      case THRESHOLD -> {
        if (value < 0 || value > 99) {
          return;
        }
        rules.set(row, new NavigationRedstoneRule(old.kind(), old.waypoint(), value, old.first(), old.second()));
      }
      default -> {
        return;
      }
    }
    set(rules, view.revision(), false);
  }

  /**
   * Fixed rows show on every open page, and other rows only on their own page.
   */
  public boolean visible(int row) {
    return page >= 0 && row < view.rules().size()
        && (row < NavigationRedstoneOutput.FIXED_RULES
            || (row - NavigationRedstoneOutput.FIXED_RULES) / 3 == page);
  }

  /**
   * Row 3 gives 36 + 3 × 24 = 108; row 11 gives 178 + 0 × 28 = 178; row 13 gives 178 + 2 × 28 =
   * 234.
   */
  public static int rowY(int row) {
    return row < NavigationRedstoneOutput.FIXED_RULES ? 36 + row * 24 : 178 + (row - 5) % 3 * 28;
  }

  /**
   * Returns false for non-ghost slots so normal menu handling continues; ghost slots change only
   * when there is no conflict and their row is visible.
   */
  public boolean click(int slot, int button, ClickType type, ItemStack carried) {
    if (slot < 0 || slot >= GHOST_SLOTS) {
      return false;
    }
    if (!view.conflict() && visible(slot / 2)) {
      WirelessRedstoneSlot.click(frequencies, slot, button, type, carried);
    }
    // Clicks on ghost slots are always consumed, even when the slot is locked or hidden.
    return true;
  }

  public static boolean ghost(Slot slot) {
    return slot instanceof WirelessRedstoneSlot;
  }
}
