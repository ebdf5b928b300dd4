/*
 * Covers the export layer with one fixed analysis result: CSV and PDF export, action-level
 * evaluation and formulas, value and unit formatting, and template bookkeeping. TEMPLATE_DATA
 * answers every TemplateData getter through a proxy that derives the answer from the method name.
 * result(), chem() and level() build the sample data and action levels shared by the tests. The
 * default locale is set to US once before any test, since the expected strings use dots as decimal
 * separators. The PDF test pulls the page text back out of the generated bytes with pageText.
 */
package com.jalradex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.common.constants.ApplicationMode;
import com.jalradex.displayutils.ChemDisplayUtils;
import com.jalradex.displayutils.UnitTypeFormatter;
import com.jalradex.export.actionlevel.Evaluation;
import com.jalradex.export.actionlevel.ExportActionLevel;
import com.jalradex.export.actionlevel.ExportRange;
import com.jalradex.export.template.Constants;
import com.jalradex.export.template.Template;
import com.jalradex.export.template.TemplateData;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.export.template.TemplatesHelper;
import com.jalradex.export.template.TemplatesSet;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.FreeFormTestInfoField;
import com.jalradex.ngdata.TestInfoField;
import com.pdfjet.Image;
import com.pdfjet.PDF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {

    /** Column names as a caller's resources give them: the getter's name, e.g. "TestId". */
    static final TemplateData TEMPLATE_DATA = (TemplateData) Proxy.newProxyInstance(TemplateData.class.getClassLoader(),
            new Class<?>[]{TemplateData.class}, (proxy, method, args) -> method.getName().replace("get", "").replace("ColumnName", ""));

    /**
     * A fresh folder for each test, holding the CSV file.
     */
    @TempDir
    File mDir;

    @BeforeAll
    static void locale() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Builds one chemistry entry; the CSV test expects its uncertainty printed times the display
     * sigma, e.g. 0.1 × 2 = 0.20.
     */
    static ChemInfo chem(AtomicElement element, double percent, double uncertainty) {
        ChemInfo chem = new ChemInfo();
        chem.setAtomicNumber(element.atomicNumber);
        chem.setPercent(percent);
        chem.setUncertainty(uncertainty);
        return chem;
    }

    /**
     * Test 12 in Alloy mode, best match Fe_316 at 97.5, four elements including Pb at 0.001, and
     * an Operator field set to Ann. The chemistry list is a mutable ArrayList because the formula
     * test appends Co to it.
     */
    static AnalysisResult result() {
        AnalysisResult result = new AnalysisResult();
        result.setTestId(12);
        result.setMode(ApplicationMode.Alloy.ordinal());
        result.setFirstGradeMatch("Fe_316");
        result.setFirstGradeMatchScore(97.5);
        result.setChemistry(new ArrayList<>(List.of(chem(AtomicElement.Chromium, 17, 0.1), chem(AtomicElement.Nickel, 12, 0.1),
                chem(AtomicElement.Carbon, 0.2, 0.01), chem(AtomicElement.Lead, 0.001, 0.01))));
        Vector<TestInfoField> info = new Vector<>();
        FreeFormTestInfoField operator = new FreeFormTestInfoField("Operator", false, false, false);
        operator.setTestInfoFieldValue("Ann");
        info.add(operator);
        result.setTestInfoFields(info);
        return result;
    }

    /**
     * The last constructor argument is true only when the level names more than one element; the
     * pass range has no lower bound and passMax as its upper one, and no fail range is set.
     */
    static ExportActionLevel level(String name, String formula, Double passMax, AtomicElement... components) {
        ExportActionLevel level = new ExportActionLevel(ApplicationMode.Alloy.ordinal(), name, formula, components, components.length > 1);
        level.setPassCriteria(new ExportRange<>(null, passMax));
        return level;
    }

    /**
     * CrC sums Cr and C with a pass limit of 20; Mo passes up to 1, but the sample result holds no
     * Mo.
     */
    static final List<ExportActionLevel> LEVELS = List.of(level("CrC", "Cr+C", 20.0, AtomicElement.Chromium, AtomicElement.Carbon),
            level("Mo", "Mo", 1.0, AtomicElement.Molybdenum));

    @Test
    void csvExportWritesTheTemplateColumnsElementsAndActionLevels() throws Exception {
        Template template = TemplateUtils.getDefaultTemplate(TEMPLATE_DATA);
        template.setChemElements(List.of(AtomicElement.Carbon, AtomicElement.Chromium, AtomicElement.Nickel, AtomicElement.Lead));
        template.setIsExportUncertainty(true);
        template.setIsExportActionLevels(true);
        template.setIsExportTestInfo(true);
        template.setTestInfoFields(List.of("Operator"));

        File file = new File(mDir, "results.csv");
        // The sample id is taken from the Operator field, which is why Ann fills both the SampleId
        // and the Operator columns.
        try (NgCsvExport export = new NgCsvExport(file, template, new NgCsvExport.NgCsvExportData() {
            public String getAvgMarkerString() { return "avg"; }
            public String getSampleIdFieldName() { return "Operator"; }
            public List<ExportActionLevel> getActionLevels() { return LEVELS; }
            public String getApplicationModeName(ApplicationMode appMode) { return appMode.name(); }
            public String getDisplayUnit(AnalysisResult result) { return "%"; }
            public int getPrecision(AnalysisResult result) { return 3; }
            public float getDisplaySigma(AnalysisResult result) { return 2; }
            public float getLodSigma(AnalysisResult result) { return 3; }
            public boolean isShowNonDetectedElements(AnalysisResult result) { return true; }
            public boolean isShowChemLessLodAsNd(AnalysisResult result) { return true; }
        })) {
            export.prepareResult(result());
            export.writeAll();
        }

        List<String> lines = Files.readAllLines(file.toPath());
        // The header lists the four template columns, then each element in template order followed
        // by its +/- column, then the action levels, then the test info fields.
        assertEquals("\"TestDate\",\"TestId\",\"SampleId\",\"GradeMatch\",\"C\",\"C +/-\",\"Cr\",\"Cr +/-\",\"Ni\",\"Ni +/-\","
                + "\"Pb\",\"Pb +/-\",\"CrC\",\"Mo\",\"Operator\"", lines.get(0));
        String row = lines.get(1);
        // contains is used because the row starts with the test date. Uncertainties print times
        // the display sigma 2 (0.01 gives 0.02), CrC is 17 + 0.2 = 17.20, Pb at 0.001 prints ND
        // with < 0.02, and Mo is empty because the result holds none.
        assertTrue(row.contains(",\"12\",\"Ann\",\"Fe_316 [97.5]\",\"0.20\",\"0.02\",\"17.00\",\"0.20\",\"12.00\",\"0.20\",\"ND\",\"< 0.02\",\"17.20\",\"\",\"Ann\""), row);
    }

    @Test
    void pdfReportIsOnePageHoldingTheResult() throws Exception {
        // A simple level of another mode marks no row: Ni would fail it.
        ExportActionLevel carbonNickel = new ExportActionLevel(ApplicationMode.Carbon.ordinal(), "Ni", "Ni", new AtomicElement[]{AtomicElement.Nickel}, false);
        carbonNickel.setPassCriteria(new ExportRange<>(null, 0.5));
        List<ExportActionLevel> levels = new ArrayList<>(LEVELS);
        levels.add(carbonNickel);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new NgPdfExport().createPDF(result(), new NgPdfExport.NgPdfExportData() {
            public Image getCompanyLogo(PDF pdf) { return null; }
            public Image getDeviceSeriesIcon(PDF pdf) { return null; }
            public String getHeaderTitle() { return null; }
            public String getChemElementsTitle() { return "Chemistry"; }
            public String getTestInfoTitle() { return "Info"; }
            public List<Image> getResultPhotos(PDF pdf) { return null; }
            public Map<String, String> getTestInfo() { return Map.of("Operator", "Ann"); }
            // Only Cr, atomic number 24, has a grade range, 16 to 18, and the result's 17 lies
            // inside it.
            public Map<Integer, Range<Double>> getFirstGradeElements() { return Map.of(24, Range.between(16.0, 18.0)); }
            public String getApplicationModeName() { return "Alloy"; }
            public String getDisplayUnit() { return "%"; }
            public int getPrecision() { return 0; }
            public List<AtomicElement> getPreferredChemicalElements() { return null; }
            public int getChemicalElementsSortOrder() { return 0; }
            public int getMinGradeMatchNumber() { return 0; }
            public int getNumberDisplayedGrades() { return 1; }
            public float getDisplaySigma() { return 2; }
            public float getLodSigma() { return 3; }
            public boolean isShowNonDetectedElements() { return false; }
            public boolean isShowChemLessLodAsNd() { return false; }
            public boolean isShowApplicationMode() { return true; }
            public boolean isShowPhoto() { return false; }
            public boolean isShowTestInfo() { return true; }
            public boolean isShowActionLevels() { return true; }
            public List<ExportActionLevel> getActionLevels() { return levels; }
        }, out);

        // ISO-8859-1 maps each byte to one char, so binary parts survive and string offsets equal
        // byte offsets.
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // A /Count of 1 in the page tree means a single page.
        assertTrue(pdf.contains("/Count 1"));
        String text = pageText(out.toByteArray());
        // Each string must appear somewhere in the decoded page text.
        for (String expected : new String[]{"Material Report", "Fe_316", "Chromium", "Chemistry", "Ann", "CrC", "ALLOY"}) {
            assertTrue(text.contains(expected), expected);
        }
        // CrC at 17.20 is under its limit of 20 and Mo is absent, so no visible row may read fail.
        assertFalse(text.contains("fail"), text);
    }

    /** The text shown by the compressed content streams of the file. */
    private static String pageText(byte[] pdf) throws Exception {
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        // The lookbehind skips the stream inside endstream, so each match ends where a stream's
        // data begins.
        Matcher stream = Pattern.compile("(?<!end)stream\r?\n").matcher(raw);
        while (stream.find()) {
            int start = stream.end();
            Inflater inflater = new Inflater();
            // The data runs to the next endstream; thanks to ISO-8859-1 the char index found in
            // raw is also the byte offset into pdf. Every stream must be deflate data, or inflate
            // throws DataFormatException.
            inflater.setInput(pdf, start, raw.indexOf("endstream", start) - start);
            byte[] buffer = new byte[1 << 16];
            int n;
            // inflate also returns 0 when it needs more input or a dictionary, so the loop stops
            // there as well as on finished.
            while (!inflater.finished() && (n = inflater.inflate(buffer)) > 0) {
                text.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            }
        }
        // Text is shown as hex strings, e.g. [<4D6174>] TJ for "Mat".
        StringBuilder decoded = new StringBuilder();
        // Only uppercase hex digits match; each string becomes its own line, and the i + 1 bound
        // drops an odd trailing digit.
        Matcher hex = Pattern.compile("<([0-9A-F]+)>").matcher(text);
        while (hex.find()) {
            for (int i = 0; i + 1 < hex.group(1).length(); i += 2) {
                decoded.append((char) Integer.parseInt(hex.group(1).substring(i, i + 2), 16));
            }
            decoded.append('\n');
        }
        return decoded.toString();
    }

    @Test
    void actionLevelsEvaluateAtTheirThresholds() {
        // The pass range is 10 to 20 and the fail range 5 to 25. 20 passes at its bound, 22 and 7
        // fall between the ranges and are inconclusive, while 26 and the fail range's lower end,
        // 5, both fail.
        ExportActionLevel range = level("Cu", "Cu", 20.0, AtomicElement.Copper);
        range.setPassCriteria(new ExportRange<>(10.0, 20.0));
        range.setFailCriteria(new ExportRange<>(5.0, 25.0));
        assertEquals(Evaluation.Pass, ExportUtils.makeEvaluation(range, "%", 20));
        assertEquals(Evaluation.Inconclusive, ExportUtils.makeEvaluation(range, "%", 22));
        assertEquals(Evaluation.Fail, ExportUtils.makeEvaluation(range, "%", 26));
        assertEquals(Evaluation.Inconclusive, ExportUtils.makeEvaluation(range, "%", 7));
        assertEquals(Evaluation.Fail, ExportUtils.makeEvaluation(range, "%", 5));
        // A level with null components cannot be evaluated and yields InvalidConfig.
        assertEquals(Evaluation.InvalidConfig, ExportUtils.makeEvaluation(new ExportActionLevel(0, "x", "Cu", null, false), "%", 1));

        ExportActionLevel lead = level("Pb", "Pb", 1000.0, AtomicElement.Lead);
        // The results fit values read as percent at 10 000 ppm per percent: 0.5 is 5000 ppm, over
        // the 1000 limit, while 0.05 is 500 ppm and passes.
        assertEquals(Evaluation.Fail, ExportUtils.makeEvaluation(lead, "PPM", 0.5));
        assertEquals(Evaluation.Pass, ExportUtils.makeEvaluation(lead, "PPM", 0.05));
        // 0.00005 % is 0.5 ppm, exactly the limit, which still passes.
        assertEquals(Evaluation.Pass, ExportUtils.makeEvaluation(level("Pb", "Pb", 0.5, AtomicElement.Lead), "PPM", 0.00005));
    }

    @Test
    void formulaSubstitutesWholeSymbolsOfSeveralElements() {
        AnalysisResult result = result();
        result.getChemistry().add(chem(AtomicElement.Cobalt, 0.1, 0.01));
        ExportActionLevel level = level("CE", "C+Cr/5+Ni/15+Co", 10.0, AtomicElement.Carbon, AtomicElement.Chromium,
                AtomicElement.Nickel, AtomicElement.Cobalt);
        // 0.2 + 17/5 + 12/15 + 0.1 = 0.2 + 3.4 + 0.8 + 0.1 = 4.50, which holds only if C is not
        // also replaced inside Cr or Co; 4.50 is under 10, so it passes.
        assertEquals("4.50", ExportUtils.calculateActionLevelForResult(result, level, "%", 3, true, false, false, 1).getPercent());
        assertEquals(Evaluation.Pass, ExportUtils.calculateActionLevelForResult(result, level, "%", 3, true, false, false, 1).getPfResult());
        // A level built with mode value 1 is expected to give null for this result.
        assertNull(ExportUtils.calculateActionLevelForResult(result, new ExportActionLevel(1, "x", "Cr", new AtomicElement[]{AtomicElement.Chromium}, false),
                "%", 3, true, false, false, 1));
    }

    @Test
    void valuesAndUnitsAreFormattedAsDocumented() {
        // 12.3456 keeps two decimals and 0.4567 keeps three; 0.00005 % is 0.5 ppm and prints as <1
        // ppm.
        assertEquals("12.35%", UnitTypeFormatter.formatValue(12.3456, Unit.Percent, UnitTypeFormatter.ALLOY_MODE, 0, true));
        assertEquals("0.457%", UnitTypeFormatter.formatValue(0.4567, Unit.Percent, UnitTypeFormatter.ALLOY_MODE, 0, true));
        assertEquals("<1 ppm", UnitTypeFormatter.formatValue(0.00005, Unit.PPM, UnitTypeFormatter.ALLOY_MODE, 0, true));
        // In MINING_MODE, with the extra false flag, 1500.7 rounds to 1501 and prints with no unit
        // sign.
        assertEquals("1501", UnitTypeFormatter.formatValue(1500.7, Unit.Percent, UnitTypeFormatter.MINING_MODE, 0, true, false));
        assertEquals(Unit.PPM, UnitTypeFormatter.getAutoDisplayUnit(0.005, Dimension.MassRatio));
        assertEquals("ND", ChemDisplayUtils.getStringForPercentWithSettings("0.01", false, true));
        assertEquals("< 0.05", ChemDisplayUtils.getStringForUncertaintyWithSettings("0.05", false, true, true));
        assertEquals("+/- 0.05", ChemDisplayUtils.getStringForUncertaintyWithSettings("0.05", true, true, true));
        // Auto picks ppm for 0.0005 %, which is 0.0005 × 10 000 = 5 ppm.
        assertEquals("5.0 ppm", ChemDisplayUtils.getStringForValue("Auto", 0, 0.0005, true));
        assertEquals("NaN", ChemDisplayUtils.getStringForValue("%", 0, Double.NaN, true));
        // 0.25 % is 2500 ppm, the 10 000 ppm per percent that the PPM evaluations above fit.
        assertEquals(2500.0, Unit.PPM.convertFromBaseUnit(0.25));
        // Lookups succeed for the lower-case names ppm and length as well as for the enum spelling
        // UgPerCmSq.
        assertEquals(Unit.Percent, Unit.getUnitByName("ppm").getBaseUnitType());
        assertEquals(Unit.UgPerCmSq, Unit.getUnitByNameAndDimension("UgPerCmSq", "SurfaceDensity"));
        assertEquals(Dimension.Length, Dimension.getDimensionByName("length"));
    }

    @Test
    void templatesAreAddedEditedAndDeleted() {
        TemplatesSet set = new TemplatesSet();
        List<TemplatesSet> saved = new ArrayList<>();
        // The callbacks give the helper this one set and record every save in saved.
        TemplatesHelper helper = new TemplatesHelper(new TemplatesHelper.TemplatesAction() {
            public TemplatesSet getTemplatesSet() { return set; }
            public void saveTemplatesToFile(TemplatesSet templatesSet) { saved.add(templatesSet); }
        });
        Template first = TemplateUtils.getDefaultTemplate(TEMPLATE_DATA);
        // The proxy turns getDefaultTemplateName into DefaultTemplateName, which becomes the
        // template's name.
        assertEquals("DefaultTemplateName", first.getName());
        assertEquals(Constants.ColumnContent.PassFail, first.getOtherFields().get(0).getContent());
        assertEquals("PassFail", first.getOtherFields().get(0).getName());
        assertTrue(helper.addTemplate(first));
        // A second default template has the same name and is refused.
        assertEquals(false, helper.addTemplate(TemplateUtils.getDefaultTemplate(TEMPLATE_DATA)));

        Template renamed = TemplateUtils.getDefaultTemplate(TEMPLATE_DATA);
        renamed.setName("Mine");
        // Editing goes by the old name; afterwards the set's first template is the one called
        // Mine.
        assertTrue(helper.editTemplate("DefaultTemplateName", renamed));
        assertEquals("Mine", helper.getTemplatesSet().getTemplates().iterator().next().getName());
        helper.deleteTemplate("Mine");
        assertTrue(set.isEmpty());
        // Three saves are expected from the add, edit and delete calls above.
        assertEquals(3, saved.size());
    }
}
