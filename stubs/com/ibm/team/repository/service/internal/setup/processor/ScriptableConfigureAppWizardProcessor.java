/* Stand-in (stubs/) for the server-side setup wizard processor: written from its callers in this project. */
package com.ibm.team.repository.service.internal.setup.processor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Registers an application with the Jazz Team Server: a friend with an OAuth consumer.
 * Settings: applicationTitle, applicationPublicURL.
 */
public class ScriptableConfigureAppWizardProcessor extends ScriptableSetupWizardProcessor {
	public static final String TITLE_SETTING = "applicationTitle"; //$NON-NLS-1$

	public static final String PUBLIC_URL_SETTING = "applicationPublicURL"; //$NON-NLS-1$

	private final String jtsURL;

	private final IScriptableSetupCallback.Credentials jtsAdmin;

	private final IScriptableSetupCallback.Credentials appAdmin;

	public ScriptableConfigureAppWizardProcessor(String jtsURL, IScriptableSetupCallback callback, IScriptableSetupCallback.Credentials jtsAdmin,
			IScriptableSetupCallback.Credentials appAdmin, Properties parameters) {
		super(callback, parameters);
		this.jtsURL = jtsURL;
		this.jtsAdmin = jtsAdmin;
		this.appAdmin = appAdmin;
	}

	@Override
	protected void doSetup() throws ScriptableSetupException {
		final String title = getRequired(TITLE_SETTING, parameters.getProperty(TITLE_SETTING));
		final String publicURL = getRequired(PUBLIC_URL_SETTING, parameters.getProperty(PUBLIC_URL_SETTING));
		getRequired("appAdminUserId", appAdmin.getUserId()); //$NON-NLS-1$
		getRequired("appAdminPassword", appAdmin.getPassword()); //$NON-NLS-1$
		final String consumerKey = java.util.UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
		final String form = "title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&publicUrl=" + URLEncoder.encode(publicURL, StandardCharsets.UTF_8) //$NON-NLS-1$ //$NON-NLS-2$
				+ "&consumerKey=" + consumerKey; //$NON-NLS-1$
		try {
			final ITeamRepository jts = TeamPlatform.getTeamRepositoryService().getTeamRepository(jtsURL);
			jts.registerLoginHandler(new ITeamRepository.ILoginHandler() {
				public ILoginInfo challenge(ITeamRepository repository) {
					return new ILoginInfo() {
						public String getUserId() {
							return jtsAdmin.getUserId();
						}

						public String getPassword() {
							return jtsAdmin.getPassword();
						}
					};
				}
			});
			jts.login(null);
			final byte[] content = form.getBytes(StandardCharsets.UTF_8);
			final String friendId = new String(jts.getRawRestServiceClient().getConnection(new URI("/admin/registerApplication")) //$NON-NLS-1$
					.doPost(new ByteArrayInputStream(content), content.length, "application/x-www-form-urlencoded").getResponseStream().readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
			jts.logout();
			responseProperties.setProperty("friendId", friendId); //$NON-NLS-1$
			responseProperties.setProperty("consumerKey", consumerKey); //$NON-NLS-1$
		} catch (TeamRepositoryException | java.io.IOException | java.net.URISyntaxException e) {
			throw new ScriptableSetupException("The application could not be registered with " + jtsURL + ": " + e.getMessage(), responseProperties); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
