/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

public class ItemHandle implements IContributorHandle {
	private static final long serialVersionUID = 1L;

	private final UUID itemId;

	public ItemHandle(UUID itemId) {
		this.itemId = itemId;
	}

	public UUID getItemId() {
		return itemId;
	}
}
