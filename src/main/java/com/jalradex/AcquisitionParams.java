/*
 * Plain mutable holder of acquisition settings read and written through public fields; every
 * numeric field starts at -1 and the beam name starts empty.
 */
package com.jalradex;

public class AcquisitionParams {

    public String beamName = "";
    public int filterPos = -1;
    public float keV = -1.0f;
    public float uA = -1.0f;

    public long maxTimeMillisec = -1;
    public float lowCountRate = -1.0f;
    public float maxCountRate = -1.0f;
    public float setCountRate = -1.0f;
}
