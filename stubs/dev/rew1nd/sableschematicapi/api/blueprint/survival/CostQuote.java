// Stand-in for Sable Schematic API's CostQuote: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import java.util.List;

/**
 * What placing a block costs and when it is charged.
 */
public record CostQuote(List<CostLine> lines, CostTiming timing) {
    public CostQuote {
        lines = List.copyOf(lines);
    }

    public static CostQuote empty(CostTiming timing) {
        return new CostQuote(List.of(), timing);
    }

    public static CostQuote of(CostLine line, CostTiming timing) {
        return new CostQuote(List.of(line), timing);
    }
}
