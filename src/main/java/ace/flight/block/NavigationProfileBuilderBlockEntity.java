/*
 * Block entity that holds a navigation profile template, edits it, and keeps the profile item in
 * its holder slot matched to it. Editors read a snapshot through getEditorSnapshot and change the
 * template through applyEditorDraft, bindFcMapSource or saveAfnChannel. Each of these takes the
 * configRevision the editor last saw, and a real change bumps it, marks the entity dirty, sends
 * data and rewrites the held item. Each server tick samples an AFN receiver session addressed by
 * the two boards in afnProbeItems and then reconciles the held item. Saved data that fails to
 * decode is kept as a raw rejected tag and written back unchanged, and while any such tag exists
 * the state is INVALID and those three mutators refuse.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnGhostBoardEditing;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableReceiverSession;
import ace.flight.compat.afn.AfnVariableSample;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationFcMapRouteResolver;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.platform.PlatformHooks;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The MenuProvider side opens NavigationProfileBuilderMenu; the holder base class supplies the
 * profile slot that reconcileHeldProfile writes into.
 */
public final class NavigationProfileBuilderBlockEntity extends NavigationProfileHolderBlockEntity implements MenuProvider {
    private static final String TAG_TEMPLATE_DEFINITION = "templateDefinition";
    private static final String TAG_CONFIG_REVISION = "navigationProfileBuilderConfigRevision";
    private static final String TAG_AFN_PROBE_ITEMS = "afnProbeItems";
    private static final String TAG_AFN_PROBE_REVISION = "afnProbeRevision";
    private static final String TAG_SAVED_AFN_CHANNELS = "savedAfnChannels";

    /**
     * Channels captured while no template exists; once a template exists its route carries the
     * channels and this list is emptied.
     */
    private List<NavigationProfileDefinition.AfnChannel> savedAfnChannels = List.of();

    /**
     * Raw saved-channels tag that failed to decode, written back verbatim on save; while non-null,
     * configurationState reports INVALID.
     */
    @Nullable
    private Tag rejectedAfnChannelsTag;

    /**
     * Current template; when non-null it is always a waypoint route, because read rejects any
     * other kind and the mutators only build waypoint routes.
     */
    @Nullable
    private NavigationProfileDefinition templateDefinition;

    /**
     * Raw template tag that was not a compound, did not decode, or was not a waypoint route, kept
     * so that saving does not lose it.
     */
    @Nullable
    private Tag rejectedTemplateTag;

    /**
     * Raw config revision tag that was not a long or was negative, written back in place of
     * configRevision.
     */
    @Nullable
    private Tag rejectedConfigRevisionTag;

    /**
     * Optimistic concurrency counter that editors echo back; it is bumped by one per accepted
     * change, and at Long.MAX_VALUE every mutator refuses.
     */
    private long configRevision;

    @Nullable
    private FcMapSource fcMapSource;

    /**
     * Two ghost-board slots; slot 0 and slot 1 are passed together to captureAfnFrequencyAddress
     * to form the probe address.
     */
    private final SimpleContainer afnProbeItems = new SimpleContainer(2);

    /**
     * Set while read refills afnProbeItems so the container listener does not bump the probe
     * revision or send data.
     */
    private boolean loadingAfnProbe;

    /**
     * Bumped on every probe item change, so a capture request made against old boards fails as
     * stale_afn_probe.
     */
    private int afnProbeRevision;

    /**
     * Created lazily by tickAfnProbe and closed on error, item change, load and removal.
     */
    @Nullable
    private AfnVariableReceiverSession afnProbeSession;

