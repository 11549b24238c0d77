/* Stand-in (stubs/) for the Jazz Team Server: the REST services that the commands call raw, working on the server's state. */
package com.ibm.team.jts.standin;

import com.ibm.team.jts.standin.JazzTeamServerStandIn.Answer;
import com.ibm.team.jts.standin.JazzTeamServerStandIn.Request;
import com.ibm.team.jts.standin.JazzTeamServerStandIn.Route;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The routes answer from the shared ServerState and from the fields below, not by doing the work a
 * real server would do. Suspending, optimizing, resetting and migrating change only flags,
 * counters and messages. A backup file holds a short JSON summary of counts, not index data.
 */
final class RestRoutes {
	static final String FRIENDS_SERVICE = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService"; //$NON-NLS-1$

	static final String OAUTH_SERVICE = "/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService"; //$NON-NLS-1$

	static final String DIAGNOSTIC_RESULTS_SERVICE = "/service/com.ibm.team.repository.service.internal.diagnostic.IDiagnosticDetailedResultsService"; //$NON-NLS-1$

	/**
	 * The optimizations of the indexes that the indexer knows.
	 */
	static final List<String> OPTIMIZATION_TYPES = Arrays.asList("reorg", "runstats", "all"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The participants of a migration, run one after another.
	 */
	static final List<String> MIGRATION_PARTICIPANTS = Arrays.asList("Target repository", "Users and licenses", "Friends"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String JSON = "application/json; charset=UTF-8"; //$NON-NLS-1$

	private static final String XML = "application/xml; charset=UTF-8"; //$NON-NLS-1$

	private static final double BACKUP_STEP = 25.0;

	private final ServerState state;

	private boolean indexerSuspended;

	private final Map<String, Double> backupProgress = new LinkedHashMap<String, Double>();

	private final Map<String, String> backupFiles = new LinkedHashMap<String, String>();

	/**
	 * The migration: its target, the participants done, the participant that fails (the count of participants if none) and each participant's reason (or null).
	 */
	private String migrationTarget;

	private int migrationStep;

	private int migrationFailedParticipant;

	private String[] migrationReasons;

	private RestRoutes(ServerState state) {
		this.state = state;
	}

	static void register(Map<String, Route> routes, ServerState state) {
		final RestRoutes rest = new RestRoutes(state);
		routes.put(FRIENDS_SERVICE + "/friends", request -> envelope(state.friends)); //$NON-NLS-1$
		routes.put(FRIENDS_SERVICE + "/updateFriend", rest::updateFriend); //$NON-NLS-1$
		routes.put(OAUTH_SERVICE + "/consumers", request -> envelope(state.consumers)); //$NON-NLS-1$
		routes.put("/admin/cmd/requestReset", rest::requestReset); //$NON-NLS-1$
		routes.put("/admin/registerApplication", rest::registerApplication); //$NON-NLS-1$
		routes.put("/indexing", rest::indexing); //$NON-NLS-1$
		routes.put("/indexing/checkBackupProgress", rest::checkBackupProgress); //$NON-NLS-1$
		routes.put("/finalizeMigration", rest::finalizeMigration); //$NON-NLS-1$
		routes.put(DIAGNOSTIC_RESULTS_SERVICE, rest::diagnosticResults);
		routes.put(DIAGNOSTIC_RESULTS_SERVICE + "/metadata", rest::diagnosticSummary); //$NON-NLS-1$
		routes.put("/urlMappingInformation", rest::urlMappingInformation); //$NON-NLS-1$
	}

	private static Answer json(int status, Map<String, ?> content) throws IOException {
		final JSONObject json = new JSONObject();
		json.putAll(content);
		final StringWriter writer = new StringWriter();
		json.serialize(writer, false);
		return new Answer(status, JSON, writer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Answers the values in the envelope of the Jazz services: soapenv:Body, response, returnValue, values.
	 */
	private static Answer envelope(List<Map<String, Object>> values) throws IOException {
		final JSONArray array = new JSONArray();
		array.addAll(values);
		return json(200, Collections.singletonMap("soapenv:Body", //$NON-NLS-1$
				Collections.singletonMap("response", Collections.singletonMap("returnValue", Collections.singletonMap("values", array))))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private boolean isJazzAdmin(Request request) {
		return state.registry.get(request.userId).groups.contains("JazzAdmins"); //$NON-NLS-1$
	}

	private Answer updateFriend(Request request) {
		final String id = request.form().get("id"); //$NON-NLS-1$
		for (Map<String, Object> friend : state.friends) {
			if (friend.get("id").equals(id)) { //$NON-NLS-1$
				friend.put("synchronized", new java.sql.Timestamp(System.currentTimeMillis()).toString()); //$NON-NLS-1$
				return Answer.text(200, "Synchronized " + id); //$NON-NLS-1$
			}
		}
		return Answer.text(404, "No friend " + id); //$NON-NLS-1$
	}

	private Answer requestReset(Request request) throws IOException {
		if (!isJazzAdmin(request)) {
			return Answer.text(403, "Forbidden"); //$NON-NLS-1$
		}
		return json(200, Collections.singletonMap("output", "The server will reset its single sign-on data when it restarts")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Registers an application (form: title, publicUrl, consumerKey, consumerSecret) as a friend with an OAuth consumer.
	 */
	private Answer registerApplication(Request request) {
		if (!isJazzAdmin(request)) {
			return Answer.text(403, "Forbidden"); //$NON-NLS-1$
		}
		final Map<String, String> form = request.form();
		final String publicUrl = form.get("publicUrl"); //$NON-NLS-1$
		state.applications.add(new ServerState.Application(form.get("title"), publicUrl)); //$NON-NLS-1$
		final Map<String, Object> friend = new LinkedHashMap<String, Object>();
		friend.put("id", UUID.generate().getUuidValue()); //$NON-NLS-1$
		friend.put("title", form.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("oAuthConsumerKey", form.get("consumerKey")); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("rootServicesURL", publicUrl + "/rootservices"); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("scrURL", publicUrl + "/oslc/catalog"); //$NON-NLS-1$ //$NON-NLS-2$
		state.friends.add(friend);
		final Map<String, Object> consumer = new LinkedHashMap<String, Object>();
		consumer.put("key", form.get("consumerKey")); //$NON-NLS-1$ //$NON-NLS-2$
		consumer.put("name", form.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
		consumer.put("trusted", Boolean.TRUE); //$NON-NLS-1$
		state.consumers.add(consumer);
		return Answer.text(200, (String) friend.get("id")); //$NON-NLS-1$
	}

	private Answer indexing(Request request) throws IOException {
		final String action = request.query.get("action"); //$NON-NLS-1$
		if ("suspend".equals(action) || "resume".equals(action)) { //$NON-NLS-1$ //$NON-NLS-2$
			final boolean suspend = "suspend".equals(action); //$NON-NLS-1$
			if (indexerSuspended == suspend) {
				return Answer.text(400, "The indexer is already " + (suspend ? "suspended" : "running")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			indexerSuspended = suspend;
			return Answer.text(200, "The indexer is " + (suspend ? "suspended" : "running")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if ("optimize".equals(action)) { //$NON-NLS-1$
			final String type = request.query.get("type"); //$NON-NLS-1$
			if (!OPTIMIZATION_TYPES.contains(type)) {
				return Answer.text(400, "Unknown optimization type " + type); //$NON-NLS-1$
			}
			// The optimization is reported as done at once, and nothing in the state is touched.
			// Only the type is checked against OPTIMIZATION_TYPES.
			return Answer.text(200, "Optimized: " + type); //$NON-NLS-1$
		}
		if ("backupJFSIndexes".equals(action)) { //$NON-NLS-1$
			final String file = request.query.get("file"); //$NON-NLS-1$
			if (new File(file).exists() && !"Y".equals(request.query.get("overwrite"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return Answer.text(409, "The file exists: " + file); //$NON-NLS-1$
			}
			final String backupId = UUID.generate().getUuidValue();
			backupProgress.put(backupId, 0.0);
			backupFiles.put(backupId, file);
			return json(200, Collections.singletonMap("backupId", backupId)); //$NON-NLS-1$
		}
		return Answer.text(400, "Unknown action " + action); //$NON-NLS-1$
	}

	/**
	 * Each check moves the backup on; the last writes the backup file with the indexer's state.
	 */
	private Answer checkBackupProgress(Request request) throws IOException {
		final String backupId = request.query.get("backupId"); //$NON-NLS-1$
		final Double progress = backupProgress.get(backupId);
		if (progress == null) {
			return Answer.text(404, "No backup " + backupId); //$NON-NLS-1$
		}
		// A backup advances by a fixed 25 per check, not by any copying. For example, the checks
		// give 25, 50, 75 and then 100, and the file is written on that fourth check. Later checks
		// stay at 100 and do not write it again.
		final double next = Math.min(100.0, progress + BACKUP_STEP);
		if (next == 100.0 && progress < 100.0) {
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(backupFiles.get(backupId)), StandardCharsets.UTF_8)) {
				final JSONObject indexes = new JSONObject();
				indexes.put("indexerSuspended", indexerSuspended); //$NON-NLS-1$
				indexes.put("contributors", state.contributors.size()); //$NON-NLS-1$
				indexes.put("friends", state.friends.size()); //$NON-NLS-1$
				indexes.serialize(writer, true);
			}
		}
		backupProgress.put(backupId, next);
		return json(200, Collections.singletonMap(backupId, next));
	}

	/**
	 * Starts a migration (form: target, adminUserId, adminPassword): the first participant checks the target, the second logs in to it.
	 */
	private Answer finalizeMigration(Request request) {
		if ("POST".equals(request.method)) { //$NON-NLS-1$
			final Map<String, String> form = request.form();
			migrationTarget = form.get("target"); //$NON-NLS-1$
			migrationStep = 0;
			migrationFailedParticipant = MIGRATION_PARTICIPANTS.size();
			migrationReasons = new String[MIGRATION_PARTICIPANTS.size()];
			try {
				final String protocol = new URI(migrationTarget).toURL().getProtocol();
				if (!protocol.startsWith("http")) { //$NON-NLS-1$
					failMigration(0, "The target " + migrationTarget + " is not an http or https URL"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (protocol.equals("http")) { //$NON-NLS-1$
					migrationReasons[0] = "The target " + migrationTarget + " is not secured by https"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
				failMigration(0, "The target " + migrationTarget + " is not a well-formed URL"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			final ServerState.User targetAdmin = state.registry.get(form.get("adminUserId")); //$NON-NLS-1$
			if (migrationFailedParticipant > 1 && (targetAdmin == null || !targetAdmin.password.equals(form.get("adminPassword")) //$NON-NLS-1$
					|| !targetAdmin.groups.contains("JazzAdmins"))) { //$NON-NLS-1$
				failMigration(1, "The user " + form.get("adminUserId") + " cannot log in to " + migrationTarget + " as a JazzAdmin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			return Answer.text(202, "Migration to " + migrationTarget + " started"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (migrationTarget == null) {
			return Answer.text(404, "No migration"); //$NON-NLS-1$
		}
		// each report moves the migration on by one participant
		final int running = Math.min(migrationStep++, MIGRATION_PARTICIPANTS.size());
		final boolean failed = running > migrationFailedParticipant;
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jazz:finalizeMigration xmlns:jazz=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\">"); //$NON-NLS-1$
		// a failed migration ends at the participant that failed
		for (int i = 0; i <= (failed ? migrationFailedParticipant : running) && i < MIGRATION_PARTICIPANTS.size(); i++) {
			final String status = failed && i == migrationFailedParticipant ? "FAILED MIGRATION" : i < running ? "SUCCESSFUL MIGRATION" : "RUNNING MIGRATION"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			xml.append("<jazz:finalizeMigrationParticipant><jazz:finalizeMigrationParticipantName><![CDATA[").append(MIGRATION_PARTICIPANTS.get(i)) //$NON-NLS-1$
					.append("]]></jazz:finalizeMigrationParticipantName><jazz:finalizeMigrationStatus>").append(status).append("</jazz:finalizeMigrationStatus>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (i < running && migrationReasons[i] != null) {
				xml.append("<jazz:finalizeMigrationReason><![CDATA[").append(migrationReasons[i]).append("]]></jazz:finalizeMigrationReason>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (i < running && i != migrationFailedParticipant) {
				xml.append("<jazz:finalizeMigrationSummary><![CDATA[").append(migrationSummary(i)).append("]]></jazz:finalizeMigrationSummary>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			xml.append("</jazz:finalizeMigrationParticipant>"); //$NON-NLS-1$
		}
		final String global = failed ? "FAILED MIGRATION" : running == MIGRATION_PARTICIPANTS.size() ? "SUCCESSFUL MIGRATION" : "RUNNING MIGRATION"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		xml.append("<jazz:globalFinalizeMigrationStatus>").append(global).append("</jazz:globalFinalizeMigrationStatus></jazz:finalizeMigration>"); //$NON-NLS-1$ //$NON-NLS-2$
		return new Answer(200, XML, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void failMigration(int participant, String reason) {
		migrationFailedParticipant = participant;
		migrationReasons[participant] = reason;
	}

	private String migrationSummary(int participant) {
		switch (participant) {
		case 0:
			return "The target " + migrationTarget + " accepts the migration"; //$NON-NLS-1$ //$NON-NLS-2$
		case 1:
			return state.contributors.size() + " users and their licenses migrated"; //$NON-NLS-1$
		default:
			return state.friends.size() + " friends migrated"; //$NON-NLS-1$
		}
	}

	/**
	 * Answers a zip of the latest diagnostic results, an entry each.
	 */
	private Answer diagnosticResults(Request request) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (DiagnosticTestResultDTO result : state.diagnosticResults.values()) {
				zip.putNextEntry(new ZipEntry(result.getId() + ".txt")); //$NON-NLS-1$
				zip.write((result.getStatus() + '\n' + result.getDetails() + '\n').getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return new Answer(200, "application/zip", bytes.toByteArray()); //$NON-NLS-1$
	}

	private Answer diagnosticSummary(Request request) {
		final StringBuilder summary = new StringBuilder();
		for (DiagnosticTestResultDTO result : state.diagnosticResults.values()) {
			summary.append(result.getId()).append(": ").append(result.getStatus()).append('\n'); //$NON-NLS-1$
		}
		return Answer.text(200, summary.toString());
	}

	/**
	 * Answers the serverRenameInformation of the applications the server knows, and the URLs that its data holds.
	 */
	private Answer urlMappingInformation(Request request) throws Exception {
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element root = document.createElement("serverRenameInformation"); //$NON-NLS-1$
		document.appendChild(root);
		for (ServerState.Application application : state.applications) {
			final Element element = document.createElement("applicationInformation"); //$NON-NLS-1$
			element.setAttribute("title", application.title); //$NON-NLS-1$
			element.setAttribute("publicUrl", application.publicUrl); //$NON-NLS-1$
			root.appendChild(element);
			if (!application.publicUrl.equals(state.publicUrl)) {
				continue;
			}
			for (Map<String, Object> friend : state.friends) {
				addUrl(element, "affectedURL", (String) friend.get("rootServicesURL"), "Root services of the friend " + friend.get("title"), 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			for (Map.Entry<String, List<String>> urls : state.dataUrls.entrySet()) {
				for (String url : new java.util.LinkedHashSet<String>(urls.getValue())) {
					addUrl(element, urls.getKey(), url, "Held in the data of " + application.title, Collections.frequency(urls.getValue(), url)); //$NON-NLS-1$
				}
			}
		}
		final StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return new Answer(200, XML, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void addUrl(Element application, String kind, String url, String description, int count) {
		final Element element = application.getOwnerDocument().createElement(kind);
		element.setTextContent(url);
		if (!"unrenameableURL".equals(kind)) { //$NON-NLS-1$
			element.setAttribute("description", description); //$NON-NLS-1$
			element.setAttribute("count", String.valueOf(count)); //$NON-NLS-1$
			element.setAttribute("maxLength", String.valueOf(url.length())); //$NON-NLS-1$
		}
		application.appendChild(element);
	}
}
