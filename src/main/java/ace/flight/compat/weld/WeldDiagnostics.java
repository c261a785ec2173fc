/*
 * Formats weld diagnostics as JSON log lines and throttles how often detailed reports go out. A
 * shared Gson writes nulls and non-finite doubles, and it uses a custom serializer for structure
 * query revisions. The Gate sampler keeps per-owner state between calls.
 */
package ace.flight.compat.weld;

import ace.flight.structure.FlightStructureQuery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WeldDiagnostics {
    private static final Logger LOGGER = LoggerFactory.getLogger("CreateFlightControl/Weld");
    /**
     * By default Gson rejects NaN and infinity, and physics values can contain them.
     * serializeNulls keeps absent fields visible as null.
     */
    private static final Gson JSON = new GsonBuilder()
            .serializeSpecialFloatingPointValues().serializeNulls()
            .registerTypeAdapter(FlightStructureQuery.Revision.class,
                    (JsonSerializer<FlightStructureQuery.Revision>) WeldDiagnostics::serializeRevision).create();

    public static String json(Object value) { return JSON.toJson(value); }

    /**
     * Falls back to a placeholder that names the class when the value's toString throws, so one
     * bad token cannot break a report.
     */
    private static String safeString(Object value) {
        try {
            String text = String.valueOf(value);
            return text == null ? "<null>" : text;
        } catch (Throwable failure) {
            return "<unprintable:" + value.getClass().getName() + ">";
        }
    }

    public static void log(String type, Object value) {
        LOGGER.info("[{}] {}", type, json(value));
    }

    public static List<Double> vector(Vector3dc v) {
        return List.of(v.x(), v.y(), v.z());
    }

    public static List<Double> matrix(Matrix3dc m) {
        // Emits the matrix row by row. JOML names its fields column first, then row, so m00, m10,
        // m20 is the first row.
        return List.of(m.m00(), m.m10(), m.m20(), m.m01(), m.m11(), m.m21(), m.m02(), m.m12(), m.m22());
    }

    private static JsonElement serializeRevision(FlightStructureQuery.Revision revision, Type type,
            JsonSerializationContext context) {
        JsonObject report = new JsonObject();
        report.addProperty("dimension", revision.dimension());
        report.addProperty("registryRevision", revision.registryRevision());
        JsonArray providers = new JsonArray();
        for (var provider : revision.providers()) {
            JsonObject item = new JsonObject();
            item.addProperty("provider", provider.provider());
            item.addProperty("availability", provider.availability() == null ? null : provider.availability().name());
            // Provider tokens are arbitrary objects, so they are turned into strings defensively
            // rather than handed to Gson.
            item.addProperty("token", safeString(provider.token()));
            providers.add(item);
        }
        report.add("providers", providers);
        return report;
    }

    public record Decision(boolean stateChanged, boolean details) {}

    public static final class Gate {
        private String lastState; private long nextDetails;
        /**
         * An inactive sample resets the gate, so the next active sample counts as a change.
         * Details are granted on a change or once the one-second deadline passes. For example, the
         * same state sampled at 0 s gives details, at 0.5 s gives none, and at 1.2 s gives details
         * again with the next deadline at 2.2 s.
         */
        public Decision sample(boolean active, String state, long nowNanos) {
            if (!active) {
                lastState = null; nextDetails = 0;
                return new Decision(false, false);
            }
            boolean changed = !state.equals(lastState);
            boolean details = changed || nowNanos >= nextDetails;
            lastState = state;
            if (details) nextDetails = nowNanos + 1_000_000_000L;
            return new Decision(changed, details);
        }
    }

    private WeldDiagnostics() {}
}
