/*
 * Covers the migration finalization, which runs server-side participants in order and logs each
 * one, and the diagnostics command, which writes per-diagnostic results into a zip plus a text
 * summary and can reuse the results of the last full run.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class MigrationAndDiagnosticsCommandsTest extends CommandTestSupport {
	@Test
	public void finalizeMigrationLogsTheParticipantsOneByOne() {
		assertEquals(0, run("-finalizeMigration", "targetRepositoryURL=https://new.example.com:9443/jts"));
		// The expected text fixes the participant order, target repository then users and licenses
		// then friends, each logging its start, its finish and a result line.
		assertTrue(output, output.contains("Running the migration participant \"Target repository\".\nThe migration participant has finished.\n"
				+ "The target https://new.example.com:9443/jts accepts the migration\nRunning the migration participant \"Users and licenses\".\n"
				+ "The migration participant has finished.\n3 users and their licenses migrated\nRunning the migration participant \"Friends\".\n"
				+ "The migration participant has finished.\n1 friends migrated\nThe migration was finalized successfully."));
	}

	@Test
	public void finalizeMigrationFailsForATargetItCannotUse() throws Exception {
		// A target URL containing a space fails in the first participant with exit code 7 and that
		// participant's reason.
		assertEquals(7, run("-finalizeMigration", "targetRepositoryURL=ht tp://new"));
		assertTrue(output, output.contains("The migration failed in the participant \"Target repository\": The target ht tp://new is not a well-formed URL"));
		// logged in as ADMIN from the credentials file, the target's credentials (sent in the body) are GUEST's;
		// the first participant gives a reason for the http target, the second fails
		final File credentials = file("admin.properties", "adminUserId=ADMIN", "adminPassword=ADMIN");
		assertEquals(7, run("-finalizeMigration", "targetRepositoryURL=http://new.example.com/jts", "credentialsFile=" + credentials,
				"adminUserId=GUEST", "adminPassword=GUEST"));
		// Exit code 7 again, now attributed to the second participant.
		assertTrue(output, output.contains("The migration failed in the participant \"Users and licenses\": The user GUEST cannot log in to http://new.example.com/jts as a JazzAdmin"));
	}

	@Test
	public void executeDiagnosticsWritesTheResultsAndTheirSummary() throws Exception {
		final File zip = new File(folder.getRoot(), "results.zip");
		final File summary = new File(folder.getRoot(), "summary.txt");
		// verbose prints each diagnostic's name as it runs; the mailServer diagnostic must not
		// appear at all.
		assertEquals(0, run("-executeDiagnostics", "zipOutputFile=" + zip, "summaryOutputFile=" + summary, "verbose"));
		assertTrue(output, output.contains("Executing the diagnostic \"com.ibm.team.repository.diagnostics.friends\"."));
		assertFalse(output, output.contains("mailServer"));
		final List<String> entries = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
				entries.add(entry.getName());
			}
		}
		// The zip holds one .txt entry per diagnostic in this fixed order: contributors, licenses,
		// friends.
		assertEquals("[com.ibm.team.repository.diagnostics.contributors.txt, com.ibm.team.repository.diagnostics.licenses.txt, "
				+ "com.ibm.team.repository.diagnostics.friends.txt]", entries.toString());
		assertTrue(read(summary), read(summary).contains("com.ibm.team.repository.diagnostics.licenses: OK\n"));
		assertTrue(output, output.contains("The diagnostic results were saved to \"" + summary + "\"."));
	}

	@Test
	public void skippedDiagnosticsKeepTheResultsOfTheLastRun() throws Exception {
		final File summary = new File(folder.getRoot(), "summary.txt");
		// Skipping execution before any full run leaves the summary empty.
		assertEquals(0, run("-executeDiagnostics", "skipExecution=true", "summaryOutputFile=" + summary));
		assertEquals("", read(summary));
		assertEquals(0, run("-executeDiagnostics", "summaryOutputFile=" + summary));
		// After a full run, a skipped run still writes that run's results to the summary.
		assertEquals(0, run("-executeDiagnostics", "skipExecution=true", "summaryOutputFile=" + summary));
		assertTrue(read(summary), read(summary).contains("com.ibm.team.repository.diagnostics.contributors: OK\n"));
	}
}
