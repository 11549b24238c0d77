/*
 * Drives the indexer commands: suspend and resume with the results of repeated calls, the
 * optimization with one accepted type and one rejected, and the index backup with its overwrite
 * prompt, an unwritable target and a missing location.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class IndexerCommandsTest extends CommandTestSupport {
	@Test
	public void suspendAndResumeTheIndexer() {
		assertEquals(0, run("-suspendIndexer"));
		assertTrue(output, output.contains("The indexer was suspended successfully."));
		// A second suspend in a row returns 3 instead of 0, so the indexer state persists on the
		// server between runs within one test.
		assertEquals(3, run("-suspendIndexer"));
		assertTrue(output, output.contains("The indexer is already suspended."));
		assertEquals(0, run("-resumeIndexer"));
		assertTrue(output, output.contains("The indexer was resumed successfully."));
		assertEquals(3, run("-resumeIndexer"));
		assertTrue(output, output.contains("The indexer is already resumed."));
	}

	@Test
	public void optimizeKnowsItsTypes() {
		assertEquals(0, run("-JFSIndexesDbRdfOptimizeReorg", "type=reorg"));
		assertTrue(output, output.contains("The optimization of the JFS index database completed in"));
		// reorg is accepted; defrag makes the same command fail with exit code 2.
		assertEquals(2, run("-JFSIndexesDbRdfOptimizeReorg", "type=defrag"));
		assertTrue(output, output.contains("An error occurred while optimizing the JFS index database."));
	}

	@Test
	public void backupWritesTheFileAndAsksBeforeOverwriting() throws Exception {
		final File backup = new File(folder.getRoot(), "indexes.backup");
		assertEquals(0, run("-backupJFSIndexes", "toFile=" + backup));
		assertTrue(output, output.contains("Backing up the JFS indexes: 100.00% complete"));
		assertTrue(output, output.contains("The JFS indexes were backed up successfully."));
		// The backup content records whether the indexer was suspended, which lets the later
		// backup taken after suspending show true.
		assertTrue(read(backup), read(backup).contains("\"indexerSuspended\" : false"));

		assertEquals(0, run("-suspendIndexer"));
		// The file exists from the first backup, so the command prompts; the "y" answer fed
		// through standard input lets it overwrite.
		assertEquals(0, runWithInput("y\n", "-backupJFSIndexes", "toFile=" + backup));
		assertTrue(output, output.contains("The backup location \"" + backup + "\" already exists. Do you want to overwrite it (type y to overwrite)?"));
		assertTrue(read(backup), read(backup).contains("\"indexerSuspended\" : true"));

		// Answering "n" to the same prompt cancels the backup with exit code 4.
		assertEquals(4, runWithInput("n\n", "-backupJFSIndexes", "toFile=" + backup));
		assertTrue(output, output.contains("The backup was canceled at the request of the user."));

		// the server cannot write the file: its progress check fails
		assertEquals(2, run("-backupJFSIndexes", "toFile=" + new File(folder.getRoot(), "missing/indexes.backup")));
		// Progress stops at 75 percent and no success message follows.
		assertTrue(output, output.contains("Backing up the JFS indexes: 75.00% complete"));
		assertFalse(output, output.contains("The JFS indexes were backed up successfully."));

		// Omitting toFile gives exit code 2 with a message naming the parameter to set.
		assertEquals(2, run("-backupJFSIndexes"));
		assertTrue(output, output.contains("The backup location is not set. Specify it with the toFile parameter."));
	}
}
