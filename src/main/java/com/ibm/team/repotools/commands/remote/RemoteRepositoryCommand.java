/*
 * Base for commands that work against a remote repository. It resolves connection settings first
 * from a credentials properties file and then from command parameters, and registers one login
 * handler: smart card, certificate, Kerberos, integrated Windows, or user ID and password. Login
 * happens lazily on the first teamRepository() call, and a failed login is logged and leaves the
 * repository null. Service getters build on that result, return null when there is no repository,
 * and cache their services under one static lock. resetTeamRepository logs out so that the next
 * access logs in again.
 */
package com.ibm.team.repotools.commands.remote;

import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.login.IAliasChooser;
import com.ibm.team.repository.client.login.IntegratedWindowsLoginInfo;
import com.ibm.team.repository.client.login.KerberosLoginInfo;
import com.ibm.team.repository.client.login.KeyStoreLoginInfo;
import com.ibm.team.repository.client.login.SSLCertificateLoginInfo;
import com.ibm.team.repository.client.login.SmartCardLoginInfo;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.ClientCertificateNotAcceptedException;
import com.ibm.team.repository.transport.client.InsufficientRightsException;
import com.ibm.team.repository.transport.client.InvalidCertificateOrSmartcardException;
import com.ibm.team.repository.transport.client.InvalidUserCredentialsException;
import com.ibm.team.repository.transport.client.KerberosInvalidTicketException;
import com.ibm.team.repository.transport.client.NoKerberosTargetException;
import com.ibm.team.repository.transport.client.NoUserCredentialsAcceptedException;
import com.ibm.team.repository.transport.client.RemoteTeamServer;
import com.ibm.team.repotools.command.AbstractCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public abstract class RemoteRepositoryCommand extends AbstractCommand {
	private static final String ADMIN_USER_ID_PARAMETER = "adminUserId"; //$NON-NLS-1$

	private static final String ADMIN_PASSWORD_PARAMETER = "adminPassword"; //$NON-NLS-1$

	private static final String CERTIFICATE_FILE_PARAMETER = "certificateFile"; //$NON-NLS-1$

	private static final String CREDENTIALS_FILE_PARAMETER = "credentialsFile"; //$NON-NLS-1$

	private static final String REPOSITORY_URL_PARAMETER = "repositoryURL"; //$NON-NLS-1$

	private static final String SMART_CARD_PARAMETER = "smartCard"; //$NON-NLS-1$

	/**
	 * Read only from the credentials file through getCredentialProperty, never from command
	 * parameters; any value other than the Windows names below selects Kerberos.
	 */
	private static final String KERBEROS_PARAMETER = "kerberos"; //$NON-NLS-1$ //The kerberos auth option

	/**
	 * Either this value or the short form selects integrated Windows authentication instead of
	 * Kerberos; the comparison is case-sensitive.
	 */
	private static final String WINDOWS_PARAMETER = "windows"; //$NON-NLS-1$ //The integrated auth option

	private static final String WINDOWS_PARAMETER_SHORT = "win"; //$NON-NLS-1$ //Short version of the above.
	
	public static final int RC_CANNOT_CONNECT_TO_SERVER = 1;

	private static final String NLS_AVAILABLE_ALIASES = "RemoteRepositoryCommand.AvailableAlises"; //$NON-NLS-1$

	private static final String NLS_CANNOT_CONNECT_TO_SERVER = "RemoteRepositoryCommand.CannotConnectToServer"; //$NON-NLS-1$

	private static final String NLS_FAILED_TO_FIND_CREDENTIALS_FILE = "RemoteRepositoryCommand.FailedToFindCredentialsFile"; //$NON-NLS-1$

	private static final String NLS_FAILED_TO_LOAD_PROPERTIES = "RemoteRepositoryCommand.FailedToLoadProperties"; //$NON-NLS-1$

	private static final String NLS_FILE_DOES_NOT_EXIST = "RemoteRepositoryCommand.FileDoesNotExist"; //$NON-NLS-1$

	private static final String NLS_ILLEGAL_PARAMETER_COMBINATION = "RemoteRepositoryCommand.IllegalParameterCombination"; //$NON-NLS-1$

	private static final String NLS_INVALID_CREDENTIALS = "RemoteRepositoryCommand.InvalidCredentials"; //$NON-NLS-1$

	private static final String NLS_LOADING_CREDENTIALS_FROM_FILE = "RemoteRepositoryCommand.LoadingCredentialsFromFile"; //$NON-NLS-1$

	private static final String NLS_PLEASE_CHOOSE_AN_ALIAS = "RemoteRepositoryCommand.PleaseChooseAnAlias"; //$NON-NLS-1$

	private static final String NLS_USING_ALIAS = "RemoteRepositoryCommand.UsingAlias"; //$NON-NLS-1$
	
	private static final String NLS_KERBEROS_INVALID_TICKET = "RemoteRepositoryCommand.KerberosTicketInvalid"; //$NON-NLS-1$
	
	private static final String NLS_NO_TARGET_KERBEROS = "RemoteRepositoryCommand.NoTargetKerberos"; //$NON-NLS-1$
	
	private static final String NLS_INVALID_CERTIFICATE = "RemoteRepositoryCommand.InvalidCertificateOrSmartCard"; //$NON-NLS-1$
	
	private static final String NLS_UNABLE_TO_AUTHENTICATE = "RemoteRepositoryCommand.UnableToAuthenticate"; //$NON-NLS-1$
	
	private static final String NLS_INSUFFICIENT_RIGHTS = "RemoteRepositoryCommand.ForbiddenError"; //$NON-NLS-1$
	
	private static final String NLS_USERCREDENTIALS_NOT_POSSIBLE = "RemoteRepositoryCommand.UserCredentialsNotPossible"; //$NON-NLS-1$
	
	private static final String NLS_CLIENTCERTIFICATE_NOT_ACCEPTED = "RemoteRepositoryCommand.ClientCertificateNotAccepted"; //$NON-NLS-1$

	/**
	 * When the credentials file parameter equals this name and no such file exists,
	 * loadCredentials returns null instead of failing, so values come from parameters alone.
	 */
	private static final String DEFAULT_CREDENTIALS_FILENAME = "credentials.properties"; //$NON-NLS-1$

	/**
	 * Null until the first teamRepository() call, and set back to null by any caught login failure
	 * or by resetTeamRepository.
	 */
	private ITeamRepository teamRepository;

	/**
	 * Each cached service below is filled once by its getter while holding LOCK, and stays null
	 * while there is no repository.
	 */
	private IContributorService contributorService;

	private ILicenseAdminService licenseAdminService;

	private IDefaultLicenseProviderService defaultLicenseProviderService;

	private IQueryService queryService;

	/**
	 * Null means not yet loaded, or that the default file was absent; in the latter case every
	 * lookup repeats the file check.
	 */
	private Properties credentials;

	/**
	 * Holds the login info that a concrete handler hands back to the repository when it is
	 * challenged.
	 */
	private static abstract class AbstractLoginHandler {
		private ILoginInfo2 loginInfo;

		protected AbstractLoginHandler(ILoginInfo2 loginInfo) {
			super();

			setLoginInfo(loginInfo);
		}

		protected final ILoginInfo2 getLoginInfo() {
			return loginInfo;
		}

		private void setLoginInfo(ILoginInfo2 loginInfo) {
			this.loginInfo = loginInfo;
		}
	}

	/**
	 * challenge ignores the repository and returns the same login info each time it is called.
	 */
	private static abstract class AbstractLoginHandler2 extends AbstractLoginHandler
			implements ILoginHandler2 {
		protected AbstractLoginHandler2(ILoginInfo2 loginInfo) {
			super(loginInfo);
		}

		public ILoginInfo2 challenge(ITeamRepository repository) {
			return getLoginInfo();
		}
	}

	/**
	 * The password is passed together with the certificate file path to the SSL certificate login
	 * info.
	 */
	private static class CertificateLoginHandler extends AbstractLoginHandler2 {
		private CertificateLoginHandler(String certificateFile, String password) {
			super(new SSLCertificateLoginInfo(certificateFile, password));
		}
	}

	/**
	 * Implements the older handler interface, so challenge returns the handler itself; the
	 * repository then reads the user ID and password through the getters, which delegate to the
	 * wrapped info.
	 */
	private static class LoginHandler extends AbstractLoginHandler implements
			ITeamRepository.ILoginHandler, ITeamRepository.ILoginHandler.ILoginInfo {
		private LoginHandler(String username, String password) {
			super(new UsernameAndPasswordLoginInfo(username, password));
		}

		public ITeamRepository.ILoginHandler.ILoginInfo challenge(ITeamRepository repository) {
			return this;
		}

		public String getPassword() {
			try {
				return getUsernameAndPasswordLoginInfo().getPassword();
			} catch (SavedPasswordNotObtainedException e) {
				// A password that cannot be obtained is reported as null rather than raising the
				// exception.
				return null;
			}
		}

		public String getUserId() {
			return getUsernameAndPasswordLoginInfo().getUsername();
		}

		private UsernameAndPasswordLoginInfo getUsernameAndPasswordLoginInfo() {
			return (UsernameAndPasswordLoginInfo) getLoginInfo();
		}
	}

	private static class KerberosLoginHandler extends AbstractLoginHandler2 {
		public KerberosLoginHandler() {
			super(new KerberosLoginInfo());
		}
	}
	
	private static class IntegratedWindowsLoginHandler extends AbstractLoginHandler2 {
		public IntegratedWindowsLoginHandler() {
			super(new IntegratedWindowsLoginInfo());
		}
	}

	/**
	 * The alias chooser returns the first alias exactly equal to the requested one, or null if
	 * none matches; for example, aliases [a, b] with request "c" give null.
	 */
	private static class SmartCardLoginHandler extends AbstractLoginHandler2 {
		private static IAliasChooser createAliasChooser(
				final String requestedAlias) {
			return new IAliasChooser() {
				public String chooseAlias(List<String> aliases) {
					for (String alias : aliases) {
						if (alias.equals(requestedAlias)) {
							return alias;
						}
					}
					return null;
				}
			};
		}

		private static SmartCardLoginInfo createSmartCardLoginInfo(
				String requestedAlias) {
			IAliasChooser chooser = createAliasChooser(requestedAlias);

			return new SmartCardLoginInfo(chooser);
		}

		public SmartCardLoginHandler(String alias) {
			super(createSmartCardLoginInfo(alias));
		}
	}

	/**
	 * Static, so lazy initialisation in every command instance in the process is serialised on one
	 * monitor.
	 */
	protected static final Object LOCK = new Object();

	/**
	 * Returns false when no permission service can be obtained, for example after a failed login.
	 * It also returns false when the audit is denied, and then logs the subclass message and logs
	 * out. The admin ID is read before the try so that it can go into that message.
	 */
	protected final boolean assertJazzAdmins(String auditMessage, Object... args) throws TeamRepositoryException {
		String adminUserId = getAdminUserId();
		try {
			IPermissionService service = getServiceFromClientLibrary(IPermissionService.class);
			if (service == null) {
				return false;
			}
			// The command's simple class name is passed as the source of the audit entry.
			service.auditJazzAdmins(getClass().getSimpleName(), auditMessage, args);
		} catch (PermissionDeniedException e) {
			String message = getJazzPermissionsRequiredErrorMessage(adminUserId, getRepositoryURI());
			logError(message);
			logExtraInfo(message, e);
			doLogout();
			return false;
		}

		return true;
	}

	protected final boolean assertJazzAdminsPermission() throws TeamRepositoryException {
		// Audits with a null message and no arguments.
		return assertJazzAdmins(null);
	}

	/*
	 * @see com.ibm.team.repotools.command.AbstractCommand#collectDefaultRequiredParameterNames(java.util.List)
	 */
	@Override
	protected final void collectDefaultRequiredParameterNames(List<String> result) {
		// The Kerberos option is not in this list because it is read only from the credentials
		// file.
		result.add(ADMIN_USER_ID_PARAMETER);
		result.add(ADMIN_PASSWORD_PARAMETER);
		result.add(CREDENTIALS_FILE_PARAMETER);
		result.add(CERTIFICATE_FILE_PARAMETER);
		result.add(REPOSITORY_URL_PARAMETER);
		result.add(SMART_CARD_PARAMETER);
	}

	/*
	 * @see com.ibm.team.repotools.command.AbstractCommand#collectRequiredParameterNames(java.util.List)
	 */
	@Override
	protected void collectRequiredParameterNames(List<String> result) {
		// Subclasses may override this to add their own names, calling the default collection to
		// keep the connection parameters.
		collectDefaultRequiredParameterNames(result);
	}

	/**
	 * Builds a header line followed by one numbered line per alias; for example [x, y] gives "  1)
	 * x" and "  2) y".
	 */
	private String createAvailableAliasesMessage(List<String> aliases) {
		StringBuffer buffer = new StringBuffer(500);
		String availableAliasesMessage = Messages
				.getString(NLS_AVAILABLE_ALIASES);
		buffer.append(availableAliasesMessage).append('\n');
		int id = 1;
		for (String alias : aliases) {
			String line = String.format("  %d) %s\n", id, alias); //$NON-NLS-1$
			buffer.append(line);

			++id;
		}

		return buffer.toString();
	}

	private ITeamRepository createTeamRepository()
			throws TeamRepositoryException {
		String uri = getRepositoryURI();

		// The field is assigned before login, so it is non-null during login and is cleared again
		// if login fails below.
		teamRepository = TeamPlatform.getTeamRepositoryService()
				.getTeamRepository(uri);

		// Sentinel meaning an option is unset; an option counts as given only when its value
		// differs from this exact string.
		String defaultNoneValue = "<none>"; //$NON-NLS-1$

		String alias = getSmartCard();
		// "?" asks the user to choose an alias; with no aliases available the result is the
		// sentinel, and the code then falls through to the non-smart-card branches.
		if (alias.equals("?")) { //$NON-NLS-1$
			alias = promptForAlias(defaultNoneValue);

			String pattern = Messages.getString(NLS_USING_ALIAS);
			String message = NLS.bind(pattern, alias);
			logInfo(message);
		}

		String certificateFile = getCertificateFile();
		if (!alias.equals(defaultNoneValue)) {
			// A smart card and a certificate file together are rejected with
			// IllegalArgumentException before any handler is registered.
			if (!certificateFile.equals(defaultNoneValue)) {
				String pattern = Messages
						.getString(NLS_ILLEGAL_PARAMETER_COMBINATION);
				String message = NLS.bind(pattern, CERTIFICATE_FILE_PARAMETER,
						SMART_CARD_PARAMETER);
				throw new IllegalArgumentException(message);
			}

			teamRepository.registerLoginHandler(new SmartCardLoginHandler(
					alias));
		} else {
			// Read before branching because both the certificate handler and the user-ID handler
			// need it; it is resolved even when Kerberos is chosen.
			final String password = getAdminPassword();
			String kerberos = getKerberos(); //The auth method - kerberos
			// Null when there is no credentials file or the file has no Kerberos key; mapping it
			// to the sentinel keeps the string comparisons below free of null checks.
			if (kerberos == null) {
				kerberos = defaultNoneValue;
			}

			// Precedence when no smart card is used: certificate file, then Kerberos or Windows,
			// then user ID and password.
			if (!certificateFile.equals(defaultNoneValue)) {
				File file = new File(certificateFile);
				boolean exists = file.exists();
				if (!exists) {
					String pattern = Messages.getString(NLS_FILE_DOES_NOT_EXIST);
					String absolutePath = file.getAbsolutePath();
					String message = NLS.bind(pattern, absolutePath);
					throw new IllegalArgumentException(message);
				}
				teamRepository
						.registerLoginHandler(new CertificateLoginHandler(
								certificateFile, password));
			} else if  (!kerberos.equals(defaultNoneValue)) {
				if (kerberos.equals(WINDOWS_PARAMETER) || kerberos.equals(WINDOWS_PARAMETER_SHORT)) {
					// Windows authentication is refused with IllegalArgumentException when the
					// transport reports it unavailable, rather than attempting the login.
					if (!RemoteTeamServer.isWindowsAuthAvailable()) {
						String msg = Messages.getString("RemoteRepositoryCommand.WindowsAuthNotAvailable");
						throw new IllegalArgumentException(msg);
					}
					teamRepository.registerLoginHandler(new IntegratedWindowsLoginHandler());
				} else {
					teamRepository.registerLoginHandler(new KerberosLoginHandler());
				}
			} else {
				String username = getAdminUserId();
	
				teamRepository.registerLoginHandler(new LoginHandler(username,
						password));
			}
		}

		try {
			// Each caught failure below is logged with a message bound to the URI and clears the
			// field, so this method returns null instead of throwing; any other
			// TeamRepositoryException propagates to the caller.
			teamRepository.login(null);
		}
		// the Login Handler could not be used to authenticate the team repository
		catch (NoUserCredentialsAcceptedException e) {
			String pattern = Messages
					.getString(NLS_USERCREDENTIALS_NOT_POSSIBLE);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		// the Server requested a certificate, but didn't trust the one provided by the client
		catch (ClientCertificateNotAcceptedException e) {
			String pattern = Messages
					.getString(NLS_CLIENTCERTIFICATE_NOT_ACCEPTED);
			String message = NLS.bind(pattern, uri);			
			logError(message, e);
			teamRepository = null;
		}
		// the kerberos service throws a KerberosInvalidTicketException for an invalid ticket
		catch (KerberosInvalidTicketException e) {
			String pattern = Messages.getString(NLS_KERBEROS_INVALID_TICKET);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		// the kerberos service throws a NoKerberosTargetException for an invalid target
		catch (NoKerberosTargetException e) {
			String pattern = Messages.getString(NLS_NO_TARGET_KERBEROS);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		// invalid user credentials
		catch (InvalidUserCredentialsException e) {
			String pattern = Messages.getString(NLS_INVALID_CREDENTIALS);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		// invalid certificate
		catch (InvalidCertificateOrSmartcardException e) {
			String pattern = Messages.getString(NLS_INVALID_CERTIFICATE);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		// user has no rights
		catch (InsufficientRightsException e) {
			String pattern = Messages.getString(NLS_INSUFFICIENT_RIGHTS);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		// any other problem
		catch (AuthenticationException e) {
			String pattern = Messages.getString(NLS_UNABLE_TO_AUTHENTICATE);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		catch (ConnectionException e) {
			// Unreachable or refused connections are reported with a separate message from
			// authentication failures.
			String pattern = Messages.getString(NLS_CANNOT_CONNECT_TO_SERVER);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}
		catch (TeamServiceException e)
		{
			String pattern = Messages
					.getString(NLS_UNABLE_TO_AUTHENTICATE);
			String message = NLS.bind(pattern, uri);
			logError(message, e);
			teamRepository = null;
		}

		// Null after any handled login failure; callers such as getServiceFromClientLibrary check
		// for that.
		return teamRepository;
	}

	/**
	 * Logs out only when a repository exists and is logged in; because the field is non-null at
	 * that point, teamRepository() returns it without creating a new one.
	 */
	protected final void doLogout() {
		try
		{
			if (teamRepository != null && teamRepository.loggedIn())
			{
				teamRepository().logout();
			}
		}
		catch (Exception e)
		{
			// All exceptions when doing logout are ignored
		}
	}

	protected final IItem fetchItem(IItemHandle itemHandle)
			throws TeamRepositoryException {
		// Uses the field directly rather than teamRepository(), so the repository must already
		// have been created; a null handle yields null without a server call.
		if (itemHandle == null) {
			return null;
		}

		return teamRepository.itemManager().fetchCompleteItem(itemHandle,
				1, null);
	}

	protected final List<IItem> fetchItems(List<IItemHandle> itemHandles)
			throws TeamRepositoryException {
		// Both a null list and an empty list yield null rather than an empty list.
		if (itemHandles == null || itemHandles.size() == 0) {
			return null;
		}

		return teamRepository.itemManager()
				.fetchCompleteItems(itemHandles, 1, null);
	}

	protected String getAdminPassword() {
		return getCredential(ADMIN_PASSWORD_PARAMETER);
	}

	protected String getAdminUserId() {
		return getCredential(ADMIN_USER_ID_PARAMETER);
	}

	private List<String> getAliases() {
		// A smart card login info built without a chooser serves only to list the keystore
		// aliases.
		KeyStoreLoginInfo info = new SmartCardLoginInfo();

		return info.getAliases();
	}

	private String getCertificateFile() {
		return getCredential(CERTIFICATE_FILE_PARAMETER);
	}

	protected final IContributorService getContributorService()
			throws TeamRepositoryException {
		synchronized (LOCK) {
			if (contributorService == null) {
				contributorService = getServiceFromClientLibrary(IContributorService.class);
			}

			return contributorService;
		}
	}

	/**
	 * A value in the credentials file wins over the command parameter; the parameter is consulted
	 * only when the file lacks the key, and it is requested as required.
	 */
	private String getCredential(String key) {
		String value = getCredentialProperty(key);
		if (value == null) {
			boolean valueMustNotBeNull = true;
			value = getParameter(key, valueMustNotBeNull);
		}

		return value;
	}

	private String getCredentialProperty(String key) {
		Properties creds = getCredentials();
		if (creds == null) {
			return null;
		}

		return creds.getProperty(key);
	}

	private Properties getCredentials() {
		synchronized (LOCK) {
			if (credentials == null) {
				credentials = loadCredentials();
			}

			return credentials;
		}
	}

	private String getCredentialsFile() {
		boolean valueMustNotBeNull = true;
		return getParameter(CREDENTIALS_FILE_PARAMETER, valueMustNotBeNull);
	}

	protected final IDefaultLicenseProviderService getDefaultLicenseProviderService()
			throws TeamRepositoryException {
		synchronized (LOCK) {
			if (defaultLicenseProviderService == null) {
				defaultLicenseProviderService = getServiceFromClientLibrary(IDefaultLicenseProviderService.class);
			}

			return defaultLicenseProviderService;
		}
	}

	protected abstract String getJazzPermissionsRequiredErrorMessage(String adminUserId, String repositoryURI);

	protected final ILicenseAdminService getLicenseAdminService()
			throws TeamRepositoryException {
		synchronized (LOCK) {
			if (licenseAdminService == null) {
				licenseAdminService = getServiceFromClientLibrary(ILicenseAdminService.class);
			}

			return licenseAdminService;
		}
	}

	protected final IQueryService getQueryService()
			throws TeamRepositoryException {
		synchronized (LOCK) {
			if (queryService == null) {
				queryService = getServiceFromClientLibrary(IQueryService.class);
			}

			return queryService;
		}
	}

	protected String getRepositoryURI() {
		return getCredential(REPOSITORY_URL_PARAMETER);
	}

	protected final <T> T getServiceFromClientLibrary(Class<T> serviceClass)
			throws TeamRepositoryException {
		// Triggers the lazy login; returns null if login failed. The cast to the client library
		// context relies on the repository object implementing it, and the result cast is
		// unchecked.
		ITeamRepository repo = teamRepository();
		if (repo == null) {
			return null;
		}

		return (T) ((IClientLibraryContext) repo).getServiceInterface(serviceClass);
	}

	private String getSmartCard() {
		return getCredential(SMART_CARD_PARAMETER);
	}
	
	private String getKerberos() {
		// Unlike the other settings, there is no fallback to command parameters, so the result is
		// null when the file does not set it.
		return getCredentialProperty(KERBEROS_PARAMETER);
	}

	private Properties loadCredentials() {
		String filename = getCredentialsFile();

		File file = new File(filename);
		// Requires a regular file; a directory with the given name counts as missing.
		boolean exists = file.isFile() && file.exists();
		if (exists) {
			logLoadingCredentialsFromFile(filename);

			return loadProperties(filename);
		} else if (filename.equals(DEFAULT_CREDENTIALS_FILENAME)) {
			return null;
		}

		String pattern = Messages
				.getString(NLS_FAILED_TO_FIND_CREDENTIALS_FILE);
		String error = NLS.bind(pattern, filename);
		throw new RuntimeException(error);
	}

	private Properties loadProperties(String filename) {
		Properties properties = new Properties();

		try {
			// The stream is closed in finally even if load fails; an IOException from opening,
			// loading or closing is logged and rethrown as IllegalArgumentException.
			InputStream stream = new FileInputStream(filename);
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}
		} catch (IOException exception) {
			String pattern = Messages
					.getString(NLS_FAILED_TO_LOAD_PROPERTIES);
			String message = NLS.bind(pattern, filename);
			logExtraInfo(message, exception);

			throw new IllegalArgumentException(message, exception);
		}

		return properties;
	}

	protected final void logInfoWithNewLine(String message) {
		logNewLine();
		logInfo(message);
	}

	protected final void logInfoWithTab(String message) {
		logInfo('\t' + message);
	}

	private void logLoadingCredentialsFromFile(String filename) {
		String pattern = Messages
				.getString(NLS_LOADING_CREDENTIALS_FROM_FILE);
		String message = NLS.bind(pattern, filename);
		logInfo(message);
	}

	protected final void logNewLine() {
		logInfo(""); //$NON-NLS-1$
	}

	/**
	 * With zero aliases the default is returned, and with one alias it is used without prompting.
	 * Otherwise the list is printed and a 1-based number is read; for example, with three aliases
	 * an answer of 2 returns aliases.get(1).
	 */
	private String promptForAlias(String defaultAlias)
			throws TeamRepositoryException {
		List<String> aliases = getAliases();
		int count = aliases.size();
		if (count == 0) {
			return defaultAlias;
		} else if (count == 1) {
			return aliases.get(0);
		}

		String availableAliasesMessage = createAvailableAliasesMessage(aliases);
		logInfo(availableAliasesMessage);

		String pattern = Messages.getString(NLS_PLEASE_CHOOSE_AN_ALIAS);
		String message = NLS.bind(pattern, count);
		try {
			int id = promptInteger(message, 1, count);

			return aliases.get(id - 1);
		} catch (IOException exception) {
			// An input failure while prompting is wrapped so that callers see only
			// TeamRepositoryException.
			throw new TeamRepositoryException(exception);
		}
	}

	/**
	 * Triggers the lazy login; does nothing if login failed.
	 */
	protected final void setConnectionTimeout(int timeoutInSeconds) throws TeamRepositoryException {
		ITeamRepository repo = teamRepository();
		if (repo != null) {
			repo.setConnectionTimeout(timeoutInSeconds);
		}
	}

	protected final ITeamRepository teamRepository()
			throws TeamRepositoryException {
		// A failed login leaves the field null, so every later call tries to log in again.
		if (teamRepository == null) {
			createTeamRepository();
		}

		return teamRepository;
	}

	/**
	 * Resets the state of the command so that the {@link #teamRepository() team repository}
	 * will be created when accessed again. Calling this method will also log out from the
	 * current instance of the repository, if any.
	 */
	protected void resetTeamRepository() {
		doLogout();
		teamRepository = null;
	}
}
