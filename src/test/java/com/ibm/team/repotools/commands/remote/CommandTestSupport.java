package com.ibm.team.repotools.commands.remote;

import com.ibm.team.jts.standin.JazzTeamServerStandIn;
import com.ibm.team.repotools.command.AbstractCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the Jazz Team Server stand-in on a free loopback port for each test, and runs commands through the program's start.
 */
public abstract class CommandTestSupport {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	protected JazzTeamServerStandIn server;

	/**
	 * What the last command printed, on the console and in its error stream.
	 */
	protected String output;

	@Before
	public void startServer() throws IOException {
		// Each test gets its own freshly started server, so state changed by one test never
		// reaches another.
		server = JazzTeamServerStandIn.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the command against the stand-in, answering its prompts with the input; answers its exit code.
	 */
	protected int runWithInput(String input, String... args) {
		// The repository URL goes after the test's arguments, so every command is sent to this
		// test's server.
		final String[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = "repositoryURL=" + server.getRepositoryURL();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		final InputStream in = System.in;
		// One autoflushing stream takes both out and err, which keeps their text in the order
		// printed.
		final PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		// Prompts read the given input; an empty input gives end of stream at the first read.
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			return AbstractCommand.run(all);
		} finally {
			// Restored in finally so that a throwing command does not leave later tests writing
			// into this buffer; output is set even then.
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
			output = bytes.toString(StandardCharsets.UTF_8);
		}
	}

	protected int run(String... args) {
		return runWithInput("", args);
	}

	protected File file(String name, String... lines) throws IOException {
		final File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
