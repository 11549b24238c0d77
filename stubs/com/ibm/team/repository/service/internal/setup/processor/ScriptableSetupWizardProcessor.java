/* Stand-in (stubs/) for the server-side setup wizard processor: written from its callers in this project. */
package com.ibm.team.repository.service.internal.setup.processor;

import java.util.Properties;

/**
 * A setup run from parameters instead of the setup wizard pages.
 */
public abstract class ScriptableSetupWizardProcessor {
	public static class ScriptableSetupException extends Exception {
		private static final long serialVersionUID = 1L;

		private final Properties responseProperties;

		public ScriptableSetupException(String message, Properties responseProperties) {
			super(message);
			this.responseProperties = responseProperties;
		}

		public Properties getResponseProperties() {
			return responseProperties;
		}
	}

	public static class SetupCanceledException extends ScriptableSetupException {
		private static final long serialVersionUID = 1L;

		public SetupCanceledException(String message, Properties responseProperties) {
			super(message, responseProperties);
		}
	}

	protected final IScriptableSetupCallback callback;

	protected final Properties parameters;

	/**
	 * The answers of the setup: what it did.
	 */
	protected final Properties responseProperties = new Properties();

	private boolean usingResponseProperty = true;

	protected ScriptableSetupWizardProcessor(IScriptableSetupCallback callback, Properties parameters) {
		this.callback = callback;
		this.parameters = parameters;
	}

	/**
	 * @param usingResponseProperty whether the answers of the setup go back into its parameters
	 */
	public void setUsingResponseProperty(boolean usingResponseProperty) {
		this.usingResponseProperty = usingResponseProperty;
	}

	/**
	 * @return the value of a setting that must be there
	 */
	protected final String getRequired(String name, String value) throws ScriptableSetupException {
		if (value != null && !value.trim().isEmpty()) {
			return value.trim();
		}
		final String message = "The setting " + name + " is missing"; //$NON-NLS-1$ //$NON-NLS-2$
		if (callback.isPromptingPossible() && !callback.shouldNotPrompt()) {
			throw new SetupCanceledException(message + ": asking for it is not possible in a scripted setup", responseProperties); //$NON-NLS-1$
		}
		throw new ScriptableSetupException(message, responseProperties);
	}

	protected abstract void doSetup() throws ScriptableSetupException;

	public SetupResult runSetup() throws ScriptableSetupException {
		doSetup();
		if (usingResponseProperty) {
			parameters.putAll(responseProperties);
		}
		return new SetupResult(responseProperties);
	}
}
