/*
 * Builds a CSV export of analysis results in memory and writes it through opencsv. The constructor
 * fixes the column layout from the template and buffers the header row. In order, the columns are
 * the general body columns, one or two columns per chemical element, one per action level, then
 * one per test info field. Each prepareResult call turns one result into a row of that width,
 * taking units, precision and sigmas from NgCsvExportData for each result and action-level values
 * from ExportUtils. Nothing reaches the file until writeAll, and close releases the writer, so the
 * calls go: constructor, prepareResult for each result, writeAll, close.
 */
package com.jalradex.export;

import au.com.bytecode.opencsv.CSVWriter;

import com.jalradex.AtomicElement;
import com.jalradex.common.constants.ApplicationMode;
import com.jalradex.displayutils.ChemDisplayUtils;
import com.jalradex.export.actionlevel.ActionLevelDisplayData;
import com.jalradex.export.actionlevel.ExportActionLevel;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Constants;
import com.jalradex.export.template.Template;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.TestInfoField;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV exporter class.
 */
public final class NgCsvExport implements Closeable{
    private static final Logger LOGGER = LoggerFactory.getLogger(NgCsvExport.class);
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Settings source queried again for every row, so each result may carry its own unit,
     * precision and sigmas.
     */
    private final NgCsvExportData mExportData;

    private final List<ColumnItem> mGeneralBodyColumns;
    private final List<AtomicElement> mChemElementsForExport;

    private final List<String> mTestInfoFieldsForExport;
    private final List<ExportActionLevel> mActionLevels;

    private final boolean mIsExportTestInfo;
    private final boolean mIsExportUncertainty;
    private final boolean mIsExportActionLevels;


    /**
     * Rows waiting to be written; index 0 is always the header added by the constructor, followed
     * by one row per prepareResult call in call order.
     */
    private final List<String[]> mAllLines = new ArrayList<>();
    private final CSVWriter mWriter;

    /**
     * Row width; every header and data row is allocated with exactly this many cells.
     */
    private int mColumnsNum;
    private int mColumnsNumForEachChemElement;
    /**
     * Offsets of the action-level and test-info blocks; each stays 0 when its block is disabled
     * and is then never read.
     */
    private int mActionLevelsStartPosition;
    private int mTestInfoStartPosition;


    /**
     * @param file destination file to write to. If it already exists - it will be overwritten.
     * @param template export template settings.
     * @param exportData additional export data settings.
     * @throws IOException, if file cannot be written to.
     */
    public NgCsvExport(@Nonnull File file, @Nonnull Template template, @Nonnull NgCsvExportData exportData) throws IOException {
        // FileWriter truncates an existing file, so the old contents are lost as soon as the
        // exporter is created, even if no row is ever written.
        mWriter = new CSVWriter(new FileWriter(file));
        mGeneralBodyColumns = template.getAllBodySelectedFieldsSortedByIndex();
        mChemElementsForExport = template.getChemElements();
        mTestInfoFieldsForExport = template.getTestInfoFields();
        mIsExportTestInfo = template.isExportTestInfo();
        mIsExportUncertainty = template.isExportUncertainty();
        mIsExportActionLevels = template.isExportActionLevels();
        mActionLevels = exportData.getActionLevels();
        mExportData = exportData;
        // One cell per element for the value, plus one for uncertainty when enabled.
        mColumnsNumForEachChemElement = 1;
        if (mIsExportUncertainty){
            mColumnsNumForEachChemElement++;
        }
        // With 4 general columns, 3 elements and uncertainty on, the width starts at 4 + 3 * 2 =
        // 10; action levels and test info are appended after that.
        mColumnsNum = mGeneralBodyColumns.size() + mChemElementsForExport.size() * mColumnsNumForEachChemElement;

        // Action levels come right after the element block; with 10 columns so far and 2 action
        // levels they take indexes 10 and 11 and the width becomes 12.
        if (mIsExportActionLevels && mActionLevels != null){
            mActionLevelsStartPosition = mColumnsNum;
            mColumnsNum += mActionLevels.size();
        }

        if (mIsExportTestInfo && mTestInfoFieldsForExport != null){
            mTestInfoStartPosition = mColumnsNum;
            mColumnsNum += mTestInfoFieldsForExport.size();
        }
        // Must run after the width and offsets are final, since the header is sized and laid out
        // from them.
        prepareBodyColumnNames();
    }

