/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILicenseAdminRestService {
	String[] getDBPersistedLicenseIDs() throws TeamRepositoryException;
}
