package ace.flight.neoforge.compat.afn;

public record AfnEditorViewport(float scale, int left, int top) {
    // Scales the 223x272 editor down to fit with a 4px margin and centres it.
    public static AfnEditorViewport fit(int width, int height) {
        // The scale is capped at 1 and floored at 0.01; e.g. width 231 gives (231-8)/223 = 1, no
        // shrink.
        final float scale = Math.max(0.01F, Math.min(1.0F,
            Math.min(Math.max(1, width - 8) / 223.0F, Math.max(1, height - 8) / 272.0F)));
        return new AfnEditorViewport(
            scale,
            Math.round((width / scale - 223.0F) / 2.0F),
            Math.round((height / scale - 272.0F) / 2.0F));
    }
}
