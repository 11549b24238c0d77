/* Stand-in (stubs/) for the server-side setup wizard processor: written from its callers in this project. */
package com.ibm.team.repository.service.internal.setup.processor;

import java.util.Properties;

public class SetupResult {
	private final Properties responseProperties;

	private final boolean errors;

	public SetupResult(Properties responseProperties) {
		this(responseProperties, false);
	}

	public SetupResult(Properties responseProperties, boolean errors) {
		this.responseProperties = responseProperties;
		this.errors = errors;
	}

	public boolean hasErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return "SetupResult[errors=" + errors + ", responseProperties=" + responseProperties + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
