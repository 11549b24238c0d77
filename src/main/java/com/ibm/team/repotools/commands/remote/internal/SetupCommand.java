package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback;
import com.ibm.team.repository.service.internal.setup.processor.SetupResult;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of the commands that run a setup of the server from a parameters file.
 */
public abstract class SetupCommand extends RemoteRepositoryCommand implements IScriptableSetupCallback {
	protected static final Log LOGGER = LogFactory.getLog(SetupCommand.class);

	private static final String PARAMETERS_FILE_PARAMETER = "parametersFile"; //$NON-NLS-1$

	private static final String APP_ADMIN_USER_ID_PARAMETER = "appAdminUserId"; //$NON-NLS-1$

	private static final String APP_ADMIN_PASSWORD_PARAMETER = "appAdminPassword"; //$NON-NLS-1$

	/**
	 * The settings of the setup.
	 */
	protected final Properties setupParams = new Properties();

	protected abstract void loadSetupParameters() throws IOException;

	/**
	 * Runs after the setup, whatever its result (null when it has none).
	 */
	protected abstract void postSetup(SetupResult result);

	protected String getParameterFileName() {
		return getParameter(PARAMETERS_FILE_PARAMETER);
	}

	protected String getAppAdminUserId() {
		return getParameter(APP_ADMIN_USER_ID_PARAMETER);
	}

	protected String getAppAdminPassword() {
		return getParameter(APP_ADMIN_PASSWORD_PARAMETER);
	}

	public boolean shouldNotPrompt() {
		return false;
	}

	public boolean isPromptingPossible() {
		return true;
	}

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		return NLS.bind(Messages.getString("SetupCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
	}
}
