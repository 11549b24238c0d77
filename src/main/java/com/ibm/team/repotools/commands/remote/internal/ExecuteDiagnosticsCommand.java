package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command implementation to capture diagnostic details from a running repository
 */

public class ExecuteDiagnosticsCommand extends RemoteRepositoryCommand {

    /**
     * The server response did not contain any content that could be saved to the
     * output file
     */
    private static final int RC_NO_CONTENTS_IN_RESPONSE = 2;
    /**
     * Unexpected HTTP status code returned from the server
     */
    private static final int RC_UNEXPECTED_STATUS_CODE = 3;
    /**
     * An error occurred while creating one or more of the output files.
     * Some or all of the diagnostic output may not have been saved
     */
    private static final int RC_COULD_NOT_CREATE_OUTPUT_FILE = 4;
    /**
     * An IOException occurred while creating or writing to one or more of the
     * output files
     */
    private static final int RC_IO_EXCEPTION = 5;
    /**
     * An unexpected internal error occurred
     */
    private static final int RC_INTERNAL_ERROR = 6;
    /**
     * The server URL specified for a REST API call was invalid
     * Note: this indicates a problem with the repo-tools command line only
     */
    private static final int RC_ILLEGAL_URL = 7;
    /**
     * A REST API call to retrieve diagnostic results failed. The command was unable to complete
     */
    private static final int RC_FAILURE_WHILE_RETRIEVING_DIAGNOSTIC = 8;
    /**
     * An error occurred while executing one or more of the diagnostic test cases. Some diagnostic results may
     * not be available
     */
    private static final int RC_FAILURE_WHILE_EXECUTING_DIAGNOSTIC = 9;

    /**
     * Server service to retrieve the zip file of the most recent detailed diagnostic results
     */
    private static final String DETAILED_RESULTS_SERVICE_URL =
	    "/service/com.ibm.team.repository.service.internal.diagnostic.IDiagnosticDetailedResultsService"; //$NON-NLS-1$

    /**
     * Server service to retrieve the summary of the most recent diagnostic results
     */
    private static final String DETAILED_RESULTS_SERVICE_SUMMARY_URL =
	    "/service/com.ibm.team.repository.service.internal.diagnostic.IDiagnosticDetailedResultsService/metadata"; //$NON-NLS-1$

    /**
     * Used when neither output file parameter is given. As a relative name, it is created in the
     * working directory.
     */
    private static final String DEFAULT_ZIP_FILE_NAME = "diagnostics.zip"; //$NON-NLS-1$

    /* Command specific parameter names */

    /**
     * Parameter name for a boolean parameter to indicate that diagnostic test suite execution should
     * be skipped. When this parameter is specified, the command will simply retrieve the previous
     * diagnostic test results
     */
    private static final String PARM_NAME_SKIP_EXECUTION = "skipExecution"; //$NON-NLS-1$
    /**
     * Parameter name for the optional name of the file to store the summary report of the diagnostic test
     * results. If not specified and the zip file was not specified, the diagnostic test results will be
     * saved in the default zip file name {@value #DEFAULT_ZIP_FILE_NAME}
     */
    private static final String PARM_NAME_SUMMARY_OUTPUT_FILE = "summaryOutputFile"; //$NON-NLS-1$
    /**
     * Parameter name for a unary parameter to indicate that verbose (extra) output should be displayed
     * during command execution.
     */
    private static final String PARM_NAME_VERBOSE_OUTPUT = "verbose"; //$NON-NLS-1$
    /**
     * Parameter name for an optional name of the file to store a zip file containing all the server
     * data relevant to the diagnostic test suite execution
     */
    private static final String PARM_NAME_ZIP_OUTPUT_FILE = "zipOutputFile"; //$NON-NLS-1$

