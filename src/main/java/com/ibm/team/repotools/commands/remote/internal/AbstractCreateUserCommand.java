package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("restriction")
public abstract class AbstractCreateUserCommand extends AbstractUserCommand 
{

    public static final int RC_ERROR_CREATING_CONTRIBUTOR        = 11;
    public static final int RC_ERROR_UPDATING_CONTRIBUTOR        = 12;
    public static final int RC_ERROR_ASSIGNING_LICENSE           = 13;
    public static final int RC_INVALID_ROLE                      = 14;
    public static final int RC_ERROR_CREATING_USER_IN_USER_DIRECTORY = 15;
	public static final int RC_ERROR_UPDATING_USER_IN_USER_DIRECTORY = 16;
	public static final int RC_ERROR_ARCHIVING_USER                  = 17;
    
    public static final int RC_USER_CREATED                      = 21;
    public static final int RC_USER_UPDATED                      = 22;

    protected static final String USERID_PARM                    = "userId";
    protected static final String EMAIL_ADDRESS_PARM               = "emailaddress";
    protected static final String NAME_PARM                        = "name";

    protected static final String EMPTY_STRING                     = "";
    protected static final String DEFAULT_NAME                     = "{UserId}";
    protected static final String DEFAULT_EMAIL                     = "unknown";
    
    private static final String NULL_LICENSE_ID                  = "<none>";
    
    private static final String OPEN_BRACKET                     = "[";
    private static final String CLOSE_BRACKET                    = "]";
    private static final String SEMI_COLON                       = ";";
    
    // Per-instance counters of the work done by a command.
    protected long numberOfUsersCreatedInJazzRepo = 0;
    protected long numberOfUsersUpdatedInJazzRepo = 0;
    protected long numberOfAssignedLicenses = 0;
    protected long numberOfUsersCreatedInUserDirectory = 0;
    protected long numberOfUsersUpdatedInUserDirectory = 0;
    protected Map<String,Long> numberOfUsersAssignedInRole = new HashMap<String,Long>(IPermissionService.ALL_GROUPS.length);
    
    protected long numberOfErrorsCreatingUsersInJazzRepo = 0;
    protected long numberOfErrorsUpdatingUsersInJazzRepo = 0;
    protected long numberOfErrorsCreatingUsersInUserDirectory = 0;
    protected long numberOfErrorsUpdatingUsersInUserDirectory = 0;
    protected long numberOfErrorsAssigningLicense = 0;
    
    public AbstractCreateUserCommand()
    {
        super();
        for (String group : IPermissionService.ALL_GROUPS)
        {
            numberOfUsersAssignedInRole.put(group, 0L);
        }
    }
    
