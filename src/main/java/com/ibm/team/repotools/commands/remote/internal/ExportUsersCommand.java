/*
 * Writes every contributor in the repository to a UTF-8 text file, one comma-separated line per
 * user: user id (prefixed with "#" when isDefaultUser is true), name, e-mail, bracketed licenses,
 * bracketed groups and a 0/1 archived flag. execute refuses to replace an existing file unless
 * overwrite is set, requires a Jazz admin, then pages through an all-contributors query 50 items
 * at a time and hands each page to exportContributor. A failure on one user is logged and counted
 * instead of stopping the export. The counters and timestamps on the instance are shared by the
 * log helpers and decide the return code.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Exports Jazz Users
 */
public class ExportUsersCommand extends AbstractUserCommand {

	/**
	 * Returned when the target file exists and overwrite was not requested; nothing is queried or
	 * written in that case.
	 */
	public static final int RC_USERS_NOT_EXPORTED = 2;

	/**
	 * Returned after the full pass when at least one contributor failed; the users that succeeded
	 * are still in the file.
	 */
	public static final int RC_ERROR_EXPORTING_USERS = 3;

	/**
	 * Returned when no contributor failed; a caller who is not a Jazz admin gets 1 instead.
	 */
	public static final int RC_USERS_EXPORTED = 10;

	private static final String TO_FILE_ARGUMENT = "toFile"; //$NON-NLS-1$

	public static final String OVERWRITE_ARGUMENT = "overwrite"; //$NON-NLS-1$

	private static final char COMMA = ',';

	private static final char NEWLINE = '\n';

	private static final char OPEN_PAREN = '[';

	private static final char CLOSE_PAREN = ']';

	private static final char SEMICOLON = ';';

	private IExternalUserRegistryService externalUserRegistryService;

	/**
	 * Set by logBeginExportingUsers and read by logEndExportingUsers to report the total elapsed
	 * milliseconds.
	 */
	private long beginExportTime;

	/**
	 * One field serves every user because users are exported one after another, so each
	 * logExportedUser pairs with the most recent logExportingUser.
	 */
	private long beginUserExportTime;

	/**
	 * Incremented only by logExportedUser, so it counts users whose line was written without an
	 * exception.
	 */
	private long numberOfUsersExported;

	/**
	 * Incremented by logErrorExportingUser; any value above zero turns the result into
	 * RC_ERROR_EXPORTING_USERS.
	 */
	private long errorExportingUsers;

	@Override
	protected int execute() throws Exception {
		boolean overwrite = overwrite();
		// Do not allow overwriting unless user specified overwrite=yes
		if (!overwrite) {
			// The existence check runs before the admin check and before the file is opened,
			// because FileOutputStream would truncate an existing file.
			boolean exists = toFileExists();
			if (exists) {
				logToFileExistsError();
				return RC_USERS_NOT_EXPORTED;
			}
		}
		boolean isAdmin = assertJazzAdmins("Export users."); //$NON-NLS-1$
		if (!isAdmin) {
			return 1;
		}
		IQueryService queryService = getQueryService();
		IItemQuery allContributorsQuery = createAllContributorsQuery();
		// Only the first page of 50 handles is fetched here; the loop below asks for each further
		// page with the same token and page size.
		IItemQueryPage itemQueryPage = queryService.queryItems(allContributorsQuery, IQueryService.EMPTY_PARAMETERS, 50);
		String filename = getToFile();
		OutputStream fileOutputStream = new FileOutputStream(filename);
		Writer outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
		Writer writer = new BufferedWriter(outputStreamWriter);
		logBeginExportingUsers();
		try {
			boolean hasMoreItems = true;
			while (hasMoreItems) {
				List<IItemHandle> contributorHandles = itemQueryPage.getItemHandles();
				List<IItem> contributors = fetchItems(contributorHandles);
				// Handles are resolved to full items one page at a time, so no more than one page
				// of contributors is held in memory.
				exportContributors(writer, contributors);

				hasMoreItems = itemQueryPage.hasNext();
				if (hasMoreItems) {
					itemQueryPage = (IItemQueryPage) queryService.fetchPage(itemQueryPage.getToken(), itemQueryPage.getNextStartPosition(), 50);
				}
			}
		} finally {
			// Runs in finally so the totals are logged and buffered lines reach the file even when
			// a page fetch throws.
			logEndExportingUsers();
			writer.flush();
			writer.close();
		}
		return errorExportingUsers > 0 ? RC_ERROR_EXPORTING_USERS : RC_USERS_EXPORTED;
	}

