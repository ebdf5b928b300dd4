/*
 * Writes any object as a JSON object {"type": class name, "obj": body} and reads that shape back.
 * The body comes from the given Gson, using the object's runtime class. Reading resolves the name
 * through this class's loader and rejects any class that is not baseType or a subtype of it. JSON
 * null maps to a Java null in both directions.
 */
package com.jalradex.common.serialize.typeadapters;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class GenericClassTypeAdapter
{
	public static void write(JsonWriter out, Gson gson,Object value) throws IOException
	{
		if(value == null)
		{
			out.nullValue();
		}
		else
		{
			Class<?> classType = value.getClass();
			out.beginObject();
				out.name("type");
				String typename = classType.getName();
				out.value(typename);
	
				out.name("obj");
				gson.toJson(value,classType,out);
			out.endObject();
		}
	}
	
	/**
	 * Only a class of baseType is loaded, and it is not initialized before that check.
	 */
	public static <T> T read(JsonReader in, Gson gson, Class<T> baseType) throws IOException, ClassNotFoundException
	{
		T retval = null;
		JsonToken token = in.peek();
		if(token == JsonToken.NULL)
		{
			in.nextNull();
		}
		else
		{
			in.beginObject();
				in.nextName();
				String value = in.nextString();
				// Passing false leaves static initializers unrun while the name is checked.
				Class<?> classType = Class.forName(value, false, GenericClassTypeAdapter.class.getClassLoader());
				if(!baseType.isAssignableFrom(classType))
				{
					throw new ClassNotFoundException(value);
				}
	
				in.nextName();
				retval = baseType.cast(gson.fromJson(in, classType));
			in.endObject();
		}
		return retval;
	}
	
	
	
	/**
	 * Holds only static methods, so no instance is made.
	 */
	private GenericClassTypeAdapter()
	{
		
	}
}
