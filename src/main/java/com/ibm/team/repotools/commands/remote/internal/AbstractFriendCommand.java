/*
 * Gives friend-connection commands a shared way to call the friends admin REST service through the
 * logged-in repository's raw REST client. Subclasses build a URL from FRIENDS_ADMIN_SVC_URL, send
 * it with get or post, and then check the reply with assertResponse. Both get and post ask for a
 * JSON reply. A status mismatch surfaces as HttpStatusCodeAssertionFailed, which a command can map
 * to RC_UNEXPECTED_HTTP_STATUS_CODE.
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
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Abstract base class for commands to work with friend connections.
 * 
 */
public abstract class AbstractFriendCommand extends RemoteRepositoryCommand {
    
    /**
     * Path of the friends admin service that subclasses append operations to when they form
     * request URLs.
     */
    protected static final String FRIENDS_ADMIN_SVC_URL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService"; //$NON-NLS-1$
    
    /**
     * Return code a subclass can report when assertResponse throws.
     */
    protected static final int RC_UNEXPECTED_HTTP_STATUS_CODE = 5;

    /**
     * Compares only the status code and never reads the body; for example, a 404 where 200 was
     * expected throws with both numbers in the message.
     */
    protected void assertResponse(IRawRestClientConnection.Response response, int expectedStatusCode) throws HttpStatusCodeAssertionFailed {
        int statusCode = response.getStatusCode();
        if (statusCode != expectedStatusCode) {
            throw new HttpStatusCodeAssertionFailed(statusCode, expectedStatusCode);
        }
    }

    /**
     * Opens a new connection for each call, so a malformed URL fails with URISyntaxException
     * before anything is sent.
     */
    protected Response get(String url) throws TeamRepositoryException, URISyntaxException {
        final ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
        final IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
        prepareJsonRequest(connection);
        final Response response = connection.doGet();
        return response;
    }

    private void prepareJsonRequest(final IRawRestClientConnection connection) {
        connection.addRequestHeader("Accept", "text/json"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected Response post(String url, List<NameValuePair> parms) throws TeamRepositoryException, URISyntaxException {
        final ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
        final IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
        // Encodes the pairs as a form body such as a=1&b=2; an empty list gives an empty body.
        final String formattedParms = URLEncodedUtils.format(parms, "UTF-8"); //$NON-NLS-1$
        final ByteArrayInputStream input;
        try {
            input = new ByteArrayInputStream(formattedParms.getBytes("UTF-8")); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // Highly unlikely
            throw new TeamRepositoryException(e);
        }
        prepareJsonRequest(connection);
        // The length passed is a character count, which matches the byte count because form
        // encoding leaves only ASCII characters.
        final Response response = connection.doPost(input, formattedParms.length(), "application/x-www-form-urlencoded"); //$NON-NLS-1$
        return response;
    }
    
    /**
     * Checked exception thrown by assertResponse; the message is bound with the expected code
     * first and the actual code second.
     */
    static class HttpStatusCodeAssertionFailed extends Exception {

        private static final long serialVersionUID = 1L;
        
        public HttpStatusCodeAssertionFailed(int statusCode, int expectedStatusCode) {
            super(NLS.bind(Messages.getString("AbstractFriendCommand.httpStatusCodeAssertFailed"), expectedStatusCode, statusCode)); //$NON-NLS-1$
        }
        
    }

}
