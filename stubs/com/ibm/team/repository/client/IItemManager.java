/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IItemManager {
	IItem fetchCompleteItem(IItemHandle itemHandle, int flags, Object monitor) throws TeamRepositoryException;

	List<IItem> fetchCompleteItems(List<IItemHandle> itemHandles, int flags, Object monitor) throws TeamRepositoryException;
}
