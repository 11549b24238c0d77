/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;

public interface ILicenseAdminService2 {
	UsedLicenseInfoDTO getUsedLicenseInfo() throws TeamRepositoryException;
}
