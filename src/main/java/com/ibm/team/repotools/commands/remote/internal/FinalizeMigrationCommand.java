/*
 * Asks the server to finalize migration to a target repository and reports progress until it ends.
 * execute validates admin rights and the three target parameters, and migrate sends them as a form
 * POST to /finalizeMigration. On 200 or 202 it then polls GET /finalizeMigration every second for
 * as long as the reply is 200. Each reply is read as text and scanned with plain string searches
 * for the global status, the running participant, summaries and failure reasons.
 * runningParticipant carries the last reported participant between polls, so each participant is
 * announced once and its summary is printed when the next one starts or when migration succeeds.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the server to finalize the migration to a target repository and reports its progress.
 */
public class FinalizeMigrationCommand extends RemoteRepositoryCommand {

	public static final int RC_DATABASE_DOES_NOT_EXIST = 2;

	public static final int RC_FAILED_TO_LOGIN = 3;

	public static final int RC_COMPONENT_VERSION_MISMATCH = 4;

	public static final int RC_MUST_BE_ADMIN = 5;

	public static final int RC_TARGET_REQUIRED = 6;

	/**
	 * Used for a failed global status, a POST status other than 200, 202 or 404, a poll that stops
	 * returning 200, and any TeamRepositoryException thrown inside execute.
	 */
	public static final int RC_FAILED_TO_MIGRATE = 7;

	public static final String TARGET_ARGUMENT = "targetRepositoryURL"; //$NON-NLS-1$

	public static final String TARGET_ADMIN_USER_ID = "adminUserId"; //$NON-NLS-1$

	public static final String TARGET_ADMIN_PASSWORD = "adminPassword"; //$NON-NLS-1$

	private static final String GLOBAL_STATUS_START = "<jazz:globalFinalizeMigrationStatus>"; //$NON-NLS-1$

	private static final String GLOBAL_STATUS_END = "</jazz:globalFinalizeMigrationStatus>"; //$NON-NLS-1$

	private static final String PARTICIPANT_NAME_START = "<jazz:finalizeMigrationParticipantName>"; //$NON-NLS-1$

	private static final String PARTICIPANT_NAME_END = "</jazz:finalizeMigrationParticipantName>"; //$NON-NLS-1$

	private static final String PARTICIPANT_END = "</jazz:finalizeMigrationParticipant>"; //$NON-NLS-1$

	private static final String PARTICIPANT_REASON_START = "<jazz:finalizeMigrationReason>"; //$NON-NLS-1$

	private static final String PARTICIPANT_REASON_END = "</jazz:finalizeMigrationReason>"; //$NON-NLS-1$

	private static final String PARTICIPANT_SUMMARY_START = "<jazz:finalizeMigrationSummary>"; //$NON-NLS-1$

	private static final String PARTICIPANT_SUMMARY_END = "</jazz:finalizeMigrationSummary>"; //$NON-NLS-1$

	private static final String CDATA_START = "<![CDATA["; //$NON-NLS-1$

	private static final String CDATA_END = "]]>"; //$NON-NLS-1$

	private static final String SUCCESSFUL_MIGRATION = "SUCCESSFUL MIGRATION"; //$NON-NLS-1$

	private static final String FAILED_MIGRATION = "FAILED MIGRATION"; //$NON-NLS-1$

	private static final String RUNNING_MIGRATION = "RUNNING MIGRATION"; //$NON-NLS-1$

	/**
	 * Name of the participant last announced by logProgress; it stays null until the first running
	 * participant is seen, which changes how logDoneParticipant finds a summary.
	 */
	private String runningParticipant;

	@Override
	protected int execute() throws Exception {
		// Returns before the try block, so this path does not reach the doLogout in finally.
		boolean isAdmin = assertJazzAdmins("Finalize migration."); //$NON-NLS-1$
		if (!isAdmin) {
			return 1;
		}
		try {
			// All three parameters are required, and each missing one produces the same message
			// and RC_TARGET_REQUIRED.
			String targetRepositoryURL = getParameter(TARGET_ARGUMENT);
			if (targetRepositoryURL == null) {
				logTargetRequired();
				return RC_TARGET_REQUIRED;
			}
			String targetAdminUserId = getParameter(TARGET_ADMIN_USER_ID);
			if (targetAdminUserId == null) {
				logTargetRequired();
				return RC_TARGET_REQUIRED;
			}
			String targetAdminPassword = getParameter(TARGET_ADMIN_PASSWORD);
			if (targetAdminPassword == null) {
				logTargetRequired();
				return RC_TARGET_REQUIRED;
			}
			logMigrate(targetRepositoryURL);
			int rc = migrate(targetRepositoryURL, targetAdminUserId, targetAdminPassword);
			return rc;
		} catch (TeamRepositoryException e) {
			logError(e.getMessage(), e);
			return RC_FAILED_TO_MIGRATE;
		} finally {
			doLogout();
		}
	}

