/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.login;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Logging in with the certificate of a PKCS#12 file.
 */
public class SSLCertificateLoginInfo extends KeyStoreLoginInfo {
	private final String certificateFile;

	private final String password;

	public SSLCertificateLoginInfo(String certificateFile, String password) {
		this.certificateFile = certificateFile;
		this.password = password;
	}

	@Override
	public KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream stream = new FileInputStream(certificateFile)) {
			keyStore.load(stream, password.toCharArray());
		}
		return keyStore;
	}
}
