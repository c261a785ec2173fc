package ace.flight.neoforge.arrester.core;

import java.util.Locale;

/**
 * Immutable device settings; every constructor ends in the compact one, which clamps numbers to
 * fixed ranges, filters the name and rejects colors outside 24-bit RGB. Changes return new
 * records: enabled and setting copy with one field replaced, edit parses text and admits most keys
 * only in one assembled state, and brake hands the values to the brake model.
 */
public record DeviceConfig(double x, double y, double z, double length, boolean hide, boolean enabled,
        boolean reaction, double maxForce, double gradient, double damping, double maxPayout, String name,
        boolean forceAtCenter, boolean hideBase, int wireColor) {
    public static final int DEFAULT_WIRE_COLOR = 0x696969;

    /**
     * Each shorter constructor fills the last missing field (hideBase false, forceAtCenter false
     * or the default color) and delegates, so all end in the canonical one.
     */
    public DeviceConfig(double x, double y, double z, double length, boolean hide, boolean enabled, boolean reaction,
            double maxForce, double gradient, double damping, double maxPayout, String name, boolean forceAtCenter, boolean hideBase) {
        this(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, name, forceAtCenter, hideBase, DEFAULT_WIRE_COLOR);
    }

    public DeviceConfig(double x, double y, double z, double length, boolean hide, boolean enabled, boolean reaction,
            double maxForce, double gradient, double damping, double maxPayout, String name, boolean forceAtCenter) {
        this(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, name, forceAtCenter, false);
    }

    public DeviceConfig(double x, double y, double z, double length, boolean hide, boolean enabled, boolean reaction,
            double maxForce, double gradient, double damping, double maxPayout, String name) {
        this(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, name, false);
    }

    public DeviceConfig {
        // Out-of-range numbers are clamped, not rejected: length 5 becomes 3 and maxPayout 0
        // becomes 1; only non-finite values throw.
        x = bounded(x, -3, 3); y = bounded(y, -3, 3); z = bounded(z, -3, 3); length = bounded(length, 1, 3);
        maxForce = bounded(maxForce, 0, 1e9); gradient = bounded(gradient, 0, 1e8);
        damping = bounded(damping, 0, 1e8); maxPayout = bounded(maxPayout, 1, 1024);
        // Null becomes empty, and anything but letters, digits and underscore is dropped, so 'a
        // b-c' becomes 'abc'; the result is then cut to 48 characters.
        name = name == null ? "" : name.strip().replaceAll("[^A-Za-z0-9_]", "");
        if (name.length() > 48) name = name.substring(0, 48);
        // Unlike the numbers, the color is not clamped: any bit in the top byte throws.
        if ((wireColor & 0xFF000000) != 0) throw new IllegalArgumentException("Invalid wire color");
    }
    public static DeviceConfig defaults() { return new DeviceConfig(0, 0, 0, 2, false, false, false, 20000, 30, 30, 200, ""); }
    private static double bounded(double value, double min, double max) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("non-finite configuration");
        return Math.clamp(value, min, max);
    }
    /**
     * Returns this unchanged when the flag already matches; otherwise copies with only enabled
     * replaced.
     */
    public DeviceConfig enabled(boolean value) { return enabled == value ? this
            : new DeviceConfig(x, y, z, length, hide, value, reaction, maxForce, gradient, damping, maxPayout, name, forceAtCenter, hideBase, wireColor); }
    /**
     * Has no assembled check; values go through the constructor's clamping, reaction becomes true
     * for any value above zero, and an unknown key yields an equal copy.
     */
    public DeviceConfig setting(String setting, double value) {
        return new DeviceConfig(x, y, z, length, hide, enabled, setting.equals("reaction") ? value > 0 : reaction,
                setting.equals("max_force") ? value : maxForce, setting.equals("gradient") ? value : gradient,
                setting.equals("damping") ? value : damping, setting.equals("max_payout") ? value : maxPayout, name, forceAtCenter, hideBase, wireColor);
    }

    /**
     * Position, length, hide, hide_base and force_at_center pass only when assembled; brake
     * values, reaction and wire_color only when not; name in both. A key in the wrong state
     * reaches the switch, which throws.
     */
    public DeviceConfig edit(String value, String input, boolean assembled) {
        if (value.equals("wire_color") && !assembled)
            return new DeviceConfig(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, name, forceAtCenter, hideBase, parseWireColor(input));
        if (value.equals("name")) {
            // Names here must already be clean: 'a b' is rejected rather than filtered as the
            // constructor would.
            if (!input.matches("[A-Za-z0-9_]{0,48}")) throw new IllegalArgumentException("Invalid name");
            return new DeviceConfig(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, input, forceAtCenter, hideBase, wireColor);
        }
        if (value.equals("hide_base") && assembled) {
            // Only the exact lowercase words pass, since Boolean.parseBoolean alone would turn any
            // other text into false.
            if (!input.equals("true") && !input.equals("false")) throw new IllegalArgumentException("Invalid boolean");
            return new DeviceConfig(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, name, forceAtCenter, Boolean.parseBoolean(input), wireColor);
        }
        if (value.equals("force_at_center") && assembled) {
            if (!input.equals("true") && !input.equals("false")) throw new IllegalArgumentException("Invalid boolean");
            return new DeviceConfig(x, y, z, length, hide, enabled, reaction, maxForce, gradient, damping, maxPayout, name, Boolean.parseBoolean(input), hideBase, wireColor);
        }
        if ((value.equals("hide") && assembled) || (value.equals("reaction") && !assembled)) {
            if (!input.equals("true") && !input.equals("false")) throw new IllegalArgumentException("Invalid boolean");
            boolean bool = Boolean.parseBoolean(input);
            return new DeviceConfig(x, y, z, length, assembled ? bool : hide, enabled, assembled ? reaction : bool,
                    maxForce, gradient, damping, maxPayout, name, forceAtCenter, hideBase, wireColor);
        }
        double min, max;
        switch (value) {
            // Each case repeats the state split and picks the accepted range; values outside it
            // throw here instead of being clamped.
            case "x","y","z" -> { if (!assembled) throw new IllegalArgumentException(); min = -3; max = 3; }
            case "length" -> { if (!assembled) throw new IllegalArgumentException(); min = 1; max = 3; }
            case "max_force" -> { if (assembled) throw new IllegalArgumentException(); min = 0; max = 1e9; }
            case "gradient","damping" -> { if (assembled) throw new IllegalArgumentException(); min = 0; max = 1e8; }
            case "max_payout" -> { if (assembled) throw new IllegalArgumentException(); min = 1; max = 1024; }
            default -> throw new IllegalArgumentException("Unknown setting");
        }
        // Non-numeric text throws NumberFormatException, an IllegalArgumentException; 'NaN' and
        // 'Infinity' parse but fail the next check.
        double number = Double.parseDouble(input);
        if (!Double.isFinite(number) || number < min || number > max) throw new IllegalArgumentException("Out of range");
        return new DeviceConfig(value.equals("x") ? number : x, value.equals("y") ? number : y, value.equals("z") ? number : z,
                value.equals("length") ? number : length, hide, enabled, reaction, value.equals("max_force") ? number : maxForce,
                value.equals("gradient") ? number : gradient, value.equals("damping") ? number : damping, value.equals("max_payout") ? number : maxPayout, name, forceAtCenter, hideBase, wireColor);
    }
    public static int parseWireColor(String value) {
        // Six hex digits with an optional leading '#': '#FF8000' gives 0xFF8000, while null or
        // other lengths throw.
        if (value == null || !value.matches("#?[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Expected #RRGGBB");
        return Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
    }
    public static String formatWireColor(int color) { return String.format(Locale.ROOT, "#%06X", color); }
    /**
     * No initial force term, and full fade is reached at payout speed 0.5; the other limits come
     * from this record.
     */
    public Brake.Settings brake() { return new Brake.Settings(0, gradient, damping, maxForce, maxPayout, 0.5); }
}
