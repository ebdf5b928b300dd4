/*
 * Runs one stored measurement through the whole pipeline and prints a numbered line for each
 * stage. main loads a spectrum CSV from the classpath and finds peaks. It checks six Fe, Ni and Cu
 * lines for element presence and computes Cr and Ni percentages from curves against an Fe line. It
 * then ranks grades from grades.csv, saves and reloads the result through two SQLite files, and
 * exports it to CSV and PDF. Later stages use the shot, the chemistry, the ranking and the stored
 * result produced earlier. The nested classes give the template and the two exporters fixed labels
 * and settings.
 */
package com.jalradex.example;

import com.devsmart.ArrayTable;
import com.devsmart.ObjectPool;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.jalradex.AtomicElement;
import com.jalradex.common.algorithms.GradeMatchRanker;
import com.jalradex.common.calculation.CalibrationCurveCalc;
import com.jalradex.common.calculation.EmpiricalCurveCalc.EmpiricalCurveResult;
import com.jalradex.common.calculation.IRAnalysis;
import com.jalradex.common.calculation.IRValueEval;
import com.jalradex.common.calculation.WhatsThatCalc;
import com.jalradex.common.algorithms.SpectrumPeakFinding3;
import com.jalradex.common.data.GradeLibFile;
import com.jalradex.common.data.LIBSLine;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.common.model.Peak;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.utils.ShotDataHelper;
import com.jalradex.common.constants.ApplicationMode;
import com.jalradex.export.NgCsvExport;
import com.jalradex.export.NgPdfExport;
import com.jalradex.export.actionlevel.ExportActionLevel;
import com.jalradex.export.template.Template;
import com.jalradex.export.template.TemplateData;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.IGrade;
import com.jalradex.ngdata.IRCurve;
import com.jalradex.ngdata.NGStorage;
import com.jalradex.ngdata.Region;
import com.pdfjet.Image;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;

