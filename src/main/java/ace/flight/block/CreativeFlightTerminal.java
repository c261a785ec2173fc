/*
 * Flight terminal embedded in a creative flight control computer's block entity. It shares the
 * host's type, position and state, and delegates power, change marking and client sync to the
 * host. The host drives it through tickHosted, which re-copies the host's body forward facing and,
 * while unpowered on the server, shuts down mouse control and navigation state before the terminal
 * ticks. writeHosted and readHosted store it as a separate tag. resetDepartingSignals turns off
 * redstone signals for claims that are leaving.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControlCommitFence;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Flight terminal hosted inside a creative flight control computer.
 *
 * <p>Power, change marking, client sync and lifetime all come from the host.
 */
public final class CreativeFlightTerminal extends MouseFlightControllerBlockEntity {
    public static final String ACTION_PREFIX = "flight_terminal.";

    private final CreativeFlightControlComputerBlockEntity host;

    CreativeFlightTerminal(CreativeFlightControlComputerBlockEntity host) {
        // The host's block entity type is cast unchecked to the terminal's expected type. The
        // level is copied only if the host already has one at construction.
        super((BlockEntityType<? extends MouseFlightControllerBlockEntity>) host.getType(),
                host.getBlockPos(), host.getBlockState());
        this.host = host;
        if (host.getLevel() != null) {
            setLevel(host.getLevel());
        }
        this.bodyForwardFacing = host.bodyForwardFacing;
    }

    public CreativeFlightControlComputerBlockEntity host() {
        return host;
    }

    @Override
    protected boolean hasWorkPower() {
        return host != null && host.isComputerEnabled();
    }

    @Override
    public boolean isRemoved() {
        // The terminal lives exactly as long as its host.
        return host != null && host.isRemoved();
    }

    @Override
    public boolean isContributing() {
        // The terminal counts only while the last accepted participation is on and the host still
        // supplies power.
        return lastTotalPowered && hasWorkPower();
    }

    @Override
    public BlockPos getLinkedComputerPos() {
        return getBlockPos();
    }

    @Override
    public boolean isLinkedTo(BlockPos pos) {
        return getBlockPos().equals(pos);
    }

    @Override
    public boolean isForwardDirectionLocked() {
        return true;
    }

    @Override
    public void setBodyForwardFacing(BodyForwardFacing ignored) {
        // The argument is ignored: facing always follows the host, which matches
        // isForwardDirectionLocked returning true.
        if (host != null) {
            bodyForwardFacing = host.bodyForwardFacing;
        }
    }

    @Override
    public void setChanged() {
        if (host != null) {
            host.setChanged();
        }
    }

    @Override
    public void sendData() {
        if (host != null) {
            host.syncToClient();
        }
    }

    void refreshHost() {
        bodyForwardFacing = host.bodyForwardFacing;
        // Shutdown happens only while unpowered, and only on the server or before a level is set.
        // The flight gate is refreshed in every case.
        if ((level == null || !level.isClientSide) && !hasWorkPower()) {
            stopMouseControl();
            clearTargetDirection();
            invalidateNavigationTransientState();
            acceptParticipation(false);
        }
        refreshFlightGate();
    }

    void tickHosted() {
        refreshHost();
        tickFlightTerminal();
    }

    void acceptParticipation(boolean active) {
        this.lastActive = active;
        this.lastTotalPowered = active;
    }

    CompoundTag writeHosted(boolean clientPacket) {
        CompoundTag tag = new CompoundTag();
        // active is written only for client packets, so saved data never restores participation.
        tag.putBoolean("defaultEnabled", defaultEnabled);
        writeFlightTerminalData(tag, clientPacket);
        if (clientPacket) {
            tag.putBoolean("active", lastTotalPowered);
        }
        return tag;
    }

    void readHosted(CompoundTag tag, boolean clientPacket) {
        // The whole read runs inside a navigation commit fence write scope, which
        // try-with-resources closes even if reading throws.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            defaultEnabled = tag.getBoolean("defaultEnabled");
            readFlightTerminalData(tag, clientPacket);
            if (clientPacket) {
                acceptParticipation(tag.getBoolean("active"));
            } else {
                // Signals and transient navigation state are not taken over from saved data.
                yawRightSignal = 0;
                yawLeftSignal = 0;
                pitchDownSignal = 0;
                pitchUpSignal = 0;
                rollRightSignal = 0;
                rollLeftSignal = 0;
                clearTargetDirection();
                invalidateNavigationTransientState();
                acceptParticipation(false);
            }
            refreshHost();
        }
    }

    void resetDepartingSignals(Set<String> claims) {
        resetDepartingSignals(claims, null, null);
    }

    void resetDepartingSignals(
        Set<String> claims,
        UUID proxyId,
        BlockPos proxyWorldPos
    ) {
        // The master switch claim releases its signals using the proxy details. Every other claim
        // with the prefix has the prefix stripped and that signal turned off, so
        // flight_terminal.foo becomes foo. Claims without the prefix are skipped.
        if (claims.contains("flight_terminal.master_switch")) {
            releaseTerminalMasterSignals(proxyId, proxyWorldPos);
        }
        for (String claim : claims) {
            if (claim.equals("flight_terminal.master_switch")
                || !claim.startsWith(ACTION_PREFIX)) {
                continue;
            }
            applyRedstoneSignal(
                claim.substring(ACTION_PREFIX.length()),
                false,
                false,
                0,
                null,
                null
            );
        }
    }
}
