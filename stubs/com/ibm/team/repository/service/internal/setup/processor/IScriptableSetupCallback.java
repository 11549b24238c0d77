/* Stand-in (stubs/) for the server-side setup wizard processor: written from its callers in this project. */
package com.ibm.team.repository.service.internal.setup.processor;

/**
 * What a setup asks of the program that runs it.
 */
public interface IScriptableSetupCallback {
	public static class Credentials {
		private final String userId;

		private final String password;

		public Credentials(String userId, String password) {
			this.userId = userId;
			this.password = password;
		}

		public String getUserId() {
			return userId;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * @return whether the setup must not ask for what the parameters lack
	 */
	boolean shouldNotPrompt();

	boolean isPromptingPossible();
}
