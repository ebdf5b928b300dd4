/*
 * Stores a RawDataSpectrum as its bare two-dimensional array of doubles, written as a JSON array
 * of arrays, and rebuilds the spectrum by wrapping the parsed array. Each call builds its own
 * default Gson, so no registered adapters apply inside.
 */
package com.jalradex.common.serialize.typeadapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalradex.common.spectrum.RawDataSpectrum;

import java.io.IOException;

public class RawDataSpectrumTypeAdapter extends TypeAdapter<RawDataSpectrum>
{

	@Override
	public void write(JsonWriter out, RawDataSpectrum value) throws IOException
	{
		Gson gson = new GsonBuilder().create();
		gson.toJson(value.getRawData(), double[][].class, out);
	}

	@Override
	public RawDataSpectrum read(JsonReader in) throws IOException
	{
		Gson gson = new GsonBuilder().create();
		double[][] rawdata = gson.fromJson(in, double[][].class);
		return new RawDataSpectrum(rawdata);
	}
}
