/* Replacement (stubs/) for the JFS utilities class URLPrefixProviderUtil: written from its callers in this project, not the maker's code. */
package com.ibm.team.jfs.app.util.renameurlprovider;

import java.net.URI;
import java.net.URISyntaxException;

public class URLPrefixProviderUtil {

	private URLPrefixProviderUtil() {
	}

	/**
	 * Returns the URL written the other way about its default port (http 80,
	 * https 443): the port is added when absent and removed when present. Any
	 * other URL is returned unchanged.
	 */
	public static String generateAlternatePortURL(final String url) throws URISyntaxException {
		final URI uri = new URI(url);
		final String scheme = uri.getScheme();
		final int defaultPort = "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1; //$NON-NLS-1$ //$NON-NLS-2$
		if (defaultPort == -1 || uri.getHost() == null) {
			return url;
		}
		final String authority = uri.getRawAuthority();
		final String alternateAuthority;
		if (uri.getPort() == -1) {
			alternateAuthority = authority + ':' + defaultPort;
		} else if (uri.getPort() == defaultPort) {
			alternateAuthority = authority.substring(0, authority.lastIndexOf(':'));
		} else {
			return url;
		}
		// the authority follows "scheme://"
		final int start = scheme.length() + 3;
		return url.substring(0, start) + alternateAuthority + url.substring(start + authority.length());
	}
}