    protected final int doAddContributor(String userId, String name, String emailAddress, String licenseId, String roleName, boolean isArchived, String defaultLicenseId)
    {
        int rc;
        
        List<String> roles = parseRoles(roleName);
        
        // Vet the list of roles to make sure they are valid
        boolean valid = isValidRoles(userId, roles);
        if (!valid)
            return RC_INVALID_ROLE;
        
        IContributor contributor = null;
        boolean newUserCreated = false;
        
        try
        {
            IContributorService contribService = getContributorService();
            
            logCreatingContributor(userId);
            
            contributor = createContributor(userId, name, emailAddress);
            contributor = contribService.saveContributor(contributor);
            
            logContibutorCreated(userId);

            newUserCreated = true;
            
            // create user in user directory if necessary...
            addDefaultRoleIfNecessary(roles);
            boolean userCreatedInUserDir = createUserInUserDirectory(contributor, roles);
            if (userCreatedInUserDir) 
                rc = RC_USER_CREATED;
            else
                rc = RC_ERROR_CREATING_USER_IN_USER_DIRECTORY;
        }
        catch (StaleDataException e)
        {
            logContributorAlreadyExists(userId);
            contributor = updateContributor(userId, name, emailAddress);
            if (contributor == null)
                return RC_ERROR_UPDATING_CONTRIBUTOR;
            
            // update user in user directory if necessary...
            boolean userUpdatedInUserDir = updateUserInUserDirectory(contributor, roles);
            if (userUpdatedInUserDir)
                rc = RC_USER_UPDATED;
            else
                rc = RC_ERROR_UPDATING_USER_IN_USER_DIRECTORY;
            
        }
        catch (Exception e)
        {
            logErrorCreatingContributor(userId, e); 
            return RC_ERROR_CREATING_CONTRIBUTOR;
        }
        
        // Without a license id, only a newly created user gets the default license.
        // With a license id, the given licenses are assigned; the default license
        // is only considered for a newly created user.
        boolean isNullLicense = isNullLicense(licenseId);
        if (isNullLicense)
        {
            if (newUserCreated)
            {
                if (defaultLicenseId == null || defaultLicenseId.trim().length() == 0)
                {
                	String message =  NLS.bind(Messages.getString("AbstractCreateUserCommand.ContributorWillNotBeAssignedALicense"), userId);
                	logInfo(message);      
                }
                else
                {
                    boolean success = assignLicense(contributor, null, defaultLicenseId);
                    if (!success)
                        rc = RC_ERROR_ASSIGNING_LICENSE;                
                }
            }
        }
        else
        {
            String tempDefaultLicense = defaultLicenseId;
            if (!newUserCreated)
                tempDefaultLicense = null;
            boolean success = assignLicense(contributor, licenseId, tempDefaultLicense);
            if (!success)
                rc = RC_ERROR_ASSIGNING_LICENSE; 
        }
        
        if (isArchived)
        {
            boolean archived = archiveUser(contributor);
            if (!archived)
                return RC_ERROR_ARCHIVING_USER;
        }
        
        return rc;
    }

	private void addDefaultRoleIfNecessary(List<String> roles) 
	{
		if (roles.isEmpty())
			roles.add("JazzUsers"); //$NON-NLS-1$
	}

    private boolean isNullLicense(String licenseId)
    {
        if (licenseId == null || 
            licenseId.trim().length() == 0 || 
            licenseId.trim().equals(NULL_LICENSE_ID))
        {
            return true;
        }
        return false;
    }
    
    private String trim(String value, char start, char end)
    {
        int length = value.length();
        if (length == 0)
            return value;
        if (value.charAt(0) != start)
            return value;
        int last = length - 1;
        if (value.charAt(last) != end)
            return value;
        value = value.substring(1, last);
        return value.trim();
    }
    
    private String trimBrackets(String value)
    {
        return trim(value, '[', ']');
    }
    
    private String trimQuotes(String value)
    {
        return trim(value, '\"', '\"');
    }

    private List<String> parseRoles(String roleNames)
    {
        List<String> roles = new ArrayList<String>(5);
        
        if (roleNames == null)
            return roles;
        
        roleNames = trimQuotes(roleNames);
        roleNames = trimBrackets(roleNames);
        
        String strings[] = roleNames.split(SEMI_COLON);
        for (String str : strings)
        {
            str = str.trim();
            if (str.length() != 0)
                roles.add(str);
        }
        
        return roles;
    }
    
    private boolean isValidRoles(String userId, List<String> roles)
    {
        // see if all roles are valid - if not log it and return false
        for (String role : roles)
        {
            boolean isValid = isValidRole(userId, role);
            if (!isValid)
            {
                logInvalidRole(role);
                return false;
            }
        }
        return true;
    }
    
    private boolean isValidRole(String userId, String role)
    {
        // Any of the known permission groups is a valid role.
        for (String group : IPermissionService.ALL_GROUPS)
        {
            if (role.equals(group))
                return true;
        }
        
        // The ADMIN user may also be given the manager role.
        if (userId.equals("ADMIN") && role.equals("manager")) //$NON-NLS-1$ //$NON-NLS-2$
        	return true;
        
        return false;
    }
    
    private String stringArrayToParenthisizedList(String[] strings)
    {
        StringBuffer sb = new StringBuffer(100);
        sb.append('(');
        for (int i = 0; i < strings.length - 1; i++)
        {
            sb.append(strings[i]);
            sb.append(", ");
        }
        if (strings.length > 0)
            sb.append(strings[strings.length-1]);
        sb.append(')');
        return sb.toString();        
    }
    
