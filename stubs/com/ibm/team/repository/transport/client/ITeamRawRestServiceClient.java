/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public interface ITeamRawRestServiceClient {
	interface IRawRestClientConnection {
		interface Response {
			int getStatusCode();

			String getStatusText();

			InputStream getResponseStream();
		}

		void addRequestHeader(String name, String value);

		Response doGet() throws TeamRepositoryException;

		Response doPost(InputStream content, long length, String contentType) throws TeamRepositoryException;
	}

	/**
	 * @param uri a path relative to the repository URL
	 */
	IRawRestClientConnection getConnection(URI uri) throws URISyntaxException;
}
