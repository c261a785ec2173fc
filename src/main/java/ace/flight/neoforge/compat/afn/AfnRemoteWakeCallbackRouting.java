/*
 * Turns remote wake callback arguments into a record that pairs the registered target with the
 * source identifiers, or into null. Both methods have the same shape: null checks on every
 * argument, then one map lookup keyed by the target frequency. The generic T keeps them
 * independent of the host type.
 */
package ace.flight.neoforge.compat.afn;

import java.util.Map;
import java.util.UUID;

/**
 * Matches AFN remote wake callbacks to the target registered for a channel.
 * Any missing argument or unknown channel yields no route.
 */
final class AfnRemoteWakeCallbackRouting {
    private AfnRemoteWakeCallbackRouting() {
    }

    /**
     * Example: with host H stored under frequency F, a call with F and three non-null source ids
     * yields Delivery(H, device, frequency, owner). If the owner is null, the method returns null
     * before the map is read.
     */
    static <T> Delivery<T> routeDelivery(
            Map<UUID, T> targetsByChannel,
            UUID targetFrequency,
            UUID sourceDevice,
            UUID sourceFrequency,
            UUID sourceOwner) {
        if (targetsByChannel == null || targetFrequency == null
                || sourceDevice == null || sourceFrequency == null || sourceOwner == null) {
            return null;
        }
        T host = targetsByChannel.get(targetFrequency);
        return host == null ? null : new Delivery<>(host, sourceDevice, sourceFrequency, sourceOwner);
    }

    /**
     * Works like routeDelivery but takes no owner, because Removal carries only the device and
     * channel.
     */
    static <T> Removal<T> routeRemoval(
            Map<UUID, T> targetsByChannel,
            UUID targetFrequency,
            UUID sourceDevice,
            UUID sourceFrequency) {
        if (targetsByChannel == null || targetFrequency == null
                || sourceDevice == null || sourceFrequency == null) {
            return null;
        }
        T host = targetsByChannel.get(targetFrequency);
        return host == null ? null : new Removal<>(host, sourceDevice, sourceFrequency);
    }

    /**
     * sourceChannelId holds the sourceFrequency argument.
     */
    record Delivery<T>(T target, UUID sourceDeviceId, UUID sourceChannelId, UUID sourceOwner) {
    }

    record Removal<T>(T target, UUID sourceDeviceId, UUID sourceChannelId) {
    }
}
