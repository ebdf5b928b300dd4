/*
 * Lists the elements from atomic number 1 to 92, each with its number and symbol, and offers three
 * static lookups. Lookup by number indexes values() directly. That only works because the
 * constants are declared in atomic-number order starting at 1, so each ordinal is atomicNumber
 * minus 1. Inserting or reordering constants would break that lookup without any error. Lookup by
 * symbol scans linearly, and the number-by-symbol lookup is built on it.
 */
package com.jalradex;

/**
 * The chemical elements from Hydrogen to Uranium, in atomic-number order.
 */
public enum AtomicElement {
    Hydrogen(1, "H"),
    Helium(2, "He"),
    Lithium(3, "Li"),
    Beryllium(4, "Be"),
    Boron(5, "B"),
    Carbon(6, "C"),
    Nitrogen(7, "N"),
    Oxygen(8, "O"),
    Fluorine(9, "F"),
    Neon(10, "Ne"),
    Sodium(11, "Na"),
    Magnesium(12, "Mg"),
    Aluminum(13, "Al"),
    Silicon(14, "Si"),
    Phosphorus(15, "P"),
    Sulfur(16, "S"),
    Chlorine(17, "Cl"),
    Argon(18, "Ar"),
    Potassium(19, "K"),
    Calcium(20, "Ca"),
    Scandium(21, "Sc"),
    Titanium(22, "Ti"),
    Vanadium(23, "V"),
    Chromium(24, "Cr"),
    Manganese(25, "Mn"),
    Iron(26, "Fe"),
    Cobalt(27, "Co"),
    Nickel(28, "Ni"),
    Copper(29, "Cu"),
    Zinc(30, "Zn"),
    Gallium(31, "Ga"),
    Germanium(32, "Ge"),
    Arsenic(33, "As"),
    Selenium(34, "Se"),
    Bromine(35, "Br"),
    Krypton(36, "Kr"),
    Rubidium(37, "Rb"),
    Strontium(38, "Sr"),
    Yttrium(39, "Y"),
    Zirconium(40, "Zr"),
    Niobium(41, "Nb"),
    Molybdenum(42, "Mo"),
    Technetium(43, "Tc"),
    Ruthenium(44, "Ru"),
    Rhodium(45, "Rh"),
    Palladium(46, "Pd"),
    Silver(47, "Ag"),
    Cadmium(48, "Cd"),
    Indium(49, "In"),
    Tin(50, "Sn"),
    Antimony(51, "Sb"),
    Tellurium(52, "Te"),
    Iodine(53, "I"),
    Xenon(54, "Xe"),
    Cesium(55, "Cs"),
    Barium(56, "Ba"),
    Lanthanum(57, "La"),
    Cerium(58, "Ce"),
    Praseodymium(59, "Pr"),
    Neodymium(60, "Nd"),
    Promethium(61, "Pm"),
    Samarium(62, "Sm"),
    Europium(63, "Eu"),
    Gadolinium(64, "Gd"),
    Terbium(65, "Tb"),
    Dysprosium(66, "Dy"),
    Holmium(67, "Ho"),
    Erbium(68, "Er"),
    Thulium(69, "Tm"),
    Ytterbium(70, "Yb"),
    Lutetium(71, "Lu"),
    Hafnium(72, "Hf"),
    Tantalum(73, "Ta"),
    Tungsten(74, "W"),
    Rhenium(75, "Re"),
    Osmium(76, "Os"),
    Iridium(77, "Ir"),
    Platinum(78, "Pt"),
    Gold(79, "Au"),
    Mercury(80, "Hg"),
    Thallium(81, "Tl"),
    Lead(82, "Pb"),
    Bismuth(83, "Bi"),
    Polonium(84, "Po"),
    Astatine(85, "At"),
    Radon(86, "Rn"),
    Francium(87, "Fr"),
    Radium(88, "Ra"),
    Actinium(89, "Ac"),
    Thorium(90, "Th"),
    Protactinium(91, "Pa"),
    Uranium(92, "U");

    /**
     * For every constant as declared, atomicNumber equals ordinal() + 1; getElementByAtomicNum
     * depends on this.
     */
    public final int atomicNumber;
    public final String symbol;

    AtomicElement(int atomicNumber, String symbol) {
        this.atomicNumber = atomicNumber;
        this.symbol = symbol;
    }

    /**
     * Null when no element has that number.
     */
    public static AtomicElement getElementByAtomicNum(int atomicNumber) {
        // values() returns a new copy of the constant array on each call.
        AtomicElement[] elements = values();
        // The range check keeps the index in bounds. For example, 26 reads elements[25], which is
        // Iron, while 0 or 93 give null instead of throwing.
        return atomicNumber >= 1 && atomicNumber <= elements.length ? elements[atomicNumber - 1] : null;
    }

    /**
     * Null when no element has that symbol; the match is case-sensitive.
     */
    public static AtomicElement getElementBySymbol(String symbol) {
        // Scans all 92 constants in order. A null symbol never matches, because
        // String.equals(null) is false, so null input yields null.
        for (AtomicElement element : values()) {
            if (element.symbol.equals(symbol)) {
                return element;
            }
        }
        return null;
    }

    /**
     * -1 when no element has that symbol.
     */
    public static int getAtomicNumberBySymbol(String symbol) {
        AtomicElement element = getElementBySymbol(symbol);
        // -1 works as a "not found" value because no constant has a number below 1.
        return element != null ? element.atomicNumber : -1;
    }
}
