/*
 * Parses a name made of an element symbol, an underscore or space, and an identifier into its
 * element and identifier, keeping the whole string as the name. Equality, ordering and toString
 * use only the name, while hashCode uses element and identifier.
 */
package com.jalradex.common.data;

import com.jalradex.AtomicElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmissionLine implements Comparable<EmissionLine>{

    /**
     * Group 1 is a capital letter followed by up to two lowercase letters, group 2 is the
     * separator and group 3 is the rest. Because find() is used, a match may start after leading
     * text.
     */
    private static final Pattern REGEX = Pattern.compile("([A-Z][a-z]?[a-z]?)(_|\\s)(.*)");

    public final String name;

    /**
     * These are transient, so serializers that honour the modifier write only name.
     */
    public final transient String id;
    public final transient AtomicElement element;


    /**
     * Example: "Fe_II 259.9" gives symbol Fe and id "II 259.9", while the name keeps the full
     * string. Input with no match throws.
     */
    public static EmissionLine parse(String string) throws Exception{
        EmissionLine retval = null;
        Matcher m = REGEX.matcher(string);
        if(!m.find()){
            throw new Exception("Cannot parse. Must be in the form <symbol>_<name> or <symbol> <nam>");
        }

        final AtomicElement element = AtomicElement.getElementBySymbol(m.group(1));
        final String id = m.group(3);
        retval = new EmissionLine(element, id, string);

        return retval;
    }

    private EmissionLine(AtomicElement e, String id, String name){
        this.element = e;
        this.id = id;
        this.name = name;
    }

    @Override
    public int hashCode() {
        // Equal names parse to the same element and id, so equal lines always share a hash code.
        return element.hashCode() ^ id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean retval = false;
        if(obj instanceof EmissionLine){
            retval = name.equals(((EmissionLine) obj).name);
        } else if(obj instanceof String){
            retval = name.equals(obj);
        }
        return retval;
    }

    @Override
    public int compareTo(EmissionLine emissionLine) {
        return name.compareTo(emissionLine.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
