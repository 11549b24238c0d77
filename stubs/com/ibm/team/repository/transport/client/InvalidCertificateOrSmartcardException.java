/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.transport.client;

public class InvalidCertificateOrSmartcardException extends AuthenticationException {
	private static final long serialVersionUID = 1L;

	public InvalidCertificateOrSmartcardException(String message) {
		super(message);
	}
}