    /**
     * Adds AnalysisResult to export.
     * @param result analysis result to export.
     */
    public void prepareResult(@Nonnull AnalysisResult result){
        // Cells that no branch below fills remain null, such as selected elements missing from the
        // result or an action level that does not apply.
        String[] line = new String[mColumnsNum];

        Vector<TestInfoField> resultTestInfo = result.getTestInfoFields();
        // The result mode is used as an index into the ApplicationMode constants, so a mode
        // outside that range throws ArrayIndexOutOfBoundsException.
        ApplicationMode appMode = ApplicationMode.values()[result.getMode()];
        for (int i = 0; i < mGeneralBodyColumns.size(); i++){
            ColumnItem column = mGeneralBodyColumns.get(i);
            Constants.ColumnContent content = column.getContent();
            String value = "";
            switch (content){
                case TestDate:
                    long timestamp = result.getDate();
                    Date date = new Date(timestamp);
                    // A new formatter is built per row; it uses the default locale and time zone,
                    // so the same timestamp can print differently on other systems.
                    DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault());
                    value = dateFormat.format(date);
                    break;
                case TestId:    value = String.valueOf(result.getTestId()); break;
                case SampleId:  value = getTestInfoValueByFieldName(resultTestInfo, mExportData.getSampleIdFieldName()); break;
                case GradeMatch:
                        String gradeMatch = result.getFirstGradeMatch();
                        double score = result.getFirstGradeMatchScore();

                    // CarbonSi results always get a fixed label, whatever grade match or score
                    // they carry.
                    if (appMode == ApplicationMode.CarbonSi) {
                        value = "Carbon + Silicon";
                    }
                    else if (gradeMatch == null || gradeMatch.isEmpty() || score < 0) {
                        value = "No Grade Match";
                    }
                    else {
                        // A match "A1" with score 97.46 prints as "A1 [97.5]"; the decimal
                        // separator follows the default locale.
                        value = String.format(Locale.getDefault(), "%s [%.1f]", gradeMatch, score);
                    }
                    break;
                case UnitType:  value = mExportData.getDisplayUnit(result); break;
                case AnalyticalMode: value = mExportData.getApplicationModeName(appMode); break;
                case DisplaySigma: value = String.valueOf(mExportData.getDisplaySigma(result)); break;
                case LodSigma: value = String.valueOf(mExportData.getLodSigma(result)); break;
                case Latitude:  value = String.valueOf(result.getLatitude()); break;
                case Longitude: value = String.valueOf(result.getLongitude()); break;
                case IsAveraged:
                    if (result.isAverageResult()){
                        // Non-averaged results leave this cell as an empty string.
                        value = mExportData.getAvgMarkerString();
                    }
                    break;
            }
            line[i] = value;
        }

        float displaySigma = mExportData.getDisplaySigma(result);
        String displayUnit = mExportData.getDisplayUnit(result);
        int precision = mExportData.getPrecision(result);
        boolean showNonDetectedElements = mExportData.isShowNonDetectedElements(result);
        boolean showChemLessLodAsNd = mExportData.isShowChemLessLodAsNd(result);
        List<ChemInfo> chemistry = result.getChemistry();


        for (ChemInfo chemInfo: chemistry){
            int atomicNumber = chemInfo.getAtomicNumber();
            AtomicElement atomicElement = AtomicElement.getElementByAtomicNum(atomicNumber);
            // indexOf gives the element's first position in the export list; elements the template
            // did not select give -1 and are skipped.
            int elemIndex = mChemElementsForExport.indexOf(atomicElement);
            if (elemIndex > -1){

                double percentValue = chemInfo.getPercent();
                // Uncertainty is scaled by the display sigma, while detection below uses the LOD
                // sigma; with uncertainty 0.02 and display sigma 2, the value handed to formatting
                // is 0.04.
                double uncertaintyValue = chemInfo.getUncertainty() * displaySigma;

                boolean isDetected = ExportUtils.isDetected(chemInfo, mExportData.getLodSigma(result));
                // Non-detected elements leave their cells null unless the settings ask to show
                // them; isDetected is then passed to the formatting helpers together with
                // showChemLessLodAsNd.
                if (isDetected || showNonDetectedElements){
                    // showUnit is false, so cells hold no unit text; the unit can be exported
                    // through the UnitType column instead.
                    String percent = ChemDisplayUtils.getStringForValue(displayUnit, precision, percentValue, false);
                    percent = ChemDisplayUtils.getStringForPercentWithSettings(percent, isDetected, showChemLessLodAsNd);

                    String uncertainty = ChemDisplayUtils.getStringForValue(displayUnit, precision, uncertaintyValue, false);
                    uncertainty = ChemDisplayUtils.getStringForUncertaintyWithSettings(uncertainty, isDetected, showChemLessLodAsNd, false);

                    // With 4 general columns and 2 columns per element, the element at export
                    // index 2 starts at 4 + 2 * 2 = 8 and its uncertainty goes to 9.
                    int elemStartPosition = mGeneralBodyColumns.size() + elemIndex * mColumnsNumForEachChemElement;
                    line[elemStartPosition] = percent;
                    if (mIsExportUncertainty){
                        line[elemStartPosition + 1] = uncertainty;
                    }
                }
            }
        }
        if (mIsExportActionLevels && mActionLevels != null){
            for (int i = 0; i < mActionLevels.size(); i++) {
                // Only the percent text is exported; the uncertainty and pass/fail result carried
                // in the display data are not written.
                ActionLevelDisplayData displayData = ExportUtils.calculateActionLevelForResult(result,
                        mActionLevels.get(i),
                        displayUnit,
                        precision,
                        showNonDetectedElements,
                        showChemLessLodAsNd,
                        false,
                        displaySigma
                );
                // Null means the action level's mode differs from this result's mode or it has no
                // chemistry, so the cell stays null.
                if (displayData != null) {
                    line[mActionLevelsStartPosition + i] = displayData.getPercent();
                }
            }
        }

