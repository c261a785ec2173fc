/*
 * Keeps the settings of an aerodynamic trail emitter as whole numbers in tenths or percent. Each
 * setter clamps its value to a fixed range and then saves it and pushes it to clients, and loading
 * clamps the same way. A menu reads and writes these values through the `data` slots, and also
 * through button ids decoded by `adjustFromButton`. One redstone action, the master switch,
 * combines with `defaultEnabled` to decide `isActive`, and signals are tracked per proxy source.
 * Proxy linking is delegated to `RedstoneProxyLinkState`, and after every link or claim change the
 * public slot fields and the cached claim set are rebuilt from it.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class AerodynamicTrailCreatorBlockEntity extends BlockEntity implements MenuProvider, RedstoneControllable {
    public static final int DEFAULT_MODULE_COLOR = 0x8A8A8A;
    public static final int DEFAULT_TRAIL_RED = 255;
    public static final int DEFAULT_TRAIL_GREEN = 255;
    public static final int DEFAULT_TRAIL_BLUE = 255;
    public static final int DEFAULT_TRAIL_ALPHA = 118;
    public static final int DEFAULT_LENGTH_TENTHS = 800;
    public static final int DEFAULT_THICKNESS_TENTHS = 2;
    public static final int DEFAULT_MIN_SPEED_TENTHS = 0;
    public static final int DEFAULT_DENSITY_PERCENT = 100;
    /**
     * Colour button ids carry a full 24-bit RGB value offset by this base, e.g. 0x1FF8000 gives
     * rgb 0xFF8000, so red 255, green 128, blue 0; alpha is left unchanged.
     */
    public static final int COLOR_BUTTON_BASE = 0x1000000;
    public static final int COLOR_BUTTON_MAX = 0x1FFFFFF;
    /**
     * Matches case 11 in adjustFromButton, which flips defaultEnabled.
     */
    public static final int BUTTON_TOGGLE_DEFAULT = 11;
    /**
     * Must equal the number of indices 0–9 answered by data.get; adding a slot means changing
     * both.
     */
    public static final int DATA_COUNT = 10;

    public static final String ACTION_MASTER_SWITCH = "master_switch";

    /**
     * This list is what authoritativeExclusiveClaims scans, so only actions listed here can become
     * exclusive claims.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH, "action.create_flight_control.aerodynamic_trail_creator.master_switch", RedstoneSignalType.ON_OFF, true)
    ));

    private int moduleColor = DEFAULT_MODULE_COLOR;
    /**
     * Stored in tenths: the default 800 is reported by length() as 80.0.
     */
    private int lengthTenths = DEFAULT_LENGTH_TENTHS;
    private int thicknessTenths = DEFAULT_THICKNESS_TENTHS;
    private int red = DEFAULT_TRAIL_RED;
    private int green = DEFAULT_TRAIL_GREEN;
    private int blue = DEFAULT_TRAIL_BLUE;
    private int alpha = DEFAULT_TRAIL_ALPHA;
    private int minSpeedTenths = DEFAULT_MIN_SPEED_TENTHS;
    private int densityPercent = DEFAULT_DENSITY_PERCENT;
    /**
     * isActive is defaultEnabled XOR masterSwitchSignalHigh, so a high master switch inverts
     * whichever default is chosen.
     */
    private boolean defaultEnabled = true;
    private boolean masterSwitchSignalHigh = false;
    /**
     * Proxy-identified sources currently holding the master switch high; while any remain, the
     * signal counts as high.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();

    // ── Redstone proxy link state ─────────────────────────────
    public boolean hasLinkedProxy1 = false;
    /**
     * Mirror of slot 1 in proxyLinks, rewritten by syncLegacyProxyFieldsFromLinks; loading
     * rebuilds it from proxyLinks rather than from the lp1 keys.
     */
    public int proxy1LinkIndex = 0;
    @Nullable public BlockPos linkedProxy1Pos = null;

    /**
     * Mirror of slot 2, kept the same way as the slot 1 fields.
     */
    public boolean hasLinkedProxy2 = false;
    public int proxy2LinkIndex = 0;
    @Nullable public BlockPos linkedProxy2Pos = null;

    /**
     * Cached union of every linked proxy's claims, refreshed on load and after link or claim
     * changes, and handed out read-only.
     */
    private final Set<String> proxyClaimedActions = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();

    /**
     * Menu bridge: writes go through the same clamping setters as buttons, so values from the
     * client are range-checked and saved.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> lengthTenths;
                case 1 -> thicknessTenths;
                case 2 -> red;
                case 3 -> green;
                case 4 -> blue;
                case 5 -> alpha;
                case 6 -> minSpeedTenths;
                case 7 -> densityPercent;
                case 8 -> defaultEnabled ? 1 : 0;
                // Index 9 is derived and read-only: set has no case for it, so writes fall into
                // the empty default.
                case 9 -> isActive() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> setLengthTenths(value);
                case 1 -> setThicknessTenths(value);
                // Each channel write passes the current values for the other three, so alpha is
                // re-clamped too.
                case 2 -> setTrailColor(value, green, blue, alpha);
                case 3 -> setTrailColor(red, value, blue, alpha);
                case 4 -> setTrailColor(red, green, value, alpha);
                case 5 -> setTrailColor(red, green, blue, value);
                case 6 -> setMinSpeedTenths(value);
                case 7 -> setDensityPercent(value);
                case 8 -> setDefaultEnabled(value != 0);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public AerodynamicTrailCreatorBlockEntity(BlockPos pos, BlockState blockState) {
        super(PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE, pos, blockState);
    }

    public int moduleColor() {
        return moduleColor;
    }

    public double length() {
        return lengthTenths / 10.0;
    }

    public double thickness() {
        return thicknessTenths / 10.0;
    }

    public int red() {
        return red;
    }

    public int green() {
        return green;
    }

    public int blue() {
        return blue;
    }

    public int alpha() {
        return alpha;
    }

    public double minSpeedMetersPerSecond() {
        return minSpeedTenths / 10.0;
    }

    public int densityPercent() {
        return densityPercent;
    }

    public boolean defaultEnabled() {
        return defaultEnabled;
    }

    /**
     * Example: defaultEnabled true with the signal low gives active; the signal high gives
     * inactive. With defaultEnabled false, a high signal turns the trail on.
     */
    public boolean isActive() {
        return defaultEnabled != masterSwitchSignalHigh;
    }

    ContainerData data() {
        return data;
    }

    void setModuleColor(int color) {
        // Drops any bits above the low 24, e.g. 0xFF123456 becomes 0x123456.
        moduleColor = color & 0xFFFFFF;
        saveAndSync();
    }

    void adjustFromButton(int buttonId) {
        // Checked before the 12-bit range; the two ranges do not overlap, since 5095 is far below
        // 0x1000000.
        if (buttonId >= COLOR_BUTTON_BASE && buttonId <= COLOR_BUTTON_MAX) {
            int rgb = buttonId - COLOR_BUTTON_BASE;
            setTrailColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
            return;
        }
        // 12-bit packed RGB (4 bits per channel), expanded to 8 bits per channel
        if (buttonId >= 1000 && buttonId <= 5095) {
            // Example: buttonId 4968 gives packed 0xF80, so red4 15, green4 8, blue4 0, which
            // become 255, 136, 0. Multiplying by 17 maps 0–15 exactly onto 0–255, and the range
            // 1000–5095 covers all 4096 codes.
            int packed = buttonId - 1000;
            int red4 = (packed >> 8) & 0xF;
            int green4 = (packed >> 4) & 0xF;
            int blue4 = packed & 0xF;
            setTrailColor(red4 * 17, green4 * 17, blue4 * 17, alpha);
            return;
        }

        // Step sizes: length ±1.0, thickness ±0.1, alpha ±8, minimum speed ±5.0 m/s, density ±10
        // percent; the clamping in each setter stops repeated presses at the limits.
        switch (buttonId) {
            case 0 -> setLengthTenths(lengthTenths - 10);
            case 1 -> setLengthTenths(lengthTenths + 10);
            case 2 -> setThicknessTenths(thicknessTenths - 1);
            case 3 -> setThicknessTenths(thicknessTenths + 1);
            case 4 -> setTrailColor(red, green, blue, alpha - 8);
            case 5 -> setTrailColor(red, green, blue, alpha + 8);
            case 6 -> setMinSpeedTenths(minSpeedTenths - 50);
            case 7 -> setMinSpeedTenths(minSpeedTenths + 50);
            // Reset leaves moduleColor and defaultEnabled untouched.
            case 8 -> resetTrail();
            case 9 -> setDensityPercent(densityPercent - 10);
            case 10 -> setDensityPercent(densityPercent + 10);
            case 11 -> setDefaultEnabled(!defaultEnabled);
            default -> {
            }
        }
    }

    private void setLengthTenths(int value) {
        // Range 1.0–128.0 in the units returned by length().
        lengthTenths = clamp(value, 10, 1280);
        saveAndSync();
    }

    private void setThicknessTenths(int value) {
        // Range 0.1–8.0 as returned by thickness().
        thicknessTenths = clamp(value, 1, 80);
        saveAndSync();
    }

    private void setMinSpeedTenths(int value) {
        // Range 0.0–200.0 m/s as returned by minSpeedMetersPerSecond().
        minSpeedTenths = clamp(value, 0, 2000);
        saveAndSync();
    }

    private void setDensityPercent(int value) {
        // Density is limited to between 10 and 300 percent.
        densityPercent = clamp(value, 10, 300);
        saveAndSync();
    }

    private void setDefaultEnabled(boolean value) {
        // Skips the save and block update when the value is unchanged; this also makes writes of
        // the same value from the menu free.
        if (defaultEnabled == value) {
            return;
        }
        defaultEnabled = value;
        saveAndSync();
    }

    private void setTrailColor(int red, int green, int blue, int alpha) {
        this.red = clamp(red, 0, 255);
        this.green = clamp(green, 0, 255);
        this.blue = clamp(blue, 0, 255);
        // Alpha has a narrower range than the colour channels: 8–220 rather than 0–255.
        this.alpha = clamp(alpha, 8, 220);
        saveAndSync();
    }

    private void resetTrail() {
        // Fields are assigned directly rather than through the setters, so only one save and sync
        // happens instead of eight.
        lengthTenths = DEFAULT_LENGTH_TENTHS;
        thicknessTenths = DEFAULT_THICKNESS_TENTHS;
        red = DEFAULT_TRAIL_RED;
        green = DEFAULT_TRAIL_GREEN;
        blue = DEFAULT_TRAIL_BLUE;
        alpha = DEFAULT_TRAIL_ALPHA;
        minSpeedTenths = DEFAULT_MIN_SPEED_TENTHS;
        densityPercent = DEFAULT_DENSITY_PERCENT;
        saveAndSync();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * setChanged marks the entity for saving. sendBlockUpdated with UPDATE_ALL makes the server
     * send getUpdatePacket to clients. With no level yet, as during construction, only the dirty
     * mark applies.
     */
    private void saveAndSync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each missing key falls back to its default, so older or partial tags load with defaults
        // for the absent fields.
        moduleColor = tag.contains("ModuleColor") ? tag.getInt("ModuleColor") : DEFAULT_MODULE_COLOR;
        lengthTenths = tag.contains("LengthTenths") ? clamp(tag.getInt("LengthTenths"), 10, 1280) : DEFAULT_LENGTH_TENTHS;
        thicknessTenths = tag.contains("ThicknessTenths") ? clamp(tag.getInt("ThicknessTenths"), 1, 80) : DEFAULT_THICKNESS_TENTHS;
        red = tag.contains("TrailRed") ? clamp(tag.getInt("TrailRed"), 0, 255) : DEFAULT_TRAIL_RED;
        green = tag.contains("TrailGreen") ? clamp(tag.getInt("TrailGreen"), 0, 255) : DEFAULT_TRAIL_GREEN;
        blue = tag.contains("TrailBlue") ? clamp(tag.getInt("TrailBlue"), 0, 255) : DEFAULT_TRAIL_BLUE;
        alpha = tag.contains("TrailAlpha") ? clamp(tag.getInt("TrailAlpha"), 8, 220) : DEFAULT_TRAIL_ALPHA;
        minSpeedTenths = tag.contains("MinSpeedTenths") ? clamp(tag.getInt("MinSpeedTenths"), 0, 2000) : DEFAULT_MIN_SPEED_TENTHS;
        densityPercent = tag.contains("DensityPercent") ? clamp(tag.getInt("DensityPercent"), 10, 300) : DEFAULT_DENSITY_PERCENT;
        // A missing key means enabled, which matches the field's initial value.
        defaultEnabled = !tag.contains("defaultEnabled") || tag.getBoolean("defaultEnabled");
        // Only the boolean is stored; when the key is absent the current value is kept. The
        // per-source set is never written to the tag.
        if (tag.contains("masterSwitchHigh")) {
            masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        }

        // proxyLinks must load first, because the mirror fields and the claim cache below are both
        // read from it.
        proxyLinks.load(tag);
        syncLegacyProxyFieldsFromLinks();
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("ModuleColor", moduleColor);
        tag.putInt("LengthTenths", lengthTenths);
        tag.putInt("ThicknessTenths", thicknessTenths);
        tag.putInt("TrailRed", red);
        tag.putInt("TrailGreen", green);
        tag.putInt("TrailBlue", blue);
        tag.putInt("TrailAlpha", alpha);
        tag.putInt("MinSpeedTenths", minSpeedTenths);
        tag.putInt("DensityPercent", densityPercent);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);

        // Writes the mirror fields under the lp1 and lp2 keys; a position is written only when
        // that slot has one.
        tag.putBoolean("hasLP1", hasLinkedProxy1);
        tag.putInt("lp1Idx", proxy1LinkIndex);
        if (linkedProxy1Pos != null) {
            tag.putInt("lp1x", linkedProxy1Pos.getX());
            tag.putInt("lp1y", linkedProxy1Pos.getY());
            tag.putInt("lp1z", linkedProxy1Pos.getZ());
        }
        tag.putBoolean("hasLP2", hasLinkedProxy2);
        tag.putInt("lp2Idx", proxy2LinkIndex);
        if (linkedProxy2Pos != null) {
            tag.putInt("lp2x", linkedProxy2Pos.getX());
            tag.putInt("lp2y", linkedProxy2Pos.getY());
            tag.putInt("lp2z", linkedProxy2Pos.getZ());
        }

        // The authoritative link state is written last, after the mirror keys.
        proxyLinks.save(tag);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, which is the full saveWithoutMetadata
        // output, so clients receive every setting plus the proxy link data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.create_flight_control.aerodynamic_trail_creator");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AerodynamicTrailCreatorMenu(containerId, inventory, this);
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        // Passing nulls sends the signal down the unidentified path in applyMasterSwitchSignal,
        // which replaces all tracked sources.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                     @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Without a proxy id, a signal that has a position and a face is still tracked as its own
        // source.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                     @Nullable UUID proxyId,
                                     @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Other action ids are ignored. A save and sync happen only when the effective high or low
        // state actually flips.
        if (ACTION_MASTER_SWITCH.equals(actionId) && applyMasterSwitchSignal(isHigh, proxyId, proxyWorldPos, proxyFace)) {
            saveAndSync();
        }
    }

    private boolean applyMasterSwitchSignal(boolean isHigh, @Nullable UUID proxyId,
                                            @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        // An unidentified signal overrides everything: it clears all sources and sets the level
        // directly. Example: proxies A and B are both high; A going low removes only A, so the
        // switch stays high until B also goes low.
        if ((proxyId == null && proxyWorldPos == null) || proxyFace == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                masterSwitchHighSources.add(source);
            } else {
                masterSwitchHighSources.remove(source);
            }
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        // True only when the combined level flipped.
        return previous != masterSwitchSignalHigh;
    }

    /**
     * Drops every tracked source that belongs to the proxy. With neither an id nor a position, it
     * clears all sources and forces the signal low. Returns whether the level changed.
     */
    private boolean removeMasterSwitchSourcesForProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        boolean previous = masterSwitchSignalHigh;
        if (proxyId == null && proxyWorldPos == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = false;
        } else {
            masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    /**
     * Returns the old level, which is also whether anything changed, since the new level is always
     * low.
     */
    private boolean clearMasterSwitchSources() {
        boolean previous = masterSwitchSignalHigh;
        masterSwitchHighSources.clear();
        masterSwitchSignalHigh = false;
        return previous;
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Order matters: the link state reports which claims leave with the proxy. The mirrors and
        // cache are rebuilt, then that proxy's master switch sources are dropped, so no high
        // signal outlives the link that claimed it.
        Set<String> departingClaims = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        syncLegacyProxyFieldsFromLinks();
        recomputeProxyClaimedActions();
        if (!linked && departingClaims.contains(ACTION_MASTER_SWITCH)) {
            removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        }
        // Once the last link is gone, any source the per-proxy removal missed is cleared as well.
        if (!linked && proxyLinks.isEmpty()) {
            clearMasterSwitchSources();
        }
        // Saves and syncs after every link notification, even if nothing changed.
        saveAndSync();
    }

    @Override
    public boolean acceptsProxy(@Nullable BlockPos proxyPos) {
        return acceptsProxy(null, proxyPos);
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(BlockPos proxyPos) {
        return getProxySlot(null, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getProxySlot(proxyId, proxyPos);
    }

    @Nullable
    @Override
    public BlockPos getLinkedProxy1Pos() {
        return proxyLinks.getLinkedProxyPos(1);
    }

    @Nullable
    @Override
    public BlockPos getLinkedProxy2Pos() {
        return proxyLinks.getLinkedProxyPos(2);
    }

    @Nullable
    @Override
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Nullable
    @Override
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        // The && short-circuits, so sources are removed only when this proxy no longer claims the
        // master switch; masterChanged records whether that flipped the level.
        boolean masterChanged = !claimedActions.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyPos);
        Set<String> exclusiveClaims = authoritativeExclusiveClaims(claimedActions);
        // Runs before updateClaims, so a legacy entry matched by its exclusive claims can be
        // adopted under the proxy's id before the claims are written.
        proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(proxyId, proxyPos, exclusiveClaims);
        boolean claimsChanged = proxyLinks.updateClaims(proxyId, proxyPos, claimedActions);
        if (claimsChanged) {
            if (proxyId != null) {
                // Only a proxy with an id clears conflicting legacy claims, after its own claims
                // are stored.
                proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
            }
            syncLegacyProxyFieldsFromLinks();
            recomputeProxyClaimedActions();
        }
        // Saves once if either the signal or the claims changed.
        if (masterChanged || claimsChanged) {
            saveAndSync();
        }
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return Collections.unmodifiableSet(proxyClaimedActions);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(null, proxyPos);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    private void recomputeProxyClaimedActions() {
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
    }

    /**
     * Exclusive claims are the claimed actions that this entity lists as not repeatable; any
     * claimed id that is not in REDSTONE_ACTIONS is ignored.
     */
    private Set<String> authoritativeExclusiveClaims(Set<String> claimedActions) {
        Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) {
                exclusiveClaims.add(action.id());
            }
        }
        return exclusiveClaims;
    }

    /**
     * Presence flags follow from the positions. Indices reset to 0 first, so a slot with no link
     * reports index 0; if several links share a slot, the last one in iteration order wins.
     */
    private void syncLegacyProxyFieldsFromLinks() {
        linkedProxy1Pos = proxyLinks.getLinkedProxyPos(1);
        linkedProxy2Pos = proxyLinks.getLinkedProxyPos(2);
        hasLinkedProxy1 = linkedProxy1Pos != null;
        hasLinkedProxy2 = linkedProxy2Pos != null;
        proxy1LinkIndex = 0;
        proxy2LinkIndex = 0;
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            if (link.slot() == 1) proxy1LinkIndex = link.linkIndex();
            if (link.slot() == 2) proxy2LinkIndex = link.linkIndex();
        }
    }
}
