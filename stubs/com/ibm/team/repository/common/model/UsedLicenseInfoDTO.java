/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.model;

import java.io.Serializable;
import java.util.List;

public class UsedLicenseInfoDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<LicenseLeaseDTO> activeLeases;

	public UsedLicenseInfoDTO(List<LicenseLeaseDTO> activeLeases) {
		this.activeLeases = activeLeases;
	}

	public List<LicenseLeaseDTO> getActiveLeases() {
		return activeLeases;
	}
}
