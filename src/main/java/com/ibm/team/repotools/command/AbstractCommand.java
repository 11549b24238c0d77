/*
 * Turns a command line into a command object and runs it. The first argument names the command
 * class, which is found by reflection. Each later argument is stored either as a name=value
 * parameter or as a bare word. Required parameters are checked before execute, and any exception
 * is turned into exit code 1. Parameter lookups fall back to a properties resource that is read
 * once for all commands. Console and log output go through one log writer that is opened on first
 * use and closed by run in its finally block.
 */
package com.ibm.team.repotools.command;

import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * The base of every repotools command, and the start of the program:
 * <code>-&lt;command&gt; name=value ... [unaryName]</code>.
 */
public abstract class AbstractCommand {
	public static final int RC_COMMAND_FAILED = 1;

	private static final String COMMANDS_PACKAGE = "com.ibm.team.repotools.commands.remote.internal."; //$NON-NLS-1$

	private static final String COMMAND_CLASS_SUFFIX = "Command"; //$NON-NLS-1$

	/**
	 * Read while the class initializes; an IOException there becomes an IllegalStateException, so
	 * no command can run without the resource.
	 */
	private static final Properties DEFAULTS = loadDefaults();

	private final Map<String, String> parameters = new HashMap<String, String>();

	private final Set<String> unaryParameters = new HashSet<String>();

	/**
	 * Set by run from the first argument; it forms both the per-command default key prefix and the
	 * log file name.
	 */
	private String name;

	private File log;

	private PrintWriter logWriter;

	private BufferedReader input;

	/**
	 * True from a printProgress call until the next console line, which must first end the
	 * progress line.
	 */
	private boolean progressShown;

	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * Runs the command that the first argument names, and answers its exit code.
	 */
	public static int run(String... args) {
		if (args.length == 0 || !args[0].startsWith("-")) { //$NON-NLS-1$
			System.err.println(Messages.getString("AbstractCommand.NoCommand")); //$NON-NLS-1$
			return RC_COMMAND_FAILED;
		}
		final String commandName = args[0].substring(1);
		final AbstractCommand command = createCommand(commandName);
		if (command == null) {
			System.err.println(NLS.bind(Messages.getString("AbstractCommand.UnknownCommand"), commandName)); //$NON-NLS-1$
			return RC_COMMAND_FAILED;
		}
		command.name = commandName;
		for (int i = 1; i < args.length; i++) {
			// Only the first '=' splits, so "url=a=b" gives name "url" and value "a=b"; "=x" gives
			// an empty name.
			final int index = args[i].indexOf('=');
			if (index == -1) {
				command.unaryParameters.add(args[i]);
			} else {
				// A repeated name keeps its last value.
				command.parameters.put(args[i].substring(0, index), args[i].substring(index + 1));
			}
		}
		try {
			final List<String> required = new ArrayList<String>();
			// Required names are checked here, before execute. The three-argument getParameter
			// throws IllegalArgumentException on a missing value; the catch below logs it and
			// returns exit code 1.
			command.collectRequiredParameterNames(required);
			for (String parameterName : required) {
				command.getParameter(parameterName, true);
			}
			return command.execute();
		} catch (Exception e) {
			command.logError(NLS.bind(Messages.getString("AbstractCommand.CommandFailed"), commandName, e.getMessage()), e); //$NON-NLS-1$
			return RC_COMMAND_FAILED;
		} finally {
			// Runs on success and failure alike, so the log is closed and its path shown whenever
			// anything was logged.
			command.closeLog();
		}
	}

