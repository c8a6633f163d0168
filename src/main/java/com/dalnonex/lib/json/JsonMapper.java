package com.dalnonex.lib.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Maps JSON text to objects and back, through jackson-databind. Objects come back as
 * LinkedHashMap, ArrayList, String and numbers where the target type is Map, List or Object.
 */
public class JsonMapper {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public <T> T fromJson(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	public String toJson(Object value) {
		try {
			return writeAsString(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public <T> T readValue(byte[] json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	public <T> T readValue(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	public String writeAsString(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
