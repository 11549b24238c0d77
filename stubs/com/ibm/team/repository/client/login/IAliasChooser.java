/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.login;

import java.util.List;

public interface IAliasChooser {
	String chooseAlias(List<String> aliases);
}
