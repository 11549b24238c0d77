/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IPermissionService {
	String[] ALL_GROUPS = { "JazzAdmins", "JazzDWAdmins", "JazzGuests", "JazzUsers", "JazzProjectAdmins" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Records the action when the logged-in user is in JazzAdmins.
	 * @throws com.ibm.team.repository.common.PermissionDeniedException otherwise
	 */
	void auditJazzAdmins(String source, String message, Object[] arguments) throws TeamRepositoryException;
}
