/*
 * Converts a Commons Lang Range of doubles to and from a JSON object that holds its min and max.
 */
package com.jalradex.common.serialize.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.apache.commons.lang3.Range;

public class DoubleRangeTypeAdapter extends TypeAdapter<Range<Double>>
{

	@Override
	public void write(JsonWriter out, Range<Double> value) throws IOException
	{
		out.beginObject();
		out.name("min");
		out.value(value.getMinimum());
		out.name("max");
		out.value(value.getMaximum());
		out.endObject();
	}

	@Override
	public Range<Double> read(JsonReader in) throws IOException
	{
		in.beginObject();
		// Member names are read and dropped, so the first number is always taken as min and the
		// second as max.
		in.nextName();
		double min = in.nextDouble();

		in.nextName();
		double max = in.nextDouble();
		in.endObject();
		return Range.between(min, max);
	}

}
