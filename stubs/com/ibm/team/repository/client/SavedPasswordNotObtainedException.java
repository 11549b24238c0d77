/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client;

public class SavedPasswordNotObtainedException extends Exception {
	private static final long serialVersionUID = 1L;
}
