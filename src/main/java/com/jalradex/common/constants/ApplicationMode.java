/*
 * Enumerates the application modes and converts each one to its analysis mode, to its ModelType
 * code and to its data directory name, and converts a model type code back to a mode. getModelType
 * and getApplicationMode are inverses over the seven Alloy and Carbon modes. Geochem and Empirical
 * have no model type here, so both conversions throw for them.
 */
package com.jalradex.common.constants;

public enum ApplicationMode {
	Alloy,
	AlloyPlus,
	AlloyAirburn,
	AlloyAirburnPlus,
	Carbon,
	CarbonPlus,
	CarbonSi,
	Geochem,
    Empirical,

    ;

    private static final String DIR_MODE_ALLOY = "Alloy";
    private static final String DIR_MODE_ALLOY_PLUS = "AlloyPlus";
    /**
     * The two Airburn modes use directory names that differ from their enum names.
     */
    private static final String DIR_MODE_ALLOY_AIRBURN = "QuickSort";
    private static final String DIR_MODE_ALLOY_AIRBURN_PLUS = "QuickSortPlus";
    private static final String DIR_MODE_CARBON = "Carbon";
    private static final String DIR_MODE_CARBON_PLUS = "CarbonPlus";
    private static final String DIR_MODE_CARBON_SI = "CarbonSi";
    private static final String DIR_MODE_GEOCHEM = "Geochem";
    private static final String DIR_MODE_EMPIRICAL = "Empirical";




    /**
     * Every Alloy variant maps to Alloy. Carbon and CarbonPlus map to Carbon, and so do CarbonSi,
     * Geochem and Empirical through the default branch. A null appMode throws NullPointerException
     * at the switch.
     */
    public static AnalysisMode getAnalysisMode(ApplicationMode appMode) {
		switch (appMode) {
			case Alloy:
            case AlloyAirburn:
            case AlloyAirburnPlus:
			case AlloyPlus:
				return AnalysisMode.Alloy;
			case Carbon:
            case CarbonPlus:
			default:
				return AnalysisMode.Carbon;

		}
	}

	/**
	 * Returns the single ModelType code for the mode; for example, AlloyPlus gives 2. Geochem and
	 * Empirical have no case and throw.
	 */
	public static int getModelType(ApplicationMode appMode) {
		switch (appMode) {
			case Alloy: return ModelType.MODEL_TYPE_ALLOY;
			case AlloyAirburn: return ModelType.MODEL_TYPE_ALLOY_AIRBURN;
			case AlloyPlus: return ModelType.MODEL_TYPE_ALLOY_PLUS;
			case CarbonSi: return ModelType.MODEL_TYPE_CARBON_SI;
			case Carbon: return ModelType.MODEL_TYPE_CARBON;
			case CarbonPlus: return ModelType.MODEL_TYPE_CARBON_PLUS;
			case AlloyAirburnPlus: return ModelType.MODEL_TYPE_ALLOY_AIRBURN_PLUS;
			default: throw new RuntimeException("Unknown appMode: " + appMode);
		}
	}

	/**
	 * Only the seven exact single codes map back. A combined value such as 3, or the JALRADEX,
	 * GEO_CHEM or EMPIRICAL code, falls to the default and throws.
	 */
	public static ApplicationMode getApplicationMode(int modelType) {
		switch (modelType) {
			case ModelType.MODEL_TYPE_ALLOY: return Alloy;
			case ModelType.MODEL_TYPE_ALLOY_PLUS: return AlloyPlus;
			case ModelType.MODEL_TYPE_ALLOY_AIRBURN: return AlloyAirburn;
			case ModelType.MODEL_TYPE_ALLOY_AIRBURN_PLUS: return AlloyAirburnPlus;
			case ModelType.MODEL_TYPE_CARBON: return Carbon;
			case ModelType.MODEL_TYPE_CARBON_PLUS: return CarbonPlus;
			case ModelType.MODEL_TYPE_CARBON_SI: return CarbonSi;
			default: throw new RuntimeException("Unknown appMode: " + modelType);
		}
	}

    public static String getAppModeDirName(ApplicationMode appMode) {

        String dirName = "";

        switch (appMode) {
            case Alloy: dirName = DIR_MODE_ALLOY;
                break;
            case AlloyAirburn: dirName = DIR_MODE_ALLOY_AIRBURN;
                break;
            case AlloyPlus: dirName = DIR_MODE_ALLOY_PLUS;
                break;
            case CarbonSi: dirName = DIR_MODE_CARBON_SI;
                break;
            case Carbon: dirName = DIR_MODE_CARBON;
                break;
            case CarbonPlus: dirName = DIR_MODE_CARBON_PLUS;
                break;
            case AlloyAirburnPlus: dirName = DIR_MODE_ALLOY_AIRBURN_PLUS;
                break;
            case Geochem: dirName = DIR_MODE_GEOCHEM;
                break;
            case Empirical: dirName = DIR_MODE_EMPIRICAL;
                break;

        }

        // Every constant has a case, and the name is lower-cased; for example, AlloyAirburnPlus
        // yields quicksortplus.
        return dirName.toLowerCase();
    }


}
