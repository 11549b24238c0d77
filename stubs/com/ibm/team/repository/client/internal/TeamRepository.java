/* Replacement (stubs/) for the Jazz client library: the repository that talks to the Jazz Team Server (stand-in) over HTTP. */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.login.KeyStoreLoginInfo;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.transport.client.InsufficientRightsException;
import com.ibm.team.repository.transport.client.InvalidCertificateOrSmartcardException;
import com.ibm.team.repository.transport.client.InvalidUserCredentialsException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.NoKerberosTargetException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class TeamRepository implements ITeamRepository, IClientLibraryContext, ITeamRawRestServiceClient {
	/**
	 * The header that names the user of a client certificate (the common name of its subject).
	 */
	public static final String CERTIFICATE_USER_HEADER = "X-Jazz-Certificate-User"; //$NON-NLS-1$

	public static final String LOGIN_PATH = "/login"; //$NON-NLS-1$

	/**
	 * The path of the service calls: /rpc/&lt;interface name&gt;/&lt;method name&gt;.
	 */
	public static final String SERVICE_PATH = "/rpc/"; //$NON-NLS-1$

	private final String repositoryURI;

	private ILoginHandler loginHandler;

	private ILoginHandler2 loginHandler2;

	private String[] credentialsHeader;

	private boolean loggedIn;

	private int timeoutInMilliseconds;

	public TeamRepository(String repositoryURI) {
		this.repositoryURI = repositoryURI.endsWith("/") ? repositoryURI.substring(0, repositoryURI.length() - 1) : repositoryURI; //$NON-NLS-1$
	}

	private static final class RawResponse implements IRawRestClientConnection.Response {
		private final int statusCode;

		private final String statusText;

		private final byte[] content;

		private RawResponse(int statusCode, String statusText, byte[] content) {
			this.statusCode = statusCode;
			this.statusText = statusText;
			this.content = content;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getStatusText() {
			return statusText;
		}

		public InputStream getResponseStream() {
			return new ByteArrayInputStream(content);
		}
	}

	private final class Connection implements IRawRestClientConnection {
		private final String path;

		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		private Connection(String path) {
			this.path = path;
		}

		public void addRequestHeader(String name, String value) {
			headers.put(name, value);
		}

		public Response doGet() throws TeamRepositoryException {
			return checkStatus(send("GET", path, headers, null)); //$NON-NLS-1$
		}

		public Response doPost(InputStream content, long length, String contentType) throws TeamRepositoryException {
			headers.put("Content-Type", contentType); //$NON-NLS-1$
			try {
				return checkStatus(send("POST", path, headers, content.readAllBytes())); //$NON-NLS-1$
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}

		/**
		 * Answers from 400 up, except 404, are errors.
		 */
		private Response checkStatus(RawResponse response) throws TeamServiceException {
			if (response.statusCode >= 400 && response.statusCode != 404) {
				throw new TeamServiceException(response.statusCode, response.statusText);
			}
			return response;
		}
	}

	public void registerLoginHandler(ILoginHandler handler) {
		loginHandler = handler;
	}

	public void registerLoginHandler(ILoginHandler2 handler) {
		loginHandler2 = handler;
	}

	public void login(Object monitor) throws TeamRepositoryException {
		if (loginHandler2 != null) {
			final ILoginInfo2 info = loginHandler2.challenge(this);
			if (!(info instanceof KeyStoreLoginInfo)) {
				// Any answer other than a key store login, including UsernameAndPasswordLoginInfo,
				// KerberosLoginInfo and IntegratedWindowsLoginInfo, fails here in this stub,
				// whereas the Jazz client library logs in with a user name and password given
				// through ILoginHandler2.
				throw new NoKerberosTargetException(repositoryURI);
			}
			credentialsHeader = new String[] { CERTIFICATE_USER_HEADER, getCertificateUser((KeyStoreLoginInfo) info) };
		} else {
			final ILoginHandler.ILoginInfo info = loginHandler.challenge(this);
			final String userAndPassword = info.getUserId() + ':' + info.getPassword();
			credentialsHeader = new String[] { "Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)) }; //$NON-NLS-1$ //$NON-NLS-2$
		}
		final RawResponse response = send("GET", LOGIN_PATH, new LinkedHashMap<String, String>(), null); //$NON-NLS-1$
		if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new InvalidUserCredentialsException(response.statusText);
		}
		if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new InsufficientRightsException(response.statusText);
		}
		if (response.statusCode != HttpURLConnection.HTTP_OK) {
			throw new TeamServiceException(response.statusCode, response.statusText);
		}
		loggedIn = true;
	}

	private static String getCertificateUser(KeyStoreLoginInfo info) throws InvalidCertificateOrSmartcardException {
		try {
			final KeyStore keyStore = info.loadKeyStore();
			if (keyStore == null || !keyStore.aliases().hasMoreElements()) {
				throw new InvalidCertificateOrSmartcardException("No certificate"); //$NON-NLS-1$
			}
			final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) { //$NON-NLS-1$
					return rdn.getValue().toString();
				}
			}
			throw new InvalidCertificateOrSmartcardException("No common name"); //$NON-NLS-1$
		} catch (GeneralSecurityException | IOException | InvalidNameException | ClassCastException e) {
			throw new InvalidCertificateOrSmartcardException(e.getMessage());
		}
	}

	public boolean loggedIn() {
		return loggedIn;
	}

	public void logout() {
		loggedIn = false;
	}

	public IItemManager itemManager() {
		return (IItemManager) getServiceInterface(IItemManager.class);
	}

	public ITeamRawRestServiceClient getRawRestServiceClient() {
		return this;
	}

	public IRawRestClientConnection getConnection(URI uri) {
		return new Connection(uri.toString());
	}

	public void setConnectionTimeout(int timeoutInSeconds) {
		timeoutInMilliseconds = timeoutInSeconds * 1000;
	}

	/**
	 * @return a proxy that sends each call to the server and brings back its result or its exception
	 */
	public Object getServiceInterface(final Class<?> serviceInterface) {
		return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(method.getParameterTypes());
				out.writeObject(args);
			}
			final RawResponse response = send("POST", SERVICE_PATH + serviceInterface.getName() + '/' + method.getName(), //$NON-NLS-1$
					new LinkedHashMap<String, String>(), bytes.toByteArray());
			if (response.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new TeamServiceRegistryException(serviceInterface.getName());
			}
			if (response.statusCode != HttpURLConnection.HTTP_OK) {
				throw new TeamServiceException(response.statusCode, response.statusText);
			}
			try (ObjectInputStream in = new ObjectInputStream(response.getResponseStream())) {
				final Object[] answer = (Object[]) in.readObject();
				if (answer[1] != null) {
					throw (Throwable) answer[1];
				}
				return answer[0];
			}
		});
	}

	private RawResponse send(String method, String path, Map<String, String> headers, byte[] body) throws ConnectionException {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(repositoryURI + path).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeoutInMilliseconds);
			connection.setReadTimeout(timeoutInMilliseconds);
			if (credentialsHeader != null) {
				connection.setRequestProperty(credentialsHeader[0], credentialsHeader[1]);
			}
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			final int statusCode = connection.getResponseCode();
			final InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			final byte[] content = in == null ? new byte[0] : in.readAllBytes();
			final String statusText = connection.getResponseMessage();
			connection.disconnect();
			return new RawResponse(statusCode, statusText, content);
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectionException(repositoryURI + path, e);
		}
	}
}