    private void logInvalidRole(String role)
    {
    	String pattern = Messages.getString("AbstractCreateUserCommand.InvalidRole");
    	String allRoles = stringArrayToParenthisizedList(IPermissionService.ALL_GROUPS);
        String message = NLS.bind(pattern, role, allRoles);
        logError(message);
    }
    
    /**
     * Create a user in the user directory if it is writable.
     * @param contributor the user to add
     * @param roles the roles to assign
     * @return false if the user could not be created, true otherwise
     */
    private boolean createUserInUserDirectory(IContributor contributor, List<String> roles)
    {
        boolean isUserDirectoryWritable = isUserDirectoryWritable();
        if (!isUserDirectoryWritable)
            return true;
        
		if (isDefaultUser(contributor.getUserId()))
		{
			// Default users are not written to the user directory
			String pattern = Messages.getString("ImportUsersCommand.UserDirectoryWillNotBeUpdatedForDefaultUsers");
			String message = NLS.bind(pattern, contributor.getUserId());
			logExtraInfo(message);
			return true;
		}
        
        String userId = contributor.getUserId();
        
        // Add contributor to the user directory with the specified roles
        try
        {
            // create an array of group assignments
            String[] groups = getRoles(roles);

            IExternalUserRegistryService externalUserRegistryService = getExternalUserRegistryService();
            String userRegistryType = externalUserRegistryService.getExternalRegistryType();

            logCreatingContributorInUserDirectory(userId, userRegistryType);

            externalUserRegistryService.addExternalUser(
                    userId,  // proxy the id
                    contributor.getUserId(), 
                    contributor.getName(), 
                    contributor.getEmailAddress(), 
                    groups);

            logContibutorCreatedInUserDirectory(userId, groups, userRegistryType);
            return true;
        }
        catch (Exception e)
        {
            logErrorCreatingContributorInUserDirectory(userId, e);
            return false;
        }
    }
    
    /**
     * Update the user in the user directory if it is writable, creating the
     * user there if it does not exist yet.
     */
    private boolean updateUserInUserDirectory(IContributor contributor, List<String> roles)
    {
        boolean isUserDirectoryWritable = isUserDirectoryWritable();
        if (!isUserDirectoryWritable)
            return true;
        
		if (isDefaultUser(contributor.getUserId()))
		{
			// Default users are not written to the user directory
			String pattern = Messages.getString("ImportUsersCommand.UserDirectoryWillNotBeUpdatedForDefaultUsers");
			String message = NLS.bind(pattern, contributor.getUserId());
			logExtraInfo(message);
			return true;
		}
        
        String userId = contributor.getUserId();
        
        // Add contributor to the user directory with or without roles
        try
        {
            // create an array of group assignments
            String[] groups = getRoles(roles);

            IExternalUserRegistryService externalUserRegistryService = getExternalUserRegistryService();
            String userRegistryType = externalUserRegistryService.getExternalRegistryType();

            logUpdatingContributorInUserDirectory(userId, userRegistryType);

            String name = contributor.getName();
            String emailAddress = contributor.getEmailAddress();
            if(groups.length == 0)
                // do not make any group assignments
                externalUserRegistryService.updateExternalUser2(userId, name, emailAddress);
            else
                // specify group assignments
                externalUserRegistryService.updateExternalUser(userId, name, emailAddress, groups);

            logContibutorUpdatedInUserDirectory(userId, groups, userRegistryType);
            return true;
        }
        catch (UnknownUserException e)
        {
            return createUserInUserDirectory(contributor, roles);
        }
        catch (Exception e)
        {
            logErrorUpdatingContributorInUserDirectory(userId, e);
            return false;
        }
    }
    
    private boolean isUserDirectoryWritable()
    {
        // if false, do nothing and return true
        // if true, continue on with the user creation or update
        try
        {
            IExternalUserRegistryService externalUserRegistryService = getExternalUserRegistryService();
            boolean isUserRegistryWritable = externalUserRegistryService.isExternalRegistryWriteable();
            return isUserRegistryWritable;
        }
        catch (Exception e)
        {
           logErrorQueryingExternalUserDirectory(e);
           return false;
        }
    }
    
