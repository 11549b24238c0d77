/*
 * Asks the server to run an index database optimization by posting an empty request to the
 * indexing REST endpoint, with the optimization type taken from the "type" parameter. execute
 * checks admin rights, logs a start message, posts the request, and turns the HTTP status into the
 * exit code. A TeamRepositoryException becomes exit code 2, and logout happens in a finally block
 * on every path.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class JFSIndexesDbRdfOptimizeReorgCommand extends RemoteRepositoryCommand {

	public static final int RC_ERROR_BACKING_UP_INDEXES = 2;

	public static final int RC_WARNING_BACKING_UP_INDEXES = 3;

	public static final int RC_FAILED_PER_USER_REQUEST = 4;
	
	private static final String COMMAND_NAME = "optimize";
	
	private static final String TYPE_ARGUMENT= "type";

	protected int execute() throws Exception {
		try {
			boolean isAdmin= assertJazzAdmins("JFS index DB optimize reorg.");
			
			if (isAdmin == false) {
				return 1;
			}
			
			long startTime= System.currentTimeMillis();
			
			logStartingsMessage();

			final String type = getParameter(TYPE_ARGUMENT);
			
			// The value is appended without URL encoding; a type of X produces
			// "/indexing?action=optimize&type=X".
			String optimizationType= new StringBuilder("&") //$NON-NLS-1$
					.append(TYPE_ARGUMENT)
					.append("=") //$NON-NLS-1$
					.append(type)
					.toString();

			final int rc = post(new StringBuilder("/indexing?action=") //$NON-NLS-1$
			.append(COMMAND_NAME)
			.append(optimizationType)
			.toString());

			// Any status other than 200, including other 2xx codes, is logged and returned as the
			// exit code itself; for example, 500 exits with 500.
			if(rc != 200){
				logFailureMessage(rc);
				return rc;
			}

			logSuccessMessage(startTime);


		} catch (TeamRepositoryException e) {
			logErrorMessage(e);
			
			// Only TeamRepositoryException is mapped here; a URISyntaxException from post
			// propagates out of execute.
			return RC_ERROR_BACKING_UP_INDEXES;
		} finally {
			// Because the admin check is inside the try, a non-admin caller is also logged out.
			doLogout();
		}
		
		return 0;
	}

	private void logErrorMessage(Throwable e) {
		String message= Messages.getString("JFSIndexesDbRdfOptimizeReorgCommand.IndexesOptimizationError");
		
		logError(message, e);
		
		logExtraInfo(message, e);
	}
	
	private void logSuccessMessage(long startTime) {
		String message= Messages.getString("JFSIndexesDbRdfOptimizeReorgCommand.optimizationCompleted");
		
		// Elapsed time is truncated to whole seconds, so 2500 ms is reported as 2.
		logInfo(NLS.bind(message, (System.currentTimeMillis() - startTime) / 1000));
	}
	
	private void logStartingsMessage() {
		String message= Messages.getString("JFSIndexesDbRdfOptimizeReorgCommand.optimizationStarting");
		
		logInfo(message);
	}

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(
			String userId, 
			String repositoryURL) {
		String message= Messages.getString("JFSIndexesDbRdfOptimizeReorgCommand.NotAnAdminUser");
		
		return NLS.bind(message, userId, repositoryURL);
	}

	/**
	 * Sends a zero-length body with UTF-8 encoding and returns only the HTTP status code, without
	 * reading the response body.
	 */
	protected final int post(final String url) throws TeamRepositoryException,
	URISyntaxException {
		final ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
		final ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
		final ITeamRawRestServiceClient.IRawRestClientConnection.Response response = connection.doPost(new ByteArrayInputStream(new byte[0]),
				0, "UTF-8"); //$NON-NLS-1$
		return response.getStatusCode();
	}

	private void logFailureMessage(int rc) {
		String pattern= Messages.getString("JFSIndexesDbRdfOptimizeReorgCommand.OptimizationFailed");
		
		logError(NLS.bind(pattern, rc));
	}
}
