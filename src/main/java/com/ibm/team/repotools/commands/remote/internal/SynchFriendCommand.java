/*
 * Runs a remote admin command that asks the server to re-synchronize one friend entry. It first
 * checks that the caller is a Jazz admin, then posts the friendId parameter to the friends admin
 * REST service, and treats any status other than HTTP 200 as a failure. It returns 0 on success, 1
 * when the caller is not an admin, and RC_UNEXPECTED_HTTP_STATUS_CODE on an unexpected status.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SynchFriendCommand extends AbstractFriendCommand {
	
	private static final String UPDATE_FRIENDS_SVC_URL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/updateFriend"; //$NON-NLS-1$
	
	private static final String FRIEND_ID_PARM = "friendId"; //$NON-NLS-1$

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		String message = NLS.bind(Messages.getString("SynchFriendCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
		return message;
	}

	@Override
	protected int execute() throws Exception {

		boolean isAdmin = assertJazzAdmins("Synchronize friend."); //$NON-NLS-1$
		if (!isAdmin) {
			return 1;
		}
		
		List<NameValuePair> parms = new ArrayList<>();

		// The command-line parameter is named friendId, but the service receives the value under
		// the form field name id.
		String friendId = getParameter(FRIEND_ID_PARM);
		parms.add(new BasicNameValuePair("id", friendId)); //$NON-NLS-1$
		
		ITeamRawRestServiceClient.IRawRestClientConnection.Response response = post(UPDATE_FRIENDS_SVC_URL, parms);		
		try {
			assertResponse(response, 200);
		} catch(HttpStatusCodeAssertionFailed ex) {
			logError(ex.getMessage(), ex);
			return RC_UNEXPECTED_HTTP_STATUS_CODE;
		}
		
		logInfo(NLS.bind(Messages.getString("SynchFriendCommand.friendSynchedSuccess"), friendId));
		
		return 0;
	}
}
