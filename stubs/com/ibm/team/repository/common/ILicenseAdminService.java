/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

public interface ILicenseAdminService {
	IContributorLicenseType[] getLicenseTypes() throws TeamRepositoryException;

	String[] getAssignedLicenses(IContributorHandle contributor) throws TeamRepositoryException;

	/**
	 * @throws IllegalArgumentException for an unknown license id
	 */
	void assignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException;

	void unassignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException;
}
