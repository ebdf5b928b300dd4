/*
 * Collects small checks on helpers used across the application. These cover request serialization,
 * config file staleness, the generated allocator factory, the sorted index and list swapping,
 * formula and measurement formatting, and lookups between application modes. Each test builds its
 * own inputs, using a temporary directory where files are needed.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.devsmart.DoubleArrayAllocator;
import com.google.gson.JsonObject;
import com.jalradex.common.constants.AnalysisMode;
import com.jalradex.common.constants.ApplicationMode;
import com.jalradex.common.constants.ModelType;
import com.jalradex.export.ApplicationType;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

    @TempDir
    File mDir;

    @Test
    void debugDocsRequestRoundTrips() {
        JsonObject spectra = new JsonObject();
        spectra.addProperty("shots", 3);
        JSONRequests.Request.CreateDebugDocs request = new JSONRequests.Request.CreateDebugDocs();
        // The arguments are standard name, test ID, condition code, code path and spectra JSON.
        // The ID is read back as the string "7".
        request.create("SS316", 7, 3, "/debug", spectra);
        request.setPartNumber(2);

        JSONRequests.Request.CreateDebugDocs received = new JSONRequests.Request.CreateDebugDocs();
        HashMap<String, String> args = new HashMap<>();
        // The request travels under the "request" key. The receiver rebuilds the same ID, part
        // number and fields from it.
        args.put("request", request.toTransportableString());
        received.fillFrom(args);

        assertEquals("SS316", received.getStandardName());
        assertEquals("7", received.getTestID());
        assertEquals(3, received.getConditionCode());
        assertEquals("/debug", received.getCodePath());
        assertEquals(spectra.toString(), received.getSpectrumJsonString());
        assertEquals(request.getID(), received.getID());
        assertEquals(2, received.getPartNumber());
        // Re-serializing the received request must reproduce the sender's string exactly.
        assertEquals(request.toTransportableString(), received.toJsonString());
        // The loggable form shows the ID with the part number appended after a dot, followed by
        // the key fields.
        assertEquals("Request CreateDebugDocs[" + request.getID() + ".2][standard.name=SS316,test.id=7,conditioncode=3]", received.toLoggableString());
        // Tube kV reads "-1" until a "tubekV" data property is added, and after that it reads back
        // as a string.
        assertEquals("-1", received.getTubekV());
        request.addDataProperty("tubekV", 40);
        assertEquals("40", request.getTubekV());

        IllegalArgumentException noPath = assertThrows(IllegalArgumentException.class,
                () -> new JSONRequests.Request.CreateDebugDocs().create("SS316", 7, 3, null, spectra));
        // A null code path is rejected when the request is created, and the message names the
        // request type.
        assertEquals("CreateDebugDocs received null path", noPath.getMessage());
        // An empty spectra object is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> new JSONRequests.Request.CreateDebugDocs().create("SS316", 7, 3, "/debug", new JsonObject()));
        assertThrows(IllegalArgumentException.class, () -> received.fillFrom((HashMap<String, String>) null));
        // Reading a field before create or fillFrom throws IllegalStateException, not returning
        // null.
        assertThrows(IllegalStateException.class, () -> new JSONRequests.Request.CreateDebugDocs().getStandardName());
    }

    @Test
    void configFileIsOutOfDateUntilLoadedAndAfterAChange() throws Exception {
        File file = new File(mDir, "config.json");
        Files.writeString(file.toPath(), "{}");
        ModifyConfigFile config = new ModifyConfigFile(file.getPath());
        // A config that has never been loaded counts as out of date.
        assertEquals(true, config.isOutOfDate());
        config.markLoaded();
        assertEquals(false, config.isOutOfDate());
        // Moving the modification time five seconds ahead makes the change visible even on file
        // systems with coarse timestamps.
        file.setLastModified(file.lastModified() + 5000);
        assertEquals(true, config.isOutOfDate());
    }

    @Test
    void daggerFactoryProvidesAnAllocator() {
        // Uses the generated factory directly with a new module, without building a component.
        DoubleArrayAllocator allocator = DefaultUtilsModule_ProvideArrayAllocatorFactory.create(new DefaultUtilsModule()).get();
        assertEquals(8, allocator.alloc(8).length);
    }

    @Test
    void indexKeepsEntriesSortedByKey() {
        Index<String, Integer> index = new Index<>(Comparator.naturalOrder());
        index.add("Ni", 28);
        index.add("Cr", 24);
        index.add("Fe", 26);
        // Keys come back sorted whatever the insertion order, and values stay paired with their
        // keys.
        assertArrayEquals(new String[]{"Cr", "Fe", "Ni"}, index.getKeyArray(String.class));
        assertArrayEquals(new Integer[]{24, 26, 28}, index.getValueArray(Integer.class));
        // find returns a position to pass to getValue, or -1 when the key is absent.
        assertEquals(26, index.getValue(index.find("Fe")));
        assertEquals(-1, index.find("Cu"));
        index.clear();
        assertEquals(0, index.size());

        List<String> list = new ArrayList<>(List.of("a", "b", "c"));
        // Swaps positions 0 and 2.
        new ElementsSwapper(list).reArrangeElementsPosition(0, 2);
        assertEquals(List.of("c", "b", "a"), list);
        // Position 3 is outside the three-element list. The expectation is that nothing changes
        // and nothing is thrown.
        new ElementsSwapper(list).reArrangeElementsPosition(0, 3);
        assertEquals(List.of("c", "b", "a"), list);
    }

    @Test
    void formulasAndMeasurementsFormatAsDocumented() {
        // Coefficients are in ascending power order. The linear and higher terms print first with
        // four decimals, and the constant prints last.
        assertEquals("y = 2.0000x  - 0.5000x^2  + 1.0000", PolynomialFunctionUtils.getPolynomialFormula(new double[]{1, 2, -0.5}));
        // A lone constant prints as 3.0 without four decimals. An empty array prints "y = 0".
        assertEquals("y = 3.0", PolynomialFunctionUtils.getPolynomialFormula(new double[]{3}));
        assertEquals("y = 0", PolynomialFunctionUtils.getPolynomialFormula(new double[0]));

        MeasurementValue measured = new MeasurementValue(12.3456, 0.02);
        // 12.3456 with uncertainty 0.02 displays as 12.35, two decimals like the uncertainty.
        assertEquals(new BigDecimal("12.35"), measured.displayValue());
        assertEquals(false, new MeasurementValue(1, 0).hasUncertainty());
        com.jalradex.common.utils.MeasurementValue common = new com.jalradex.common.utils.MeasurementValue(12.3456, 0.012);
        // The uncertainty 0.012 is shown as 0.02, and the value is rounded to the same place.
        assertEquals("12.35 +/- 0.02", common.toString());
        // LOD is three times the uncertainty: 3 × 0.012 = 0.036.
        assertEquals(0.036, common.getLOD(), 1e-12);
        // 0.005 % is 50 parts per million, and negative values format as "0%".
        assertEquals("50 PPM", com.jalradex.common.utils.MeasurementValue.formatPercentValue(0.005));
        assertEquals("0%", com.jalradex.common.utils.MeasurementValue.formatPercentValue(-1));
    }

    @Test
    void applicationModesAndTypesAreLookedUp() {
        // Both airburn variants belong to the Alloy analysis, and Geochem belongs to Carbon.
        assertEquals(AnalysisMode.Alloy, ApplicationMode.getAnalysisMode(ApplicationMode.AlloyAirburn));
        assertEquals(AnalysisMode.Alloy, ApplicationMode.getAnalysisMode(ApplicationMode.AlloyAirburnPlus));
        assertEquals(AnalysisMode.Carbon, ApplicationMode.getAnalysisMode(ApplicationMode.Geochem));
        for (ApplicationMode mode : new ApplicationMode[]{ApplicationMode.Alloy, ApplicationMode.CarbonSi, ApplicationMode.AlloyAirburnPlus}) {
            // Mapping a mode to its model type and back must return the same mode.
            assertEquals(mode, ApplicationMode.getApplicationMode(ApplicationMode.getModelType(mode)));
        }
        // Empirical has no model type, so it throws.
        assertThrows(RuntimeException.class, () -> ApplicationMode.getModelType(ApplicationMode.Empirical));
        assertEquals("quicksortplus", ApplicationMode.getAppModeDirName(ApplicationMode.AlloyAirburnPlus));
        // A lower-case name finds its type, and a null name gives null.
        assertEquals(ApplicationType.CarbonSi, ApplicationType.getApplicationTypeByName("carbonsi"));
        assertEquals(null, ApplicationType.getApplicationTypeByName(null));
        assertEquals(ModelType.MODEL_TYPE_ALLOY, ApplicationMode.getModelType(ApplicationMode.Alloy));
    }
}
