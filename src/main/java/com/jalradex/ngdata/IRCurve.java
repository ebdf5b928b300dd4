/*
 * Maps one calibration curve for an element within a calibration model. It holds the polynomial
 * coefficients, fit statistics, the IR range and the regions that form its numerator and
 * denominator. Regions are persisted as a single eager collection, each flagged as numerator or
 * not. The getters split that collection into cached sides. The excluded standards are persisted
 * only as an int array of ids. setModel must run before saving: it merges the cached region sides
 * back into the persisted collection and turns the excluded Standard objects into ids using the
 * model's standards. getStandardsToExclude does the reverse after loading.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.AtomicElement;
import com.jalradex.Unit;
import com.jalradex.displayutils.UnitTypeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

@DatabaseTable(tableName = IRCurve.TABLE_NAME)
public class IRCurve {

    static final String TABLE_NAME = "IRCurve";
    static final String MODELID_COLUMN_NAME = "model_id";
    static final String ID_COLUMN = "id";

    /**
     * transient keeps the model out of Java and Gson serialization, while the ORM still stores it
     * as a foreign key.
     */
    @DatabaseField(foreign = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES CalibrationModel(id) ON DELETE CASCADE")
    private transient CalibrationModel model;

    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * The unique combination is model, atomic element and name, so one model can hold several
     * named curves per element.
     */
    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private int atomicElement;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    @DatabaseField
    private int degree;

    @DatabaseField
    private boolean forceZero;

    @DatabaseField
    private double r2;

    @DatabaseField
    private boolean autoIRRange;

    @DatabaseField
    private double calRangeFactor;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Range<Double> irRange;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[] coefficients;

    @ForeignCollectionField(eager = true)
    private Collection<Region> regions;

    /**
     * Ids of excluded standards, resolved against the model's standards by getStandardsToExclude.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private transient int[] standardsToExclude;

    /**
     * Working copies: the region sides split out of regions, and the excluded standards as
     * objects. Both are written back by setModel.
     */
    private Collection<Region> mNumerator;
    private Collection<Region> mDenominator;
    private Collection<Standard> mExcludedStandards;


    public int getId(){
        return id;
    }

    /**
     * Only rebuilds regions if at least one side was cached or set; otherwise the loaded
     * collection is kept. A side that was never cached is refilled from the existing regions by
     * its flag.
     */
    void setModel(CalibrationModel model){
        this.model = model;

        Collection<Region> both = (mNumerator == null && mDenominator == null) ? null : new ArrayList<Region>();
        if(both != null){
            if(mNumerator != null) both.addAll(mNumerator);
            else if(regions != null) both.addAll(getRegion(true));

            if(mDenominator != null) both.addAll(mDenominator);
            else if(regions != null) both.addAll(getRegion(false));

            regions = both;
        }


        // Each excluded standard is compared with every model standard using equals, and the id of
        // each match is stored in order. Entries with no match leave trailing slots at 0.
        if(mExcludedStandards != null){
            int[] standardIds  = new int[mExcludedStandards.size()];
            int idIdx = 0;
            for (Standard excludedStd : mExcludedStandards){
                for (Standard modelStd : model.getStandards()){
                    if(modelStd.equals(excludedStd)){
                        standardIds[idIdx++] = modelStd.getId();
                    }
                }
            }
            standardsToExclude = standardIds;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Marking the regions here lets getRegion later split the merged collection back into the
     * right side.
     */
    private void setRegionFlag(Collection<Region> regions, boolean val){
        if(regions != null){
            for (Region r : regions){
                r.setNumerator(val);
            }
        }
    }

    /**
     * Only the cached objects change. The persisted ids are rebuilt on the next setModel call.
     */
    public void setStandardsToExclude(Collection<Standard> standardsToExclude){
        this.mExcludedStandards = standardsToExclude;
    }

    /**
     * The regions are flagged as numerator and cached. They reach the persisted collection only
     * through setModel.
     */
    public void setNumerator(Collection<Region> regions){
        setRegionFlag(regions, true);
        mNumerator = regions;
    }

    public void setDenominator(Collection<Region> regions){
        setRegionFlag(regions, false);
        mDenominator = regions;
    }

    public void setCoefficients(double[] coefficients){
        this.coefficients = coefficients;
    }

    public void setIrRange(Range<Double> irRange){
        this.irRange = irRange;
    }

    public void setCalRangeFactor(double calRangeFactor){
        this.calRangeFactor = calRangeFactor;
    }

    public void setR2(double r2){
        this.r2 = r2;
    }

    public void setAutoIRRange(boolean autoIRRange){
        this.autoIRRange = autoIRRange;
    }

    public void setForceZero(boolean forceZero){
        this.forceZero = forceZero;
    }

    public void setDegree(int degree){
        this.degree = degree;
    }

    public void setAtomicElement(int atomicElement){
        this.atomicElement = atomicElement;
    }

    public int getAtomicElement(){
        return this.atomicElement;
    }

    public int getDegree(){
        return this.degree;
    }

    public boolean getForceZero(){
        return forceZero;
    }

    public double getR2(){
        return this.r2;
    }

    public boolean getAutoIRRange(){
        return this.autoIRRange;
    }

    public double getCalRangeFactor(){
        return this.calRangeFactor;
    }

    public Range<Double> getIrRange(){
        return this.irRange;
    }

    public double[] getCoefficients(){
        return this.coefficients;
    }

    public String getName(){
        return name;
    }

    /**
     * Returns null when nothing is loaded; otherwise it returns a new list of the regions whose
     * flag equals isNum.
     */
    private Collection<Region> getRegion(boolean isNum) {
        if(regions == null){
            return null;
        }

        Collection<Region> matching = new ArrayList<Region>();
        for(Region r : regions){
            if(r.getNumerator() == isNum) matching.add(r);
        }
        return matching;
    }

    /**
     * Built once from regions and reused, so later changes to regions are not seen until
     * setNumerator replaces the cache.
     */
    public Collection<Region> getNumerator(){
        if(mNumerator == null){
            mNumerator = getRegion(true);
        }
        return mNumerator;
    }

    public Collection<Region> getDenominator(){
        if(mDenominator == null){
            mDenominator = getRegion(false);
        }
        return mDenominator;
    }

    /**
     * Resolves the stored ids only when there is no cache, ids exist and the model supplies
     * standards. Ids with no matching standard are dropped. Without a model it returns null and
     * retries on the next call.
     */
    public Collection<Standard> getStandardsToExclude(){

        if(mExcludedStandards == null && standardsToExclude != null){

            Collection<Standard> standards = null;
            if(model != null) standards = model.getStandards();

            if(standards != null){
                Collection<Standard> foundStandards = new ArrayList<Standard>(standardsToExclude.length);

                for(Standard s : standards){
                    int stdId = s.getId();
                    if(ArrayUtils.contains(standardsToExclude, stdId)){
                        foundStandards.add(s);
                    }
                }

                mExcludedStandards = foundStandards;
            }

        }


        return mExcludedStandards;
    }

    /**
     * Shows the element symbol, plus the percent range if a curve and an IR range exist.
     * Coefficients run from the constant term upward, so {0.5, 2.0} over [1, 3] gives 2.5 and 6.5.
     */
    @Override
    public String toString() {
        AtomicElement element = AtomicElement.getElementByAtomicNum(atomicElement);
        if(coefficients != null && irRange != null) {
            PolynomialFunction curve = new PolynomialFunction(coefficients);
            double minValue = curve.value(irRange.getMinimum());
            double maxValue = curve.value(irRange.getMaximum());
            String rangeString = String.format("[%s-%s]",
                    UnitTypeFormatter.formatValue(minValue, Unit.Percent),
                    UnitTypeFormatter.formatValue(maxValue, Unit.Percent));
            return String.format("%s %s", element.symbol, rangeString);
        }else {
            return element.symbol;
        }
    }

}
