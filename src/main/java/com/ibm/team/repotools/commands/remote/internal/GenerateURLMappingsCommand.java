/*
 * Builds the files used to plan a server URL rename. It reads URL information as an XML document
 * through inherited helpers, turns it into per-application records, and removes additional URLs
 * that duplicate an application URL or another application's additional URL. It then merges
 * affected URLs that prefix-match one another and ranks potential URLs by count. The results go to
 * three UTF-8 files that each start with a byte order mark: the mapping stub, the additional-URL
 * report and the unrenameable-URL report. Every filter step changes the shared
 * ApplicationURLInformation records and URLInfo objects in place, so the order of calls in execute
 * decides what each later step sees.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repotools.commands.remote.AbstractRenameMappingsCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.HttpException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

/**
 * Command run through execute, which returns 0 on success, 1 to 3 when an output file already
 * exists, or an inherited code when fetching the input fails over HTTP.
 */
public class GenerateURLMappingsCommand extends AbstractRenameMappingsCommand {

	/**
	 * The NLS_, ERROR_, INFO_, WARN_ and *_DESCRIPTION constants are message keys, looked up with
	 * Messages.getString and filled in with NLS.bind.
	 */
	static private final String ERROR_TO_FILE_EXISTS = "GenerateURLMappingFileCommand.ErrorToFileExists"; //$NON-NLS-1$

	static private final String ERROR_ADDITIONAL_URL_FILE_EXISTS = "GenerateURLMappingFileCommand.ErrorAdditionalUrlFileExists"; //$NON-NLS-1$

	static private final String ERROR_UNRENAMEABLE_URL_FILE_EXISTS = "GenerateURLMappingFileCommand.ErrorUnrenameableUrlFileExists"; //$NON-NLS-1$

	static private final String INFO_WRITE_SUCCESSFUL = "GenerateURLMappingFileCommand.InfoMappingFileWritten"; //$NON-NLS-1$

	static private final String WARN_UNRENAMEABLE_URLS_FOUND = "GenerateURLMappingFileCommand.WarnUnrenameableUrlFileWritten"; //$NON-NLS-1$

	static private final String ADDITIONAL_URLS_DESCRIPTION = "GenerateURLMappingFileCommand.AdditionalUrlsDescription"; //$NON-NLS-1$

	static private final String AFFECTED_URLS_DESCRIPTION_LINE1 = "GenerateURLMappingFileCommand.AffectedUrlsDescriptionLine1"; //$NON-NLS-1$

	static private final String AFFECTED_URLS_DESCRIPTION_LINE2 = "GenerateURLMappingFileCommand.AffectedUrlsDescriptionLine2"; //$NON-NLS-1$

	static private final String AFFECTED_URLS_DESCRIPTION_LINE3 = "GenerateURLMappingFileCommand.AffectedUrlsDescriptionLine3"; //$NON-NLS-1$

	static private final String AFFECTED_URLS_DESCRIPTION_LINE4 = "GenerateURLMappingFileCommand.AffectedUrlsDescriptionLine4"; //$NON-NLS-1$

	static private final String DUPLICATE_URL_DESCRIPTION = "GenerateURLMappingFileCommand.DuplicateURLDescription"; //$NON-NLS-1$

	static private final String INSTRUCTION_VERIFY_MAPPING = "GenerateURLMappingFileCommand.InstructionVerifyMapping"; //$NON-NLS-1$

	static private final String NLS_NoAdditionalUrlsFound = "GenerateURLMappingFileCommand.NoAdditionalUrlsFound"; //$NON-NLS-1$

	static private final String NLS_NoUnrenameableUrlsFound = "GenerateURLMappingFileCommand.NoUnrenameableUrlsFound"; //$NON-NLS-1$

	static private final String NLS_AdditionalUrlFileDescription = "GenerateURLMappingFileCommand.AdditionalUrlFileDescription"; //$NON-NLS-1$

	static private final String UNRENAMEABLE_URLS_DESCRIPTION = "GenerateURLMappingFileCommand.UnrenameableUrlsDescription"; //$NON-NLS-1$

