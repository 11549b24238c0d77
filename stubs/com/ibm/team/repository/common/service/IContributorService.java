/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {
	/**
	 * Saves a new contributor, or a working copy of a saved one.
	 * @throws com.ibm.team.repository.common.StaleDataException for a new contributor whose user id exists
	 */
	IContributor saveContributor(IContributor contributor) throws TeamRepositoryException;

	/**
	 * @return the contributor with the user id, or null
	 */
	IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;
}
