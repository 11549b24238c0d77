/*
 * Asks the server to resume its indexer by posting to "/indexing?action=resume" and turns the
 * outcome into a return code. HTTP 200 gives 0, a 400 answer gives 3 with a warning, other
 * exceptions give 2, and any other status is returned as is. The private helpers only build and
 * log the localized messages.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.net.URISyntaxException;

public class ResumeIndexerCommand extends AbstractIndexerCommand {
	public static final int RC_ERROR_RESUMING_INDEXER = 2;
	public static final int RC_WARNING_INDEXER_ALREADY_RESUMED = 3;
	
	@Override
	protected int doExecute() {
		int rc;
		try {
			logResumingIndexerMessage();
			rc = post("/indexing?action=resume"); //$NON-NLS-1$
		}catch (TeamRepositoryException e) {
			// Per the inline note, a 400 status means the indexer is already resumed, so it is
			// reported as a warning rather than an error.
			if (e instanceof TeamServiceException && ((TeamServiceException)e).getStatusCode() == 400) {//We get the 400 if the indexer is already resumed.
				logWarning(Messages.getString("ResumeIndexerCommand.AlreadyResumed"));//$NON-NLS-1$
				return RC_WARNING_INDEXER_ALREADY_RESUMED;
			}
			logErrorMessage(e);
			return RC_ERROR_RESUMING_INDEXER;
		} catch (URISyntaxException e) {
			logErrorMessage(e);
			return RC_ERROR_RESUMING_INDEXER;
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
		String message = Messages.getString("ResumeIndexerCommand.IndexerResumeHadError"); //$NON-NLS-1$
		logError(message, e);
		// The same message is logged both as an error and through logExtraInfo with the exception.
		logExtraInfo(message, e);
	}

	private void logFailureMessage(int rc) {
		String pattern = Messages.getString("ResumeIndexerCommand.IndexerResumeFailed");//$NON-NLS-1$
		String message = NLS.bind(pattern, rc);
		logError(message);
	}

	private void logSuccessMessage() {
		String message = Messages.getString("ResumeIndexerCommand.IndexerResumedSuccessfully"); //$NON-NLS-1$
		logInfo(message);
	}

	private void logResumingIndexerMessage() {
		String message = Messages.getString("ResumeIndexerCommand.ResumingIndexer");//$NON-NLS-1$
		logInfo(message);
	}
}
