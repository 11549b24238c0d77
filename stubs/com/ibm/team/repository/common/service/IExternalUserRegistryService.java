/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IExternalUserRegistryService {
	String getExternalRegistryType() throws TeamRepositoryException;

	boolean isExternalRegistryWriteable() throws TeamRepositoryException;

	boolean isExternalRegistryQueryable() throws TeamRepositoryException;

	void addExternalUser(String userId, String registryUserId, String name, String emailAddress, String[] groups) throws TeamRepositoryException;

	/**
	 * @throws com.ibm.team.repository.common.UnknownUserException for a user the registry does not hold
	 */
	void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException;

	void updateExternalUser2(String userId, String name, String emailAddress) throws TeamRepositoryException;

	String[] fetchGroupsForUser(String userId) throws TeamRepositoryException;

	boolean canSynchronizeUsers() throws TeamRepositoryException;

	/**
	 * Brings the contributors names and e-mail addresses up to date with the registry.
	 */
	void synchronizeUsers() throws TeamRepositoryException;
}
