/*
 * Asks the server to back up its indexes to a named file, then polls the server until the backup
 * finishes, stalls or fails, and maps each outcome to an exit code. execute checks admin rights,
 * refuses the "*" location and POSTs the backup request. A 409 makes it ask the user, then retry
 * with overwrite=Y. A 412 or any other failure becomes a return code. On success, the backupId
 * from the response goes to monitorBackupProgress, which GETs the progress endpoint every 200 ms
 * and reads a Double stored under that id. Every request is built by getConnection on the
 * repository's raw REST client, and once the admin check passes, a finally block logs out on every
 * path.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

public class BackupJFSIndexesCommand extends RemoteRepositoryCommand {

    /**
     * Beyond these codes, execute also returns 0 on success, 1 when the caller is not an admin,
     * and the raw HTTP status for a 404, a 412 or any other non-200 reply.
     */
    public static final int RC_ERROR_BACKING_UP_INDEXES = 2;
    public static final int RC_WARNING_BACKING_UP_INDEXES = 3;
    public static final int RC_FAILED_PER_USER_REQUEST = 4;

    public static final String TO_LOCATION_ARGUMENT = "toFile"; //$NON-NLS-1$
    /**
     * "*" counts as "no location given", and execute rejects it with RC_ERROR_BACKING_UP_INDEXES
     * before it sends any request.
     */
    private static final String DEFAULT_LOCATION_NAME = "*";
    private static final String JSON_BACKUP_ID = "backupId";

    protected int execute() throws Exception {
        // A non-admin returns here, before the try, so doLogout in the finally block does not run
        // on this path.
        final boolean isAdmin = assertJazzAdmins("Backup JFS indexes."); //$NON-NLS-1$
        if (!isAdmin) {
            return 1;
        }
        try {
            logBackupIndexesMessage();

            // Set up URL and act on results
            String fileName = getParameter(TO_LOCATION_ARGUMENT);
            if (DEFAULT_LOCATION_NAME.equals(fileName)) {
                final String message = Messages.getString("BackupJFSIndexesCommand.LocationNotSet");
                this.logError(message);
                return RC_ERROR_BACKING_UP_INDEXES;
            }
            // Encoding keeps the whole path inside one query parameter, e.g. "/tmp/idx backup"
            // becomes "%2Ftmp%2Fidx+backup".
            String encodedLocation = URLEncoder.encode(fileName, "UTF-8");
            try {
                Response response = httpPost("/indexing?action=backupJFSIndexes&file=" + encodedLocation); //$NON-NLS-1$                           
                int rc = response.getStatusCode();

                // A 404 and any other non-200 status are returned unchanged as the exit code, with
                // different log messages.
                if (rc != 200) {
                    if (rc == 404) {
                        // prob indicates we're use friendly alias and should direct at server
                        logCannotBackupUsingClusterURL();
                        return rc;
                    }
                    logFailureMessage(rc);
                    return rc;
                }

                // Knowing that the call started an async thread, let's check on results and log completion.
                JSONObject json = readJSON(response);
                // The cast assumes the server sends backupId as a JSON string, and the same id is
                // then used in the progress URL.
                String backupId = (String) json.get(JSON_BACKUP_ID);
                return monitorBackupProgress(backupId);

            } catch (TeamServiceException e) {
                // A 409 is handled as "target already exists": the user is prompted, and if they
                // agree, the request is sent again with overwrite=Y.
                if (e.getStatusCode() == 409) {
                    // ask the user if they want to overwrite
                    final String positiveResponse = Messages.getString("BackupJFSIndexesCommand.positiveSingleCharResponse");
                    String message = getOverwriteMessage(fileName, positiveResponse);
                    boolean proceed = prompt(message, positiveResponse);
                    // Declining returns RC_FAILED_PER_USER_REQUEST (4) without sending a second
                    // request.
                    if (!proceed) {
                        logAbordedPerUserRequest();
                        return RC_FAILED_PER_USER_REQUEST;
                    }

                    // The retry's status handling and progress monitoring are the same as for the
                    // first attempt.
                    Response response = httpPost("/indexing?action=backupJFSIndexes&file=" + encodedLocation + "&overwrite=Y"); //$NON-NLS-1$                           
                    int rc = response.getStatusCode();

                    if (rc != 200) {
                        if (rc == 404) {
                            // prob indicates we're use friendly alias and should direct at server
                            logCannotBackupUsingClusterURL();
                            return rc;
                        }
                        logFailureMessage(rc);
                        return rc;
                    }

                    // Knowing that the call started an async thread, let's check on results and log completion.
                    JSONObject json = readJSON(response);
                    String backupId = (String) json.get(JSON_BACKUP_ID);
                    return monitorBackupProgress(backupId);

                } else if (e.getStatusCode() == 412) {
                    logCannotBackupIndexesWithProblems();
                    return e.getStatusCode();
                } else {
                    logErrorMessage(e);
                    return RC_ERROR_BACKING_UP_INDEXES;
                }
            }

        } catch (final TeamRepositoryException e) {
            logErrorMessage(e);
            return RC_ERROR_BACKING_UP_INDEXES;
        } finally {
            doLogout();
        }
    }

    /**
     * Nothing is printed for zero or negative values. Otherwise the value is shown with exactly
     * two decimals, e.g. 42.5 is shown as "42.50".
     */
    private void reportBackupProgress(double progress) {

        String message = "";
        if (progress <= 0) {
            return;
        } else {
            DecimalFormat format = new DecimalFormat();
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            message = NLS.bind(Messages.getString("BackupJFSIndexesCommand.BackingUpIndexesProgress"),
                    format.format(progress));
        }
        printProgress(message);
    }

    /**
     * Polls until the progress is exactly 100, until it is invalid, or until it stays unchanged
     * too long. historyProgress starts at 0, so a backup that stays at 0 from the first poll
     * counts toward the stall limit.
     */
    private int monitorBackupProgress(String backupId) {
        double progress = 0;
        int thresholdCount = 0;
        double historyProgress = 0;
        try {
            while (true) {
                Response response = get("/indexing/checkBackupProgress?backupId=" + backupId); //$NON-NLS-1$
                int rc = response.getStatusCode();
                if (rc != 200) {
                    logFailureMessage(rc);
                    return RC_ERROR_BACKING_UP_INDEXES;
                }
                // getBackupProgressValue returns -1 as a sentinel for a missing or non-Double
                // value, so the check below can tell it apart from real progress.
                progress = getBackupProgressValue(response, backupId);
                reportBackupProgress(progress);
                if (progress == -1) {
                    logError(Messages.getString("BackupJFSIndexesCommand.ReturnInvalidProgressValue"));
                    return RC_ERROR_BACKING_UP_INDEXES;
                } else if (progress == 100.00) {
                    logSuccessMessage();
                    return 0;
                } else {
                    // check if progress value is unchanged > THRESHOLD(20 seconds)
                    if (historyProgress != progress) {
                        historyProgress = progress;
                        thresholdCount = 0;
                    } else if (thresholdCount++ >= 100) {
                        logError(Messages.getString("BackupJFSIndexesCommand.BackupTimeout"));
                        return RC_WARNING_BACKING_UP_INDEXES;
                    }
                }
                // The 200 ms pause sets the polling rate and so also the length of the stall
                // timeout.
                Thread.sleep(200);
            }
        } catch (TeamRepositoryException e) {
            logError(e.getMessage(), e);
        } catch (URISyntaxException e) {
            logError(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            logError(e.getMessage(), e);
        } catch (IOException e) {
            logError(e.getMessage(), e);
        } catch (InterruptedException e) {
            logError(e.getMessage(), e);
        }
        return RC_ERROR_BACKING_UP_INDEXES;
    }

    /**
     * The response is a JSON object keyed by backup id. An absent key yields null, which fails the
     * instanceof check, as does any other non-Double value.
     */
    private double getBackupProgressValue(final Response response, String backupId)
            throws UnsupportedEncodingException, IOException {
        JSONObject jsonObject = readJSON(response);
        Object progress = jsonObject.get(backupId);
        if (!(progress instanceof Double)){
            return -1;
        }
        return (Double) progress;
    }

    /**
     * The try-with-resources block closes the response stream after parsing, and the body is
     * always decoded as UTF-8.
     */
    private JSONObject readJSON(final Response response) throws IOException {
        try (InputStream responseStream = response.getResponseStream()) {
            return JSONObject.parse(new InputStreamReader(responseStream, Charset.forName("UTF-8"))); //$NON-NLS-1$
        }
    }

    /**
     * Binds the location and the expected positive answer as the pattern's first and second
     * arguments.
     */
    private String getOverwriteMessage(String location, String positiveAnswer) {
        final String pattern = Messages.getString("BackupJFSIndexesCommand.OverWriteLocation"); //$NON-NLS-1$
        final String promptMessage = NLS.bind(pattern, location, positiveAnswer);
        return promptMessage;
    }

    private void logAbordedPerUserRequest() {
        String message = Messages.getString("BackupJFSIndexesCommand.abortedPerUserRequest");
        logInfo(message);
    }

    /**
     * The same message goes to both the error log and the extra-info log.
     */
    private void logErrorMessage(Throwable e) {
        String message = Messages.getString("BackupJFSIndexesCommand.IndexesBackUpError");
        logError(message, e);
        logExtraInfo(message, e);
    }

    private void logSuccessMessage() {
        String message = Messages.getString("BackupJFSIndexesCommand.IndexesBackUpSuccessful");
        logInfo(message);
    }

    private void logBackupIndexesMessage() {
        String message = Messages.getString("BackupJFSIndexesCommand.BackingUpIndexes"); //$NON-NLS-1$
        logInfo(message);
    }

    private void logCannotBackupUsingClusterURL() {
        final String message = Messages.getString("BackupJFSIndexesCommand.CannotBackupUsingClusterURL"); //$NON-NLS-1$
        logError(message);
    }

    private void logCannotBackupIndexesWithProblems() {
        final String message = Messages.getString("BackupJFSIndexesCommand.CannotBackupIndexesWithProblems"); //$NON-NLS-1$
        logError(message);
    }

    @Override
    protected String getJazzPermissionsRequiredErrorMessage(final String userId, final String repositoryURL) {
        // Binds the user id and the repository URL as the first and second arguments.
        String message = Messages.getString("BackupJFSIndexesCommand.NotAnAdminUser");
        return NLS.bind(message, userId, repositoryURL);
    }

    /**
     * Returns only the status code of httpPost and discards the response body.
     */
    protected final int post(final String url) throws TeamRepositoryException, URISyntaxException {
        final Response response = httpPost(url);
        return response.getStatusCode();
    }

    /**
     * Posts an empty body with a declared length of 0, so all the request data is carried in the
     * URL's query string.
     */
    private Response httpPost(final String url) throws TeamRepositoryException, URISyntaxException,
            TeamServiceException {
        final IRawRestClientConnection connection = getConnection(url);
        connection.addRequestHeader("http.socket.timeout", "0");
        final Response response = connection.doPost(new ByteArrayInputStream(new byte[] {}), 0 /* no length */,
                "UTF-8"); 
        return response;
    }

    protected final Response get(final String url) throws TeamRepositoryException, URISyntaxException {
        final IRawRestClientConnection connection = getConnection(url);
        connection.addRequestHeader("http.socket.timeout", "0");
        final Response response = connection.doGet();
        return response;
    }

    /**
     * The url is a path relative to the repository, turned into a URI. Unencoded illegal
     * characters raise URISyntaxException.
     */
    private IRawRestClientConnection getConnection(final String url) throws TeamRepositoryException,
            URISyntaxException {
        final ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
        final IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
        return connection;
    }

    /**
     * The numeric HTTP status is bound into the message so that the log shows which code the
     * server returned.
     */
    private void logFailureMessage(int rc) {        
        String pattern = Messages.getString("BackupJFSIndexesCommand.BackupIndexFailed");
        logError(NLS.bind(pattern, rc));
    }

}
