/*
 * Builds one spectrum with lines at 250, 260 and 270 nm, and fingerprint libraries whose two
 * features are the 250 and 270 nm intensities over the 260 nm intensity. The spectrum's features
 * are therefore 2 and 0.5. The tests check the HQI ranking, the fingerprint and alloy base
 * identifiers, and how base names map to elements.
 */
package com.jalradex.common.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalradex.AtomicElement;
import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.calculation.AlloyBaseIdentifier;
import com.jalradex.common.data.BaseHelper;
import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.ngdata.Example;
import com.jalradex.ngdata.FingerprintLibrary;
import com.jalradex.ngdata.IRRatio;
import com.jalradex.ngdata.Region.RegionClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.junit.jupiter.api.Test;

class BaseIdentificationTest {

    /** Lines at 250, 260 and 270 nm with heights 1000, 500 and 250: features 2 and 0.5. */
    private static final Spectrum SPECTRUM;

    static {
        UnivariateFunction a = SyntheticSpectra.lines(0, 0, 1000, 250.0);
        UnivariateFunction b = SyntheticSpectra.lines(0, 0, 500, 260.0);
        UnivariateFunction c = SyntheticSpectra.lines(0, 0, 250, 270.0);
        // The three lines sit 10 nm apart against a 0.08 nm sigma, so each 1 nm window sees only
        // its own line.
        SPECTRUM = SyntheticSpectra.raw(x -> a.value(x) + b.value(x) + c.value(x), 240, 280, 0.01);
    }

    static IRRatio ratio(String name, double numerator) {
        IRRatio ratio = new IRRatio();
        ratio.setName(name);
        ratio.setNumerator(List.of(SyntheticSpectra.region(name, numerator, RegionClass.SIMPLE_INTENSITY_VALUE, 0)));
        // Every feature shares the 260 nm denominator, which makes the values 1000/500 = 2 and
        // 250/500 = 0.5.
        ratio.setDenominator(List.of(SyntheticSpectra.region("ref", 260, RegionClass.SIMPLE_INTENSITY_VALUE, 0)));
        return ratio;
    }

    static Example example(String className, double... features) {
        Example example = new Example();
        example.setClassName(className);
        example.setFeatures(features);
        return example;
    }

    static FingerprintLibrary library(Example... examples) {
        FingerprintLibrary library = new FingerprintLibrary();
        library.setName("alloys");
        // Feature order is fixed as a then c, so each example lists (250 ratio, 270 ratio).
        library.setFeatureRegions(new ArrayList<>(List.of(ratio("a", 250), ratio("c", 270))));
        library.setExamples(new ArrayList<>(List.of(examples)));
        return library;
    }

    @Test
    void theMatchingFingerprintNamesTheBase() {
        // Fe (2, 0.5) matches exactly and ranks first with HQI 1.0. Ni (1.9, 0.7) comes next, and
        // Cu, with the values swapped, comes last.
        FingerprintLibrary library = library(example("Cu", 0.5, 2), example("Fe", 2, 0.5), example("Ni", 1.9, 0.7));

        List<FingerprintHQI.HQIResult> hqi = new FingerprintHQI(library).getHQI(SPECTRUM);
        assertEquals("Fe", hqi.get(0).example.getClassName());
        assertEquals(1.0, hqi.get(0).hqi, 1e-3);
        assertEquals("Cu", hqi.get(2).example.getClassName());

        FingerprintBaseIdentifier fingerprint = new FingerprintBaseIdentifier(library);
        assertEquals("Fe", fingerprint.identifyBase(SPECTRUM));
        // Wrapping the fingerprint identifier in AlloyBaseIdentifier is expected to give the same
        // base here.
        assertEquals("Fe", new AlloyBaseIdentifier(fingerprint).identifyBase(SPECTRUM));
        assertEquals(AtomicElement.Iron, BaseHelper.getBaseElement("Fe"));
    }

    @Test
    void alloyBaseFollowsTheMajorityOfTheTopThree() {
        // Fe alone matches exactly, but two Cu examples fill the rest of the top three and outvote
        // it.
        FingerprintLibrary library = library(example("Fe", 2, 0.5), example("Cu", 1.8, 0.6), example("Cu", 1.7, 0.65));
        assertEquals("Cu", new AlloyBaseIdentifier(new FingerprintBaseIdentifier(library)).identifyBase(SPECTRUM));
        // An empty library gives "undefined" rather than null.
        assertEquals("undefined", new AlloyBaseIdentifier(new FingerprintBaseIdentifier(library())).identifyBase(SPECTRUM));
    }

    @Test
    void baseNamesMapToTheirElement() {
        // Names with suffixes or mixed symbols map to an element, and a name matching no base
        // gives null.
        assertEquals(AtomicElement.Copper, BaseHelper.getBaseElement("Cu-Std"));
        assertEquals(AtomicElement.Nickel, BaseHelper.getBaseElement("NiCu"));
        assertEquals(AtomicElement.Iron, BaseHelper.getBaseElement("StainlessStd"));
        assertEquals(AtomicElement.Tin, BaseHelper.getBaseElement("Solder"));
        assertNull(BaseHelper.getBaseElement("Plastic"));
    }
}
