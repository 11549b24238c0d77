/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.util;

/**
 * Binds message arguments; hands the work on to org.eclipse.osgi.util.NLS.
 */
public final class NLS {
	private NLS() {
	}

	public static String bind(String message, Object binding, Object... bindings) {
		final Object[] all = new Object[bindings.length + 1];
		all[0] = binding;
		System.arraycopy(bindings, 0, all, 1, bindings.length);
		return org.eclipse.osgi.util.NLS.bind(message, all);
	}
}
