package com.jalradex.export;

import com.jalradex.AtomicElement;
import com.jalradex.Unit;
import com.jalradex.common.calculation.EmpiricalCurveCalc;
import com.jalradex.displayutils.ChemDisplayUtils;
import com.jalradex.export.actionlevel.ActionLevelDisplayData;
import com.jalradex.export.actionlevel.Evaluation;
import com.jalradex.export.actionlevel.ExportActionLevel;
import com.jalradex.export.actionlevel.ExportRange;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;

import org.mariuszgromada.math.mxparser.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for evaluating configured action levels against a result, and for ordering
 * chemistry lists.
 */
public class ExportUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtils.class);
    /**
     * Sort orders accepted by sortChemistry. Any other value leaves the list in its current order.
     */
    private static final int ORDER_ATOMIC       = 0;
    private static final int ORDER_CONCENTRATION = 1;
    private static final int ORDER_NAME  = 2;
    private static final int ORDER_CUSTOM = 3;

    /**
     * calculates action level result for the specified analysis.
     * @param result analysis result.
     * @param actionLevel configured action level to apply.
     * @param displayUnit units to display string results.
     * @param precision decimal precision for displayed string results.
     * @param showNonDetectedElements show non-detected elements or not.
     * @param showChemLessLodAsNd show "ND" instead of the value if result <= LOD.
     * @param showUnit show units for the string result.
     * @param displaySigma sigma factor to apply to uncertainty.
     * @return - action level display data with corresponding string values.
     *           Null if appMode in action level doesn't match analysis mode, or if action level
     *           has no chemistry configured.
     *           Pass/Fail result is not set if the value can not be obtained.
     */
    static ActionLevelDisplayData calculateActionLevelForResult(@Nonnull AnalysisResult result, @Nonnull ExportActionLevel actionLevel,
                                              @Nonnull String displayUnit, int precision, boolean showNonDetectedElements,
                                              boolean showChemLessLodAsNd, boolean showUnit, float displaySigma){
        ActionLevelDisplayData displayData = null;
        // Returns null when the action level's mode differs from the result's mode, or when it has
        // no chem components.
        if (actionLevel.getAppMode() == result.getMode()){
            AtomicElement[] actionLevelChemComponents = actionLevel.getChemComponents();
            if (actionLevelChemComponents != null){
                AtomicElement[] chemComponents = actionLevel.getChemComponents();
                if (chemComponents != null){
                    List<ChemInfo> detectedChemistry = new ArrayList<>();
                    // Every chemistry entry whose atomic number matches a configured component is
                    // collected. The formula is evaluated only when the number of collected
                    // entries equals the number of components, so one absent element keeps the
                    // level inactive.
                    for (AtomicElement atomicElement : chemComponents){
                        List<ChemInfo> resultChemistry = result.getChemistry();
                        if (resultChemistry != null){
                            for (ChemInfo chemInfo : resultChemistry){
                                if (chemInfo.getAtomicNumber() == atomicElement.atomicNumber){
                                    detectedChemistry.add(chemInfo);
                                }
                            }
                        }
                    }

                    // Negative infinity marks "not calculated". The check further down treats
                    // anything not greater than it as inactive.
                    double calculation = Double.NEGATIVE_INFINITY; //this value means inactive state.
                    double uncertainty = 0.0;
                    boolean isDetected = false;
                    if (detectedChemistry.size() == chemComponents.length){
                        String formula = actionLevel.getFormula();

                        for (ChemInfo detectedChem : detectedChemistry){
                            double percent = detectedChem.getPercent();
                            String percentString;

                            // Negative percents are wrapped in parentheses so the substituted text
                            // still parses. "Cr-Ni" with Ni = -0.2 becomes "Cr-(-0.2)", not
                            // "Cr--0.2".
                            if (percent < 0.0){
                                percentString = "(" + percent + ")";
                            }else{
                                percentString = String.valueOf(percent);
                            }

                            AtomicElement atomicElement = AtomicElement.getElementByAtomicNum(detectedChem.getAtomicNumber());
                            // Only whole symbols are replaced by the value, so "C" leaves "Cr"
                            // and "Co" alone.
                            formula = formula.replaceAll("(?<![A-Za-z])" + atomicElement.symbol + "(?![a-z])",
                                    Matcher.quoteReplacement(percentString));

                            // Uncertainties are combined as the root of the sum of squares, then
                            // scaled by sigma. For example, 0.3 and 0.4 give 0.5, and with sigma 2
                            // that becomes 1.0.
                            uncertainty += Math.pow(detectedChem.getUncertainty(), 2.0);
                        }
                        Expression mathExpression = new Expression(formula);
                        // mXparser returns NaN for an expression it cannot evaluate. NaN is not
                        // greater than negative infinity, so such a level shows an empty value and
                        // no pass/fail.
                        calculation = mathExpression.calculate();
                        uncertainty = Math.pow(uncertainty, 0.5) * displaySigma;
                        isDetected = true;
                    }


                    //calculate pass fail
                    Evaluation evaluation = Evaluation.Inactive;
                    String displayPercentString = "";
                    if (calculation > Double.NEGATIVE_INFINITY) {
                        displayPercentString = ChemDisplayUtils.getStringForValue(displayUnit, precision, calculation, showUnit);
                        displayPercentString = ChemDisplayUtils.getStringForPercentWithSettings(displayPercentString, isDetected, showChemLessLodAsNd);
                        evaluation = makeEvaluation(actionLevel, displayUnit, calculation);
                    }

                    // The uncertainty string is always produced, even when the level is inactive
                    // and the uncertainty is still 0.0.
                    String displayUncertaintyString = ChemDisplayUtils.getStringForValue(displayUnit, precision, uncertainty, showUnit);
                    displayUncertaintyString = ChemDisplayUtils.getStringForUncertaintyWithSettings(displayUncertaintyString,
                            isDetected, showChemLessLodAsNd, true);

                    displayData = new ActionLevelDisplayData(actionLevel.getName(),
                            actionLevel.getFormula(),
                            displayPercentString,
                            displayUncertaintyString);
                    // The pass/fail result is left unset when no value could be calculated.
                    if (evaluation != Evaluation.Inactive){
                        displayData.setPfResult(evaluation);
                    }
                }
            }
        }
        return displayData;
    }

    /**
     * Calculates Pass/Fail criteria for the specified value and export action level.
     * @param actionLevel action level to apply pass/fail.
     * @param displayUnit current display units.
     * @param value value to apply p/f.
     * @return - Pass,Fail,Inconclusive or InvalidConfig results.
     */
    public static Evaluation makeEvaluation(@Nonnull ExportActionLevel actionLevel, @Nonnull String displayUnit,
                                            double value) {
        ExportRange<Double> passCriteria = actionLevel.getPassCriteria();
        if (passCriteria == null) {
            return Evaluation.InvalidConfig;
        }

        // The value is compared in display units. An unknown unit name forces 0. PPM values below
        // 1.0 after conversion count as 0, as UnitTypeFormatter shows them as "<1 ppm".
        Unit unit = Unit.getUnitByName(displayUnit);
        if (unit == null) {
            value = 0.0;
        } else {
            value = unit.convertFromBaseUnit(value);
            if (unit == Unit.PPM && value < 1.0) {
                value = 0.0;
            }
        }

        // Below the left pass threshold the result is Fail, unless a left fail threshold exists
        // and the value lies strictly above it. With pass-left 10 and fail-left 5, a value of 7 is
        // Inconclusive and 5 is Fail.
        Double passLeft = passCriteria.getLeftThreshold();
        if (passLeft != null) {
            if (value < passLeft) {
                ExportRange<Double> failCriteria = actionLevel.getFailCriteria();
                if (failCriteria != null) {
                    Double failLeft = failCriteria.getLeftThreshold();
                    if (failLeft != null) {
                        return (value > failLeft) ? Evaluation.Inconclusive : Evaluation.Fail;
                    }
                    else {
                        return Evaluation.Fail;
                    }
                }
                else {
                    return Evaluation.Fail;
                }
            }
            return processPassRightThresholdFlow(value, passCriteria.getRightThreshold(), true, actionLevel.getFailCriteria());
        }

        return processPassRightThresholdFlow(value, passCriteria.getRightThreshold(), false, actionLevel.getFailCriteria());
    }

    /**
     * Evaluates the value against the right pass threshold and the right fail threshold.
     */
    private static Evaluation processPassRightThresholdFlow(double value, Double passRightThreshold, 
            boolean isPassLeftThresholdSpecified, ExportRange<Double> failCriteria) {
        // The right pass threshold is inclusive. With pass-right 20 and fail-right 25, a value of
        // 20 passes, 22 is Inconclusive and 26 fails. Without a right pass threshold, everything
        // that got this far passes.
        if (passRightThreshold != null) {
            if (value <= passRightThreshold){
                return Evaluation.Pass;
            }
                
            if (failCriteria != null) {
                Double failRight = failCriteria.getRightThreshold();
                if (failRight != null) {
                    return (value > failRight) ? Evaluation.Fail : Evaluation.Inconclusive;
                }
                else {
                    return Evaluation.Fail;
                }
            }
            else {
                return Evaluation.Fail;
            }
        }
        
        return Evaluation.Pass;
    }

    /**
     * Get default Elements list in recommended order.
     * @param appType select correct atomic order according to application type.
     * @return default element list for the specified application type.
     */
    public static List<AtomicElement> getDefaultChemElements(ApplicationType appType){
        // A new mutable list is built on every call, so callers may reorder or edit it. CarbonSi
        // gets only carbon and silicon.
        if (appType == ApplicationType.CarbonSi) {
            return new ArrayList<>(Arrays.asList(AtomicElement.Carbon, AtomicElement.Silicon));
        }

        return new ArrayList<>(Arrays.asList(AtomicElement.Lithium, AtomicElement.Beryllium, AtomicElement.Barium,
                AtomicElement.Carbon, AtomicElement.Magnesium, AtomicElement.Aluminum, AtomicElement.Silicon,
                AtomicElement.Titanium, AtomicElement.Vanadium, AtomicElement.Chromium, AtomicElement.Manganese,
                AtomicElement.Iron, AtomicElement.Cobalt, AtomicElement.Nickel, AtomicElement.Copper,
                AtomicElement.Zinc, AtomicElement.Selenium, AtomicElement.Zirconium, AtomicElement.Niobium,
                AtomicElement.Molybdenum, AtomicElement.Silver, AtomicElement.Cadmium, AtomicElement.Tin,
                AtomicElement.Hafnium, AtomicElement.Tantalum, AtomicElement.Tungsten, AtomicElement.Rhenium,
                AtomicElement.Lead, AtomicElement.Bismuth, AtomicElement.Palladium, AtomicElement.Antimony,
                AtomicElement.Gold, AtomicElement.Phosphorus, AtomicElement.Sulfur, AtomicElement.Yttrium,
                AtomicElement.Ruthenium));
    }

    /**
     * An element counts as detected when its percent is at least its uncertainty times the LOD
     * sigma, and its type does not have both LESS_LOD bits (0 and 2) set. With uncertainty 0.02
     * and LOD sigma 3, the threshold is 0.06, so 0.05 is not detected.
     */
    static boolean isDetected(@Nonnull ChemInfo chemInfo, float lodSigma) {
        return chemInfo.getPercent() >= chemInfo.getUncertainty() * lodSigma
                && (chemInfo.getType() & EmpiricalCurveCalc.EmpiricalCurveResult.LESS_LOD) != EmpiricalCurveCalc.EmpiricalCurveResult.LESS_LOD;
    }

    static void sortChemistry(List<ChemInfo> chemInfos, int sortOrder, List<AtomicElement> preferredElementList) {
        switch (sortOrder){
            case ORDER_ATOMIC:
                Collections.sort(chemInfos, (chemInfo1, chemInfo2) ->
                        chemInfo1.getAtomicNumber() - chemInfo2.getAtomicNumber());
                break;
            case ORDER_CONCENTRATION:
                Collections.sort(chemInfos, (chemInfo1, chemInfo2) ->
                        Double.compare(chemInfo2.getPercent(), chemInfo1.getPercent()));
                break;
            case ORDER_NAME:
                // Symbols are compared with String.compareTo, which is case-sensitive.
                Collections.sort(chemInfos, (chemInfo1, chemInfo2) ->
                AtomicElement.getElementByAtomicNum((chemInfo1.getAtomicNumber())).symbol
                        .compareTo(AtomicElement.getElementByAtomicNum((chemInfo2.getAtomicNumber())).symbol));
                break;
            case ORDER_CUSTOM:
                // A null preferred list leaves the order unchanged.
                if (preferredElementList != null){
                    Collections.sort(chemInfos, new CustomAtomicOrderComparator(preferredElementList));
                }
                break;
        }

    }

    /**
     * Orders entries by their index in the preferred list. Entries not in the list get -1 and sort
     * ahead of all listed ones. With [Fe, Ni], the order becomes Cr, Fe, Ni.
     */
    private static class CustomAtomicOrderComparator implements Comparator<ChemInfo>{
        private final List<AtomicElement> mCustomAtomicOrder;

        /**
         * @param customAtomicOrder desired atomic order.
         */
        private CustomAtomicOrderComparator(List<AtomicElement> customAtomicOrder) {
            this.mCustomAtomicOrder = customAtomicOrder;
        }

        /**
         * Compares chem info elements according to desired atomic order.
         * @param o1 the first object to be compared.
         * @param o2 the second object to be compared.
         * @return difference of the positions in the desired order (-1 for elements not in the order).
         */
        @Override
        public int compare(ChemInfo o1, ChemInfo o2) {
            int aVal = -1, bVal = -1;

            for (int i = 0; i < mCustomAtomicOrder.size(); i++){
                String atomicElementSymbol = mCustomAtomicOrder.get(i).symbol;
                if (AtomicElement.getElementByAtomicNum(o1.getAtomicNumber()).symbol.equals(atomicElementSymbol)){
                    aVal = i;
                }
                if (AtomicElement.getElementByAtomicNum(o2.getAtomicNumber()).symbol.equals(atomicElementSymbol)){
                    bVal = i;
                }
                // Stops scanning once both positions are known.
                if(aVal > -1 && bVal > -1){break;}
            }
            return aVal - bVal;
        }
    }
}
