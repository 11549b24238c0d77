/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

import java.sql.Timestamp;

public interface IContributorLicenseType {
	String getId();

	String getProductName();

	String getEditionName();

	String getVariantName();

	String getName();

	String getDescription();

	String getVersion();

	boolean isFunctional();

	boolean isTrial();

	boolean hasUnactivatedTrial();

	Timestamp getUnactivatedTrialExpirationTime();

	Timestamp getExpirationTime();

	String getDisabledReason();
}