    private String[] getRoles(List<String> roles)
    {
        if (roles == null || roles.size() == 0)
            return new String[0];
        return roles.toArray(new String[roles.size()]);
    }
    
    private IContributor createContributor(String userId, String name, String emailAddress)
    {
        IContributor contributor = ((IContributor)IContributor.ITEM_TYPE.createItem());
        contributor.setUserId(userId);
        
        // Without a given name the user id is used as the name.
        String nameToUse = getNameToUseForCreate(userId, name);
        contributor.setName(nameToUse);
        
        String emailToUse = getEmailAddressToUseForCreate(emailAddress);
        contributor.setEmailAddress(emailToUse);
        
        return contributor;
    }

    /**
     * Returns the user id when the name is empty or the DEFAULT_NAME placeholder,
     * otherwise the given name.
     */
	private String getNameToUseForCreate(String userId, String nameValue)
	{
		if (nameValue.equals(DEFAULT_NAME) || nameValue.equals(EMPTY_STRING))
			return userId;
		else
			return nameValue;
	}
	
    /**
     * Returns DEFAULT_EMAIL when the email address is empty, otherwise the
     * given email address.
     */
	private String getEmailAddressToUseForCreate(String emailAddress)
	{
		if (emailAddress.equals(EMPTY_STRING))
			return DEFAULT_EMAIL;
		else 
			return emailAddress;
	}


    private IContributor updateContributor(String userId, String name, String emailAddress)
    {
        try
        {
            IContributorService contribService = getContributorService();
            IContributor contributorToSave = getContributorWorkingCopyToUpdate(contribService, userId);
            setContributorProperties(contributorToSave, name, emailAddress);
            IContributor contributorSaved = contribService.saveContributor(contributorToSave);
            
            logContibutorUpdated(userId);
            
            return contributorSaved;
        }
         catch (Exception e)
        {
            logErrorUpdatingContributor(userId, e);
            return null;
       }
    }

    private IContributor getContributorWorkingCopyToUpdate(IContributorService contribService, String userId) throws TeamRepositoryException
    {
        IContributorHandle fetchedContributorHandle = contribService.fetchContributorByUserId(userId);
        IContributor fetchedContributor = (IContributor) fetchItem(fetchedContributorHandle);
        IContributor contributorToSave = (IContributor) fetchedContributor.getWorkingCopy();
        return contributorToSave;
    }

    private void setContributorProperties(IContributor contributor, String name, String emailAddress)
    {
        
        if (!DEFAULT_NAME.equals(name) && !EMPTY_STRING.equals(name))
            contributor.setName(name);
        
        if ((!EMPTY_STRING.equals(emailAddress)) && (!DEFAULT_EMAIL.equals(emailAddress)))
            contributor.setEmailAddress(emailAddress);
    }
    
    /**
     * This command will assign all desired licenses to the contributor.  It will remove
     * any that was previously assigned but are not on the desired list.  If no licenses
     * were supplied and there is no default license, nothing is done and
     * whatever licenses were assigned are left alone.
     * @param contributor the user to assign the license to
     * @param licenseIds the set of licenses to assign
     * @param defaultLicenseId the default license id to assign if none are provided, may be null
     * @return true if succcessful, false otherwise
     */
    private boolean assignLicense(IContributor contributor, String licenseIds, String defaultLicenseId)
    {        
        // Figure out what license(s) we want to assign, obtaining what was originally
        // passed in licenseIds and potentially supplementing it with defaultLicenseId.
        List<String> licensesToAssign = parseLicenses(licenseIds, defaultLicenseId);
                
        if (licensesToAssign.size() == 0)
        {
            // bail if no licenses were specified.
            return true;
        }
        
        String assignedLicenses[] = getAssignedLicenses(contributor);
        if (assignedLicenses == null)
            return false;
        
        List<String> licensesToRevoke = new ArrayList<String>(0);
        calculateLicensesToAssignAndRevoke(assignedLicenses, licensesToAssign, licensesToRevoke);
        
        if (licensesToRevoke.size() > 0)
        {
            boolean revokeLicenseSuccessful = revokeLicense(contributor, licensesToRevoke);
            if (!revokeLicenseSuccessful)
                return false;
        }

        boolean licenseAssignmentSuccessful = true;
        for (String licenseId : licensesToAssign)
        {
            boolean licenseAssignedStatus = doAssignLicense(contributor, licenseId);
            licenseAssignmentSuccessful = licenseAssignmentSuccessful && licenseAssignedStatus;
        }
        return licenseAssignmentSuccessful;
    }
    
