/*
 * Reads controller bindings from an optional controller mod through reflection and turns stored
 * binding keys into readable text. advanced matches an incoming input against that mod's layout to
 * get a remote key name, and name turns a stored key into a display component. Reflective failures
 * are caught, so an absent or changed mod yields no match instead of an error.
 */
package ace.flight.neoforge.client;

import ace.flight.remote.RemoteInput;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class ControllerBindingKeys {
    private ControllerBindingKeys() {
    }

    // Reads the controller layout via reflection; empty when the mod is absent.
    static Object[] layout() {
        try {
            Class<?> type = Class.forName(
                "com.getitemfromblock.create_tweaked_controllers.controller.TweakedControlsUtil");
            Object profile = type.getField("profile").get(null);
            Object value = profile == null ? null : profile.getClass().getField("layout").get(profile);
            // A missing profile or a layout that is not an array gives an empty array, so callers
            // just find no bindings.
            return value instanceof Object[] array ? array : new Object[0];
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return new Object[0];
        }
    }

    static String advanced(String type, int code, double scroll) {
        Object[] layout = layout();
        // Layout position n maps to ADVANCED_KEYS entry n, and only positions present in both are
        // checked; null entries are skipped.
        for (int n = 0; n < Math.min(layout.length, RemoteInput.ADVANCED_KEYS.size()); n++) {
            Object input = layout[n];
            if (input == null) continue;
            try {
                if (!type.equals(String.valueOf(input.getClass().getMethod("GetType").invoke(input)))) continue;
                // Wheel inputs match by where scroll falls within the bounds; e.g. bounds -1..1
                // with scroll 0.5 gives 0.75, a match, while -0.5 gives 0.25, no match. Zero
                // scroll, equal bounds or non-finite values never match.
                if (type.equals("MOUSE_WHEEL")) {
                    double min = ((Number) input.getClass().getField("minBound").get(input)).doubleValue();
                    double max = ((Number) input.getClass().getField("maxBound").get(input)).doubleValue();
                    if (Double.isFinite(min) && Double.isFinite(max) && Double.isFinite(scroll)
                        && min != max && scroll != 0 && Math.clamp((scroll - min) / (max - min), 0, 1) >= 0.5) {
                        return RemoteInput.ADVANCED_KEYS.get(n);
                    }
                    continue;
                }
                // Other input types match only on an exact code.
                if (((Number) input.getClass().getMethod("GetValue").invoke(input)).intValue() == code) {
                    return RemoteInput.ADVANCED_KEYS.get(n);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        // An empty result is what name shows as unbound.
        return "";
    }

    static Component name(int type, String key) {
        if (key.isEmpty()) return Component.translatable("gui.create_flight_control.remote.unbound");
        // Type 0 keys map straight to a translation key.
        if (type == 0) return Component.translatable("gui.create_flight_control.remote.key." + key);
        MutableComponent result = Component.empty();
        // Other types hold parts joined by '+'; mouse parts drop the six-character prefix and all
        // others drop their first four characters before the code is parsed.
        for (String part : key.split("\\+")) {
            // The separator goes in only once something has been appended.
            if (!result.getString().isEmpty()) result.append(" + ");
            try {
                boolean mouse = part.startsWith("mouse_");
                int code = Integer.parseInt(part.substring(mouse ? 6 : 4));
                result.append((mouse ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM)
                    .getOrCreate(code).getDisplayName());
            } catch (RuntimeException error) {
                // A part that fails to parse is shown as its raw text.
                result.append(part);
            }
        }
        return result;
    }
}
