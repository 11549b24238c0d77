/*
 * Lists every contributor license type the server reports, one numbered block per type, for
 * callers who pass the Jazz admin check. execute first collects the default license IDs and, when
 * the "inDB" parameter is "true", the IDs persisted in the database, then logs each type's flags
 * and descriptive fields; the "extraData" parameter adds version and functional status.
 * isLicenseActive and hasExpiredTrial derive the active flag from the disabled reason and the
 * trial dates. Any exception inside the try block maps to return code 2, and logout runs on every
 * path after the admin check.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ILicenseAdminRestService;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class ListLicensesCommand extends RemoteRepositoryCommand {
    /**
     * Returned when any exception is thrown while gathering or logging license data, including
     * failures of the default or in-DB lookups.
     */
    public static final int RC_ERROR_RETRIEVING_LICENSES = 2;
    /**
     * Returned when getLicenseAdminService yields null; logout still runs through the finally
     * block.
     */
    public static final int RC_NOT_LOGGED_IN = 3;

    @Override
    protected int execute() throws Exception {
        // Non-admin callers get code 1 before the try block is entered, so doLogout in the finally
        // block does not run for them.
        boolean isAdmin = assertJazzAdmins("List licenses.");
        if (!isAdmin) {
            return 1;
        }
        try {
            ILicenseAdminService adminService = getLicenseAdminService();
            if (adminService == null) {
                return RC_NOT_LOGGED_IN;
            }
            // Both lookups run before the header is logged, so a failure in either returns code 2
            // before any license is printed; when enabled, the in-DB lookup logs its count line
            // ahead of the header.
            ArrayList<String> defaults = getDefaultLicenses();
            List<String> inDBLicenses = getPersistedInDBLicenses();
            String message = Messages.getString("ListLicensesCommand.CALsAvailableAre"); //$NON-NLS-1$ 
            logInfo(message);
            // Boolean.parseBoolean ignores case, so "TRUE" also turns on the extra lines; an
            // absent parameter falls back to "false".
            boolean logExtra = Boolean.parseBoolean(getParameter("extraData", "false")); //$NON-NLS-1$ //$NON-NLS-2$ 
            IContributorLicenseType[] types = adminService.getLicenseTypes();
            // One-based counter shown in each header, so the first type is printed as 1 and the
            // second as 2.
            int i = 1;
            for(IContributorLicenseType licenseType : types) {
                String licenseIdHeader = NLS.bind(Messages.getString("ListLicensesCommand.LicenseIdHeaderInfo"), i, licenseType.getId()); //$NON-NLS-1$ 
                String productName = NLS.bind(Messages.getString("ListLicensesCommand.ProductNameInfo"), licenseType.getProductName()); //$NON-NLS-1$ 
                String editionName = NLS.bind(Messages.getString("ListLicensesCommand.EditionNameInfo"), licenseType.getEditionName(), licenseType.getVariantName()); //$NON-NLS-1$ 
                String licenseName = NLS.bind(Messages.getString("ListLicensesCommand.LicenseNameInfo"), licenseType.getName()); //$NON-NLS-1$ 
                String licenseDescription = NLS.bind(Messages.getString("ListLicensesCommand.LicenseDescriptionInfo"), licenseType.getDescription()); //$NON-NLS-1$ 
                // A type is shown as default when its ID equals one of the IDs from the default
                // license provider.
                String licenseDefault = NLS.bind(Messages.getString("ListLicensesCommand.LicenseIsDefault"), Boolean.valueOf(defaults.contains(licenseType.getId()))); //$NON-NLS-1$
                String licenseActive = NLS.bind(Messages.getString("ListLicensesCommand.LicenseIsActive"), Boolean.valueOf(isLicenseActive(licenseType))); //$NON-NLS-1$
                logInfo(licenseIdHeader);
                // The in-DB marker can only appear when "inDB" was requested, because otherwise
                // the list is empty.
                if (inDBLicenses.contains(licenseType.getId())) {
                	logInfoWithTab(Messages.getString("ListLicensesCommand.LicenseInDB"));
                }
                logInfoWithTab(licenseDefault);
                logInfoWithTab(licenseActive);
                logInfoWithTab(productName);
                logInfoWithTab(editionName);
                logInfoWithTab(licenseName);
                logInfoWithTab(licenseDescription);
                if (logExtra) {
                    String s;
                    s = NLS.bind(Messages.getString("ListLicensesCommand.LicenseVersion"), licenseType.getVersion()); //$NON-NLS-1$ 
                    logInfoWithTab(s);
                    s = NLS.bind(Messages.getString("ListLicensesCommand.LicenseIsFunctional"), Boolean.valueOf(licenseType.isFunctional())); //$NON-NLS-1$ 
                    logInfoWithTab(s);
                }
                // The blank line separates one license block from the next.
                logNewLine();
                i++;
            }
            return 0;
        } catch (Exception e) {
            String errorMessage = Messages.getString("ListLicensesCommand.ErrorRetrievingLicense"); //$NON-NLS-1$ 
            logError(errorMessage, e);
            return RC_ERROR_RETRIEVING_LICENSES;
        } finally {
            doLogout();
        }
    }

    /**
     * Fetches the REST license service under the shared LOCK on each call, with no caching in this
     * class.
     */
    private ILicenseAdminRestService getLicenseAdminRestService() throws TeamRepositoryException {
        ILicenseAdminRestService serviceFromClientLibrary;
        synchronized (LOCK) {
            serviceFromClientLibrary = getServiceFromClientLibrary(ILicenseAdminRestService.class);
        }
        return serviceFromClientLibrary;
    }

    /**
     * Non-trial types never count as expired. For a trial not yet activated, the unactivated-trial
     * deadline is compared; otherwise the normal expiration time is used. Because before() is
     * strict, an expiry equal to now is not yet expired; an expiry one minute earlier than now is.
     */
    private boolean hasExpiredTrial(IContributorLicenseType licenseType) {
        if (licenseType.isTrial() == false) {
            return false;
        }
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        if (licenseType.hasUnactivatedTrial()) {
            Timestamp trialExpTime = licenseType.getUnactivatedTrialExpirationTime();
            return trialExpTime.before(nowTime);
        } else {
            Timestamp expTime = licenseType.getExpirationTime();
            return expTime.before(nowTime);
        }
    }

    /**
     * A type is active only with no disabled reason, no unactivated trial and no expired trial. An
     * activated trial whose expiration is still ahead is active, while an unactivated trial is
     * reported inactive even before its deadline.
     */
    private boolean isLicenseActive(IContributorLicenseType licenseType) {
        if (licenseType.getDisabledReason() != null) {
            return false;
        }
        boolean hasUnactivatedTrial = licenseType.hasUnactivatedTrial();
        boolean isExpiredTrial = hasExpiredTrial(licenseType);
        if (!isExpiredTrial && !hasUnactivatedTrial) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
        // Binds the caller's user ID and the repository URL into the message shown when the admin
        // check fails.
        String message = NLS.bind(Messages.getString("ListLicensesCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
        return message;
    }

    /**
     * @return A List containing all known licenses IDs that
     *         exist in the DB (can be empty).
     *         Empty List if option wasn't specified.
     * @throws TeamRepositoryException
     */
    private List<String> getPersistedInDBLicenses() throws TeamRepositoryException {
    	List<String> inDBLicenses = new ArrayList<String>();
    	// Unlike "extraData", this comparison is case-sensitive, so "TRUE" leaves the list empty
    	// and skips the REST call.
    	if (getParameter("inDB", "false").equals("true")) {
    		ILicenseAdminRestService lars = getLicenseAdminRestService();
    		// Copies the returned ID array into the list so the per-type contains checks in
    		// execute can use it.
    		Collections.addAll(inDBLicenses, lars.getDBPersistedLicenseIDs());
    		logInfo(NLS.bind(Messages.getString("ListLicensesCommand.LicenseInDBNumber"), inDBLicenses.size()));//$NON-NLS-1$
    	}
    	
    	return inDBLicenses;
    }
    
    /**
     * @return An ArrayList containing the default CAL(s) IDs
     * @throws TeamRepositoryException
     */
    private ArrayList<String> getDefaultLicenses() throws TeamRepositoryException {
    	// Queried on every run, whatever parameters are given.
    	IDefaultLicenseProviderService dlps = getDefaultLicenseProviderService();
    	ArrayList<String> defaults = new ArrayList<String>();
    	Collections.addAll(defaults, dlps.getDefaultLicenseIds());
    	
    	return defaults;
    }
    
}