	static private final String NLS_UnrenameableUrlFileDescription = "GenerateURLMappingFileCommand.UnrenameableUrlFileDescription"; //$NON-NLS-1$

	static private final String NLS_ScanResults = "GenerateURLMappingFileCommand.ScanResults"; //$NON-NLS-1$

	static private final String NLS_LongUrlDetected = "GenerateURLMappingFileCommand.LongUrlDetected"; //$NON-NLS-1$

	public static final String RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	public static final String RDF_ABOUT = RDF_URI + "/about"; //$NON-NLS-1$

	/**
	 * Each of the three existence checks in execute returns its own code, so a caller can tell
	 * which output file blocked the run.
	 */
	static private final int RC_ERROR_TO_FILE_EXISTS = 1;

	static private final int RC_ERROR_ADDITIONAL_URL_FILE_EXISTS = 2;

	static private final int RC_ERROR_INVALID_URL_FILE_EXISTS = 3;

	/**
	 * A potential URL longer than this only triggers a warning log; it is still filtered and
	 * reported like any other.
	 */
	static private final int MAX_URL_LENGTH_WARNING_THRESHOLD = 900;

	/**
	 * Boolean command parameter, false when not given; when true, existing output files are
	 * replaced without any check.
	 */
	static private final String OVERWRITE_ARGUMENT = "overwrite"; //$NON-NLS-1$

	/**
	 * Platform line separator, used for the lines of the mapping stub and for appended duplicate
	 * notes.
	 */
	static private final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Prefix that marks a line of the mapping stub as a comment rather than a source or target
	 * entry.
	 */
	static private final String COMMENT = "#"; //$NON-NLS-1$

	static private final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	/**
	 * Written directly to each FileOutputStream before the UTF-8 writer is wrapped around it, so
	 * these bytes come first in every output file.
	 */
	static private byte[] UTF8_BOM = new byte[] {
	(byte) 0xEF, (byte) 0xBB, (byte) 0xBF
	};
	
	/**
	 * Matched against the end of a two-segment URL path in checkForJazzRootservices.
	 */
	public static final String ROOTSERVICES_SEGMENT = "/rootservices"; //$NON-NLS-1$
	/**
	 * Separators used when writing affected-URL lines, for example "# description - app1,app2".
	 */
	public static final String COMMA = ","; //$NON-NLS-1$
	public static final String OPEN_PAREN = "("; //$NON-NLS-1$
	public static final String SPACE = " "; //$NON-NLS-1$
	public static final String CLOSE_PAREN = ")"; //$NON-NLS-1$
	public static final String DASH = "-"; //$NON-NLS-1$

