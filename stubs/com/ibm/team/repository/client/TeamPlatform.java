/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client;

import com.ibm.team.repository.client.internal.TeamRepository;

public final class TeamPlatform {
	public static final class TeamRepositoryService {
		private TeamRepositoryService() {
		}

		public ITeamRepository getTeamRepository(String repositoryURI) {
			// Each call builds a new repository with its own login state, unlike the Jazz client
			// library, which hands back the repository it already holds for the same URI.
			return new TeamRepository(repositoryURI);
		}
	}

	private static final TeamRepositoryService SERVICE = new TeamRepositoryService();

	private TeamPlatform() {
	}

	public static TeamRepositoryService getTeamRepositoryService() {
		return SERVICE;
	}
}
