/*
 * Gathers the conditions of several schemas into one numbered list for selection and one lookup by
 * id. The constructor rejects duplicate schema ids or condition ids, and keeps conditions in
 * schema order, then in each schema's registration order. Index 0 stands for the empty id, and
 * index i from 1 up stands for conditions.get(i - 1); idAt and indexOf convert between the two.
 */
package ace.flight.observation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ObservationCatalog {
    private final List<ObservableSchema.Condition<?>> conditions;
    private final Map<String, ObservableSchema.Condition<?>> byId;

    public ObservationCatalog(List<ObservableSchema<?>> schemas) {
        // Used only to detect duplicate schema ids.
        var schemaIds = new LinkedHashMap<String, ObservableSchema<?>>();
        var entries = new LinkedHashMap<String, ObservableSchema.Condition<?>>();
        for (ObservableSchema<?> schema : schemas) {
            if (schemaIds.putIfAbsent(schema.id(), schema) != null) {
                throw new IllegalArgumentException("Duplicate schema: " + schema.id());
            }
            for (ObservableSchema.Condition<?> condition : schema.conditions()) {
                if (entries.putIfAbsent(condition.id(), condition) != null) {
                    throw new IllegalArgumentException("Duplicate condition: " + condition.id());
                }
            }
        }
        this.conditions = List.copyOf(entries.values());
        // find returns null for any id not listed, including the empty id, so both matches methods
        // return false for it.
        this.byId = Map.copyOf(entries);
    }

    /** Selection order; selection index 0 is the empty id, meaning the original signal. */
    public List<ObservableSchema.Condition<?>> conditions() {
        return conditions;
    }

    public ObservableSchema.Condition<?> find(String id) {
        return byId.get(id);
    }

    public boolean matches(String id, ObservableSchema.Snapshot snapshot) {
        ObservableSchema.Condition<?> condition = find(id);
        return condition != null && condition.matches(snapshot);
    }

    public boolean matches(String id, ObservableSchema.Snapshot snapshot, int argument) {
        ObservableSchema.Condition<?> condition = find(id);
        return condition != null && condition.matches(snapshot, argument);
    }

    public String idAt(int index) {
        if (index == 0) {
            return "";
        }
        // Valid indexes run from 0 to size. Example: with 10 conditions, index 10 gives the last
        // one and 11 throws.
        if (index < 0 || index > conditions.size()) {
            throw new IllegalArgumentException("Invalid selection");
        }
        return conditions.get(index - 1).id();
    }

    public int indexOf(String id) {
        // A null id throws here, since isEmpty is called on it.
        if (id.isEmpty()) {
            return 0;
        }
        for (int index = 0; index < conditions.size(); index++) {
            if (conditions.get(index).id().equals(id)) {
                return index + 1;
            }
        }
        // A linear scan gives -1 for an unknown id.
        return -1;
    }
}
