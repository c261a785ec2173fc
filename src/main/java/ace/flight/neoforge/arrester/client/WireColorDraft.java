package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.core.DeviceConfig;

/**
 * The wire colour being edited on the device screen: the typed hex text, and the hue, saturation
 * and value that the picker shows. Picker coordinates are clamped to 0..1 here.
 */
final class WireColorDraft {
    private final int initial;
    private String hex;
    private double hue, saturation, value;

    WireColorDraft(int rgb) {
        initial = rgb;
        setRgb(rgb);
    }

    String hex() { return hex; }

    /**
     * Six hex digits in either case with an optional leading '#'; anything shorter counts as an
     * edit in progress.
     */
    boolean valid() { return hex.matches("#?[0-9a-fA-F]{6}"); }

    /** Takes typed text; the picker follows only when the text is a whole colour. */
    void editHex(String text) {
        hex = text;
        // Invalid text stays as typed, while hue, saturation and value keep the last whole colour.
        if (valid()) setHsv(DeviceConfig.parseWireColor(text));
    }

    void reset() { setRgb(initial); }

    double hue() { return hue; }
    double saturation() { return saturation; }
    double value() { return value; }

    int rgb() { return hsvToRgb(hue, saturation, value); }

    void selectColor(double saturation, double value) {
        this.saturation = clamp(saturation);
        this.value = clamp(value);
        hex = DeviceConfig.formatWireColor(rgb());
    }

    void selectHue(double hue) {
        this.hue = clamp(hue);
        hex = DeviceConfig.formatWireColor(rgb());
    }

    /** Hue, saturation and value in 0..1 to a 0xRRGGBB colour. */
    static int hsvToRgb(double hue, double saturation, double value) {
        // The modulo wraps a hue of exactly 1 to 0, so sector stays in 0..5; the default branch is
        // sector 5.
        double h = (clamp(hue) % 1.0) * 6.0, s = clamp(saturation), v = clamp(value);
        int sector = (int) Math.floor(h);
        double f = h - sector, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        double r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        // Example: hue 0, saturation 1, value 1 gives sector 0 with t = p = 0, so r = 1 and the
        // result is 0xFF0000.
        return (int) Math.round(r * 255) << 16 | (int) Math.round(g * 255) << 8 | (int) Math.round(b * 255);
    }

    private void setRgb(int rgb) {
        hex = DeviceConfig.formatWireColor(rgb);
        setHsv(rgb);
    }

    private void setHsv(int rgb) {
        double r = (rgb >> 16 & 0xFF) / 255.0, g = (rgb >> 8 & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        value = max;
        saturation = max > 0 ? d / max : 0;
        // For a grey (d = 0) hue is undefined and keeps its previous value, 0 on a fresh draft.
        if (d > 0) {
            double h = max == r ? (g - b) / d : max == g ? 2 + (b - r) / d : 4 + (r - g) / d;
            // Adding 1 before the modulo lifts a negative red-sector hue into 0..1; h = -1 gives
            // 5/6.
            hue = (h / 6.0 + 1.0) % 1.0;
        }
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
}
