/*
 * Builds HTML and script fragments that start content downloads in a browser and computes the
 * matching download URLs. A download request either becomes a DownloadApplet plugin tag, via
 * initiateContentDownloadHtml and appletDownloadHtml, or a script that opens a browser window, via
 * initiateURLDownloadHtml and getDownloadDetectionBlock. The getAppletDownloadTags overloads all
 * funnel into one method that can expand a WTDocument into its document structure before building
 * the applet tag. A static initializer loads the debug flags, the two delimiters and the
 * attachment setting once from local properties, and getPopupBlockerMessage caches its escaped
 * text in a static field. setFileName is separate and may add a Content-Disposition header to a
 * download response.
 */
package wt.content;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.doc.WTDocument;
import wt.doc.WTDocumentConfigSpec;
import wt.doc.WTDocumentHelper;
import wt.facade.scm.ScmFacade;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.master.PreferencesModel;
import wt.htmlutil.PopupHTMLUtils;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.HTTPServer;
import wt.httpgw.URLFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.taglib.util.PluginTagGenerator;
import wt.util.EncodingConverter;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
Utility class generating javascript, html, etc.
*/

public class ContentHtmlUtils  {

	/**
	 * Resource bundle name used for every localized message built here.
	 */
	private static String RESOURCE = "wt.content.contentResource";
	private static String codebase;
	static private boolean DEBUG = false;
	private static boolean VERBOSE = false;
	/**
	 * Evaluated once at class load; when true, getDownloadDetectionBlock never enables the
	 * checkMSOI branch.
	 */
	private static boolean IS_PROINTRALINK = InstalledProperties.isInstalled("Windchill.ProI");
	static private String TRUE = "TRUE";
	static private String FALSE = "FALSE";

	static private String NO_APPLET = "NO_APPLET";
	static private String ALL_APPLET = "ALL_APPLET";
	static private String FEW_APPLET = "FEW_APPLET";
	static private String ALWAYS_ASK = "ALWAYS_ASK";

	/**
	 * Separator placed before and after every entry in the file-name and URL lists sent to the
	 * applet, and also sent as param.delim so both sides split on the same token; the static
	 * initializer can override the default.
	 */
	private static String DELIM = ";;;qqq";
	private static String RECORD_DELIM = ";;;zzz";
	/**
	 * Lazily filled by getPopupBlockerMessage; null or empty means not yet computed.
	 */
	private static String POPUP_BLOCKER_RESPONSE;
	/**
	 * When true, setFileName also writes headers for requests it detects as coming from IE and
	 * prefixes the disposition with "attachment; ".
	 */
	private static boolean ATTACHMENT_DOWNLOAD = false;
	
	/**
	 * Download routing codes passed as downloadRouting: BROWSER_ONLY disables the checkMSOI branch
	 * and only DTI_APPLET_BROWSER can enable the checkJPI branch.
	 */
	public static final int BROWSER_ONLY = 1;
	public static final int DTI_THEN_BROWSER = 2;
	public static final int DTI_APPLET_BROWSER = 3;

	private static Logger logger = LogR.getLogger("wt.content"); 

