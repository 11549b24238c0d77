/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.io.Serializable;
import java.util.List;

public interface IItemQueryPage extends Serializable {
	List<IItemHandle> getItemHandles();

	boolean hasNext();

	UUID getToken();

	int getNextStartPosition();
}
