/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.util;

public interface IClientLibraryContext {
	/**
	 * @return an object whose calls run on the server
	 */
	Object getServiceInterface(Class<?> serviceInterface);
}