	static {
		// Any failure while reading properties is only printed, so every field keeps the default
		// assigned in its declaration.
		try {
			WTProperties loadProps = WTProperties.getLocalProperties();

			// Matching against TRUE ignores case, so "true", "True" and "TRUE" all enable the flag
			// and any other value leaves it off.
			DEBUG = loadProps.getProperty("wt.clients.debug", FALSE).equalsIgnoreCase(TRUE);
			VERBOSE = loadProps.getProperty("wt.content.verbose", FALSE).equalsIgnoreCase(TRUE);
			DELIM = loadProps.getProperty("wt.content.delim", DELIM);
			RECORD_DELIM = loadProps.getProperty("wt.clients.recordDelim", RECORD_DELIM);
			// Uses the boolean overload of getProperty, so a missing property leaves attachment
			// headers off.
			ATTACHMENT_DOWNLOAD = loadProps.getProperty("wt.content.MSIENameFix", false);
			if (VERBOSE) {
				logger.setLevel(Level.ALL);
			} 

		} // end try
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as the six-argument form with rememberUserSettings set to false.
	 */
	public static String initiateContentDownloadHtml (
			ContentHolder holder,
			ContentItem item,
			String completionUrl,
			Locale selectedLocale,
			boolean verbose) 
	throws WTException, PropertyVetoException, IOException {

		logger.debug("ContentHtmlUtils.initiateContentDownloadHtml( "
				+ holder.toString() + ", " + item.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ")");

		return initiateContentDownloadHtml(holder, item, completionUrl, selectedLocale, verbose, false);
	}

	/**
	 * Dispatches on the runtime type of item: files get the applet tag, URL links get the
	 * window-opening script, and any other ContentItem yields null.
	 */
	public static String initiateContentDownloadHtml (
			ContentHolder holder,
			ContentItem item,
			String completionUrl,
			Locale selectedLocale,
			boolean verbose,
			boolean rememberUserSettings) 
	throws WTException, PropertyVetoException, IOException {

		logger.debug("ContentHtmlUtils.initiateContentDownloadHtml( "
				+ holder.toString() + ", " + item.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ", " + rememberUserSettings + ")");

		if (item == null) {
			return null;
		}


		// rememberUserSettings is forwarded as runScript, which becomes param.remember in the
		// applet tag.
		if (item instanceof ApplicationData) {
			return ContentHtmlUtils.initiateFileDownloadHtml(holder, (ApplicationData) item,
					completionUrl, selectedLocale, verbose, rememberUserSettings);

		} else if (item instanceof URLData) {
			return ContentHtmlUtils.initiateURLDownloadHtml(holder, (URLData) item,
					completionUrl, verbose);
		}

		return null;  //other content item types are not downloadable
	}

	/**
	 * Array form that defaults runScript to false.
	 */
	public static String initiateContentDownloadHtml (
			ContentHolder[] holder,
			ContentItem[] item,
			String completionUrl, 
			Locale selectedLocale,
			boolean verbose)
	throws IOException, WTException, PropertyVetoException {

		logger.debug("ContentHtmlUtils.initiateContentDownloadHtml( "
				+ holder.toString() + ", " + item.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ")");

		return ContentHtmlUtils.initiateContentDownloadHtml(holder, item, completionUrl, selectedLocale, verbose, false);
	}

	/**
	 * Builds a single applet tag for several files; holder[i] must be the holder of item[i], and
	 * callers pass at least one pair since item[0] is read before the loop.
	 */
	public static String initiateContentDownloadHtml (
			ContentHolder[] holder,
			ContentItem[] item,
			String completionUrl,
			Locale selectedLocale,
			boolean verbose,
			boolean runScript) 
	throws IOException, WTException, PropertyVetoException {

		logger.debug("ContentHtmlUtils.initiateContentDownloadHtml( "
				+ holder.toString() + ", " + item.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ", " + runScript + ")");

		StringBuffer fileNames = null;
		StringBuffer downloadUrls = null;
		int quantity = 0;

		String urlDownloadHtml = "";

		// Index pairing is the only link between the two arrays, so arrays of different length are
		// rejected before anything is built.
		if (holder.length != item.length) {
			throw new WTException("ContentHolders and ContentItems do not correspond");
		}

		// With one pair the single-item overload is used, so a lone URLData still produces its
		// window script instead of an empty result.
		if (holder.length == 1) {
			//for a single item, make the applet/html call normally
			return ContentHtmlUtils.initiateContentDownloadHtml(holder[0], item[0], completionUrl,
					selectedLocale, verbose, runScript);
		}

		// Both lists start with DELIM and every appended entry ends with DELIM; for two files
		// a.txt and b.doc the names become ";;;qqqa.txt;;;qqqb.doc;;;qqq" with default delimiters.
		fileNames = new StringBuffer(DELIM);
		downloadUrls = new StringBuffer(DELIM);

		// Only the first element is checked here: a URLData in slot 0 gets its own window script
		// with no completion URL, while URLData items at later indices are skipped by the loop.
		if ( !(item[0] instanceof ApplicationData )) {

			//if the first item is not a file, don't run the script
			runScript = false;

			if (item[0] instanceof URLData) {
				urlDownloadHtml = initiateURLDownloadHtml(holder[0], (URLData) item[0], null, verbose);
			} 

		} 


		// Null entries and non-file items fail the instanceof test and are skipped, so quantity
		// counts only the ApplicationData entries actually listed.
		for (int i = 0; i < holder.length; i++) {
			if (item[i] instanceof ApplicationData ) {
				fileNames.append(((ApplicationData) item[i]).getFileName() + DELIM);

				downloadUrls.append(ContentHelper.getDownloadURL(holder[i], (ApplicationData) item[i]).toString() + DELIM);

				quantity++;
			} 
		}

		// A buffer that still holds only the leading DELIM means no file was appended, so an empty
		// string is returned even when urlDownloadHtml was built.
		if (fileNames.length() == DELIM.length()) {
			//if there were no downloadable files, then return empty string
			return "";
		}

		// Any URL script is emitted ahead of the applet tag in the returned markup.
		return urlDownloadHtml + ContentHtmlUtils.appletDownloadHtml(fileNames.toString(), downloadUrls.toString(),
				completionUrl, selectedLocale, verbose, quantity, runScript);

	}


	/**
	 * Single-file form that defaults runScript to false.
	 */
	public static String initiateFileDownloadHtml (
			ContentHolder holder,
			ApplicationData appData,
			String completionUrl,
			Locale selectedLocale,
			boolean verbose) 
	throws IOException, WTException {

		logger.debug("ContentHtmlUtils.initiateFileDownloadHtml( "
				+ holder.toString() + ", " + appData.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ")");

		return ContentHtmlUtils.initiateFileDownloadHtml(holder, appData, completionUrl, selectedLocale, verbose, false);
	}

	public static String initiateFileDownloadHtml (
			ContentHolder holder,
			ApplicationData appData,
			String completionUrl, 
			Locale selectedLocale,
			boolean verbose, 
			boolean runScript)
	throws IOException, WTException {

		logger.debug("ContentHtmlUtils.initiateFileDownloadHtml( "
				+ holder.toString() + ", " + appData.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ", " + runScript + ")");

		// One file is passed as bare strings without surrounding DELIM tokens, with quantity 1.
		return ContentHtmlUtils.appletDownloadHtml(appData.getFileName(), 
				ContentHelper.getDownloadURL(holder, appData).toString(),
				completionUrl, selectedLocale, verbose, 1, runScript);

	}


	private static String browserDownloadHtml ( ContentHolder holder,
			ApplicationData appData,
			String completionUrl, 
			Locale selectedLocale,
			boolean verbose) {

		logger.debug("ContentHtmlUtils.browserDownloadHtml( "
				+ holder.toString() + ", " + appData.toString() + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ")");

		String browserDownloadHtml = "need ContentHtmlUtils.browserDownloadHtml body";
		return browserDownloadHtml;

	}

	/**
	 * Convenience form for one file: quantity 1 and runScript false.
	 */
	private static String appletDownloadHtml(
			String fileNames,
			String downloadUrls,
			String completionUrl,
			Locale selectedLocale,
			boolean verbose) throws IOException, WTException{

		logger.debug("ContentHtmlUtils.appletDownloadHtml( "
				+ fileNames + ", " + downloadUrls + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ")");

		return appletDownloadHtml(fileNames, downloadUrls, completionUrl, selectedLocale, verbose, 1, false);
	} 


	/**
	 * Collects the DownloadApplet tag attributes in a Properties object and hands it to
	 * PluginTagGenerator.createPluginTag; plain keys such as code, codebase and archive sit beside
	 * keys with the param. prefix that carry the download data.
	 */
	private static String appletDownloadHtml(
			String fileNames,
			String downloadUrls,
			String completionUrl,
			Locale selectedLocale,
			boolean verbose, 
			int quantity,
			boolean runScript) throws IOException, WTException{

		logger.debug("ContentHtmlUtils.appletDownloadHtml( "
				+ fileNames + ", " + downloadUrls + ", " + completionUrl + ", "
				+ selectedLocale.toString() + ", " + verbose + ", " + quantity + ", " + runScript + ")");


		// Properties stores values in a Hashtable, which rejects null values, so completionUrl and
		// the other values must be non-null when they are put.
		Properties props = new Properties();

		props.put("code","wt/clients/util/http/DownloadApplet");
		// The codebase is the server codebase URL, and archive and cabinets are paths relative to
		// it.
		props.put("codebase",WTProperties.getServerCodebase().toExternalForm());
		props.put("name", "formApplet");
		props.put("width","2");
		props.put("height","2");
		props.put("archive", "wt/security/security.jar");  
		props.put("param.cabinets", "wt/security/security.cab");
		props.put("param.url", completionUrl);

		// Locale.toString never returns null, but it can be empty, in which case no locale
		// parameter is sent.
		String locString = selectedLocale.toString();

		if (locString != null && locString.length() != 0) {

			props.put("param.wt.context.locale", locString);

		}

		// Remembering the user's choice is only requested when runScript is true; otherwise
		// param.remember is left out.
		if (runScript) {
			props.put("param.remember", "true");
		}

		props.put("param.downloadOpType", ALWAYS_ASK);

		props.put("param.defaultPath","");  

		// fileNames and downloadUrls must hold the same number of DELIM-separated entries, in the
		// same order, matching param.downloadQuantity.
		props.put("param.filename", fileNames);

		props.put("param.downloadURL", downloadUrls);  

		// quantity is sent as decimal text, for example 3 becomes "3".
		props.put("param.downloadQuantity", Integer.toString(quantity));

		String debugFlag = FALSE;
		if (DEBUG) {
			debugFlag = TRUE;
		}

		props.put("param.debug", debugFlag);

		// The delimiters are sent with the data so the receiving side splits on the same values
		// that built the lists.
		props.put("param.delim", DELIM);

		props.put("param.recordDelim", RECORD_DELIM);

		props.put("param.cache_option","Plugin");

		props.put("param.cache_archive", "content.jar");

		return  PluginTagGenerator.createPluginTag(props, selectedLocale);

	}

	/**
	 * Returns a script element that opens the link in a new window and then optionally navigates
	 * the current page; wfWindowOpen and wfalert are called but not defined here, so the hosting
	 * page must provide them.
	 */
	public static String initiateURLDownloadHtml( ContentHolder holder,
			URLData urlData,
			String completionUrl,
			boolean verbose) {

		logger.debug("ContentHtmlUtils.initiateURLDownloadHtml( "
				+ holder.toString() + ", " + urlData.toString() + ", " + completionUrl + ", "
				+  verbose + ")");
		
        // The result is always a complete script element, even when both the link and the
        // completion URL are empty.
        StringBuffer urlDownloadHTMLBuffer = new StringBuffer("<SCRIPT language=Javascript1.1>");
        String urlLocation = urlData.getUrlLocation();
        // The link is escaped before going into a single-quoted JavaScript literal, so quotes,
        // backslashes or angle brackets in it cannot end the string or the script element.
        if(urlLocation != null && urlLocation.length() > 0) {
            urlDownloadHTMLBuffer.append("\n var newWindow;");
            urlDownloadHTMLBuffer.append("\n newWindow = wfWindowOpen('" + escapeForJavascriptString(urlLocation) + "','','resizable=yes,scrollbars=yes,menubar=yes,toolbar=yes,location=yes,status=yes,width=700,height=500');");
            urlDownloadHTMLBuffer.append("\n if ( newWindow == null ) {");
            urlDownloadHTMLBuffer.append("\n     wfalert( \"" + getPopupBlockerMessage() + "\" );");
            urlDownloadHTMLBuffer.append("\n }");
        }
		// The redirect is added after the popup check without a leading newline, so it runs
		// whether or not the window opened.
		if(completionUrl != null && completionUrl.length() > 0)
        {
            urlDownloadHTMLBuffer.append("location.href=('" + escapeForJavascriptString(completionUrl) + "');");
        }
		urlDownloadHTMLBuffer.append("</script>");
		return urlDownloadHTMLBuffer.toString();

	}
	
	/**
	 * Empty-string default; equivalent to the four-argument form with "" and false.
	 */
	public static String getPreferenceValue( String subsystem, String key ) {
		logger.debug("ContentHtmlUtils.getPreferenceValue I");
		return getPreferenceValue( subsystem, key, "", false );
	}

	public static String getPreferenceValue( String subsystem, String key, String defaultValue ) {
		logger.debug("ContentHtmlUtils.getPreferenceValue II");
		return getPreferenceValue( subsystem, key, defaultValue, false );
	}

	/**
	 * Looks up the preference under the path subsystem + "/" + key for the current session
	 * principal and the container from PreferencesModel, for example subsystem "content" and key
	 * "mode" give "content/mode".
	 */
	public static String getPreferenceValue( String subsystem, String key, String defaultValue, boolean returnNull ) {
		logger.debug("ContentHtmlUtils.getPreferenceValue( " + subsystem + ", " + key + ", " + returnNull + ")");
		
        String prefValue = null;

		try {
            // Casting the principal to WTUser throws ClassCastException, which is not caught, when
            // the session principal is not a WTUser.
            WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
            // The stored value is cast to String, so a preference with a non-string value raises
            // ClassCastException.
            prefValue = ( String ) PreferenceHelper.service.getValue( subsystem + "/" + key,
                                                                      PreferencesModel.getContainer().getReferencedContainer(),
                                                                      user );
		} catch ( WTException wte ) {
			// Lookup failures are logged as warnings rather than rethrown, and the method
			// continues to the default value.
			logger.warn( wte.getMessage(), wte );
		} 
		if( prefValue == null ) {
			logger.debug( "VERBOSE:  getPreferenceValue() "+
						  "returned value was null - using default value" );
			// A null default turns into "", so this method never returns null.
			prefValue = ( null != defaultValue ? defaultValue : "" );
		}  
		return prefValue;
	}


// routing methods.

	public static String getDownloadRoutingURLString(
			ContentHolder holder,
			ApplicationData data) throws WTException {

		logger.debug("ContentHtmlUtils.getDownloadRoutingURLString I");

		// Defaults: DTI_THEN_BROWSER routing, no remembering, no structure download, and target
		// "launchWindow".
		return getDownloadRoutingURLString(holder, data, DTI_THEN_BROWSER, false, false, "launchWindow");
	} 


	public static String getDownloadRoutingURLString(
			ContentHolder holder,
			ApplicationData data,
			int downloadRouting,
			boolean rememberSettings, 
			boolean downloadStructure) throws WTException {

		logger.debug("ContentHtmlUtils.getDownloadRoutingURLString II");

		return getDownloadRoutingURLString(holder, data, downloadRouting, false, downloadStructure, "launchWindow");
	} 


	/**
	 * Wraps the download URL from getDownloadRoutingURLNoWrapper in a launch-window URL named
	 * downloadRoutingWindow, sized 800 by 600, for the given target.
	 */
	public static String getDownloadRoutingURLString(
			ContentHolder holder,
			ApplicationData data,
			int downloadRouting,
			boolean rememberSettings, 
			boolean downloadStructure, 
			String target) throws WTException {

		logger.debug("ContentHtmlUtils.getDownloadRoutingURLString III");

		String routingUrl = PopupHTMLUtils.getLaunchWindowURLWrapper(
				getDownloadRoutingURLNoWrapper(holder, data, downloadRouting, rememberSettings, downloadStructure), 
				"downloadRoutingWindow", 
				target,
				800,
				600
				);

		return routingUrl;
	} 


	/**
	 * Returns ContentHelper.getDownloadURL for holder and data; the routing, remember and
	 * structure arguments do not change the result.
	 */
	public static String getDownloadRoutingURLNoWrapper(
			ContentHolder holder,
			ApplicationData data,
			int downloadRouting,
			boolean rememberSettings, 
			boolean downloadStructure) throws WTException {

		logger.debug("ContentHtmlUtils.getDownloadRoutingURLNoWrapper I");

		String urlString;

		// construct your url
		urlString = ContentHelper.getDownloadURL(holder, data).toString();

		return urlString;
	} 
	
	/**
	 * The map entries become the arguments of an authenticated URLTemplateAction request to
	 * wt.enterprise.URLProcessor.
	 */
	public static String getDownloadRoutingURLNoWrapper(HashMap htmlUtilsState) throws WTException {
		logger.debug("ContentHtmlUtils.getDownloadRoutingURLNoWrapper II");

		URLFactory urlfactory = new URLFactory();
		URL downloadUrl = GatewayServletHelper.buildAuthenticatedURL( urlfactory, "wt.enterprise.URLProcessor", "URLTemplateAction", htmlUtilsState );
		// The gateway URL is passed through ContentHelper.makeSimilarURL before it is turned into
		// text.
		downloadUrl = ContentHelper.makeSimilarURL( downloadUrl ) ;
		return downloadUrl.toExternalForm();
	}
  	

	/**
	 * Emits the page script that picks a download route in the browser: a helper download, an
	 * applet download, or a plain browser window. Which script blocks are emitted is decided on
	 * the server from the request's user agent, the args options, the routing code and the local
	 * preference flags.
	 */
	public static String getDownloadDetectionBlock(
			Properties args,
			ContentHolder holder,
			ApplicationData data,
			int downloadRouting,
			boolean rememberSettings, 
			boolean downloadStructure,
			boolean qDataAppletOption,
			Locale locale) throws WTException, PropertyVetoException, IOException {

		// get user agent
		HTTPRequest req = HTTPServer.getHTTPRequest();
		// A request without a user agent reads as an empty string.
		String userAgent = req.getProperty("cgi.http_user_agent", "");

		// look for "Win"
		boolean isWindows = (userAgent.indexOf("Win", 0) >= 0);

		// The SCM check only runs when that integration is installed; for SCM data the checkMSOI
		// branch is turned off further down.
		boolean isScmData = false;
		// For example, a user agent containing "Windows NT" matches the "Win" test used to set
		// isWindows.
		if( InstalledProperties.isInstalled( "Windchill.SoftwareConfigMgmtIntegration" ) ) {
			isScmData = ScmFacade.getInstance().isScmData( data );
		}

		logger.debug("ContentHtmlUtils.getDownloadDetectionBlock() - userAgent = "
				+ userAgent + ", isWindows = " + isWindows);

		// Both options start as true so that when args is null they do not block the checks; once
		// args is present, each option is true only for a case-insensitive "true" and false when
		// absent.
		boolean propsMSOIOption = true;  //default to true so that our args will be used
		boolean propsAppletOption = true;
		String completionUrl = "";
		String clsid = "JavaSoft.JavaBeansBridge";
		String mimeType = "application/x-java-bean";

		if (args != null) {
			String msoiOption = args.getProperty("msoiOption", "false");
			if (msoiOption.equalsIgnoreCase("true")) {
				propsMSOIOption = true;
			} else {
				propsMSOIOption = false;
			}

			String appletOption = args.getProperty("appletOption", "false");
			if (appletOption.equalsIgnoreCase("true")) {
				propsAppletOption = true;
			} else {
				propsAppletOption = false;
			}
			// The completion URL is escaped once here and then embedded in string literals by
			// every branch below; it stays "" when args is null, and a missing completionUrl
			// property gives null, which the branches treat like empty.
			completionUrl = escapeForJavascriptString(args.getProperty("completionUrl"));
		}

		// From here on args is non-null, so the remember flag can be stored in it and
		// getAppletDownloadTags can read it back.
		if (args == null) { //make sure that args not null from here on out...
			args = new Properties();
		}

		if (rememberSettings) {
			args.put("remember", "true");
		}

		logger.debug("from props, completionUrl = " + completionUrl);
		logger.debug("from props, msoiOption = " + propsMSOIOption + " & appletOption = " + propsAppletOption);
		logger.debug("from qData, useApplet = " + qDataAppletOption);

		// Detection and failover prompts are controlled by these local flags, each of which must
		// be true for its branch to be emitted.
		boolean prefMSOIDetectionForDownload = false;
		boolean prefMSOIDetectionFailoverPrompt = false;
		boolean prefJPIDetectionForDownload = false;
		boolean prefJPIDetectionFailoverPrompt = false;

		logger.debug("from preferences, prefMSOIDetectionForDownload = "
				+ prefMSOIDetectionForDownload + " & prefMSOIDetectionFailoverPrompt = " + prefMSOIDetectionFailoverPrompt);
		logger.debug("from preferences, prefJPIDetectionForDownload = "
				+ prefJPIDetectionForDownload + " & prefJPIDetectionFailoverPrompt = " + prefJPIDetectionFailoverPrompt);

		// Should MSOI check always be performed?
		boolean checkMSOI = (propsMSOIOption && prefMSOIDetectionForDownload && isWindows && !IS_PROINTRALINK && downloadRouting!=BROWSER_ONLY);

		// Even when every other condition holds, SCM data never takes the checkMSOI route.
		if (checkMSOI && isScmData){
			checkMSOI = false;
		}
		// Should JPI check always be performed?
		boolean checkJPI = ((propsAppletOption || qDataAppletOption) && prefJPIDetectionForDownload && (downloadRouting==DTI_APPLET_BROWSER));


		// Holds all script emitted below; each branch either returns it directly or falls through
		// to the common return at the end.
		StringBuffer routingBuffer = new StringBuffer();

		if (checkMSOI || checkJPI) {

			// The helper check runs in two steps: a JavaScript mime-type test sets useDTI, then a
			// VBScript block tries to create the helper object and overwrites useDTI when it
			// succeeds.
			if (checkMSOI) {
				// BEGIN MSOI Javascript Test Code

				routingBuffer.append("\n <SCRIPT language=\"Javascript\">");

				routingBuffer.append("\n\t var useDTI = navigator.mimeTypes &&");
				routingBuffer.append(" navigator.mimeTypes[\"application/wcdti\"];");

				routingBuffer.append("\n </SCRIPT>");

				// BEGIN MSOI VB Test Code

				routingBuffer.append("\n <SCRIPT language=\"VBScript\">");

				routingBuffer.append("\n\t ' detection for IE");

				// "on error resume next" keeps the VBScript from failing when the helper object
				// cannot be created.
				routingBuffer.append("\n\t on error resume next ");

				routingBuffer.append("\n\t set obj=CreateObject(\"wtTaskRun.clsInfo\") ");

				routingBuffer.append("\n\t useDTI =obj.MimeSupported");

				routingBuffer.append("\n\t set obj=Nothing");

				routingBuffer.append("\n </SCRIPT>");

				// BEGIN MSOI Javascript Routing Code

				routingBuffer.append("\n <SCRIPT language=\"Javascript\">");

				if (logger.isDebugEnabled()) {
					routingBuffer.append("\n\t document.write(\"useDTI = \" + useDTI );\n");
				}

				// When the helper is present, the MSOI download URL opens in a new window and the
				// page then goes to the completion URL, or closes itself when none was given.
				routingBuffer.append("\n\t if ( useDTI ) {");

				routingBuffer.append("\n\t\t var newWindow;");
				routingBuffer.append("\n\t\t newWindow = wfWindowOpen( \"" + 
						getMSOIDownloadURL(holder, data, rememberSettings, downloadStructure) +
						"\" ); ");
				routingBuffer.append("\n\t\t if ( newWindow == null ) {");
				routingBuffer.append("\n\t\t     wfalert( \"" + getPopupBlockerMessage() + "\" );");
				routingBuffer.append("\n\t\t }");


				if (completionUrl != null && completionUrl.length() > 0) {
					routingBuffer.append("\n\t\t location.href='" + completionUrl + "';");
				}
				else {
					// Close the detection window
					routingBuffer.append("\n\t\t  wfWindowClose();");
				}

				// With the failover prompt, a missing helper leads to a confirm dialog; both
				// answers open the install page, and only the cancel path adds dtiInstalled=false
				// to its URL.
				if (prefMSOIDetectionFailoverPrompt) {
					routingBuffer.append("\n\t } else {");

					// Add prompt for offline install routing
					String offlinePrompt = EncodingConverter.unicodeToAscii(
							WTMessage.getLocalizedMessage(RESOURCE, "60", null, locale));

					routingBuffer.append("\n\t\t if ( confirm( \"" + offlinePrompt + "\" ) ) {");

					// A null dtiInstalled means getMsoiInstallURL adds no dtiInstalled argument to
					// the install URL.
					String confirmInstallUrl = getMsoiInstallURL(holder, data, downloadRouting, rememberSettings, downloadStructure, null);

					routingBuffer.append("\n\t\t\t var newWindow;");
					routingBuffer.append("\n\t\t\t newWindow = wfWindowOpen('" + confirmInstallUrl +
							"','installWindow','width=800,height=600,directories=no,location=no,menubar=no,scrollbars=auto,status=yes,toolbar=no,resizable=yes');");

					routingBuffer.append("\n\t\t\t if ( newWindow == null ) {");
					routingBuffer.append("\n\t\t\t     wfalert( \"" + getPopupBlockerMessage() + "\" );");
					routingBuffer.append("\n\t\t\t }");

					if (completionUrl != null && completionUrl.length() > 0) {
						routingBuffer.append("\n\t\t\t location.href=('" + completionUrl + "');");
					}
					else {
						routingBuffer.append("\n\t\t\t wfWindowClose();");
					}

					routingBuffer.append("\n\t\t } else {");

					String cancelInstallUrl = getMsoiInstallURL(holder, data, downloadRouting, rememberSettings, downloadStructure, "false");

					routingBuffer.append("\n\t\t\t var newWindow;");
					routingBuffer.append("\n\t\t\t newWindow = wfWindowOpen('" + cancelInstallUrl +
							"','installWindow','width=800,height=600,directories=no,location=no,menubar=no,scrollbars=auto,status=yes,toolbar=no,resizable=yes');");

					routingBuffer.append("\n\t\t\t if ( newWindow == null ) {");
					routingBuffer.append("\n\t\t\t     wfalert( \"" + getPopupBlockerMessage() + "\" );");
					routingBuffer.append("\n\t\t\t }");

					if (completionUrl != null && completionUrl.length() > 0) {
						routingBuffer.append("\n\t\t\t location.href=('" + completionUrl + "');");
					}
					else {
						routingBuffer.append("\n\t\t\t wfWindowClose();");
					}

					routingBuffer.append("\n\t\t }");

					routingBuffer.append("\n\t }");

					routingBuffer.append("\n </SCRIPT>");

				} else { // (!prefMSOIDetectionFailoverPrompt)
					//Logic: if user has selected the Applet option, and if MSOI is not present, but if
					//applet is supported, go ahead and route to the applet no need to put up prompt.
					if (!checkJPI) {
						// Without the prompt and without the applet check, a missing helper falls
						// back to a plain browser window, and this script is complete, so it
						// returns early.
						routingBuffer.append("\n\t } else {");
						routingBuffer.append("\n\t\t var newWindow;");
						routingBuffer.append("\n\t\t newWindow = wfWindowOpen( \"" +
								getBrowserDownloadURL(holder, data) +
								"\", \"browserdownloadwindow\", " +
								"\"resizable=yes,scrollbars=yes,menubar=yes,toolbar=yes,location=yes,status=yes\" ); ");
						routingBuffer.append("\n\t\t if ( newWindow == null ) {");
						routingBuffer.append("\n\t\t     wfalert( \"" + getPopupBlockerMessage() + "\" );");
						routingBuffer.append("\n\t\t }");
						if (completionUrl != null && completionUrl.length() > 0) {
							routingBuffer.append("\n\t\t location.href=('" + completionUrl + "');");	
						} else {
							routingBuffer.append("\n\t\t wfWindowClose();");
						}
						routingBuffer.append("\n\t }");
						routingBuffer.append("\n </SCRIPT>");

						logger.debug("****START OF ROUTING CODE*****************************************");
						logger.debug(routingBuffer.toString());
						logger.debug("****END OF ROUTING CODE*******************************************");

						return routingBuffer.toString();
					}
					// With the applet check still to come, the helper script is closed here and
					// the applet detection is appended after it.
					routingBuffer.append("\n\t }");
					routingBuffer.append("\n </SCRIPT>");

				}
			}

			// Applet detection follows the same two-step pattern: a mime-type test in JavaScript,
			// then a VBScript attempt to create the plugin object by class name.
			if (checkJPI) {
				// BEGIN JPI Javascript Test Code

				routingBuffer.append("\n <SCRIPT language=\"Javascript\">");

				// The mime type and class name come from a PluginTagGenerator for this user agent,
				// falling back to the application/x-java-bean and JavaSoft.JavaBeansBridge
				// defaults.
				PluginTagGenerator ptg = new PluginTagGenerator(userAgent);
				String tmp = ptg.getType();
				if (tmp != null && tmp.length() >0) {
					mimeType = tmp;
				}
				clsid = ptg.getAttribute("ieclassname", clsid);


				routingBuffer.append("\n\t var useApplet = navigator.mimeTypes && ");

				// Test for MIME-type
				routingBuffer.append(" navigator.mimeTypes[\"" + mimeType + "\"]");

				routingBuffer.append("\n </SCRIPT>");

				// BEGIN JPI VB Test Code

				routingBuffer.append("\n <SCRIPT language=\"VBScript\">");

				routingBuffer.append("\n\t ' detection for IE");

				routingBuffer.append("\n\t on error resume next ");

				// useApplet becomes true when creating the object by clsid gives a non-null
				// result; errors are skipped by the "on error resume next" line.
				routingBuffer.append("\n\t useApplet = not IsNull(CreateObject(\"" + clsid + "\"))");

				routingBuffer.append("\n </SCRIPT>");

				// BEGIN JPI Javascript Routing Code

				routingBuffer.append("\n <SCRIPT language=\"Javascript\">");

				if (logger.isDebugEnabled()) {
					routingBuffer.append("\n\t document.write(\"<BR><BR>useApplet = \" + useApplet + \" <BR><BR>\");");
				}

				// This block only runs in the browser when the applet is not available.
				routingBuffer.append("\n\t if ( !useApplet ) {");

				// With the prompt, declining the confirm dialog opens the browser download window;
				// accepting it leaves the page as it is.
				if (prefJPIDetectionFailoverPrompt) {

					// Add prompt for prompt for wcbrwsd install

					String wcbrowsedPrompt = EncodingConverter.unicodeToAscii(
							WTMessage.getLocalizedMessage(RESOURCE, "62", null, locale));

					routingBuffer.append("\n\t\t if ( !confirm( \"" + wcbrowsedPrompt + "\" ) ) {");

					routingBuffer.append("\n\t\t var newWindow;");
					routingBuffer.append("\n\t\t newWindow = wfWindowOpen( \"" +
							getBrowserDownloadURL(holder, data) +
							"\", \"browserdownloadwindow\", " +
							"\"resizable=yes,scrollbars=yes,menubar=yes,toolbar=yes,location=yes,status=yes\" ); ");
					routingBuffer.append("\n\t\t if ( newWindow == null ) {");
					routingBuffer.append("\n\t\t     wfalert( \"" + getPopupBlockerMessage() + "\" );");
					routingBuffer.append("\n\t\t }");
					if (completionUrl != null && completionUrl.length() > 0) {
						routingBuffer.append("\n\t\t\t location.href=('" + completionUrl + "');");
					} else {
						routingBuffer.append("\n\t\t\t wfWindowClose();");
					}
					routingBuffer.append("\n\t\t }");


					routingBuffer.append("\n\t }");

				} else {
					//user selected applet route and wcbrwsd is not available-- just route to wcbrwsd (download window)
					routingBuffer.append("\n\t\t var newWindow;");
					// Without the prompt, a missing applet always opens the browser download
					// window.
					routingBuffer.append("\n\t\t newWindow = wfWindowOpen( \"" +
							getBrowserDownloadURL(holder, data) +
							"\", \"browserdownloadwindow\", " +
							"\"resizable=yes,scrollbars=yes,menubar=yes,toolbar=yes,location=yes,status=yes\" ); ");
					routingBuffer.append("\n\t\t if ( newWindow == null ) {");
					routingBuffer.append("\n\t\t     wfalert( \"" + getPopupBlockerMessage() + "\" );");
					routingBuffer.append("\n\t\t }");
					if (completionUrl != null && completionUrl.length() > 0) {
						routingBuffer.append("\n\t\t location.href=('" + completionUrl + "');");
					} else {
						routingBuffer.append("\n\t\t wfWindowClose();");
					}
					routingBuffer.append("\n\t }");
				}

				routingBuffer.append("\n </SCRIPT>");

				// The applet tags are appended after the detection script and are part of the
				// markup whatever the browser-side test decides.
				routingBuffer.append(getAppletDownloadTags(args, holder, data, downloadStructure, locale));
			}

		} else {

			// With neither check enabled the script only opens the browser download URL in a new
			// window and then redirects or closes.
			routingBuffer.append("\n <SCRIPT language=\"Javascript\">");
			routingBuffer.append("\n\t\t  var newWindow;");
			routingBuffer.append("\n\t\t  newWindow = wfWindowOpen( \"" +
					getBrowserDownloadURL(holder, data) +
					"\", \"browserdownloadwindow\", " +
			"\"resizable=yes,scrollbars=yes,menubar=yes,toolbar=yes,location=yes,status=yes\" ); ");
			routingBuffer.append("\n\t\t  if ( newWindow == null ) {");
			routingBuffer.append("\n\t\t      wfalert( \"" + getPopupBlockerMessage() + "\" );");
			routingBuffer.append("\n\t\t  }");
			if (completionUrl != null && completionUrl.length() > 0) {
				routingBuffer.append("\n\t\t location.href=('" + completionUrl + "');");	
			} else {
				routingBuffer.append("\n\t\t wfWindowClose();");
			}
			routingBuffer.append("\n </SCRIPT>");

			logger.debug("****START OF ROUTING CODE*****************************************");
			logger.debug(routingBuffer.toString());
			logger.debug("****END OF ROUTING CODE*******************************************");

			return routingBuffer.toString();
		}

		logger.debug("****START OF ROUTING CODE*****************************************");
		logger.debug(routingBuffer.toString());
		logger.debug("****END OF ROUTING CODE*******************************************");

		return routingBuffer.toString();

	}// End of MSOI / Applet check code

	/**
	 * Defaults downloadStructure to false.
	 */
	public static String getAppletDownloadTags(   ContentHolder holder,
			ApplicationData data,
			Locale selectedLocale) throws WTException, PropertyVetoException, IOException {

		logger.debug("\n*************\n Start of getAppletDownloadTags I.");
		return getAppletDownloadTags(holder, data, false, selectedLocale);
	}

	public static String getAppletDownloadTags(   ContentHolder holder,
			ApplicationData data,
			boolean downloadStructure, 
			Locale selectedLocale) throws WTException, PropertyVetoException, IOException {
		logger.debug("\n*************\n Start of getAppletDownloadTags II.");
		// Supplies a completion URL that closes the window through the page's wfWindowClose
		// function.
		return getAppletDownloadTags(holder, data, downloadStructure,
				selectedLocale, "javascript:wfWindowClose()" );
	}

	/**
	 * Reads completionUrl and remember from args, where remember matches only a case-insensitive
	 * "true"; with null args both stay null and remember counts as false.
	 */
	public static String getAppletDownloadTags(   Properties args,
			ContentHolder holder,
			ApplicationData data,
			boolean downloadStructure, 
			Locale selectedLocale) throws WTException, PropertyVetoException, IOException  {

		logger.debug("\n*************\n Start of getAppletDownloadTags III.");

		String completionUrl = null;
		String rememberSettings = null;

		if (args != null) {
			completionUrl = args.getProperty("completionUrl");

			rememberSettings = args.getProperty("remember");
			if (rememberSettings == null) {
				rememberSettings = "false";
			}
		}

		// An empty or missing completion URL is routed to the overload that supplies the default
		// window-closing URL.
		if (completionUrl != null && completionUrl.length() > 0) {
			return getAppletDownloadTags(holder, data, downloadStructure, 
					selectedLocale, completionUrl, "true".equalsIgnoreCase(rememberSettings));
		} else {
			return getAppletDownloadTags(holder, data, downloadStructure, 
					selectedLocale, "true".equalsIgnoreCase(rememberSettings));

		}

	}

	/**
	 * Explicit completion URL with runScript false.
	 */
	public static String getAppletDownloadTags(   ContentHolder holder,
			ApplicationData data,
			boolean downloadStructure,
			Locale selectedLocale, 
			String completionUrl) throws WTException, PropertyVetoException, IOException {
		logger.debug("\n*************\n Start of getAppletDownloadTags IV.");
		return getAppletDownloadTags(holder, data, downloadStructure, 
				selectedLocale, completionUrl, false);
	}

	/**
	 * Default window-closing completion URL with an explicit runScript.
	 */
	public static String getAppletDownloadTags(  ContentHolder holder,
			ApplicationData data,
			boolean downloadStructure,
			Locale selectedLocale, 
			boolean runScript) throws WTException, PropertyVetoException, IOException {

		logger.debug("\n*************\n Start of getAppletDownloadTags V.");
		return getAppletDownloadTags(holder, data, downloadStructure, 
				selectedLocale, "javascript:wfWindowClose()", runScript);
	}
	// MAIN FUNCTION


	public static String getAppletDownloadTags(  ContentHolder holder,
			ApplicationData data,
			boolean downloadStructure,
			Locale selectedLocale, 
			String completionUrl,
			boolean runScript) throws WTException, PropertyVetoException, IOException {

		// Chooses between a single download and a structure download: non-WTDocument holders and
		// non-structure requests download only the given item, while a structure request expands
		// the document tree.
		logger.debug("\n*************\n Start of getAppletDownloadTags VI.  remember = "
				+ runScript + ", downloadStructure = " + downloadStructure);

		// For a holder that is not a WTDocument, runScript is not passed on, because the
		// five-argument overload always uses false.
		if ( (!(holder instanceof WTDocument))) {
			if (VERBOSE) System.out.println("holder is not WTDocument");

			return ContentHtmlUtils.initiateContentDownloadHtml(holder, data, completionUrl, selectedLocale, VERBOSE);

		} else {

			if ( (!downloadStructure)) {
				if (VERBOSE) System.out.println("downloadStructure is false");

				return ContentHtmlUtils.initiateContentDownloadHtml(holder, data, completionUrl, selectedLocale, VERBOSE, runScript);

			} 

			logger.debug("must be WTDocument with structured download");

			ContentHolder[] holderList = null;
			ContentItem[] itemList = null;

			WTDocument doc = (WTDocument) holder;

			//Grab full tree structure of references (doc --> children docs --> grand-children docs --> etc.)

			WTDocumentConfigSpec configSpec = (WTDocumentConfigSpec) WTDocumentHelper.service.findWTDocumentConfigSpec();

			// Structure is read with the configured WTDocument config spec, with depth argument 1.
			Vector tree =  WTDocumentHelper.service.getWTDocumentStructure(doc, configSpec, 1);

			// The primary content for the top entry is taken from this FormatContentHolder rather
			// than from data, so the item passed in is not used on this path.
			FormatContentHolder formatHolder = (FormatContentHolder) ContentHelper.service.getContents(doc);

			//if tree is null OR if the only vector in the tree is the document whose structure we're looking at, then return, since there's no structure

			if (tree == null || tree.size() == 0) {
				// An empty or null tree yields an empty string, which means no download markup at
				// all.
				logger.debug("Tree is null returning.");
				return "";

			} else if (tree.size() == 1) {

				// A single-entry tree downloads only the primary, and only when it is a file or a
				// URL link.
				ContentItem item = formatHolder.getPrimary();

				if (item instanceof ApplicationData || item instanceof URLData) {
					return ContentHtmlUtils.initiateContentDownloadHtml(doc, item, completionUrl, selectedLocale, VERBOSE, runScript);
				} else {
					return "";  //nothing downloadable, so return.
				}

			} else {

				// Arrays get one slot more than the tree: slot 0 holds the top document, and tree
				// entry i goes to slot i+1.
				int treeSize = tree.size();

				logger.debug("Tree size = " + treeSize);
				// For example, a tree of three entries whose first is the top document itself
				// gives arrays of four, with slot 1 left null and slots 2 and 3 holding the
				// children.
				holderList = new ContentHolder[treeSize + 1];

				itemList = new ContentItem[treeSize + 1];

				// Slot 0 holds the FormatContentHolder from getContents rather than the document
				// itself.
				holderList[0] = formatHolder;

				itemList[0] = formatHolder.getPrimary();

				for (int i = 0; i < treeSize; i++) {

					// Every element of the tree is assumed to be a WTDocument; any other element
					// type throws ClassCastException.
					WTDocument tmpDoc = (WTDocument) tree.elementAt(i);

					//if tmpDoc is equal to master doc, then don't count it -- it is already the first entry

					if (!tmpDoc.getNumber().equals(doc.getNumber())) {

						// Entries are matched by document number, so any entry sharing the top
						// document's number keeps a null slot, and the array method skips that
						// slot.
						logger.debug("**************************************************");

						logger.debug("Document = " + tmpDoc.getName());

						holderList[i+1] = tmpDoc;

						itemList[i+1] = ((FormatContentHolder)ContentHelper.service.getContents(tmpDoc)).getPrimary();
					}

				}

				// The array length is always at least two here, so the multi-file path runs and
				// builds one applet tag.
				return ContentHtmlUtils.initiateContentDownloadHtml(holderList, itemList, completionUrl, selectedLocale, VERBOSE);

			}

		}

	} // end getAppletDownloadTags

	/**
	 * Uses the service form of getDownloadURL, unlike the static ContentHelper.getDownloadURL
	 * calls elsewhere in this class.
	 */
	public static String getBrowserDownloadURL( ContentHolder holder,
			ApplicationData data)
	throws WTException {

		logger.debug("ContentHtmlUtils.getBrowserDownloadURL");

		return ContentHelper.service.getDownloadURL(holder, data).toString();
	} 

	/**
	 * Builds an authenticated URLTemplateAction URL ending in data.wcdti with Action=MSOIMIME and
	 * the holder's object id.
	 */
	public static String getMSOIDownloadURL( ContentHolder holder,
			ApplicationData data,
			boolean rememberSettings,
			boolean downloadStructure)
	throws WTException {

		logger.debug("ContentHtmlUtils.getMSOIDownloadURL");

		URL msoiDownloadUrl = null;

		// get holder oid
		String holderOid = 
			PersistenceHelper.getObjectIdentifier(holder).getStringValue();

		// construct download url...
		URLFactory urlfactory = new URLFactory();
		HashMap actionargs = new HashMap();
		// remember and downloadStructure are added only when true, so their absence stands for
		// false.
		actionargs.put("Action", "MSOIMIME");
		actionargs.put("oid", holderOid);

		if (rememberSettings) { 
			actionargs.put("remember", "true");
		}

		if (downloadStructure) {
			actionargs.put("downloadStructure", "true");
		}

		msoiDownloadUrl = GatewayServletHelper.buildAuthenticatedURL(urlfactory, "wt.enterprise.URLProcessor", "URLTemplateAction/data.wcdti", actionargs);

		// The gateway URL is passed through ContentHelper.makeSimilarURL, as in
		// getDownloadRoutingURLNoWrapper, before being returned as text.
		msoiDownloadUrl = ContentHelper.makeSimilarURL(msoiDownloadUrl);

		logger.debug("msoiDownloadUrl = " + msoiDownloadUrl.toExternalForm());

		return msoiDownloadUrl.toExternalForm();
	} 

	/**
	 * Builds the URL of the helper install JSP with every download setting passed as text so the
	 * download can go on after setup.
	 */
	public static String getMsoiInstallURL( ContentHolder holder,
			ApplicationData data,
			int downloadRouting,
			boolean rememberSettings,
			boolean downloadStructure,
			String dtiInstalled)
	throws WTException {

		logger.debug("ContentHtmlUtils.getMsoiInstallURL");

		MethodContext context = MethodContext.getContext();
		// A URLFactory already stored in the method context is reused, and a new one is created
		// only when none is found.
		URLFactory urlfactory = (URLFactory)context.get("URLFactory");

		if (urlfactory == null) {
			urlfactory = new URLFactory();
		}

		// get item oid
		String itemOid = 
			PersistenceHelper.getObjectIdentifier(data).getStringValue();

		// get holder oid
		String holderOid = 
			PersistenceHelper.getObjectIdentifier(holder).getStringValue();

		// construct download url...
		HashMap actionargs = new HashMap();
		// Both the holder id and the content item id are sent, so the install page knows which
		// file to deliver.
		actionargs.put("Action", "DownloadContent");
		actionargs.put("oid", holderOid);
		actionargs.put("HttpOperationItem", itemOid);
		// Numbers and booleans are stored as text, for example routing 3 becomes "3" and remember
		// false becomes "false".
		actionargs.put("downloadRouting", new Integer(downloadRouting).toString());	
		actionargs.put("remember", new Boolean(rememberSettings).toString());
		actionargs.put("downloadStructure", new Boolean(downloadStructure).toString());
		actionargs.put("dtiRedirect", "download");

		// dtiInstalled is sent only when non-null and non-empty; getDownloadDetectionBlock passes
		// null on the confirm path and "false" on the cancel path.
		if (dtiInstalled != null && dtiInstalled.length() > 0) {
			actionargs.put("dtiInstalled", dtiInstalled);
		}

		String jspdownload = "wtcore/jsp/com/ptc/windchill/enterprise/nativeapp/msoi/install/msoi_setup.jsp";

		// The JSP path is resolved by the URL factory, so it is given relative to the web
		// application rather than as an absolute URL.
		URL msoiInstallUrl = urlfactory.getURL( jspdownload, actionargs);

		return msoiInstallUrl.toExternalForm();
	}

	/**
	 * Every overload of this method returns the plain download URL; the window name, routing and
	 * remember arguments do not change the result.
	 */
	public static String getFileDownloadLaunchURL(  ContentHolder holder,
			ApplicationData data,
			String launchWindowName) 
	throws WTException {

		logger.debug("ContentHtmlUtils.getFileDownloadLaunchURL I");

		return ContentHelper.getDownloadURL(holder, data).toString();
	}

	public static String getFileDownloadLaunchURL(  ContentHolder holder,
			ApplicationData data,
			String launchWindowName,
			int downloadRouting,
			boolean rememberSettings) 
	throws WTException {

		logger.debug("ContentHtmlUtils.getFileDownloadLaunchURL II");

		return ContentHelper.getDownloadURL(holder, data).toString();
	}

	public static String getFileDownloadLaunchURL(  ObjectReference holderRef,
			ObjectReference dataRef,
			String launchWindowName) 
	throws WTException {

		logger.debug("ContentHtmlUtils.getFileDownloadLaunchURL III");

		// The references must resolve to a ContentHolder and an ApplicationData, or the casts
		// throw ClassCastException.
		return ContentHelper.getDownloadURL((ContentHolder) holderRef.getObject(), 
				(ApplicationData) dataRef.getObject()).toString();
	}

	public static String getFileDownloadLaunchURL(  ObjectReference holderRef,
			ObjectReference dataRef,
			String launchWindowName,
			int downloadRouting,
			boolean rememberSettings) 
	throws WTException {

		logger.debug("ContentHtmlUtils.getFileDownloadLaunchURL IV");

		return ContentHelper.getDownloadURL((ContentHolder) holderRef.getObject(), 
				(ApplicationData) dataRef.getObject()).toString();
	}


	/**
	 * Same result as the object form of getDownloadRoutingURLNoWrapper, with both objects taken
	 * from their references first.
	 */
	public static String getDownloadRoutingURLNoWrapper(
			ObjectReference holderRef,
			ObjectReference dataRef,
			int downloadRouting,
			boolean rememberSettings, 
			boolean downloadStructure) throws WTException {

		logger.debug("ContentHtmlUtils.getDownloadRoutingURLNoWrapper ObjectReference version");

		String urlString;

		// construct your url
		urlString = ContentHelper.getDownloadURL((ContentHolder) holderRef.getObject(), 
				(ApplicationData) dataRef.getObject()).toString();

		return urlString;
	} 


	/**
	 * Builds the localized popup-blocker text on first use and caches it in a static field, so
	 * every later caller gets the same text whatever their locale.
	 */
	static public String getPopupBlockerMessage() {
		logger.debug("ContentHtmlUtils.getPopupBlockerMessage():  entering - POPUP_BLOCKER_RESPONSE = "
				+ POPUP_BLOCKER_RESPONSE );
		// The cache check is not synchronized, so concurrent first calls may each build the
		// message before one of them stores it.
		if( ( null == POPUP_BLOCKER_RESPONSE ) || POPUP_BLOCKER_RESPONSE.length() == 0 ) {
			String message;
			try {
				logger.debug( "ContentHtmlUtils.getPopupBlockerMessage(): entering try block" );
				// The server codebase URL is the message parameter; if it cannot be read, the
				// message is formatted with no parameters.
				Object[] param = { WTProperties.getServerCodebase().toExternalForm() };  // If we add more params, just add them here.
				message = WTMessage.getLocalizedMessage(
						RESOURCE, "63", param );
				logger.debug( "ContentHtmlUtils.getPopupBlockerMessage(): leaving try block" );
			} catch ( IOException ioe ) {
				logger.debug( "ContentHtmlUtils.getPopupBlockerMessage(): entering catch block" );
				message = WTMessage.getLocalizedMessage(
						RESOURCE, "63", null );
			}
			// The text is escaped for embedding in a double-quoted JavaScript literal, which is
			// how every wfalert call here uses it.
			POPUP_BLOCKER_RESPONSE = escapeForJavascriptDisplay( message );
		}
		logger.debug("ContentHtmlUtils.getPopupBlockerMessage():  leaving - POPUP_BLOCKER_RESPONSE = "
				+ POPUP_BLOCKER_RESPONSE );
		return POPUP_BLOCKER_RESPONSE;
	}

	/**
	 * Escapes a value for a JavaScript string literal delimited by either quote type; null stays
	 * null.
	 */
	private static String escapeForJavascriptString( String value ) {
		// Callers that concatenate the result into script get the text "null" when the input was
		// null.
		if( value == null ) {
			return null;
		}
		// The sixteen extra characters of capacity cover a few escapes before the buffer has to
		// grow.
		StringBuffer escaped = new StringBuffer( value.length() + 16 );
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			switch( c ) {
				case '\\': escaped.append( "\\\\" ); break;
				case '\'': escaped.append( "\\'" ); break;
				case '"': escaped.append( "\\\"" ); break;
				// Angle brackets become hex escapes so a value such as "</script>" cannot close
				// the surrounding script element; for example "a<b" becomes "a\x3Cb".
				case '<': escaped.append( "\\x3C" ); break;
				case '>': escaped.append( "\\x3E" ); break;
				case '\n': escaped.append( "\\n" ); break;
				case '\r': escaped.append( "\\r" ); break;
				// U+2028 and U+2029 count as line terminators in older JavaScript string literals,
				// so they are written as escapes.
				case '\u2028': escaped.append( "\\u2028" ); break;
				case '\u2029': escaped.append( "\\u2029" ); break;
				default: escaped.append( c );
			}
		}
		return escaped.toString();
	}

