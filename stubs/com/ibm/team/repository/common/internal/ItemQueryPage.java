/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQueryPage;

import java.util.List;

public class ItemQueryPage implements IItemQueryPage {
	private static final long serialVersionUID = 1L;

	private final List<IItemHandle> itemHandles;

	private final UUID token;

	private final int nextStartPosition;

	private final boolean hasNext;

	public ItemQueryPage(List<IItemHandle> itemHandles, UUID token, int nextStartPosition, boolean hasNext) {
		this.itemHandles = itemHandles;
		this.token = token;
		this.nextStartPosition = nextStartPosition;
		this.hasNext = hasNext;
	}

	public List<IItemHandle> getItemHandles() {
		return itemHandles;
	}

	public boolean hasNext() {
		return hasNext;
	}

	public UUID getToken() {
		return token;
	}

	public int getNextStartPosition() {
		return nextStartPosition;
	}
}
