/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class AuthenticationException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
