/*
 * Imports users from a UTF-8 text file into the repository, one comma-separated record per line.
 * execute first checks that the file named by the fromFile parameter exists and then that the
 * caller is a Jazz admin. It reads the file line by line, and each line goes through the
 * line-parsing addContributor, then the trimming overload, then the inherited doAddContributor.
 * printSummary reports the counters that doAddContributor updates, so it runs only after every
 * line has been processed.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.UTF8InputStream;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class ImportUsersCommand extends AbstractCreateUserCommand {
	
	/**
	 * Returned before the admin check, so a missing file never triggers the admin call.
	 */
	public static final int RC_FROM_FILE_DOES_NOT_EXIST = 2;

    private static final String DELIMITER_PATTERN = "(?<!\\\\),";
	/**
	 * A line whose first non-blank character is this is skipped without output.
	 */
	private static final char COMMENT_CHAR = '#';
	
    private static final String FROM_FILE = "fromFile";
    
	private static final String NLS_FILE_DOES_NOT_EXIST = "ImportUsersCommand.FileDoesNotExist";

	private String getFromFile() {
		return getParameter(FROM_FILE);
	}

	@Override
	protected int execute() throws Exception {
		String filename= getFromFile();
		
		File file= new File(filename);
		boolean exists= file.exists();
		
		if (exists == false) {
			logFromFileDoesNotExist();
			
			return RC_FROM_FILE_DOES_NOT_EXIST;
		}
		
		boolean isAdmin= assertJazzAdmins("Import users.");
		
		if (isAdmin == false) {
			return 1;
		}

		// The finally block closes only this stream; the reader that wraps it is not closed
		// separately.
		@SuppressWarnings("resource")
		FileInputStream fileInputStream= new FileInputStream(filename);
		
		BufferedReader bufferedReader= UTF8InputStream.getUTF8BufferedReader(fileInputStream);
		
		final String defaultLicenseIds= getDefaultLicenseId();
		
		try {
			String contributorInfo;
			// Each line is handled on its own: a skipped or rejected line does not stop the loop,
			// but an exception thrown while adding a user ends it.
			while ((contributorInfo= bufferedReader.readLine()) != null) {
				addContributor(contributorInfo, defaultLicenseIds);
			}
		
			logNewLine();
			
			// Must run after the loop, because the counters it prints are filled in while each
			// line is added.
			printSummary();
		} finally {
			fileInputStream.close();
			
			doLogout();
		}
		
		// Returns 0 however many users failed without throwing; those failures show up only in the
		// summary counts.
		return 0;
	}

	private void logFromFileDoesNotExist() {
		String filename= getFromFile();
		
		String pattern= Messages.getString(NLS_FILE_DOES_NOT_EXIST);
		
		String message= NLS.bind(pattern, filename);
		
		logError(message);
	}

	private void addContributor(String contributorInfo, final String defaultLicenseIds) {
		// Blank lines return before logNewLine, so they add no empty output line.
		if (contributorInfo.trim().length() == 0) {
			return;
		}

		if (contributorInfo.trim().charAt(0) == COMMENT_CHAR) {
			return;
		}
		
		logNewLine();
		
		// String.split drops trailing empty strings, so "a,b,c,," gives three tokens and leaves
		// the license and role null.
		String[] tokens= contributorInfo.split(DELIMITER_PATTERN);
		
		int numberOfTokens= tokens.length;
		
		// A line with fewer than three fields is logged as extra info and skipped.
		if (numberOfTokens < 3) {
			final String message= NLS.bind(Messages.getString("ImportUsersCommand.LineDoesNotContainContributorInfo"), contributorInfo);
			
			logExtraInfo(message);
			
			return;
			
		} else {
			// Only the first three fields are passed through unescapeString; the license, role and
			// archive flag are used as read.
			String userId= unescapeString(tokens[0]);
			String name= unescapeString(tokens[1]);
			String email= unescapeString(tokens[2]);
			String licenseId= null;
			String roleName= null;
			boolean isArchived= false;
			
			if (numberOfTokens >= 4) {
				licenseId= tokens[3];
			}
			
			if (numberOfTokens >= 5) {
				roleName= tokens[4];
			} 
			
			if (numberOfTokens >= 6) {
				String isArchivedAsString= tokens[5];
				
				// Only a trimmed value of exactly "1" marks the user archived; "true" or "yes"
				// leave it false.
				isArchived= isArchivedAsString.trim().equals("1");
			}
			
			// If validation fails, the line is dropped here without any further logging.
			boolean isContributorPropertiesValid= validateContributorInfo(userId, name, email);
			if (isContributorPropertiesValid == false) {
				return;
			}
			
			addContributor(userId, name, email, licenseId, roleName, isArchived, defaultLicenseIds);
		}
	}

	private void addContributor(String userId, String name, String email, String licenseId, String roleName, boolean isArchived, final String defaultLicenseIds) {
		// Trimming happens after unescaping, so " jdoe " becomes "jdoe". A null license or role
		// stays null rather than becoming an empty string.
		userId= userId.trim();
		name= name.trim();
		email= email.trim();
		
		if (licenseId != null) {
			licenseId= licenseId.trim();
		}
		
		if (roleName != null) {
			roleName= roleName.trim();
		}
		
		doAddContributor(userId, name, email, licenseId, roleName, isArchived, defaultLicenseIds);
	}
	
	private void printSummary() {
		String repoChangesMessage= NLS.bind(Messages.getString("ImportUsersCommand.ChangesMadeInJazzRepo"), getRepositoryURI());
		logInfo(repoChangesMessage);
		
		String contribsCreatedInJazzRepo= NLS.bind(Messages.getString("ImportUsersCommand.UsersCreatedInRepo"), numberOfUsersCreatedInJazzRepo);
		logInfoWithTab(contribsCreatedInJazzRepo);
		
		String contribsUpdatedInJazzRepo= NLS.bind(Messages.getString("ImportUsersCommand.UsersUpdatedInRepo"), numberOfUsersUpdatedInJazzRepo);
		logInfoWithTab(contribsUpdatedInJazzRepo);
		
		String errorsCreatingContribsInJazzRepo= NLS.bind(Messages.getString("ImportUsersCommand.ErrorCreatingUsersInRepo"), numberOfErrorsCreatingUsersInJazzRepo, numberOfErrorsUpdatingUsersInJazzRepo);
		logInfoWithTab(errorsCreatingContribsInJazzRepo);

		String externalRegistryType=  getExternalUserRegistryType();
		
		// The user-directory section is printed only if at least one of its four counters is
		// non-zero; otherwise a single no-changes line naming the registry type is printed.
		if (numberOfUsersCreatedInUserDirectory != 0 || numberOfUsersUpdatedInUserDirectory != 0 || numberOfErrorsCreatingUsersInUserDirectory != 0 || numberOfErrorsUpdatingUsersInUserDirectory != 0) {
			{
				String contribsCreatedInUserDir= NLS.bind(Messages.getString("ImportUsersCommand.ChangesMadeInUserDir"), externalRegistryType);
				logInfo(contribsCreatedInUserDir);
				
				String usersCreatedInUserDir= NLS.bind(Messages.getString("ImportUsersCommand.UsersCreatedInUserDir"), numberOfUsersCreatedInUserDirectory);
				logInfoWithTab(usersCreatedInUserDir);
				
				String usersUpdatedInUserDir= NLS.bind(Messages.getString("ImportUsersCommand.UsersUpdatedInUserDir"), numberOfUsersUpdatedInUserDirectory);
				logInfoWithTab(usersUpdatedInUserDir);
				
				String errorsCreatingUsersInUserDir= NLS.bind(Messages.getString("ImportUsersCommand.ErrorCreatingUsersInUserDir"), numberOfErrorsCreatingUsersInUserDirectory, numberOfErrorsUpdatingUsersInUserDirectory);
				logInfoWithTab(errorsCreatingUsersInUserDir);

				final String numberOfRoleAssignedPattern= Messages.getString("ImportUsersCommand.UsersUpdatedWithRole"); 
				
				// Prints one line per role with the number of users assigned to it, in the map's
				// iteration order.
				for (Map.Entry<String, Long> entry : numberOfUsersAssignedInRole.entrySet()) {
					logInfoWithTab(NLS.bind(numberOfRoleAssignedPattern, entry.getKey(), entry.getValue()));
				}
			}
		} else {
			String contribsCreatedInUserDir= NLS.bind(Messages.getString("ImportUsersCommand.NoChangesMadeInUserDir"), externalRegistryType);
			logInfo(contribsCreatedInUserDir);
		}
		
		logInfo(Messages.getString("ImportUsersCommand.LicenseAssignments"));
		
		String message= NLS.bind(Messages.getString("ImportUsersCommand.NumberOfAssignedLicenses"),
							numberOfAssignedLicenses);
		logInfoWithTab(message);
		
		String errorAssigningLicense= NLS.bind(Messages.getString("ImportUsersCommand.NumberOfErrorAssigningLicenses"),
							numberOfErrorsAssigningLicense);
		logInfoWithTab(errorAssigningLicense);
	}
}
