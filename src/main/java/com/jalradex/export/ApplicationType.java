/*
 * Enumerates the analysis application types, each pairing a lookup name with a display label, and
 * finds a type by its lookup name by scanning the constants in declaration order.
 */
package com.jalradex.export;

public enum ApplicationType {
    /**
     * FastAlloy and Alloy share the display label "Alloy", so a label alone cannot identify a
     * constant.
     */
    FastAlloy("Fast Alloy", "Alloy"),
    Aluminum("Aluminum", "Aluminum"),
    PreciousMetal("Precious Metal", "Precious Metal"),
    Residuals("Residuals", "Residuals"),
    SulfidicCorrosion("SulfidicCorrosion", "Sulfidic Corrosion"),
    Mining("Mining", "Mining"),
    Soil("Soil", "Soil"),
    X505Alloy("X505Alloy", "X505 Alloy"),
    Empirical("Empirical", "Empirical"),
    Alloy("Alloy", "Alloy"),
    AlloyPlus("AlloyPlus", "Alloy +"),
    AlloyAirburn("AlloyAirburn", "QuickSort"),
    AlloyAirburnPlus("AlloyAirburnPlus", "QuickSort +"),
    Carbon("Carbon", "Carbon"),
    CarbonPlus("CarbonPlus", "Carbon +"),
    CarbonSi("CarbonSi", "Carbon + Silicon"),
    Geochem("Geochem", "GeoChem");

    public final String name;
    public final String displayName;

    ApplicationType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Get ApplicationType instance by the corresponding name (case-insensitive).
     *
     * @param name name of the application mode.
     * @return instance of the ApplicationType, or null if name is invalid.
     */
    public static ApplicationType getApplicationTypeByName(String name) {
        ApplicationType appType = null;
        for (ApplicationType type : values()) {
            // Only the name field is matched, ignoring case, so "fast alloy" finds FastAlloy while
            // the label "QuickSort" finds nothing; a null argument matches no constant and yields
            // null.
            if (type.name.equalsIgnoreCase(name)) {
                appType = type;
                break;
            }
        }
        return appType;
    }
}
