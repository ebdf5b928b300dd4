/*
 * Handles any Spectrum polymorphically. Write delegates to GenericClassTypeAdapter, and read
 * mirrors the same type-and-obj layout with the Spectrum interface as the required base. Both
 * sides share one lazily built inner Gson that writes nulls and handles RawDataSpectrum through
 * its own adapter. Other classes go field by field, and Gson skips transient fields, so the
 * spectra rebuild their caches lazily.
 */
package com.jalradex.common.serialize.typeadapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.io.IOException;

public class SpectrumTypeAdapter extends TypeAdapter<Spectrum>
{
	private Gson mGson;

	private Gson getGson()
	{	
		if(mGson == null)
		{
			GsonBuilder builder = new GsonBuilder();
			builder.serializeNulls().registerTypeAdapter(RawDataSpectrum.class, new RawDataSpectrumTypeAdapter());
			mGson = builder.create();
		}
		return mGson;
	}

    
	@Override
	public void write(JsonWriter out, Spectrum value) throws IOException
	{
		GenericClassTypeAdapter.write(out, getGson(), value);
	}

	@Override
	public Spectrum read(JsonReader in) throws IOException
	{
		Spectrum retval = null;
		if(in.peek() == JsonToken.NULL)
		{
			in.nextNull();
			return retval;
		}
		in.beginObject();
			in.nextName();
			String typename = in.nextString();
			Class<? extends Spectrum> classType;
			try
			{
				classType = spectrumClass(typename);
			}
			catch(ClassNotFoundException ex)
			{
				// An unknown or non-Spectrum class name surfaces as an unchecked exception,
				// because TypeAdapter.read only declares IOException.
				throw new RuntimeException(ex);
			}

			in.nextName();
			retval = getGson().fromJson(in, classType);
		in.endObject();
		return retval;
	}

	private static Class<? extends Spectrum> spectrumClass(String name) throws ClassNotFoundException
	{
		Class<?> classType = Class.forName(name, false, SpectrumTypeAdapter.class.getClassLoader());
		if(!Spectrum.class.isAssignableFrom(classType))
		{
			throw new ClassNotFoundException(name);
		}
		return classType.asSubclass(Spectrum.class);
	}


}
