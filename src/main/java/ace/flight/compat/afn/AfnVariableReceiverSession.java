/*
 * Contract for a session that reads variables on frequency addresses. Implementations supply
 * sample and close, and the default sampleBatch calls sample once per channel in request order.
 */
package ace.flight.compat.afn;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface AfnVariableReceiverSession extends AutoCloseable {

    AfnVariableSample sample(ServerLevel level, BlockPos devicePosition, AfnFrequencyAddress frequency);

    /**
     * At the first infinite-range channel this returns REGISTRATION_FAILED with only the samples
     * gathered before it: for channels a, b (infinite) and c, the map holds only a.
     */
    default AfnVariableBatchSample sampleBatch(
            ServerLevel level,
            BlockPos devicePosition,
            AfnVariableBatchRequest request
    ) {
        Map<String, AfnVariableSample> samples = new HashMap<>();
        for (AfnVariableChannelRequest channel : request.channels()) {
            if (channel.infiniteRange()) {
                return new AfnVariableBatchSample(
                        samples,
                        AfnVariableRemoteStatus.REGISTRATION_FAILED,
                        AfnVariableBatchRequest.NIL_UUID,
                        false,
                        "afn_remote_receiver_unavailable"
                );
            }
            samples.put(channel.name(), sample(level, devicePosition, channel.frequency()));
        }
        // Reached only when no channel asked for infinite range.
        return AfnVariableBatchSample.local(samples);
    }

    default boolean configureLongSignal(
            ServerPlayer player,
            ServerLevel level,
            BlockPos devicePosition,
            AfnVariableBatchRequest request
    ) {
        return false;
    }

    default boolean requiresNewDeviceIdentity() {
        return false;
    }

    default void detach() {
        close();
    }

    @Override
    void close();
}
