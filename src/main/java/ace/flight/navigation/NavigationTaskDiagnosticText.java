/*
 * Builds the text a navigation terminal shows for a task's block diagnostics. visible decides
 * whether a diagnostic is shown at all. summary turns a raw reason and detail string into a
 * translatable message. code renders the raw reason name and a sanitized copy of the detail as
 * literal text. Matches in summary are made against the raw detail, while code shows only the
 * sanitized copy.
 */
package ace.flight.navigation;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class NavigationTaskDiagnosticText {

    /**
     * Cap on sanitized output in UTF-16 chars, counting the trailing ellipsis when one is added.
     */
    public static final int MAX_DETAIL_LENGTH = 1024;
    private static final String KEY = "screen.create_flight_control.navigation_terminal.";

    private NavigationTaskDiagnosticText() {
    }

    /**
     * Only a BLOCKED or PREEMPTED phase with a reason other than NONE shows a diagnostic, so a
     * RUNNING phase that carries a leftover reason stays hidden.
     */
    public static boolean visible(NavigationTaskPhase phase, NavigationTaskBlockReason reason) {
        return reason != NavigationTaskBlockReason.NONE
                && (phase == NavigationTaskPhase.BLOCKED || phase == NavigationTaskPhase.PREEMPTED);
    }

    /**
     * Replaces control characters and section signs with spaces and truncates
     * overly long details with an ellipsis.
     */
    public static String sanitizeDetail(String detail) {
        detail = Objects.requireNonNull(detail, "taskDetail");
        StringBuilder sanitized = new StringBuilder();
        for (int i = 0; i < detail.length();) {
            int codePoint = detail.codePointAt(i);
            i += Character.charCount(codePoint);
            // When the input is longer than the cap, one char is reserved for the ellipsis. A
            // 2000-char input stops after 1023 copied chars and gets the ellipsis, for 1024 in
            // all. A 1024-char input keeps a limit of 1024 and is copied whole.
            int limit = detail.length() > MAX_DETAIL_LENGTH ? MAX_DETAIL_LENGTH - 1 : MAX_DETAIL_LENGTH;
            // A surrogate pair that would cross the limit is not split; the ellipsis is appended
            // instead.
            if (sanitized.length() + Character.charCount(codePoint) > limit) {
                sanitized.append('\u2026');
                break;
            }
            // The section sign starts legacy formatting codes, so replacing it makes the detail
            // display as plain characters. Both replacements are single chars, so the output
            // length stays in step with the input length.
            sanitized.appendCodePoint(Character.isISOControl(codePoint) || codePoint == '\u00a7'
                    ? ' ' : codePoint);
        }
        return sanitized.toString();
    }

    /**
     * Exact and suffix matches are tried before the prefix switch, and their order matters. For
     * example, "missing_primary:MOUSE_FLIGHT" must be caught here, or the switch would map it to
     * missing_controller.
     */
    public static Component summary(NavigationTaskBlockReason reason, String detail) {
        if (detail.equals("missing_primary:MOUSE_FLIGHT")) {
            return Component.translatable(KEY + "block_detail.missing_flight_terminal");
        }
        if (detail.equals("ambiguous_primary:MOUSE_FLIGHT")) {
            return Component.translatable(KEY + "block_detail.ambiguous_flight_terminal");
        }
        if (detail.endsWith("smooth_direct_requires_general_navigation")) {
            return Component.translatable(KEY + "block_detail.smooth_direct_requires_general_navigation");
        }
        if (detail.endsWith("follow_requires_hover_capable_navigation")) {
            return Component.translatable(KEY + "block_detail.follow_requires_hover_capable_navigation");
        }
        if (detail.equals("approach_landing_requires_fixed_wing")
                || detail.endsWith(":approach_landing_requires_fixed_wing")) {
            return Component.translatable(KEY + "block_detail.approach_landing_requires_fixed_wing");
        }
        if ("afn_auto_authorizer_offline".equals(detail)) {
            return Component.translatable(KEY + "block_detail.afn_auto_authorizer_offline");
        }
        if ("afn_auto_authorization_required".equals(detail)) {
            return Component.translatable(KEY + "block_detail.afn_auto_authorization_required");
        }
        // With a limit of 2, a detail that has no colon becomes its own prefix.
        // "unpowered_primary:x" gives "unpowered_primary", which maps to
        // block_detail.unpowered_controller.
        String prefix = detail.split(":", 2)[0];
        String key = switch (prefix) {
            case "missing_primary", "missing_controller" -> "missing_controller";
            case "ambiguous_primary", "ambiguous_controller" -> "ambiguous_controller";
            case "unpowered_primary" -> "unpowered_controller";
            case "unavailable_primary", "unavailable_controller",
                    "controller_unavailable", "suppressor_unavailable",
                    "primary_settings_unavailable" -> "unavailable_controller";
            case "primary_local_authority_conflict", "suppressor_local_authority_conflict",
                    "local_authority_conflict" -> "local_authority_conflict";
            case "velocity_forward_reference_invalid", "angular_forward_reference_invalid" ->
                    "forward_reference_invalid";
            case "flight_terminal_forward_reference_mismatch" -> "forward_reference_mismatch";
            case "flight_terminal_limits_unusable", "velocity_limits_unusable",
                    "angular_limits_unusable" -> "coupler_limits_unusable";
            // Details that already use a canonical key name pass through unchanged.
            case "forward_reference_invalid", "forward_reference_mismatch",
                    "coupler_limits_unusable", "unsuppressible_controller" -> prefix;
            default -> null;
        };
        // An unknown prefix, including an empty detail, falls back to the reason's own key.
        // Locale.ROOT keeps the lowercased enum name the same under any default locale.
        return Component.translatable(KEY + (key == null
                ? "block_reason." + reason.name().toLowerCase(Locale.ROOT)
                : "block_detail." + key));
    }

    /**
     * The detail is left untranslated, and an empty detail drops the ": " separator, so only the
     * reason name is shown.
     */
    public static Component code(NavigationTaskBlockReason reason, String detail) {
        return Component.literal(reason.name()
                + (detail.isEmpty() ? "" : ": " + sanitizeDetail(detail)));
    }
}
