/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IContributorLicenseType;

import java.io.Serializable;
import java.sql.Timestamp;

public class ContributorLicenseType implements IContributorLicenseType, Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;

	private final String productName;

	private final String editionName;

	private final String variantName;

	private final String name;

	private final String description;

	private final String version;

	private final boolean functional;

	private final boolean floating;

	private final Timestamp unactivatedTrialExpirationTime;

	private final Timestamp expirationTime;

	private final String disabledReason;

	public ContributorLicenseType(String id, String productName, String editionName, String variantName, String name, String description, String version,
			boolean functional, boolean floating, Timestamp unactivatedTrialExpirationTime, Timestamp expirationTime, String disabledReason) {
		this.id = id;
		this.productName = productName;
		this.editionName = editionName;
		this.variantName = variantName;
		this.name = name;
		this.description = description;
		this.version = version;
		this.functional = functional;
		this.floating = floating;
		this.unactivatedTrialExpirationTime = unactivatedTrialExpirationTime;
		this.expirationTime = expirationTime;
		this.disabledReason = disabledReason;
	}

	public String getId() {
		return id;
	}

	public String getProductName() {
		return productName;
	}

	public String getEditionName() {
		return editionName;
	}

	public String getVariantName() {
		return variantName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public boolean isFunctional() {
		return functional;
	}

	/**
	 * @return whether the license is lent to its users while they are logged in
	 */
	public boolean isFloating() {
		return floating;
	}

	/**
	 * A trial license expires: either at the end of its trial not yet activated, or at its expiration time.
	 */
	public boolean isTrial() {
		return unactivatedTrialExpirationTime != null || expirationTime != null;
	}

	public boolean hasUnactivatedTrial() {
		return unactivatedTrialExpirationTime != null;
	}

	public Timestamp getUnactivatedTrialExpirationTime() {
		return unactivatedTrialExpirationTime;
	}

	public Timestamp getExpirationTime() {
		return expirationTime;
	}

	public String getDisabledReason() {
		return disabledReason;
	}
}
