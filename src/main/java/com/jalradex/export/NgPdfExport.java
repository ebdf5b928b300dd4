package com.jalradex.export;

import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Letter;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;
import com.jalradex.AtomicElement;
import com.jalradex.displayutils.ChemDisplayUtils;
import com.jalradex.export.actionlevel.ActionLevelDisplayData;
import com.jalradex.export.actionlevel.Evaluation;
import com.jalradex.export.actionlevel.ExportActionLevel;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders one Letter portrait page for an AnalysisResult: header, top grades, chemistry list and
 * test info with photo.
 */
public final class NgPdfExport {

	private static final Logger LOGGER = LoggerFactory.getLogger(NgPdfExport.class);

	// page margins
	private static final float PAGE_SIDE_PADDING = 44.f;
	private static final float PAGE_BOTTOM_PADDING = 32.f;

	private static final float DIVIDER_SIZE = 1f;

	// page header dimensions
	private static final float COMPANY_LOGO_MAX_WIDTH = 100.f;
	private static final float COMPANY_LOGO_MAX_HEIGHT = 40.f;
	private static final float HEADER_TEXT_X_OFFSET = 26f;
	private static final float HEADER_COMPANY_LOGO_Y = 30.f;
	private static final float HEADER_SERIES_ICON_Y = 32.f;
	private static final float HEADER_SERIES_ICON_MAX_SIZE = 25.f;
	private static final float HEADER_TEXT_DATE_X_OFFSET = 80.f;
	private static final float HEADER_TEXT_Y = 48.f;
	private static final float HEADER_LINE_Y = 73.f;
	private static final float HEADER_VERTICAL_DIVIDER_Y = 20.f;
	private static final float VERTICAL_DIVIDER_HEIGHT = 26.f;
	private static final float APPLICATION_MODE_Y_OFFSET = 24.0f;

	// top grades section
	private static final float GRADES_Y_OFFSET = 85.f;
	private static final float FIRST_GRADE_Y_OFFSET = 58.f;
	// margin between grade name and its match score
	private static final float FIRST_GRADE_MATCH_SCORE_OFFSET_X = 10.f;
	private static final float SECOND_GRADE_Y_OFFSET = 24.f;
	private static final float GRADE_PREFIX_X_OFFSET = 20f;

	// lists
	// lists title lines
	private static final float LIST_TITLE_LINE_HEIGHT = 4.0f;
	private static final float LIST_TITLE_LINE_TEXT_OFFSET = 6.0f;
	// list item
	private static final float LIST_ITEM_HEIGHT = 36.0f;

	// pass/fail marker
	private static final float PF_MARKER_X_OFFSET = 4f;
	private static final float PF_MARKER_Y_OFFSET = 12f;
	private static final float PF_MARKER_HEIGHT = 11f;
	private static final float PF_MARKER_TEXT_SIDE_OFFSET = 3.0f;
	private static final float PF_MARKER_TEXT_TOP_OFFSET = 8.5f;
	private static final float LIST_TITLE_LINE_BOTTOM_OFFSET = 8.0f;

	// chem elements list
	private static final float CHEM_ELEMENTS_BOX_WIDTH = 328.0f;
	private static final float CHEM_ELEMENTS_TITLE_LINE_TEXT_WIDTH = 68.0f;
	private static final float CHEM_ELEMENTS_BOX_OFFSET_Y = 200.0f;
	// item
	private static final float CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT = 24.0f;
	private static final float CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH = 6.0f;
	private static final float CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET = 22.0f;
	private static final float CHEM_ELEMENT_ITEM_SYMBOL_TOP_OFFSET = 18.0f;
	private static final float CHEM_ELEMENT_ITEM_NAME_TOP_OFFSET = 28.0f;
	private static final float CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET = 22.0f;
	private static final float CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET = 21.0f;
	private static final float CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET = 138f;
	private static final float CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET = 260f;

	// test info list (right side)
	private static final float TEST_INFO_BOX_WIDTH = 154.0f;
	private static final float TEST_INFO_TITLE_LINE_TEXT_WIDTH = 36.0f;
	private static final float TEST_INFO_VERTICAL_DIVIDER_HEIGHT = 20.f;
	private static final float TEST_INFO_ITEM_NAME_TOP_OFFSET = 14.0f;
	private static final float TEST_INFO_ITEM_VALUE_TOP_OFFSET = 26.0f;
	private static final float TEST_INFO_ITEM_TEXT_X_OFFSET = 10.0f;

	// photo
	private static final float PHOTO_Y_TOP_OFFSET = 20f;

	// other labels
	private static final String NO_GRADE_MATCH = "No Grade Match";
	private static final String AVG_LABEL = "AVG";

	// marker colors and grade spec states
	private static final String MARKER_COLOR_BORDER = "#eff25f";
	private static final String COLOR_PASS = "#d6fbd5";
	private static final String COLOR_FAIL = "#fbd8cf";
	private static final String COLOR_INCONCLUSIVE = "#f9fcbd";
	/**
	 * Marker states returned by getState. EMPTY and any unknown state leave the marker white.
	 */
	private static final int POSITIVE = 0;
	private static final int NEGATIVE = 1;
	private static final int BORDER = 2;
	private static final int EMPTY = 3;

