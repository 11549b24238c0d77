/*
 * Asks the server to suspend its indexer by posting to "/indexing?action=suspend" and turns the
 * outcome into a return code. HTTP 200 gives 0, a 400 answer gives 3 with a warning, other
 * exceptions give 2, and any other status is returned as is. The private helpers only build and
 * log the localized messages.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.net.URISyntaxException;

import org.eclipse.osgi.util.NLS;

public class SuspendIndexerCommand extends AbstractIndexerCommand {
	public static final int RC_ERROR_SUSPENDING_INDEXER = 2;
	public static final int RC_WARNING_INDEXER_ALREADY_SUSPENDED = 3;
	
	@Override
	protected int doExecute() {
		int rc;
		try {
			logSuspendingIndexerMessage();
            rc = post("/indexing?action=suspend"); //$NON-NLS-1$
		}catch (TeamRepositoryException e) {
			// Per the inline note, a 400 status means the indexer is already suspended, so it is
			// reported as a warning rather than an error.
			if (e instanceof TeamServiceException && ((TeamServiceException)e).getStatusCode() == 400) {//We get the 400 if the indexer is already suspended.
				logWarning(Messages.getString("SuspendIndexerCommand.AlreadySuspended"));//$NON-NLS-1$
				return RC_WARNING_INDEXER_ALREADY_SUSPENDED;
			}
			logErrorMessage(e);
			return RC_ERROR_SUSPENDING_INDEXER;
		} catch (URISyntaxException e) {
			logErrorMessage(e);
			return RC_ERROR_SUSPENDING_INDEXER;
		}
		
		// A non-200 status becomes the return code itself, so a 503 answer makes the command
		// return 503.
		if (rc != 200) {
			logFailureMessage(rc);
			return rc;
		}
		logSuccessMessage();
		return 0;
	}
	
	private void logErrorMessage(Throwable e) {
		String message = Messages.getString("SuspendIndexerCommand.IndexerSuspendHadError"); //$NON-NLS-1$
		logError(message, e);
		// The same message is logged both as an error and through logExtraInfo with the exception.
		logExtraInfo(message, e);
	}

	private void logFailureMessage(int rc) {
		String message = Messages.getString("SuspendIndexerCommand.IndexerSuspendFailed");//$NON-NLS-1$
		logError(NLS.bind(message, rc));
	}

	private void logSuccessMessage() {
		String message = Messages.getString("SuspendIndexerCommand.IndexerSuspendedSuccessfully"); //$NON-NLS-1$
		logInfo(message);
	}

	private void logSuspendingIndexerMessage() {
		String message = Messages.getString("SuspendIndexerCommand.SuspendingIndexer");//$NON-NLS-1$
		logInfo(message);
	}
}
