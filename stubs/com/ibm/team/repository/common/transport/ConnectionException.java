/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Nobody answers at the repository URL.
 */
public class ConnectionException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
