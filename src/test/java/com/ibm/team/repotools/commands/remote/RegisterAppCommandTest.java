/*
 * Runs the app registration setup from a generated properties file with app admin credentials,
 * then checks that the app appears as a friend and its public URL as a mapping source; a missing
 * public URL fails the setup.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.File;
import java.io.IOException;

import org.eclipse.osgi.util.NLS;
import org.junit.Test;

public class RegisterAppCommandTest extends CommandTestSupport {
	/**
	 * Writes the settings as lines of app.properties in the temporary folder and passes it as
	 * parametersFile; each call rewrites that same file.
	 */
	private int registerApp(String... settings) throws IOException {
		return run("-registerApp", "parametersFile=" + file("app.properties", settings), "appAdminUserId=rmadmin", "appAdminPassword=secret");
	}

	@Test
	public void registeredApplicationIsAFriendWithMappedURL() throws IOException {
		assertEquals(0, registerApp("applicationTitle=Requirements Management", "applicationPublicURL=https://rm.example.com:9443/rm"));
		assertTrue(output.contains(Messages.getString("SetupCommand.SetupCompletedSuccessfully")));

		assertEquals(0, run("-listFriends"));
		assertTrue(output, output.contains(NLS.bind(Messages.getString("ListFriendsCommand.title"), "Requirements Management")));

		final File mappings = new File(folder.getRoot(), "urlMappings.txt");
		assertEquals(0, run("-generateURLMappings", "toFile=" + mappings, "additionalURLFile=" + new File(folder.getRoot(), "additional.txt"),
				"unrenameableURLFile=" + new File(folder.getRoot(), "unrenameable.txt")));
		// The mapping file ends each entry with the platform line separator.
		assertTrue(read(mappings).contains("source=https://rm.example.com:9443/rm" + System.lineSeparator()));
	}

	@Test
	public void missingPublicURLFailsTheSetup() throws IOException {
		assertEquals(2, registerApp("applicationTitle=Requirements Management"));
		// The error message is bound with the setup's reason and the name of the log file.
		assertTrue(output, output.contains(NLS.bind(Messages.getString("SetupCommand.ErrorExecutingSetup"), "The setting applicationPublicURL is missing",
				"repotools-registerApp.log")));
	}
}
