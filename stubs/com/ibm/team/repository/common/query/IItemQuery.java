/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;

import java.io.Serializable;

/**
 * A query of items; the contributor query model is the only one, so a query asks for all contributors.
 */
public interface IItemQuery extends Serializable {
	Factory FACTORY = new Factory();

	final class Factory {
		private static final class ContributorQuery implements IItemQuery {
			private static final long serialVersionUID = 1L;
		}

		private Factory() {
		}

		/**
		 * The model is ignored here, unlike Jazz, which builds the query from it.
		 */
		public IItemQuery newInstance(BaseContributorQueryModel.ContributorQueryModel queryModel) {
			return new ContributorQuery();
		}
	}
}
