/*
 * Archives one repository user, named by the userId parameter, after confirming that the caller is
 * a Jazz administrator. execute refuses the ADMIN and GUEST accounts and then fetches the
 * contributor. It stops if the contributor is missing or already archived; otherwise it saves an
 * archived working copy. Each outcome maps to one of the RC_ constants, and every path that
 * reaches the try block logs out. Failures while fetching or saving are logged and turned into
 * return codes rather than thrown.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import org.eclipse.osgi.util.NLS;

/**
 * Command to archive a user. 
 */

public class ArchiveUserCommand extends RemoteRepositoryCommand {
    
    /**
     * Return codes of execute; 1 (not an administrator) is returned directly, and 10 and 11 both
     * mean the user ends up archived.
     */
    public static final int RC_ERROR_RETRIEVING_USER            = 2;
    public static final int RC_ERROR_ARCHIVING_USER             = 3;
    public static final int RC_CANNOT_ARCHIVE_ADMIN_OR_GUEST_USER      = 4;
    public static final int RC_SUCCESSFULLY_ARCHIVED_USER      = 10;
    public static final int RC_USER_ALREADY_ARCHIVED      = 11;
    
    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL)
    {
        String message = NLS.bind(Messages.getString("ArchiveUserCommand.NotAnAdminUser"), userId, repositoryURL);
        return message;
    }

    protected int execute() throws Exception
    {
      boolean isAdmin = assertJazzAdmins("Archive user.  user={0}.", getUserid()); //$NON-NLS-1$
      if (!isAdmin)
      {
        return 1;
      }
      try
      {
          // Check if this is the admin or guest user, in which case we'll do nothing.
          String userId = getUserid();
          // The check is case-sensitive and uses the untrimmed parameter, so only the exact values
          // ADMIN and GUEST are refused here.
          if (userId.equals("ADMIN") || userId.equals("GUEST"))
          {
              String message = Messages.getString("ArchiveUserCommand.CannotArchiveAdminAndGuestUsers"); //$NON-NLS-1$
              this.logInfo(message);
              return RC_CANNOT_ARCHIVE_ADMIN_OR_GUEST_USER;  
          }
          
          // Retrieve the user
          IContributor contributor = fetchContributor(userId);
          // A null contributor covers both an unknown user and a fetch failure; fetchContributor
          // has already logged which one it was.
          if (contributor == null)
          {
            return RC_ERROR_RETRIEVING_USER;
          }
          else if (contributor.isArchived()){
              logUserAlreadyArchived(userId);
              return RC_USER_ALREADY_ARCHIVED;
          }
          
          // Archive the user
          int rc = archiveUser(contributor);
          return rc;
          
      } finally {
          doLogout();
      }        
    }
        
    private String getUserid()
    {
        String userId = getParameter("userId");
        return userId;
    }

    private IContributor fetchContributor(String userId)
    {
        // Trimming means a value like " bob " is looked up as bob, while the ADMIN/GUEST check in
        // execute saw the untrimmed text.
        userId = userId.trim();
        try {
            IContributorService contribService = getContributorService();

            IContributorHandle contributorHandle = contribService.fetchContributorByUserId(userId);
            if (contributorHandle == null)
            {
                String pattern =Messages.getString("ArchiveUserCommand.UserDoesNotExist"); //$NON-NLS-1$
                String message = NLS.bind(pattern, userId);
                this.logError(message);
                return null;
            }

            // The handle only identifies the user; fetchItem turns it into the full IContributor
            // whose archived flag and working copy this command uses.
            IContributor contributor = (IContributor)fetchItem(contributorHandle);
            
            return contributor;

        } catch (Exception e) {
            String pattern = Messages.getString("ArchiveUserCommand.ErrorRetrievingUser"); //$NON-NLS-1$
            String message = NLS.bind(pattern, userId);
            this.logError(message, e);
        }

        return null;

    }

    private int archiveUser(IContributor contributor)
    {
        try {
            IContributorService contribService = getContributorService();
            
            // The change is made on a working copy, and that copy is what gets saved; the fetched
            // contributor itself is not modified here.
            IContributor contributorWorkingCopy = (IContributor)contributor.getWorkingCopy();
            contributorWorkingCopy.setArchived(true);
            contribService.saveContributor(contributorWorkingCopy);
           
            logSuccessMessage(contributor.getUserId());
            return RC_SUCCESSFULLY_ARCHIVED_USER;
        } catch (Exception e) {
            String pattern = Messages.getString("ArchiveUserCommand.ErrorArchivingUser");
            String message = NLS.bind(pattern, contributor.getUserId());
            this.logError(message, e);
        }        
        // Reached only when something in the try block threw, after the error has been logged.
        return RC_ERROR_ARCHIVING_USER;
    }
    
    private void logSuccessMessage(String userId)
    {
        String pattern = Messages.getString("ArchiveUserCommand.UserArchivedSuccessfully");
        String message = NLS.bind(pattern, userId);
        logInfo(message);
    }
    
    private void logUserAlreadyArchived(String userId) {
        String pattern = Messages.getString("ArchiveUserCommand.UserAlreadyArchived");
        String message = NLS.bind(pattern, userId);
        logInfo(message);        
    }
}
