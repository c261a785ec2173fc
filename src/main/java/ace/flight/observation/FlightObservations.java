package ace.flight.observation;

import java.util.List;

/** Shared observations exposed by Create Flight Control targets. */
public final class FlightObservations {
    /**
     * The catalog is built once from every schema; a schema or condition ID shared between schemas
     * throws here at class initialisation.
     */
    public static final ObservationCatalog CATALOG =
            new ObservationCatalog(List.of(NavigationTerminalObservations.SCHEMA));

    private FlightObservations() {
    }
}
