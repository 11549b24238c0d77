/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.transport.client;

public class NoUserCredentialsAcceptedException extends AuthenticationException {
	private static final long serialVersionUID = 1L;

	public NoUserCredentialsAcceptedException(String message) {
		super(message);
	}
}
