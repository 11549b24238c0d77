/* Stand-in (stubs/) for the Jazz Team Server: the services that the client library calls, working on the server's state. */
package com.ibm.team.jts.standin;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.internal.Contributor;
import com.ibm.team.repository.common.internal.ContributorLicenseType;
import com.ibm.team.repository.common.internal.ItemHandle;
import com.ibm.team.repository.common.internal.ItemQueryPage;
import com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.internal.ILicenseAdminRestService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepositoryServices implements IContributorService, IItemManager, IQueryService, IPermissionService, ILicenseAdminService, ILicenseAdminService2,
		ILicenseAdminRestService, IDefaultLicenseProviderService, IExternalUserRegistryService, IDiagnosticRestService {
	private static final String JAZZ_ADMINS = "JazzAdmins"; //$NON-NLS-1$

	private final ServerState state;

	/**
	 * The user whose request runs.
	 */
	String currentUserId;

	public RepositoryServices(ServerState state) {
		this.state = state;
	}

	public IContributor saveContributor(IContributor contributor) throws TeamRepositoryException {
		final Contributor saved = ((Contributor) contributor).copy();
		final Contributor sameUserId = state.findContributor(saved.getUserId());
		if (sameUserId != null && !sameUserId.getItemId().equals(saved.getItemId())) {
			throw new StaleDataException("A contributor with the user id " + saved.getUserId() + " exists"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		state.contributors.put(saved.getItemId(), saved);
		state.assignedLicenses.putIfAbsent(saved.getUserId(), new LinkedHashSet<String>());
		return saved.copy();
	}

	public IContributorHandle fetchContributorByUserId(String userId) {
		final Contributor contributor = state.findContributor(userId);
		return contributor == null ? null : new ItemHandle(contributor.getItemId());
	}

	private Contributor contributor(IItemHandle handle) throws TeamRepositoryException {
		final Contributor contributor = state.contributors.get(handle.getItemId());
		if (contributor == null) {
			throw new TeamRepositoryException("No item " + handle.getItemId()); //$NON-NLS-1$
		}
		return contributor;
	}

	/**
	 * Flags and monitor are ignored and only contributors can be fetched in this stub, unlike the
	 * real item manager, which fetches items of any kind.
	 */
	public IItem fetchCompleteItem(IItemHandle itemHandle, int flags, Object monitor) throws TeamRepositoryException {
		return contributor(itemHandle).copy();
	}

	public List<IItem> fetchCompleteItems(List<IItemHandle> itemHandles, int flags, Object monitor) throws TeamRepositoryException {
		final List<IItem> items = new ArrayList<IItem>(itemHandles.size());
		for (IItemHandle handle : itemHandles) {
			items.add(fetchCompleteItem(handle, flags, monitor));
		}
		return items;
	}

	/**
	 * The query and its parameters are ignored: every page lists all contributors, whereas a real
	 * query service returns only the items that match the query.
	 */
	public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) {
		return fetchPage(UUID.generate(), 0, pageSize);
	}

	public IItemQueryPage fetchPage(UUID token, int startPosition, int pageSize) {
		final List<IItemHandle> all = new ArrayList<IItemHandle>();
		for (UUID itemId : state.contributors.keySet()) {
			all.add(new ItemHandle(itemId));
		}
		final int end = Math.min(startPosition + pageSize, all.size());
		return new ItemQueryPage(new ArrayList<IItemHandle>(all.subList(startPosition, end)), token, end, end < all.size());
	}

	public void auditJazzAdmins(String source, String message, Object[] arguments) throws TeamRepositoryException {
		if (!state.registry.get(currentUserId).groups.contains(JAZZ_ADMINS)) {
			throw new PermissionDeniedException(currentUserId + " is not in " + JAZZ_ADMINS); //$NON-NLS-1$
		}
		System.out.println("Audit: " + currentUserId + ' ' + source + (message == null ? "" : ": " + MessageFormat.format(message, arguments))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public IContributorLicenseType[] getLicenseTypes() {
		return state.licenseTypes.toArray(new IContributorLicenseType[0]);
	}

	private Set<String> assignedLicenses(IContributorHandle contributor) throws TeamRepositoryException {
		return state.assignedLicenses.get(contributor(contributor).getUserId());
	}

	public String[] getAssignedLicenses(IContributorHandle contributor) throws TeamRepositoryException {
		return assignedLicenses(contributor).toArray(new String[0]);
	}

	public void assignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException {
		if (state.findLicenseType(licenseId) == null) {
			throw new IllegalArgumentException("Unknown license id " + licenseId); //$NON-NLS-1$
		}
		assignedLicenses(contributor).add(licenseId);
	}

	public void unassignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException {
		assignedLicenses(contributor).remove(licenseId);
	}

	public UsedLicenseInfoDTO getUsedLicenseInfo() {
		final long now = System.currentTimeMillis();
		final List<LicenseLeaseDTO> active = new ArrayList<LicenseLeaseDTO>();
		for (LicenseLeaseDTO lease : state.leases) {
			if (lease.getEndDate().getTime() > now) {
				active.add(lease);
			}
		}
		return new UsedLicenseInfoDTO(active);
	}

	public String[] getDBPersistedLicenseIDs() {
		return state.dbPersistedLicenseIds.toArray(new String[0]);
	}

	public String getDefaultLicenseId() {
		return state.defaultLicenseIds.isEmpty() ? null : state.defaultLicenseIds.get(0);
	}

	public String[] getDefaultLicenseIds() {
		return state.defaultLicenseIds.toArray(new String[0]);
	}

	/**
	 * A fixed value in this stub; a real server reports the type of the user registry it is
	 * configured with.
	 */
	public String getExternalRegistryType() {
		return "TOMCAT"; //$NON-NLS-1$
	}

	public boolean isExternalRegistryWriteable() {
		return true;
	}

	public boolean isExternalRegistryQueryable() {
		return true;
	}

	private ServerState.User user(String userId) throws UnknownUserException {
		final ServerState.User user = state.registry.get(userId);
		if (user == null) {
			throw new UnknownUserException("No user " + userId + " in the user registry"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return user;
	}

	public void addExternalUser(String userId, String registryUserId, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
		if (state.registry.containsKey(registryUserId)) {
			throw new TeamRepositoryException("The user " + registryUserId + " is in the user registry"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// a new user's password is its user id
		state.registry.put(registryUserId, new ServerState.User(registryUserId, registryUserId, name, emailAddress, groups));
	}

	public void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
		updateExternalUser2(userId, name, emailAddress);
		final Set<String> userGroups = user(userId).groups;
		userGroups.clear();
		userGroups.addAll(Arrays.asList(groups));
	}

	public void updateExternalUser2(String userId, String name, String emailAddress) throws TeamRepositoryException {
		final ServerState.User user = user(userId);
		user.name = name;
		user.emailAddress = emailAddress;
	}

	public String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
		return user(userId).groups.toArray(new String[0]);
	}

	public boolean canSynchronizeUsers() {
		return true;
	}

	public void synchronizeUsers() {
		for (Contributor contributor : state.contributors.values()) {
			final ServerState.User user = state.registry.get(contributor.getUserId());
			if (user != null) {
				contributor.setName(user.name);
				contributor.setEmailAddress(user.emailAddress);
			}
		}
	}

	public DiagnosticTestResultDTO[] getAllDiagnosticResults() {
		final List<DiagnosticTestResultDTO> results = new ArrayList<DiagnosticTestResultDTO>();
		for (Map.Entry<String, Boolean> diagnostic : state.diagnostics.entrySet()) {
			final DiagnosticTestResultDTO result = state.diagnosticResults.get(diagnostic.getKey());
			results.add(result != null ? result : new DiagnosticTestResultDTO(diagnostic.getKey(), !diagnostic.getValue(), "NOT RUN", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return results.toArray(new DiagnosticTestResultDTO[0]);
	}

	public DiagnosticTestResultDTO getNewDiagnosticResult(ParamsID params) throws TeamRepositoryException {
		if (!Boolean.TRUE.equals(state.diagnostics.get(params.id))) {
			throw new TeamRepositoryException("No enabled diagnostic " + params.id); //$NON-NLS-1$
		}
		final List<String> problems = new ArrayList<String>();
		final String checked;
		if (params.id.endsWith(".contributors")) { //$NON-NLS-1$
			for (Contributor contributor : state.contributors.values()) {
				if (!state.registry.containsKey(contributor.getUserId())) {
					problems.add("The contributor " + contributor.getUserId() + " is not in the user registry"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			checked = state.contributors.size() + " contributors checked"; //$NON-NLS-1$
		} else if (params.id.endsWith(".licenses")) { //$NON-NLS-1$
			for (Map.Entry<String, Set<String>> assigned : state.assignedLicenses.entrySet()) {
				for (String licenseId : assigned.getValue()) {
					final ContributorLicenseType licenseType = state.findLicenseType(licenseId);
					if (licenseType.getDisabledReason() != null) {
						problems.add("The license " + licenseId + " of " + assigned.getKey() + " is disabled: " + licenseType.getDisabledReason()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
			checked = state.assignedLicenses.size() + " users' licenses checked"; //$NON-NLS-1$
		} else {
			for (Map<String, Object> friend : state.friends) {
				if (state.consumers.stream().noneMatch(consumer -> consumer.get("key").equals(friend.get("oAuthConsumerKey")))) { //$NON-NLS-1$ //$NON-NLS-2$
					problems.add("The friend " + friend.get("title") + " has no OAuth consumer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			checked = state.friends.size() + " friends checked"; //$NON-NLS-1$
		}
		problems.add(0, checked);
		final DiagnosticTestResultDTO result = new DiagnosticTestResultDTO(params.id, false, problems.size() == 1 ? "OK" : "WARNING", String.join("\n", problems)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		state.diagnosticResults.put(params.id, result);
		return result;
	}
}
