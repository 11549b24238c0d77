/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client;

public interface ILoginHandler2 {
	ILoginInfo2 challenge(ITeamRepository repository);
}
