/*
 * Lists the fluid ids accepted as thruster fuel and each one's full-thrust use in millibuckets per
 * minute. Ids are kept as "namespace:path" strings, so both validity overloads and the rate lookup
 * compare the same text.
 */
package ace.flight.fuel;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class SmartVectorThrusterFuels {
    /**
     * toString of a ResourceLocation gives "namespace:path", the form every lookup key uses.
     */
    public static final String LAVA = ResourceLocation.withDefaultNamespace("lava").toString();
    public static final String CDG_DIESEL = ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "diesel").toString();
    public static final String CDG_BIODIESEL = ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "biodiesel").toString();
    public static final String CDG_GASOLINE = ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "gasoline").toString();
    public static final String TFMG_GASOLINE = ResourceLocation.fromNamespaceAndPath("tfmg", "gasoline").toString();
    public static final String TFMG_DIESEL = ResourceLocation.fromNamespaceAndPath("tfmg", "diesel").toString();
    public static final String TFMG_KEROSENE = ResourceLocation.fromNamespaceAndPath("tfmg", "kerosene").toString();

    private static final float LAVA_MB_PER_MINUTE = 1000.0F;
    private static final float DIESEL_MB_PER_MINUTE = 500.0F;
    private static final float GASOLINE_MB_PER_MINUTE = 250.0F;
    /**
     * Diesel, biodiesel and kerosene share the diesel rate; both gasolines share the gasoline
     * rate.
     */
    private static final Map<String, Float> FUEL_RATES_MB_PER_MINUTE = Map.of(
        LAVA, LAVA_MB_PER_MINUTE,
        CDG_DIESEL, DIESEL_MB_PER_MINUTE,
        CDG_BIODIESEL, DIESEL_MB_PER_MINUTE,
        CDG_GASOLINE, GASOLINE_MB_PER_MINUTE,
        TFMG_GASOLINE, GASOLINE_MB_PER_MINUTE,
        TFMG_DIESEL, DIESEL_MB_PER_MINUTE,
        TFMG_KEROSENE, DIESEL_MB_PER_MINUTE
    );

    private SmartVectorThrusterFuels() {
    }

    public static boolean isValidFuel(@Nullable ResourceLocation fluidId) {
        return fluidId != null && isValidFuel(fluidId.toString());
    }

    /**
     * Only exact, case-sensitive matches of the listed ids are valid.
     */
    public static boolean isValidFuel(@Nullable String fluidId) {
        return fluidId != null && FUEL_RATES_MB_PER_MINUTE.containsKey(fluidId);
    }

    public static float getMbPerMinuteAtFullThrust(@Nullable String fluidId) {
        // Null or unlisted fluids get the lava rate of 1000, so a rate is returned even for fluids
        // isValidFuel rejects.
        return fluidId == null ? LAVA_MB_PER_MINUTE : FUEL_RATES_MB_PER_MINUTE.getOrDefault(fluidId, LAVA_MB_PER_MINUTE);
    }
}
