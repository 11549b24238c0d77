/*
 * Checks the user commands end to end: imports are verified through a following export, whose line
 * format (ID, name, email, bracketed licenses, bracketed roles, archived flag) is asserted in
 * detail, alongside archiving, registry sync and permission failures.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class UserCommandsTest extends CommandTestSupport {
	private static final String DEVELOPER = "com.ibm.team.rtc.developer";

	/**
	 * Exports all users to a new file; answers the file's text.
	 */
	private String exportUsers() throws IOException {
		// Writes export.csv with overwrite=yes, so repeated calls in one test replace the file; a
		// successful export is expected to return 10, not 0.
		final File file = new File(folder.getRoot(), "export.csv");
		assertEquals(10, run("-exportUsers", "toFile=" + file, "overwrite=yes"));
		return read(file);
	}

	@Test
	public void importedUsersAreExportedAndUpdatedOnReimport() throws IOException {
		// Commas inside a field are escaped with a backslash, license and role lists are bracketed
		// and semicolon-separated, lines starting with # are skipped, and missing trailing fields
		// take defaults, as carol's export shows.
		final File users = file("users.csv", "# users of the team",
				"alice,Smith\\, Alice,alice@example.com,[" + DEVELOPER + ";com.ibm.rqm.tester.trial],[JazzUsers;JazzProjectAdmins],0",
				"bob,Bob,bob@example.com," + DEVELOPER + ",[JazzUsers],1",
				"carol,Carol,carol@example.com");

		assertEquals(0, run("-importUsers", "fromFile=" + users));
		assertTrue(output, output.contains("Users created: 3"));
		assertTrue(output, output.contains("Users updated: 0"));

		final String exported = exportUsers();
		// The built-in ADMIN and GUEST are exported commented out with a leading #.
		assertTrue(exported, exported.contains("#ADMIN,ADMIN,admin@example.com,[com.ibm.team.rtc.developer-floating],[JazzAdmins],0\n"));
		assertTrue(exported, exported.contains("#GUEST,GUEST,guest@example.com,,[JazzGuests],0\n"));
		assertTrue(exported, exported.contains(
				"\nalice,Smith\\, Alice,alice@example.com,[" + DEVELOPER + ";com.ibm.rqm.tester.trial],[JazzUsers;JazzProjectAdmins],0\n"));
		// A single unbracketed license on import comes back bracketed.
		assertTrue(exported, exported.contains("\nbob,Bob,bob@example.com,[" + DEVELOPER + "],[JazzUsers],1\n"));
		assertTrue(exported, exported.contains("\ncarol,Carol,carol@example.com,[com.ibm.team.rtc.contributor],[JazzUsers],0\n"));

		// Reimporting the same file updates all three users instead of creating them, and the
		// export stays identical.
		assertEquals(0, run("-importUsers", "fromFile=" + users));
		assertTrue(output, output.contains("Users created: 0"));
		assertTrue(output, output.contains("Users updated: 3"));
		assertEquals(exported, exportUsers());
	}

	@Test
	public void importReportsUnknownLicensesInvalidRolesAndMissingFiles() throws IOException {
		final File users = file("users.csv", "dave,Dave,dave@example.com,com.ibm.unknown", "erin,Erin,erin@example.com,,[JazzUsers;Wizards]");

		// Problems with single entries still end with exit code 0; the user with the invalid role
		// is not created.
		assertEquals(0, run("-importUsers", "fromFile=" + users));
		assertTrue(output, output.contains("The license type \"com.ibm.unknown\" is unknown."));
		assertTrue(output, output.contains("The role \"Wizards\" is not valid. The valid roles are (JazzAdmins, JazzDWAdmins, JazzGuests, JazzUsers, JazzProjectAdmins)."));
		assertFalse(exportUsers().contains("\nerin,"));

		final File missing = new File(folder.getRoot(), "missing.csv");
		// A missing input file fails the whole command with exit code 2.
		assertEquals(2, run("-importUsers", "fromFile=" + missing));
		assertTrue(output, output.contains("The file \"" + missing + "\" does not exist."));
	}

	@Test
	public void exportReadsEveryQueryPage() throws IOException {
		final String[] lines = new String[120];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "user" + i + ",User " + i + ",user" + i + "@example.com";
		}
		assertEquals(0, run("-importUsers", "fromFile=" + file("users.csv", lines)));
		final String exported = exportUsers();
		// 123 lines are 120 imported users plus ADMIN, GUEST and deb, the server's preset users;
		// the last imported user must be the final line.
		assertEquals(123, exported.split("\n").length);
		assertTrue(exported, exported.endsWith("\nuser119,User 119,user119@example.com,[com.ibm.team.rtc.contributor],[JazzUsers],0\n"));
	}

	@Test
	public void exportOverwritesAnExistingFileOnlyWhenAsked() throws IOException {
		final File existing = file("users.csv", "old");

		// Without overwrite=yes an existing file fails with exit code 2 and keeps its content.
		assertEquals(2, run("-exportUsers", "toFile=" + existing));
		assertTrue(output, output.contains("The file \"" + existing + "\" already exists. To overwrite it, specify the parameter overwrite=yes."));
		assertEquals("old\n", read(existing));

		assertEquals(10, run("-exportUsers", "toFile=" + existing, "overwrite=yes"));
		assertTrue(read(existing).startsWith("#ADMIN,"));
	}

	@Test
	public void archiveAndUnarchiveUser() throws IOException {
		// Exit codes here: 4 for the built-in users, 2 for an unknown ID, 10 on success and 11
		// when the user is already in the requested state.
		assertEquals(4, run("-archiveUser", "userId=ADMIN"));
		assertTrue(output, output.contains("The ADMIN and GUEST users cannot be archived."));
		assertEquals(2, run("-archiveUser", "userId=nobody"));
		assertTrue(output, output.contains("The user \"nobody\" does not exist."));

		assertEquals(10, run("-archiveUser", "userId=deb"));
		assertTrue(output, output.contains("The user \"deb\" was archived successfully."));
		assertEquals(11, run("-archiveUser", "userId=deb"));
		assertTrue(output, output.contains("The user \"deb\" is already archived."));
		// The last export field is 1 while deb is archived and back to 0 after unarchiving.
		assertTrue(exportUsers().contains("\ndeb,Deb,deb@old.example.com,[" + DEVELOPER + "],[JazzUsers],1\n"));

		assertEquals(10, run("-unarchiveUser", "userId=deb"));
		assertTrue(output, output.contains("The user \"deb\" was unarchived successfully."));
		assertEquals(11, run("-unarchiveUser", "userId=deb"));
		assertTrue(output, output.contains("The user \"deb\" is not archived."));
		assertTrue(exportUsers().contains("\ndeb,Deb,deb@old.example.com,[" + DEVELOPER + "],[JazzUsers],0\n"));
	}

	@Test
	public void syncUsersBringsRegistryDetailsIntoContributors() throws IOException {
		assertEquals(0, run("-syncUsers"));
		// The sync output includes the events URL queried with the nightly sync provider, and
		// deb's name and email are updated from the registry.
		assertTrue(output, output.contains("events?provider=ldapnightlysync"));
		assertTrue(exportUsers().contains("\ndeb,Deborah Jones,deb.jones@example.com,"));
	}

	@Test
	public void exportNeedsJazzAdmins() {
		final File file = new File(folder.getRoot(), "users.csv");

		// A guest login fails with exit code 1 before any file is written.
		assertEquals(1, run("-exportUsers", "toFile=" + file, "adminUserId=GUEST", "adminPassword=GUEST"));
		assertTrue(output, output.contains("The user \"GUEST\" does not have JazzAdmins permission on the server \"" + server.getRepositoryURL() + "\"."));
		assertFalse(file.exists());
	}
}