	/**
	 * Writes the whole report to out. Content and settings come from exportData, and element rows
	 * shrink to fit the box height.
	 */
	public void createPDF(AnalysisResult result, NgPdfExportData exportData, OutputStream out) throws Exception {
		// create PDF and fonts
		PDF pdf = new PDF(out);
		Font f6 = new Font(pdf, CoreFont.HELVETICA);
		f6.setSize(5.5f);
		Font f6Bold = new Font(pdf, CoreFont.HELVETICA_BOLD);
		f6Bold.setSize(6);
		Font f7 = new Font(pdf, CoreFont.HELVETICA);
		f7.setSize(7);
		Font f10 = new Font(pdf, CoreFont.HELVETICA);
		f10.setSize(10);
		Font f12 = new Font(pdf, CoreFont.HELVETICA);
		f12.setSize(12);
		Font f12Oblique = new Font(pdf, CoreFont.HELVETICA_OBLIQUE);
		f12Oblique.setSize(12);
		Font f13 = new Font(pdf, CoreFont.HELVETICA);
		f13.setSize(13);
		Font f15Bold = new Font(pdf, CoreFont.HELVETICA_BOLD);
		f15Bold.setSize(15);
		Font f16 = new Font(pdf, CoreFont.HELVETICA);
		f16.setSize(16);
		Font f16Oblique = new Font(pdf, CoreFont.HELVETICA_OBLIQUE);
		f16Oblique.setSize(16);
		Font f20 = new Font(pdf, CoreFont.HELVETICA);
		f20.setSize(20);
		Font f30Bold = new Font(pdf, CoreFont.HELVETICA_BOLD);
		f30Bold.setSize(30);

		// create page
		Page page = new Page(pdf, Letter.PORTRAIT);
		final float pageWidth = page.getWidth();
		final float pageHeight = page.getHeight();
		// The report is always a single page, numbered 1.
		int pageNum = 1;

		// white page
		Box pageBox = new Box();
		pageBox.setPosition(0, 0);
		pageBox.setSize(page.getWidth(), page.getHeight());
		pageBox.setColor(0xFFFFFF);
		pageBox.drawOn(page);

		String headerTitle = exportData.getHeaderTitle();
		String chemElementsTitle = exportData.getChemElementsTitle();
		String testInfoTitle = exportData.getTestInfoTitle();

		// test page number
		TextLine pageNumber = new TextLine(f16, String.valueOf(pageNum));
		// Right-aligned page number: x = 612 - width - 44, baseline at 792 - 32 = 760.
		pageNumber.setLocation(pageWidth - pageNumber.getWidth() - PAGE_SIDE_PADDING, pageHeight - PAGE_BOTTOM_PADDING);
		pageNumber.drawOn(page);

		// test date
		long timestamp = result.getDate();
		Date date = new Date(timestamp);
		DateFormat dateFormat = new SimpleDateFormat("hh:mm a, MM/dd/yyyy", Locale.getDefault());
		// Lower-casing also lower-cases the AM/PM marker.
		TextLine testDate = new TextLine(f16, dateFormat.format(date).toLowerCase());
		final float testDateX = pageWidth - testDate.getWidth() - HEADER_TEXT_DATE_X_OFFSET;
		testDate.setLocation(testDateX, HEADER_TEXT_Y);
		testDate.drawOn(page);

		// test ID
		String avgLabel = result.isAverageResult() ? AVG_LABEL : "";
		// For a non-average result the label is empty, so the text starts with a space, e.g. "
		// #12".
		TextLine testId = new TextLine(f16, String.format("%s #%s", avgLabel, result.getTestId()));
		testId.setLocation(pageWidth - testId.getWidth() - HEADER_TEXT_DATE_X_OFFSET, HEADER_TEXT_Y + testDate.getHeight());
		testId.drawOn(page);

		// test type
		TextLine materialReport = new TextLine(f16, headerTitle == null ? "Material Report" : headerTitle);
		// The title's right edge sits 26 points left of the date.
		final float materialReportX = testDateX - HEADER_TEXT_X_OFFSET - materialReport.getWidth();
		materialReport.setLocation(materialReportX, HEADER_TEXT_Y);
		materialReport.drawOn(page);

		// vertical divider
		final float headerDividerVerticalX = testDateX - HEADER_TEXT_X_OFFSET / 2 - DIVIDER_SIZE;
		// A 1-point-long segment drawn with a 26-point stroke width renders as a 1 x 26 vertical
		// bar.
		Line headerDividerVertical = new Line(0, VERTICAL_DIVIDER_HEIGHT, DIVIDER_SIZE, VERTICAL_DIVIDER_HEIGHT);
		headerDividerVertical.setWidth(VERTICAL_DIVIDER_HEIGHT);
		headerDividerVertical.setColor(0xC0C0C0);
		headerDividerVertical.placeIn(pageBox, headerDividerVerticalX, HEADER_VERTICAL_DIVIDER_Y);
		headerDividerVertical.drawOn(page);

		// horizontal divider
		Line headerDividerHorizontal = new Line(PAGE_SIDE_PADDING, DIVIDER_SIZE, pageWidth - PAGE_SIDE_PADDING, DIVIDER_SIZE);
		headerDividerHorizontal.setWidth(DIVIDER_SIZE);
		// On Letter this runs from x = 44 to 568 at y = 74.
		headerDividerHorizontal.placeIn(pageBox, 0, HEADER_LINE_Y);
		headerDividerHorizontal.drawOn(page);

		// add device series icon
		Image seriesIcon = exportData.getDeviceSeriesIcon(pdf);
		if (seriesIcon != null) {
			// Scales uniformly by the smaller factor so the icon fits 25 x 25 and keeps its aspect
			// ratio, e.g. 50 x 100 gives min(0.5, 0.25) = 0.25, which is 12.5 x 25.
			float scaleWidth = HEADER_SERIES_ICON_MAX_SIZE / seriesIcon.getWidth();
			float scaleHeight = HEADER_SERIES_ICON_MAX_SIZE / seriesIcon.getHeight();
			seriesIcon.scaleBy(Math.min(scaleWidth, scaleHeight));
			// Uses the width after scaling, so the icon's right edge lands on the right margin.
			seriesIcon.setLocation(pageWidth - PAGE_SIDE_PADDING - seriesIcon.getWidth(), HEADER_SERIES_ICON_Y);
			seriesIcon.drawOn(page);
		}

		// add company logo
		Image companyLogo = exportData.getCompanyLogo(pdf);
		if (companyLogo != null) {
			// Same fit rule as the icon, within 100 x 40.
			float scaleWidth = COMPANY_LOGO_MAX_WIDTH / companyLogo.getWidth();
			float scaleHeight = COMPANY_LOGO_MAX_HEIGHT / companyLogo.getHeight();
			companyLogo.scaleBy(Math.min(scaleWidth, scaleHeight));
			companyLogo.setLocation(PAGE_SIDE_PADDING, HEADER_COMPANY_LOGO_Y);
			companyLogo.drawOn(page);
		}

		// application mode
		ApplicationType appType = ApplicationType.getApplicationTypeByName(exportData.getApplicationModeName());
		if (exportData.isShowApplicationMode() && appType != null) {
			TextLine testMode = new TextLine(f12, appType.displayName.toUpperCase());
			testMode.setLocation(PAGE_SIDE_PADDING, HEADER_LINE_Y + APPLICATION_MODE_Y_OFFSET);
			testMode.drawOn(page);
		}

		// The elements box starts at y = 200. With Carbon/Si the grades are hidden and it moves up
		// by 85, to 115.
		float chemElementsBoxOffsetY = CHEM_ELEMENTS_BOX_OFFSET_Y;
		// grades match
		int minGradeMatchNumber = exportData.getMinGradeMatchNumber();
		int numberDisplayedGrades = exportData.getNumberDisplayedGrades();
		String firstGradeMatch = result.getFirstGradeMatch();
		// top grades are hidden for carbon analysis
		if (appType != ApplicationType.CarbonSi) {
			double firstMatchScore = result.getFirstGradeMatchScore();
			// The first grade falls back to the label when the name is null or empty, the score is
			// below the minimum, or no grades are to be displayed. Second and third grades are
			// drawn only under a real first grade.
			if (firstGradeMatch == null || (firstGradeMatch != null && firstGradeMatch.isEmpty())
					|| firstMatchScore < minGradeMatchNumber || numberDisplayedGrades < 1) {
				firstGradeMatch = NO_GRADE_MATCH;
			}

			float gradeY = 0f;
			TextLine firstGradeName;
			TextLine firstGrade = new TextLine(f30Bold, firstGradeMatch);
			// Grade baselines: first at 131, second at 155, third at 179.
			gradeY = HEADER_LINE_Y + FIRST_GRADE_Y_OFFSET;
			firstGrade.setLocation(PAGE_SIDE_PADDING, gradeY);
			firstGrade.drawOn(page);

			if (!firstGradeMatch.equals(NO_GRADE_MATCH)) {
				// Scores use one decimal in the default locale, so the separator may be a comma.
				firstGradeName = new TextLine(f20, String.format(Locale.getDefault(), "%.1f", firstMatchScore));
				firstGradeName.setLocation(PAGE_SIDE_PADDING + firstGrade.getWidth() + FIRST_GRADE_MATCH_SCORE_OFFSET_X, gradeY);
				firstGradeName.drawOn(page);

				String secondGradeMatch = result.getSecondGradeMatch();
				double secondMatchScore = result.getSecondGradeMatchScore();
				if (secondGradeMatch != null && secondMatchScore >= minGradeMatchNumber && numberDisplayedGrades > 1) {
					TextLine secondGrade = new TextLine(f12, "2 -");
					gradeY += SECOND_GRADE_Y_OFFSET;
					secondGrade.setLocation(PAGE_SIDE_PADDING, gradeY);
					secondGrade.setColor(0x808080);
					secondGrade.drawOn(page);

					secondGrade = new TextLine(f16Oblique, secondGradeMatch);
					secondGrade.setLocation(PAGE_SIDE_PADDING + GRADE_PREFIX_X_OFFSET, gradeY);
					secondGrade.drawOn(page);
					float secondGradeNameWidth = secondGrade.getWidth();

					secondGrade = new TextLine(f12Oblique, String.format(Locale.getDefault(), "%.1f",
							secondMatchScore));
					secondGrade.setLocation(PAGE_SIDE_PADDING + GRADE_PREFIX_X_OFFSET + secondGradeNameWidth
							+ FIRST_GRADE_MATCH_SCORE_OFFSET_X, gradeY);
					secondGrade.drawOn(page);

					String thirdGradeMatch = result.getThirdGradeMatch();
					double thirdMatchScore = result.getThirdGradeMatchScore();
					if (thirdGradeMatch != null && thirdMatchScore >= minGradeMatchNumber && numberDisplayedGrades > 2) {
						TextLine thirdGrade = new TextLine(f12, "3 -");
						float thirdGradeY = gradeY + SECOND_GRADE_Y_OFFSET;
						thirdGrade.setLocation(PAGE_SIDE_PADDING, thirdGradeY);
						thirdGrade.setColor(0x808080);
						thirdGrade.drawOn(page);

						thirdGrade = new TextLine(f16Oblique, thirdGradeMatch);
						thirdGrade.setLocation(PAGE_SIDE_PADDING + GRADE_PREFIX_X_OFFSET, thirdGradeY);
						thirdGrade.drawOn(page);
						float thirdGradeNameWidth = thirdGrade.getWidth();

						thirdGrade = new TextLine(f12Oblique, String.format(Locale.getDefault(), "%.1f", thirdMatchScore));
						thirdGrade.setLocation(PAGE_SIDE_PADDING + GRADE_PREFIX_X_OFFSET + thirdGradeNameWidth
								+ FIRST_GRADE_MATCH_SCORE_OFFSET_X, thirdGradeY);
						thirdGrade.drawOn(page);
					}
				}
			}
		} else {
			chemElementsBoxOffsetY -= GRADES_Y_OFFSET;
		}

		// On a Letter page (612 x 792) this is 792 - 200 - 44 = 548, or 633 for Carbon/Si.
		final float chemElementsBoxHeight = pageHeight - chemElementsBoxOffsetY - PAGE_SIDE_PADDING;
		// chemical elements box
		Box elementsBox = new Box();
		elementsBox.setPosition(PAGE_SIDE_PADDING, chemElementsBoxOffsetY);
		elementsBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, chemElementsBoxHeight);