    private void calculateLicensesToAssignAndRevoke(String[] assignedLicenses, 
                                                    List<String> licensesToAssign, 
                                                    List<String> licensesToRevoke)
    {
        if (assignedLicenses == null || assignedLicenses.length == 0)
            return;
        
        // Attempt to do a remove for each assigned license from the list of licenses
        // to assign.  If it is not in the list, then it needs to be un-assigned.  This
        // will clean up the licenses to just those that need to actually be assigned.
        // Such as 2 user def licenses are assigned, but only 1 needs to be assigned.
        for (String assignedLicense : assignedLicenses)
        {
            // remove if this is in the desired list of licenses to assign
            boolean licenseAssignedToUser = licensesToAssign.remove(assignedLicense);
            // if not in the desired list, it needs to be revoked.
            if (!licenseAssignedToUser)
               licensesToRevoke.add(assignedLicense);
        }
    }

    private List<String> parseLicenses(String licenseIds, String defaultLicenseId)
    {
        // we assume some amount of tokens (1 or more)
        List<String> licenses = new ArrayList<String>(1);
        
        // If no license was specified, use the default value.
        if (licenseIds == null || licenseIds.trim().length() == 0)
        {
            addDefaultLicenseId(licenses, defaultLicenseId);
            return licenses;
        }
        
        // If it's not in brackets, it's not a list - so the single value
        // is here
        if (!licenseIds.startsWith(OPEN_BRACKET) || !licenseIds.endsWith(CLOSE_BRACKET))
        {
            licenses.add(licenseIds.trim());
            return licenses;
        }

        if (licenseIds.length() == 2)
        {
            // It's an empty list, add default
            addDefaultLicenseId(licenses, defaultLicenseId);
            return licenses;
        }
        
        // By here it must be a semi colon separted list.  Strip the brackets and
        // add the pieces to the list of licenses.
        String licensesWithParen = licenseIds.substring(1, licenseIds.length()-1);
        String strings[] = licensesWithParen.split(SEMI_COLON);
        for (String str : strings)
        {
            str = str.trim();
            if (str.length() != 0)
                licenses.add(str);
        }
        if (licenses.size() == 0)
            addDefaultLicenseId(licenses, defaultLicenseId);
        return licenses;
    }
    
    private void addDefaultLicenseId(List<String> licenses, String defaultLicenseId)
    {
        if (defaultLicenseId != null && defaultLicenseId.trim().length() != 0)
            licenses.add(defaultLicenseId);
    }

    protected String getDefaultLicenseId()
    {
        try
        {
            IDefaultLicenseProviderService defaultLicenseProviderService = getDefaultLicenseProviderService();
            return defaultLicenseProviderService.getDefaultLicenseId();
        }
        catch (TeamRepositoryException e)
        {
            String message = Messages.getString("AbstractCreatedUserCommand.ErrorRetrievingDefaultLicense");
            logError(message);
            return null;
        }
    }

    private String[] getAssignedLicenses(IContributor contributor)
    {
        try
        {
            ILicenseAdminService licenseAdminService = getLicenseAdminService();
            return licenseAdminService.getAssignedLicenses(contributor);
        }
        catch (Exception e)
        {
        	String pattern = Messages.getString("AbstractCreateUserCommand.ErrorRetrievingAssignedLicenses");
            String message = NLS.bind(pattern, contributor.getUserId());
            logError(message, e);
            return null;
        }        
    }

