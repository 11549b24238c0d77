/*
 * Checks a URL rename mapping file against the application URLs reported in an XML stream and
 * warns about likely mistakes. execute gets that stream through inherited helpers, builds a DOM
 * document from it and extracts per-application URL information. It then loads the mapping file
 * and runs five independent checks over its source/target pairs. Each failing check logs its
 * offending URLs, and any warning yields internal code 6, which execute logs as a summary and
 * turns into 0. Only mapping file load errors (1, 4, 5) or server errors come back as nonzero
 * codes.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.internal.URIPairFileParser;
import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.jfs.app.util.renameurlprovider.URLPrefixProviderUtil;
import com.ibm.team.repotools.commands.remote.AbstractRenameMappingsCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

@SuppressWarnings("restriction")
public class VerifyURLMappingsCommand extends AbstractRenameMappingsCommand {

	private static final String MAPPING_FILE_ARGUMENT               = "mappingFile";	//$NON-NLS-1$
	
	// Error codes
	private final static int RC_ERROR_MAPPING_FILE_NOT_FOUND        = 1;
	private final static int RC_ERROR_MAPPING_FILE_CANNOT_BE_READ   = 4;
	private final static int RC_ERROR_MAPPING_FILE_SYNTAX_ERROR     = 5;
	/**
	 * This is an internal signal from verifyMappingFileAgainstServer; execute turns it into 0
	 * after logging, so the command never returns it.
	 */
	private static final int RC_ERRORS_FOUND_IN_MAPPING_FILE        = 6;
	
	// Info messages without URLs
	private static final String INFO_MISSING_ALTERNATE_URLS         = "VerifyURLMappingsCommand.MissingAlternateURLs";                  //$NON-NLS-1$
	private static final String INFO_MISSING_MAPPINGS               = "VerifyURLMappingsCommand.MissingMappings";                       //$NON-NLS-1$
	private static final String INFO_MIXED_CASE_TARGETS             = "VerifyURLMappingsCommand.MixedCaseTargets";                      //$NON-NLS-1$
	private static final String INFO_DUPLICATE_URLS                 = "VerifyURLMappingsCommand.DuplicateURLs";                         //$NON-NLS-1$
	private static final String INFO_MATCHING_SOURCE_TARGET_URLS    = "VerifyURLMappingsCommand.MatchingSourceTargetURLs";              //$NON-NLS-1$
	private static final String INFO_WARNINGS_FOUND_IN_FILE         = "VerifyURLMappingsCommand.WarningsFoundInFile";                   //$NON-NLS-1$
	private static final String INFO_NO_WARNINGS_FOUND              = "VerifyURLMappingsCommand.NoWarningsFoundInFile";                 //$NON-NLS-1$
	
	// Error messages with arguments
	private static final String ERROR_MAPPING_FILE_SYNTAX           = "VerifyURLMappingsCommand.ErrorMappingFileSyntax";                //$NON-NLS-1$
	private static final String ERROR_READING_FILE                  = "VerifyURLMappingsCommand.ErrorReadingFile";                      //$NON-NLS-1$
	private static final String ERROR_MAPPING_FILE_DNE              = "VerifyURLMappingsCommand.ErrorMappingFileDNE";                   //$NON-NLS-1$
	
	/**
	 * Selects which side of each pair searchURIPairsForURI compares; BOTHURI and the default
	 * branch compare both sides.
	 */
	public enum CheckURI { SOURCEURI, TARGETURI, BOTHURI };

	@Override
	protected int execute() throws Exception {

        String fromFile = getRawInputFile();
		InputStream urlInformationStream;
		try {
			// An HTTP transport failure and a server-side error map to separate return codes; any
			// other exception propagates out of execute.
			urlInformationStream = getUrlMappingInformationInputStream(fromFile);
		} catch (HttpException e) {
			return RC_ERROR_CONTACTING_SERVER;
		} catch (HttpInternalServerErrorException e) {
			return RC_ERROR_FROM_INFORMATION_SERVICE;
		}

        Document responseDocument;
        try {
        	// The finally block closes the stream even when parsing throws, so a malformed
        	// response does not leave it open.
        	responseDocument = constructDocument(urlInformationStream);
        } finally {
            urlInformationStream.close();
        }
        
        List<ApplicationURLInformation> appInfo = extractApplicationInformationFromXMLDocument(responseDocument);

        // Codes 1, 4 and 5 from loading the mapping file pass through unchanged; only 6 and 0 get
        // a summary message.
        int rc = verifyMappingFileAgainstServer(appInfo);
        if (rc == RC_ERRORS_FOUND_IN_MAPPING_FILE) {
        	logWarningsFoundInMappingFile();
        	rc = 0;
        } else if (rc == 0) {
        	logNoWarningsFound();
        }
		return rc;
	}
	
	private int verifyMappingFileAgainstServer(List<ApplicationURLInformation> appInfo) throws URISyntaxException {
		int rc = 0;

		List<URIPair> urlMappings = new ArrayList<>();
		rc = loadURLMappingsFromFile(urlMappings);
		if (rc != 0) {
			return rc;
		}
		
    	// Each check is stored in its own variable before the results are combined, so all five
    	// always run and log their warnings; chaining the calls with && would stop at the first
    	// failure and hide the rest.
    	boolean passedCheckForMissedMappings      = checkForMissedMappings(urlMappings, appInfo);
		boolean passedCheckForMixedCases          = checkForMixedCases(urlMappings);
		boolean passedCheckForAlternateURLs       = checkForAlternateURLs(urlMappings);
		boolean passedCheckForDuplicateMappings   = checkForDuplicateMappings(urlMappings);
		boolean passedCheckForSourceTargetMatching = checkForSourceTargetMatching(urlMappings);
		
		if (  passedCheckForMissedMappings && passedCheckForMixedCases 
				&& passedCheckForAlternateURLs && passedCheckForDuplicateMappings 
				&& passedCheckForSourceTargetMatching ) {
			return 0;
		}
		else {
			return RC_ERRORS_FOUND_IN_MAPPING_FILE;
		}
	}

	/**
	 * Sources and targets are tracked in separate sets, so a URL used as the source of one pair
	 * and the target of another is not flagged. A value is recorded once for each repeat: sources
	 * a, a, a add "a" twice.
	 */
	private boolean checkForDuplicateMappings(List<URIPair> urlMappings) {
		Set<String> sourceSet = new HashSet<String>(urlMappings.size());
		Set<String> targetSet = new HashSet<String>(urlMappings.size());
		List<String> duplicateMappings = new ArrayList<String>(0);
		for (URIPair pair : urlMappings) {
			if (!sourceSet.add(pair.sourceUri)) {
				duplicateMappings.add(pair.sourceUri);
			}
			if (!targetSet.add(pair.targetUri)) {
				duplicateMappings.add(pair.targetUri);
			}
		}
		if (duplicateMappings.size() > 0) {
			logDuplicateMappings(duplicateMappings);
			return false;
		}
		return true;
	}

	/**
	 * Each application URL, and each of its additional URLs, must be matched by
	 * arePrefixMatchedURLs against the source of some pair. Misses go into a set, so a URL shared
	 * by several applications is reported once; an empty appInfo passes.
	 */
	private boolean checkForMissedMappings(List<URIPair> urlMappings, List<ApplicationURLInformation> appInfo) throws URISyntaxException {
		Set<String> missedMappings = new HashSet<String>(0);
		for (ApplicationURLInformation singleApp : appInfo) {
			if (!searchURIPairsForURI(urlMappings, singleApp.applicationUrl, CheckURI.SOURCEURI)) {
				missedMappings.add(singleApp.applicationUrl);
			}
			
		    for (URLInfo additionalUrl : singleApp.additionalUrls) {
		    	if (!searchURIPairsForURI(urlMappings, additionalUrl.getUrl(), CheckURI.SOURCEURI)) {
			    	missedMappings.add(additionalUrl.getUrl());
		    	}
		    }
		}
		if (missedMappings.size() > 0) {
			logMissingMappings(missedMappings);
			return false;
		}
		return true;
	}

	private boolean checkForMixedCases(List<URIPair> urlMappings) {
		List<String> mixedMappings = new ArrayList<String>(0);
		for (URIPair pair : urlMappings) {
			if (!isUrlLowerCase(pair.targetUri)) {
				mixedMappings.add(pair.targetUri);
			}
		}
		if (mixedMappings.size() > 0) {
			logMixedCaseTargets(mixedMappings);
			return false;
		}
		return true;
	}

	private boolean isUrlLowerCase(String url) {
		// Locale.ROOT keeps the comparison independent of the default locale, whose case rules
		// (for example the Turkish dotted i) could lowercase differently.
		String lowercase = url.toLowerCase(Locale.ROOT);
		return url.equals(lowercase);
	}

	/**
	 * When generateAlternatePortURL returns a different string, that alternate form must also be
	 * matched by some pair's source, and the original source is what gets reported. A result equal
	 * to the source means there is no alternate, and the pair is skipped.
	 */
	private boolean checkForAlternateURLs(List<URIPair> urlMappings) throws URISyntaxException {
		List<String> missingAlternateURLs = new ArrayList<String>(0);
		for (URIPair pair : urlMappings) {
			String altUrl = URLPrefixProviderUtil.generateAlternatePortURL(pair.sourceUri);
			if (!altUrl.equals(pair.sourceUri)) {
				if (!searchURIPairsForURI(urlMappings, altUrl, CheckURI.SOURCEURI)) {
					missingAlternateURLs.add(pair.sourceUri);
				}
			}
		}
		if (missingAlternateURLs.size() > 0) {
			logMissingAlternateURLs(missingAlternateURLs);
			return false;
		}
		return true;
	}
	
	/**
	 * Flags any pair whose own source and target satisfy arePrefixMatchedURLs; the source is what
	 * gets reported.
	 */
	private boolean checkForSourceTargetMatching(List<URIPair> urlMappings) throws URISyntaxException {
		List<String> matchingMappings = new ArrayList<String>(0);
		for (URIPair pair : urlMappings) {
			if (arePrefixMatchedURLs(pair.sourceUri, pair.targetUri)) {
				matchingMappings.add(pair.sourceUri);
			}
		}
		if (matchingMappings.size() > 0) {
			logMatchingSourceTarget(matchingMappings);
			return false;
		}
		return true;
	}

	/**
	 * Scans the pairs in order and returns true at the first pair whose selected side matches URI,
	 * passing the pair's URI first to arePrefixMatchedURLs. An empty list returns false, and a
	 * URISyntaxException from the comparison propagates.
	 */
	private boolean searchURIPairsForURI(List<URIPair> pairs, String URI, CheckURI check) throws URISyntaxException {
		Iterator<URIPair> iterator = pairs.iterator();
		while (iterator.hasNext()) {
			URIPair pair = iterator.next();
			switch (check) {
			case SOURCEURI:
				if (arePrefixMatchedURLs(pair.sourceUri, URI)) {
					return true;
				}
	    		break;
	    	case TARGETURI:
				if (arePrefixMatchedURLs(pair.targetUri, URI)) {
					return true;
				}
	    		break;
	    	case BOTHURI:
	    	default:
				if (arePrefixMatchedURLs(pair.sourceUri, URI) || arePrefixMatchedURLs(pair.targetUri, URI)) {
					return true;
				}
	    		break;
	    	}
		}
		return false;
	}

	/**
	 * Appends the parsed pairs only after the whole file parses, so on failure the caller's list
	 * is left as passed and the returned code says which error occurred.
	 */
	private int loadURLMappingsFromFile(List<URIPair> uriPairs) {
		String filename = getMappingFile();
		try {
			List<URIPair> mappings = URIPairFileParser.getInstance().getURIPairs(filename);
			uriPairs.addAll(mappings);
		}
		catch (java.io.FileNotFoundException e) {
			logErrorFileDoesNotExist(filename, e);
			return RC_ERROR_MAPPING_FILE_NOT_FOUND;
		}
		catch (java.io.IOException e) {
			logErrorReadingFile(filename, e);
			return RC_ERROR_MAPPING_FILE_CANNOT_BE_READ;
		}
		catch (java.lang.IllegalArgumentException e) {
			logErrorMappingFileSyntax(filename, e);
			return RC_ERROR_MAPPING_FILE_SYNTAX_ERROR;
		}
		return 0;
	}

	private void logMissingAlternateURLs(Collection<String> urlsMissingAlternates) {
		logMappingFileWarning(Messages.getString(INFO_MISSING_ALTERNATE_URLS), urlsMissingAlternates);
	}

	private void logMixedCaseTargets(Collection<String> mixedCaseTargets) {
		logMappingFileWarning(Messages.getString(INFO_MIXED_CASE_TARGETS), mixedCaseTargets);
	}
	
	private void logMissingMappings(Collection<String> missingMappings) {
		logMappingFileWarning(Messages.getString(INFO_MISSING_MAPPINGS), missingMappings);
	}
	
	private void logDuplicateMappings(Collection<String> duplicateMappings) {
		logMappingFileWarning(Messages.getString(INFO_DUPLICATE_URLS), duplicateMappings);
	}
	
	private void logMatchingSourceTarget(Collection<String> matchingMappings) {
		logMappingFileWarning(Messages.getString(INFO_MATCHING_SOURCE_TARGET_URLS), matchingMappings);
	}

	/**
	 * Logs the message, then one line per URL, then an empty line that separates this warning
	 * block from the next.
	 */
	private void logMappingFileWarning(String warning, Collection<String> urls) {
		logInfo(warning);
		for (String url : urls) {
			logInfo(url);
		}
		logInfo("");
	}
	
	private void logErrorMappingFileSyntax(String filename, IllegalArgumentException e) {
		logError(NLS.bind(Messages.getString(ERROR_MAPPING_FILE_SYNTAX), filename), e);
	}

	private void logErrorReadingFile(String filename, IOException e) {
		logError(NLS.bind(Messages.getString(ERROR_READING_FILE), filename), e);
	}

	private void logErrorFileDoesNotExist(String filename, FileNotFoundException e) {
		logError(NLS.bind(Messages.getString(ERROR_MAPPING_FILE_DNE), filename), e);
	}
	
	private void logWarningsFoundInMappingFile() {
		logInfoWithNewLine(Messages.getString(INFO_WARNINGS_FOUND_IN_FILE));
	}
    
	private void logNoWarningsFound() {
		logInfoWithNewLine(Messages.getString(INFO_NO_WARNINGS_FOUND));
	}
	
    // Command parameters accessor methods
    protected final String getMappingFile() {
        // Reads the mappingFile command parameter, which names the file that URIPairFileParser
        // loads.
        String value = getParameter(MAPPING_FILE_ARGUMENT);
        return value;
    }
}