    private static final String NLS_COULD_NOT_CREATE_OUTPUT_FILE = "ExecuteDiagnosticsCommand.CouldNotCreateOutputFile"; //$NON-NLS-1$
    private static final String NLS_ERROR_EXECUTING_DIAGNOSTICS = "ExecuteDiagnosticsCommand.ErrorExecutingDiagnostic"; //$NON-NLS-1$
    private static final String NLS_EXECUTING_DIAGNOSTIC = "ExecuteDiagnosticsCommand.ExecutingDiagnostic"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_CONNECT_TO_SERVER = "ExecuteDiagnosticsCommand.FailedToConnectToServer"; //$NON-NLS-1$
    private static final String NLS_FAILURE_WHILE_RETRIEVING_DIAGNOSTIC = "ExecuteDiagnosticsCommand.FailureWhileRetrievingDiagnostic"; //$NON-NLS-1$
    private static final String NLS_ILLEGAL_URL = "ExecuteDiagnosticsCommand.IllegalUrl"; //$NON-NLS-1$
    private static final String NLS_NON_ZIP_FILE_EXTENSION = "ExecuteDiagnosticsCommand.NonZipFileExtension"; //$NON-NLS-1$
    private static final String NLS_NOT_AN_ADMIN_USER = "ExecuteDiagnosticsCommand.NotAnAdminUser"; //$NON-NLS-1$
    private static final String NLS_SUCCESS = "ExecuteDiagnosticsCommand.Success"; //$NON-NLS-1$
    private static final String NLS_UNEXPECTED_STATUS_CODE = "ExecuteDiagnosticsCommand.UnexpectedStatusCode"; //$NON-NLS-1$

    /**
     * Log message used when the server response contains no stream
     */
    private static final String INTERNAL_ERROR_MSG_NO_CONTENTS_IN_RESPONSE = "Server response did not contain a stream"; //$NON-NLS-1$

    /**
     * These internal messages are logged as they are, without going through Messages.
     */
    private static final String INTERNAL_ERROR_NULL_DIAGNOSTICS_REST_SERVICE = "Unexpected null value for diagnosticsRestService"; //$NON-NLS-1$
    private static final String INTERNAL_ERROR_NULL_RAW_REST_SERVICE_CLIENT = "Unexpected null value for rawRestServiceClient"; //$NON-NLS-1$
    private static final String INTERNAL_ERROR_NULL_TEAM_REPOSITORY = "Unexpected null value for teamRepository"; //$NON-NLS-1$

    /**
     * This carries the process return code out of the command steps. The message and throwable are
     * optional and are used only for logging.
     */
    private static class CommandFailedException extends Exception {
        private static final long serialVersionUID = -1915790219025910908L;
	private String message = null;
        private Throwable throwable = null;

	private int returnCode;

	public CommandFailedException(int returnCode) {
	    this.returnCode = returnCode;
	}

	public CommandFailedException(String message, int returnCode) {
	    this.message = message;
	    this.returnCode = returnCode;
	}

	public CommandFailedException(String message, Throwable throwable, int returnCode) {
	    this.message = message;
	    this.throwable = throwable;
	    this.returnCode = returnCode;
	}

	/**
	 * The log message is taken from the throwable's own message.
	 */
	public CommandFailedException(Throwable throwable, int returnCode) {
	    this.message = throwable.getMessage();
	    this.throwable = throwable;
	    this.returnCode = returnCode;
	}

	public int getReturnCode() {
	    return returnCode;
	}

	public String getLogMessage() {
	    return message;
	}

	public Throwable getThrowable() {
	    return throwable;
	}

    }

    /**
     * The order matters. Permission is checked before any test runs. Tests run before results are
     * saved, so the saved files reflect the new run unless skipExecution is set. Any failure ends
     * the command with the return code carried by the exception; success returns 0.
     */
    @Override
    protected int execute() {
	// Pre-checks
	try {
	    checkPermission();

	    if (shouldExecuteDiagnostics()) {
		executeDiagnostics();
	    }

	    saveResultFiles();

	    return 0;
	} catch (CommandFailedException e) {
	    logCommandFailed(e);

	    return e.getReturnCode();
	}
    }

