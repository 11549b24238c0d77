/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.transport;

/**
 * The server has no service registered under the name asked for.
 */
public class TeamServiceRegistryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TeamServiceRegistryException(String message) {
		super(message);
	}
}
