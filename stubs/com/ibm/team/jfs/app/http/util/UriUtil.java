/* Replacement (stubs/) for the JFS utilities class UriUtil: written from its callers in this project, not the maker's code. */
package com.ibm.team.jfs.app.http.util;

import java.net.URI;

public class UriUtil {

	private UriUtil() {
	}

	/**
	 * True when the path of url1 is a proper prefix of the path of url2 at a
	 * segment boundary. Scheme and authority are not compared.
	 */
	public static boolean isStrictPathPrefix(final String url1, final String url2) {
		final String path1 = trimTrailingSlashes(URI.create(url1).getRawPath());
		final String path2 = trimTrailingSlashes(URI.create(url2).getRawPath());
		return path2.startsWith(path1 + "/"); //$NON-NLS-1$
	}

	private static String trimTrailingSlashes(final String path) {
		return path.replaceAll("/+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
