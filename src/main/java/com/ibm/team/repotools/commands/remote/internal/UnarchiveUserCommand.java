/*
 * Clears the archived flag on the repository user named by the "userId" parameter and reports the
 * outcome as an integer return code. execute first checks admin rights and rejects the built-in
 * ADMIN and GUEST ids. It then looks the user up through fetchContributor and saves the change
 * through unarchiveUser. The helpers log their own messages, so execute only maps each result to a
 * code and always logs out once past the admin check.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import org.eclipse.osgi.util.NLS;

public class UnarchiveUserCommand extends RemoteRepositoryCommand {

    /**
     * Return codes for execute; the missing-admin-rights case returns a literal 1 rather than a
     * named constant.
     */
    public static final int RC_ERROR_RETRIEVING_USER = 2;
    public static final int RC_ERROR_UNARCHIVING_USER = 3;
    public static final int RC_CANNOT_UNARCHIVE_ADMIN_OR_GUEST_USER = 4;
    public static final int RC_SUCCESSFULLY_UNARCHIVED_USER = 10;
    public static final int RC_USER_NOT_ARCHIVED = 11;

    protected static final String AUDIT_UNARCHIVE_USER = Messages.getString("UnarchiveUserCommand.auditUnarchiveUser"); //$NON-NLS-1$

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		String message = NLS.bind(Messages.getString("UnarchiveUserCommand.NotAnAdminUser"), //$NON-NLS-1$
				userId, repositoryURL);
		return message;
	}

    protected int execute() throws Exception {
        // The audit text and the target user id are passed to the permission check; a false result
        // ends the command before any lookup or logout.
        boolean isAdmin = assertJazzAdmins(AUDIT_UNARCHIVE_USER, getUserid());
        if (!isAdmin) {
            return 1;
        }

        try {
            String userId = getUserid();
            // The match is exact and case-sensitive on the raw parameter, while trimming happens
            // only inside fetchContributor; a null parameter throws here, and the finally block
            // still runs.
            if (userId.equals("ADMIN") ||  userId.equals("GUEST")) { //$NON-NLS-1$ $NON-NLS-2$
                String message = Messages.getString("UnarchiveUserCommand.CannotUnarchiveAdminAndGuestUsers"); //$NON-NLS-1$
                logInfo(message);
                return RC_CANNOT_UNARCHIVE_ADMIN_OR_GUEST_USER;
            }
            IContributor contributor = fetchContributor(userId);
            // Null means either "no such user" or a lookup exception, and fetchContributor has
            // already logged which one.
            if (contributor == null)
                return RC_ERROR_RETRIEVING_USER;

            // A user who is already active is left unsaved and reported with its own code, 11.
            if (!contributor.isArchived()) {
                logUserNotArchived(userId);
                return RC_USER_NOT_ARCHIVED;
            }
            int rc = unarchiveUser(contributor);
            return rc;
        }
        finally {
            // Runs on every return and on any exception once past the admin check.
            doLogout();
        }
    }

    private String getUserid() {
        String userId = getParameter("userId"); //$NON-NLS-1$
        return userId;
    }

    private IContributor fetchContributor(String userId) {
        // The id is trimmed, so a padded parameter such as " jdoe " is looked up and reported as
        // "jdoe".
        userId = userId.trim();
        try {
            IContributorService contribService = getContributorService();
            IContributorHandle contributorHandle = contribService.fetchContributorByUserId(userId);
            if (contributorHandle == null) {
                String pattern = Messages.getString("UnarchiveUserCommand.UserDoesNotExist"); //$NON-NLS-1$
                String message = NLS.bind(pattern, userId);
                logError(message);
                return null;
            }
            // Resolves the handle to the full item; the cast assumes the fetched item is a
            // contributor.
            IContributor contributor = (IContributor) fetchItem(contributorHandle);
            return contributor;
        }
        catch (Exception e) {
            String pattern = Messages.getString("UnarchiveUserCommand.ErrorRetrievingUser"); //$NON-NLS-1$
            String message = NLS.bind(pattern, userId);
            logError(message, e);
            return null;
        }
    }

    private int unarchiveUser(IContributor contributor) {
        try {
            IContributorService contribService = getContributorService();
            // The change is made on a working copy, which is what gets saved; the fetched
            // contributor only supplies the user id for messages.
            IContributor contributorWorkingCopy = (IContributor)contributor.getWorkingCopy();
            contributorWorkingCopy.setArchived(false);
            contribService.saveContributor(contributorWorkingCopy);
            logSuccessMessage(contributor.getUserId());
            return RC_SUCCESSFULLY_UNARCHIVED_USER;
        }
        catch (Exception e) {
            String pattern = Messages.getString("UnarchiveUserCommand.ErrorUnarchivingUser"); //$NON-NLS-1$
            String message = NLS.bind(pattern, contributor.getUserId());
            logError(message,e);
            return RC_ERROR_UNARCHIVING_USER;
        }
    }

    private void logSuccessMessage(String userId) {
        String pattern = Messages.getString("UnarchiveUserCommand.UserUnarchivedSuccessfully"); //$NON-NLS-1$
        String message = NLS.bind(pattern, userId);
        logInfo(message);
    }

    private void logUserNotArchived(String userId) {
        String pattern = Messages.getString("UnarchiveUserCommand.UserNotArchived"); //$NON-NLS-1$
        String message = NLS.bind(pattern, userId);
        logInfo(message);
    }
}
