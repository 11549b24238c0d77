/*
 * Lists the friend servers registered with a Jazz repository and prints each one's title, id,
 * OAuth consumer key, root services URL and SCR URL. execute first checks that the user is a Jazz
 * admin, then sends a GET to the friends admin REST service and requires HTTP 200. It then reads
 * the friend array from the SOAP-style JSON envelope and logs one block per friend.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.internal.setup.processor.JSONUtil;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import org.eclipse.osgi.util.NLS;

public class ListFriendsCommand extends AbstractFriendCommand {
    /**
     * The execute call appends includeInternal=true to this path.
     */
    private static final String LIST_FRIENDS_ADMIN_SVC_URL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friends";

    public static final String TITLE_KEY = "title";

    public static final String ID_KEY = "id";

    public static final String CONSUMER_KEY = "oAuthConsumerKey";

    public static final String ROOT_SERVICES_KEY = "rootServicesURL";

    public static final String SCR_KEY = "scrURL";

    /**
     * Distinct from return code 1, used for a non-admin user, and from the inherited HTTP status
     * failure code.
     */
    public static final int RC_INVALID_RESPONSE_FORMAT = 2;

    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
        return NLS.bind(Messages.getString("ListFriendsCommand.NotAnAdminUser"), userId, repositoryURL);
    }

    @Override
    protected int execute() throws Exception {
        final boolean isAdmin = assertJazzAdmins("List friends.");

        // A false result from assertJazzAdmins ends the command with 1 before any listing request
        // is sent.
        if (isAdmin == false) {
            return 1;
        }

        final ITeamRawRestServiceClient.IRawRestClientConnection.Response response = get(LIST_FRIENDS_ADMIN_SVC_URL + "?includeInternal=true");

        JSONArray friends = null;
        try {
            // Only status 200 passes; any other status is logged and mapped to
            // RC_UNEXPECTED_HTTP_STATUS_CODE, so parsing never sees an error body.
            assertResponse(response, 200);
        } catch (final HttpStatusCodeAssertionFailed ex) {
            logError(ex.getMessage(), ex);

            return RC_UNEXPECTED_HTTP_STATUS_CODE;
        }

        try {
            // Walks soapenv:Body, then response, then returnValue, then values; an
            // IllegalArgumentException from JSONUtil ends the command with
            // RC_INVALID_RESPONSE_FORMAT.
            friends = (JSONArray) JSONUtil.getJSONValue(response.getResponseStream(),
                    new String[] { "soapenv:Body", "response", "returnValue", "values" });
        } catch (final IllegalArgumentException ex) {
            logError(Messages.getString("ListFriendsCommand.unexpectedResponseFormat"), ex);
            return RC_INVALID_RESPONSE_FORMAT;
        }

        logNewLine();
        logInfo(Messages.getString("ListFriendsCommand.listingHeader"));
        logNewLine();

        // The title sits at the left margin and the other four fields are tabbed under it, with a
        // blank line after each friend.
        for (final Object child : friends) {
            final JSONObject friendJson = (JSONObject) child;
            logInfo(NLS.bind(Messages.getString("ListFriendsCommand.title"), friendJson.get(TITLE_KEY)));
            logInfoWithTab(NLS.bind(Messages.getString("ListFriendsCommand.id"), friendJson.get(ID_KEY)));
            logInfoWithTab(NLS.bind(Messages.getString("ListFriendsCommand.consumerKey"), friendJson.get(CONSUMER_KEY)));
            logInfoWithTab(NLS.bind(Messages.getString("ListFriendsCommand.rootServicesUrl"), friendJson.get(ROOT_SERVICES_KEY)));
            logInfoWithTab(NLS.bind(Messages.getString("ListFriendsCommand.scrURL"), friendJson.get(SCR_KEY)));
            logNewLine();
        }

        // Returns 0 even when the array is empty, in which case only the header is printed.
        return 0;
    }
}