    private boolean revokeLicense(IContributor contributor, List<String> licensesToRevoke)
    {
        if (licensesToRevoke == null || licensesToRevoke.size() == 0)
            return true;
        
        for (String licenseToRevoke : licensesToRevoke)
        {
            boolean licenseRevoked = doRevokeLicense(contributor, licenseToRevoke);
            if (!licenseRevoked)
                return false;
        }
        return true;
    }
        
    private boolean doRevokeLicense(IContributor contributor, String licenseToRevoke)
    {
        try
        {
            ILicenseAdminService licenseAdminService = getLicenseAdminService();
            licenseAdminService.unassignLicense(contributor, licenseToRevoke);
            return true;
        }
        catch (Exception e)
        {
        	String pattern = Messages.getString("AbstractCreateUserCommand.ErrorRevokingLicense");
            String message = NLS.bind(pattern, contributor.getUserId());
            logError(message, e);
            return false;
        }
    }
    
    private boolean doAssignLicense(IContributor contributor, String licenseId)
    {
        logAssigningLicense(licenseId, contributor);
        try
        {
            ILicenseAdminService adminService = getLicenseAdminService();
            adminService.assignLicense(contributor, licenseId);
            
            logLicenseAssigned(licenseId, contributor);
            return true;
        } 
        catch (IllegalArgumentException e)
        {
            String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.UnknownLicenseType"), licenseId);
            logError(message); 
            return false;
        }
        catch (Exception e)
        {
            logErrorAssigningLicense(licenseId, contributor, e);
            return false;
        }
    }
    
    private boolean archiveUser(IContributor contributor)
    {
        // Archive a working copy of the contributor
        try
        {
            IContributor contribWorkingCopy = (IContributor)contributor.getWorkingCopy();
            contribWorkingCopy.setArchived(true);
            IContributorService contributorService = getContributorService();
            contributorService.saveContributor(contribWorkingCopy);
            return true;
        } 
        catch (TeamRepositoryException e)
        {
        	String pattern = Messages.getString("AbstractCreateUserCommand.ErrorArchivingUser");
        	String message = NLS.bind(pattern, contributor.getUserId());          
            logError(message, e);
            return false;
        }
    }
    
    /**
     * This method will do some simple validation on the parameters that were passed
     * to the user command.  If some required basic field(s) are not present,
     * an error message is written and the user may not be created.
     * @return true if the passed in values seem OK to continue processing.
     */
    protected final boolean validateContributorInfo(String userId, String name, String email)
    {
    	if (userId == null || userId.trim().length() == 0)
    	{
    		String message = Messages.getString("AbstractCreateUserCommand.UserIdIsNull");
    		logError(message);
    		return false;
    	}
    	
    	// A name or email is not required.
    	
    	return true;
    }
    