	/**
	 * A missing start or end tag counts as success. Example:
	 * "...<jazz:globalFinalizeMigrationStatus>RUNNING
	 * MIGRATION</jazz:globalFinalizeMigrationStatus>..." yields "RUNNING MIGRATION", which migrate
	 * neither treats as success nor as failure, so polling continues.
	 */
	private String extractGlobalStatus(String content) {
		int start = content.indexOf(GLOBAL_STATUS_START);
		if (start == -1) {
			return SUCCESSFUL_MIGRATION;
		}
		start += GLOBAL_STATUS_START.length();
		int end = content.indexOf(GLOBAL_STATUS_END, start);
		if (end == -1) {
			return SUCCESSFUL_MIGRATION;
		}
		return content.substring(start, end);
	}

	/**
	 * start is the position of a status string; searching backward from it finds the nearest
	 * preceding name tag, which is the name of the participant whose status was matched. Returns
	 * null if start is -1 or either tag is missing.
	 */
	private String extractParticipantName(String content, int start) {
		if (start == -1) {
			return null;
		}
		start = content.lastIndexOf(PARTICIPANT_NAME_START, start);
		if (start == -1) {
			return null;
		}
		start += PARTICIPANT_NAME_START.length();
		int end = content.indexOf(PARTICIPANT_NAME_END, start);
		if (end == -1) {
			return null;
		}
		return readCDATA(content.substring(start, end));
	}

