/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A floating license lent to a user until its end date.
 */
public class LicenseLeaseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String licenseName;

	private final String userId;

	private final String userName;

	private final Timestamp endDate;

	public LicenseLeaseDTO(String licenseName, String userId, String userName, Timestamp endDate) {
		this.licenseName = licenseName;
		this.userId = userId;
		this.userName = userName;
		this.endDate = endDate;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public Timestamp getEndDate() {
		return endDate;
	}
}