    private AfnVariableSample afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);

    public NavigationProfileBuilderBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE, pos, state);
        // Every slot change, including changes made through the menu, goes through
        // onAfnProbeItemsChanged.
        this.afnProbeItems.addListener(ignored -> onAfnProbeItemsChanged());
    }

    /**
     * Only CONFIGURED shows the template route; EMPTY and INVALID both show the default draft plus
     * any saved channels, so an editor can still display something for a broken block.
     */
    public EditorSnapshot getEditorSnapshot() {
        ConfigurationState state = configurationState();
        NavigationProfileDraft draft = state == ConfigurationState.CONFIGURED
                ? NavigationProfileDraft.fromWaypointRoute(Objects.requireNonNull(this.templateDefinition).waypointRoute())
                : this.emptyDraftWithSavedChannels();
        return new EditorSnapshot(state, this.configRevision, draft, this.fcMapSource);
    }

    /**
     * Copies the default draft field by field and swaps in savedAfnChannels, so channels captured
     * before any template exist appear in the editor.
     */
    private NavigationProfileDraft emptyDraftWithSavedChannels() {
        NavigationProfileDraft empty = NavigationProfileDraft.defaultDraft();
        return new NavigationProfileDraft(
                empty.profileName(),
                empty.paths(),
                empty.endBehavior(),
                empty.hoverAttitude(),
                this.savedAfnChannels,
                empty.terminalSlowdown()
        );
    }

    /**
     * Checks run from the cheapest to the most expensive, and every refusal returns the pre-call
     * snapshot with changed=false so the editor can resync.
     */
    public ApplyResult applyEditorDraft(long expectedConfigRevision, NavigationProfileDraft draft) {
        EditorSnapshot before = getEditorSnapshot();
        if (!isServerMainThread()) return new ApplyResult(ApplyStatus.NOT_READY, before, false);
        if (before.state() == ConfigurationState.INVALID) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        if (expectedConfigRevision < 0L) return new ApplyResult(ApplyStatus.INVALID, before, false);
        // For example, an editor opened at revision 4 after another apply moved it to 5 gets STALE
        // and must reload.
        if (expectedConfigRevision != this.configRevision) return new ApplyResult(ApplyStatus.STALE, before, false);
        if (draft == null) return new ApplyResult(ApplyStatus.INVALID, before, false);

        NavigationProfileDefinition.WaypointRoute candidateRoute;
        try {
            // The draft is bound to the current level's dimension; any RuntimeException from
            // conversion or from the authorization checks is reported as INVALID.
            candidateRoute = draft.toWaypointRoute(Objects.requireNonNull(this.level).dimension().location());
            // The route may only use AFN channels already known to this block and only an FC map
            // source it is authorized for, so an editor cannot invent new frequencies.
            if (!afnChannelsAuthorized(candidateRoute)
                    || !NavigationFcMapRouteResolver.authorized(candidateRoute, this.fcMapSource)) {
                return new ApplyResult(ApplyStatus.INVALID, before, false);
            }
        } catch (RuntimeException invalidDraft) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        NavigationProfileDefinition current = this.templateDefinition;
        // An identical route counts as applied without bumping any revision, so repeated submits
        // do not cause rewrites.
        if (current != null && current.waypointRoute().equals(candidateRoute)) {
            return new ApplyResult(ApplyStatus.APPLIED, before, false);
        }
        // Overflow guards: either counter at Long.MAX_VALUE would wrap on the +1 below.
        if (this.configRevision == Long.MAX_VALUE) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        if (current != null && current.definitionRevision() == Long.MAX_VALUE) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }

        NavigationProfileDefinition next;
        try {
            // A first template gets a fresh random document id at definition revision 0; later
            // edits keep the id and add one to the revision.
            next = current == null
                    ? NavigationProfileDefinition.createWaypointRoute(UUID.randomUUID(), 0L, candidateRoute)
                    : NavigationProfileDefinition.createWaypointRoute(
                        current.documentId(), current.definitionRevision() + 1L, candidateRoute);
        } catch (RuntimeException invalidDefinition) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        // The commit happens only after every check has passed, so a refusal leaves no field
        // partly changed.
        this.templateDefinition = next;
        // Saved channels are dropped because the new template route now carries the channels.
        this.savedAfnChannels = List.of();
        this.rejectedTemplateTag = null;
        this.rejectedConfigRevisionTag = null;
        this.configRevision += 1L;
        setChanged();
        sendData();
        reconcileHeldProfile();
        // A fresh snapshot is taken so the caller sees the bumped revision.
        return new ApplyResult(ApplyStatus.APPLIED, getEditorSnapshot(), true);
    }

    /**
     * Returns true when the source is bound or already equal (no revision bump in that case), and
     * false when the block is not ready, is INVALID, or the source is unavailable.
     */
    public boolean bindFcMapSource(@Nullable FcMapSource source) {
        if (!isServerMainThread() || this.configRevision == Long.MAX_VALUE || configurationState() == ConfigurationState.INVALID) {
            return false;
        }
        // The cast is sound because isServerMainThread has already confirmed a ServerLevel.
        if (source != null && !FireControlMapCompat.isAvailable((ServerLevel) this.level, source)) return false;
        if (Objects.equals(source, this.fcMapSource)) return true;
        // A template that uses an FC map is rebound to the new source under a new definition
        // revision; unbinding with null leaves the template route untouched.
        if (this.templateDefinition != null && source != null
                && NavigationFcMapRouteResolver.usesFcMap(this.templateDefinition.waypointRoute())) {
            if (this.templateDefinition.definitionRevision() == Long.MAX_VALUE) return false;
            this.templateDefinition = NavigationProfileDefinition.createWaypointRoute(
                    this.templateDefinition.documentId(), this.templateDefinition.definitionRevision() + 1L,
                    NavigationFcMapRouteResolver.rebind(this.templateDefinition.waypointRoute(), source));
        }
        this.fcMapSource = source;
        // The revision is bumped even when only the source changed, because authorization of the
        // route depends on it.
        this.configRevision += 1L;
        setChanged();
        sendData();
        reconcileHeldProfile();
        return true;
    }

    public long getConfigRevision() {
        return this.configRevision;
    }

    public SimpleContainer getAfnProbeItems() {
        return this.afnProbeItems;
    }

    public int getAfnProbeRevision() {
        return this.afnProbeRevision;
    }

    public AfnVariableSample getAfnProbeSample() {
        return this.afnProbeSample;
    }

    /**
     * Adds, replaces or deletes one AFN channel in the current draft; replaceIndex -1 is accepted
     * only for a save, and deletes need an existing index.
     */
    public CaptureAfnChannelResult saveAfnChannel(long expectedConfigRevision, int expectedProbeRevision,
            int replaceIndex, String channelName, boolean delete) {
        if (!this.isServerMainThread()) return CaptureAfnChannelResult.failed("not_ready");
        if (expectedConfigRevision != this.configRevision) return CaptureAfnChannelResult.failed("stale_config");
        if (configurationState() == ConfigurationState.INVALID || this.configRevision == Long.MAX_VALUE
                || this.templateDefinition != null && this.templateDefinition.definitionRevision() == Long.MAX_VALUE) {
            return CaptureAfnChannelResult.failed("invalid_config");
        }
        var before = this.getEditorSnapshot().draft();
        // For example, with two channels the valid indices are -1, 0 and 1, but a delete accepts
        // only 0 or 1.
        if (replaceIndex < -1 || replaceIndex >= before.afnChannels().size() || (delete && replaceIndex < 0)) {
            return CaptureAfnChannelResult.failed("invalid_afn_channel_index");
        }
        // A delete reports the removed channel as its captured result, so callers see which
        // channel went.
        CaptureAfnChannelResult capture = delete
                ? CaptureAfnChannelResult.captured(before.afnChannels().get(replaceIndex))
                : this.captureAfnChannel(expectedProbeRevision, channelName);
        if (!capture.captured()) return capture;
        NavigationProfileDraft updated;
        NavigationProfileDefinition next;
        try {
            updated = before.withAfnChannel(replaceIndex, delete ? null : capture.channel());
            // An unchanged draft succeeds without bumping the revision or rewriting the item.
            if (updated.equals(before)) {
                return new CaptureAfnChannelResult(true, capture.channel(), delete ? "deleted" : "saved");
            }
            // Without a template the channels are kept in savedAfnChannels; with one, a new
            // definition revision is built in the template's own dimension.
            next = this.templateDefinition == null ? null
                    : NavigationProfileDefinition.createWaypointRoute(
                            this.templateDefinition.documentId(), this.templateDefinition.definitionRevision() + 1L,
                            updated.toWaypointRoute(this.templateDefinition.waypointRoute().dimension()));
        } catch (IllegalArgumentException invalid) {
            return CaptureAfnChannelResult.failed(invalid.getMessage());
        }
        this.templateDefinition = next;
        this.savedAfnChannels = next == null ? updated.afnChannels() : List.of();
        this.configRevision += 1L;
        setChanged();
        sendData();
        reconcileHeldProfile();
        return new CaptureAfnChannelResult(true, capture.channel(), delete ? "deleted" : "saved");
    }

    /**
     * Builds a channel from the current probe sample and the addresses of the boards in the probe
     * slots.
     */
    private CaptureAfnChannelResult captureAfnChannel(int expectedProbeRevision, String channelName) {
        if (!isServerMainThread() || expectedProbeRevision != this.afnProbeRevision) {
            return CaptureAfnChannelResult.failed("stale_afn_probe");
        }
        // The name fcmap is reserved (after stripping), matching the special handling in
        // afnChannelsAuthorized.
        if (channelName != null && channelName.strip().equals("fcmap")) {
            return CaptureAfnChannelResult.failed("invalid_afn_channel_name");
        }
        AfnVariableSample sample = this.afnProbeSample;
        // The failure reason carries the status, so a WAITING_FOR_PAYLOAD sample gives
        // afn_probe_waiting_for_payload.
        if (!sample.accepted()) return CaptureAfnChannelResult.failed("afn_probe_" + sample.status().name().toLowerCase(Locale.ROOT));
        try {
            // SCALAR and POSE map directly; any other accepted status is stored as XYZ.
            NavigationProfileDefinition.AfnValueKind kind = sample.status() == AfnVariableReceiveStatus.SCALAR
                    ? NavigationProfileDefinition.AfnValueKind.SCALAR
                    : (sample.status() == AfnVariableReceiveStatus.POSE
                    ? NavigationProfileDefinition.AfnValueKind.POSE
                    : NavigationProfileDefinition.AfnValueKind.XYZ);
            NavigationProfileDefinition.AfnChannel channel =
                    new NavigationProfileDefinition.AfnChannel(channelName, PlatformHooks.captureAfnFrequencyAddress(
                            (ServerLevel) this.level, this.afnProbeItems.getItem(0), this.afnProbeItems.getItem(1)), kind);
        return CaptureAfnChannelResult.captured(channel);
        } catch (RuntimeException invalid) {
            return CaptureAfnChannelResult.failed("invalid_afn_channel_name");
        }
    }

    @Nullable
    public NavigationProfileDefinition getTemplateDefinition() {
        return templateDefinition;
    }

    /**
     * The probe is sampled before reconciling, and both run only on the server thread; the
     * holder's own tick runs after them.
     */
    @Override
    public void tick() {
        if (isServerMainThread()) {
            this.tickAfnProbe();
            this.reconcileHeldProfile();
        }
        super.tick();
    }

    /**
     * Placing or changing the profile item reconciles at once instead of waiting for the next
     * tick.
     */
    @Override
    protected void onProfileSlotMutated() {
        if (isServerMainThread()) this.reconcileHeldProfile();
    }

    /**
     * Writes the template into the held profile item unless it already carries the same
     * fingerprint; an item that reads as INVALID is left untouched.
     */
    public ReconcileResult reconcileHeldProfile() {
        if (!isServerMainThread()) return ReconcileResult.NOT_READY;
        NavigationProfileDefinition template = this.templateDefinition;
        if (configurationState() != ConfigurationState.CONFIGURED || template == null) return ReconcileResult.NO_TEMPLATE;
        // A route that uses an FC map which is not bound or not authorized is not written yet.
        if (!NavigationFcMapRouteResolver.authorized(template.waypointRoute(), this.fcMapSource)) return ReconcileResult.NOT_READY;

        ItemStack heldItem = this.getHeldItem();
        if (!NavigationProfileItem.isNavigationProfile(heldItem)) return ReconcileResult.NO_PROFILE;
        var read = NavigationProfileItem.readDefinition(heldItem);
        switch (read.status()) {
            case NOT_PROFILE -> {
                return ReconcileResult.NO_PROFILE;
            }
            case INVALID -> {
                return ReconcileResult.INVALID_PROFILE;
            }
            // A VALID profile with a different fingerprint falls out of the switch and is
            // overwritten with the template below.
            case VALID -> {
                NavigationProfileDefinition existing = read.definition().orElseThrow();
                if (existing.fingerprint().equals(template.fingerprint())) return ReconcileResult.ALREADY_CURRENT;
            }
        }
        NavigationProfileItem.writeDefinition(heldItem, template);
        this.invalidateProfileSlot();
        this.setChanged();
        this.sendData();
        return ReconcileResult.WRITTEN;
    }

    /**
     * False on the client, before the level is set, and on any thread other than the server's.
     */
    private boolean isServerMainThread() {
        return this.level instanceof ServerLevel serverLevel && serverLevel.getServer().isSameThread();
    }

    /**
     * The session is opened lazily and closed whenever AFN is down or the sample reports ERROR, so
     * the next tick starts a fresh session.
     */
    private void tickAfnProbe() {
        if (!(this.level instanceof ServerLevel serverLevel)) return;
        if (!PlatformHooks.isAfnOperational()) {
            this.closeAfnProbeSession();
            this.afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.ERROR);
            return;
        }
        if (this.afnProbeSession == null) {
            this.afnProbeSession = PlatformHooks.createAfnVariableReceiverSession();
        }
        if (this.afnProbeSession == null) {
            this.afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.ERROR);
            return;
        }
        // The address is recomputed from the boards on each tick, so board edits take effect on
        // the next sample.
        this.afnProbeSample = this.afnProbeSession.sample(
                serverLevel, this.worldPosition,
                PlatformHooks.captureAfnFrequencyAddress(serverLevel, this.afnProbeItems.getItem(0), this.afnProbeItems.getItem(1)));
        if (this.afnProbeSample.status() == AfnVariableReceiveStatus.ERROR) this.closeAfnProbeSession();
    }

    /**
     * Skipped during read and on the client; otherwise the probe revision is bumped and the old
     * session and sample are discarded.
     */
    private void onAfnProbeItemsChanged() {
        if (this.loadingAfnProbe || this.level == null || this.level.isClientSide) return;
        // Wraps to 0 instead of overflowing, for example Integer.MAX_VALUE becomes 0 and then 1.
        this.afnProbeRevision = this.afnProbeRevision == Integer.MAX_VALUE ? 0 : this.afnProbeRevision + 1;
        this.closeAfnProbeSession();
        this.afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);
        this.setChanged();
        this.sendData();
    }

    /**
     * The field is cleared before close, so a close that throws still leaves no session behind;
     * its RuntimeException or LinkageError is swallowed.
     */
    private void closeAfnProbeSession() {
        AfnVariableReceiverSession session = this.afnProbeSession;
        this.afnProbeSession = null;
        if (session == null) return;
        try {
            session.close();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Each candidate channel must match the frequency and value kind of a saved channel or of a
     * channel in the current template; names are not compared.
     */
    private boolean afnChannelsAuthorized(NavigationProfileDefinition.WaypointRoute candidate) {
        Set<AfnChannelSignature> allowed = new HashSet<>();
        this.savedAfnChannels.stream().map(AfnChannelSignature::of).forEach(allowed::add);
        NavigationProfileDefinition current = this.templateDefinition;
        if (current != null) {
            for (NavigationProfileDefinition.AfnChannel channel : current.waypointRoute().afnChannels()) {
                allowed.add(AfnChannelSignature.of(channel));
            }
        }
        // A channel named fcmap is allowed only when an equal channel is already in the current
        // template, so it cannot be added fresh.
        if (candidate.afnChannels().stream().anyMatch(channel -> channel.name().equals("fcmap")
                && (current == null || !current.waypointRoute().afnChannels().contains(channel)))) return false;
        return candidate.afnChannels().stream().map(AfnChannelSignature::of).allMatch(allowed::contains);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.navigation_profile_builder");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new NavigationProfileBuilderMenu(containerId, playerInventory, this);
    }

    /**
     * Client packets carry only the holder's data; the template, revision, channels and probe
     * state are saved to disk.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (clientPacket) return;
        // A decoded template takes precedence; otherwise a rejected template tag is written back
        // as it was read.
        if (this.templateDefinition != null) {
            tag.put(TAG_TEMPLATE_DEFINITION, NavigationProfileCodec.encode(this.templateDefinition));
        } else if (this.rejectedTemplateTag != null) {
            tag.put(TAG_TEMPLATE_DEFINITION, this.rejectedTemplateTag.copy());
        }
        if (this.rejectedConfigRevisionTag != null) {
            tag.put(TAG_CONFIG_REVISION, this.rejectedConfigRevisionTag.copy());
        } else {
            tag.putLong(TAG_CONFIG_REVISION, this.configRevision);
        }
        if (this.fcMapSource != null) tag.put("fcMapSource", this.fcMapSource.save());
        // The key is cleared first, so saved channels appear only when rejected or when no
        // template exists.
        tag.remove(TAG_SAVED_AFN_CHANNELS);
        if (this.rejectedAfnChannelsTag != null) tag.put(TAG_SAVED_AFN_CHANNELS, this.rejectedAfnChannelsTag.copy());
        else if (this.templateDefinition == null && !this.savedAfnChannels.isEmpty()) {
            tag.put(TAG_SAVED_AFN_CHANNELS, NavigationProfileCodec.encodeBuilderAfnChannels(this.savedAfnChannels));
        }
        tag.put(TAG_AFN_PROBE_ITEMS, AfnGhostBoardEditing.saveBoards(this.afnProbeItems, registries));
        tag.putInt(TAG_AFN_PROBE_REVISION, this.afnProbeRevision);
    }

    /**
     * Every field is reset before decoding, so nothing from an earlier state survives, and each
     * decode failure is kept as a rejected tag.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) return;

        this.fcMapSource = null;
        // An FC map source that fails to load is dropped silently rather than marking the block
        // INVALID.
        if (tag.contains("fcMapSource", Tag.TAG_COMPOUND)) {
            try {
                this.fcMapSource = FcMapSource.load(tag.getCompound("fcMapSource"));
            } catch (RuntimeException ignored) {
            }
        }
        this.templateDefinition = null;
        this.rejectedTemplateTag = null;
        this.rejectedConfigRevisionTag = null;
        this.configRevision = 0L;
        this.savedAfnChannels = List.of();
        this.rejectedAfnChannelsTag = null;
        Tag rawChannels = tag.get(TAG_SAVED_AFN_CHANNELS);
        if (rawChannels != null) {
            try {
                // A non-compound value is treated as a decode failure so that the raw tag is kept.
                if (!(rawChannels instanceof CompoundTag channels)) throw new IllegalArgumentException();
                this.savedAfnChannels = NavigationProfileCodec.decodeBuilderAfnChannels(channels);
            } catch (RuntimeException invalidChannels) {
                this.rejectedAfnChannelsTag = rawChannels.copy();
            }
        }
        // The session is closed before the boards are replaced, because its address would
        // otherwise refer to the old boards.
        this.closeAfnProbeSession();
        this.loadingAfnProbe = true;
        try {
            this.afnProbeItems.removeAllItems();
            if (tag.contains(TAG_AFN_PROBE_ITEMS, Tag.TAG_LIST)) {
                AfnGhostBoardEditing.loadBoards(this.afnProbeItems,
                        tag.getList(TAG_AFN_PROBE_ITEMS, Tag.TAG_COMPOUND), registries);
                for (int slot = 0; slot < this.afnProbeItems.getContainerSize(); slot++) {
                    ItemStack stack = this.afnProbeItems.getItem(slot);
                    // Each probe slot holds at most one board, so larger saved counts are clamped
                    // to one.
                    if (!stack.isEmpty() && stack.getCount() != 1) {
                        this.afnProbeItems.setItem(slot, stack.copyWithCount(1));
                    }
                }
            }
            // A negative saved probe revision is clamped to 0.
            this.afnProbeRevision = tag.contains(TAG_AFN_PROBE_REVISION, Tag.TAG_INT)
                    ? Math.max(0, tag.getInt(TAG_AFN_PROBE_REVISION)) : 0;
        } finally {
            this.loadingAfnProbe = false;
        }
        this.afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);

        Tag rawRevision = tag.get(TAG_CONFIG_REVISION);
        if (rawRevision != null) {
            // A revision that is not a long or is negative is kept raw, configRevision stays 0,
            // and the block reads as INVALID.
            if (!tag.contains(TAG_CONFIG_REVISION, Tag.TAG_LONG)
                    || tag.getLong(TAG_CONFIG_REVISION) < 0L) {
                this.rejectedConfigRevisionTag = rawRevision.copy();
            } else {
                this.configRevision = tag.getLong(TAG_CONFIG_REVISION);
            }
        }

        Tag rawTemplate = tag.get(TAG_TEMPLATE_DEFINITION);
        if (rawTemplate == null) return;
        if (!(rawTemplate instanceof CompoundTag templateTag)) {
            this.rejectedTemplateTag = rawTemplate.copy();
            return;
        }
        NavigationProfileCodec.DecodeResult decoded = NavigationProfileCodec.decode(templateTag.copy());
        if (!decoded.valid()) {
            this.rejectedTemplateTag = rawTemplate.copy();
            return;
        }
        NavigationProfileDefinition decodedDefinition = decoded.definition().orElseThrow();
        // Only waypoint-route definitions can serve as a template; any other decoded kind is kept
        // raw and rejected.
        if (!decodedDefinition.isWaypointRoute()) {
            this.rejectedTemplateTag = rawTemplate.copy();
            return;
        }
        this.templateDefinition = decodedDefinition;
        // A valid template owns the channels, so any separately saved channels are dropped.
        this.savedAfnChannels = List.of();
    }

    /**
     * Any rejected tag makes the state INVALID; otherwise it is EMPTY or CONFIGURED according to
     * whether a template exists.
     */
    private ConfigurationState configurationState() {
        if (this.rejectedTemplateTag == null && this.rejectedConfigRevisionTag == null
                && this.rejectedAfnChannelsTag == null) {
            return this.templateDefinition == null
                    ? ConfigurationState.EMPTY : ConfigurationState.CONFIGURED;
        }
        return ConfigurationState.INVALID;
    }

    public enum ConfigurationState {
        EMPTY,
        CONFIGURED,
        INVALID
    }

    public enum ReconcileResult {
        WRITTEN,
        ALREADY_CURRENT,
        NO_TEMPLATE,
        NO_PROFILE,
        INVALID_PROFILE,
        NOT_READY
    }

    public enum ApplyStatus {
        APPLIED,
        STALE,
        INVALID,
        NOT_READY
    }

    /**
     * Immutable view handed to editors; configRevision is the value they must echo back to the
     * mutators.
     */
    public record EditorSnapshot(
            ConfigurationState state,
            long configRevision,
            NavigationProfileDraft draft,
            @Nullable FcMapSource fcMapSource
    ) {
        /**
         * Convenience form for a snapshot with no FC map source bound.
         */
        public EditorSnapshot(ConfigurationState state, long configRevision, NavigationProfileDraft draft) {
            this(state, configRevision, draft, null);
        }

        public EditorSnapshot {
            Objects.requireNonNull(state, "state");
            if (configRevision < 0L) throw new IllegalArgumentException("negative_config_revision");
            Objects.requireNonNull(draft, "draft");
        }

    }

    /**
     * Result of saveAfnChannel; the reason is captured, saved, deleted or a failure code.
     */
    public record CaptureAfnChannelResult(
            boolean captured,
            @Nullable NavigationProfileDefinition.AfnChannel channel,
            String reason
    ) {
        public CaptureAfnChannelResult {
            Objects.requireNonNull(reason, "reason");
            // Keeps the invariant that captured holds exactly when a channel is present.
            if (captured != (channel != null)) throw new IllegalArgumentException("afn_capture_result_state_mismatch");
        }
        public static CaptureAfnChannelResult captured(NavigationProfileDefinition.AfnChannel channel) {
            return new CaptureAfnChannelResult(true, Objects.requireNonNull(channel, "channel"), "captured");
        }
        public static CaptureAfnChannelResult failed(String reason) {
            return new CaptureAfnChannelResult(false, null, reason);
        }
    }

    /**
     * changed is true only when the template was actually replaced and the revision bumped.
     */
    public record ApplyResult(ApplyStatus status, EditorSnapshot snapshot, boolean changed) {
        public ApplyResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(snapshot, "snapshot");
        }
    }

    @Override
    public void remove() {
        // Releases the receiver session before the block entity goes away.
        this.closeAfnProbeSession();
        super.remove();
    }

    /**
     * Identity used for authorization: frequency plus value kind without the name, so renaming a
     * known channel still passes.
     */
    private record AfnChannelSignature(AfnFrequencyAddress frequency, NavigationProfileDefinition.AfnValueKind valueKind) {
        private static AfnChannelSignature of(NavigationProfileDefinition.AfnChannel channel) {
            return new AfnChannelSignature(channel.frequency(), channel.valueKind());
        }
    }
}
