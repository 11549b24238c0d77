/* Replacement (stubs/) for the repository JSON class JSONObject: written from its callers in this project, not the maker's code. */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Parses a JSON object; nested objects become JSONObject and arrays JSONArray. */
	public static JSONObject parse(final Reader reader) throws IOException {
		return (JSONObject) toJSON(MAPPER.readValue(reader, Map.class));
	}

	/** Writes this object as JSON, indented if asked; the writer is flushed, not closed. */
	public void serialize(final Writer writer, final boolean indent) throws IOException {
		final ObjectWriter jsonWriter = indent ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer();
		jsonWriter.without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValue(writer, this);
	}

	/** Turns the maps and lists Jackson parses into JSONObject and JSONArray. */
	private static Object toJSON(final Object value) {
		if (value instanceof Map) {
			final JSONObject object = new JSONObject();
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put((String) entry.getKey(), toJSON(entry.getValue()));
			}
			return object;
		}
		if (value instanceof List) {
			final JSONArray array = new JSONArray();
			for (final Object element : (List<?>) value) {
				array.add(toJSON(element));
			}
			return array;
		}
		return value;
	}
}
