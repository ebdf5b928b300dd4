/*
 * Checks NGStorage round trips against two SQLite database files in a fresh temporary directory
 * for each test, one named by USER_DATA_DB_NAME and one by CAL_DATA_DB_NAME. Every test obtains
 * storage through open(), and the after-each hook releases it. The tests cover analysis results
 * with chemistry and test-info fields, the test-info template lifecycle, calibration models with
 * standards, IR curves and shared acquisitions, drift corrections with type standardizations, and
 * fingerprint libraries. Static helpers build the fixtures, and most steps read data back from
 * storage rather than trusting the objects passed in.
 */
package com.jalradex.ngdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.jalradex.AtomicElement;
import com.jalradex.common.SyntheticSpectra;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NGStorageTest {

    /**
     * Model type shared by every calibration, drift and fingerprint fixture, so per-type queries
     * return only what the test created; getAllCalibrationModelTypes, for instance, is expected to
     * give a list holding just this value.
     */
    private static final int TYPE = 7;

    /**
     * JUnit creates a new directory for each test, so the first open() in each test starts on
     * empty database files.
     */
    @TempDir
    File mDir;

    /**
     * Hands NGStorage suppliers rather than open sources, so it creates each JDBC connection
     * source itself from a sqlite URL on the file path. Calling this again after releaseInstance
     * reopens the same two files, and the first test relies on that to show its data reached disk.
     */
    private NGStorage open() throws Exception {
        String user = new File(mDir, NGStorage.USER_DATA_DB_NAME + ".db").getPath();
        String cal = new File(mDir, NGStorage.CAL_DATA_DB_NAME + ".db").getPath();
        return NGStorage.getInstance(() -> new JdbcConnectionSource("jdbc:sqlite:" + user), () -> new JdbcConnectionSource("jdbc:sqlite:" + cal));
    }

    @AfterEach
    void release() {
        // Runs after every test, pass or fail, so the instance bound to this test's temporary
        // directory is released before the next test calls open().
        NGStorage.releaseInstance();
    }

    private static ChemInfo chem(AtomicElement element, double percent) {
        ChemInfo chem = new ChemInfo();
        chem.setAtomicNumber(element.atomicNumber);
        chem.setPercent(percent);
        chem.setUncertainty(0.1);
        return chem;
    }

    /**
     * Builds a Fe-based result whose chemistry lists Chromium at 17, then Nickel at 12; the later
     * asserts on get(0) expect that order back from storage.
     */
    private static AnalysisResult result(long date, int templateId) {
        AnalysisResult result = new AnalysisResult();
        result.setDate(date);
        result.setBase("Fe");
        result.setTestInfoTemplateId(templateId);
        result.setChemistry(new ArrayList<>(List.of(chem(AtomicElement.Chromium, 17), chem(AtomicElement.Nickel, 12))));
        return result;
    }

    @Test
    void resultsWithChemistryAndTestInfoAreKept() throws Exception {
        NGStorage storage = open();
        TestInfoTemplate template = new TestInfoTemplate();
        template.setName("Default");
        template.setOriginatedInAnalyzer(true);
        Vector<TestInfoField> fields = new Vector<>();
        // The numeric field starts at "10"; the asserts below show it advancing by one for each
        // saved result.
        NumericTestInfoField sample = new NumericTestInfoField("Sample", true, false, false);
        sample.setTestInfoFieldValue("10");
        fields.add(sample);
        FreeFormTestInfoField operator = new FreeFormTestInfoField("Operator", false, true, false);
        operator.setTestInfoFieldValue("Ann");
        fields.add(operator);
        template.setTestInfoFields(fields);
        // Creating the template assigns the id that both results reference through
        // setTestInfoTemplateId.
        storage.createTestInfoTemplate(template);
        assertEquals(1, storage.getTestInfoTemplateCount());

        AnalysisResult first = result(1000, template.getId());
        // saveResult sets the test id on the object passed in, which is why first.getTestId() can
        // be used afterwards.
        storage.saveResult(first);
        storage.saveResult(result(2000, template.getId()));

        AnalysisResult read = storage.getResult(first.getTestId());
        assertEquals("Fe", read.getBase());
        assertEquals(17.0, read.getChemistry().get(0).getPercent());
        // Field values are read only after populateTestInfoFields has loaded them for the result's
        // template.
        storage.populateTestInfoFields(read);
        assertEquals("10", read.getTestInfoFields().get(0).getTestInfoFieldValue());
        assertEquals("Ann", read.getTestInfoFields().get(1).getTestInfoFieldValue());
        AnalysisResult second = storage.getNextResult(first.getTestId());
        storage.populateTestInfoFields(second);
        // The expected numbers trace the increment: the template starts at 10, the first save
        // records 10 and moves the template to 11, the second save records 11 and moves it to 12,
        // which the template read by name then shows.
        assertEquals("11", second.getTestInfoFields().get(0).getTestInfoFieldValue());
        assertEquals("12", storage.readTestInfoTemplate("Default", true).getTestInfoFields().get(0).getTestInfoFieldValue());

        assertEquals(2, storage.getResultCount());
        assertEquals(second.getTestId(), storage.getLastResultId());
        assertEquals(first.getTestId(), storage.getPreviousResult(second.getTestId()).getTestId());
        assertNull(storage.getNextResult(second.getTestId()));
        // Id 99 was never saved, so only the two real results come back and the unknown id adds
        // nothing.
        assertEquals(2, storage.getResultsByIds(new Integer[]{first.getTestId(), second.getTestId(), 99}).size());
        assertEquals(1, storage.getNResultsFromId(first.getTestId(), 5).size());
        // The slot from 1500 to 2500 holds only the result dated 2000. The count for 0 to 1000 is
        // expected to be 1, so a result dated exactly at the upper bound is included.
        Iterator<AnalysisResult> slot = storage.getResultsByTimeSlot(1500, 2500);
        assertEquals(2000, slot.next().getDate());
        assertEquals(1, storage.getResultsByTimeSlotCount(0, 1000));
        // The ORMLite iterator holds an open database cursor until close is called, so the loop
        // counts the rows and then closes it.
        CloseableIterator<AnalysisResult> all = storage.getResultsIterator();
        int n = 0;
        while (all.hasNext()) {
            all.next();
            n++;
        }
        all.close();
        assertEquals(2, n);

        read.setBase("Ni");
        // The replacement chemistry has one line where two were stored, and the reads below expect
        // one line, so updateResult replaces the stored chemistry rather than merging with it.
        read.setChemistry(new ArrayList<>(List.of(chem(AtomicElement.Chromium, 18))));
        storage.updateResult(read);
        AnalysisResult updated = storage.getResult(first.getTestId());
        assertEquals("Ni", updated.getBase());
        assertEquals(1, updated.getChemistry().size());
        assertEquals(18.0, updated.getChemistry().get(0).getPercent());

        // a template with results is retired, one without is deleted
        storage.deleteTestInfoTemplate(template.getId());
        assertNull(storage.readTestInfoTemplate("Default", true));
        assertNotNull(storage.readTestInfoTemplate(template.getId()));

        storage.deleteResult(second);
        assertEquals(1, storage.getResultCount());
        // Releases and then reopens the same files, so the next asserts read what was written to
        // disk rather than state held in memory.
        NGStorage.releaseInstance();

        storage = open();
        assertEquals(1, storage.getResultCount());
        assertEquals(18.0, storage.getResult(first.getTestId()).getChemistry().get(0).getPercent());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(mDir, NGStorage.USER_DATA_DB_NAME + ".db"));
             ResultSet version = connection.createStatement().executeQuery("PRAGMA user_version")) {
            assertEquals(2, version.getInt(1));
        }
        storage.deleteAll(List.of(first.getTestId()));
        assertEquals(0, storage.getResultCount());
    }

    @Test
    void testInfoTemplatesAreCreatedUpdatedAndDeleted() throws Exception {
        NGStorage storage = open();
        TestInfoTemplate template = new TestInfoTemplate();
        template.setName("Site");
        Vector<TestInfoField> fields = new Vector<>();
        fields.add(new FreeFormTestInfoField("Location", false, true, true));
        template.setTestInfoFields(fields);
        storage.createTestInfoTemplate(template);

        // Reads by name with false, whereas the first test, whose template set
        // originatedInAnalyzer to true, reads with true.
        Vector<TestInfoField> read = storage.readTestInfoTemplate("Site", false).getTestInfoFields();
        read.get(0).setTestInfoFieldValue("Yard");
        // Edits the stored copy of the fields and sets it back on the template before updating.
        template.setTestInfoFields(read);
        storage.updateTestInfoTemplate(template);
        assertEquals("Yard", storage.readTestInfoTemplate(template.getId()).getTestInfoFields().get(0).getTestInfoFieldValue());
        // The update keeps the field's required flag along with the new value.
        assertEquals(true, storage.readTestInfoTemplate(template.getId()).getTestInfoFields().get(0).isRequired());
        FreeFormTestInfoField serial = new FreeFormTestInfoField("Serial", true, false, false);
        serial.setTestInfoFieldValue("LOT-20261217153000");
        // autoIncrement runs on the field alone, with no storage involved: the trailing digits
        // rise by one while the prefix and the digit count stay the same, so a value ending in 000
        // ends in 001.
        serial.autoIncrement();
        assertEquals("LOT-20261217153001", serial.getTestInfoFieldValue());

        // This template has no results, so unlike the first test it is removed outright, and
        // neither the id lookup nor the count finds it.
        storage.deleteTestInfoTemplate(template.getId());
        assertNull(storage.readTestInfoTemplate(template.getId()));
        assertEquals(0, storage.getTestInfoTemplateCount());
    }

    static Region region(String name, double centre) {
        return SyntheticSpectra.region(name, centre, Region.RegionClass.SIMPLE_INTENSITY_VALUE, 0);
    }

    /**
     * Every standard is flagged for drift correction and carries one Chromium assay at the given
     * percent; the calibration test counts these standards through
     * getDriftCorrectionStandardsForType.
     */
    private static Standard standard(String name, double chromium) {
        Standard standard = new Standard();
        standard.setName(name);
        standard.setType(TYPE);
        standard.setDriftCorrectionStandard(true);
        Assay assay = new Assay();
        assay.setAtomicNumber(AtomicElement.Chromium.atomicNumber);
        assay.setPercent(chromium);
        standard.addAssay(assay);
        return standard;
    }

    /**
     * Finds a standard by name, or returns null, so the asserts do not depend on the order in
     * which storage returns standards.
     */
    private static Standard named(CalibrationModel model, String name) {
        for (Standard standard : model.getStandards()) {
            if (standard.getName().equals(name)) {
                return standard;
            }
        }
        return null;
    }

    @Test
    void calibrationModelsWithStandardsCurvesAndAcquisitions() throws Exception {
        NGStorage storage = open();
        CalibrationModel model = new CalibrationModel();
        model.setName("Alloy");
        model.setType(TYPE);
        model.setStandards(new ArrayList<>(List.of(standard("SS316", 17), standard("SS304", 70))));
        IRCurve curve = new IRCurve();
        curve.setName("Cr");
        curve.setAtomicElement(AtomicElement.Chromium.atomicNumber);
        curve.setDegree(1);
        curve.setCoefficients(new double[]{0, 10});
        curve.setIrRange(Range.between(0.1, 2.0));
        curve.setNumerator(new ArrayList<>(List.of(region("Cr", 267.7))));
        curve.setDenominator(new ArrayList<>(List.of(region("Fe", 271.4))));
        model.setIrCurves(new ArrayList<>(List.of(curve)));
        storage.createCalibrationModel(model);

        CalibrationModel read = storage.getCalibrationModel(TYPE, "Alloy");
        assertEquals(2, read.getStandards().size());
        IRCurve readCurve = read.getCurvesForElement(AtomicElement.Chromium.atomicNumber).get(0);
        assertEquals(1, readCurve.getNumerator().size());
        // The test expects the range maximum to sit 0.5 above the region's centre, so subtracting
        // 0.5 should give back 271.4; the 1e-9 delta absorbs floating-point error.
        assertEquals(271.4, readCurve.getDenominator().iterator().next().getWaveLengthRange().getMaximum() - 0.5, 1e-9);
        assertEquals(List.of("Alloy"), storage.getCalibrationModelNames(TYPE, true, false));
        assertEquals(List.of(TYPE), storage.getAllCalibrationModelTypes(true, false));
        assertEquals(read.getId(), storage.getCalibrationModelId(TYPE, "Alloy"));

        // Changes an assay nested inside a standard; the read after updateCalibrationModel shows
        // 99, so the update writes the assays of existing standards.
        named(read, "SS304").getAssay().iterator().next().setPercent(99);
        storage.updateCalibrationModel(read);
        read = storage.getCalibrationModel(TYPE, "Alloy");
        assertEquals(99.0, named(read, "SS304").getGradeFor(AtomicElement.Chromium.atomicNumber).getPercent());
        // Swaps SS304 for a new, unsaved standard. The asserts after the update expect exactly one
        // assay at 70, so the old standard's assay edited to 99 is not carried over.
        read.setStandards(new ArrayList<>(List.of(named(read, "SS316"), standard("SS304", 70))));
        storage.updateCalibrationModel(read);
        read = storage.getCalibrationModel(TYPE, "Alloy");
        assertEquals(1, named(read, "SS304").getAssay().size());
        assertEquals(70.0, named(read, "SS304").getGradeFor(AtomicElement.Chromium.atomicNumber).getPercent());
        assertEquals(1, read.getIrCurves().size());
        // Two regions remain after two updates, one numerator and one denominator, so updating the
        // model does not add duplicate curve regions.
        assertEquals(2, storage.getRegionsCount());

        storage.addStandardsToModel(read, List.of(standard("CuStd", 0)));
        read = storage.getCalibrationModel(TYPE, "Alloy");
        assertEquals(3, read.getStandards().size());
        storage.removeStandards(List.of(named(read, "CuStd")));
        read = storage.getCalibrationModel(TYPE, "Alloy");
        assertEquals(2, read.getStandards().size());

        // one acquisition of SS316 shared with SS304, then unshared from both
        Standard ss316 = named(read, "SS316");
        Standard ss304 = named(read, "SS304");
        Acquisition acquisition = new Acquisition();
        acquisition.setStandard(ss316);
        acquisition.setTime(5000);
        acquisition.setData(new double[][]{{1, 2}, {3, 4}});
        storage.saveAcquisition(acquisition);
        // The second acquisition sets no time; the 4000 to 6000 query below expects only the first
        // one, timed at 5000.
        Acquisition second = new Acquisition();
        second.setStandard(ss316);
        storage.saveAcquisition(second);
        storage.shareAcquisitionWithStandard(acquisition, ss304);
        assertEquals(2, storage.getStandardsForAcquisition(acquisition).size());
        assertEquals(List.of(acquisition.getId()), storage.getAllAcquisitionsId(ss304.getId()));
        assertEquals(List.of(acquisition.getId()), storage.getAllAcquisitionsId(4000, 6000));
        // Expects both standards while each has an acquisition. After the unsharing below, SS304
        // has none and the count drops to 1, with SS316 still holding the second acquisition.
        assertEquals(2, storage.getDriftCorrectionStandardsForType(TYPE).size());
        assertEquals(List.of("Alloy"), storage.getCalibrationModelNames(TYPE));
        // The 2 by 2 data round-trips: row 1, column 1 comes back as 4.
        assertEquals(4.0, storage.getAcquisition(acquisition.getId()).getData()[1][1]);

        storage.unshareAcquisitionFromStandard(acquisition, ss304);
        assertEquals(1, storage.getStandardsForAcquisition(acquisition).size());
        // Unsharing from the last standard that held it removes the acquisition itself, so reading
        // it by id gives null.
        storage.unshareAcquisitionFromStandard(acquisition, ss316);
        assertNull(storage.getAcquisition(acquisition.getId()));
        assertEquals(1, storage.getDriftCorrectionStandardsForType(TYPE).size());

        // Deleting the model also deletes its standards, leaving the standard count at zero.
        storage.deleteCalibrationModel(read);
        assertNull(storage.getCalibrationModel(TYPE, "Alloy"));
        assertEquals(0, storage.getStandardsCount());
    }

    @Test
    void driftCorrectionsAndTypeStandardizations() throws Exception {
        NGStorage storage = open();
        CalibrationModel model = new CalibrationModel();
        model.setName("Alloy");
        model.setType(TYPE);
        model.setStandards(new ArrayList<>(List.of(standard("SS316", 17))));
        storage.createCalibrationModel(model);
        // Takes the standard from storage rather than the fixture, so it carries the id that drift
        // corrections and type standardizations link to.
        Standard ss316 = storage.getCalibrationModel(TYPE, "Alloy").getStandards().iterator().next();

        DriftCorrection correction = new DriftCorrection();
        correction.setStandard(ss316);
        correction.setTimestamp(100);
        storage.saveDriftCorrection(correction);
        // Updates the same object, whose id from saveDriftCorrection decides which row changes;
        // the read by standard then shows 200.
        correction.setTimestamp(200);
        storage.updateDriftCorrection(correction);
        assertEquals(200, storage.readDriftCorrection(ss316).getTimestamp());
        assertEquals(1, storage.readDriftCorrections().size());

        DriftCorrectionValue value = new DriftCorrectionValue();
        value.setStandard(ss316);
        value.setCalibration(model);
        value.setGroupName("group");
        value.setType(TYPE);
        value.setElement(AtomicElement.Chromium.atomicNumber);
        value.setIrValue(0.42);
        storage.createDriftCorrectionValues(List.of(value));
        DriftCorrectionValue readValue = storage.readDriftCorrectionValues(TYPE).get(0);
        assertEquals(0.42, readValue.getIrValue());
        // The standard name was never set on the value; it comes back from the linked SS316
        // standard.
        assertEquals("SS316", readValue.getStandardName());
        storage.deleteDriftCorrectionValues(TYPE);
        assertEquals(0, storage.readDriftCorrectionValues(TYPE).size());

        TypeStandardization typeStd = new TypeStandardization();
        typeStd.setStandardId(ss316.getId());
        typeStd.setAtomicNumber(AtomicElement.Chromium.atomicNumber);
        typeStd.setTypeStdFactor(1.1);
        // Links by standard id rather than by object; the read by standard after
        // updateTypeStandardizations shows the factor raised from 1.1 to 1.2.
        storage.saveTypeStandardization(List.of(typeStd));
        typeStd.setTypeStdFactor(1.2);
        storage.updateTypeStandardizations(List.of(typeStd));
        assertEquals(1.2, storage.readTypeStandardization(ss316).get(0).getTypeStdFactor());
        assertEquals(1, storage.readTypeStandardizations().size());

        // Deletes the type standardizations of the one standard and then every drift correction,
        // and both reads below expect empty lists.
        storage.deleteTypeStandardization(ss316);
        storage.deleteDriftCorrections();
        assertEquals(0, storage.readTypeStandardizations().size());
        assertEquals(0, storage.readDriftCorrections().size());
    }

    @Test
    void fingerprintLibrariesKeepTheirRatioRegions() throws Exception {
        NGStorage storage = open();
        FingerprintLibrary library = new FingerprintLibrary();
        library.setName("alloys");
        library.setType(TYPE);
        Example fe = new Example();
        fe.setClassName("Fe");
        // Each example has two features, which matches the two weights set after the first read.
        fe.setFeatures(new double[]{2, 0.5});
        library.setExamples(new ArrayList<>(List.of(fe)));
        IRRatio ratio = new IRRatio();
        ratio.setName("Cr/Fe");
        ratio.setAtomicNumber(AtomicElement.Chromium.atomicNumber);
        ratio.setNumerator(new ArrayList<>(List.of(region("Cr", 267.7))));
        ratio.setDenominator(new ArrayList<>(List.of(region("Fe", 271.4))));
        library.setFeatureRegions(new ArrayList<>(List.of(ratio)));
        storage.createFingerprintLibrary(library);

        // Looks up by name alone, whereas getFingerprintLibrary below also takes the type.
        FingerprintLibrary read = storage.readFingerprintLibrary("alloys");
        assertEquals("Fe", read.getExamples().iterator().next().getClassName());
        read.setWeights(new double[]{1, 2});
        storage.updateFingerprintLibrary(read);

        read = storage.getFingerprintLibrary(TYPE, "alloys");
        assertEquals(2.0, read.getWeights()[1]);
        // The ratio's numerator and denominator come back with one region each, after an update
        // that changed only the weights.
        IRRatio readRatio = read.getFeatureRegions().iterator().next();
        assertEquals(1, readRatio.getNumerator().size());
        assertEquals(1, readRatio.getDenominator().size());
        assertEquals(List.of("alloys"), storage.getFingerprintLibraryNames(TYPE));
        assertEquals(List.of(TYPE), storage.getAllFingerprintLibraryTypes());

        storage.deleteFingerprintLibrary(read);
        assertNull(storage.readFingerprintLibrary("alloys"));
    }
}
