/*
 * Runs an indexer command only for a Jazz administrator and logs out afterwards, leaving the
 * actual work to doExecute in subclasses. Subclasses trigger server actions with post, which sends
 * an empty body and hands back the raw HTTP status. They can turn that status into user-facing
 * text with createServerRespondedMessage.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;

public abstract class AbstractIndexerCommand extends RemoteRepositoryCommand {

    protected final String createServerRespondedMessage(final int rc) {
        final String pattern = Messages.getString("AbstractIndexerCommand.ServerHttpResponseCode"); //$NON-NLS-1$
        final String message = NLS.bind(pattern, rc);
        return message;
    }

    protected abstract int doExecute();

    /**
     * Returns 1 without calling doExecute when the user is not an administrator; once past that
     * check, doLogout runs even if doExecute throws.
     */
    protected int execute() throws Exception {
        boolean isAdmin = assertJazzAdmins("Perform reindex."); //$NON-NLS-1$
        if (!isAdmin) {
            return 1;
        }
        try {
            return doExecute();
        } finally {
            doLogout();
        }
    }

    @Override
    protected String getJazzPermissionsRequiredErrorMessage(final String userId, final String repositoryURL) {
        final String message = NLS.bind(Messages.getString("AbstractIndexerCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
        return message;
    }

    /**
     * Sends an empty POST and returns the status code unchecked, so the caller decides which codes
     * count as success.
     */
    protected final int post(final String url) throws TeamRepositoryException, URISyntaxException {
        final ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
        final IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
        final Response response = connection.doPost(new ByteArrayInputStream(new byte[] {}), 0 /* no length */,
                "UTF-8"); //$NON-NLS-1$
        return response.getStatusCode();
    }
}