    /**
     * Error message reported when the command is not run by a Jazz administrator
     */
    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
	// The message is bound with the user id and the repository URL, in that order.
	String message = Messages.getString(NLS_NOT_AN_ADMIN_USER);
	return NLS.bind(message, userId, repositoryURL);
    }

    private void checkPermission() throws CommandFailedException {
	boolean isAdmin;
	try {
	    isAdmin = assertJazzAdmins("Execute diagnostics."); //$NON-NLS-1$
	} catch (TeamRepositoryException e) {
	    String pattern = Messages.getString(NLS_FAILED_TO_CONNECT_TO_SERVER);
	    String message = NLS.bind(pattern, getRepositoryURI(), e.getMessage());
	    throw new CommandFailedException(message, e, RC_CANNOT_CONNECT_TO_SERVER);
	}

	if (!isAdmin) {
	    // This failure carries no message or throwable, so logCommandFailed logs nothing for it;
	    // the caller sees only return code 1.
	    throw new CommandFailedException(1);
	}
    }

    private void logSuccessfulOutput(String fileName) {
	String pattern = Messages.getString(NLS_SUCCESS);
	String message = NLS.bind(pattern, fileName);
	logInfo(message);
    }

    /**
     * A failure with neither a throwable nor a message is not logged. A failure built from a
     * throwable uses that throwable's message, which may be null.
     */
    private void logCommandFailed(CommandFailedException e) {
	if (e.getThrowable() == null) {
	    if (e.getLogMessage() != null) {
		logError(e.getLogMessage());
	    }
	} else {
	    logError(e.getLogMessage(), e.getThrowable());
	}

    }

    private boolean shouldExecuteDiagnostics() {
	// When skipExecution is set, no tests run and the saved files contain the results most
	// recently stored on the server.
	return !getBooleanParameter(PARM_NAME_SKIP_EXECUTION);
    }

    /**
     * The loop stops at the first failing test. Later tests are not run, and no result files are
     * saved, because the exception propagates out of execute.
     */
    private void executeDiagnostics() throws CommandFailedException {
	List<String> ids = getIdsOfTestsToRun();
	for (String id : ids) {
	    if (this.isVerboseOutput()) {
		String pattern = Messages.getString(NLS_EXECUTING_DIAGNOSTIC);
		String message = NLS.bind(pattern, id);
		logInfo(message);
	    }
	    executeDiagnostic(id);
	}
    }

    private boolean isVerboseOutput(){
	return isUnaryParameterSpecified(PARM_NAME_VERBOSE_OUTPUT);
    }


    private List<String> getIdsOfTestsToRun() throws CommandFailedException {
	IDiagnosticRestService diagnosticsRestService = getDiagnosticsRestService();
	DiagnosticTestResultDTO[] results;
	try {
	    results = diagnosticsRestService.getAllDiagnosticResults();
	} catch (TeamRepositoryException e) {
	    String pattern = Messages.getString(NLS_ERROR_EXECUTING_DIAGNOSTICS);
	    String message = NLS.bind(pattern, e.getMessage());
	    throw new CommandFailedException(message, e, RC_FAILURE_WHILE_EXECUTING_DIAGNOSTIC);
	} catch (TeamServiceRegistryException e) {
	    String pattern = Messages.getString(NLS_ERROR_EXECUTING_DIAGNOSTICS);
	    String message = NLS.bind(pattern, e.getMessage());
	    throw new CommandFailedException(message, e, RC_FAILURE_WHILE_EXECUTING_DIAGNOSTIC);
	}

	// Disabled tests are left out, so the list may be shorter than the array. An empty or
	// all-disabled result set runs nothing, and the previous server results are still saved.
	List<String> ids = new ArrayList<String>(results.length);
	for (DiagnosticTestResultDTO result : results) {
	    if (!result.isDisabled()) {
		ids.add(result.getId());
	    }
	}

	return ids;
    }

    private void executeDiagnostic(String id) throws CommandFailedException {
	// The service is looked up again for each test, so a lookup failure can end the run partway
	// through the list.
	IDiagnosticRestService diagnosticsRestService = getDiagnosticsRestService();
	IDiagnosticRestService.ParamsID params = new IDiagnosticRestService.ParamsID();
	params.id = id;
	try {
	    diagnosticsRestService.getNewDiagnosticResult(params);
	} catch (TeamRepositoryException e) {
	    String pattern = Messages.getString(NLS_ERROR_EXECUTING_DIAGNOSTICS);
	    String message = NLS.bind(pattern, e.getMessage());
	    throw new CommandFailedException(message, e, RC_FAILURE_WHILE_EXECUTING_DIAGNOSTIC);
	} catch (TeamServiceRegistryException e) {
	    String pattern = Messages.getString(NLS_ERROR_EXECUTING_DIAGNOSTICS);
	    String message = NLS.bind(pattern, e.getMessage());
	    throw new CommandFailedException(message, e, RC_FAILURE_WHILE_EXECUTING_DIAGNOSTIC);
	}
    }

    private IDiagnosticRestService getDiagnosticsRestService() throws CommandFailedException {
	try {
	    IDiagnosticRestService diagnosticsRestService = getServiceFromClientLibrary(IDiagnosticRestService.class);

	    if (diagnosticsRestService == null) {
		throw new CommandFailedException(INTERNAL_ERROR_NULL_DIAGNOSTICS_REST_SERVICE, RC_INTERNAL_ERROR);
	    }

	    return diagnosticsRestService;
	} catch (TeamRepositoryException e) {
	    throw new CommandFailedException(e, RC_CANNOT_CONNECT_TO_SERVER);
	}

    }

    /**
     * The zip is saved before the summary. If the zip step fails, the summary file is not written.
     */
    private void saveResultFiles() throws CommandFailedException {
	saveResultZipFile();
	saveSummaryFile();
    }

    private boolean isZipOutputFileParameterProvided() {
	if (getParameter(PARM_NAME_ZIP_OUTPUT_FILE).equals("<none>")) { //$NON-NLS-1$
	    return false;
	}

	return true;
    }

    private boolean isSummaryOutputFileParameterProvided() {
	if (getParameter(PARM_NAME_SUMMARY_OUTPUT_FILE).equals("<none>")) { //$NON-NLS-1$
	    return false;
	}

	return true;
    }

    /**
     * The zip file is skipped only when a summary file is requested without a zip file. With
     * neither parameter, the default zip is written. With only summaryOutputFile=report.txt, no
     * zip is fetched and this returns null.
     */
    private String getZipOutputFileName() {
	if (isZipOutputFileParameterProvided()) {
	    return this.getParameter(PARM_NAME_ZIP_OUTPUT_FILE);
	}

	if (isSummaryOutputFileParameterProvided()) {
	    return null;
	}

	return DEFAULT_ZIP_FILE_NAME;
    }

    private String getSummaryOutputFileName() {
	if (isSummaryOutputFileParameterProvided()) {
	    return this.getParameter(PARM_NAME_SUMMARY_OUTPUT_FILE);
	}

	return null;
    }

    /**
     * Invoke the DetailedResultsService on the server to retrieve the zip file of diagnostic
     * test results
     */
    private void saveResultZipFile() throws CommandFailedException {
	String outputFileName = getZipOutputFileName();
	if (outputFileName == null) {
	    return;
	}

	validateZipOutputFileName(outputFileName);

	// The zip is requested only after the file name is checked, but before the output file is
	// created.
	Response response = get(DETAILED_RESULTS_SERVICE_URL);
	validateResponse(response);

	InputStream zipContentsStream = response.getResponseStream();
	if (zipContentsStream == null) {
	    throw new CommandFailedException(INTERNAL_ERROR_MSG_NO_CONTENTS_IN_RESPONSE,
		    RC_NO_CONTENTS_IN_RESPONSE);
	}

	writeResultsFile(zipContentsStream, outputFileName);

	logSuccessfulOutput(outputFileName);
    }

    private void saveSummaryFile() throws CommandFailedException {
	String outputFileName = getSummaryOutputFileName();
	if (outputFileName == null) {
	    return;
	}

	Response response = get(DETAILED_RESULTS_SERVICE_SUMMARY_URL);
	validateResponse(response);

	InputStream summaryContentsStream = response.getResponseStream();
	if (summaryContentsStream == null) {
	    throw new CommandFailedException(INTERNAL_ERROR_MSG_NO_CONTENTS_IN_RESPONSE,
		    RC_NO_CONTENTS_IN_RESPONSE);
	}

	writeResultsFile(summaryContentsStream, outputFileName);

	logSuccessfulOutput(outputFileName);
    }

    private void validateZipOutputFileName(String outputFileName) {
	// The check is case-sensitive and only warns. A name like results.ZIP logs a warning but is
	// still written.
	if (!outputFileName.endsWith(".zip")) { //$NON-NLS-1$
	    String pattern = Messages.getString(NLS_NON_ZIP_FILE_EXTENSION);
	    String message = NLS.bind(pattern, outputFileName);
	    logWarning(message);
	}
    }

    private void validateResponse(Response response) throws CommandFailedException {
	// Only status 200 is accepted. Any other code, such as 204 or a redirect, fails with
	// RC_UNEXPECTED_STATUS_CODE, and the server's status text is included in the message.
	if (response.getStatusCode() != 200) {
	    String pattern = Messages.getString(NLS_UNEXPECTED_STATUS_CODE);
	    String message = NLS.bind(pattern, response.getStatusCode(), response.getStatusText());
	    throw new CommandFailedException(message, RC_UNEXPECTED_STATUS_CODE);
	}
    }

    private void writeResultsFile(InputStream zipContentsStream, String outputFileName)
	    throws CommandFailedException {
	FileOutputStream out;
	try {
	    // A relative name resolves against the working directory, and an existing file is
	    // overwritten. A failure to open the file maps to RC_COULD_NOT_CREATE_OUTPUT_FILE; read or
	    // write errors map to RC_IO_EXCEPTION.
	    out = new FileOutputStream(outputFileName);
	} catch (FileNotFoundException e) {
	    String pattern = Messages.getString(NLS_COULD_NOT_CREATE_OUTPUT_FILE);
	    String message = NLS.bind(pattern, outputFileName);
	    throw new CommandFailedException(message, RC_COULD_NOT_CREATE_OUTPUT_FILE);
	}

	try {
	    byte[] buffer = new byte[1024];
	    int len;
	    // The stream is copied in 1024-byte chunks until read returns -1. If an IOException occurs
	    // partway through, the bytes already written stay in the file.
	    while ((len = zipContentsStream.read(buffer)) != -1) {
		out.write(buffer, 0, len);
	    }
	} catch (IOException e) {
	    throw new CommandFailedException(e, RC_IO_EXCEPTION);
	} finally {
	    try {
		out.close();
		zipContentsStream.close();
	    } catch (IOException e) {
		throw new CommandFailedException(e, RC_IO_EXCEPTION);
	    }
	}
    }


    private Response get(String url) throws CommandFailedException {
	ITeamRepository repo;
	try {
	    repo = teamRepository();
	} catch (TeamRepositoryException e) {
	    throw new CommandFailedException(e, RC_CANNOT_CONNECT_TO_SERVER);
	}

	// A missing repository is reported as a connection failure. A missing raw REST client, checked
	// below, is reported as an internal error.
	if (repo == null) {
	    throw new CommandFailedException(INTERNAL_ERROR_NULL_TEAM_REPOSITORY, RC_CANNOT_CONNECT_TO_SERVER);
	}

	ITeamRawRestServiceClient rawRestServiceClient = repo.getRawRestServiceClient();
	if (rawRestServiceClient == null) {
	    throw new CommandFailedException(INTERNAL_ERROR_NULL_RAW_REST_SERVICE_CLIENT, RC_INTERNAL_ERROR);
	}

	URI uri;
	try {
	    // The path is parsed before any connection is requested, so a malformed service path fails
	    // with RC_ILLEGAL_URL instead of a connection error.
	    uri = new URI(url);
	} catch (URISyntaxException e) {
	    String pattern = Messages.getString(NLS_ILLEGAL_URL);
	    String message = NLS.bind(pattern, url, e.getMessage());
	    throw new CommandFailedException(message, RC_ILLEGAL_URL);
	}

	IRawRestClientConnection connection;
	try {
	    connection = rawRestServiceClient.getConnection(uri);
	} catch (URISyntaxException e) {
	    String pattern = Messages.getString(NLS_FAILED_TO_CONNECT_TO_SERVER);
	    String message = NLS.bind(pattern, url, e.getMessage());
	    throw new CommandFailedException(message, e, RC_CANNOT_CONNECT_TO_SERVER);
	}

	try {
	    return connection.doGet();
	} catch (TeamRepositoryException e) {
	    String pattern = Messages.getString(NLS_FAILURE_WHILE_RETRIEVING_DIAGNOSTIC);
	    String message = NLS.bind(pattern, url, e.getMessage());
	    throw new CommandFailedException(message, e, RC_FAILURE_WHILE_RETRIEVING_DIAGNOSTIC);
	}
    }

}
