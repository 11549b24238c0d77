/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

public interface ITeamRepository {
	interface ILoginHandler {
		interface ILoginInfo {
			String getUserId();

			String getPassword();
		}

		ILoginInfo challenge(ITeamRepository repository);
	}

	void registerLoginHandler(ILoginHandler handler);

	void registerLoginHandler(ILoginHandler2 handler);

	/**
	 * Logs in with what the registered login handler answers.
	 */
	void login(Object monitor) throws TeamRepositoryException;

	boolean loggedIn();

	void logout();

	IItemManager itemManager();

	ITeamRawRestServiceClient getRawRestServiceClient();

	void setConnectionTimeout(int timeoutInSeconds);
}
