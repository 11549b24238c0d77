/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.Contributor;

public interface IContributor extends IItem, IContributorHandle {
	IItemType ITEM_TYPE = Contributor::new;

	String getUserId();

	void setUserId(String userId);

	String getName();

	void setName(String name);

	String getEmailAddress();

	void setEmailAddress(String emailAddress);

	boolean isArchived();

	void setArchived(boolean archived);
}
