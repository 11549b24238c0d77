/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.transport;

public final class HttpUtil {
	private HttpUtil() {
	}

	public static String contentTypeHeader(String mimeType, String charset) {
		return mimeType + "; charset=" + charset; //$NON-NLS-1$
	}
}
