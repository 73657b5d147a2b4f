package com.alnolix.fr.jc3api.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

/** Writes a negative int as JSON null (so Gson omits the member); reads it back, null as -1. */
public class JsonAdapterSkipNegativeInt extends TypeAdapter<Integer> {
	@Override
	public void write(JsonWriter out, Integer value) throws IOException {
		if (value == null || value < 0)
			out.nullValue();
		else
			out.value(value);
	}

	@Override
	public Integer read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return -1;
		}
		return in.nextInt();
	}
}
