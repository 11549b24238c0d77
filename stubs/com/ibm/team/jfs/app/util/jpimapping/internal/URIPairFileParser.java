/* Replacement (stubs/) for the JFS mapping file parser URIPairFileParser: written from its callers in this project, not the maker's code. */
package com.ibm.team.jfs.app.util.jpimapping.internal;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class URIPairFileParser {

	private static final String SOURCE = "source="; //$NON-NLS-1$
	private static final String TARGET = "target="; //$NON-NLS-1$
	private static final String COMMENT = "#"; //$NON-NLS-1$
	private static final char BOM = '\uFEFF';

	private static final URIPairFileParser INSTANCE = new URIPairFileParser();

	private URIPairFileParser() {
	}

	public static URIPairFileParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads a UTF-8 mapping file of "source=" lines each followed by a
	 * "target=" line; blank lines and lines starting with '#' are skipped.
	 * @throws IllegalArgumentException naming the line of a syntax error
	 */
	public List<URIPair> getURIPairs(final String filename) throws IOException {
		final List<URIPair> pairs = new ArrayList<URIPair>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))) {
			String source = null;
			int sourceLine = 0;
			int lineNumber = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (lineNumber == 1 && !line.isEmpty() && line.charAt(0) == BOM) {
					line = line.substring(1);
				}
				line = line.trim();
				if (line.isEmpty() || line.startsWith(COMMENT)) {
					continue;
				}
				if (line.startsWith(SOURCE)) {
					if (source != null) {
						throw syntaxError(sourceLine, "source without a target"); //$NON-NLS-1$
					}
					source = checkURI(line.substring(SOURCE.length()), lineNumber);
					sourceLine = lineNumber;
				} else if (line.startsWith(TARGET)) {
					if (source == null) {
						throw syntaxError(lineNumber, "target without a source"); //$NON-NLS-1$
					}
					pairs.add(new URIPair(source, checkURI(line.substring(TARGET.length()), lineNumber)));
					source = null;
				} else {
					throw syntaxError(lineNumber, "expected source= or target=: " + line); //$NON-NLS-1$
				}
			}
			if (source != null) {
				throw syntaxError(sourceLine, "source without a target"); //$NON-NLS-1$
			}
		}
		return pairs;
	}

	private static String checkURI(final String value, final int lineNumber) {
		try {
			if (new URI(value).isAbsolute()) {
				return value;
			}
		} catch (final URISyntaxException e) {
			// reported below
		}
		throw syntaxError(lineNumber, "not an absolute URI: " + value); //$NON-NLS-1$
	}

	private static IllegalArgumentException syntaxError(final int lineNumber, final String problem) {
		return new IllegalArgumentException("Line " + lineNumber + ": " + problem); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
