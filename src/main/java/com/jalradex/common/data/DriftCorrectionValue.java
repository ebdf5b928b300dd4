/*
 * Pairs a model, element symbol and standard name with an IR value and order, plus two flags that
 * stay changeable after construction.
 */
package com.jalradex.common.data;

public final class DriftCorrectionValue
{
    public final String modelDisplayName;
    public final String modelName;
    public final String elementSymbol;
    public final String standardName;

    /**
     * Boxed, so this value may be null.
     */
    public final Double irValue;

    public final Integer order;

    /**
     * Not final, unlike the fields above.
     */
    public boolean useAssay;
    public boolean useOffset;

    public DriftCorrectionValue(String modelDisplayName, String modelName, String elementSymbol, String standardName, Double irValue, Integer order, Boolean useAssay, Boolean useOffset)
    {
        super();
        this.modelDisplayName = modelDisplayName;
        this.modelName = modelName;
        this.elementSymbol = elementSymbol;
        this.standardName = standardName;
        this.irValue = irValue;
        this.order = order;
        // Unboxing a null Boolean here throws a NullPointerException.
        this.useAssay = useAssay;
        this.useOffset = useOffset;
    }

}
