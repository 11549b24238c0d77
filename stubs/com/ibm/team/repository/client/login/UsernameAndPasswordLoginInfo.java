/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;

public class UsernameAndPasswordLoginInfo implements ILoginInfo2 {
	private final String username;

	private final String password;

	public UsernameAndPasswordLoginInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() throws SavedPasswordNotObtainedException {
		return password;
	}
}
