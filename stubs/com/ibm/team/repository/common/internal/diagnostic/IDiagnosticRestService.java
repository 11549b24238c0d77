/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;

import java.io.Serializable;

public interface IDiagnosticRestService {
	public static class ParamsID implements Serializable {
		private static final long serialVersionUID = 1L;

		public String id;
	}

	/**
	 * @return the latest result of every diagnostic
	 */
	DiagnosticTestResultDTO[] getAllDiagnosticResults() throws TeamRepositoryException;

	/**
	 * Runs the diagnostic and records its result.
	 */
	DiagnosticTestResultDTO getNewDiagnosticResult(ParamsID params) throws TeamRepositoryException;
}
