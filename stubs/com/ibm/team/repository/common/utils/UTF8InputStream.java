/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class UTF8InputStream {
	private UTF8InputStream() {
	}

	/**
	 * A reader of the UTF-8 stream that skips its byte order mark.
	 */
	public static BufferedReader getUTF8BufferedReader(InputStream stream) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		reader.mark(1);
		if (reader.read() != 0xFEFF) {
			reader.reset();
		}
		return reader;
	}
}
