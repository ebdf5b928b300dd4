/*
 * Resolves a base name to the atomic element it is built on, trying element symbols first and then
 * a fixed table of base-name prefixes.
 */
package com.jalradex.common.data;

import com.jalradex.AtomicElement;

import java.util.HashMap;
import java.util.Map;

public class BaseHelper {
    /**
     * Maps base-name prefixes to their base element; it is filled once in the static initializer
     * and only read afterwards.
     */
    private static final HashMap<String,AtomicElement> sBaseElements = new HashMap<String, AtomicElement>();
    static{
        {
            sBaseElements.put("Stainless", AtomicElement.Iron);
            sBaseElements.put("SS",AtomicElement.Iron);
            sBaseElements.put("StainlessStd",AtomicElement.Iron);
            sBaseElements.put("StainlessHightTemp", AtomicElement.Iron);
            sBaseElements.put("LowAlloy", AtomicElement.Iron);
            sBaseElements.put("ToolSteel", AtomicElement.Iron);

            sBaseElements.put("NiCo",AtomicElement.Nickel);
            sBaseElements.put("NiCu",AtomicElement.Nickel);
            sBaseElements.put("NiMo",AtomicElement.Nickel);
            sBaseElements.put("NiStd",AtomicElement.Nickel);

            sBaseElements.put("CuStd",AtomicElement.Copper);
            sBaseElements.put("CuNi",AtomicElement.Copper);

            sBaseElements.put("Babbit",AtomicElement.Tin);
            sBaseElements.put("Solder", AtomicElement.Tin);
        }
    }

	/**
	 * Returns null when neither pass matches, and throws on a null base. A symbol match always
	 * wins over the prefix table.
	 */
	public static AtomicElement getBaseElement(String base) {
        for(AtomicElement e : AtomicElement.values()){
            // Matches a name equal to a symbol, or a symbol followed by a hyphen, such as
            // <symbol>-Std; a name like NiCo passes this check only if it equals some symbol
            // exactly.
            if(base.equals(e.symbol) || base.startsWith(e.symbol + "-")){
                return e;
            }
        }

        // HashMap iteration order is unspecified, so keys that prefix one another, such as
        // Stainless and StainlessStd, must map to the same element; here all of them map to Iron.
        for(Map.Entry<String,AtomicElement> entry : sBaseElements.entrySet()){
            if(base.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }

		return null;
	}
}
