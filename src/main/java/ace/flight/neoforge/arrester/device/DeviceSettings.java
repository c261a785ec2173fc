/*
 * Checks a map of string changes against the current config and control settings, building a new
 * config, new control sides and a release request. Any rejected entry throws
 * IllegalArgumentException before anything is returned, so the caller gets either the whole
 * proposal or nothing.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.DeviceControl;

import java.util.Map;

/** Validates a whole settings submission; a failed submission yields no partial change. */
public final class DeviceSettings {
    private DeviceSettings() {}

    public record Proposal(DeviceConfig config, DeviceControl control, boolean release) {}

    public static Proposal validate(DeviceConfig original, DeviceControl control, boolean hook, boolean captured,
            Map<String, String> changes) {
        // More than 16 entries are rejected before any entry is read.
        if (changes.size() > 16) throw new IllegalArgumentException("Too many settings");
        DeviceConfig config = original; int toggle = control.toggleSide(), release = control.releaseSide(); boolean delivered = false;
        for (var entry : changes.entrySet()) {
            String key = entry.getKey(), value = entry.getValue();
            switch (key) {
                // Same rule as DeviceActions.enable: a captured wire that is not a hook cannot be
                // disabled.
                case "enabled" -> { boolean next = bool(value); if (!hook && captured && !next) throw new IllegalArgumentException("Captured wire cannot be disabled"); config = config.enabled(next); }
                // Side settings apply to hooks only. A non-numeric value throws
                // NumberFormatException, which is itself an IllegalArgumentException.
                case "toggle_side" -> { if (!hook) throw new IllegalArgumentException(); toggle = Integer.parseInt(value); }
                case "release_side" -> { if (!hook) throw new IllegalArgumentException(); release = Integer.parseInt(value); }
                // A release request must be the only entry, carry "true" and target a hook.
                case "release" -> { if (!hook || changes.size() != 1 || !bool(value)) throw new IllegalArgumentException(); delivered = true; }
                // Every other key goes to DeviceConfig.edit, which decides validity for hooks and
                // wires.
                default -> config = config.edit(key, value, hook);
            }
        }
        return new Proposal(config, new DeviceControl(toggle, release), delivered);
    }

    /**
     * Only lowercase "true" or "false" is accepted; "TRUE" is rejected even though
     * Boolean.parseBoolean would read it as true.
     */
    private static boolean bool(String value) { if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Invalid boolean"); return Boolean.parseBoolean(value); }
}