		// chemical elements part presence
		Box elementsTitleLine = new Box();
		elementsTitleLine.placeIn(elementsBox, 0.0f, 0.0f);
		// The title rule is drawn as two segments with a gap from x = 6 to 74 for the title text.
		elementsTitleLine.setSize(LIST_TITLE_LINE_TEXT_OFFSET, LIST_TITLE_LINE_HEIGHT);
		elementsTitleLine.setColor(0xC0C0C0);
		elementsTitleLine.setFillShape(true);
		elementsTitleLine.drawOn(page);

		float elementTitleLineEndX = LIST_TITLE_LINE_TEXT_OFFSET + CHEM_ELEMENTS_TITLE_LINE_TEXT_WIDTH;
		elementsTitleLine = new Box();
		elementsTitleLine.placeIn(elementsBox, elementTitleLineEndX, 0.0f);
		elementsTitleLine.setSize(CHEM_ELEMENTS_BOX_WIDTH - elementTitleLineEndX, LIST_TITLE_LINE_HEIGHT);
		elementsTitleLine.setColor(0xC0C0C0);
		elementsTitleLine.setFillShape(true);
		elementsTitleLine.drawOn(page);

		TextLine chemElements = new TextLine(f6, chemElementsTitle == null ? "CHEMICAL ELEMENTS" : chemElementsTitle);
		// Centers the title in the gap: x = 6 + (68 - textWidth) / 2.
		chemElements.placeIn(elementsBox, LIST_TITLE_LINE_TEXT_OFFSET + (CHEM_ELEMENTS_TITLE_LINE_TEXT_WIDTH - chemElements.getWidth())
				/ 2, LIST_TITLE_LINE_HEIGHT);
		chemElements.setColor(0x808080);
		chemElements.drawOn(page);

