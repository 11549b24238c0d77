/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.model.query;

public final class BaseContributorQueryModel {
	private BaseContributorQueryModel() {
	}

	/**
	 * The model of a query over all contributors.
	 */
	public static final class ContributorQueryModel {
		public static final ContributorQueryModel ROOT = new ContributorQueryModel();

		private ContributorQueryModel() {
		}
	}
}