	/**
	 * Checks the output files, loads and parses the input, filters it, writes the mapping and
	 * additional files, then writes the unrenameable file; exceptions other than the two HTTP ones
	 * caught below leave through the throws clause.
	 */
	@Override
	protected int execute() throws Exception {

		String toFile = getToFile();
		String additionalUrlFile = getAdditionalURLFile();
		String invalidUrlFile = getUnrenameableURLFile();
		boolean isOverwrite = getBooleanParameter(OVERWRITE_ARGUMENT, false);

		// The output files are checked in a fixed order, and the first one found returns at once;
		// a null file name skips its check.
		if (!isOverwrite) {
			if ((toFile != null) && toFileExists(toFile)) {
				String message = Messages.getString(ERROR_TO_FILE_EXISTS);
				logError(NLS.bind(message, toFile));
				return RC_ERROR_TO_FILE_EXISTS;
			}
			if ((additionalUrlFile != null) && toFileExists(additionalUrlFile)) {
				String message = Messages.getString(ERROR_ADDITIONAL_URL_FILE_EXISTS);
				logError(NLS.bind(message, additionalUrlFile));
				return RC_ERROR_ADDITIONAL_URL_FILE_EXISTS;
			}
			if ((invalidUrlFile != null) && toFileExists(invalidUrlFile)) {
				String message = Messages.getString(ERROR_UNRENAMEABLE_URL_FILE_EXISTS);
				logError(NLS.bind(message, invalidUrlFile));
				return RC_ERROR_INVALID_URL_FILE_EXISTS;
			}
		}

		InputStream inputStream;

		// Only the two HTTP failures become return codes; every other exception thrown while
		// opening the input leaves execute.
		try {
			String fromFile = getRawInputFile();
			inputStream = getUrlMappingInformationInputStream(fromFile);
		} catch (HttpException e) {
			return RC_ERROR_CONTACTING_SERVER;
		} catch (HttpInternalServerErrorException e) {
			return RC_ERROR_FROM_INFORMATION_SERVICE;
		}

		Document responseDocument;

		// The finally block closes the input stream even when parsing throws.
		try {
			responseDocument = constructDocument(inputStream);
		} finally {
			inputStream.close();
		}

		List<ApplicationURLInformation> appInformation = extractApplicationInformationFromXMLDocument(responseDocument);

		// Must run before the two filter calls below, because filterPotentialURLInformation builds
		// its ignore set from the additionalUrls lists that this call prunes.
		composeAndFilterApplicationInformation(appInformation);

		// Also rewrites URLInfo objects that the application records share, stripping rootservices
		// and joining contributing applications, so the next call sees the stripped affected URLs.
		List<URLInfo> affectedURLs = filterAffectedURLInformation(appInformation);

		List<URLInfo> potentialURLs = filterPotentialURLInformation(appInformation);

		writeInfoToFile(appInformation, affectedURLs, potentialURLs);

		logInfo(NLS.bind(Messages.getString(INFO_WRITE_SUCCESSFUL), getToFile()));
		logInfo(Messages.getString(INSTRUCTION_VERIFY_MAPPING));

		// The unrenameable file is always written, with a note when it has nothing to list; the
		// warning is logged only when some URLs were found.
		Map<ApplicationURLInformation, Collection<String>> invalidUrls = getUnrenameableUrls(appInformation);

		writeUnrenameableUrlFile(invalidUrls);
		if (!invalidUrls.isEmpty()) {
			logWarning(NLS.bind(Messages.getString(WARN_UNRENAMEABLE_URLS_FOUND), getUnrenameableURLFile()));
		}

		return 0; // success exit code if we get here

	}

	/**
	 * Keeps only applications that have unrenameable URLs; copying into a HashSet drops repeated
	 * URLs and gives up their order.
	 */
	private Map<ApplicationURLInformation, Collection<String>> getUnrenameableUrls(List<ApplicationURLInformation> appInformation) {
		Map<ApplicationURLInformation, Collection<String>> invalidUrls = new HashMap<ApplicationURLInformation, Collection<String>>();
		for (ApplicationURLInformation appInfo : appInformation) {
			if (!appInfo.unrenameableUrls.isEmpty()) {
				// Put a copy of the list rather than the application's own list.
				invalidUrls.put(appInfo, new HashSet<String>(appInfo.unrenameableUrls));
			}
		}
		return invalidUrls;
	}

	/**
	 * Gathers every application's affected URLs into one list and drops those that validURLFilter
	 * rejects against the application URLs. Each URL that prefix-matches one already kept is
	 * merged into that entry instead of being added. For example, if "app1" kept a URL and "app2"
	 * contributes a prefix match of it, the kept entry's contributing application becomes
	 * "app1,app2".
	 */
	private List<URLInfo> filterAffectedURLInformation(List<ApplicationURLInformation> appInformation) throws URISyntaxException {

		List<URLInfo> affectedUrls = new ArrayList<URLInfo>();
		List<String> appUrlFilterList = new ArrayList<String>(appInformation.size());

		for (ApplicationURLInformation appInfo : appInformation) {
			affectedUrls.addAll(appInfo.affectedUrls);
			appUrlFilterList.add(appInfo.applicationUrl);
		}

		List<URLInfo> filteredAffectedURLs = new ArrayList<URLInfo>();

		Iterator<URLInfo> iterator = affectedUrls.iterator();
		while (iterator.hasNext()) {
			URLInfo affUrlInfo = iterator.next();
			// Runs before validURLFilter, so the filter sees the URL with its rootservices segment
			// removed; setUrl changes the shared URLInfo object too.
			checkForJazzRootservices(affUrlInfo);
			if (!validURLFilter(affUrlInfo.getUrl(), appUrlFilterList)) {
				// Removes the URL only from the local flattened list; the application's own
				// affectedUrls list still contains it.
				iterator.remove();
			} else {
				boolean addAffectedUrl = true;
				// No break here, so a URL that prefix-matches several kept entries adds its
				// application to each of them.
				for (URLInfo filteredURLInfo : filteredAffectedURLs) {
					if (arePrefixMatchedURLs(affUrlInfo.getUrl(), filteredURLInfo.getUrl())) {
						String duplicatedURLApplication = filteredURLInfo.getContributingApplication();
						String URLApplicationToAdd = affUrlInfo.getContributingApplication();
						filteredURLInfo.setContributingApplication(duplicatedURLApplication + COMMA + URLApplicationToAdd);
						addAffectedUrl = false;
					}
				}
				if (addAffectedUrl) {
					filteredAffectedURLs.add(affUrlInfo);
				}
			}
		}

		return filteredAffectedURLs;
	}

