/*
 * Runs an administrator-only server command that saves two lists from the server to a local file
 * and then asks the server to reset. `execute` first checks admin rights, then calls
 * `generateSsoDataFile`, then calls `requestServerReset`. Each step returns a status code, and the
 * first nonzero code ends the run with a failure message. The file step issues two REST GETs,
 * lifts the same nested `values` array out of each SOAP-style JSON reply, and writes both arrays
 * into one JSON object. The reset step only counts as successful when the reply carries an
 * `output` key.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.internal.setup.processor.JSONUtil;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;

import org.eclipse.osgi.util.NLS;

public class PrepareJsaSsoMigrationCommand extends AbstractFriendCommand {
    /**
     * Parameter whose value is the path of the data file; `FileOutputStream` creates the file or
     * truncates an existing one.
     */
    private static final String PARAM_DATA_FILE_NAME = "toFile"; //$NON-NLS-1$
    private static final String SERVER_RESET_SERVICE_PATH = "/admin/cmd/requestReset"; //$NON-NLS-1$
    private static final String OAUTH_REST_SERVICE_PATH = "/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService"; //$NON-NLS-1$
    private static final String JSON_KEY_FRIENDS = "friends"; //$NON-NLS-1$
    private static final String JSON_KEY_CONSUMERS = "consumers"; //$NON-NLS-1$
    private static final String JSON_KEY_OUTPUT = "output"; //$NON-NLS-1$
    /**
     * Returned when the reset reply has no `output` entry, kept apart from the 1 (not admin) and 2
     * (bad reply format) codes used in this class.
     */
    private static final int RC_CANNOT_RESET_SERVER = 6;
    
    private static final String NLS_COMMAND_SUCCEEDED = "PrepareJsaSsoMigrationCommand.commandSucceeded"; //$NON-NLS-1$
    private static final String NLS_COMMAND_FAILED = "PrepareJsaSsoMigrationCommand.commandFailed"; //$NON-NLS-1$
    private static final String NLS_NOT_AN_ADMIN_USER = "PrepareJsaSsoMigrationCommand.NotAnAdminUser"; //$NON-NLS-1$
    private static final String NLS_ERROR_FETCHING_FRIENDS = "PrepareJsaSsoMigrationCommand.ErrorFetchingFriends"; //$NON-NLS-1$
    private static final String NLS_ERROR_FETCHING_CONSUMERS = "PrepareJsaSsoMigrationCommand.ErrorFetchingConsumers"; //$NON-NLS-1$
    private static final String NLS_ERROR_REQUESTING_SERVER_RESET = "PrepareJsaSsoMigrationCommand.ErrorRequestingServerReset"; //$NON-NLS-1$
    
    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
        // Binds the user id and the repository URL into the localized message's placeholders, in
        // that order.
        return NLS.bind(Messages.getString(NLS_NOT_AN_ADMIN_USER), userId, repositoryURL);
    }

    @Override
    protected int execute() throws Exception {
        // Check that the command is run by a Jazz admin
        boolean isAdmin = assertJazzAdmins("Prepare JSA SSO migration."); //$NON-NLS-1$
        // A non-admin run stops here with code 1, before any request reaches the server.
        if (!isAdmin) {
            logCommandFailed();
            return 1;
        }

        // Fetch friends and consumers and save them to the data file
        int status = generateSsoDataFile();
        if (status != 0) {
            logCommandFailed();
            return status;
        }

        // Reset the server
        status = requestServerReset();
        if (status != 0) {
            logCommandFailed();
            return status;
        }

        logCommandSucceeded();

        return 0;
    }

    private int generateSsoDataFile() throws TeamRepositoryException, URISyntaxException, IOException {
        // Get all JSA client IDs (friends)
        ITeamRawRestServiceClient.IRawRestClientConnection.Response response = get("/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friends?includeInternal=true"); //$NON-NLS-1$
        JSONArray friends;
        try {
            // Any status other than 200 surfaces as `HttpStatusCodeAssertionFailed` and becomes
            // the inherited unexpected-status return code.
            assertResponse(response, 200);
        } catch (HttpStatusCodeAssertionFailed e) {
            logErrorFetchingFriends(e);
            return RC_UNEXPECTED_HTTP_STATUS_CODE;
        } 

        try {
            // Walks `soapenv:Body` → `response` → `returnValue` → `values` in the reply. An
            // `IllegalArgumentException` from this lookup is reported as code 2.
            friends = (JSONArray) JSONUtil.getJSONValue(response.getResponseStream(), new String[]{"soapenv:Body", "response", "returnValue", "values"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } catch (IllegalArgumentException e) {
            logUnexpectedFriendsResponseFormat(e);
            return 2;
        }

        // Get consumer API keys
        response = get(OAUTH_REST_SERVICE_PATH + "/consumers"); //$NON-NLS-1$
        JSONArray consumers;
        try {
            assertResponse(response, 200);
        } catch (HttpStatusCodeAssertionFailed e) {
            logErrorFetchingConsumers(e);
            return RC_UNEXPECTED_HTTP_STATUS_CODE;
        } 

        try {
            consumers = (JSONArray) JSONUtil.getJSONValue(response.getResponseStream(), new String[]{"soapenv:Body", "response", "returnValue", "values"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } catch (IllegalArgumentException e) {
            logUnexpectedConsumersResponseFormat(e);
            return 2;
        }

        // Combine the outputs and save to file
        JSONObject results = new JSONObject();
        results.put(JSON_KEY_FRIENDS, friends);
        results.put(JSON_KEY_CONSUMERS, consumers);
        String outputFileName = getParameter(PARAM_DATA_FILE_NAME);
        // Closing the writer in the `finally` block flushes buffered UTF-8 output and also closes
        // this underlying stream, even when serialization throws.
        OutputStream os = new FileOutputStream(outputFileName);
        Writer writer = new OutputStreamWriter(os, "UTF-8"); //$NON-NLS-1$
        try {
            results.serialize(writer, true);
        } finally {
            writer.close();
        }

        return 0;
    }

    private int requestServerReset() throws TeamRepositoryException, URISyntaxException, IOException {
        // Send a request to the server to initiate a reset
        ITeamRawRestServiceClient.IRawRestClientConnection.Response response = get(SERVER_RESET_SERVICE_PATH);
        try {
            assertResponse(response, 200);
        } catch (HttpStatusCodeAssertionFailed e) {
            logErrorRequestingServerReset(e);
            return RC_UNEXPECTED_HTTP_STATUS_CODE;
        } 

        // The response should be a JSON object that contains the key string "output"
        JSONObject json = JSONUtil.toJSONObject(response.getResponseStream());
        // Only the presence of the key is tested, not its value. For example, a reply of
        // `{"output": "..."}` gives 0, while `{}` gives 6.
        return (json.get(JSON_KEY_OUTPUT) == null ? RC_CANNOT_RESET_SERVER : 0);
    }

    private void logErrorFetchingFriends(HttpStatusCodeAssertionFailed e) {
        String message = Messages.getString(NLS_ERROR_FETCHING_FRIENDS);
        logError(message, e);
    }
    
    private void logUnexpectedFriendsResponseFormat(IllegalArgumentException e) {
        // Format errors are logged with the exception's own message rather than a localized
        // string, because no message key exists for them.
        logError(e.getMessage(), e);
    }
    
    private void logErrorFetchingConsumers(HttpStatusCodeAssertionFailed e) {
        String message = Messages.getString(NLS_ERROR_FETCHING_CONSUMERS);
        logError(message, e);
    }
    
    private void logUnexpectedConsumersResponseFormat(IllegalArgumentException e) {
        logError(e.getMessage(), e);
    }
    
    private void logErrorRequestingServerReset(HttpStatusCodeAssertionFailed e) {
        String message = Messages.getString(NLS_ERROR_REQUESTING_SERVER_RESET);
        logError(message, e);
    }
    
    private void logCommandSucceeded() {
        String message = Messages.getString(NLS_COMMAND_SUCCEEDED);
        logInfo(message);
    }
    
    private void logCommandFailed() {
        String message = Messages.getString(NLS_COMMAND_FAILED);
        // Logged with no exception attached; the specific cause has already been logged by the
        // step that failed.
        logError(message);
    }
}
