/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;

public interface IQueryService {
	Object[] EMPTY_PARAMETERS = new Object[0];

	IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	IItemQueryPage fetchPage(UUID token, int startPosition, int pageSize) throws TeamRepositoryException;
}