/**
 * What an analyser's application does with one measurement: spectrum, peaks, elements,
 * concentrations, grade, storage and export. Argument: the output folder (default target/example).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "target/example");
        // The folder must exist before the SQLite databases and both export files are created
        // inside it.
        out.mkdirs();

        // This one shot feeds peak finding, the element search and the IR analysis below.
        RawDataSpectrum shot = ShotDataHelper.loadCSV(resource("shot.csv"), false);
        System.out.printf("1. spectrum: %d points, %.2f-%.2f nm%n", shot.getPixelLocations().length,
                shot.getValidRange().getMinimum(), shot.getValidRange().getMaximum());

        // The peaks are only printed by wavelength; no later stage reads them.
        List<Peak> peaks = new SpectrumPeakFinding3().findPeaks(shot);
        StringBuilder found = new StringBuilder();
        for (Peak peak : peaks) {
            found.append(String.format(" %.2f", peak.getWavelength()));
        }
        System.out.printf("2. peaks: %d at%s nm%n", peaks.size(), found);

        WhatsThatCalc whatsThat = new WhatsThatCalc();
        // Two lines per element, each given with its element, a wavelength in nm and a third
        // value; the null last argument is passed as is.
        whatsThat.analyzeSpectrum(shot, new LIBSLine[]{new LIBSLine(AtomicElement.Iron, 238.20, 0.9), new LIBSLine(AtomicElement.Iron, 259.94, 1.0),
                new LIBSLine(AtomicElement.Nickel, 231.60, 1.0), new LIBSLine(AtomicElement.Nickel, 221.65, 0.6),
                new LIBSLine(AtomicElement.Copper, 224.70, 1.0), new LIBSLine(AtomicElement.Copper, 219.96, 0.7)}, null);
        // The results are read back through getResult once analyzeSpectrum has run; they are
        // printed and not used further.
        for (WhatsThatCalc.Result element : whatsThat.getResult()) {
            System.out.printf("3. element %s: %.0f%% of its lines found, rejected: %s%n", element.mElement.symbol,
                    element.getPercentPeaksFound(), element.isRejected());
        }

        // Both fields are set before calculate: an IRAnalysis holding the shot, and a pool of four
        // IRValueEval objects made through the constructor reference.
        CalibrationCurveCalc calc = new CalibrationCurveCalc();
        calc.mIrAnalysis = new IRAnalysis();
        calc.mIrAnalysis.addShot(shot);
        calc.mIREvalPool = new ObjectPool<>(4, IRValueEval::new);
        // With the curves built below, a Cr to Fe ratio of 0.8 would give 22.5 × 0.8 = 18.0 % Cr,
        // and a Ni ratio of 0.5 would give 13.5 × 0.5 = 6.75 % Ni.
        List<EmpiricalCurveResult> chemistry = calc.calculate("Fe", List.of(
                List.of(curve(AtomicElement.Chromium, 206.16, 22.5)), List.of(curve(AtomicElement.Nickel, 231.60, 13.5))), 1);
        for (EmpiricalCurveResult result : chemistry) {
            System.out.printf("4. %s: %.2f %%%n", result.element.symbol, result.percent);
        }

        GradeLibFile grades = new GradeLibFile(resource("grades.csv").getPath());
        // The ranking must hold at least three grades, or subList throws
        // IndexOutOfBoundsException; ranks.get(0) is taken below as the best match.
        List<GradeMatchRanker.GradeRank> ranks = new GradeMatchRanker(grades.load(), new ThresholdTable()).rankGrades("Fe", chemistry);
        System.out.printf("5. grades: %s%n", ranks.subList(0, 3));

        // Each supplier opens one database file under the output folder; the instance obtained
        // here is handed back through releaseInstance before exit.
        NGStorage storage = NGStorage.getInstance(() -> new JdbcConnectionSource("jdbc:sqlite:" + new File(out, "ngluserdata.db")),
                () -> new JdbcConnectionSource("jdbc:sqlite:" + new File(out, "nglcaldata.db")));
        AnalysisResult result = new AnalysisResult();
        result.setDate(System.currentTimeMillis());
        // The mode is stored as an enum ordinal, so reordering the constants of ApplicationMode
        // would change what a stored number means.
        result.setMode(ApplicationMode.Alloy.ordinal());
        result.setBase("Fe");
        result.setFirstGradeMatch(ranks.get(0).getGrade().getName());
        result.setFirstGradeMatchScore(ranks.get(0).getMatchNumber());
        List<ChemInfo> chemInfos = new ArrayList<>();
        // The error of each computed result becomes the uncertainty of its ChemInfo.
        for (EmpiricalCurveResult r : chemistry) {
            ChemInfo chemInfo = new ChemInfo();
            chemInfo.setAtomicNumber(r.element.atomicNumber);
            chemInfo.setPercent(r.percent);
            chemInfo.setUncertainty(r.error);
            chemInfos.add(chemInfo);
        }
        result.setChemistry(chemInfos);
        storage.saveResult(result);
        // The id is read only after saveResult, and the printed fields come from the copy read
        // back from storage, not from the object built above.
        AnalysisResult stored = storage.getResult(result.getTestId());
        System.out.printf("6. stored result #%d (%d in the database): %s, %d elements%n", stored.getTestId(), storage.getResultCount(),
                stored.getFirstGradeMatch(), stored.getChemistry().size());

        // Labels supplies the column names that the default template is built from; only Cr and Ni
        // are then chosen as exported elements.
        Template template = TemplateUtils.getDefaultTemplate(new Labels());
        template.setChemElements(List.of(AtomicElement.Chromium, AtomicElement.Nickel));
        File csv = new File(out, "result.csv");
        // prepareResult runs before writeAll, and try-with-resources closes the exporter after
        // both.
        try (NgCsvExport export = new NgCsvExport(csv, template, new CsvSettings())) {
            export.prepareResult(stored);
            export.writeAll();
        }
        File pdf = new File(out, "result.pdf");
        try (OutputStream pdfOut = new FileOutputStream(pdf)) {
            // The PDF settings need the grade table of the top match, so getGrade must find that
            // name again in the loaded library.
            new NgPdfExport().createPDF(stored, new PdfSettings(grades.getGrade(stored.getFirstGradeMatch()).getGradeTable()), pdfOut);
        }
        System.out.printf("7. exported %s (%d bytes) and %s (%d bytes)%n", csv, csv.length(), pdf, pdf.length());

        // The storage is released before System.exit, which ends the JVM whatever threads are
        // still running.
        NGStorage.releaseInstance();
        System.exit(0);
    }

    /**
     * getResource returns null for a missing name, which fails here with a NullPointerException;
     * File(URI) accepts only file: URIs, so the resources must lie in a folder on disk, not inside
     * a jar.
     */
    private static File resource(String name) throws URISyntaxException {
        return new File(Example.class.getResource("/example/" + name).toURI());
    }

    /** An IR curve: percent = slope x (line / Fe 238.20 nm). */
    private static IRCurve curve(AtomicElement element, double line, double slope) {
        IRCurve curve = new IRCurve();
        curve.setAtomicElement(element.atomicNumber);
        curve.setDegree(1);
        // Degree 1 with coefficients {0, slope} is a straight line through zero: a ratio of 1.5
        // with slope 13.5 gives 20.25.
        curve.setCoefficients(new double[]{0, slope});
        curve.setIrRange(Range.between(0.1, 2.0));
        curve.setNumerator(List.of(region(line)));
        curve.setDenominator(List.of(region(238.20)));
        return curve;
    }

    private static Region region(double centre) {
        Region region = new Region();
        // A 0.4 nm window centred on the line: 231.60 gives 231.40 to 231.80.
        region.setWaveLengthRange(Range.between(centre - 0.2, centre + 0.2));
        region.setRegionClass(Region.RegionClass.SIMPLE_INTENSITY_VALUE);
        return region;
    }

    /**
     * Fixed English column names; each getter returns a constant.
     */
    private static class Labels implements TemplateData {
        public String getDefaultTemplateName() { return "Default"; }
        public String getReportTitle() { return "Material Report"; }
        public String getHeaderDateColumnName() { return "Date"; }
        public String getHeaderSerialColumnName() { return "Serial"; }
        public String getHeaderCustomerColumnName() { return "Customer"; }
        public String getHeaderProjectColumnName() { return "Project"; }
        public String getHeaderInspectorColumnName() { return "Inspector"; }
        public String getTestDateColumnName() { return "Test Date"; }
        public String getTestIdColumnName() { return "Test ID"; }
        public String getSampleIdColumnName() { return "Sample"; }
        public String getGradeMatchColumnName() { return "Grade"; }
        public String getPassFailColumnName() { return "Pass/Fail"; }
        public String getUnitTypeColumnName() { return "Unit"; }
        public String getModeColumnName() { return "Mode"; }
        public String getDisplaySigmaColumnName() { return "Sigma"; }
        public String getLodSigmaColumnName() { return "LOD Sigma"; }
        public String getLatitudeColumnName() { return "Latitude"; }
        public String getLongitudeColumnName() { return "Longitude"; }
        public String getRealTimeColumnName() { return "Real Time"; }
        public String getLiveTimeColumnName() { return "Live Time"; }
        public String getIsAveragedColumnName() { return "Averaged"; }
    }

    /**
     * Every getter ignores the result it is passed and returns a constant, so all results export
     * alike; there are no action levels.
     */
    private static class CsvSettings implements NgCsvExport.NgCsvExportData {
        public String getAvgMarkerString() { return "AVG"; }
        public String getSampleIdFieldName() { return "Sample"; }
        public List<ExportActionLevel> getActionLevels() { return null; }
        public String getApplicationModeName(ApplicationMode appMode) { return appMode.name(); }
        public String getDisplayUnit(AnalysisResult result) { return "%"; }
        public int getPrecision(AnalysisResult result) { return 0; }
        public float getDisplaySigma(AnalysisResult result) { return 2; }
        public float getLodSigma(AnalysisResult result) { return 3; }
        public boolean isShowNonDetectedElements(AnalysisResult result) { return false; }
        public boolean isShowChemLessLodAsNd(AnalysisResult result) { return true; }
    }

    /**
     * Only the grade-element map is computed; every other getter returns a constant or null.
     */
    private static class PdfSettings implements NgPdfExport.NgPdfExportData {
        private final Map<Integer, Range<Double>> mGradeElements = new HashMap<>();

        /**
         * Each table row maps its atomic number to its min–max percent range; HashMap.put keeps
         * only the last row for a repeated atomic number.
         */
        PdfSettings(ArrayTable gradeTable) {
            for (int row = 0; row < gradeTable.rows(); row++) {
                mGradeElements.put(gradeTable.getInt(row, IGrade.COLUMN_ATOMIC_NUMBER), Range.between(gradeTable.getDouble(row, IGrade.COLUMN_MIN_PERCENT), gradeTable.getDouble(row, IGrade.COLUMN_MAX_PERCENT)));
            }
        }

        public Image getCompanyLogo(PDF pdf) { return null; }
        public Image getDeviceSeriesIcon(PDF pdf) { return null; }
        public String getHeaderTitle() { return null; }
        public String getChemElementsTitle() { return null; }
        public String getTestInfoTitle() { return null; }
        public List<Image> getResultPhotos(PDF pdf) { return null; }
        public Map<String, String> getTestInfo() { return Map.of("Operator", "Example"); }
        /**
         * Returns the map itself rather than a copy.
         */
        public Map<Integer, Range<Double>> getFirstGradeElements() { return mGradeElements; }
        public String getApplicationModeName() { return ApplicationMode.Alloy.name(); }
        public String getDisplayUnit() { return "%"; }
        public int getPrecision() { return 0; }
        public List<AtomicElement> getPreferredChemicalElements() { return null; }
        public int getChemicalElementsSortOrder() { return 0; }
        public int getMinGradeMatchNumber() { return 0; }
        public int getNumberDisplayedGrades() { return 1; }
        public float getDisplaySigma() { return 2; }
        public float getLodSigma() { return 3; }
        public boolean isShowNonDetectedElements() { return false; }
        public boolean isShowChemLessLodAsNd() { return true; }
        public boolean isShowApplicationMode() { return true; }
        public boolean isShowPhoto() { return false; }
        public boolean isShowTestInfo() { return true; }
        public boolean isShowActionLevels() { return false; }
        public List<ExportActionLevel> getActionLevels() { return null; }
    }
}
