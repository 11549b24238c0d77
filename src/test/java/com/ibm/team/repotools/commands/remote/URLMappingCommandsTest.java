/*
 * Tests generating a URL mapping file from the server or from a raw XML input file, and verifying
 * a mapping file for each warning kind the command reports. Helpers build the argument arrays and
 * the source/target pairs the files contain, and warnings are matched against the message bundle
 * text.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.osgi.util.NLS;
import org.junit.Before;
import org.junit.Test;

public class URLMappingCommandsTest extends CommandTestSupport {
	/**
	 * Files written by the commands end lines with the platform separator, so expectations use it
	 * too.
	 */
	private static final String NL = System.lineSeparator();

	private File mappings;

	private File additional;

	private File unrenameable;

	/**
	 * Names the three output files fresh in each test's temporary folder; none is created here.
	 */
	@Before
	public void nameFiles() {
		mappings = new File(folder.getRoot(), "urlMappings.txt");
		additional = new File(folder.getRoot(), "additional.txt");
		unrenameable = new File(folder.getRoot(), "unrenameable.txt");
	}

	/**
	 * Overloads the inherited varargs run by joining the fixed and extra arguments, e.g.
	 * {"-verifyURLMappings", "mappingFile=f"} plus {"rawInputFile=r"} gives three arguments.
	 */
	private int run(String[] args, String[] more) {
		final String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return run(all);
	}

	/**
	 * Every generation names all three output files; more adds options such as overwrite or
	 * rawInputFile.
	 */
	private int generate(String... more) {
		return run(new String[] { "-generateURLMappings", "toFile=" + mappings, "additionalURLFile=" + additional, "unrenameableURLFile=" + unrenameable }, more);
	}

	private int verify(File mappingFile, String... more) {
		return run(new String[] { "-verifyURLMappings", "mappingFile=" + mappingFile }, more);
	}

	/**
	 * Formats one mapping as two lines, source then target, as the mapping file holds them.
	 */
	private static String pair(String source, String target) {
		return "source=" + source + NL + "target=" + target;
	}

	/**
	 * A warning is the bundle's heading text followed by the offending URL on its own line.
	 */
	private void assertWarning(String key, String url) {
		assertTrue(output, output.contains(Messages.getString("VerifyURLMappingsCommand." + key) + NL + url + NL));
	}

	@Test
	public void generatedMappingsWithNewTargetsVerifyWithoutWarnings() throws IOException {
		assertEquals(0, generate());
		final String publicUrl = server.getRepositoryURL();
		final String additionalUrl = publicUrl.replace("localhost", "127.0.0.1");
		final String mapping = read(mappings);
		assertTrue(mapping, mapping.contains(pair(publicUrl, publicUrl)));
		assertTrue(mapping, mapping.contains(pair(additionalUrl, additionalUrl)));
		assertTrue(output.contains(NLS.bind(Messages.getString("GenerateURLMappingFileCommand.InfoMappingFileWritten"), mappings)));
		assertTrue(read(additional).contains("https://wiki.example.com/jazz/setup,2,"));
		assertTrue(read(unrenameable).contains("https://old.example.com:9443/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/1"));

		// Moves every target to another host so that no mapping keeps a target equal to its
		// source, which verification would flag.
		Files.write(mappings.toPath(), mapping.replace("target=http://localhost", "target=http://newhost")
				.replace("target=http://127.0.0.1", "target=http://otherhost").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, verify(mappings));
		assertTrue(output, output.contains(Messages.getString("VerifyURLMappingsCommand.NoWarningsFoundInFile")));
	}

	@Test
	public void generateOverwritesTheMappingFileOnlyWhenAsked() throws IOException {
		// A pre-existing mapping file makes generation fail with exit code 1 and keeps the file as
		// it was until overwrite=true is given.
		file(mappings.getName(), "keep");
		assertEquals(1, generate());
		assertTrue(output.contains(NLS.bind(Messages.getString("GenerateURLMappingFileCommand.ErrorToFileExists"), mappings)));
		assertEquals("keep" + NL, read(mappings));

		assertEquals(0, generate("overwrite=true"));
		assertTrue(read(mappings).contains("source=" + server.getRepositoryURL()));
	}

	@Test
	public void potentialURLsWithTheSameCountAreBothListed() throws IOException {
		// an indented file: white space between the elements
		final File raw = file("raw.xml", "<serverRenameInformation>", "  <applicationInformation title=\"App\" publicUrl=\"https://app.example.com/app\">",
				"    <potentialURL count=\"3\" maxLength=\"24\">https://a.example.com/x</potentialURL>",
				"    <potentialURL count=\"3\" maxLength=\"24\">https://b.example.com/y</potentialURL>",
				"    <unrenameableURL>https://old.example.com/u</unrenameableURL>",
				"  </applicationInformation>", "</serverRenameInformation>");
		assertEquals(0, generate("rawInputFile=" + raw));
		final String listed = read(additional);
		// Both URLs with the same count are kept, each written as url,count,maxLength.
		assertTrue(listed, listed.contains("https://a.example.com/x,3,24\n"));
		assertTrue(listed, listed.contains("https://b.example.com/y,3,24\n"));
		assertTrue(read(unrenameable).contains("https://old.example.com/u"));
	}

	@Test
	public void verifyReportsEachFaultOfTheMappingFile() throws IOException {
		// The raw file names an application whose public URL no mapping covers, which triggers the
		// missing-mappings warning.
		final File raw = file("raw.xml", "<serverRenameInformation>"
				+ "<applicationInformation title=\"App\" publicUrl=\"https://app.example.com/app\"/></serverRenameInformation>");
		final File faulty = file("faulty.txt",
				"# the application URL is not mapped",
				pair("https://one.example.com:9443/a", "https://New.example.com/a"),
				pair("https://h.example.com:443/x", "https://new.example.com/x"),
				pair("https://dup.example.com:9443/d", "https://new.example.com/d1"),
				pair("https://dup.example.com:9443/d", "https://new.example.com/d2"),
				pair("https://same.example.com:9443/s", "https://same.example.com:9443/s"));
		// Warnings do not change the exit code: it stays 0.
		assertEquals(0, verify(faulty, "rawInputFile=" + raw));
		assertWarning("MissingMappings", "https://app.example.com/app");
		assertWarning("MixedCaseTargets", "https://New.example.com/a");
		assertWarning("MissingAlternateURLs", "https://h.example.com:443/x");
		assertWarning("DuplicateURLs", "https://dup.example.com:9443/d");
		assertWarning("MatchingSourceTargetURLs", "https://same.example.com:9443/s");
		assertTrue(output.contains(Messages.getString("VerifyURLMappingsCommand.WarningsFoundInFile")));
		assertFalse(output.contains(Messages.getString("VerifyURLMappingsCommand.NoWarningsFoundInFile")));
	}

	@Test
	public void verifyFailsOnAMissingOrMalformedMappingFile() throws IOException {
		final File missing = new File(folder.getRoot(), "missing.txt");
		// A mapping file that does not exist gives exit code 1.
		assertEquals(1, verify(missing));
		assertTrue(output.contains(NLS.bind(Messages.getString("VerifyURLMappingsCommand.ErrorMappingFileDNE"), missing)));

		// A target with no preceding source is a syntax error, exit code 5.
		final File malformed = file("malformed.txt", "target=https://new.example.com/jts");
		assertEquals(5, verify(malformed));
		assertTrue(output.contains(NLS.bind(Messages.getString("VerifyURLMappingsCommand.ErrorMappingFileSyntax"), malformed)));
	}
}
