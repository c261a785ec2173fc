/*
 * Holds and spends energy (FE) for an ion thruster, either alone or in a four-body cluster in
 * which the controller owns all energy and members forward inserts, queries and tooltips to it.
 * Each server tick the owner merges member energy, balances fill ratios with touching ion
 * thrusters on a staggered five-tick schedule, and drains energy in proportion to how much of a
 * reference maximum thrust its allocated force uses. The inherited hasFluid flag carries the
 * powered state, so propellant checks and clients see whether energy is present. Most energy
 * changes pass through onEnergyStoredChanged, which marks the block dirty and throttles client
 * syncs.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneProxyLinkState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SmartVectorIonThrusterBlockEntity extends SmartVectorThrusterBlockEntity {
    /**
     * Capacity of one thruster. A cluster controller reports four times this, 400,000 FE, in
     * getEnergyCapacity.
     */
    public static final int ENERGY_CAPACITY_SINGLE = 100_000;
    /**
     * Draw per tick at a thrust ratio of 1 for a single thruster. The controller multiplies it by
     * four, so a cluster at full thrust draws 480 FE per tick.
     */
    public static final int FE_PER_TICK_AT_FULL_THROTTLE = 120;

    /**
     * Reference maximum thrust for a cluster, eight times the 6000 used for a single thruster. The
     * force magnitude is divided by it to get the thrust ratio.
     */
    private static final float CLUSTER_INTRINSIC_MAX_THRUST_PN = 48000.0f;
    /**
     * Local offsets of the four cluster bodies from the controller, rotated by the nozzle
     * direction before use. The first entry is the controller's own position, so the controller
     * appears in its own member list.
     */
    private static final int[][] ION_CLUSTER_LOCAL_OFFSETS = {
        { 0, 0, 0}, {-1, 0, 0},
        { 0, 1, 0}, {-1, 1, 0},
    };

    public int energyStored = 0;
    /**
     * Holds the fractional FE owed between ticks, so draws below 1 FE per tick still add up to
     * whole units.
     */
    private float energyConsumeAccumulator = 0f;

    private static final long ENERGY_SYNC_INTERVAL_TICKS = 10L;
    private static final long ENERGY_SHARE_INTERVAL_TICKS = 5L;
    /**
     * This is 1% of single capacity, 1000 FE. Times the five-tick interval it caps each balancing
     * step at 5000 FE.
     */
    private static final int ENERGY_SHARE_FE_PER_TICK = ENERGY_CAPACITY_SINGLE / 100;
    private static final int ENERGY_SHARE_MAX_TRANSFER_FE = Math.max(ENERGY_SHARE_FE_PER_TICK,
            ENERGY_SHARE_FE_PER_TICK * (int)ENERGY_SHARE_INTERVAL_TICKS);
    /**
     * Game time of the last client sync. Together with the Integer.MIN_VALUE sentinel below, it
     * throttles syncs in onEnergyStoredChanged.
     */
    private long lastEnergySyncGameTime = Long.MIN_VALUE;
    private int lastSyncedEnergyStored = Integer.MIN_VALUE;

    public SmartVectorIonThrusterBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends SmartVectorThrusterBlockEntity>) PlatformHooks.SMART_VECTOR_ION_THRUSTER_BE_TYPE, pos, state);
    }

    protected SmartVectorIonThrusterBlockEntity(BlockEntityType<? extends SmartVectorThrusterBlockEntity> type,
                                                BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getEnergyCapacity() {
        return isClusterController() ? ENERGY_CAPACITY_SINGLE * 4 : ENERGY_CAPACITY_SINGLE;
    }

    /**
     * Accepts energy on every side, including a null side.
     */
    public boolean canAcceptEnergyFrom(@Nullable Direction side) { return true; }

    /**
     * Together with the two getters below, this sets the drain: serverTick divides the force
     * magnitude by this reference to get the ratio, then multiplies by the per-tick FE and the
     * cluster multiplier. For example, a single thruster at force 3000 has ratio 0.5 and draws 0.5
     * * 120 * 1 = 60 FE per tick.
     */
    protected float getEnergyConsumptionReferenceMaxThrust() {
        return isClusterController() ? CLUSTER_INTRINSIC_MAX_THRUST_PN : 6000.0f;
    }

    protected float getEnergyConsumptionFePerTickAtFullThrust() { return FE_PER_TICK_AT_FULL_THROTTLE; }

    protected float getEnergyConsumptionClusterMultiplier() { return isClusterController() ? 4.0f : 1.0f; }

    /**
     * Members report their controller's value. A member whose controller resolves to itself or to
     * a non-ion entity reports its own energy. A controller sums the non-negative energy of every
     * member found, itself included, and clamps the total to 400,000; after merging, that total is
     * just its own store.
     */
    public int getEnergyStoredForDisplay() {
        if (isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = getClusterControllerOrSelf();
            return ctrl != this && ctrl instanceof SmartVectorIonThrusterBlockEntity ion
                    ? ion.getEnergyStoredForDisplay() : this.energyStored;
        }
        if (!isClusterController()) return this.energyStored;
        int total = 0;
        for (SmartVectorIonThrusterBlockEntity member : getIonClusterMembers())
            total += Math.max(0, member.energyStored);
        return Math.min(total, getEnergyCapacity());
    }

    /**
     * Members defer to an ion controller and report false without one. Everyone else needs a
     * positive display total.
     */
    @Override public boolean hasPropellantForThrust() {
        if (isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = getClusterControllerOrSelf();
            return ctrl != this && ctrl instanceof SmartVectorIonThrusterBlockEntity ion && ion.hasPropellantForThrust();
        }
        return getEnergyStoredForDisplay() > 0;
    }

    /**
     * Returns how much is accepted, or with simulate true how much would be, changing nothing in
     * that case. Members forward to their controller and accept 0 without one. Example: a single
     * thruster holding 95,000 that is offered 10,000 accepts 5,000.
     */
    public int insertEnergy(int maxReceive, boolean simulate) {
        if (maxReceive <= 0) return 0;
        if (isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = getClusterControllerOrSelf();
            return ctrl != this && ctrl instanceof SmartVectorIonThrusterBlockEntity ion
                    ? ion.insertEnergy(maxReceive, simulate) : 0;
        }
        // Space is clamped at zero for the case where stored energy sits above capacity.
        int space = getEnergyCapacity() - energyStored;
        int accepted = Math.min(maxReceive, Math.max(0, space));
        if (!simulate && accepted > 0) {
            int previousEnergy = energyStored;
            energyStored += accepted;
            onEnergyStoredChanged(previousEnergy);
        }
        return accepted;
    }

    /**
     * Mirrors the powered state into hasFluid and marks the block dirty. On the server it may also
     * send a client sync. An unchanged value does nothing.
     */
    private void onEnergyStoredChanged(int previousEnergy) {
        if (previousEnergy == energyStored) return;
        hasFluid = energyStored > 0;
        setChanged();
        if (level == null || level.isClientSide) return;
        long gameTime = level.getGameTime();
        // Integer.MIN_VALUE marks that no sync has happened yet, so the first change always syncs.
        boolean neverSynced = lastSyncedEnergyStored == Integer.MIN_VALUE;
        boolean crossedEmptyState = (previousEnergy <= 0) != (energyStored <= 0);
        boolean reachedCapacity = energyStored >= getEnergyCapacity();
        boolean enoughTimePassed = neverSynced || (gameTime - lastEnergySyncGameTime) >= ENERGY_SYNC_INTERVAL_TICKS;
        // Syncs at once when energy crosses zero or reaches capacity, so the powered state and a
        // full bar are not delayed. Other changes sync at most once per 10 ticks. A change inside
        // that window only marks the block dirty and reaches the client with the next change that
        // qualifies.
        if (crossedEmptyState || reachedCapacity || enoughTimePassed || neverSynced) {
            syncToClient();
            lastEnergySyncGameTime = gameTime;
            lastSyncedEnergyStored = energyStored;
        }
    }

    /**
     * Returns just this entity when there is no level or it is not a controller. Otherwise it
     * looks up the four rotated offsets and keeps those that hold ion thruster entities, so an
     * incomplete cluster gives a shorter list.
     */
    private List<SmartVectorIonThrusterBlockEntity> getIonClusterMembers() {
        if (level == null || !isClusterController()) return List.of(this);
        List<SmartVectorIonThrusterBlockEntity> members = new ArrayList<>(ION_CLUSTER_LOCAL_OFFSETS.length);
        for (int[] local : ION_CLUSTER_LOCAL_OFFSETS) {
            BlockPos bodyOffset = rotateBlockOffsetByFacing(local[0], local[1], local[2], getNozzleDirection());
            BlockEntity be = level.getBlockEntity(worldPosition.offset(bodyOffset));
            if (be instanceof SmartVectorIonThrusterBlockEntity ion) members.add(ion);
        }
        return members;
    }

    /**
     * Makes the controller the single energy owner. It sums every member's energy, clamps the sum
     * to the cluster capacity (anything above 400,000 is dropped) and then zeroes the other
     * members. Example: members at 30,000 and 20,000 plus a controller at 10,000 leave 60,000 on
     * the controller.
     */
    private void mergeClusterMemberEnergyIntoController() {
        if (!isClusterController()) return;
        int total = 0;
        for (SmartVectorIonThrusterBlockEntity member : getIonClusterMembers())
            total += Math.max(0, member.energyStored);
        int clamped = Math.min(total, getEnergyCapacity());
        if (energyStored != clamped) { energyStored = clamped; setChanged(); syncToClient(); }
        // The member == this skip stops the controller from zeroing the total it has just taken.
        for (SmartVectorIonThrusterBlockEntity member : getIonClusterMembers()) {
            if (member == this || member.energyStored == 0) continue;
            member.energyStored = 0;
            member.setChanged();
            member.syncToClient();
        }
    }

    /**
     * Copies the controller's powered state into each member's hasFluid, and dirties and syncs
     * only the members whose flag differs.
     */
    private void syncIonClusterEnergyState() {
        if (!isClusterController()) return;
        boolean powered = energyStored > 0;
        for (SmartVectorIonThrusterBlockEntity member : getIonClusterMembers()) {
            if (member.hasFluid == powered) continue;
            member.hasFluid = powered;
            member.setChanged();
            member.syncToClient();
        }
    }

    @Override
    public void serverTick() {
        if (level == null || level.isClientSide) return;
        // Extension maintenance runs once every 20 game ticks.
        if (level.getGameTime() % 20L == 0L)
            SmartVectorThrusterBlock.maintainExtensions(level, worldPosition, getBlockState());
        refreshClusterPeriodically();

        // Members neither store, share nor spend energy. They only copy whether their controller
        // has energy into hasFluid, then return.
        if (isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = getClusterControllerOrSelf();
            boolean ctrlHasEnergy = ctrl != this && ctrl instanceof SmartVectorIonThrusterBlockEntity ion
                    && ion.hasPropellantForThrust();
            if (ctrlHasEnergy != this.hasFluid) { this.hasFluid = ctrlHasEnergy; setChanged(); syncToClient(); }
            return;
        }

        // Controllers absorb member energy first, so the sharing and the drain below see the whole
        // cluster store. A thruster that is not a controller instead clamps any energy above its
        // 100,000 capacity.
        if (isClusterController()) mergeClusterMemberEnergyIntoController();
        else if (energyStored > getEnergyCapacity()) {
            int previousEnergy = energyStored;
            energyStored = getEnergyCapacity();
            onEnergyStoredChanged(previousEnergy);
        }

        // Sharing runs before the drain, so this tick's draw comes from the balanced amount.
        shareEnergyWithAdjacentIonThrusters();
        updateDirectRedstoneForce();

        double[] f = allocatedForce;
        float thrustRatio = 0f;
        // The ratio stays 0 unless a force is allocated, the thruster is active, a nozzle is
        // fitted and energy is present.
        if (f != null && active && hasNozzleForThrust() && hasPropellantForThrust()) {
            double mag = Math.sqrt(f[0] * f[0]
                    + f[1] * f[1]
                    + f[2] * f[2]);
            // The 1e-6 floor keeps the division finite. The cap at 1 means a force above the
            // reference costs no more than full throttle.
            float intrinsicMax = Math.max(1.0e-6f, getEnergyConsumptionReferenceMaxThrust());
            thrustRatio = (float)Math.min(1.0, mag / intrinsicMax);
        }

        if (thrustRatio > 0f) {
            float fePerTick = thrustRatio * getEnergyConsumptionFePerTickAtFullThrust()
                    * getEnergyConsumptionClusterMultiplier();
            // Example: a single thruster at ratio 0.005 adds 0.6 FE per tick. On the second tick
            // the accumulator reaches 1.2, so 1 FE is consumed and 0.2 is kept. Stored energy
            // never drops below zero.
            energyConsumeAccumulator += fePerTick;
            if (energyConsumeAccumulator >= 1.0f) {
                int toConsume = (int)energyConsumeAccumulator;
                energyConsumeAccumulator -= toConsume;
                int previousEnergy = energyStored;
                energyStored = Math.max(0, energyStored - toConsume);
                onEnergyStoredChanged(previousEnergy);
            }
        }

        boolean newHasFluid = hasPropellantForThrust();
        // When the powered state flips, the client is synced and the redstone force is updated
        // again with true. While firing without a flip, the block is marked dirty once per 20
        // ticks so the drained energy is saved.
        if (newHasFluid != hasFluid) {
            hasFluid = newHasFluid; setChanged(); syncToClient(); updateDirectRedstoneForce(true);
        } else if (thrustRatio > 0f && level.getGameTime() % 20L == 0L)
            setChanged();

        // Runs last so members see the controller's state after this tick's drain.
        if (isClusterController()) syncIonClusterEnergyState();
    }

    /**
     * Ion thrusters report no fuel tooltip; the goggle tooltip lists energy instead.
     */
    @Override protected boolean showFuelTooltip() { return false; }

    /**
     * Balances with ion thrusters touching any face of this thruster or, for a controller, of any
     * cluster body. Neighbours are resolved to their energy owner, so touching two bodies of
     * another cluster counts as one partner.
     */
    private void shareEnergyWithAdjacentIonThrusters() {
        if (isClusterMember() || level == null || level.isClientSide) return;
        long gameTime = level.getGameTime();
        // Stagger sharing across thrusters by position so not all run on the same tick
        long phase = Math.floorMod(worldPosition.asLong(), ENERGY_SHARE_INTERVAL_TICKS);
        // Example: a thruster with phase 3 shares at game times 2, 7, 12 and so on, once every
        // five ticks.
        if ((gameTime + phase) % ENERGY_SHARE_INTERVAL_TICKS != 0L) return;

        // Records owners already balanced in this pass, so an owner touched on several faces is
        // balanced only once.
        Set<BlockPos> visitedOwners = new HashSet<>();
        for (BlockPos contactPos : getEnergySharingContactPositions()) {
            for (Direction direction : Direction.values()) {
                BlockEntity be = level.getBlockEntity(contactPos.relative(direction));
                if (!(be instanceof SmartVectorIonThrusterBlockEntity other)) continue;
                SmartVectorIonThrusterBlockEntity otherOwner = other.getEnergyStorageOwner();
                // Skips this thruster's own cluster bodies, which resolve back to this owner.
                if (otherOwner == this) continue;
                BlockPos otherOwnerPos = otherOwner.getBlockPos();
                // Only the owner with the smaller packed position handles a pair, so the two sides
                // do not both move energy between them.
                if (!shouldHandleEnergySharingPair(worldPosition, otherOwnerPos)) continue;
                if (visitedOwners.add(otherOwnerPos)) balanceEnergyWith(otherOwner);
            }
        }
    }

    /**
     * Members resolve to an ion controller when there is one. Otherwise the entity owns its own
     * energy.
     */
    private SmartVectorIonThrusterBlockEntity getEnergyStorageOwner() {
        if (isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = getClusterControllerOrSelf();
            if (ctrl instanceof SmartVectorIonThrusterBlockEntity ion) return ion;
        }
        return this;
    }

    /**
     * A controller touches neighbours through each of its cluster bodies, so its contact points
     * are the member positions. If none are found, it uses its own position.
     */
    private List<BlockPos> getEnergySharingContactPositions() {
        if (!isClusterController()) return List.of(worldPosition);
        List<SmartVectorIonThrusterBlockEntity> members = getIonClusterMembers();
        List<BlockPos> positions = new ArrayList<>(members.size());
        for (SmartVectorIonThrusterBlockEntity member : members) positions.add(member.getBlockPos());
        return positions.isEmpty() ? List.of(worldPosition) : positions;
    }

    private static boolean shouldHandleEnergySharingPair(BlockPos selfOwnerPos, BlockPos otherOwnerPos) {
        return selfOwnerPos.asLong() < otherOwnerPos.asLong();
    }

    /**
     * Both owners are merged and clamped first, so the ratio math uses real totals. Capacities are
     * floored at 1 so the denominator cannot be zero.
     */
    private void balanceEnergyWith(SmartVectorIonThrusterBlockEntity otherOwner) {
        if (otherOwner == null || otherOwner.level != this.level) return;
        prepareEnergyOwnerForSharing();
        otherOwner.prepareEnergyOwnerForSharing();

        int thisAmount = Math.max(0, energyStored);
        int otherAmount = Math.max(0, otherOwner.energyStored);
        int thisCapacity = Math.max(1, getEnergyCapacity());
        int otherCapacity = Math.max(1, otherOwner.getEnergyCapacity());

        // Move energy so both owners end up at the same fill ratio
        long ratioDeltaNumerator = (long)thisAmount * otherCapacity - (long)otherAmount * thisCapacity;
        long absDelta = Math.abs(ratioDeltaNumerator);
        long denominator = (long)thisCapacity + otherCapacity;
        // Integer division rounds down, so an imbalance worth under 1 FE moves nothing.
        int idealTransfer = (int)(absDelta / denominator);
        if (idealTransfer <= 0) return;

        // A positive numerator means this owner is fuller, so it gives. Otherwise the other owner
        // gives the same amount to this one.
        if (ratioDeltaNumerator > 0L) transferSharedEnergyTo(otherOwner, idealTransfer);
        else otherOwner.transferSharedEnergyTo(this, idealTransfer);
    }

    /**
     * A controller absorbs member energy first. Then any owner above capacity is clamped through
     * onEnergyStoredChanged.
     */
    private void prepareEnergyOwnerForSharing() {
        if (isClusterController()) mergeClusterMemberEnergyIntoController();
        int capacity = getEnergyCapacity();
        if (energyStored > capacity) {
            int previousEnergy = energyStored;
            energyStored = capacity;
            onEnergyStoredChanged(previousEnergy);
        }
    }

    /**
     * Moves at most 5000 FE, further limited by the receiver's free space and this owner's energy.
     * Energy is drained first and then inserted, and any part the receiver refuses is put back
     * into this owner. Afterwards each side that is a controller refreshes its members' powered
     * flags.
     */
    private int transferSharedEnergyTo(SmartVectorIonThrusterBlockEntity receiver, int idealAmount) {
        int receiverSpace = receiver.getEnergyCapacity() - receiver.energyStored;
        int amount = Math.min(ENERGY_SHARE_MAX_TRANSFER_FE, idealAmount);
        amount = Math.min(amount, receiverSpace);
        amount = Math.min(amount, energyStored);
        if (amount <= 0) return 0;

        int drained = drainEnergyForSharing(amount);
        if (drained <= 0) return 0;

        int accepted = receiver.insertEnergy(drained, false);
        if (accepted < drained) insertEnergy(drained - accepted, false);
        if (isClusterController()) syncIonClusterEnergyState();
        if (receiver.isClusterController()) receiver.syncIonClusterEnergyState();
        return accepted;
    }

    /**
     * Removes up to amount FE, never more than is stored and never a negative amount, and reports
     * the change through onEnergyStoredChanged.
     */
    private int drainEnergyForSharing(int amount) {
        int drained = Math.min(Math.max(0, amount), Math.max(0, energyStored));
        if (drained <= 0) return 0;
        int previousEnergy = energyStored;
        energyStored -= drained;
        onEnergyStoredChanged(previousEnergy);
        return drained;
    }

    /**
     * Controllers get the 2x2 header key; all others use the block name key.
     */
    @Override protected String getGoggleHeaderKey() {
        return isClusterController()
            ? "goggle.create_flight_control.smart_vector_ion_thruster.header_2x2"
            : "block.create_flight_control.smart_vector_ion_thruster";
    }

    /**
     * Members with a different controller hand the whole tooltip to it, so a cluster shows one
     * readout. The method always returns true, and it stops early when there is no computer link
     * or no force.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (isClusterMember()) {
            SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            if (controller != this) return controller.addToGoggleTooltip(tooltip, isPlayerSneaking);
        }

        tooltip.add(Component.translatable(getGoggleHeaderKey()).withStyle(ChatFormatting.GRAY));

        tooltip.add(Component.translatable(active
                ? "goggle.create_flight_control.smart_vector_thruster.active"
                : "goggle.create_flight_control.smart_vector_thruster.inactive")
            .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.translatable(defaultEnabled
                ? "goggle.create_flight_control.smart_vector_thruster.default_on"
                : "goggle.create_flight_control.smart_vector_thruster.default_off")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(hasNozzleForThrust()
                ? "goggle.create_flight_control.smart_vector_thruster.nozzle_installed"
                : "goggle.create_flight_control.smart_vector_thruster.nozzle_missing")
            .withStyle(hasNozzleForThrust() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        // Energy comes from the owning controller when there is one. The color turns from aqua to
        // yellow below a quarter of capacity, for example under 100,000 of a controller's 400,000.
        SmartVectorIonThrusterBlockEntity energyOwner = isClusterController()
                ? this : (getClusterControllerOrSelf() instanceof SmartVectorIonThrusterBlockEntity ion ? ion : this);
        int stored = energyOwner.getEnergyStoredForDisplay();
        int capacity = energyOwner.getEnergyCapacity();
        if (stored > 0) {
            ChatFormatting energyColor = stored >= (capacity / 4) ? ChatFormatting.AQUA : ChatFormatting.YELLOW;
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_ion_thruster.energy_level", stored, capacity)
                .withStyle(energyColor));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_ion_thruster.no_energy")
                .withStyle(ChatFormatting.RED));
        }

        for (RedstoneProxyLinkState.ProxyLink link : getProxyLinksForDisplay()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.linked_to_proxy", link.linkIndex())
                .withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }

        if (offsetToComputer == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.not_linked")
                .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        // fccIndex stays 0 when no computer entity is found or its lookup returns 0, and the
        // unnumbered linked line is shown instead.
        int fccIndex = 0;
        if (level != null) {
            BlockPos ccPos = worldPosition.offset(offsetToComputer);
            if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity fcc)
                fccIndex = fcc.getThrusterIndex(worldPosition);
        }
        if (fccIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.linked_indexed", fccIndex)
                .withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.linked")
                .withStyle(ChatFormatting.GREEN));
        }

        double[] force = allocatedForce;
        if (force == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.no_force")
                .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        double mag = Math.sqrt(force[0] * force[0]
                + force[1] * force[1]
                + force[2] * force[2]);
        tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.allocated_force",
            String.format(java.util.Locale.ROOT, "%.0f", force[0]),
            String.format(java.util.Locale.ROOT, "%.0f", force[1]),
            String.format(java.util.Locale.ROOT, "%.0f", force[2]),
            String.format(java.util.Locale.ROOT, "%.0f", mag))
            .withStyle(ChatFormatting.AQUA));

        // Directions are shown only when the magnitude is above 0.5, so no near-zero length is
        // divided. The nozzle direction is reported as the negated force unit vector.
        if (mag > 0.5) {
            double inv = 1.0 / mag;
            double fx = force[0] * inv;
            double fy = force[1] * inv;
            double fz = force[2] * inv;
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.force_direction",
                String.format(java.util.Locale.ROOT, "%.2f", fx),
                String.format(java.util.Locale.ROOT, "%.2f", fy),
                String.format(java.util.Locale.ROOT, "%.2f", fz))
                .withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.nozzle_direction",
                String.format(java.util.Locale.ROOT, "%.2f", -fx),
                String.format(java.util.Locale.ROOT, "%.2f", -fy),
                String.format(java.util.Locale.ROOT, "%.2f", -fz))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        return true;
    }

    @Override public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.smart_vector_ion_thruster");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Reuses the generic thruster menu for this entity.
        return new SmartVectorThrusterMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Adds only the stored energy to the parent's saved data.
        tag.putInt("energyStored", energyStored);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keeps the current value when the key is absent. It then clamps to the capacity reported
        // at load time and derives hasFluid from the energy. The fluid fields are cleared because
        // this thruster carries no fluid.
        if (tag.contains("energyStored")) energyStored = tag.getInt("energyStored");
        energyStored = Math.min(energyStored, getEnergyCapacity());
        hasFluid = energyStored > 0;
        fluidAmountMb = 0;
        storedFluidId = null;
    }

    @Override public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = super.getUpdateTag(registries);
        // Adds energy to the client update tag, so client copies receive the stored amount along
        // with the parent's data.
        tag.putInt("energyStored", energyStored);
        return tag;
    }
}