	/**
	 * Strips the rootservices segment from a URL whose path is a single
	 * segment followed by /rootservices.
	 */
	private void checkForJazzRootservices(URLInfo urlInfo) throws URISyntaxException {
		// A malformed URL throws URISyntaxException, which is not caught and propagates up through
		// execute.
		URI theUrl = new URI(urlInfo.getUrl());
		String urlPath = theUrl.getPath();
		// Dropping the leading slash keeps split from making an empty first segment:
		// "/jts/rootservices" would otherwise give three segments, not two.
		if (urlPath.startsWith("/"))
			urlPath = urlPath.substring(1);

		String[] segments = urlPath.split("/"); //$NON-NLS-1$
		if (segments.length == 2 && urlPath.endsWith(ROOTSERVICES_SEGMENT)) {
			// We are at /jts/rootservices
			urlInfo.setUrl(theUrl.toString().replace(ROOTSERVICES_SEGMENT, ""));
		}

	}

	/**
	 * Returns potential URLs that are not application, additional or affected URLs, merged by URL
	 * and ordered by the descending-count comparator.
	 */
	private List<URLInfo> filterPotentialURLInformation(List<ApplicationURLInformation> appInformation) {

		Set<String> ignoreUrls = new HashSet<String>();

		for (ApplicationURLInformation appInfo : appInformation) {
			ignoreUrls.add(appInfo.applicationUrl);
			for (URLInfo urlInfo : appInfo.additionalUrls) {
				String url = urlInfo.getUrl().replaceAll("\\/$", ""); // strip off trailing slashes //$NON-NLS-1$ //$NON-NLS-2$
				ignoreUrls.add(url);
			}

			for (URLInfo urlInfo : appInfo.affectedUrls) {
				String url = urlInfo.getUrl().replaceAll("\\/$", ""); // strip off trailing slashes //$NON-NLS-1$ //$NON-NLS-2$
				ignoreUrls.add(url);
			}

		}

		Map<String, URLInfo> sortedByUrlMap = new TreeMap<String, URLInfo>();

		for (ApplicationURLInformation appInfo : appInformation) {
			for (URLInfo urlInfo : appInfo.potentialUrls) {
				String url = urlInfo.getUrl();
				// The length warning comes before the ignore check, so ignored URLs are warned
				// about as well, once per application that reports them.
				if (urlInfo.getMaxLength() > MAX_URL_LENGTH_WARNING_THRESHOLD) {
					String pattern = Messages.getString(NLS_LongUrlDetected);
					String message = NLS.bind(pattern, urlInfo.getMaxLength(), url);
					logWarning(message);
				}
				if (ignoreUrls.contains(url)) {
					continue;
				}
				// When two applications report the same URL, the earlier entry's count is passed
				// to addCount on the newer entry, and the newer entry then replaces the earlier
				// one in the map.
				if (sortedByUrlMap.containsKey(url)) {
					urlInfo.addCount(sortedByUrlMap.get(url).getCount());
				}
				sortedByUrlMap.put(url, urlInfo);
			}
		}

		// The TreeMap hands the values over in URL order; a TreeSet keeps only one of any entries
		// for which its comparator returns zero.
		Set<URLInfo> sortedByCountSet = new TreeSet<URLInfo>(URLInfo.getDescByCountComparator());
		sortedByCountSet.addAll(sortedByUrlMap.values());

		return new ArrayList<URLInfo>(sortedByCountSet);

	}

