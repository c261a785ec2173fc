/*
 * Defines the two controller input types, validates key names for each and turns hub signal maps
 * into redstone strengths. State tracks edges and toggle latches per binding. Advanced keys come
 * from a fixed name list; wireless keys are "mouse_N" or "key_N" codes, at most two joined by "+".
 */
package ace.flight.remote;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RemoteInput {
    public static final int ADVANCED = 0;
    public static final int WIRELESS = 1;
    public static final List<String> ADVANCED_KEYS = List.of(
            "buttonA", "buttonB", "buttonX", "buttonY", "shoulderLeft", "shoulderRight",
            "buttonBack", "buttonStart", "buttonGuide", "leftJoyStickClick",
            "rightJoyStickClick", "dPadUp", "dPadRight", "dPadDown", "dPadLeft",
            "axisLeftX+", "axisLeftX-", "axisLeftY+", "axisLeftY-",
            "axisRightX+", "axisRightX-", "axisRightY+", "axisRightY-",
            "axisTriggerLeft", "axisTriggerRight");

    private static final Set<Integer> PUNCTUATION = Set.of(
            32, 39, 44, 45, 46, 47, 59, 61, 91, 92, 93, 96, 161, 162);

    private RemoteInput() {}

    public static boolean wirelessKey(String value) {
        try {
            if (value.startsWith("mouse_")) {
                int n = Integer.parseInt(value.substring(6));
                // The round-trip equality rejects forms parseInt accepts but that are not
                // canonical, such as "mouse_+3" or "mouse_03".
                return n >= 0 && n <= 7 && value.equals("mouse_" + n);
            }
            if (!value.startsWith("key_")) return false;
            int n = Integer.parseInt(value.substring(4));
            // Same canonical check for key codes: "key_065" parses to 65 but fails the equality. A
            // code must also lie in the set or in one of the listed ranges.
            return value.equals("key_" + n) && (PUNCTUATION.contains(n)
                    || n >= 48 && n <= 57 || n >= 65 && n <= 90
                    || n >= 256 && n <= 269 || n >= 280 && n <= 284
                    || n >= 290 && n <= 314 || n >= 320 && n <= 336
                    || n >= 340 && n <= 348);
        } catch (NumberFormatException error) {
            return false;
        }
    }

    public static boolean accepts(int type, String key) {
        if (key == null || key.length() > 96) return false;
        // An empty key is allowed for either known type and means unbound; strength returns 0 for
        // it.
        if (key.isEmpty()) return type == ADVANCED || type == WIRELESS;
        return switch (type) {
            case ADVANCED -> ADVANCED_KEYS.contains(key);
            case WIRELESS -> {
                // The -1 limit keeps trailing empty parts, so "key_65+" fails because "" is no
                // valid key; parts must also be distinct.
                var keys = List.of(key.split("\\+", -1));
                yield keys.size() <= 2 && keys.stream().distinct().count() == keys.size()
                        && keys.stream().allMatch(RemoteInput::wirelessKey);
            }
            default -> false;
        };
    }

    public static int strength(int type, Map<?, ?> signals, String key) {
        // Each part is clamped to 0..15 and the minimum is taken, so both keys of a combo must be
        // held. With key_65 at 15 and key_66 at 7 the result is 7; a missing or non-numeric part
        // gives 0.
        if (key.isEmpty() || !accepts(type, key)) return 0;
        int result = 15;
        for (var part : type == WIRELESS ? key.split("\\+") : new String[] { key }) {
            var value = signals.get(part);
            result = Math.min(result, value instanceof Number n ? Math.clamp(n.intValue(), 0, 15) : 0);
        }
        return result;
    }

    public static final class State {
        private boolean primed;
        private boolean down;
        public boolean latched;
        public boolean rising;

        /**
         * rising needs an off-to-on change after at least one sample since the last disconnect, so
         * an input already held when a hub connects never toggles. Sampling 0 then 9 gives rising;
         * with toggle set this flips latched and the result is 15 or 0.
         */
        public int sample(int raw, boolean toggle) {
            boolean next = raw > 0;
            rising = primed && next && !down;
            primed = true;
            down = next;
            if (toggle && rising) latched = !latched;
            return toggle ? latched ? 15 : 0 : raw;
        }

        /**
         * Clears edge tracking but keeps latched, so toggle outputs resume their state after
         * reconnecting.
         */
        public void disconnect() {
            primed = false;
            down = false;
            rising = false;
        }
    }
}
