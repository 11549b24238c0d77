/*
 * Checks the friend commands against the test server's single registered friend: listing prints
 * its fields, synchronization succeeds only for that friend's ID, and the migration preparation
 * writes friends and consumers as JSON but fails for a non-admin login.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;

public class FriendCommandsTest extends CommandTestSupport {
	@Test
	public void listFriendsPrintsEachFriend() {
		assertEquals(0, run("-listFriends"));
		// The expected block fixes the field order and the tab indentation: the title line first,
		// then ID, consumer key, root services URL and SCR URL, each on its own tab-indented line.
		assertTrue(output, output.contains("Title: Quality Management\n\tID: _qm0FriendEdq4xpiOKg5hvA\n\tConsumer key: 4c0ba4a8b3f54d21a2f6c3a0e4d1b7e2\n"
				+ "\tRoot services URL: https://qm.example.com:9443/qm/rootservices\n\tSCR URL: https://qm.example.com:9443/qm/oslc_qm/catalog\n"));
	}

	@Test
	public void synchFriendSynchronizesAKnownFriendOnly() {
		assertEquals(0, run("-synchFriend", "friendId=_qm0FriendEdq4xpiOKg5hvA"));
		assertTrue(output, output.contains("The friend \"_qm0FriendEdq4xpiOKg5hvA\" was synchronized successfully."));
		// An ID the server does not know comes back as the server's 404 and exit code 5.
		assertEquals(5, run("-synchFriend", "friendId=_unknown"));
		assertTrue(output, output.contains("The server returned the HTTP status code 404, but the status code 200 was expected."));
	}

	@Test
	public void prepareJsaSsoMigrationWritesFriendsAndConsumers() throws Exception {
		final File data = new File(folder.getRoot(), "sso.json");
		assertEquals(0, run("-prepareJsaSsoMigration", "toFile=" + data));
		assertTrue(output, output.contains("The preparation for the JSA SSO migration completed successfully."));
		// Parses the written file to check that the friend's title and the consumer key land in
		// separate arrays.
		final JSONObject json = JSONObject.parse(new StringReader(read(data)));
		assertEquals("Quality Management", ((JSONObject) ((JSONArray) json.get("friends")).get(0)).get("title"));
		assertEquals("4c0ba4a8b3f54d21a2f6c3a0e4d1b7e2", ((JSONObject) ((JSONArray) json.get("consumers")).get(0)).get("key"));

		// Logging in as the guest user makes the same command fail with exit code 1 and a failure
		// message.
		assertEquals(1, run("-prepareJsaSsoMigration", "toFile=" + data, "adminUserId=GUEST", "adminPassword=GUEST"));
		assertTrue(output, output.contains("The preparation for the JSA SSO migration failed."));
	}
}
