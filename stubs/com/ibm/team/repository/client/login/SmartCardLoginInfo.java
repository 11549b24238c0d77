/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.login;

import java.security.KeyStore;

/**
 * Logging in with a smart card; no smart card reader exists here, so there are no aliases.
 */
public class SmartCardLoginInfo extends KeyStoreLoginInfo {
	public SmartCardLoginInfo() {
	}

	/**
	 * @param aliasChooser chooses among the aliases of the card: never asked, as there are none
	 */
	public SmartCardLoginInfo(IAliasChooser aliasChooser) {
	}

	@Override
	public KeyStore loadKeyStore() {
		// With no key store, a login with this info always ends in
		// InvalidCertificateOrSmartcardException, where the Jazz client library reads the card.
		return null;
	}
}
