/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The server answered a request with an HTTP error status.
 */
public class TeamServiceException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public TeamServiceException(int statusCode, String message) {
		super(statusCode + " " + message); //$NON-NLS-1$
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
