// Stand-in for Create AFN's ChannelEndpoint: only the members this mod calls.
package com.createafn.api.channel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * One device's end of a channel: it sends (strength and value) or receives, once attached.
 */
public interface ChannelEndpoint {
    ChannelIdentity identity();

    ChannelMode mode();

    ChannelFrequencyPair frequencies();

    boolean configured();

    boolean attachmentRequested();

    boolean attached();

    boolean closed();

    void attach();

    void detach();

    void close();

    void setMode(ChannelMode mode);

    void setFrequencies(ChannelFrequencyPair frequencies);

    void moveTo(ServerLevel level, BlockPos pos);

    LongSignalStatus requestLongSignal(ServerPlayer player);

    LongSignalStatus restoreLongSignal();

    LongSignalStatus disableLongSignal();

    LongSignalStatus longSignalStatus();

    void setTransmission(int strength, ChannelValue value);

    void setTransmittedStrength(int strength);

    void setTransmittedValue(ChannelValue value);

    void clearTransmittedValue();

    int transmittedStrength();

    Optional<ChannelValue> transmittedValue();

    long transmissionRevision();

    ChannelReception reception();
}
