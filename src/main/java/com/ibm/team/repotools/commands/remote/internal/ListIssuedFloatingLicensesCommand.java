/*
 * Lists the floating license leases that are currently active, as seen by the license admin
 * service. After the admin check, execute fetches the used-license info, logs a count line, and
 * then logs one four-line block per lease giving the license name, user ID, user name and minutes
 * left. The service is looked up once and cached in a field. Any exception while listing becomes
 * exit code 2, and logout runs in a finally block whatever the outcome.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

public class ListIssuedFloatingLicensesCommand extends RemoteRepositoryCommand {

	private static final String NLS_ACTIVE_LEASE_LICENSE = "ListIssuedFloatingLicensesCommand.ActiveLeaseLicense";
	
	private static final String NLS_ACTIVE_LEASE_USER_NAME = "ListIssuedFloatingLicensesCommand.ActiveLeaseUserName";
	
	private static final String NLS_ACTIVE_LEASE_USER_ID = "ListIssuedFloatingLicensesCommand.ActiveLeaseUserId";
	
	private static final String NLS_ACTIVE_LEASE_TIMEOUT = "ListIssuedFloatingLicensesCommand.ActiveLeaseTimeout";

	private static final String NLS_NOT_AN_ADMIN_USER = "ListIssuedFloatingLicensesCommand.NotAnAdminUser";
	
	private static final String NLS_NUMBER_OF_ACTIVE_LEASES = "ListIssuedFloatingLicensesCommand.NumberOfActiveLeases";
	
	public static final int RC_ERROR_RETRIEVING_LICENSES = 2;

	public static final int RC_NOT_LOGGED_IN = 3;

	private static final char NEW_LINE = '\n';
	
	/**
	 * Filled lazily by getLicenseAdminService2 and reused afterwards.
	 */
	private ILicenseAdminService2 licenseAdminService2;

	/**
	 * 125 is only the initial capacity; the buffer grows for longer messages.
	 */
	private String createActiveLeaseMessage(final LicenseLeaseDTO activeLease) {
		final StringBuffer buffer = new StringBuffer(125);
		
		printActiveLeaseMessageOn(buffer, activeLease);
		
		return buffer.toString();
	}
	
	@Override
	protected int execute() throws Exception {
		boolean isAdmin= assertJazzAdmins("List issued licenses.");
		if (isAdmin == false) {
			return 1;
		}

		int rc= 0;
		
		try {
			logActiveLicenses();
		} catch (Exception e) {
			rc= RC_ERROR_RETRIEVING_LICENSES;
		} finally {
			doLogout();
		}
		
		return rc;
	}

	private List<LicenseLeaseDTO> getActiveLeases() throws TeamRepositoryException {
		final ILicenseAdminService2 service = getLicenseAdminService2();
		final UsedLicenseInfoDTO usedLicenseInfo = service.getUsedLicenseInfo();
		List<LicenseLeaseDTO> activeLeases = getActiveLeases(usedLicenseInfo);
		// A null lease list is treated as empty, so the count line reports 0 and no blocks follow.
		if(activeLeases ==null){
			activeLeases = Collections.emptyList();
		}
		return activeLeases;
	}
	
	private List<LicenseLeaseDTO> getActiveLeases(final UsedLicenseInfoDTO usedLicenseInfo) {
		return usedLicenseInfo.getActiveLeases();
	}
	
	@Override
	protected String getJazzPermissionsRequiredErrorMessage(
			String userId, 
			String repositoryURL) {
		String pattern= Messages.getString(NLS_NOT_AN_ADMIN_USER);
		
		return NLS.bind(pattern, userId, repositoryURL);
	}

	private ILicenseAdminService2 getLicenseAdminService2() throws TeamRepositoryException {
		// Synchronized so that concurrent callers share a single service lookup.
		synchronized (this) {
			if (licenseAdminService2 == null) {
				licenseAdminService2 = getServiceFromClientLibrary(ILicenseAdminService2.class);
			}
			
			return licenseAdminService2;
		}
	}

	private long getTimeoutMinutes(LicenseLeaseDTO activeLease) {
		final Timestamp endDate= activeLease.getEndDate();
		
		final long endDateMilliseconds = endDate.getTime();
		
		final long nowMilliseconds = System.currentTimeMillis();
		
		// Integer division truncates toward zero: 150000 ms left gives 150 s, which is 2 minutes.
		// A lease that ended 90000 ms ago gives -90 s, which is -1 minute.
		final long timeoutMilliseconds = endDateMilliseconds - nowMilliseconds;
		
		final long timeoutSeconds = timeoutMilliseconds / 1000;
		
		final long timeoutMinutes = timeoutSeconds / 60;
		
		return timeoutMinutes;
	}
	
	private void logActiveLeases(final List<LicenseLeaseDTO> activeLeases) {
		for (final LicenseLeaseDTO activeLease : activeLeases) {
			final String message = createActiveLeaseMessage(activeLease);
			
			logInfo(message);
		}
	}

	private void logActiveLicenses() throws TeamRepositoryException {
		final List<LicenseLeaseDTO> activeLeases = getActiveLeases();
		
		logNumberOfActiveLeases(activeLeases);
		
		logActiveLeases(activeLeases);
	}
	
	private void logNumberOfActiveLeases(List<LicenseLeaseDTO> activeLeases) {
		final String pattern= Messages.getString(NLS_NUMBER_OF_ACTIVE_LEASES);
		
		final int count= activeLeases.size();
		
		// The trailing newline separates the count line from the first lease block.
		final String message= new StringBuilder(NLS.bind(pattern, count)).append(NEW_LINE).toString();
		
		logInfo(message);
	}

	/**
	 * Fixed output order: license name, user ID, user name and timeout, each on its own line.
	 */
	private void printActiveLeaseMessageOn(final StringBuffer buffer, final LicenseLeaseDTO activeLease) {
		printLicenseNameOn(buffer, activeLease);
		
		printUserIdOn(buffer, activeLease);
		
		printUserNameOn(buffer, activeLease);
		
		printTimeoutOn(buffer, activeLease);
	}

	private void printLicenseNameOn(StringBuffer buffer, LicenseLeaseDTO activeLease) {
		final String pattern = Messages.getString(NLS_ACTIVE_LEASE_LICENSE);
		
		final String licenseName= activeLease.getLicenseName();
		
		final String message = NLS.bind(pattern, licenseName);
		
		buffer.append(message);
		
		buffer.append(NEW_LINE);
	}

	private void printTimeoutOn(StringBuffer buffer, LicenseLeaseDTO activeLease) {
		final String pattern = Messages.getString(NLS_ACTIVE_LEASE_TIMEOUT);
		
		final long timeoutMinutes = getTimeoutMinutes(activeLease);
		
		final String message = NLS.bind(pattern, timeoutMinutes);
		
		buffer.append(message);
		
		buffer.append(NEW_LINE);
	}

	private void printUserIdOn(StringBuffer buffer, LicenseLeaseDTO activeLease) {
		final String pattern = Messages.getString(NLS_ACTIVE_LEASE_USER_ID);
		
		final String userId= activeLease.getUserId();
		
		final String message = NLS.bind(pattern, userId);
		
		buffer.append(message);
		
		buffer.append(NEW_LINE);
	}

	private void printUserNameOn(StringBuffer buffer, LicenseLeaseDTO activeLease) {
		String pattern= Messages.getString(NLS_ACTIVE_LEASE_USER_NAME);
		
		String userName= activeLease.getUserName();
		
		String message= NLS.bind(pattern, userName);
		
		buffer.append(message);
		
		buffer.append(NEW_LINE);
	}

}
