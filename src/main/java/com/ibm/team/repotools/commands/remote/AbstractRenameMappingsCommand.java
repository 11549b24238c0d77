package com.ibm.team.repotools.commands.remote;

import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractRenameMappingsCommand extends RemoteRepositoryCommand {
	
	/* Constants */
	public static final String ENCODING_UTF8 = "UTF-8"; //$NON-NLS-1$	
	public static final String CONTENT_TYPE_APPLICATION_XML = "application/xml"; //$NON-NLS-1$
	public static final String INFORMATION_SERVICE_URL = "/urlMappingInformation"; //$NON-NLS-1$
	public static final String SOURCE = "source="; //$NON-NLS-1$
	public static final String TARGET = "target="; //$NON-NLS-1$
	
	public static final String SERVER_RENAME_INFORMATION_ROOT_ELEMENT = "serverRenameInformation"; //$NON-NLS-1$
	public static final String APPLICATION_URL_ELEMENT = "applicationInformation"; //$NON-NLS-1$
	public static final String AFFECTED_URL_ELEMENT = "affectedURL"; //$NON-NLS-1$
	public static final String ADDITIONAL_URL_ELEMENT = "additionalURL"; //$NON-NLS-1$
	public static final String POTENTIAL_URL_ELEMENT = "potentialURL"; //$NON-NLS-1$
	public static final String UNRENAMEABLE_URL_ELEMENT = "unrenameableURL"; //$NON-NLS-1$

	public static final String TITLE_ATTRIBUTE = "title"; //$NON-NLS-1$
	public static final String PUBLIC_URL_ATTRIBUTE = "publicUrl"; //$NON-NLS-1$
	public static final String DESCRIPTION_ATTRIBUTE = "description"; //$NON-NLS-1$
	public static final String COUNT_ATTRIBUTE = "count"; //$NON-NLS-1$
	public static final String MAX_LENGTH_ATTRIBUTE = "maxLength"; //$NON-NLS-1$
	
	protected final static String TO_FILE_ARGUMENT = "toFile"; //$NON-NLS-1$
	protected final static String ADD_AUTHORITY_STUBS = "addAuthorityStubs"; //$NON-NLS-1$
	protected final static String ADDITIONAL_URL_FILE_ARGUMENT = "additionalURLFile"; //$NON-NLS-1$
	protected final static String UNRENAMEABLE_URL_FILE_ARGUMENT = "unrenameableURLFile"; //$NON-NLS-1$
	protected final static String RAW_INPUT_FILE_ARGUMENT = "rawInputFile"; //$NON-NLS-1$

	/**
	 * Return codes kept distinct so a failing service response can be told apart from failing to
	 * reach the server.
	 */
	protected static final int RC_ERROR_FROM_INFORMATION_SERVICE = 2;
	protected static final int RC_ERROR_CONTACTING_SERVER = 3;
	
	/**
	 * These are keys into the Messages bundle, not the displayed text.
	 */
	protected final static String ERROR_RECIEVED_FROM_SERVER = "AbstractRenameMappingsCommand.ErrorRecievedFromServer";
	protected final static String INFO_ATTEMPTING_TO_REACH_SERVER = "AbstractRenameMappingsCommand.InfoAttemptingToReachServer";
	protected final static String INFO_REQUEST_SUCCESS = "AbstractRenameMappingsCommand.InfoRequestSuccessful";

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId,
			String repositoryURL) {
		return null;
	}
	
	protected final String getToFile() {
		final String value = getParameter(TO_FILE_ARGUMENT);
		return value;
	}
	
	protected final boolean getAddAuthorityStubs() {
		return getBooleanParameter(ADD_AUTHORITY_STUBS);
	}

	protected final String getAdditionalURLFile() {
		final String value = getParameter(ADDITIONAL_URL_FILE_ARGUMENT);
		return value;
	}
	
	protected final String getUnrenameableURLFile() {
		final String value = getParameter(UNRENAMEABLE_URL_FILE_ARGUMENT);
		return value;		
	}
	
	protected final String getRawInputFile() {
		final String value = getParameter(RAW_INPUT_FILE_ARGUMENT);
		return value;		
	}

	
	protected boolean toFileExists(final String filename) {
		//Does specified file exist?
		File file = new File(filename);
		// Also true when the name denotes a directory.
		return file.exists();
	}
	

	/**
	 * Fetches data from the repository server at the given url.  
	 * @param url
	 * @return the response, or null if there is no repository
	 * @throws TeamRepositoryException
	 * @throws URISyntaxException 
	 */
	protected final ITeamRawRestServiceClient.IRawRestClientConnection.Response doGetOnURL(final String url) throws TeamRepositoryException , URISyntaxException {
		final ITeamRepository repository = teamRepository();
		if (repository == null) {
			// The caller turns this null into an HttpException.
			return null;
		}		
		final ITeamRawRestServiceClient rawRestServiceClient = repository.getRawRestServiceClient();
		final ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(new URI(url));
		
		connection.addRequestHeader("Accept-Charset", ENCODING_UTF8); //$NON-NLS-1$
		connection.addRequestHeader("Content-Type", HttpUtil.contentTypeHeader(CONTENT_TYPE_APPLICATION_XML, ENCODING_UTF8)); //$NON-NLS-1$
		
		final String message = Messages.getString(INFO_ATTEMPTING_TO_REACH_SERVER);
		// The relative service path is appended to the repository URI only for the log message.
		logInfoWithNewLine(NLS.bind(message, (getRepositoryURI() + url)));
		return connection.doGet();
	}
	
	/**
	 * Provides an input stream for the url mapping information service. If fromFile is not specified then
	 * it is retrieved from the defined Jazz server
	 * @param fromFile
	 * @return
	 * @throws TeamRepositoryException
	 * @throws URISyntaxException
	 * @throws FileNotFoundException
	 * @throws HttpInternalServerErrorException 
	 * @throws HttpException 
	 */
	protected InputStream getUrlMappingInformationInputStream(final String fromFile) throws TeamRepositoryException, URISyntaxException, FileNotFoundException, HttpInternalServerErrorException, HttpException {
		//See if the input should be read from a file or the remote Jazz server 
		if(fromFile == null) {
			//if no from file is specified then retrieve data remotely from the Jazz server using the information URL
			ITeamRawRestServiceClient.IRawRestClientConnection.Response informationServiceReponse = doGetOnURL(INFORMATION_SERVICE_URL);
			if(informationServiceReponse == null) {
				throw new HttpException();
			}
			int statusCode = informationServiceReponse.getStatusCode();
			// Only 200 is accepted; any other status is logged with its text and surfaced as an
			// internal server error, whatever the real code was.
			if(statusCode != 200) {
				logServerResponseNotOk(statusCode, informationServiceReponse.getStatusText());
				throw new HttpInternalServerErrorException();
			}
			else {
				logInfo(Messages.getString(INFO_REQUEST_SUCCESS));
				// The caller owns the returned stream and must close it, as with the file stream
				// below.
				return informationServiceReponse.getResponseStream();
			}
		}
		else {
			//Provide file input stream
			return new FileInputStream(fromFile);
		}
	}
	
	private void logServerResponseNotOk(final int statusCode, final String responseMessage) {
		// The message takes three arguments: the service path, the status code and the status
		// text.
		String message = NLS.bind(Messages.getString(ERROR_RECIEVED_FROM_SERVER), new String[] {INFORMATION_SERVICE_URL, String.valueOf(statusCode), responseMessage});
		logError(message);			
	}

	/**
	 * Determine whether any participant of two URLs have the prefix of the other. <b>Caveat</b>
	 * these could be equal
	 * @param url1
	 * @param url2
	 * @throws URISyntaxException 
	 */
	protected boolean arePrefixMatchedURLs(final String url1, final String url2) throws URISyntaxException {
		//Get the URI forms of the two urls
		URI uri1 = URI.create(url1);
		URI uri2 = URI.create(url2);
		
		//Do there equal each other
		if(url1.equals(url2)) {
			return true;
		}
		
		//Are the contributing urls the same?
		if(!uri1.getAuthority().equals(uri2.getAuthority()) || 
		   !uri1.getScheme().equals(uri2.getScheme())) {
			return false;
		}
		
		//For the given urls extract their paths and trim them
		String url1Path = uri1.getPath();
		String url2Path = uri2.getPath();
		url1Path = trimLeadingSlash(url1Path);
		url2Path = trimLeadingSlash(url2Path);
		
		//Do any of the paths wholly conatins the other. If so then the url
		//wholly conatins the other
		if(url1Path.equals("") || url2Path.equals("")) {
			if(url1Path.equals(url2Path)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		// Both orders are tried because either URL may be the shorter one.
		return UriUtil.isStrictPathPrefix(url1, url2) || UriUtil.isStrictPathPrefix(url2, url1);
	}
	
	private String trimLeadingSlash(final String url) {
		String toTrim = url;
		// Strips every leading slash, not just one, so "//a/b" gives "a/b" and "/" gives "".
		while(toTrim.startsWith("/")) {
			toTrim = toTrim.replaceFirst("/", "");
		}
		return toTrim;
	}
	
	/**
	 * Determines whether the url is acceptable based on a series of filters
	 * @param urlToCheck - the URL to check
	 * @param urlFilterList - a list of the urlFilters
	 * @return true if valid otherwise false
	 * @throws URISyntaxException 
	 */
	protected boolean validURLFilter(final String urlToCheck, final List<String> urlFilterList) throws URISyntaxException {
		//Check url to see if it is not a duplicate of any in the url filter
		for(String urlFilter : urlFilterList) {
			// An empty filter list accepts every URL.
			if(arePrefixMatchedURLs(urlToCheck, urlFilter)) {
				return false;
			}
		}
		return true;
	}
	
	
	protected List<ApplicationURLInformation> extractApplicationInformationFromXMLDocument(final Document document) throws URISyntaxException {
		final List<ApplicationURLInformation> appInformation = new ArrayList<ApplicationURLInformation>();
		final NodeList responseChildren = document.getChildNodes();
		// getNode searches only direct children and returns null when the root element is not
		// serverRenameInformation.
		final Node serverRenameInformation = getNode(responseChildren, SERVER_RENAME_INFORMATION_ROOT_ELEMENT);
		final NodeList applicationNodes = serverRenameInformation.getChildNodes();
		for(int i = 0; i < applicationNodes.getLength(); i++) {
			final Node appNode = applicationNodes.item(i);
			// Whitespace text between application elements is skipped; each remaining element
			// becomes one entry, in document order.
			if(appNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Either attribute is null when absent.
			final String title = getAttributeValue(appNode, TITLE_ATTRIBUTE);
			final String applicationUrl = getAttributeValue(appNode, PUBLIC_URL_ATTRIBUTE);
			final List<URLInfo> additionalUrlInfo = getUrlInfo(appNode, ADDITIONAL_URL_ELEMENT, title);
			final List<URLInfo> affectedUrlInfo = getUrlInfo(appNode, AFFECTED_URL_ELEMENT, title);
			final List<URLInfo> potentialUrlInfo = getUrlInfo(appNode, POTENTIAL_URL_ELEMENT, title);
			final List<String> invalidInfo = getInvalidUrlInfo(appNode);
			
			final ApplicationURLInformation appInfo = new ApplicationURLInformation();
			appInfo.title = title;
			appInfo.applicationUrl = applicationUrl;
			appInfo.additionalUrls = additionalUrlInfo;
			appInfo.affectedUrls = affectedUrlInfo;
			appInfo.potentialUrls = potentialUrlInfo;
			appInfo.unrenameableUrls = invalidInfo;
			
			appInformation.add(appInfo);
		}
		return appInformation;
	}
	
	protected List<URLInfo> getUrlInfo(final Node appNode, final String urlType, final String application) throws URISyntaxException {
		final List<URLInfo> urls = new ArrayList<URLInfo>();
		
		final List<String> duplicateURLFilter = new ArrayList<String>();
		
		final NodeList urlNodes = appNode.getChildNodes();
		for(int i = 0; i < urlNodes.getLength(); i++) {
			final Node url = urlNodes.item(i);
			final String urlLocalType = url.getLocalName();
			// Text and comment children have a null local name, so equals on the constant side
			// skips them without a null check.
			if(urlType.equals(urlLocalType)) {
				
				//Read url
				final String theURL = url.getTextContent();
				
				
				// Document order decides which URL survives: once one is accepted, any later URL
				// that equals it, extends its path or is a path prefix of it is dropped.
				if(validURLFilter(theURL, duplicateURLFilter)) {
					final String count = getAttributeValue(url, COUNT_ATTRIBUTE);
					final String maxLength = getAttributeValue(url, MAX_LENGTH_ATTRIBUTE);
					
					// A missing count or maxLength becomes 0; a present but non-numeric value
					// throws NumberFormatException out of this method.
					final URLInfo urlInfo = new URLInfo(theURL, getAttributeValue(url, DESCRIPTION_ATTRIBUTE),
									application, count == null ? 0 : Integer.parseInt(count), 
													maxLength == null ? 0 : Integer.parseInt(maxLength));
						
					urls.add(urlInfo);
					duplicateURLFilter.add(theURL);
				}
			}			
		}
		return urls;
	}
	
	protected List<String> getInvalidUrlInfo(final Node appNode) throws URISyntaxException {
		final List<String> urls = new ArrayList<String>();

		final List<String> duplicateURLFilter = new ArrayList<String>();

		final NodeList urlNodes = appNode.getChildNodes();
		for(int i = 0; i < urlNodes.getLength(); i++) {
			final Node url = urlNodes.item(i);
			final String urlLocalType = url.getLocalName();
			if(UNRENAMEABLE_URL_ELEMENT.equals(urlLocalType)) { //This is an invalid url
				//Read url
				final String theURL = url.getTextContent();        
				// Unlike getUrlInfo, only exact string repeats are dropped here; prefix-related
				// URLs are all kept.
				if(!duplicateURLFilter.contains(theURL)) {
					urls.add(theURL);
					duplicateURLFilter.add(theURL);
				}
			}
		}
		return urls;
	}
	
	/**
	 * Parses the given stream into a namespace aware XML document.
	 * @param inputStream
	 * @return the parsed document
	 * @throws TeamRepositoryException
	 */
	public Document constructDocument(final InputStream inputStream) throws TeamRepositoryException {

		try {
			final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required because getNode and getUrlInfo match on
			// getLocalName, which a non-namespace-aware DOM parser leaves null for every element,
			// so nothing would match.
			docBuilderFactory.setNamespaceAware(true);
			
			// Disable external entities to avoid XXE attacks
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// The stream is not closed here; whoever opened it still owns it.
			return docBuilder.parse(inputStream);
		} catch (IllegalArgumentException exception) {
			throw new TeamRepositoryException(exception);
		} catch (DOMException exception) {
			throw new TeamRepositoryException(exception);
		} catch (ParserConfigurationException exception) {
			throw new TeamRepositoryException(exception);
		}catch (SAXException exception) {
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}

	/**
	 * Returns the first child with the given local name, or null if none matches.
	 */
	public Node getNode(final NodeList nodes, final String baseName) {
		Node matchingNode = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node node = nodes.item(i);
			final String nodeLocalName = node.getLocalName();
			if(baseName.equals(nodeLocalName)) {
				//Located the required node
				matchingNode = node;
				break;
			}
		}
		return matchingNode;
	}

	public String getAttributeValue(final Node node, String localName) {

		final Node attrNode = getAttributeNode(node, localName);
		if (attrNode != null)
			return attrNode.getTextContent();
		return null;
	}

	public Node getAttributeNode(final Node node, String localName) {
		final NamedNodeMap attributes = node.getAttributes();
		// getNamedItem matches the attribute's full name, so only unprefixed attributes are found
		// by their local name. Callers pass element nodes, for which getAttributes is not null.
		return attributes.getNamedItem(localName);
	}
	
	/**
	 * Class to hold information pertaining to affected URLs. i.e. the raw information from the server itself
	 *
	 */
	public static class ApplicationURLInformation {
		public String title;
		public String applicationUrl;
		public List<URLInfo> additionalUrls;
		public List<URLInfo> affectedUrls;
		public List<URLInfo> potentialUrls;
		public List<String> unrenameableUrls;
	}
	
	/**
	 * Pairs one affected URL with the application that contributed it.
	 */
	public static class AffectedURLInformation {
		public URLInfo affectedURLInfo;
		public String contributingApplication;
	}
}
