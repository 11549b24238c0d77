/*
 * Runs the scripted application-configuration setup against the repository for callers who pass
 * the Jazz admin check. execute loads setupParams from an optional parameter file, builds a
 * ScriptableConfigureAppWizardProcessor with both the admin and the application-admin credentials,
 * and runs it. The outcome maps to return codes: 0 on success, 3 when setup is canceled, and 2 for
 * setup errors or exceptions. The finally block logs the result and calls postSetup, which logs
 * out, and the two prompting overrides keep the command non-interactive.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback;
import com.ibm.team.repository.service.internal.setup.processor.ScriptableConfigureAppWizardProcessor;
import com.ibm.team.repository.service.internal.setup.processor.ScriptableSetupWizardProcessor;
import com.ibm.team.repository.service.internal.setup.processor.SetupResult;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.FileInputStream;
import java.io.IOException;

public class RegisterAppCommand extends SetupCommand{

    @Override
    protected int execute() throws Exception{
        // Non-admins return 1 before the try block, so postSetup and its logout are not reached.
        boolean isAdmin = assertJazzAdmins("Setup command run."); //$NON-NLS-1$
        if (!isAdmin) {
            return 1;
        }     
        
        // Each catch block assigns a SetupResult before returning, so on those paths the finally
        // block passes a non-null result to postSetup.
        SetupResult result = null;
        try {
            // load setup parameters from the parameter file
            loadSetupParameters();
            
            ScriptableConfigureAppWizardProcessor processor = new ScriptableConfigureAppWizardProcessor(getRepositoryURI(), this, 
                    new IScriptableSetupCallback.Credentials(getAdminUserId(), getAdminPassword()),
                    new IScriptableSetupCallback.Credentials(getAppAdminUserId(), getAppAdminPassword()),
                    setupParams);
            processor.setUsingResponseProperty(false);
            result = processor.runSetup();
            if (!result.hasErrors()) {
                logInfo(Messages.getString("SetupCommand.SetupCompletedSuccessfully")); //$NON-NLS-1$
                return 0;
            } else {
                // A result with errors falls through the finally block to the trailing return 2;
                // the message names the log file through getLog().getName().
                logInfo(NLS.bind(Messages.getString("SetupCommand.SetupCompletedWithErrors"), getLog().getName())); //$NON-NLS-1$
            }
        } catch (ScriptableSetupWizardProcessor.SetupCanceledException e) {            
            logWarning(NLS.bind(Messages.getString("SetupCommand.SetupCanceled"), e.getMessage(), getLog().getName())); //$NON-NLS-1$
            // A canceled setup keeps the response properties without the error flag and returns 3.
            result = new SetupResult(e.getResponseProperties());
            return 3;
        } catch(ScriptableSetupWizardProcessor.ScriptableSetupException e) {
    
            logError(NLS.bind(Messages.getString("SetupCommand.ErrorExecutingSetup"), e.getMessage(), getLog().getName()), e); //$NON-NLS-1$
            result = new SetupResult(e.getResponseProperties(), true);
            return 2;
        }catch(Exception e) {
    
            logError(NLS.bind(Messages.getString("SetupCommand.ErrorExecutingSetup"), e.getMessage(), getLog().getName()), e); //$NON-NLS-1$
            // A general exception carries no response properties, so the result is built from null
            // with the error flag set.
            result = new SetupResult(null, true);
            return 2;
        } finally {
            // Runs on every path out of the try block, including the early returns in the catch
            // blocks.
            LOGGER.debug(String.format("#execute%n\tresult: %s" , result)); //$NON-NLS-1$
            postSetup(result);
        }
        // Reached only when runSetup returned a result that has errors.
        return 2;
    }

    @Override
    protected void loadSetupParameters() throws IOException {
        String parametersFileName = getParameterFileName();
        // With no parameter file name, setupParams is left as it is.
        if(parametersFileName != null){
            /* Load the values from the file */
            FileInputStream in = new FileInputStream(parametersFileName);
            try {
                setupParams.load(in);
            } finally {
                // Closing in finally releases the file even when load throws.
                in.close();
            }
        }
    }

    /** 
     * Log out after setup.
     */
     @Override
    protected void postSetup(SetupResult result) {
        // Only logs out; the result argument is not used.
        doLogout();
    }

    @Override
    public boolean shouldNotPrompt() {
        return true;
    }
    
    @Override
    public boolean isPromptingPossible() {
        return false;
    }    

}