	private IRawRestClientConnection.Response get(String url) throws TeamRepositoryException, URISyntaxException {
		ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
		IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
		return connection.doGet();
	}

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		String message = NLS.bind(Messages.getString("FinalizeMigrationCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
		return message;
	}

	/**
	 * Used when the HTTP status itself signals failure; the whole response body is logged as the
	 * reason.
	 */
	private void logFailedMigration(Response response) throws IOException {
		String reason = toString(response.getResponseStream());
		String pattern = Messages.getString("FinalizeMigrationCommand.FailedMigrationForReason"); //$NON-NLS-1$
		String message = NLS.bind(pattern, reason);
		logError(message);
	}

	/**
	 * The reason is used only if its start tag lies before the end tag of the failed participant,
	 * so another participant's reason is never reported. Without such a reason, a generic message
	 * naming the participant is logged. If the reason's end tag is missing, nothing is logged.
	 */
	private void logFailedMigration(String content) {
		int start = content.indexOf(FAILED_MIGRATION);
		String name = extractParticipantName(content, start);
		int endParticipant = content.indexOf(PARTICIPANT_END, start);
		start = content.indexOf(PARTICIPANT_REASON_START, start);
		if (start == -1 || start >= endParticipant) {
			String pattern = Messages.getString("FinalizeMigrationCommand.FailedMigration"); //$NON-NLS-1$
			String message = NLS.bind(pattern, name);
			logError(message);
			return;
		}
		start += PARTICIPANT_REASON_START.length();
		int end = content.indexOf(PARTICIPANT_REASON_END, start);
		if (end == -1) {
			return;
		}
		String reason = readCDATA(content.substring(start, end));
		String pattern = Messages.getString("FinalizeMigrationCommand.FailedMigrationOfParticipantForReason"); //$NON-NLS-1$
		String message = NLS.bind(pattern, name, reason);
		logError(message);
	}

	private void logMigrate(String target) {
		String pattern = Messages.getString("FinalizeMigrationCommand.MigratingResources"); //$NON-NLS-1$
		String message = NLS.bind(pattern, target);
		logInfo(message);
	}

	/**
	 * Logs only when the running participant changes, so repeated one-second polls of the same
	 * participant stay quiet. The previous participant's summary is logged before the new name is
	 * stored.
	 */
	private void logProgress(String content) {
		int start = content.indexOf(RUNNING_MIGRATION);
		String name = extractParticipantName(content, start);
		if (name == null) {
			return;
		}
		if (!name.equals(runningParticipant)) {
			logDoneParticipant(content);
			runningParticipant = name;
			String pattern = Messages.getString("FinalizeMigrationCommand.RunningParticipant"); //$NON-NLS-1$
			String message = NLS.bind(pattern, name);
			logInfo(message);
		}
	}

	/**
	 * With a known previous participant, the summary is the first one after that participant's
	 * name in the reply. Before any participant has been seen, the last summary in the reply is
	 * used instead.
	 */
	private void logDoneParticipant(String content) {
		int start;
		if (runningParticipant != null) {
			String message = Messages.getString("FinalizeMigrationCommand.DoneRunningParticipant"); //$NON-NLS-1$
			logInfo(message);
			start = content.indexOf(runningParticipant);
			if (start == -1) {
				return;
			}
			start = content.indexOf(PARTICIPANT_SUMMARY_START, start);
		} else {
			start = content.lastIndexOf(PARTICIPANT_SUMMARY_START);
		}
		if (start == -1) {
			return;
		}
		start += PARTICIPANT_SUMMARY_START.length();
		int end = content.indexOf(PARTICIPANT_SUMMARY_END, start);
		if (end == -1) {
			return;
		}
		String summary = content.substring(start, end);
		logInfo(readCDATA(summary));
	}

	private void logSuccessfulMigration(String content) {
		logDoneParticipant(content);
		String message = Messages.getString("FinalizeMigrationCommand.SuccessfulMigration"); //$NON-NLS-1$
		logInfo(message);
	}

	private void logTargetRequired() {
		String message = Messages.getString("FinalizeMigrationCommand.TargetURLRequired"); //$NON-NLS-1$
		logError(message);
	}

	private int migrate(String targetRepositoryURL, String targetAdminUserId, String targetAdminPassword) throws TeamRepositoryException, URISyntaxException,
			IOException {
		// Each form value is URL-encoded as UTF-8, so characters such as "&" or "=" in the URL or
		// password do not split the form fields.
		Response response = post("/finalizeMigration", "target=" + URLEncoder.encode(targetRepositoryURL, "UTF-8") + "&adminUserId=" + URLEncoder.encode(targetAdminUserId, "UTF-8") + "&adminPassword=" + URLEncoder.encode(targetAdminPassword, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		switch (response.getStatusCode()) {
		case 200:
		// 200 and 202 both start polling; the reply to the POST is discarded, and progress comes
		// only from the GET replies.
		case 202: {
			response = get("/finalizeMigration"); //$NON-NLS-1$
			// Loops until the status is success or failure or a reply is not 200. No attempt limit
			// is applied, and an interrupted sleep simply goes on to the next poll.
			while (response.getStatusCode() == 200) {
				String content = toString(response.getResponseStream());
				String status = extractGlobalStatus(content);
				if (SUCCESSFUL_MIGRATION.equals(status)) {
					logSuccessfulMigration(content);
					return 0;
				}
				if (FAILED_MIGRATION.equals(status)) {
					logFailedMigration(content);
					return RC_FAILED_TO_MIGRATE;
				}
				logProgress(content);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					// Keep trying
				}
				response = get("/finalizeMigration"); //$NON-NLS-1$
			}
			// Reached only when a poll returns something other than 200; that reply's body is
			// logged as the failure reason.
			logFailedMigration(response);
			return RC_FAILED_TO_MIGRATE;
		}
		case 404:
			return 1;
		default:
			logFailedMigration(response);
			return RC_FAILED_TO_MIGRATE;
		}
	}

	/**
	 * Text without the CDATA prefix, or with any unterminated section, is returned unchanged.
	 * Adjacent sections are joined: "<![CDATA[a]]]]><![CDATA[>b]]>" first takes "a]]" (end found
	 * at 12), then ">b" (end at 26, and 26+3 equals the length 29), and returns "a]]>b".
	 */
	private String readCDATA(String cdata) {
		if (!cdata.startsWith(CDATA_START)) {
			return cdata;
		}
		int start = CDATA_START.length();
		int end = cdata.indexOf(CDATA_END, start);
		if (end == -1) {
			return cdata;
		}
		if (end + CDATA_END.length() == cdata.length()) {
			return cdata.substring(start, end);
		}
		StringBuilder buffer = new StringBuilder();
		do {
			buffer.append(cdata, start, end);
			start = cdata.indexOf(CDATA_START, end);
			if (start == -1) {
				return cdata;
			}
			start += CDATA_START.length();
			end = cdata.indexOf(CDATA_END, start);
			if (end == -1) {
				return cdata;
			}
		} while (end + CDATA_END.length() < cdata.length());
		buffer.append(cdata, start, end);
		return buffer.toString();
	}

	/**
	 * The declared content length is the UTF-8 byte count, not the character count, so non-ASCII
	 * form values are sent in full.
	 */
	private IRawRestClientConnection.Response post(String url, String form) throws TeamRepositoryException, URISyntaxException {
		ITeamRawRestServiceClient rawRestServiceClient = teamRepository().getRawRestServiceClient();
		IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
		byte[] content = form.getBytes(StandardCharsets.UTF_8);
		return connection.doPost(new ByteArrayInputStream(content), content.length, "application/x-www-form-urlencoded; charset=UTF-8"); //$NON-NLS-1$
	}

	/**
	 * A null stream yields an empty string. The text is decoded as UTF-8 one char at a time until
	 * end of stream, and the stream is closed even when reading fails.
	 */
	private String toString(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return ""; //$NON-NLS-1$
		}
		try {
			StringBuilder buffer = new StringBuilder();
			Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			int c;
			while ((c = reader.read()) != -1) {
				buffer.append((char) c);
			}
			return buffer.toString();
		} finally {
			inputStream.close();
		}
	}
}
