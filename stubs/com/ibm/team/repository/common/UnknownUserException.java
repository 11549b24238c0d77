/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

public class UnknownUserException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public UnknownUserException(String message) {
		super(message);
	}
}