	/**
	 * Collects the application URLs as the filter list; the real work, which changes each
	 * application's additionalUrls in place, is done in the method below.
	 */
	private void composeAndFilterApplicationInformation(List<ApplicationURLInformation> appInformation) throws URISyntaxException {
		List<String> appUrlFilterList = new ArrayList<String>(appInformation.size());
		for (ApplicationURLInformation appInfo : appInformation) {
			appUrlFilterList.add(appInfo.applicationUrl);
		}

		filterAndRemoveDuplicatesFromApplicationInfo(appInformation, appUrlFilterList);
	}

	/**
	 * Removes each additional URL that prefix-matches an application URL. Where additional URLs of
	 * two different applications prefix-match each other, it keeps one and appends a duplicate
	 * note naming the other application to the kept URL's description. Applications that share the
	 * same applicationUrl are never compared with each other.
	 */
	private void filterAndRemoveDuplicatesFromApplicationInfo(List<ApplicationURLInformation> appInformation, List<String>
			urlsToFilter) throws URISyntaxException {

		for (ApplicationURLInformation appInfo : appInformation) {
			Iterator<URLInfo> addUrlIterator = appInfo.additionalUrls.iterator();
			while (addUrlIterator.hasNext()) {
				boolean removeThisUrl = false;
				URLInfo thisUrlInfo = addUrlIterator.next();

				// check for prefix matching to application URLs
				for (String filterUrl : urlsToFilter) {
					// Matching an application URL only sets the flag; the cross-application check
					// below still runs and can still remove longer URLs from other applications.
					if (arePrefixMatchedURLs(filterUrl, thisUrlInfo.getUrl())) {
						removeThisUrl = true;
					}
				}

				// check for prefix matching to other application additional URLs
				Iterator<ApplicationURLInformation> iterator = appInformation.iterator();
				while (iterator.hasNext()) {
					ApplicationURLInformation checkApp = iterator.next();
					if (checkApp.applicationUrl.equals(appInfo.applicationUrl)) {
						continue;
					}
					List<URLInfo> checkAppUrls = checkApp.additionalUrls;
					// Removing through the other list's own iterator is allowed here; the current
					// list is changed only through addUrlIterator after the loops finish.
					Iterator<URLInfo> otherAppUrlIterator = checkAppUrls.iterator();
					while (otherAppUrlIterator.hasNext()) {
						URLInfo checkOtherUrlInfo = otherAppUrlIterator.next();
						String otherURL = checkOtherUrlInfo.getUrl();
						String thisURL = thisUrlInfo.getUrl();
						if (arePrefixMatchedURLs(otherURL, thisURL)) {
							if (otherURL.length() > thisURL.length()) {
								// drop the longer of two URLs that are prefix matches of one another
								// and if identical, then drop this one and keep the other.
								otherAppUrlIterator.remove();
								String addAppInfo = thisUrlInfo.getDescription()
										+ NEWLINE
										+ COMMENT + NLS.bind(Messages.getString(DUPLICATE_URL_DESCRIPTION), checkApp.title);

								thisUrlInfo.setDescription(addAppInfo);
							} else {
								// Equal lengths land here, so this URL is dropped, but it is still
								// compared against the remaining URLs of other applications.
								removeThisUrl = true;
								String addAppInfo = checkOtherUrlInfo.getDescription()
										+ NEWLINE
										+ COMMENT + NLS.bind(Messages.getString(DUPLICATE_URL_DESCRIPTION), appInfo.title);

								checkOtherUrlInfo.setDescription(addAppInfo);
							}
						}
					}

				}

				// Removal waits until after the loops because addUrlIterator is the only iterator
				// allowed to change this list while it is being walked.
				if (removeThisUrl) {
					addUrlIterator.remove();
				}
			}
		}

	}

