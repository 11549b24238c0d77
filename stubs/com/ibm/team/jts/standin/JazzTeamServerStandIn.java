/* Stand-in (stubs/) for the Jazz Team Server: its own process, on loopback only, serving http://localhost:<port>/jts from the state in memory. */
package com.ibm.team.jts.standin;

import com.ibm.team.repository.client.internal.TeamRepository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JazzTeamServerStandIn {
	public static final String CONTEXT = "/jts"; //$NON-NLS-1$

	/**
	 * One request to the server, by the user that it authenticated.
	 */
	public static final class Request {
		public final String method;

		public final Map<String, String> query;

		public final byte[] body;

		public final String userId;

		Request(String method, Map<String, String> query, byte[] body, String userId) {
			this.method = method;
			this.query = query;
			this.body = body;
			this.userId = userId;
		}

		/**
		 * @return the fields of a form sent as the body
		 */
		public Map<String, String> form() {
			return parseQuery(new String(body, StandardCharsets.UTF_8));
		}
	}

	/**
	 * The server's answer: status, content type and content.
	 */
	public static final class Answer {
		public final int status;

		public final String contentType;

		public final byte[] content;

		public Answer(int status, String contentType, byte[] content) {
			this.status = status;
			this.contentType = contentType;
			this.content = content;
		}

		public static Answer text(int status, String text) {
			return new Answer(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		}
	}

	public interface Route {
		Answer handle(Request request) throws Exception;
	}

	private final ServerState state;

	private final RepositoryServices services;

	/**
	 * The routes, by path below the context.
	 */
	private final Map<String, Route> routes = new HashMap<String, Route>();

	private final HttpServer server;

	private JazzTeamServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		state = new ServerState("http://localhost:" + server.getAddress().getPort() + CONTEXT); //$NON-NLS-1$
		services = new RepositoryServices(state);
		routes.put(TeamRepository.LOGIN_PATH, request -> {
			state.issueLeases(request.userId);
			return Answer.text(200, "Logged in as " + request.userId); //$NON-NLS-1$
		});
		RestRoutes.register(routes, state);
		server.createContext(CONTEXT, this::handle);
	}

	/**
	 * Starts a server on the port (0: any free port) of the loopback address.
	 */
	public static JazzTeamServerStandIn start(int port) throws IOException {
		final JazzTeamServerStandIn standIn = new JazzTeamServerStandIn(port);
		standIn.server.start();
		return standIn;
	}

	public String getRepositoryURL() {
		return state.publicUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		// Unlike a Jazz Team Server installed with its defaults, which answers https on port 9443,
		// this one also defaults to port 9443 but answers plain http and only on the loopback
		// address.
		final JazzTeamServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 9443);
		System.out.println("Jazz Team Server stand-in listening at " + standIn.getRepositoryURL()); //$NON-NLS-1$
	}

	private static Map<String, String> parseQuery(String query) {
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String field : query.split("&")) { //$NON-NLS-1$
				final int index = field.indexOf('=');
				final String name = index == -1 ? field : field.substring(0, index);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), index == -1 ? "" : URLDecoder.decode(field.substring(index + 1), StandardCharsets.UTF_8)); //$NON-NLS-1$
			}
		}
		return fields;
	}

	/**
	 * @return the user whose credentials the request carries, or null
	 */
	private String authenticate(HttpExchange exchange) {
		final String certificateUser = exchange.getRequestHeaders().getFirst(TeamRepository.CERTIFICATE_USER_HEADER);
		if (certificateUser != null) {
			return state.registry.containsKey(certificateUser) ? certificateUser : null;
		}
		final String authorization = exchange.getRequestHeaders().getFirst("Authorization"); //$NON-NLS-1$
		if (authorization == null || !authorization.startsWith("Basic ")) { //$NON-NLS-1$
			return null;
		}
		final String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2); //$NON-NLS-1$
		final ServerState.User user = state.registry.get(userAndPassword[0]);
		return user != null && userAndPassword.length == 2 && user.password.equals(userAndPassword[1]) ? user.userId : null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			final String userId = authenticate(exchange);
			final String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
			final Request request = new Request(exchange.getRequestMethod(), parseQuery(exchange.getRequestURI().getRawQuery()),
					exchange.getRequestBody().readAllBytes(), userId);
			final Route route = routes.get(path);
			if (userId == null) {
				answer = Answer.text(401, "Unauthorized"); //$NON-NLS-1$
			} else if (path.startsWith(TeamRepository.SERVICE_PATH)) {
				answer = call(path.substring(TeamRepository.SERVICE_PATH.length()), request);
			} else if (route == null) {
				answer = Answer.text(404, "Not found: " + path); //$NON-NLS-1$
			} else {
				answer = route.handle(request);
			}
		} catch (Exception e) {
			answer = Answer.text(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", answer.contentType); //$NON-NLS-1$
		exchange.sendResponseHeaders(answer.status, answer.content.length == 0 ? -1 : answer.content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.content);
		}
	}

	/**
	 * Runs a service call (interface name/method name) and answers its result or its exception.
	 */
	private Answer call(String interfaceAndMethod, Request request) throws Exception {
		final int index = interfaceAndMethod.lastIndexOf('/');
		final Class<?> serviceInterface;
		try {
			serviceInterface = Class.forName(interfaceAndMethod.substring(0, index));
		} catch (ClassNotFoundException e) {
			return Answer.text(404, "No service " + interfaceAndMethod); //$NON-NLS-1$
		}
		if (!serviceInterface.isInstance(services)) {
			return Answer.text(404, "No service " + interfaceAndMethod); //$NON-NLS-1$
		}
		final Object[] answer = new Object[2];
		try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(request.body))) {
			final Method method = serviceInterface.getMethod(interfaceAndMethod.substring(index + 1), (Class<?>[]) in.readObject());
			services.currentUserId = request.userId;
			answer[0] = method.invoke(services, (Object[]) in.readObject());
		} catch (InvocationTargetException e) {
			answer[1] = e.getCause();
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(answer);
		}
		return new Answer(200, "application/x-java-serialized-object", bytes.toByteArray()); //$NON-NLS-1$
	}
}
