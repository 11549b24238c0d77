/* Replacement (stubs/) for the JFS exception HttpInternalServerErrorException: written from its callers in this project, not the maker's code. */
package com.ibm.team.jfs.app.http;

public class HttpInternalServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpInternalServerErrorException() {
		super();
	}
}