	private static AbstractCommand createCommand(String commandName) {
		if (commandName.isEmpty()) {
			return null;
		}
		// The first letter is upper-cased and the suffix appended: "-setup" gives
		// ...internal.SetupCommand. That class is abstract, so the check below returns null and
		// run reports an unknown command.
		final String className = COMMANDS_PACKAGE + Character.toUpperCase(commandName.charAt(0)) + commandName.substring(1) + COMMAND_CLASS_SUFFIX;
		try {
			final Class<?> commandClass = Class.forName(className);
			if (!AbstractCommand.class.isAssignableFrom(commandClass) || Modifier.isAbstract(commandClass.getModifiers())) {
				return null;
			}
			// A missing class, a missing no-argument constructor or an exception thrown by that
			// constructor all end as a ReflectiveOperationException and give null.
			return (AbstractCommand) commandClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static Properties loadDefaults() {
		final Properties defaults = new Properties();
		try (InputStream stream = AbstractCommand.class.getResourceAsStream("defaults.properties")) { //$NON-NLS-1$
			defaults.load(stream);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return defaults;
	}

	protected abstract int execute() throws Exception;

	/**
	 * Adds the names of the parameters that every command of a kind needs a value for.
	 */
	protected void collectDefaultRequiredParameterNames(List<String> result) {
		// none
	}

	/**
	 * Adds the names of the parameters that this command needs a value for.
	 */
	protected void collectRequiredParameterNames(List<String> result) {
		collectDefaultRequiredParameterNames(result);
	}

	/**
	 * Lookup order for command "foo" and parameter "url": the command-line value, then the
	 * "foo.url" default, then the "url" default, else null.
	 */
	protected final String getParameter(String parameterName) {
		final String value = parameters.get(parameterName);
		if (value != null) {
			return value;
		}
		final String commandDefault = DEFAULTS.getProperty(name + '.' + parameterName);
		if (commandDefault != null) {
			return commandDefault;
		}
		return DEFAULTS.getProperty(parameterName);
	}

	protected final String getParameter(String parameterName, String defaultValue) {
		final String value = getParameter(parameterName);
		return value == null ? defaultValue : value;
	}

	protected final String getParameter(String parameterName, boolean valueMustNotBeNull) {
		final String value = getParameter(parameterName);
		if (value == null && valueMustNotBeNull) {
			throw new IllegalArgumentException(NLS.bind(Messages.getString("AbstractCommand.MissingParameter"), parameterName)); //$NON-NLS-1$
		}
		return value;
	}

	protected final boolean getBooleanParameter(String parameterName) {
		return getBooleanParameter(parameterName, false);
	}

	protected final boolean getBooleanParameter(String parameterName, boolean defaultValue) {
		final String value = getParameter(parameterName);
		if (value == null) {
			return defaultValue;
		}
		// Any other text counts as false, so "on" or "1" gives false; defaultValue is used only
		// when no source has a value.
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected final boolean isUnaryParameterSpecified(String parameterName) {
		return unaryParameters.contains(parameterName);
	}

	/**
	 * @return the command's log file
	 */
	protected final File getLog() {
		if (log == null) {
			// Resolved against the working directory on first call and cached, so later directory
			// changes don't move the log.
			log = new File("repotools-" + name + ".log").getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return log;
	}

	protected final void logInfo(String message) {
		toConsole(System.out, message);
		toLog("INFO ", message, null); //$NON-NLS-1$
	}

	protected final void logWarning(String message) {
		toConsole(System.out, message);
		toLog("WARN ", message, null); //$NON-NLS-1$
	}

	protected final void logError(String message) {
		logError(message, null);
	}

	protected final void logError(String message, Throwable throwable) {
		toConsole(System.err, message);
		toLog("ERROR", message, throwable); //$NON-NLS-1$
	}

	protected final void logExtraInfo(String message) {
		logExtraInfo(message, null);
	}

	protected final void logExtraInfo(String message, Throwable throwable) {
		// Written to the log only, never to the console.
		toLog("EXTRA", message, throwable); //$NON-NLS-1$
	}

	/**
	 * Shows a progress message on the console, in place of the previous one.
	 */
	protected final void printProgress(String message) {
		// The carriage return puts the cursor back at the start of the line, so each progress
		// message overwrites the one before on the same line.
		System.out.print('\r' + message);
		System.out.flush();
		progressShown = true;
	}

	/**
	 * Asks a question; answers whether the user typed the positive answer.
	 */
	protected final boolean prompt(String message, String positiveAnswer) throws IOException {
		final String answer = readAnswer(message);
		// Surrounding spaces are ignored and case doesn't matter; end of input (null) counts as a
		// negative answer.
		return answer != null && answer.trim().equalsIgnoreCase(positiveAnswer);
	}

	/**
	 * Asks for a whole number from min to max until the user types one.
	 */
	protected final int promptInteger(String message, int min, int max) throws IOException {
		while (true) {
			final String answer = readAnswer(message);
			if (answer == null) {
				// End of input would otherwise repeat the question forever, so it ends the prompt
				// with an IOException.
				throw new IOException(NLS.bind(Messages.getString("AbstractCommand.InvalidNumber"), min, max)); //$NON-NLS-1$
			}
			try {
				final int value = Integer.parseInt(answer.trim());
				if (value >= min && value <= max) {
					return value;
				}
			} catch (NumberFormatException e) {
				// asked again below
			}
			// Reached for text that is not a number and for numbers out of range: with min 1 and
			// max 3, "5" or "x" gives this warning and the question again.
			logWarning(NLS.bind(Messages.getString("AbstractCommand.InvalidNumber"), min, max)); //$NON-NLS-1$
		}
	}

	private String readAnswer(String message) throws IOException {
		toConsole(System.out, message);
		toLog("INFO ", message, null); //$NON-NLS-1$
		if (input == null) {
			// Created once and reused, so input that one readLine has already buffered isn't lost
			// before the next prompt.
			input = new BufferedReader(new InputStreamReader(System.in));
		}
		return input.readLine();
	}

	private void toConsole(PrintStream stream, String message) {
		if (progressShown) {
			// Written to System.out even when the message goes to System.err, because the progress
			// line is on System.out.
			System.out.println();
			progressShown = false;
		}
		stream.println(message);
	}

	private void toLog(String level, String message, Throwable throwable) {
		try {
			if (logWriter == null) {
				// FileWriter without the append flag truncates an earlier log. If opening fails,
				// the line is dropped and logWriter stays null, so the next call tries again.
				logWriter = new PrintWriter(new FileWriter(getLog()));
			}
		} catch (IOException e) {
			return;
		}
		final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()); //$NON-NLS-1$
		logWriter.println(time + ' ' + level + ' ' + message);
		if (throwable != null) {
			throwable.printStackTrace(logWriter);
		}
		// Flushed after each entry so the file is complete even though main ends through
		// System.exit.
		logWriter.flush();
	}

	private void closeLog() {
		if (logWriter != null) {
			logWriter.close();
			// Printed only when a log writer was opened, that is, when something was logged.
			System.out.println(NLS.bind(Messages.getString("AbstractCommand.LogFile"), getLog().getPath())); //$NON-NLS-1$
		}
	}
}
