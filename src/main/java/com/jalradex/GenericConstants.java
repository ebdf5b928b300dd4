/*
 * Shared string keys, configuration file and directory names, and the AnalysisMode enumeration
 * used across the program. JSONRequests.Vocabulary takes its data keys from here.
 * getAnalysisModeById turns a stored integer back into an AnalysisMode by declaration position.
 */
package com.jalradex;

import com.google.common.collect.ImmutableSet;

public final class GenericConstants {

    /**
     * JSONRequests.Vocabulary reads these key strings for its request data keys.
     */
    public static final String KEY_SPECTRUM = "spectrum";
    public static final String KEY_CODEPATH = "codePath";
    public static final String KEY_CONDITIONCODE = "conditioncode";

    /**
     * Declaration order is the id mapping used by getAnalysisModeById, so inserting, removing or
     * reordering constants changes which mode a stored id means.
     */
    public static enum AnalysisMode {

        Alloy,
        Empirical,

        Fingerprint,
        FP,
        Calibration,

        FastAlloy,

        Aluminum,
        FastAluminum,

        RoHSAuto,
        RoHSAlloy,
        RoHSPolymer,

        PreciousMetals,

        Residuals,

        SulfidicCorrosion,

        X505Alloy,

        Soil,
    }

    /**
     * Request data key for the analysis mode; Vocabulary.Analysis.MODE refers to it.
     */
    public static final String ANALYSIS_MODE = "analysisMode";
    /**
     * Data key for the tube kV value; CreateDebugDocs.getTubekV returns "-1" when a request lacks
     * it.
     */
    public static final String KEY_TUBE_KV = "tubekV";
    public static final String VALUE_CODEPATH_FASTALLOY = "fastAlloy";
    /**
     * Configuration file names for each analysis mode, prefixed like the config directories below,
     * such as falloy, faluminum, preciousmetals, mining and rohsAlloy.
     */
    public static final String FAST_ALLOY_IM_FILE = "falloy_IM.cfg";
    public static final String FAST_ALUMINUM_IM_FILE = "faluminum_IM.cfg";
    public static final String PRECIOUS_METAL_IM_FILE = "preciousmetals_IM.cfg";
    public static final String MINING_IM_FILE = "mining_IM.cfg";
    public static final String ROHS_ALLOY_IM_FILE = "rohsAlloy_IM.cfg";
    public static final String NI_MINIMATRIX_FILENAME = "falloy_IM_beam1_Ni_4.csv";
    public static final String FAST_ALLOY_FP_FILE = "falloy_fp.cfg";
    public static final String FAST_ALUMINUM_FP_FILE = "faluminum_fp.cfg";
    public static final String PRECIOUS_METAL_FP_FILE = "preciousmetals_fp.cfg";
    public static final String ROHS_ALLOY_B1_FP_FILE = "rohsAlloy_b1_fp.cfg";
    public static final String ROHS_ALLOY_B2_FP_FILE = "rohsAlloy_b2_fp.cfg";
    public static final String MINING_FP_FILE = "mining_fp.cfg";
    public static final String FAST_ALLOY_FP_EXCLUDED_STANDARDS_FILE = "falloy_excludedStandards.cfg";
    public static final String FAST_ALUMINUM_FP_EXCLUDED_STANDARDS_FILE = "faluminum_excludedStandards.cfg";
    public static final String PRECIOUS_METAL_FP_EXCLUDED_STANDARDS_FILE = "preciousmetals_excludedStandards.cfg";
    public static final String ROHS_ALLOY_FP_EXCLUDED_STANDARDS_FILE = "rohsAlloy_excludedStandards.cfg";
    public static final String MINING_FP_EXCLUDED_STANDARDS_FILE = "mining_excludedStandards.cfg";
    public static final String MINING_COMPTON_BASE_LINE_SUB_FILE = "mining_comptonBaselineSubtraction.cfg";
    public static final String FAST_ALLOY_MO_S_CORRECTION_FILE = "falloy_mo_s_correction.cfg";

    public static final String JALRADEX_DIR = "jalradex";
    /**
     * ImmutableSet.of keeps the given order when iterated.
     */
    public static final ImmutableSet<String> DB_FILES = ImmutableSet.of("maindb", "maindb.p", "maindb.t");
    /**
     * ImmutableSet.of keeps one copy of a repeated element, so the repeated "mining" leaves four
     * directories; "rohs" is not among them.
     */
    public static final ImmutableSet<String> CONFIG_DIRECTORIES = ImmutableSet.of("falloy", "mining", "faluminum", "preciousmetals", "mining");
    /**
     * The RoHS alloy file set: the IM file, six invM matrix CSVs for beams 1 and 2, and the two
     * per-beam FP files.
     */
    public static final ImmutableSet<String> ROHS_CONFIG_FILES = ImmutableSet.of(
            ROHS_ALLOY_IM_FILE,
            "invM_RoHS-Alloy_beam1_Master_1.csv",
            "invM_RoHS-Alloy_beam1_PbLb_2.csv",
            "invM_RoHS-Alloy_beam1_PbLa_3.csv",
            "invM_RoHS-Alloy_beam2_Master_4.csv",
            "invM_RoHS-Alloy_beam2_PbLb_5.csv",
            "invM_RoHS-Alloy_beam2_PbLa_6.csv",
            ROHS_ALLOY_B1_FP_FILE,
            ROHS_ALLOY_B2_FP_FILE);
    public static final String CONFIG_DIR_PREFIX = "_";
    public static final String FAST_ALLOY_CONFIG_DIR = "falloy";
    public static final String FAST_ALUMINUM_CONFIG_DIR = "faluminum";
    public static final String PRECIOUS_METAL_CONFIG_DIR = "preciousmetals";
    public static final String MINING_CONFIG_DIR = "mining";
    public static final String ROHS_CONFIG_DIR = "rohs";
    public static final String TEST_PICTURE_ID = "test_picture_id";


    /**
     * Indexes values() by position: 0 gives Alloy, 5 gives FastAlloy and 15 gives Soil; a negative
     * id, or one of 16 or more, throws ArrayIndexOutOfBoundsException.
     */
    public static AnalysisMode getAnalysisModeById(final int resultMode) {
        return AnalysisMode.values()[resultMode];
    }
    /**
     * Date format pattern: month, day, four-digit year, a hyphen, 24-hour time to the second, then
     * the quoted literal .jpg.
     */
    public static final String TEST_PICTURE_NAME_PATTERN = "MMddyyyy-HHmmss'.jpg'";
}
