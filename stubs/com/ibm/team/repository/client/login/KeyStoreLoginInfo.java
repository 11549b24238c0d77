/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

/**
 * Logging in with a certificate from a key store.
 */
public abstract class KeyStoreLoginInfo implements ILoginInfo2 {
	/**
	 * @return the key store, or null when there is none
	 */
	public abstract KeyStore loadKeyStore() throws GeneralSecurityException, java.io.IOException;

	public List<String> getAliases() {
		try {
			final KeyStore keyStore = loadKeyStore();
			return keyStore == null ? Collections.<String> emptyList() : Collections.list(keyStore.aliases());
		} catch (GeneralSecurityException | java.io.IOException e) {
			return Collections.emptyList();
		}
	}
}
