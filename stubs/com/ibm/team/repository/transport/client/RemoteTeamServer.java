/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.transport.client;

public final class RemoteTeamServer {
	private RemoteTeamServer() {
	}

	/**
	 * @return false: there is no Windows domain here
	 */
	public static boolean isWindowsAuthAvailable() {
		return false;
	}
}
