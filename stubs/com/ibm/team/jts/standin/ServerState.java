/* Stand-in (stubs/) for the Jazz Team Server: its state, held in memory while it runs, and the one seed it starts from. */
package com.ibm.team.jts.standin;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.Contributor;
import com.ibm.team.repository.common.internal.ContributorLicenseType;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerState {
	public static final long DAY = 24L * 60 * 60 * 1000;

	public static final long LEASE_DURATION = 60L * 60 * 1000;

	/**
	 * A user of the user registry.
	 */
	public static final class User {
		public final String userId;

		public String password;

		public String name;

		public String emailAddress;

		public final Set<String> groups = new LinkedHashSet<String>();

		public User(String userId, String password, String name, String emailAddress, String... groups) {
			this.userId = userId;
			this.password = password;
			this.name = name;
			this.emailAddress = emailAddress;
			this.groups.addAll(Arrays.asList(groups));
		}
	}

	/**
	 * An application the server knows: itself, and those registered with it.
	 */
	public static final class Application {
		public final String title;

		public final String publicUrl;

		public Application(String title, String publicUrl) {
			this.title = title;
			this.publicUrl = publicUrl;
		}
	}

	public final String publicUrl;

	public final Map<String, User> registry = new LinkedHashMap<String, User>();

	public final Map<UUID, Contributor> contributors = new LinkedHashMap<UUID, Contributor>();

	public final List<ContributorLicenseType> licenseTypes = new ArrayList<ContributorLicenseType>();

	/**
	 * The license ids assigned to each user id.
	 */
	public final Map<String, Set<String>> assignedLicenses = new LinkedHashMap<String, Set<String>>();

	public final List<String> defaultLicenseIds = new ArrayList<String>();

	public final List<String> dbPersistedLicenseIds = new ArrayList<String>();

	public final List<LicenseLeaseDTO> leases = new ArrayList<LicenseLeaseDTO>();

	public final List<Application> applications = new ArrayList<Application>();

	/**
	 * The friends (id, title, oAuthConsumerKey, rootServicesURL, scrURL) and the OAuth consumers (key, name, trusted).
	 */
	public final List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();

	public final List<Map<String, Object>> consumers = new ArrayList<Map<String, Object>>();

	/**
	 * The diagnostics, by id: whether each is enabled.
	 */
	public final Map<String, Boolean> diagnostics = new LinkedHashMap<String, Boolean>();

	/**
	 * The latest result of each diagnostic that ran.
	 */
	public final Map<String, DiagnosticTestResultDTO> diagnosticResults = new LinkedHashMap<String, DiagnosticTestResultDTO>();

	/**
	 * The URLs that the server's data holds, by kind (additionalURL, potentialURL, unrenameableURL).
	 */
	public final Map<String, List<String>> dataUrls = new LinkedHashMap<String, List<String>>();

	public ServerState(String publicUrl) {
		this.publicUrl = publicUrl;
		final long now = System.currentTimeMillis();

		addUser(new User("ADMIN", "ADMIN", "ADMIN", "admin@example.com", "JazzAdmins"), "_YNh4MOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		addUser(new User("GUEST", "GUEST", "GUEST", "guest@example.com", "JazzGuests"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		addUser(new User("deb", "deb", "Deb", "deb@old.example.com", "JazzUsers"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// the registry has newer details of deb than the contributor: -syncUsers brings them over
		registry.get("deb").name = "Deborah Jones"; //$NON-NLS-1$ //$NON-NLS-2$
		registry.get("deb").emailAddress = "deb.jones@example.com"; //$NON-NLS-1$ //$NON-NLS-2$

		licenseTypes.add(new ContributorLicenseType("com.ibm.team.rtc.developer", "Rational Team Concert", "Developer", "Standard", "Developer", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Full use of source control, work items and builds", "7.0.3", true, false, null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		licenseTypes.add(new ContributorLicenseType("com.ibm.team.rtc.developer-floating", "Rational Team Concert", "Developer", "Floating", "Developer - Floating", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Developer license lent while the user is logged in", "7.0.3", true, true, null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		licenseTypes.add(new ContributorLicenseType("com.ibm.team.rtc.contributor", "Rational Team Concert", "Contributor", "Standard", "Contributor", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Read access and work item editing", "7.0.3", false, false, null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		licenseTypes.add(new ContributorLicenseType("com.ibm.rqm.tester.trial", "Rational Quality Manager", "Tester", "Trial", "Tester - Trial", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Trial of the quality management tester license", "7.0.3", true, false, null, new Timestamp(now - 30 * DAY), null)); //$NON-NLS-1$ //$NON-NLS-2$
		licenseTypes.add(new ContributorLicenseType("com.ibm.rdm.analyst", "Rational DOORS Next Generation", "Analyst", "Standard", "Analyst", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"Requirements authoring", "7.0.3", true, false, null, null, "The license key was removed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		defaultLicenseIds.add("com.ibm.team.rtc.contributor"); //$NON-NLS-1$
		dbPersistedLicenseIds.addAll(Arrays.asList("com.ibm.team.rtc.developer", "com.ibm.team.rtc.developer-floating", "com.ibm.team.rtc.contributor")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assignedLicenses.get("ADMIN").add("com.ibm.team.rtc.developer-floating"); //$NON-NLS-1$ //$NON-NLS-2$
		assignedLicenses.get("deb").add("com.ibm.team.rtc.developer"); //$NON-NLS-1$ //$NON-NLS-2$

		applications.add(new Application("Jazz Team Server", publicUrl)); //$NON-NLS-1$
		final Map<String, Object> friend = new LinkedHashMap<String, Object>();
		friend.put("id", "_qm0FriendEdq4xpiOKg5hvA"); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("title", "Quality Management"); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("oAuthConsumerKey", "4c0ba4a8b3f54d21a2f6c3a0e4d1b7e2"); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("rootServicesURL", "https://qm.example.com:9443/qm/rootservices"); //$NON-NLS-1$ //$NON-NLS-2$
		friend.put("scrURL", "https://qm.example.com:9443/qm/oslc_qm/catalog"); //$NON-NLS-1$ //$NON-NLS-2$
		friends.add(friend);
		final Map<String, Object> consumer = new LinkedHashMap<String, Object>();
		consumer.put("key", friend.get("oAuthConsumerKey")); //$NON-NLS-1$ //$NON-NLS-2$
		consumer.put("name", friend.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
		consumer.put("trusted", Boolean.TRUE); //$NON-NLS-1$
		consumers.add(consumer);

		diagnostics.put("com.ibm.team.repository.diagnostics.contributors", Boolean.TRUE); //$NON-NLS-1$
		diagnostics.put("com.ibm.team.repository.diagnostics.licenses", Boolean.TRUE); //$NON-NLS-1$
		diagnostics.put("com.ibm.team.repository.diagnostics.friends", Boolean.TRUE); //$NON-NLS-1$
		diagnostics.put("com.ibm.team.repository.diagnostics.mailServer", Boolean.FALSE); //$NON-NLS-1$

		dataUrls.put("additionalURL", new ArrayList<String>(Arrays.asList(publicUrl.replace("localhost", "127.0.0.1")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dataUrls.put("potentialURL", new ArrayList<String>(Arrays.asList("https://wiki.example.com/jazz/setup", "https://wiki.example.com/jazz/setup", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"https://build.example.com:9080/jenkins"))); //$NON-NLS-1$
		dataUrls.put("unrenameableURL", new ArrayList<String>(Arrays.asList("https://old.example.com:9443/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/1"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addUser(User user, String itemId) {
		registry.put(user.userId, user);
		final Contributor contributor = itemId == null ? new Contributor() : new Contributor(UUID.valueOf(itemId));
		contributor.setUserId(user.userId);
		contributor.setName(user.name);
		contributor.setEmailAddress(user.emailAddress);
		contributors.put(contributor.getItemId(), contributor);
		assignedLicenses.put(user.userId, new LinkedHashSet<String>());
	}

	public Contributor findContributor(String userId) {
		for (Contributor contributor : contributors.values()) {
			if (contributor.getUserId().equals(userId)) {
				return contributor;
			}
		}
		return null;
	}

	public ContributorLicenseType findLicenseType(String licenseId) {
		for (ContributorLicenseType licenseType : licenseTypes) {
			if (licenseType.getId().equals(licenseId)) {
				return licenseType;
			}
		}
		return null;
	}

	/**
	 * Lends the user's floating licenses to the user, at login.
	 */
	public void issueLeases(String userId) {
		final long now = System.currentTimeMillis();
		leases.removeIf(lease -> lease.getUserId().equals(userId) || lease.getEndDate().getTime() < now);
		for (String licenseId : assignedLicenses.getOrDefault(userId, new LinkedHashSet<String>())) {
			final ContributorLicenseType licenseType = findLicenseType(licenseId);
			if (licenseType != null && licenseType.isFloating()) {
				leases.add(new LicenseLeaseDTO(licenseType.getName(), userId, findContributor(userId).getName(), new Timestamp(now + LEASE_DURATION)));
			}
		}
	}
}