        // Test info cells stay null when the result has no test info; a field missing from the
        // result gives an empty string.
        if (mIsExportTestInfo && mTestInfoFieldsForExport != null && resultTestInfo != null){
            for (int i = 0; i < mTestInfoFieldsForExport.size(); i++){
                line[mTestInfoStartPosition + i] = getTestInfoValueByFieldName(resultTestInfo, mTestInfoFieldsForExport.get(i));
            }
        }
        // The row is only buffered; the file is untouched until writeAll.
        mAllLines.add(line);
    }

    /**
     * Writes all Analysis results to a file.
     */
    public void writeAll(){
        // Writes the header and every buffered row in one call; the buffer is kept, so calling
        // again writes the same lines a second time.
        mWriter.writeAll(mAllLines);
    }

    /**
     * Closes writer for the current file.
     * @throws IOException
     */
    @Override public void close() throws IOException{
        // Call after writeAll; closing the CSVWriter also closes the FileWriter it wraps.
        mWriter.close();
    }

    /**
     * Prepare template  header.
     */
    private void prepareBodyColumnNames(){
        // Built with the same width and offsets as the data rows, so each header lines up with its
        // cells.
        String[] line = new String[mColumnsNum];
        for (int i = 0; i < mGeneralBodyColumns.size(); i++){
            line[i] = mGeneralBodyColumns.get(i).getName();
        }
        for (int i = 0; i < mChemElementsForExport.size(); i++){
            AtomicElement element = mChemElementsForExport.get(i);
            int elemStartPosition = mGeneralBodyColumns.size() + i * mColumnsNumForEachChemElement;
            line[elemStartPosition] = element.symbol;
            if (mIsExportUncertainty){
                // An element with symbol "Fe" gets the uncertainty header "Fe +/-".
                line[elemStartPosition + 1]  = String.format(Locale.getDefault(), "%s +/-", element.symbol);
            }
        }

        if (mIsExportActionLevels && mActionLevels != null){
            int startPosition = mActionLevelsStartPosition;
            for(ExportActionLevel formula : mActionLevels){
                // Names follow list order, matching the index i used for the values in
                // prepareResult.
                line[startPosition++] = formula.getName();
            }
        }

        if (mIsExportTestInfo && mTestInfoFieldsForExport != null) {
            int startPosition = mTestInfoStartPosition;
            for(String fieldName : mTestInfoFieldsForExport){
                // The field names are the headers and also the keys looked up in each result.
                line[startPosition++] = fieldName;
            }
        }
        mAllLines.add(line);
    }

    /**
     * Gets value for the field name from test info list.
     * @param resultTestInfo list of test info data.
     * @param fieldName field name to address the corresponding data value.
     * @return value from TestInfo data by name, empty String if there are not test info in result,
     * or such field name has not been found.
     */
    private String getTestInfoValueByFieldName(Vector<TestInfoField> resultTestInfo, @Nonnull String fieldName) {
        // Returns the value of the first field whose name matches exactly, case included.
        String value = "";
        if (resultTestInfo != null){
            for (TestInfoField field : resultTestInfo){
                if (fieldName.equals(field.getName())){
                    value = field.getTestInfoFieldValue();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Interface describes required export settings.
     */
    public interface NgCsvExportData{
        /**
         * Text put in the IsAveraged column for averaged results.
         */
        String getAvgMarkerString();
        String getSampleIdFieldName();
        /**
         * Called once, in the constructor; the list it returns then fixes the action-level
         * columns.
         */
        List<ExportActionLevel> getActionLevels();
        String getApplicationModeName(@Nonnull ApplicationMode appMode);
        /**
         * Methods that take a result let each row use its own settings.
         */
        String getDisplayUnit(@Nonnull AnalysisResult result);
        int getPrecision(@Nonnull AnalysisResult result);
        float getDisplaySigma(@Nonnull AnalysisResult result);
        float getLodSigma(@Nonnull AnalysisResult result);
        boolean isShowNonDetectedElements(@Nonnull AnalysisResult result);
        boolean isShowChemLessLodAsNd(@Nonnull AnalysisResult result);
    }
}