	private IItemQuery createAllContributorsQuery() {
		BaseContributorQueryModel.ContributorQueryModel queryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IItemQuery allContributorsQuery = IItemQuery.FACTORY.newInstance(queryModel);
		return allContributorsQuery;
	}

	/**
	 * A null result from fetchItems is treated as an empty page.
	 */
	private void exportContributors(Writer writer, List<IItem> contributors) {
		if (contributors == null) {
			return;
		}
		for (IItem item : contributors) {
			IContributor contributor = (IContributor) item;
			exportContributor(writer, contributor);
		}
	}

	/**
	 * Catching Exception here keeps one bad contributor from aborting the rest; the failure only
	 * raises errorExportingUsers.
	 */
	private void exportContributor(Writer writer, IContributor contributor) {
		try {
			logExportingUser(contributor.getUserId());
			String[] licenseAssignments = getLicenseAssignments(contributor);
			String[] groups = fetchGroups(contributor);
			exportContributor(writer, contributor, licenseAssignments, groups);
			logExportedUser(contributor.getUserId());
		} catch (Exception e) {
			logErrorExportingUser(contributor.getUserId(), e);
		}
	}

	private String[] getLicenseAssignments(IContributor contributor) throws TeamRepositoryException {
		ILicenseAdminService licenseAdminService = getLicenseAdminService();
		String[] assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		return assignedLicenses;
	}