	/**
	 * Puts a backslash before every single and double quote, for example He said "hi" becomes He
	 * said \"hi\"; the argument must not be null, because the StringBuffer constructor throws
	 * NullPointerException for a null string.
	 */
	static public String escapeForJavascriptDisplay( String string ) {
		// Other characters such as backslashes and newlines are left unchanged, unlike
		// escapeForJavascriptString.
		StringBuffer unescapedString = new StringBuffer( string );
		if( unescapedString.length() > 0 ) {
			// length is re-read on each pass because every replacement makes the buffer one
			// character longer.
			for( int index = 0, length = unescapedString.length(); index < length; length = unescapedString.length() ) {
				if( unescapedString.charAt( index ) == '"' ) {
					// Skipping two characters steps over both the added backslash and the quote,
					// so the same quote is not escaped again.
					unescapedString = unescapedString.replace( index, index + 1, "\\\"" );
					index += 2;
				} else if( unescapedString.charAt( index ) == '\'' ) {
					unescapedString = unescapedString.replace( index, index + 1, "\\'" );
					index += 2;
				} else {
					index++;
				}
			}
		}
		return unescapedString.toString();
	}
	
	/**
	 * Decides whether to write a Content-Disposition filename header for name and writes it only
	 * when the URL does not already end with a simple name and the name encodes to printable
	 * ASCII.
	 */
	public static void setFileName(HTTPRequest httpRequest, HTTPResponse httpResponse, String name){
		boolean isIE = false;
		try {
			// If IE detection fails, the request is handled as if it came from another browser.
			isIE = ContentHttp.isRequestFromIE(httpRequest);
		} catch (WTException w) {
			//if we can't tell whether the client is IE or not, leave isIE as false
			w.printStackTrace();
		} 
		
		boolean fixIE = false;
		// fixIE only holds for IE when ATTACHMENT_DOWNLOAD is on; IE requests without it return at
		// once with no header.
		if (isIE && ATTACHMENT_DOWNLOAD) {
			fixIE = true;
		}
		if (!fixIE && isIE) {
			return;	
		}

		// Stays empty for inline disposition; only fixIE adds the attachment prefix.
		String disposition = "";
		// first determine name from path_info
		String path_info = httpRequest.getProperty( "cgi.path_info", "" );

		// second, determine if name is simple
		// (i.e. has no spaces or double quotes) so Content-Disposition
		// does not need filename
		int space = name.indexOf( ' ' );
		int quote = name.indexOf( '"' );
		// A simple name has no spaces or double quotes, for example report.pdf; my report.pdf is
		// not simple.
		boolean simpleName = ((space < 0) && (quote < 0));

		//Gatekeeper to not proceed if simpleName is true and url contains simpleName
        if(!fixIE && simpleName && path_info.endsWith(name)){
            // When the URL path already ends with a simple name the browser can take the name from
            // the URL, so no header is written.
            return;
        }

        String displayFileName = null;
        // The name is encoded with the request's encoding; an unsupported or null encoding throws,
        // and the catch below falls back to the original name.
        String encoding = httpRequest.getEncoding();
		try {
            byte fileNameBytes[] = name.getBytes(encoding);
            for(int i=0;i < fileNameBytes.length;i++)
            {
                // Java bytes are signed, so any byte of 0x80 or above is negative and fails the
                // lower test; a UTF-8 name with é, encoded as 0xC3 0xA9, therefore returns without
                // a header.
                if(fileNameBytes[i] < 0x20 || fileNameBytes[i] > '~')
                {
                    return;
                }
            }
            //construct string from byte[]
            displayFileName = new String(fileNameBytes, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // On an encoding failure the original name is used unchanged, including any non-ASCII
            // characters.
            displayFileName = name;
        }
        //Gatekeeper to not proceed if simpleName is true and displayFileName still contains simpleName
        if(simpleName && !fixIE && path_info.endsWith(displayFileName)) {
            // Repeats the URL check with the converted name for paths that end with that form.
            return;
        }
        

        // optionally supply Content-Disposition header which attempts
		// to fix the name browsers (usually IE) pick from the URL.
 
		if( fixIE ) {
			// With fixIE the header becomes, for example, attachment; filename="my report.pdf".
			disposition = "attachment; ";
		}

 		// set file name header
        displayFileName = displayFileName.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled again.
        httpResponse.setHeader( "Content-Disposition", disposition + "filename=\"" + displayFileName + "\"" );

		logger.debug( "DEBUG: Content-Disposition: attachment; filename=\"" + displayFileName + "\"" );
        
	}


}
