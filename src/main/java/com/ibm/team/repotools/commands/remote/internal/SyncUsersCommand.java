/*
 * Triggers a synchronization of users from the external user registry for callers who pass the
 * Jazz admin check. execute obtains the registry service, which is cached per instance, checks
 * canSynchronizeUsers, calls synchronizeUsers and logs an event-feed URL built from the repository
 * URI. Return codes are 1 for non-admins, 4 when no registry service is available, 3 when sync is
 * refused or any exception occurs, and 0 once synchronizeUsers returns. Logout runs in the finally
 * block on every path after the admin check.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import org.eclipse.osgi.util.NLS;

public class SyncUsersCommand extends RemoteRepositoryCommand {
	public static final int RC_ERROR_SYNCHRONIZING_USERS = 3;
	
	public static final int RC_ERROR_INITIALIZING_USER_REGISTRY_SERVICE = 4;	

	private static final String SLASH = "/";

	/**
	 * Appended after the repository URI by constructFeedURL to form the logged feed URL.
	 */
	private static final String LDAP_EVENT_PROVIDER = "events?provider=ldapnightlysync";

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		String message = NLS.bind(Messages.getString("SyncUsersCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$ 
		return message;
	}
	
	@Override
	protected int execute() throws Exception {
		boolean isAdmin = assertJazzAdmins("Synchronize users."); //$NON-NLS-1$ 
		if (!isAdmin) {
			return 1;
		}
		try {
			IExternalUserRegistryService userRegistryService = getExternalUserRegistryService();
			if (userRegistryService == null) {
				String message = Messages.getString("SyncUsersCommand.ErrorInitializingUserDirectory");//$NON-NLS-1$
				logError(message);
				return RC_ERROR_INITIALIZING_USER_REGISTRY_SERVICE;
			}
			try {
				// A false answer is reported with the registry type from getExternalRegistryType.
				boolean canSyncUsers = userRegistryService.canSynchronizeUsers();
				if (!canSyncUsers) {
					String userRegistryType = userRegistryService.getExternalRegistryType();
					String pattern = Messages.getString("SyncUsersCommand.CannotSyncUsers");//$NON-NLS-1$
					String message = NLS.bind(pattern, userRegistryType);
					logError(message);
					return RC_ERROR_SYNCHRONIZING_USERS;
				}
			} catch (UnsupportedOperationException e) {
				String message = e.getMessage();
				logError(message);
				return RC_ERROR_SYNCHRONIZING_USERS;
			}
			// Code 0 reflects only that this call returned without an exception.
			userRegistryService.synchronizeUsers();
			String ldapSyncFeedURL = constructFeedURL();
			String pattern = Messages.getString("SyncUsersCommand.SyncUsersRunning");//$NON-NLS-1$
			String message = NLS.bind(pattern, ldapSyncFeedURL);
			logInfo(message);
			return 0;
		} catch (Exception e) {
			String message = Messages.getString("SyncUsersCommand.ErrorSynchronizingUsers");//$NON-NLS-1$
			logError(message, e);
			return RC_ERROR_SYNCHRONIZING_USERS;
		} finally {
			doLogout();
		}
	}
	
    /**
     * Cached per command instance; a null result is not kept, so the next call asks the client
     * library again.
     */
    private IExternalUserRegistryService externalUserRegistryService;
	private IExternalUserRegistryService getExternalUserRegistryService() throws TeamRepositoryException {
		// Locking on this keeps two threads from both fetching and assigning the cached service.
		synchronized (this) {
			if (externalUserRegistryService == null) {
				externalUserRegistryService = getServiceFromClientLibrary(IExternalUserRegistryService.class);
			}
			return externalUserRegistryService;
		}
	}

	/**
	 * getRepositoryURI must not be null, since endsWith is called on it. A URI ending "/jts" gets
	 * "/events?provider=ldapnightlysync" appended, while one ending "/jts/" gets only
	 * "events?provider=ldapnightlysync", so the slash is never doubled.
	 */
	private String constructFeedURL() {
		StringBuffer ldapSyncFeedURL = new StringBuffer(100);
		String repositoryURL = getRepositoryURI();
		ldapSyncFeedURL.append(repositoryURL);
		if (!repositoryURL.endsWith(SLASH)) {
			ldapSyncFeedURL.append(SLASH);
		}
		ldapSyncFeedURL.append(LDAP_EVENT_PROVIDER);
		return ldapSyncFeedURL.toString();
	}
}