	/**
	 * Groups are optional: null is returned when the external registry cannot be queried, the user
	 * is unknown to it, or the lookup fails for a default user. Any other lookup failure is
	 * rethrown and counted as an export error by the caller.
	 */
	private String[] fetchGroups(IContributor contributor) throws TeamRepositoryException {
		IExternalUserRegistryService userRegistryService = getExternalUserRegistryService();
		boolean isQueryable = userRegistryService.isExternalRegistryQueryable();
		if (!isQueryable) {
			return null;
		}
		try {
			String[] groups = userRegistryService.fetchGroupsForUser(contributor.getUserId());
			return groups;
		} catch (UnknownUserException e) {
			return null;
		} catch (TeamRepositoryException e) {
			String userId = contributor.getUserId();
			boolean isDefaultUser = isDefaultUser(userId, contributor.getItemId());
			if (isDefaultUser) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Builds the whole line in memory and writes it only once all fields are assembled, so a
	 * failure while building leaves no partial line. Example: user "jdoe", not archived, licenses
	 * {"a","b"}, no groups gives "jdoe,<name>,<email>,[a;b],,0".
	 */
	private void exportContributor(Writer writer, IContributor contributor, String[] assignedLicenses, String[] groups) throws IOException {
		StringBuffer buffer = new StringBuffer(100);
		appendContributorUserId(buffer, contributor.getUserId(), contributor.getItemId());
		buffer.append(COMMA);
		appendContributorName(buffer, contributor.getName());
		buffer.append(COMMA);
		appendContributorEmail(buffer, contributor.getEmailAddress());
		buffer.append(COMMA);
		appendLicensesToBuffer(buffer, assignedLicenses);
		buffer.append(COMMA);
		appendGroupsToBuffer(buffer, groups);
		buffer.append(COMMA);
		appendArchivedToBuffer(buffer, contributor);
		writer.write(buffer.toString());
		writer.write(NEWLINE);
	}

	private void appendContributorUserId(StringBuffer buffer, String userId, UUID itemId) {
		boolean isDefaultUser = isDefaultUser(userId, itemId);
		if (isDefaultUser) {
			// The "#" marker is written before escapeString runs, so it is kept apart from the
			// escaped user id.
			buffer.append("#");
		}
		String escaped = escapeString(userId);
		buffer.append(escaped);
	}

	private void appendContributorName(StringBuffer buffer, String name) {
		String escaped = escapeString(name);
		buffer.append(escaped);
	}

	private void appendContributorEmail(StringBuffer buffer, String emailAddress) {
		String escaped = escapeString(emailAddress);
		buffer.append(escaped);
	}

	private void appendLicensesToBuffer(StringBuffer buffer, String[] licensesToAppend) {
		appendStringArrayToBuffer(buffer, licensesToAppend);
	}

	private void appendGroupsToBuffer(StringBuffer buffer, String[] groups) {
		appendStringArrayToBuffer(buffer, groups);
	}

	/**
	 * Null or empty arrays add nothing, which leaves an empty field between two commas. For
	 * {"x","y","z"} the loop appends "[x;y;z]": a semicolon follows every value except the last,
	 * which gets the closing bracket instead.
	 */
	private void appendStringArrayToBuffer(StringBuffer buffer, String[] arrayToAppend) {
		if (arrayToAppend == null || arrayToAppend.length == 0) {
			return;
		}
		buffer.append(OPEN_PAREN);
		int size = arrayToAppend.length;
		int lengthProcessed = 0;
		for (String value : arrayToAppend) {
			buffer.append(value);
			lengthProcessed++;
			if (size == lengthProcessed) {
				buffer.append(CLOSE_PAREN);
				break;
			}
			buffer.append(SEMICOLON);
		}
	}

	private void appendArchivedToBuffer(StringBuffer buffer, IContributor contributor) {
		if (contributor.isArchived()) {
			buffer.append('1');
		} else {
			buffer.append('0');
		}
	}

	private String getToFile() {
		String value = getParameter(TO_FILE_ARGUMENT);
		return value;
	}

	private boolean toFileExists() {
		String filename = getToFile();
		File file = new File(filename);
		boolean exists = file.exists();
		return exists;
	}

	private void logToFileExistsError() {
		String binaryParameterPattern = "{0}={1}"; //$NON-NLS-1$
		// Produces the literal text the user must add to the command line, bound into the
		// localized "file already exists" message together with the file name.
		String binaryParameter = NLS.bind(binaryParameterPattern, OVERWRITE_ARGUMENT, "yes"); //$NON-NLS-1$
		String filename = getToFile();
		String pattern = Messages.getString("ExportUsersCommand.FileAlreadyExists"); //$NON-NLS-1$
		String message = NLS.bind(pattern, filename, binaryParameter);
		logError(message);
	}

	private boolean overwrite() {
		return getBooleanParameter(OVERWRITE_ARGUMENT);
	}

	/**
	 * Looked up on first use and cached; the synchronized block keeps two threads from both
	 * performing the lookup.
	 */
	private IExternalUserRegistryService getExternalUserRegistryService() throws TeamRepositoryException {
		synchronized (this) {
			if (externalUserRegistryService == null) {
				externalUserRegistryService = getServiceFromClientLibrary(IExternalUserRegistryService.class);
			}
			return externalUserRegistryService;
		}
	}

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		String message = NLS.bind(Messages.getString("ExportUsersCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
		return message;
	}

	private void logBeginExportingUsers() {
		beginExportTime = System.currentTimeMillis();
		logInfo(Messages.getString("ExportUsersCommand.ExportingUsers")); //$NON-NLS-1$
	}

	/**
	 * Prints a blank line first so that the summary stands apart from the per-user messages above
	 * it.
	 */
	private void logEndExportingUsers() {
		logNewLine();
		long duration = System.currentTimeMillis() - beginExportTime;
		logInfo(NLS.bind(Messages.getString("ExportUsersCommand.ExportedUsers"), numberOfUsersExported, duration)); //$NON-NLS-1$
		logInfo(NLS.bind(Messages.getString("ExportUsersCommand.ErrorExportedUsers"), errorExportingUsers)); //$NON-NLS-1$
	}

	private void logExportingUser(String userId) {
		beginUserExportTime = System.currentTimeMillis();
		String message = NLS.bind(Messages.getString("ExportUsersCommand.ExportingUser"), userId); //$NON-NLS-1$
		logInfo(message);
	}

	private void logExportedUser(String userId) {
		long duration = System.currentTimeMillis() - beginUserExportTime;
		numberOfUsersExported++;
		String message = NLS.bind(Messages.getString("ExportUsersCommand.ExportedUser"), userId, duration); //$NON-NLS-1$
		logExtraInfo(message);
	}

	private void logErrorExportingUser(String userId, Throwable throwable) {
		errorExportingUsers++;
		String message = NLS.bind(Messages.getString("ExportUsersCommand.ErrorExportingUser"), userId); //$NON-NLS-1$
		logError(message, throwable);
	}
}
