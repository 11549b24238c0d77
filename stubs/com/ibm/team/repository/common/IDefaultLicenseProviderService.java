/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

public interface IDefaultLicenseProviderService {
	/**
	 * @return the first default license id, or null when there is none
	 */
	String getDefaultLicenseId() throws TeamRepositoryException;

	String[] getDefaultLicenseIds() throws TeamRepositoryException;
}