	/**
	 * For each application, writes a "#title" line, then a source and target pair for the
	 * application URL, then its additional URLs as live pairs that map a URL to itself, then a
	 * blank line. The affected URLs follow, each behind a four-line header and written with the
	 * comment prefix.
	 */
	private void writeMappingStub(Writer writer, List<ApplicationURLInformation> appInformation, List<URLInfo> affectedUrls) throws URISyntaxException,
			IOException {

		// append application mapping stubs

		for (ApplicationURLInformation appInfo : appInformation) {
			writer.append(COMMENT);
			writer.append(appInfo.title);
			writer.append(new StringBuilder(NEWLINE).append("source=").toString());	 //$NON-NLS-1$
			writer.append(appInfo.applicationUrl);
			writer.append(new StringBuilder(NEWLINE).append("target=").toString()); //$NON-NLS-1$
			String target = appInfo.applicationUrl;
			if (getAddAuthorityStubs()) {
				target = target.replaceFirst("(.*//)[^/]+(/.*)", "$1NEW_HOST$2"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.append(target);
			List<URLInfo> appAdditionalUrls = appInfo.additionalUrls;
			if (appAdditionalUrls.size() > 0) {
				writer.append(NEWLINE)
						.append(COMMENT)
						.append(NLS.bind(Messages.getString(ADDITIONAL_URLS_DESCRIPTION), appInfo.title));
			}
			for (URLInfo addUrlInfo : appAdditionalUrls) {
				// Empty or null descriptions are skipped, so no empty "#()" line is written.
				if ((addUrlInfo.getDescription() != null) && !addUrlInfo.getDescription().equals("")) { //$NON-NLS-1$
					writer.append(NEWLINE)
							.append(COMMENT)
							.append(OPEN_PAREN)
							.append(addUrlInfo.getDescription())
							.append(CLOSE_PAREN);
				}
				writeSourceTargetPair(writer, addUrlInfo.getUrl(), addUrlInfo.getUrl(), false);
			}

			writer.append(NEWLINE).append(NEWLINE);
		}

		// The header is written only when there is at least one affected URL to follow it.
		if (affectedUrls.size() > 0) {

			String line1 = Messages.getString(AFFECTED_URLS_DESCRIPTION_LINE1);
			String line2 = Messages.getString(AFFECTED_URLS_DESCRIPTION_LINE2);
			String line3 = Messages.getString(AFFECTED_URLS_DESCRIPTION_LINE3);
			String line4 = Messages.getString(AFFECTED_URLS_DESCRIPTION_LINE4);

			writer.append(NEWLINE)
					.append(COMMENT)
					.append(line1);
			writer.append(NEWLINE)
					.append(COMMENT)
					.append(line2);
			writer.append(NEWLINE)
					.append(COMMENT)
					.append(line3);
			writer.append(NEWLINE)
					.append(COMMENT)
					.append(line4);

		}

		// Each entry becomes "# description - apps", followed by a source and target pair that
		// carries the comment prefix.
		for (URLInfo affUrl : affectedUrls) {
			writer.append(NEWLINE)
					.append(COMMENT)
					.append(SPACE);
			writer.append(affUrl.getDescription());
			writer.append(SPACE)
					.append(DASH)
					.append(SPACE);
			writer.append(affUrl.getContributingApplication());
			writeSourceTargetPair(writer, affUrl.getUrl(), affUrl.getUrl(), true);
		}

	}

	/**
	 * Each line starts with NEWLINE instead of ending with one, so the stub does not end with a
	 * line separator. The host rewrite applies to the target only, leaving source as given.
	 */
	private void writeSourceTargetPair(Writer writer, String source, String target, boolean asComment) throws IOException {

		writer.append(NEWLINE);
		if (asComment) {
			writer.append(COMMENT);
		}
		writer.append("source="); //$NON-NLS-1$
		writer.append(source);
		writer.append(NEWLINE);
		if (asComment) {
			writer.append(COMMENT);
		}
		writer.append("target="); //$NON-NLS-1$
		if (getAddAuthorityStubs()) {
			target = target.replaceFirst("(.*//)[^/]+(/.*)", "$1NEW_HOST$2"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writer.append(target);
	}

	private void writeFileDescription(BufferedWriter w, String description) throws IOException {
		// Message texts are split on "\n", and each piece is written after a platform newline, so
		// the description starts with a blank line and ends with a line break.
		String[] lines = description.split("\n"); //$NON-NLS-1$
		for (String d : lines) {
			w.newLine();
			w.append(d);
		}
		w.newLine();
	}

	private void writeAdditionalUrlFile(BufferedWriter bw, List<URLInfo> potentialUrls) throws IOException {
		writeFileDescription(bw, Messages.getString(NLS_AdditionalUrlFileDescription));
		bw.newLine();
		bw.append(Messages.getString(NLS_ScanResults)).append(':');
		bw.newLine();
		if (!potentialUrls.isEmpty()) {
			for (URLInfo potentialUrl : potentialUrls) {
				bw.append(potentialUrl.getUrl())
						.append(',')
						.append(String.valueOf(potentialUrl.getCount()))
						.append(',')
						.append(String.valueOf(potentialUrl.getMaxLength()))
						.append('\n');
			}
		} else {
			// if no additional URLs were found then write a note saying so
			bw.append(Messages.getString(NLS_NoAdditionalUrlsFound)).append('\n');
		}
	}

	private void writeUnrenameableUrlFile(Map<ApplicationURLInformation, Collection<String>> invalidUrls) throws IOException {
		// FileOutputStream creates the file or truncates an existing one; the BOM is flushed
		// before the UTF-8 writer wraps the stream.
		OutputStream fileOutputStream = new FileOutputStream(getUnrenameableURLFile());
		fileOutputStream.write(UTF8_BOM);
		fileOutputStream.flush();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, UTF_8));

		try {
			writeFileDescription(writer, Messages.getString(NLS_UnrenameableUrlFileDescription));
			if (!invalidUrls.isEmpty()) {
				for (Map.Entry<ApplicationURLInformation, Collection<String>> entry : invalidUrls.entrySet()) {
					writer.newLine();
					String msg = Messages.getString(UNRENAMEABLE_URLS_DESCRIPTION);
					writer.append(NLS.bind(msg, entry.getKey().title)).append('\n');
					// Looks up the same collection that entry.getValue() holds; applications
					// appear in HashMap order, which is not fixed.
					for (String url : invalidUrls.get(entry.getKey())) {
						writer.append(url);
						writer.newLine();
					}
				}
			} else {
				// if no unrenameable URLs were found then write a note saying so
				writer.newLine();
				writer.append(Messages.getString(NLS_NoUnrenameableUrlsFound)).append('\n');
			}
		} finally {
			// Closing the BufferedWriter already closes the file stream beneath it, so the second
			// close only repeats that.
			writer.close();
			fileOutputStream.close();
		}
	}

	/**
	 * Writes the mapping stub to the "to" file and closes it before creating the additional-URL
	 * file; if the first write throws, the second file is not written.
	 */
	private void writeInfoToFile(List<ApplicationURLInformation> appInformation, List<URLInfo> affectedUrls,
			List<URLInfo> potentialUrls) throws IOException, URISyntaxException {

		OutputStream fileOutputStream = new FileOutputStream(getToFile());
		// FileOutputStream does not buffer, so the BOM reaches the file before any bytes from the
		// writer built on top of it.
		fileOutputStream.write(UTF8_BOM);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, UTF_8));

		try {
			writeMappingStub(writer, appInformation, affectedUrls);
		} finally {
			writer.close();
		}

		// write additional URLs to a separate file for the user's benefit
		fileOutputStream = new FileOutputStream(getAdditionalURLFile());
		fileOutputStream.write(UTF8_BOM);
		writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, UTF_8));
		try {
			writeAdditionalUrlFile(writer, potentialUrls);
		} finally {
			writer.close();
		}
	}

}
