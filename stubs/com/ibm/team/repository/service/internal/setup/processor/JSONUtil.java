/* Replacement (stubs/) for the repository setup class JSONUtil: written from its callers in this project, not the maker's code. */
package com.ibm.team.repository.service.internal.setup.processor;

import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.core.JsonProcessingException;

public class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * Parses the UTF-8 stream and follows the keys of the path through nested
	 * objects.
	 * @throws IllegalArgumentException if the stream is not a JSON object or the path breaks
	 */
	public static Object getJSONValue(final InputStream in, final String[] path) throws IOException {
		Object value;
		try {
			value = toJSONObject(in);
		} catch (final JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
		for (final String key : path) {
			if (!(value instanceof JSONObject) || !((JSONObject) value).containsKey(key)) {
				throw new IllegalArgumentException("No JSON object with key: " + key); //$NON-NLS-1$
			}
			value = ((JSONObject) value).get(key);
		}
		return value;
	}

	public static JSONObject toJSONObject(final InputStream in) throws IOException {
		return JSONObject.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