		float displaySigma = exportData.getDisplaySigma();
		String displayUnit = exportData.getDisplayUnit();
		int precision = exportData.getPrecision();

		boolean showNonDetectedElements = exportData.isShowNonDetectedElements();
		boolean showChemLessLodAsNd = exportData.isShowChemLessLodAsNd();
		boolean showActionLevels = exportData.isShowActionLevels();

		// calculate number of list elements
		float listItemHeight = LIST_ITEM_HEIGHT;
		int numberOfListElements = 0;
		List<ChemInfo> chemInfoList = result.getChemistry();
		List<AtomicElement> preferredElements = exportData.getPreferredChemicalElements();
		// Defaults apply to filtering only. Sorting below still receives the original, possibly
		// null, list.
		if (preferredElements == null) {
			preferredElements = ExportUtils.getDefaultChemElements(appType);
		}
		if (chemInfoList != null) {
			ExportUtils.sortChemistry(chemInfoList, exportData.getChemicalElementsSortOrder(), exportData.getPreferredChemicalElements());
			// Counting and rendering walk the same list with the same element filters.
			for (ChemInfo chemInfo : chemInfoList) {
				int atomicNumber = chemInfo.getAtomicNumber();
				AtomicElement chemElement = AtomicElement.getElementByAtomicNum(atomicNumber);
				// hide non-preferred elements
				if (!preferredElements.contains(AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber()))) {
					continue;
				}

				// only Si and C are shown for carbon analysis
				if (appType == ApplicationType.CarbonSi && !chemElement.equals(AtomicElement.Silicon)
						&& !chemElement.equals(AtomicElement.Carbon)) {
					continue;
				}

				// show non detected logic, as the rows below are drawn
				boolean isDetected = ExportUtils.isDetected(chemInfo, exportData.getLodSigma());
				if (isDetected || showNonDetectedElements) {
					numberOfListElements++;
				}
			}
		}
		// Each complex action level takes its own row. Simple ones attach a marker to the matching
		// element row.
		if (showActionLevels) {
			for (ExportActionLevel exportActionLevel : exportData.getActionLevels()) {
				if (exportActionLevel.isComplex()) {
					numberOfListElements++;
				}
			}
		}
		// Rows shrink only when they would overflow the box, e.g. 548 / 20 rows = 27.4 < 36, so
		// rows become 27.4 tall. With zero rows the float division gives Infinity, the test is
		// false and rows stay 36.
		if (chemElementsBoxHeight / numberOfListElements < listItemHeight) {
			listItemHeight = chemElementsBoxHeight / numberOfListElements;
		}

		// list elements sizes
		float sizeCorrectionFactor = listItemHeight / LIST_ITEM_HEIGHT;
		Font chemElementItemSymbolFont = f15Bold;
		// This resizes the shared f15Bold and f13 objects in place, so any later use of them gets
		// the scaled size.
		chemElementItemSymbolFont.setSize(chemElementItemSymbolFont.getSize() * sizeCorrectionFactor);
		Font chemElementPercentFont = f13;
		chemElementPercentFont.setSize(chemElementPercentFont.getSize() * sizeCorrectionFactor);
		float chemElemItemColorMarkerHeight = CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT * sizeCorrectionFactor;
		float chemElementItemSymbolTopOffset = CHEM_ELEMENT_ITEM_SYMBOL_TOP_OFFSET * sizeCorrectionFactor;
		float chemElementItemNameTopOffset = CHEM_ELEMENT_ITEM_NAME_TOP_OFFSET * sizeCorrectionFactor;
		float chemElementItemPercentTopOffset = CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET * sizeCorrectionFactor;
		float chemElementItemUncertaintyTopOffset = CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET * sizeCorrectionFactor;

		// draw complex action levels
		int numOfComplexActionLevels = 0;
		// Simple action levels are keyed by formula but looked up by element symbol, so they only
		// match when the formula equals the symbol, e.g. "Fe". A later level with the same formula
		// replaces the earlier one. Only levels of the result's mode apply.
		Map<String, ExportActionLevel> simpleActionLevels = new HashMap<String, ExportActionLevel>();
		if (showActionLevels) {
			for (ExportActionLevel exportActionLevel : exportData.getActionLevels()) {
				if (exportActionLevel.isComplex()) {
					ActionLevelDisplayData displayData = ExportUtils.calculateActionLevelForResult(result, exportActionLevel,
							displayUnit, precision, showNonDetectedElements, showChemLessLodAsNd, true, displaySigma);
					// A null display result draws nothing and takes no row slot.
					if (displayData != null) {
						String percent = displayData.getPercent();
						if (percent.contains("\u0432\u20ac\u045b")) {
							percent = "NaN";
						}
						// element box
						Box actionLevelItem = new Box();
						// Complex action levels fill the first row slots: y = 8 + index *
						// rowHeight, e.g. index 2 at 36 pt gives y = 80. Element rows continue
						// from the next index.
						actionLevelItem.placeIn(elementsBox, 0.0f, LIST_TITLE_LINE_BOTTOM_OFFSET + numOfComplexActionLevels * listItemHeight);
						actionLevelItem.setSize(CHEM_ELEMENTS_BOX_WIDTH, listItemHeight);

						// item symbol
						TextLine actionLevel = new TextLine(chemElementItemSymbolFont, displayData.getName());
						actionLevel.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, chemElementItemSymbolTopOffset);
						actionLevel.drawOn(page);

						// complex formula
						actionLevel = new TextLine(f7, displayData.getFormula());
						actionLevel.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, chemElementItemNameTopOffset);
						actionLevel.drawOn(page);

						// item percent
						actionLevel = new TextLine(chemElementPercentFont, percent);
						actionLevel.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, chemElementItemPercentTopOffset);
						actionLevel.drawOn(page);

						// PF marker
						showPfMarker(page, actionLevelItem, displayData.getPfResult(), CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET
								+ actionLevel.getWidth() + PF_MARKER_X_OFFSET, f10,
								PF_MARKER_Y_OFFSET * sizeCorrectionFactor);

						// uncertainty
						actionLevel = new TextLine(f10, displayData.getUncertainty());
						actionLevel.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET,
								chemElementItemUncertaintyTopOffset);
						actionLevel.setColor(0x808080);
						actionLevel.drawOn(page);

						// divider
						Box divider = new Box();
						divider.placeIn(actionLevelItem, 0f, listItemHeight - DIVIDER_SIZE);
						divider.setSize(CHEM_ELEMENTS_BOX_WIDTH, DIVIDER_SIZE);
						divider.setColor(0xC0C0C0);
						divider.setFillShape(true);
						divider.drawOn(page);

						numOfComplexActionLevels++;
					}
				} else if (exportActionLevel.getAppMode() == result.getMode()) {
					simpleActionLevels.put(exportActionLevel.getFormula(), exportActionLevel);
				}
			}
		}

		// render elements
		Map<Integer, Range<Double>> firstGradeElements = exportData.getFirstGradeElements();
		if (chemInfoList != null) {
			// Element rows start after the complex action level rows drawn above.
			int i = numOfComplexActionLevels;
			for (ChemInfo chemInfo : chemInfoList) {
				int atomicNumber = chemInfo.getAtomicNumber();
				AtomicElement chemElement = AtomicElement.getElementByAtomicNum(atomicNumber);

				// hide non-preferred elements
				if (!preferredElements.contains(AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber()))) {
					continue;
				}

				// only Si and C are shown for carbon analysis
				if (appType == ApplicationType.CarbonSi && !chemElement.equals(AtomicElement.Silicon)
						&& !chemElement.equals(AtomicElement.Carbon)) {
					continue;
				}

				// elements logic
				double percentValue = chemInfo.getPercent();
				// Display uncertainty uses the display sigma, while detection below uses the LOD
				// sigma times the raw uncertainty.
				double uncertaintyValue = chemInfo.getUncertainty() * displaySigma;
				boolean isDetected = ExportUtils.isDetected(chemInfo, exportData.getLodSigma());
				if (isDetected || showNonDetectedElements) {

					// values
					String percent = ChemDisplayUtils.getStringForValue(displayUnit, precision, percentValue, true);
					percent = ChemDisplayUtils.getStringForPercentWithSettings(percent, isDetected, showChemLessLodAsNd);
					if (percent.contains("\u0432\u20ac\u045b")) {
						percent = "NaN";
					}
					String uncertainty = ChemDisplayUtils.getStringForValue(displayUnit, precision, uncertaintyValue, true);
					uncertainty = ChemDisplayUtils.getStringForUncertaintyWithSettings(uncertainty, isDetected,
							showChemLessLodAsNd, true);
					String elemSymbol = chemElement.symbol;
					String elemName = chemElement.name();

					// element box
					Box elemItem = new Box();
					elemItem.placeIn(elementsBox, 0.0f, LIST_TITLE_LINE_BOTTOM_OFFSET + i * listItemHeight);
					elemItem.setSize(CHEM_ELEMENTS_BOX_WIDTH, listItemHeight);

					// simple colored marker
					if (!NO_GRADE_MATCH.equals(firstGradeMatch) && firstGradeElements != null) {
						Range<Double> gradeSpec = firstGradeElements.get(atomicNumber);
						if (gradeSpec != null) {
							int color = 0xFFFFFF;
							switch (getState(gradeSpec, percentValue, uncertaintyValue)) {
								case POSITIVE:
									color = 0x90EE90; // green
									break;
								case NEGATIVE:
									color = 0xE9967A; // red
									break;
								case BORDER:
									color = getIntColorFromHex(MARKER_COLOR_BORDER); // yellow
									break;
								case EMPTY:
								default: // no marker
									break;
							}
							Box colorMarker = new Box();
							// Centers the marker in the row, e.g. (36 - 24) / 2 = 6 at full size.
							colorMarker.placeIn(elemItem, 0f, (listItemHeight - chemElemItemColorMarkerHeight) / 2);
							colorMarker.setSize(CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH, chemElemItemColorMarkerHeight);
							colorMarker.setColor(color);
							colorMarker.setFillShape(true);
							colorMarker.drawOn(page);
						}
					}

					// item symbol
					TextLine element = new TextLine(chemElementItemSymbolFont, elemSymbol);
					element.placeIn(elemItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, chemElementItemSymbolTopOffset);
					element.drawOn(page);

					// item name
					element = new TextLine(f7, elemName);
					element.placeIn(elemItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, chemElementItemNameTopOffset);
					element.drawOn(page);

					// item percent
					element = new TextLine(chemElementPercentFont, percent);
					element.placeIn(elemItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, chemElementItemPercentTopOffset);
					element.drawOn(page);

					// PF marker
					if (showActionLevels && simpleActionLevels.containsKey(elemSymbol)) {
						ExportActionLevel exportActionLevel = simpleActionLevels.get(elemSymbol);
						if (exportActionLevel != null) {
							Evaluation evaluation = ExportUtils.makeEvaluation(exportActionLevel, displayUnit, percentValue);
							showPfMarker(page, elemItem, evaluation,
									CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET + element.getWidth() + PF_MARKER_X_OFFSET, f10,
									PF_MARKER_Y_OFFSET * sizeCorrectionFactor);
						}
					}

					// uncertainty
					element = new TextLine(f10, uncertainty);
					element.placeIn(elemItem, CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET, chemElementItemUncertaintyTopOffset);
					element.setColor(0x808080);
					element.drawOn(page);

					// divider
					Box divider = new Box();
					divider.placeIn(elemItem, 0f, listItemHeight - DIVIDER_SIZE);
					divider.setSize(CHEM_ELEMENTS_BOX_WIDTH, DIVIDER_SIZE);
					divider.setColor(0xC0C0C0);
					divider.setFillShape(true);
					divider.drawOn(page);

					i++;
				}
			}
		}

		// draw test info box
		Box testInfoBox = new Box();
		// Right-aligned with the same top and height as the elements box: x = 612 - 44 - 154 =
		// 414.
		testInfoBox.setPosition(pageWidth - PAGE_SIDE_PADDING - TEST_INFO_BOX_WIDTH, chemElementsBoxOffsetY);
		testInfoBox.setSize(TEST_INFO_BOX_WIDTH, pageHeight - chemElementsBoxOffsetY - PAGE_SIDE_PADDING);

		int testInfoCount = 0;
		if (exportData.isShowTestInfo()) {
			// test info part presence
			Box testInfoTitleLine = new Box();
			testInfoTitleLine.placeIn(testInfoBox, 0.0f, 0.0f);
			testInfoTitleLine.setSize(LIST_TITLE_LINE_TEXT_OFFSET, LIST_TITLE_LINE_HEIGHT);
			testInfoTitleLine.setColor(0xC0C0C0);
			testInfoTitleLine.setFillShape(true);
			testInfoTitleLine.drawOn(page);

			float testInfoTitleLineEndX = LIST_TITLE_LINE_TEXT_OFFSET + TEST_INFO_TITLE_LINE_TEXT_WIDTH;
			testInfoTitleLine = new Box();
			testInfoTitleLine.placeIn(testInfoBox, testInfoTitleLineEndX, 0.0f);
			testInfoTitleLine.setSize(TEST_INFO_BOX_WIDTH - testInfoTitleLineEndX, LIST_TITLE_LINE_HEIGHT);
			testInfoTitleLine.setColor(0xC0C0C0);
			testInfoTitleLine.setFillShape(true);
			testInfoTitleLine.drawOn(page);

			TextLine testInfo = new TextLine(f6, testInfoTitle == null ? "TEST INFO" : testInfoTitle);
			testInfo.placeIn(testInfoBox, LIST_TITLE_LINE_TEXT_OFFSET + (TEST_INFO_TITLE_LINE_TEXT_WIDTH - testInfo.getWidth())
					/ 2, LIST_TITLE_LINE_HEIGHT);
			testInfo.setColor(0x808080);
			testInfo.drawOn(page);

			// draw test info items
			Map<String, String> testInfoFields = exportData.getTestInfo();
			if (testInfoFields != null) {
				// Rows keep a fixed 36-point height and are not scaled. Row order follows the
				// map's iteration order.
				testInfoCount = testInfoFields.size();
				int i = 0;
				for (Map.Entry<String, String> field : testInfoFields.entrySet()) {
					// box
					Box testInfoItem = new Box();
					testInfoItem.placeIn(testInfoBox, 0.0f, LIST_TITLE_LINE_BOTTOM_OFFSET + i * LIST_ITEM_HEIGHT);
					testInfoItem.setSize(TEST_INFO_BOX_WIDTH, LIST_ITEM_HEIGHT);

					// vertical marker
					Box testInfoVerticalMarker = new Box();
					testInfoVerticalMarker.placeIn(testInfoItem, 0f, 8f);
					testInfoVerticalMarker.setSize(DIVIDER_SIZE, TEST_INFO_VERTICAL_DIVIDER_HEIGHT);
					testInfoVerticalMarker.setColor(0xC0C0C0);
					testInfoVerticalMarker.setFillShape(true);
					testInfoVerticalMarker.drawOn(page);

					// name
					TextLine info = new TextLine(f6Bold, field.getKey());
					info.placeIn(testInfoItem, TEST_INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_NAME_TOP_OFFSET);
					info.setColor(0x808080);
					info.drawOn(page);

					// value
					info = new TextLine(f10, field.getValue());
					info.placeIn(testInfoItem, TEST_INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_VALUE_TOP_OFFSET);
					info.drawOn(page);

					i++;
				}
			}
		}

		// draw one photo (if present)
		if (exportData.isShowPhoto()) {
			List<Image> resultPhotos = exportData.getResultPhotos(pdf);
			if (resultPhotos != null && resultPhotos.size() > 0) {
				// Only the first photo is used. A null first entry means no photo, even if others
				// follow.
				Image photo = resultPhotos.get(0);
				if (photo != null) {
					photo.placeIn(testInfoBox);
					// Fits the photo to the 154-point box width and keeps its aspect ratio.
					float scaleWidth = TEST_INFO_BOX_WIDTH / photo.getWidth();
					photo.scaleBy(scaleWidth);
					// Places the photo below the info rows: count * 36 + 20. When test info is
					// hidden the count stays 0, so y = 20.
					photo.setLocation(0f, testInfoCount * LIST_ITEM_HEIGHT + PHOTO_Y_TOP_OFFSET);
					photo.drawOn(page);
				}
			}
		}

		// close pdf
		pdf.close();
	}

	/**
	 * Accepts "#rrggbb" or "rrggbb", e.g. "#eff25f" gives 0xEFF25F. Non-hex text throws
	 * NumberFormatException.
	 */
	private int getIntColorFromHex(@Nonnull String hexColor) {
		return Integer.parseInt(hexColor.replaceFirst("#", ""), 16);
	}

	/**
	 * Maps a value to a marker state. Inside the spec (bounds inclusive) is POSITIVE. Inside the
	 * spec widened by the uncertainty on both sides is BORDER. Anything else is NEGATIVE. For spec
	 * [1.0, 2.0] with uncertainty 0.1: 2.05 is BORDER and 2.2 is NEGATIVE. A null spec is EMPTY.
	 */
	private int getState(Range<Double> gradeSpec, double value, double uncertainty) {
		if (gradeSpec == null) {
			return EMPTY;
		}
		if (gradeSpec.contains(value)) {
			return POSITIVE;
		}
		// The uncertainty passed in is already multiplied by the display sigma.
		Range<Double> gradeSpecUncert = Range.between(gradeSpec.getMinimum() - uncertainty, gradeSpec.getMaximum() + uncertainty);
		if (gradeSpecUncert.contains(value)) {
			return BORDER;
		}
		return NEGATIVE;
	}

	/**
	 * Draws nothing for null, Inactive or InvalidConfig. The label is the lower-cased enum name,
	 * e.g. "pass", on a box 6 points wider than the text. Other values get a white box.
	 */
	private void showPfMarker(Page page, Box box, Evaluation evaluation, float xLocation, Font font, float yOffset)
			throws Exception {
		if (evaluation != null && evaluation != Evaluation.Inactive && evaluation != Evaluation.InvalidConfig) {
			String text = evaluation.name().toLowerCase();
			TextLine pfText = new TextLine(font, text);
			float textWidth = pfText.getWidth();

			int color = 0xFFFFFF;
			switch (evaluation) {
				case Pass:
					color = getIntColorFromHex(COLOR_PASS);
					break;
				case Fail:
					color = getIntColorFromHex(COLOR_FAIL);
					break;
				case Inconclusive:
					color = getIntColorFromHex(COLOR_INCONCLUSIVE);
					break;
				default:
					break;
			}

			Box pfMarker = new Box();
			pfMarker.placeIn(box, xLocation, yOffset);
			pfMarker.setSize(textWidth + 2 * PF_MARKER_TEXT_SIDE_OFFSET, PF_MARKER_HEIGHT);
			pfMarker.setColor(color);
			pfMarker.setFillShape(true);
			pfMarker.drawOn(page);

			pfText.placeIn(pfMarker, PF_MARKER_TEXT_SIDE_OFFSET, PF_MARKER_TEXT_TOP_OFFSET);
			pfText.drawOn(page);
		}
	}

	/**
	 * Supplies content and settings for one report. Image getters receive the document so the
	 * images belong to it.
	 */
	public interface NgPdfExportData {

		/**
		 * Return company logo. It is scaled to fit 100x40 and rendered in the top left corner.
		 * Null leaves the area blank.
		 * @param pdf Current document
		 * @return Company logo image
		 */
		Image getCompanyLogo(PDF pdf);

		/**
		 * Return device series icon. It is scaled to fit 25x25 and rendered in the top right corner.
		 * Null leaves the area blank.
		 * @param pdf Current document
		 * @return Device series icon
		 */
		Image getDeviceSeriesIcon(PDF pdf);

		/**
		 * Return header title. If null "Material Report" will be used.
		 * @return Header title
		 */
		String getHeaderTitle();

		/**
		 * Return chemical elements section title. If null default text will be used.
		 * @return Chemical elements section title
		 */
		String getChemElementsTitle();

		/**
		 * Return test info section title. If null default text will be used.
		 * @return Test info section title
		 */
		String getTestInfoTitle();

		/**
		 * Return result photos. Only the first photo is rendered, scaled to the test info box width
		 * and placed below the test info items.
		 * @param pdf Current document
		 * @return Result photos
		 */
		List<Image> getResultPhotos(PDF pdf);

		/**
		 * Test info map. Its keys and values are rendered with bold and regular fonts respectively.
		 * If null no items are rendered.
		 * @return Test info map
		 */
		Map<String, String> getTestInfo();

		/**
		 * Spec ranges of the first grade match by atomic number, used for element color markers.
		 * If null no markers are rendered.
		 * @return First grade elements
		 */
		Map<Integer, Range<Double>> getFirstGradeElements();

		/**
		 * Return application mode name, resolved via {@link ApplicationType#getApplicationTypeByName(String)}.
		 * @return Application mode name
		 */
		String getApplicationModeName();

		/**
		 * Return display unit for chemical elements list.
		 * @return Display unit
		 */
		String getDisplayUnit();

		/**
		 * Return precision value for chemical elements list.
		 * @return Precision
		 */
		int getPrecision();

		/**
		 * Return preferred chemical elements list (can be null). If null - default elements list will be used
		 * (see {@link ExportUtils#getDefaultChemElements(ApplicationType)} for details).
		 * @return Preferred chemical elements list
		 * @see ExportUtils#getDefaultChemElements(ApplicationType)
		 */
		List<AtomicElement> getPreferredChemicalElements();

		/**
		 * Sort order of the chemical elements list.
		 * @return Chemical elements sort order
		 */
		int getChemicalElementsSortOrder();

		/**
		 * Minimum acceptable match score for grades to be visible. Grades with a lower score
		 * are not rendered.
		 * @return Minimum grade match number
		 */
		int getMinGradeMatchNumber();

		/**
		 * Return the number of grades (0 to 3) displayed on the report, even if more are present in
		 * {@link AnalysisResult}.
		 * @return Number of displayed grades
		 */
		int getNumberDisplayedGrades();

		/**
		 * Sigma value for uncertainty values.
		 * @return Sigma
		 */
		float getDisplaySigma();

		/**
		 * Lod (Level of Detection) sigma: an element is considered detected when its value is at least
		 * its uncertainty multiplied by this value.
		 * @return Lod sigma
		 */
		float getLodSigma();

		/**
		 * Show non-detected elements
		 * @return true if show, false otherwise
		 */
		boolean isShowNonDetectedElements();

		/**
		 * Show chemistry element below detection limit as ND
		 * @return true if show as ND, false otherwise
		 */
		boolean isShowChemLessLodAsNd();

		/**
		 * Show application mode type
		 * @return true if show, false otherwise
		 */
		boolean isShowApplicationMode();

		/**
		 * Show photo
		 * @return true if show, false otherwise (result photos are not requested then)
		 */
		boolean isShowPhoto();

		/**
		 * Show test info section
		 * @return true if show, false otherwise (test info map is not requested then)
		 */
		boolean isShowTestInfo();

		/**
		 * Show action levels
		 * @return true if show, false otherwise (action levels are not requested then)
		 */
		boolean isShowActionLevels();

		/**
		 * Return action levels list.
		 * @return Action levels list
		 */
		List<ExportActionLevel> getActionLevels();

	}

}