    /**
     * Overrides the base class method because the message is specific to creating 
     * a user.
     */
    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String adminUserId, String repositoryURL)
    {
		String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.NotAnAdminUser"), adminUserId, repositoryURL);
		return message;
    }
    
    private void logCreatingContributor(String userId)
    {
        String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.CreatingContributor"), userId);        
        logInfo(message);
    }
    
    private void logCreatingContributorInUserDirectory(String userId, String userRegistryType)
    {
        String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.CreatingContributorInUserDirectory"), userId, userRegistryType);        
        logInfo(message);
    }
    
    private void logContibutorCreated(String userId)
    {
        numberOfUsersCreatedInJazzRepo++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ContributorSuccessfullyCreated");
        String message = NLS.bind(pattern, userId);
        logExtraInfo(message);
    }
    
    private void logContibutorCreatedInUserDirectory(String userId, String roles[], String userRegistryType)
    {
        numberOfUsersCreatedInUserDirectory++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ContributorSuccessfullyCreatedInUserDirectory");
        String message = NLS.bind(pattern, userId, userRegistryType);
        logExtraInfo(message);
        updateRoleAssignmentCount(roles);
    }
    
    private void updateRoleAssignmentCount(String roleName)
    {
        long previousValue = numberOfUsersAssignedInRole.get(roleName);
        numberOfUsersAssignedInRole.put(roleName, previousValue+1);
    }
    
    private void logContributorAlreadyExists(String userId)
    {
        String pattern = Messages.getString("AbstractCreateUserCommand.ContributorExistsUpdatingContributor");
        String message = NLS.bind(pattern, userId);        
        logInfo(message);
    }
    
    private void logUpdatingContributorInUserDirectory(String userId, String userRegistryType)
    {
        String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.UpdatingContributorInUserDirectory"), userId, userRegistryType);        
        logInfo(message);
    }
    
    private void logContibutorUpdated(String userId)
    {
        numberOfUsersUpdatedInJazzRepo++;
        String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.ContributorSuccessfullyUpdated"), userId);
        logExtraInfo(message);
    }
    
    private void logContibutorUpdatedInUserDirectory(String userId, String roles[], String userRegistryType)
    {
        numberOfUsersUpdatedInUserDirectory++;
        String message = NLS.bind(Messages.getString("AbstractCreateUserCommand.ContributorSuccessfullyUpdatedInUserDirectory"), userId, userRegistryType);
        logExtraInfo(message);
        updateRoleAssignmentCount(roles);
    }
    
    private void updateRoleAssignmentCount(String roles[])
    {
        if (roles == null || roles.length == 0)
            return;
        for (String role : roles)
            updateRoleAssignmentCount(role);
    }
    
    private void logErrorCreatingContributor(String userId, Throwable throwable)
    {
        numberOfErrorsCreatingUsersInJazzRepo++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ErrorCreatingContributor");
        String message = NLS.bind(pattern, userId);        
        logError(message, throwable);
    }
    
    private void logErrorCreatingContributorInUserDirectory(String userId, Throwable throwable)
    {
        numberOfErrorsCreatingUsersInUserDirectory++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ErrorCreatingContributorInUserDirectory");
        String message = NLS.bind(pattern, userId);        
        logError(message, throwable);
    }
    
    private void logErrorUpdatingContributor(String userId, Throwable throwable)
    {
        numberOfErrorsUpdatingUsersInJazzRepo++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ErrorUpdatingContributor");
        String message = NLS.bind(pattern, userId);
        logError(message, throwable);
    }
    
    private void logErrorUpdatingContributorInUserDirectory(String userId, Throwable throwable)
    {
        numberOfErrorsUpdatingUsersInUserDirectory++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ErrorUpdatingContributorInUserDirectory");
        String message = NLS.bind(pattern, userId);
        logError(message, throwable);
    }

    private void logAssigningLicense(String licenseId, IContributor contributor)
    {
        String pattern = Messages.getString("AbstractCreateUserCommand.AssigningLicenseToContributor");
        String message = NLS.bind(pattern, licenseId, contributor.getUserId());
        logInfo(message);
    }
    
    private void logLicenseAssigned(String licenseId, IContributor contributor)
    {
        numberOfAssignedLicenses++;
        String pattern = Messages.getString("AbstractCreateUserCommand.AssignedLicenseToContributor");
        String message = NLS.bind(pattern, licenseId, contributor.getUserId());
        logExtraInfo(message);
    }
    
    private void logErrorAssigningLicense(String licenseId, IContributor contributor, Throwable throwable)
    {
        numberOfErrorsAssigningLicense++;
        String pattern = Messages.getString("AbstractCreateUserCommand.ErrorAssigningLicenseToContributor");
        String message = NLS.bind(pattern, licenseId, contributor.getUserId());
        logError(message, throwable);
    }

    private void logErrorQueryingExternalUserDirectory(Throwable throwable)
    {
        String message = Messages.getString("AbstractCreateUserCommand.ErrorQueryingExternalUserDirectory");
        logError(message, throwable);
    }

    private IExternalUserRegistryService getExternalUserRegistryService() throws TeamRepositoryException 
    {
        IExternalUserRegistryService service = getServiceFromClientLibrary(IExternalUserRegistryService.class);
        return service;
    }
    
    protected final String getExternalUserRegistryType()
    {
        try
        {
            IExternalUserRegistryService service = getExternalUserRegistryService();
            return service.getExternalRegistryType();
        }
        catch (Exception e)
        {
            return "UNKNOWN_USER_REGISTRY";
        }
    }
}
