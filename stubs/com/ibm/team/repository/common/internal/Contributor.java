/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public class Contributor implements IContributor {
	private static final long serialVersionUID = 1L;

	private final UUID itemId;

	private String userId;

	private String name;

	private String emailAddress;

	private boolean archived;

	/**
	 * A new contributor.
	 */
	public Contributor() {
		itemId = UUID.generate();
	}

	/**
	 * The contributor with the item id.
	 */
	public Contributor(UUID itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return a saved copy of this contributor
	 */
	public Contributor copy() {
		final Contributor copy = new Contributor(itemId);
		copy.userId = userId;
		copy.name = name;
		copy.emailAddress = emailAddress;
		copy.archived = archived;
		return copy;
	}

	public IItem getWorkingCopy() {
		return copy();
	}

	public UUID getItemId() {
		return itemId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}
}
