/*
 * Works out where a content file can be downloaded from and builds the download URLs for it. The
 * source can be the master vault, a copy at the preferred replica site, the site nearest to that
 * site by proximity value, or an ad hoc pull into a caching vault. The batched getAlternativeURLs
 * path and the single-item getRedirectURLs path both find stored items through
 * getItemsAtPreferredSite and getQueryForContentSites, check download access, dispatch
 * read-content events and pass folder, file and replica data to buildURL2DownloadContent, which
 * adds a lock-guarded counter and signs the URL. On the HTTP side, redirectDownload can answer
 * with a page listing those URLs, and replaceInputStream parses such a page and opens the first
 * URL that answers 200 without a gateway error. The MethodContext keys forceDownload and
 * multi_object_download steer URL parameters and the access-check path across these calls.
 */
package wt.fv.master;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessHelper;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentHttp;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fv.FileFolder;
import wt.fv.FileNameUSNPool;
import wt.fv.FvException;
import wt.fv.FvFolder;
import wt.fv.FvItem;
import wt.fv.FvProperties;
import wt.fv.FvServerHelper;
import wt.fv.FvVault;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitor;
import wt.intersvrcom.SiteProximity;
import wt.intersvrcom.SiteSecurity;
import wt.intersvrcom.SiteToSitePrincipalLink;
import wt.intersvrcom.StandardInterSvrComService;
import wt.intersvrcom.URLAuthenticator;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.projmgmt.ProjMgmtHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.representation.RepresentationHelper;
import wt.security.NetAccess;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.EncodingConverter;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.transport.Pipe;
import wt.wrmf.transport.PipeFactory;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

/**
 * Every member is static. The shared state is the URL counter guarded by uniqueURLLock, plus the
 * bundle held in rb.
 */
public class RedirectDownload {

    /**
     * Base name of the resource bundle used for page text, localized messages and the FvExceptions
     * thrown while building previous-content data.
     */
    private static final String RESOURCE = "wt.fv.master.masterResource";
    private static final String CLASSNAME = RedirectDownload.class.getName();
    private static final Logger logger = LogR.getLogger("wt.fv.master");
    /**
     * Loaded once, when the class initializes, with the WTContext locale of that moment. The HTML
     * page helpers load their own bundle with the session locale instead.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
    private static final String CONTENT_RESOURCE = "wt.content.contentResource";
    public static final String THE_CLASS_NAME = "wt.fv.master.RedirectDownload";
    public static final String DOWNLOAD_METHOD = "redirectDownload";
    /**
     * Class and method for URLs served by a replica site. buildURL2DownloadContent appends the
     * class after the servlet path and in the mk parameter, and hands the method to
     * GatewayURL.buildPathInfo.
     */
    private static final String DOWNLOAD_HELPER_CLASS = "wt.fv.replica.StandardReplicaService";
    private static final String DOWNLOAD_REPLICA_METHOD = "doDownload";
    private static final String QUESTION_SIGN = "?";
    private static final String SLESH_SIGN = "/";
    private static final String AND_SIGN = "&";
    private static final String EQUAL_SIGN = "=";
    /**
     * Wrapper element written around each link on the redirect page. getURLs recognizes link lines
     * by this text, so the writer and the parser must keep the same value.
     */
    private static final String REDIRECT_TO_TAG = "redirect_to";
    private static final String HEADER_TAG = "h2";
    private static final String LIST_TAG = "ul";
    private static final String LIST_ITEM_TAG = "li";
    private static final String LINK_TAG = "href";
    private static final String CONTENT_TYPE_TAG = "Content-Type";
    private static final String CONTENT_TYPE_VALUE = "text/html";
    /**
     * Counterpart of DOWNLOAD_HELPER_CLASS and DOWNLOAD_REPLICA_METHOD, used when the site that
     * serves the content is the local master.
     */
    private static final String SIGNED_DIRECT_MASTER_DOWNLOAD_CLASS = "wt.fv.master.StandardMasterService";
    private static final String SIGNED_DIRECT_MASTER_DOWNLOAD_METHOD = "doDirectDownload";
    /**
     * MethodContext key. While it is present, checkDownloadAccess tests each item itself instead
     * of delegating to ContentDownloadAccessHelper. getSignedDirectMasterURLs sets it around its
     * access loop.
     */
    private static final String MULTI_OBJECT_DOWNLOAD = "multi_object_download";
    /**
     * Guards urlUniquenessCounter, which getUniqueCounterValue reads and advances for every URL
     * built, from any thread.
     */
    private static final Object uniqueURLLock = new Object();
    private static int urlUniquenessCounter = 0;

    static {
        // With MasterProperties.VERBOSE set, the shared wt.fv.master logger is opened to every
        // level at class load. Any code logging under that name is affected.
        if (MasterProperties.VERBOSE) {
            logger.setLevel(Level.ALL);
        }
    }

    /**
     * Result holder for getMasteredOnReplicaDescriptor: the id of the replica folder and the
     * stored name of the item found there. Both fields keep their defaults until that method fills
     * them.
     */
    static class MasteredOnReplicaDescriptor {

        long folderId;
        String replicaFileName;

        MasteredOnReplicaDescriptor() {
        }
    }

    /**
     * Takes the file name from the last segment of the CGI path info and defers to the
     * three-argument redirectDownload, where an ofn query parameter still overrides it.
     */
    public static void redirectDownload(HTTPRequest request, HTTPResponse response)
            throws WTException, IOException, PropertyVetoException {
        String pathInfo = request.getProperty("cgi.path_info", "");
        // Example: path info /x/y/report.pdf gives index 4 and file name report.pdf. With no
        // slash, lastIndexOf returns -1 and the whole path info is used. An absent property gives
        // an empty name.
        int i = pathInfo.lastIndexOf('/');
        String fileName = pathInfo.substring(i + 1);
        RedirectDownload.redirectDownload(request, response, fileName);
    }

    /**
     * Reads a page in the form redirectDownload writes, collects the href values of its
     * redirect_to lines in page order, and returns the stream of the first URL that
     * getInputStream(Vector) accepts. The page is read to its end before any connection is opened.
     */
    public static InputStream replaceInputStream(InputStream inp)
            throws IOException {
        Vector urls = RedirectDownload.getURLs(inp);
        return RedirectDownload.getInputStream(urls);
    }

    /**
     * Asks MasterHelper.service for the alternative URLs of this content and opens the first
     * usable one. Returns null when the service gives none, so callers must fall back to another
     * download path themselves.
     */
    public static DownloadInpStream getInputStream(ApplicationData data,
            ContentHolder holder, boolean sign)
            throws IOException, WTException {
        logger.debug("before call to local service");
        Vector v_urls = MasterHelper.service.getAlternativeURLs(data, holder, sign);
        logger.debug("after call to local service");
        if ((logger.isDebugEnabled()) && (v_urls != null)) {
            for (int i = 0; i < v_urls.size(); i++) {
                logger.debug("URL: " + v_urls.elementAt(i));
            }
        }

        if ((v_urls != null) && (v_urls.size() != 0)) {
            InputStream in = RedirectDownload.getInputStream(v_urls);
            return new DownloadInpStream(in);
        }

        return null;
    }

    /**
     * Returns the alternative URLs, built with signing and with the plain download URL added. When
     * the list comes back empty, the download URL from ContentHelper.getDownloadURL is added as
     * its only entry. Example: content with no reachable site copy yields a one-element vector
     * holding that plain URL.
     */
    public static Vector getMirrorURLs(ApplicationData data, ContentHolder holder)
            throws QueryException, WTException, IOException {
        Vector v_urls = RedirectDownload.getAlternativeURLs(data, holder);
        if (v_urls == null) {
            v_urls = new Vector();
        }

        if (v_urls.size() <= 0) {
            URL defaultURL =
                    ContentHelper.getDownloadURL(holder, data, false);
            v_urls.addElement(defaultURL.toString());
        }

        return v_urls;
    }

    /**
     * Signs, and leaves the original file name to be taken from the content itself further down
     * the chain.
     */
    public static URL getPreferredURL(ApplicationData data, ContentHolder holder)
            throws QueryException, WTException, IOException {
        return getPreferredURL(data, holder, true, (String) null);
    }

    /**
     * Tries the URLs in list order. The first stream that passes is returned: it must have a
     * connection opened through NetAccess, an HTTP status of 200 from parseHTTPResponse and, for
     * every URL but the last, a first 64 bytes without a gateway-exception title. A rejected
     * candidate other than the last one is closed before the next is tried. An empty list returns
     * null. An IOException from any URL is rethrown at once.
     */
    private static InputStream getInputStream(Vector URLs)
            throws IOException {
        URL url = null;
        URLConnection urlConnection = null;
        InputStream in = null;
        Enumeration e = URLs.elements();
        boolean gotRightInputStream = false;
        int count = 0;
        // The continue statements jump back to this test, so setting gotRightInputStream is what
        // stops further URLs from being tried.
        while ((e.hasMoreElements()) && (!gotRightInputStream)) {
            if (logger.isDebugEnabled()) {
                logger.debug("The " + count);
                if (count == 1) {
                    logger.debug("st");
                } else if (count == 2) {
                    logger.debug("nd");
                } else if (count == 3) {
                    logger.debug("rd");
                } else {
                    logger.debug("th");
                }
            }
            String urlString1 = (String) e.nextElement();
            logger.debug(" URL is " + urlString1);
            url = new URL(urlString1);
            urlConnection = null;
            count++;
            try {
                urlConnection = url.openConnection();
                logger.debug("Connection is opened");
                NetAccess netaccess = NetAccess.getNetAccess();
                logger.debug("Got Net Access");
                netaccess.connect(urlConnection);
                logger.debug("Tried to Connect");
                if (urlConnection != null) {
                    logger.debug("urlConnection is not null");
                    in = urlConnection.getInputStream();
                    // When a body stream exists it is wrapped in a 64-byte pushback stream. That
                    // capacity must stay at least as large as the 64-byte head that
                    // inputStreamIsValid reads and pushes back, or unread would throw.
                    if (in != null) {
                        in = new PushbackInputStream(in, 64);
                        logger.debug("Got Input Stream");
                        // The status is parsed from the raw status line. A status line that cannot
                        // be parsed counts as 200, so such a response goes on to the body check.
                        int responseCode = RedirectDownload.parseHTTPResponse(urlConnection);
                        logger.debug("Got response code " + responseCode);
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            logger.debug("Failed");
                            if (e.hasMoreElements()) {
                                in.close();
                            }
                            continue;
                        }
                        // the last URL is accepted without validating its content
                        if (((e.hasMoreElements()) && (inputStreamIsValid((PushbackInputStream) in))) || (!e.hasMoreElements())) {
                            logger.debug("Success");
                            gotRightInputStream = true;
                            continue;
                        }

                        logger.debug("The responce code is 200 but an exception is "
                                + "returned by getway.");
                        in.close();
                        continue;
                    }

                    logger.debug("Null input stream");
                    continue;
                }

                logger.debug("urlConnection is null");
            } catch (IOException ioexception) {
                logger.debug("IO Exception caught at wt.fv.master."
                        + "RedirectDownload/getInputStream(Vector URLs):",
                        ioexception);
                throw ioexception;
            }
        }
        return in;
    }

    /**
     * Reads up to 64 bytes, splits them into lines and scans until a trimmed, lower-cased line
     * starts with <title>. If that line contains http gateway exception after its first character,
     * the stream is invalid. Any other title line ends the scan as valid, and so does the lack of
     * a title line. Example: <TITLE>HTTP Gateway Exception</TITLE> lowers to a line where the
     * phrase sits at index 7, so false is returned. Only text within those 64 bytes is seen.
     */
    private static boolean inputStreamIsValid(PushbackInputStream pbStream)
            throws IOException {
        logger.debug("Started stream validation.");
        boolean isValid = true;
        boolean checkContinue = true;
        int bufferSize = 64;
        byte[] streamBuffer = new byte[bufferSize];
        // One read may return fewer than 64 bytes, and only what arrived is inspected and pushed
        // back. A result of -1 at end of stream skips both steps and the stream counts as valid.
        int byteBufferLength = pbStream.read(streamBuffer);
        if (byteBufferLength >= 0) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(streamBuffer,
                    0, byteBufferLength);

            // The bytes are decoded with the platform default charset, since the reader is built
            // without one.
            BufferedReader headStreamReader = new BufferedReader(new InputStreamReader(byteStream));
            String headString;
            while (((headString = headStreamReader.readLine()) != null)
                    && (isValid) && (checkContinue)) {
                logger.debug("The line is " + headString);
                headString = headString.trim();
                headString = headString.toLowerCase();
                logger.debug("The line in lowcase is " + headString);
                String TITLE = "<title>";
                if (headString.startsWith(TITLE)) {
                    logger.debug("Got title line");
                    String exception = "http gateway exception";
                    if (headString.indexOf(exception) > 0) {
                        logger.debug("Got gateway exception");
                        isValid = false;
                    } else {
                        // A title without the phrase settles the check, so later lines are not
                        // read.
                        checkContinue = false;
                    }
                }
            }
        }
        // push the inspected head back so the caller reads the whole stream
        if (byteBufferLength > 0) {
            pbStream.unread(streamBuffer, 0, byteBufferLength);
        }
        return isValid;
    }

    /**
     * Writes the page that replaceInputStream and getURLs parse: a localized MULTIPLE_CHOICES
     * heading followed by the link list. generateHTMLPagePutList flushes the writer but does not
     * close it.
     */
    private static void generateRedirectHTMLPage(PrintWriter out,
            Enumeration URLs) {
        RedirectDownload.generateHTMLPagePutHeader(out,
                RedirectDownload.getLocalizedMessage(RESOURCE,
                "MULTIPLE_CHOICES"));
        RedirectDownload.generateHTMLPagePutList(out, URLs);
    }

    /**
     * Loads the bundle for the session locale and returns the text for ruleKey. Any failure, such
     * as a missing bundle or key or a null session locale, prints the stack trace and returns
     * null. The heading then shows the text null.
     */
    private static String getLocalizedMessage(String rNameKey,
            String ruleKey) {
        ResourceBundle rb = null;

        String returnVal = null;
        try {
            Locale locale = SessionHelper.getLocale();
            rb = ResourceBundle.getBundle(rNameKey, locale);
            returnVal = rb.getString(ruleKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * The opening and closing redirect_to tags bracket each link, so getURLs can tell link lines
     * from the other lines of the page.
     */
    private static void generateHTMLPageOpenWCR(PrintWriter out) {
        out.print("<" + REDIRECT_TO_TAG + ">");
    }

    private static void generateHTMLPageCloseWCR(PrintWriter out) {
        out.print("</");
        out.print(REDIRECT_TO_TAG + ">");
    }

    /**
     * The header text is written as given, without escaping.
     */
    private static void generateHTMLPagePutHeader(PrintWriter out,
            String headerText) {
        out.println("<" + HEADER_TAG + "> " + headerText + " </" + HEADER_TAG + ">");
    }

    /**
     * Writes each URL as one line of the form <li><redirect_to><a
     * href=URL>label</a></redirect_to>, so every link sits on its own line as getURLs expects.
     * Every link but the last gets the label stored under key 1 of the master bundle; the last
     * gets key 2. The bundle is loaded only when the session locale is non-null. A WTException
     * from the locale lookup is printed and leaves the bundle unloaded.
     */
    private static void generateHTMLPagePutList(PrintWriter out,
            Enumeration URLs) {
        out.println("<" + LIST_TAG + ">");
        ResourceBundle rb = null;
        try {
            Locale locale = SessionHelper.getLocale();
            if (locale != null) {
                rb = ResourceBundle.getBundle(RESOURCE, locale);
            }
        } catch (WTException ex) {
            ex.printStackTrace();
        }
        while (URLs.hasMoreElements()) {
            out.print("<" + LIST_ITEM_TAG + ">");
            RedirectDownload.generateHTMLPageOpenWCR(out);
            out.print("<a href=");
            // The href value is not quoted, so encodeHrefValue escapes every character that could
            // end or break it. That includes any > that would otherwise cut the URL short when
            // getURLs searches for the closing >.
            out.print(encodeHrefValue((String) URLs.nextElement()));
            if (URLs.hasMoreElements()) {
                out.print(">" + rb.getString("1") + "</a>");
            } else {
                out.print(">" + rb.getString("2") + "</a>");
            }
            RedirectDownload.generateHTMLPageCloseWCR(out);
            out.println("");
        }
        out.println("</" + LIST_TAG + ">");
        out.flush();
    }

    /**
     * Percent-encodes, as two upper-case hex digits, each character at or below space, both quote
     * marks, the angle brackets, the backtick and DEL. All other characters are copied unchanged,
     * and null gives an empty string. Existing % signs are not touched, so an already-encoded URL
     * keeps its escapes. Example: a b"c becomes a%20b%22c.
     */
    private static String encodeHrefValue(String url) {
        if (url == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c <= ' ') || (c == '"') || (c == '\'') || (c == '<') || (c == '>')
                    || (c == '`') || (c == 0x7f)) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Vector getURLs(InputStream inp)
            throws IOException {
        BufferedReader httpStreamReader = new BufferedReader(new InputStreamReader(inp));
        Vector URLs = new Vector();
        String sLine;
        logger.debug("In GetURLs");
        while ((sLine = httpStreamReader.readLine()) != null) {
            logger.debug("the line is " + sLine);
            int i = sLine.indexOf(RedirectDownload.REDIRECT_TO_TAG);
            if (i >= 0) {
                int j = sLine.indexOf(RedirectDownload.LINK_TAG);
                if (j >= 0) {
                    int k = sLine.indexOf(RedirectDownload.EQUAL_SIGN, j);
                    if (k >= 0) {
                        int s = k + 1;
                        while ((s < sLine.length())
                                && ((sLine.charAt(s) == ' ')
                                || (sLine.charAt(s) == '\t')
                                || (sLine.charAt(s) == '\n'))) {
                            s++;
                        }

                        int e = sLine.indexOf(">", s);
                        String URLString = sLine.substring(s, e);
                        logger.debug("Just read the url: " + URLString);

                        URLs.addElement(URLString);
                    }
                }
            }
        }

        return URLs;
    }

    /**
     * Reads header field 0, the status line, skips to the first non-blank after its first space,
     * and parses the next three characters. Example: HTTP/1.1 404 Not Found gives 404. Any failure
     * is swallowed and 200 is returned. Failures include a null status line from a connection
     * without one, and text that is not a number.
     */
    private static int parseHTTPResponse(URLConnection urlConnection)
            throws IOException {
        int localPropResponsCode = HttpURLConnection.HTTP_OK;
        try {
            String statusString = urlConnection.getHeaderField(0);
            int i = statusString.indexOf(' ');
            while (statusString.charAt(i) == ' ') {
                i++;
            }

            localPropResponsCode = Integer.parseInt(statusString.substring(i, i + 3));
            logger.debug("Response code is " + localPropResponsCode);
        } catch (Exception e) {
            logger.debug("exception");
        }

        return localPropResponsCode;
    }

    /**
     * Passes a null site and a null site security to the full builder, so any signing calls
     * URLAuthenticator.sign with both null.
     */
    private static String buildURL2DownloadContent(String dstServerName,
            String methodCls, String methodName,
            long userId, long adId, long folderId,
            String folderClassName, String originalFileName, String fileName,
            String mimeType, boolean isSign, long size, long replicaId)
            throws WTException {
        return buildURL2DownloadContent(dstServerName, methodCls, methodName,
                userId, adId, folderId, folderClassName, originalFileName,
                fileName, mimeType, isSign, null, null,
                size, replicaId);
    }

    /**
     * Builds the URL for a direct download of a stored file. The path is servletPath/methodCls,
     * run through GatewayURL.buildPathInfo with the method name and the original file name. The
     * query string is then appended: folderId, ft, userid, adId, fileName, refsize, mime, mk, ofn,
     * c and riid, plus forceDownload when the MethodContext holds true or false. Only ofn is
     * escaped; the stored file name and the MIME type go in raw. When sign is true, the finished
     * string is signed with the given site and security.
     */
    private static String buildURL2DownloadContent(String servletPath,
            String methodCls, String methodName,
            long userId, long adId, long folderId,
            String folderClassName, String originalFileName, String fileName,
            String mimeType, boolean sign, Site site,
            SiteSecurity sitesecurity, long size, long replicaId)
            throws WTException {
        String cgiPathInfo = new String();
        cgiPathInfo = cgiPathInfo.concat(servletPath).concat(RedirectDownload.SLESH_SIGN).concat(methodCls);
        String params = new String();
        // ft is the folder class mapped through
        // RedirectDownloadConstants.FOLDER_TYPE_CLASS_TO_URL_PARAM_MAP. c is a fresh counter
        // value, so two URLs built for the same content still differ. Example: folder 12, user 5,
        // content 7, size 1024 and no replica give a query that starts ?folderId=12&ft=, carries
        // userid=5, adId=7 and refsize=1024, and ends &c=N&riid=-1, where N is the counter value.
        params = params.concat(RedirectDownload.QUESTION_SIGN).concat("folderId").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(folderId)).concat(RedirectDownload.AND_SIGN).concat("ft").concat(RedirectDownload.EQUAL_SIGN).concat((String) RedirectDownloadConstants.FOLDER_TYPE_CLASS_TO_URL_PARAM_MAP.get(folderClassName)).concat(RedirectDownload.AND_SIGN).concat("userid").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(userId)).concat(RedirectDownload.AND_SIGN).concat("adId").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(adId)).concat(RedirectDownload.AND_SIGN).concat("fileName").concat(RedirectDownload.EQUAL_SIGN).concat(fileName).concat(RedirectDownload.AND_SIGN).concat("refsize").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(size)).concat(RedirectDownload.AND_SIGN).concat("mime").concat(RedirectDownload.EQUAL_SIGN).concat(mimeType).concat(RedirectDownload.AND_SIGN).concat("mk").concat(RedirectDownload.EQUAL_SIGN).concat(methodCls).concat(RedirectDownload.AND_SIGN).concat("ofn").concat(RedirectDownload.EQUAL_SIGN).concat(EncodingConverter.escape(originalFileName)).concat(RedirectDownload.AND_SIGN).concat("c").concat(RedirectDownload.EQUAL_SIGN).concat("" + getUniqueCounterValue()).concat(RedirectDownload.AND_SIGN).concat("riid").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(replicaId));

        // forceDownload comes from the MethodContext, not the request. A missing context, a
        // missing value or any value other than true or false adds nothing.
        MethodContext mc = MethodContext.getContext();
        String forceDownload = "";
        if (mc != null) {
            forceDownload =
                    (String) mc.get("forceDownload");
        }
        logger.debug("forceDownload from MethodContext=" + forceDownload);
        if (forceDownload != null) {
            if (forceDownload.equals("true") || forceDownload.equals("false")) {
                params = params.concat(RedirectDownload.AND_SIGN).concat(
                        "forceDownload").concat(
                        RedirectDownload.EQUAL_SIGN).concat(forceDownload);
            }
        }
        // The query string is appended after buildPathInfo, so only the path part passes through
        // it.
        cgiPathInfo = GatewayURL.buildPathInfo(cgiPathInfo, methodName,
                originalFileName, null).concat(params);

        if (logger.isDebugEnabled()) {
            logger.debug("the current URL is " + cgiPathInfo);
        }

        if (sign) {
            cgiPathInfo = URLAuthenticator.sign(cgiPathInfo, sitesecurity, site);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("the signed URL is " + cgiPathInfo);
        }

        return cgiPathInfo;
    }

    /**
     * Builds the URL for doIndirectDownLoad, the ad hoc caching case. It carries the target vault,
     * the pipe class name, the AdHocCaching flag and, when given, the pull URL of a copy held
     * elsewhere. fileName is optional here. Both callers pass the placeholder item's sequence
     * number as fileName and an already encoded pull URL, because the url value is appended
     * without escaping. Unlike the folder builder, this one adds no forceDownload.
     */
    private static String buildURL2DownloadContent(String servletPath,
            String methodCls, String methodName,
            long userId, long adId, long vaultId,
            String originalFileName, String fileName, String mimeType,
            String pullUrl, String pipe, boolean sign, Site site,
            SiteSecurity sitesecurity, boolean addHoc, long size,
            long replicaId)
            throws WTException {
        String cgiPathInfo = new String();
        cgiPathInfo = cgiPathInfo.concat(servletPath).concat(RedirectDownload.SLESH_SIGN).concat(methodCls);
        String params = new String();
        params = params.concat(RedirectDownload.QUESTION_SIGN).concat("vaultId").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(vaultId)).concat(RedirectDownload.AND_SIGN).concat("userid").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(userId)).concat(RedirectDownload.AND_SIGN).concat("adId").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(adId));
        // With a null fileName the parameter is left out entirely.
        if (fileName != null) {
            params = params.concat(RedirectDownload.AND_SIGN).concat("fileName").concat(RedirectDownload.EQUAL_SIGN).concat(fileName);
        }

        params = params.concat(RedirectDownload.AND_SIGN).concat("refsize").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(size)).concat(RedirectDownload.AND_SIGN).concat("mime").concat(RedirectDownload.EQUAL_SIGN).concat(mimeType).concat(RedirectDownload.AND_SIGN).concat("pipe").concat(RedirectDownload.EQUAL_SIGN).concat(pipe).concat(RedirectDownload.AND_SIGN).concat("mk").concat(RedirectDownload.EQUAL_SIGN).concat(methodCls).concat(RedirectDownload.AND_SIGN).concat("ofn").concat(RedirectDownload.EQUAL_SIGN).concat(EncodingConverter.escape(originalFileName)).concat(RedirectDownload.AND_SIGN).concat("c").concat(RedirectDownload.EQUAL_SIGN).concat("" + getUniqueCounterValue()).concat(RedirectDownload.AND_SIGN).concat("riid").concat(RedirectDownload.EQUAL_SIGN).concat(Long.toString(replicaId)).concat(RedirectDownload.AND_SIGN).concat(
                "AdHocCaching").concat(
                RedirectDownload.EQUAL_SIGN).concat(String.valueOf(addHoc));
        // The pull URL is the last parameter before signing.
        if (pullUrl != null) {
            params = params.concat(RedirectDownload.AND_SIGN).concat("url").concat(RedirectDownload.EQUAL_SIGN).concat(pullUrl);
        }
        cgiPathInfo = GatewayURL.buildPathInfo(cgiPathInfo, methodName, originalFileName, null).concat(params);

        if (logger.isDebugEnabled()) {
            logger.debug("the current URL is " + cgiPathInfo);
        }

        if (sign) {
            cgiPathInfo = URLAuthenticator.sign(cgiPathInfo, sitesecurity, site);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("the signed URL is " + cgiPathInfo);
        }

        return cgiPathInfo;
    }

    /**
     * Overload chain: the variants without a sign flag all sign, and the variants without
     * addDownloadURL add the plain download URL.
     */
    protected static Vector getAlternativeURLs(ApplicationData data,
            ContentHolder holder,
            String executeFileName)
            throws QueryException, WTException, IOException {
        return RedirectDownload.getAlternativeURLs(data, holder, true, executeFileName);
    }

    protected static Vector getAlternativeURLs(ApplicationData data,
            ContentHolder holder)
            throws QueryException, WTException, IOException {
        return getAlternativeURLs(data, holder, true);
    }

    public static Vector getAlternativeURLs(ApplicationData data,
            ContentHolder holder,
            boolean addDownloadURL, String fileName)
            throws QueryException, WTException, IOException {
        return getAlternativeURLs(data, holder, addDownloadURL, true, fileName);
    }

    /**
     * Batched form. In the non-master path, file names missing from fileNames are filled in from
     * each data's own name, in the map passed here.
     */
    public static WTKeyedMap getAlternativeURLs(WTValuedMap contentMap,
            boolean addDownloadURL, WTKeyedMap fileNames)
            throws QueryException, WTException, IOException {
        return getAlternativeURLs(contentMap, addDownloadURL, true, fileNames);
    }

    public static Vector getAlternativeURLs(ApplicationData data,
            ContentHolder holder, boolean addDownloadURL)
            throws QueryException, WTException, IOException {
        return getAlternativeURLs(data, holder, addDownloadURL, true, (String) null);
    }

    /**
     * For each ApplicationData key of contentMap, computes the ordered list of download URLs under
     * the current preferred site. With the master preferred, an entry holds at most the signed
     * direct master URL. Otherwise content at a live preferred site is used directly, and other
     * content is searched for there. Content still missing may be cached ad hoc if caching is on,
     * the site principal can read it and it is large enough. The rest is served from the nearest
     * live site or its own store. No preferred site returns null.
     */
    private static WTKeyedMap getAlternativeURLs(WTValuedMap contentMap, boolean addDownloadUrl, boolean sign,
            WTKeyedMap fileNames)
            throws QueryException, WTException, IOException {
        // A missing preferred site returns null rather than an empty map. The single-item
        // getAlternativeURLs turns that null into an empty vector.
        Site preferredSite = PreferencesModel.getCurrentPreferredSite();
        if (preferredSite == null) {
            logger.debug("preferred site should never be null");
            return null;
        }

        // Every key starts with an empty list, so keys for which no URL can be built still appear
        // in the result.
        WTKeyedMap alternativeUrlContentMap = new WTKeyedHashMap();
        Collection<ApplicationData> keys = (Collection<ApplicationData>) contentMap.wtKeySet().persistableCollection();
        for (ApplicationData key : keys) {
            alternativeUrlContentMap.put(key, new ArrayList<String>());
        }

        // With the master preferred, getSignedDirectMasterURL does the whole job: access checks,
        // signing, and a null URL where no local copy exists, which leaves that list empty. The
        // plain download URL is not added in this branch, whatever addDownloadUrl says.
        if (preferredSite.isLocalMaster()) {
            logger.debug("preferred site is Local Master. Getting direct master url");
            WTKeyedMap signedMasterUrls = RedirectDownload.getSignedDirectMasterURL(contentMap, fileNames);
            for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) signedMasterUrls.entrySet()) {
                String masterUrl = (String) entry.getValue();
                if (masterUrl != null) {
                    List<String> masterUrlList = new ArrayList<String>();
                    masterUrlList.add(masterUrl);
                    alternativeUrlContentMap.put(entry.getKey(), masterUrlList);
                }
            }
            return alternativeUrlContentMap;
        } else {
            // Missing file names are filled in from each data's own name directly in the map the
            // caller passed, so the caller sees these additions.
            if (fileNames == null) {
                fileNames = new WTKeyedHashMap();
            }

            Collection<ApplicationData> keysToUpdate = (Collection<ApplicationData>) contentMap.wtKeySet().persistableCollection();

            for (ApplicationData key : keysToUpdate) {
                if (fileNames.get(key) == null) {
                    fileNames.put(key, key.getFileName());
                }
            }

            // userId stays -1 when no session principal is set. It is sent as the userid
            // parameter.
            WTPrincipal prt = (WTPrincipal) SessionHelper.getPrincipal();
            long userId = -1;
            if (prt != null) {
                ObjectIdentifier oi = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(prt);
                userId = oi.getId();
            }
            WTCollection collection = contentMap.wtKeySet();
            // Stream data must be inflated before getStreamData().getObject() is read below. The
            // true flag allows one refresh-and-retry when a stream reference is stale.
            RedirectDownload.inflateStreamData(collection, true);
            String siteStatus = null;
            boolean isPrefSiteUp = false;
            try {
                SiteMonitor siteMonitor = SiteMonitor.getInstance();
                siteStatus = siteMonitor.getSiteStatus(preferredSite.getUrl());
            } catch (Exception e) {
                logger.error("error while getting site status", e);
            }

            // The preferred site counts as up only when the site monitor reports OK and the site's
            // own status is other than 2. A monitor failure leaves it down. That skips both the
            // direct lookup and ad hoc caching, and sends all content to the proximity search.
            if ((siteStatus != null) && (siteStatus.equals("OK")) && (preferredSite.getStatus() != 2)) {
                isPrefSiteUp = true;
            }

            if (!isPrefSiteUp) {
                logger.debug("Preferred Site : " + preferredSite.getName() + " seems to be down");
            }

            // Site of each content's current store: the local site for database stream data,
            // otherwise the site of the stored item's folder, taken from the folder cache.
            Map<Streamed, Site> streamedSitesMap = RedirectDownload.getStreamedObjSite(collection);
            Map<ApplicationData, Boolean> dataMap_streamed_found_at_pref_site = new HashMap<ApplicationData, Boolean>();
            Map<ApplicationData, String> dataMap_filename_where_found_at_pref_site = new HashMap<ApplicationData, String>();
            Map<ApplicationData, Long> dataMap_folder_id_where_found_at_pref_site = new HashMap<ApplicationData, Long>();
            Map<ApplicationData, String> dataMap_folder_classname_where_found_at_pref_site = new HashMap<ApplicationData, String>();
            Map<ApplicationData, Long> dataMap_replicaId_where_found_at_pref_site = new HashMap<ApplicationData, Long>();
            List<ApplicationData> notFoundAtPrefSiteList = new ArrayList<ApplicationData>();
            Collection<ApplicationData> dataSet = (Collection<ApplicationData>) collection.persistableCollection();
            // First pass. Content already stored on the preferred site takes its folder, file name
            // and, for a replicated item, replica id from that item. Other content is queued for a
            // database search at the preferred site. The five per-data maps get an entry for every
            // data, with -1 or null where nothing was found.
            for (ApplicationData data : dataSet) {
                Streamed streamed = (Streamed) data.getStreamData().getObject();
                Site dataSite = streamedSitesMap.get(streamed);
                boolean found_at_pref_site = false;
                String fileName_where_found_at_pref_site = null;
                long folder_id_where_found_at_pref_site = -1L;
                String folder_classname_where_found_at_pref_site = null;
                long replicaId = -1L;
                if (isPrefSiteUp) {
                    if (dataSite.equals(preferredSite)) {
                        logger.debug("i/p content already at preferred site and pref site is " +
                                "available. So creating direct url for content");
                        StoredItem storedItem = (StoredItem) streamed;
                        ObjectIdentifier fid = (ObjectIdentifier) storedItem.getFolderReference().getKey();
                        // A folder with any invalid mount is not used for a direct URL. That data
                        // is also not queued for the search below, so it goes on to caching or the
                        // proximity search.
                        if (StandardFvService.isAnyMountNotValid(fid, false)) {
                            logger.debug("current item cannot be used for direct url - some mounts invalid");
                        } else {
                            fileName_where_found_at_pref_site = storedItem.getName();
                            folder_id_where_found_at_pref_site = fid.getId();
                            folder_classname_where_found_at_pref_site = fid.getClassname();
                            found_at_pref_site = true;
                            if (storedItem instanceof ReplicatedItem) {
                                replicaId = PersistenceHelper.getObjectIdentifier(storedItem).getId();
                            }
                        }
                    } else {
                        // Only content whose current site differs from the preferred site is
                        // queued here.
                        notFoundAtPrefSiteList.add(data);
                    }
                }
                dataMap_streamed_found_at_pref_site.put(data, found_at_pref_site);
                dataMap_filename_where_found_at_pref_site.put(data, fileName_where_found_at_pref_site);
                dataMap_folder_id_where_found_at_pref_site.put(data, folder_id_where_found_at_pref_site);
                dataMap_folder_classname_where_found_at_pref_site.put(data, folder_classname_where_found_at_pref_site);
                dataMap_replicaId_where_found_at_pref_site.put(data, replicaId);
            }

            // One batched query looks for copies at the preferred site for all queued content.
            // Rows come back keyed by stream id, and a key mapped to null means only unusable rows
            // were seen.
            Map<Long, Object[]> findContentsAtPrefSite = findContentsAtPreferredSite(preferredSite,
                    notFoundAtPrefSiteList);
            for (ApplicationData data : notFoundAtPrefSiteList) {
                boolean found_at_pref_site = false;
                String fileName_where_found_at_pref_site = null;
                long folder_id_where_found_at_pref_site = -1L;
                String folder_classname_where_found_at_pref_site = null;
                long replicaId = -1L;
                // A missing key and a null value both leave the data unfound.
                Object[] itemData = findContentsAtPrefSite.get(data.getStreamId());
                if (itemData != null) {
                    // Row columns as getItemsAtPreferredSite selects them: the sequence number at
                    // index 2 becomes the stored file name, the folder classname and id come from
                    // indexes 3 and 4, and index 1, the item id, is taken as replica id only for
                    // replicated items.
                    fileName_where_found_at_pref_site = StoredItem.buildFileName(((BigDecimal) itemData[2]).longValue());
                    folder_id_where_found_at_pref_site = ((BigDecimal) itemData[4]).longValue();
                    folder_classname_where_found_at_pref_site = ((String) itemData[3]);

                    found_at_pref_site = true;
                    logger.debug("item found for direct url at preferred site");
                    if (itemData[0].equals(ReplicatedItem.class.getName())) {
                        replicaId = ((BigDecimal) itemData[1]).longValue();
                    }
                }
                dataMap_streamed_found_at_pref_site.put(data, found_at_pref_site);
                dataMap_filename_where_found_at_pref_site.put(data, fileName_where_found_at_pref_site);
                dataMap_folder_id_where_found_at_pref_site.put(data, folder_id_where_found_at_pref_site);
                dataMap_folder_classname_where_found_at_pref_site.put(data, folder_classname_where_found_at_pref_site);
                dataMap_replicaId_where_found_at_pref_site.put(data, replicaId);
            }

            // Pipe class name for transfers to the preferred site: the compressing pipe when
            // compression is configured for its URL, the plain pipe otherwise.
            String compressionPipe4PrefSiteClassName = (StandardInterSvrComService.compressContentFor(preferredSite.getUrl())) ?
                    "GZIPHttpPipe" : "HttpPipe";

            Map<ApplicationData, String> pullUrlMapForDatas = new HashMap<ApplicationData, String>();
            Map<ApplicationData, ReplicaVault> vaultMapForDatas = new HashMap<ApplicationData, ReplicaVault>();

            Map<ApplicationData, ReplicatedItem> replicatedItemMap = new HashMap<ApplicationData, ReplicatedItem>();

            // Every data starts as not ad hoc cached and as served from the preferred site. The
            // passes below overwrite these defaults.
            Map<ApplicationData, Boolean> adhocCachedDataReplicaMap = new HashMap<ApplicationData, Boolean>();
            for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                adhocCachedDataReplicaMap.put(data, false);
            }

            Map<ApplicationData, Site> dataAppliedSiteMap = new HashMap<ApplicationData, Site>();
            for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                dataAppliedSiteMap.put(data, preferredSite);
            }

            List<ApplicationData> notFoundDataList = new ArrayList<ApplicationData>();

            // Ad hoc caching is considered only for content not found at a live preferred site,
            // and only when MasterProperties.REPLICA_TO_REPLICA_CACHING is set.
            Set<Entry<ApplicationData, Boolean>> dataMapEntry = dataMap_streamed_found_at_pref_site.entrySet();
            for (Entry<ApplicationData, Boolean> entry : dataMapEntry) {
                if ((!entry.getValue()) && (isPrefSiteUp)) {
                    if (MasterProperties.REPLICA_TO_REPLICA_CACHING) {
                        notFoundDataList.add(entry.getKey());
                    }
                }
            }

            if (!notFoundDataList.isEmpty()) {
                logger.debug("item not found at preferred site. try adhoc caching or direct url from proximity site");
                WTCollection contentHoldersCol = new WTArrayList();
                Map<ContentHolder, ApplicationData> holderDataMap = new HashMap<ContentHolder, ApplicationData>();
                for (ApplicationData data : notFoundDataList) {
                    ContentHolder holder = (ContentHolder) contentMap.getPersistable(data);
                    contentHoldersCol.add(holder);
                    holderDataMap.put(holder, data);
                }
                // Access is checked for the preferred site's principal, not the session user.
                // Holders it may not read are left out of ad hoc caching.
                WTKeyedMap contentOjectAccessMap = StandardMasterService.checkSitePrincipalAccess(preferredSite,
                        contentHoldersCol, false);
                List<ApplicationData> authorizedDatas = new ArrayList<ApplicationData>();
                for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) contentOjectAccessMap.entrySet()) {
                    ContentHolder holder = (ContentHolder) entry.getKeyAsPersistable();
                    boolean access = ((Boolean) entry.getValue()).booleanValue();
                    if (access) {
                        ApplicationData data = holderDataMap.get(holder);
                        authorizedDatas.add(data);
                    }
                }
                // Ad hoc caching also needs MasterProperties.ADHOC_CACHING_FLAG above zero and a
                // file size of at least FvProperties.FILE_SIZE_THRESHOLD. The loop walks a copy
                // because it removes small files from authorizedDatas. Large files are marked as
                // cached now and unmarked below if no placeholder can be made. Example: with a
                // threshold of 1000, a size of 999 is dropped and a size of 1000 is kept.
                if ((MasterProperties.ADHOC_CACHING_FLAG > 0) && (!authorizedDatas.isEmpty())) {
                    List<ApplicationData> authorizedDatasCopy = new ArrayList<ApplicationData>(
                            authorizedDatas);
                    for (ApplicationData data : authorizedDatasCopy) {
                        long contentSize = data.getFileSize();
                        if (contentSize >= FvProperties.FILE_SIZE_THRESHOLD) {
                            adhocCachedDataReplicaMap.put(data, true);
                        } else {
                            authorizedDatas.remove(data);
                        }
                    }
                    if (!authorizedDatas.isEmpty()) {
                        RedirectDownload.findReplicaVaultAndPullURL(contentMap, preferredSite, compressionPipe4PrefSiteClassName, authorizedDatas, vaultMapForDatas, pullUrlMapForDatas);
                    }
                }
                // Placeholder replicated items are saved for the data that got a vault. A data
                // with a null vault, or whose vault has no active folder, maps to null and loses
                // its ad hoc mark. The id of each saved placeholder becomes that data's replica
                // id.
                replicatedItemMap = RedirectDownload.getReplicatedItem(vaultMapForDatas);
                if (replicatedItemMap != null) {
                    Set<Entry<ApplicationData, ReplicatedItem>> replicatedItemMapEntry = replicatedItemMap.entrySet();
                    for (Entry<ApplicationData, ReplicatedItem> entry : replicatedItemMapEntry) {
                        if (entry.getValue() == null) {
                            adhocCachedDataReplicaMap.put(entry.getKey(), false);
                            logger.debug("no adhoc caching possible");
                        } else {
                            long replicId = PersistenceHelper.getObjectIdentifier(entry.getValue()).getId();
                            dataMap_replicaId_where_found_at_pref_site.put(entry.getKey(), replicId);
                        }
                    }
                }
            }

            // Content neither found nor ad hoc cached goes to one batched proximity search.
            List<ApplicationData> notFSNFAtAnySiteList = new ArrayList<ApplicationData>();
            for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                boolean foundStreamDataAtPrefSite = ((Boolean) dataMap_streamed_found_at_pref_site.get(
                        data)).booleanValue();
                Boolean adhocCached = (Boolean) adhocCachedDataReplicaMap.get(data);
                if ((!foundStreamDataAtPrefSite) && (!adhocCached)) {
                    notFSNFAtAnySiteList.add(data);
                }
            }

            // includeStreamData is false, so proximity rows for stream data do not qualify. The
            // returned map has a key, possibly with a null value, for every listed data.
            Map<ApplicationData, Object[]> diffSitesData = getAvailableSiteProximityData(notFSNFAtAnySiteList, preferredSite, false);

            for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                Streamed streamed = (Streamed) data.getStreamData().getObject();
                Site dataSite = streamedSitesMap.get(streamed);
                Site dataAppliedSite = dataAppliedSiteMap.get(data);
                boolean streamDataAtPrefSite = ((Boolean) dataMap_streamed_found_at_pref_site.get(
                        data)).booleanValue();
                Boolean adhocCached = (Boolean) adhocCachedDataReplicaMap.get(data);
                String fileName_where_found_at_pref_site = (String) dataMap_filename_where_found_at_pref_site.get(
                        data);
                long folder_id_where_found_at_pref_site = ((Long) dataMap_folder_id_where_found_at_pref_site.get(
                        data)).longValue();
                String folder_classname_where_found_at_pref_site = (String) dataMap_folder_classname_where_found_at_pref_site.get(
                        data);
                long replicaId = -1L;
                logger.debug("adhoc caching not possible - so will try direct url");
                Object[] siteProximityInfoArr = (Object[]) diffSitesData.get(data);
                // For unfound content, a usable proximity row with a folder gives a direct URL on
                // that row's site, and a row without a folder gives none. With no row at all, the
                // content's own stored item is used when its mounts are valid. Data already found
                // or cached keep what the earlier passes set.
                if ((!streamDataAtPrefSite) && (!adhocCached)) {
                    if (siteProximityInfoArr != null) {
                        dataAppliedSite = (Site) siteProximityInfoArr[0];
                        folder_id_where_found_at_pref_site = ((BigDecimal) siteProximityInfoArr[5]).longValue();
                        folder_classname_where_found_at_pref_site = (String) siteProximityInfoArr[4];
                        // Folder id -1 marks a stream data row, for which no direct URL is built.
                        if (folder_id_where_found_at_pref_site != -1L) {
                            fileName_where_found_at_pref_site = StoredItem.buildFileName(((BigDecimal) siteProximityInfoArr[3]).longValue());
                            streamDataAtPrefSite = true;
                            if (siteProximityInfoArr[1].equals(ReplicatedItem.class.getName())) {
                                replicaId = ((BigDecimal) siteProximityInfoArr[2]).longValue();
                            }
                        } else {
                            logger.debug("proximity object is stream data - no direct url for stream data");
                        }
                    } else {
                        logger.debug("using existing item itself for direct download if possible");
                        // Only a stored item can serve a direct URL; database stream data leaves
                        // the data without one.
                        if ((streamed instanceof StoredItem)) {
                            StoredItem storedItem = (StoredItem) streamed;
                            ObjectIdentifier fid = (ObjectIdentifier) storedItem.getFolderReference().getKey();
                            if (StandardFvService.isAnyMountNotValid(fid, false)) {
                                logger.debug("current item cannot be used for direct url - some mounts invalid");
                            } else {
                                logger.debug("providing direct url from i/p item");
                                // The URL then targets the site that holds the item, not the
                                // preferred site.
                                dataAppliedSite = dataSite;
                                fileName_where_found_at_pref_site = storedItem.getName();
                                folder_id_where_found_at_pref_site = fid.getId();
                                folder_classname_where_found_at_pref_site = fid.getClassname();
                                streamDataAtPrefSite = true;
                                if (storedItem instanceof ReplicatedItem) {
                                    replicaId = PersistenceHelper.getObjectIdentifier(storedItem).getId();
                                }
                            }
                        }
                    }
                }
                dataAppliedSiteMap.put(data, dataAppliedSite);
                dataMap_streamed_found_at_pref_site.put(data, streamDataAtPrefSite);
                dataMap_filename_where_found_at_pref_site.put(data, fileName_where_found_at_pref_site);
                dataMap_folder_id_where_found_at_pref_site.put(data, folder_id_where_found_at_pref_site);
                dataMap_folder_classname_where_found_at_pref_site.put(data,
                        folder_classname_where_found_at_pref_site);
                // The replica id is overwritten only when this pass found one, so an id stored for
                // an ad hoc placeholder survives.
                if (replicaId > -1L) {
                    dataMap_replicaId_where_found_at_pref_site.put(data, replicaId);
                }
            }

            Map<ApplicationData, ContentHolder> doActualGetMap = new HashMap<ApplicationData, ContentHolder>();
            for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                boolean streamDataAtPrefSite = ((Boolean) dataMap_streamed_found_at_pref_site.get(
                        data)).booleanValue();
                Boolean adhocCached = (Boolean) adhocCachedDataReplicaMap.get(data);
                if ((streamDataAtPrefSite) || (adhocCached)) {
                    ContentHolder holder = (ContentHolder) contentMap.getPersistable(data);
                    doActualGetMap.put(data, holder);
                }
            }
            // Only content that will get a URL has its download access checked. When the
            // multi_object_download key is set, the first holder without permission throws
            // NotAuthorizedException and stops the whole batch.
            RedirectDownload.checkDownloadAccess(doActualGetMap, (WTValuedMap) null);

            // Holders to cache ahead of time, grouped by the vault that received their ad hoc
            // placeholder, so each vault is queued once.
            Map<ObjectReference, ArrayList<ObjectReference>> queuePredictiveCachingMap = new HashMap<ObjectReference, ArrayList<ObjectReference>>();

            for (Object element : collection.persistableCollection()) {
                ApplicationData data = (ApplicationData) element;

                ContentHolder holder = (ContentHolder) contentMap.getPersistable(data);

                String fileName = (String) fileNames.get(data);

                // A direct URL is used when a copy was found; otherwise the indirect ad hoc URL at
                // the preferred site. The plain download URL may be appended in the last pass.
                ArrayList alternativeUrls = new ArrayList();
                ReplicaVault vault = (ReplicaVault) vaultMapForDatas.get(data);
                // vaultId stays 0 for data without an ad hoc vault. It is only read when building
                // the indirect URL.
                long vaultId = 0L;
                if (vault != null) {
                    vaultId = PersistenceHelper.getObjectIdentifier(vault).getId();
                }

                String pullUrl = (String) pullUrlMapForDatas.get(data);
                ReplicatedItem replicatedItem = (ReplicatedItem) replicatedItemMap.get(data);

                boolean streamDataAtPrefSite = ((Boolean) dataMap_streamed_found_at_pref_site.get(
                        data)).booleanValue();
                String fileName_where_found_at_pref_site = (String) dataMap_filename_where_found_at_pref_site.get(
                        data);
                long folder_id_where_found_at_pref_site = ((Long) dataMap_folder_id_where_found_at_pref_site.get(
                        data)).longValue();
                String folder_classname_where_found_at_pref_site = (String) dataMap_folder_classname_where_found_at_pref_site.get(
                        data);
                Boolean adhocCached = (Boolean) adhocCachedDataReplicaMap.get(data);
                Site dataSite = (Site) dataAppliedSiteMap.get(data);
                long replica_id_where_found_at_pref_site = ((Long) dataMap_replicaId_where_found_at_pref_site.get(
                        data)).longValue();

                // Data with neither a copy nor a placeholder keep an empty list.
                if ((streamDataAtPrefSite) || (adhocCached.booleanValue())) {
                    String mimeType = ContentServerHelper.service.getMimeType(data);

                    if (streamDataAtPrefSite) {
                        // The direct URL targets the site chosen for this data: the master class
                        // and method when that site is the local master, the replica helper
                        // otherwise. The caller's file name goes in as the original name and the
                        // stored file name as fileName.
                        String url2DownloadContent = buildURL2DownloadContent(RedirectDownload.getSiteURL(dataSite), dataSite.isLocalMaster() ? SIGNED_DIRECT_MASTER_DOWNLOAD_CLASS : DOWNLOAD_HELPER_CLASS, dataSite.isLocalMaster() ? SIGNED_DIRECT_MASTER_DOWNLOAD_METHOD : DOWNLOAD_REPLICA_METHOD, userId, PersistenceHelper.getObjectIdentifier(data).getId(),
                                folder_id_where_found_at_pref_site, folder_classname_where_found_at_pref_site, fileName, fileName_where_found_at_pref_site, mimeType, sign, data.getFileSize(), replica_id_where_found_at_pref_site);
                        alternativeUrls.add(url2DownloadContent);
                    } else if (adhocCached.booleanValue()) {
                        logger.debug("creating indirect download url");

                        // The placeholder's sequence number goes in as the fileName parameter, and
                        // the pull URL is encoded before it becomes the unescaped url parameter.
                        String replicatedItemUSN = String.valueOf(replicatedItem.getUniqueSequenceNumber());
                        String url2DownloadContent = buildURL2DownloadContent(RedirectDownload.getSiteURL(preferredSite), DOWNLOAD_HELPER_CLASS, "doIndirectDownLoad", userId,
                                PersistenceHelper.getObjectIdentifier(data).getId(), vaultId, fileName, replicatedItemUSN, mimeType, new EncodingConverter().encode(pullUrl), compressionPipe4PrefSiteClassName, sign, (Site) null, (SiteSecurity) null, adhocCached.booleanValue(),
                                data.getFileSize(), replica_id_where_found_at_pref_site);
                        if (logger.isDebugEnabled()) {
                            logger.debug(" URL of Preferred Site is = " + url2DownloadContent);
                        }
                        alternativeUrls.add(url2DownloadContent);

                        ObjectReference vaultRef = ObjectReference.newObjectReference(vault);
                        ObjectReference holderRef = ObjectReference.newObjectReference(holder);
                        ArrayList holderList = (ArrayList) queuePredictiveCachingMap.get(vaultRef);
                        if (holderList == null) {
                            holderList = new ArrayList();
                            queuePredictiveCachingMap.put(vaultRef, holderList);
                        }
                        holderList.add(holderRef);
                    }
                } else {
                    logger.debug("no direct url or indirect url available for replica site");
                }

                alternativeUrlContentMap.put(data, alternativeUrls);
            }

            // Predictive caching is queued only after every URL is built, with one call per vault
            // carrying all its holders.
            Set<Entry<ObjectReference, ArrayList<ObjectReference>>> queuePredictiveCachingMapEntry = queuePredictiveCachingMap.entrySet();
            for (Entry<ObjectReference, ArrayList<ObjectReference>> entry : queuePredictiveCachingMapEntry) {
                ObjectReference key = entry.getKey();
                ArrayList<ObjectReference> list = entry.getValue();
                MasterServerHelper.service.queuePredictiveCaching(key, list, false);
            }

            // Last pass. Content with at least one URL gets a read-content event, and the plain
            // download URL is appended unless the site serving that content is the local master. A
            // veto of the event is rethrown as a WTException.
            for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                ContentHolder holder = (ContentHolder) contentMap.getPersistable(data);
                String fileName = (String) fileNames.get(data);
                Site siteToApply = (Site) dataAppliedSiteMap.get(data);
                MethodContext mc = MethodContext.getContext();
                String forceDownload = "";
                boolean fDownload = true;
                forceDownload = (String) mc.get("forceDownload");
                logger.debug("forceDownload from MethodContext=" + fDownload);
                // The download flag of the appended URL comes from forceDownload in the
                // MethodContext: false turns it off, anything else leaves it on.
                if (forceDownload != null) {
                    if (forceDownload.equals("true")) {
                        fDownload = true;
                    } else if (forceDownload.equals("false")) {
                        fDownload = false;
                    }
                }

                List alternativeUrls = (List) alternativeUrlContentMap.get(data);
                // A data whose list is still empty gets neither an event nor the plain URL.
                if (alternativeUrls.size() > 0) {
                    try {
                        ContentHelper.service.dispatchReadContentEvent(holder, data);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    // The plain URL is added only behind a site URL, so getPreferredURL, which
                    // takes the first entry, always gets the site copy.
                    if ((addDownloadUrl) && (!siteToApply.isLocalMaster())) {
                        URL defaultURL = ContentHelper.getDownloadURL(holder, data, false, fileName,
                                fDownload);

                        alternativeUrls.add(defaultURL.toString());
                    }
                }
            }
        }

        return alternativeUrlContentMap;
    }

    /**
     * For each data queued for ad hoc caching, finds a caching vault at the preferred site and a
     * pull URL for a copy of the content. The vault lookup uses the holder on the data's first
     * HolderToContent link, falling back to the holder in contentMap. A vault is recorded only
     * when a pull URL was also found, so a non-null vault in vaultMapForDatas always has a pull
     * URL beside it.
     */
    private static void findReplicaVaultAndPullURL(WTValuedMap contentMap, Site prefSite, String compressionPipeClassName, List<ApplicationData> authorizedDatas, Map<ApplicationData, ReplicaVault> vaultMapForDatas, Map<ApplicationData, String> pullUrlMapForDatas)
            throws WTException {
        // One expand call fetches the holder links for all data; keys are references to the data,
        // values are lists of links.
        Set<Entry> queryResultEntrySet = (Set<Entry>) PersistenceServerHelper.expand(new WTArrayList(authorizedDatas), "theContentHolder", HolderToContent.class).entrySet();
        for (Entry entry : queryResultEntrySet) {
            ApplicationData data = (ApplicationData) ((ObjectReference) entry.getKey()).getObject();
            ContentHolder holder = (ContentHolder) contentMap.getPersistable(data);

            // The null default means no ad hoc caching unless both a vault and a pull URL are
            // found.
            vaultMapForDatas.put(data, null);

            if (entry.getValue() != null) {
                WTArrayList contentHolderList = (WTArrayList) entry.getValue();
                if (!contentHolderList.isEmpty()) {
                    holder = (ContentHolder) ((HolderToContent) contentHolderList.getPersistable(
                            0)).getRoleAObject();
                }
            }

            ReplicaVault replicaVault = StandardMasterService.getVaultForCaching(prefSite, holder);
            if (replicaVault != null) {
                logger.debug("vault found for adhoc caching");
                logger.debug("get pull url of actual content");
                // The pull URL uses the holder from contentMap, not the linked holder used for the
                // vault lookup.
                String pullUrl = getURLOfContentSite(data, (ContentHolder) contentMap.getPersistable(
                        data), prefSite, compressionPipeClassName);
                pullUrlMapForDatas.put(data, pullUrl);
                if (pullUrl != null) {
                    logger.debug("pull url available so will create a placeholder replicated item for adhoc pull");
                    vaultMapForDatas.put(data, replicaVault);
                }
            }
        }
    }

    /**
     * Searches the preferred site with at most two queries. Stream ids whose stream data is a
     * MasteredOnReplicaItem are matched only against replicated items; all others are matched
     * against FvItems too. Neither query includes database stream data or MasteredOnReplicaItem
     * rows. A group with no ids issues no query. The result is keyed by stream id.
     */
    private static Map<Long, Object[]> findContentsAtPreferredSite(Site preferredSite,
            List<ApplicationData> dataList)
            throws WTException {
        logger.debug("finding if content exists at preferred site");
        Map fvItemMap = new HashMap();
        for (ApplicationData data : dataList) {
            ObjectIdentifier streamDataId = (ObjectIdentifier) data.getStreamData().getKey();
            String streamDataClassname = streamDataId.getClassname();
            String className = MasteredOnReplicaItem.class.getName();
            // The flag is true for everything except MasteredOnReplicaItem stream data, and
            // selects whether FvItems are searched too.
            boolean isTheClassLookedForNotEqual = true;
            if (streamDataClassname.equals(className)) {
                isTheClassLookedForNotEqual = false;
            }
            List streamIds = (List) fvItemMap.get(Boolean.valueOf(isTheClassLookedForNotEqual));
            if (streamIds == null) {
                streamIds = new ArrayList();
                fvItemMap.put(Boolean.valueOf(isTheClassLookedForNotEqual), streamIds);
            }

            streamIds.add(Long.valueOf(data.getStreamId()));
        }

        Map findContentsAtPrefSite = new HashMap();
        findContentsAtPrefSite.putAll(getItemsAtPreferredSite(preferredSite,
                (List) fvItemMap.get(Boolean.FALSE), false, false, false));
        findContentsAtPrefSite.putAll(getItemsAtPreferredSite(preferredSite,
                (List) fvItemMap.get(Boolean.TRUE), true, false, false));
        return findContentsAtPrefSite;
    }

    /**
     * Maps each data's streamed object to the site that holds it. Database stream data counts as
     * living on the local site; stored items use their folder's site from FvServerHelper's cache.
     * Stream data must already be inflated, because getObject is read directly.
     */
    private static Map<Streamed, Site> getStreamedObjSite(WTCollection collection)
            throws WTException {
        Collection<ApplicationData> keys = (Collection<ApplicationData>) collection.persistableCollection();
        Map streamedSitesMap = new HashMap();
        for (ApplicationData data : keys) {
            Streamed streamed = (Streamed) data.getStreamData().getObject();
            if ((streamed instanceof StreamData)) {
                streamedSitesMap.put(streamed, InterSvrComHelper.service.getLocalSite());
            } else {
                streamedSitesMap.put(streamed,
                        FvServerHelper.getSiteForFolderFromCache(((StoredItem) streamed).getFolderReference()));
            }
        }
        return streamedSitesMap;
    }

    /**
     * Inflates the stream data references of all data in one call. If that fails and inflateAgain
     * is true, the ApplicationData objects are refreshed, their new stream references collected
     * and inflated once more, and a second failure propagates. With inflateAgain false, the
     * failure is wrapped in a WTException.
     */
    private static void inflateStreamData(WTCollection collection, boolean inflateAgain)
            throws WTException {
        WTCollection streamColl = new WTArrayList();
        for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
            streamColl.add(data.getStreamData());
        }
        try {
            streamColl.inflate();
        } catch (Exception e) {
            if (inflateAgain) {
                logger.debug("Content was moved to another location. Refreshing all ApplicationData");
                streamColl = new WTArrayList();
                CollectionsHelper.manager.refresh(collection);
                for (ApplicationData data : (Collection<ApplicationData>) collection.persistableCollection()) {
                    streamColl.add(data.getStreamData());
                }
                streamColl.inflate();
            } else {
                throw new WTException(e);
            }
        }
    }

    /**
     * Single-item adapter over the batched getAlternativeURLs: builds one-entry maps, runs the
     * batch and copies this data's list into a Vector. Null data or holder returns null. A null
     * batch result, as with no preferred site, gives an empty vector.
     */
    static Vector getAlternativeURLs(ApplicationData data,
            ContentHolder holder,
            boolean addDownloadURL, boolean sign, String fileName)
            throws QueryException, WTException, IOException {
        if ((data == null) || (holder == null)) {
            return null;
        }

        WTValuedMap contentMap = new WTValuedHashMap();
        contentMap.put(data, holder);
        WTKeyedMap fileNames = new WTKeyedHashMap();
        fileNames.put(data, fileName);
        WTKeyedMap alternativeUrlMap = getAlternativeURLs(contentMap, addDownloadURL, sign, fileNames);
        Vector alternativeUrlsVector = new Vector();
        if (alternativeUrlMap != null) {
            List alternativeUrlsList = (List) alternativeUrlMap.get(data);
            if (alternativeUrlsList != null) {
                alternativeUrlsVector.addAll(alternativeUrlsList);
            }
        }
        return alternativeUrlsVector;
    }

    /**
     * Redirect URLs with signing on and the file name taken from the content.
     */
    public static Vector getRedirectURLs(ApplicationData data, ContentHolder holder)
            throws QueryException, WTException, IOException {
        return getRedirectURLs(data, holder, true, null);
    }

    public static Vector getRedirectURLs(ApplicationData data, ContentHolder holder,
            String fileName)
            throws QueryException, WTException, IOException {
        return getRedirectURLs(data, holder, true, fileName);
    }

    /**
     * Single-item path that finds the best URL for one content and never appends the plain
     * download URL. It returns null without a preferred site and an empty vector when the master
     * is preferred. Otherwise it follows the batch's order: a copy at a live preferred site, then
     * ad hoc caching, then a proximity site or the item's own store. Unlike the batch, it checks
     * the site principal's read access inline and finds the content site through the item's folder
     * and vault.
     */
    private static Vector getRedirectURLs(ApplicationData data, ContentHolder holder,
            boolean sign, String fileName)
            throws QueryException, WTException, IOException {
        Vector urls = new Vector();

        Site preferredSite = PreferencesModel.getCurrentPreferredSite();
        if (preferredSite == null) {
            logger.debug("preferred site should never be null");
            return null;
        }

        // With the master preferred, an empty vector is returned, not null.
        if (preferredSite.isLocalMaster()) {
            logger.debug("Found preferred site [" + preferredSite +
                    "]. Returning empty vector.");
        } else {
            logger.debug("checking permissions for download");
            String filename = fileName;
            if (filename == null) {
                filename = data.getFileName();
            }
            WTPrincipal prt = (WTPrincipal) SessionHelper.getPrincipal();
            long userId = -1;
            if (prt != null) {
                ObjectIdentifier oi = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(prt);
                userId = oi.getId();
            }

            // If the stream reference cannot be resolved, the ApplicationData is refreshed once
            // and read again; a second failure propagates.
            Streamed streamedObj = null;
            try {
                streamedObj = (Streamed) data.getStreamData().getObject();
            } catch (Exception e) {
                data = (ApplicationData) PersistenceHelper.manager.refresh(data);
                streamedObj = (Streamed) data.getStreamData().getObject();
            }

            String siteStatus = null;
            boolean isPrefSiteUp = false;
            try {
                SiteMonitor siteMonitor = SiteMonitor.getInstance();
                siteStatus = siteMonitor.getSiteStatus(preferredSite.getUrl());
            } catch (Exception e) {
                logger.error("error while getting site status", e);
            }

            if ((siteStatus != null) && (siteStatus.equals("OK")) && (preferredSite.getStatus() != 2)) {
                isPrefSiteUp = true;
            }

            // Database stream data lives on the local site; stored items report the site of their
            // vault.
            Site contetSite = null;
            if ((streamedObj instanceof StreamData)) {
                contetSite = InterSvrComHelper.service.getLocalSite();
            } else {
                contetSite = ((StoredItem) streamedObj).getFolder().getVault().getSite();
            }

            boolean contentFoundAtPreferredSite = false;
            String destStoredFileName = null;
            long destFolderId = -1L;
            String destFolderClassName = null;
            long replicaId = -1L;
            if (isPrefSiteUp) {
                if (contetSite.equals(preferredSite)) {
                    logger.debug("i/p content already at preferred site and pref site is available. So creating direct url for content");
                    StoredItem storedItem = (StoredItem) streamedObj;
                    ObjectIdentifier fid = (ObjectIdentifier) storedItem.getFolderReference().getKey();
                    if (StandardFvService.isAnyMountNotValid(fid, false)) {
                        logger.debug("current item cannot be used for direct url - some mounts invalid");
                    } else {
                        destStoredFileName = storedItem.getName();
                        destFolderId = fid.getId();
                        destFolderClassName = fid.getClassname();
                        contentFoundAtPreferredSite = true;
                        if (storedItem instanceof ReplicatedItem) {
                            replicaId = PersistenceHelper.getObjectIdentifier(storedItem).getId();
                        }
                    }
                } else {
                    // The content is not stored at the preferred site itself, so a copy is looked
                    // for there. FvItems are included unless the content is a
                    // MasteredOnReplicaItem; stream data and mastered-on-replica rows are
                    // excluded.
                    logger.debug("finding if content exists at preferred site");
                    String streamDataClassname = ((ObjectIdentifier) data.getStreamData().getKey()).getClassname();
                    String className = MasteredOnReplicaItem.class.getName();
                    boolean isTheClassLookedForNotEqual = true;
                    if (streamDataClassname.equals(className)) {
                        isTheClassLookedForNotEqual = false;
                    }
                    Object[] arr = RedirectDownload.getItemsAtPreferredSite(preferredSite, data.getStreamId(), isTheClassLookedForNotEqual, false, false);
                    if (arr != null) {
                        destStoredFileName = StoredItem.buildFileName(((BigDecimal) arr[2]).longValue());
                        destFolderId = ((BigDecimal) arr[4]).longValue();
                        destFolderClassName = (String) arr[3];
                        contentFoundAtPreferredSite = true;
                        logger.debug("item found for direct url at preferred site");
                        if (arr[0].equals(ReplicatedItem.class.getName())) {
                            replicaId = ((BigDecimal) arr[1]).longValue();
                        }
                    }
                }
            } else {
                logger.debug(
                        "Preferred Site : " + preferredSite.getName() + " seems to be down");
            }

            Site preferred_site = preferredSite;
            boolean adhocCaching = false;
            long vaultId = 0L;
            ReplicaVault vault = null;
            String compressionPipeClassName = (StandardInterSvrComService.compressContentFor(preferredSite.getUrl())) ?
                    "GZIPHttpPipe" : "HttpPipe";
            String pullUrl = null;
            ReplicatedItem replicatedItem = null;
            if (!contentFoundAtPreferredSite) {
                logger.debug("item not found at preferred site. try adhoc caching or direct url from proximity site");
                // Ad hoc caching needs a live preferred site and replica-to-replica caching turned
                // on.
                if ((isPrefSiteUp)
                        && (MasterProperties.REPLICA_TO_REPLICA_CACHING)) {
                    boolean isContentAccessible = false;
                    // Only the first principal linked to the preferred site is used. With none,
                    // access counts as denied and caching is skipped.
                    QueryResult furQR = PersistenceServerHelper.manager.expand(preferredSite,
                            "principal", SiteToSitePrincipalLink.class, false);
                    if (furQR.hasMoreElements()) {
                        // The read check runs as the site principal with access enforcement forced
                        // on. The finally block restores the enforcement flag and then the
                        // effective principal, even if the check throws.
                        WTPrincipal oldPrin = SessionContext.setEffectivePrincipal(((SiteToSitePrincipalLink) furQR.nextElement()).getPrincipal());
                        boolean oldPropertyValue = SessionServerHelper.manager.setAccessEnforced(true);
                        try {
                            logger.debug("Set accessEnforced to true. Previous value - " + oldPropertyValue);
                            isContentAccessible = AccessControlHelper.manager.hasAccess(holder,
                                    AccessPermission.READ);
                        } finally {
                            SessionServerHelper.manager.setAccessEnforced(oldPropertyValue);
                            logger.debug("Reset accessEnforced to value - " + oldPropertyValue);
                            SessionContext.setEffectivePrincipal(oldPrin);
                        }
                    }
                    if (isContentAccessible) {
                        long csize = data.getFileSize();
                        // adhocCaching is set as soon as the size qualifies, even if no vault is
                        // found. It is cleared below when no placeholder item results.
                        if ((MasterProperties.ADHOC_CACHING_FLAG > 0) && (csize >= FvProperties.FILE_SIZE_THRESHOLD)) {
                            ContentHolder onHolder = holder;
                            // The vault lookup uses the holder on the data's first HolderToContent
                            // link, falling back to the holder given.
                            QueryResult qr = PersistenceHelper.manager.navigate(data,
                                    "theContentHolder", HolderToContent.class);
                            if (qr.hasMoreElements()) {
                                onHolder = (ContentHolder) qr.nextElement();
                            }
                            vault = StandardMasterService.getVaultForCaching(preferredSite,
                                    onHolder);
                            adhocCaching = true;
                        }
                        // A pull URL is sought only when a vault was found, and a placeholder is
                        // made only when a pull URL exists.
                        if (vault != null) {
                            logger.debug("vault found for adhoc caching");
                            vaultId = PersistenceHelper.getObjectIdentifier(vault).getId();
                            logger.debug("get pull url of actual content");
                            pullUrl = getURLOfContentSite(data, holder, preferredSite, compressionPipeClassName);
                            if (pullUrl != null) {
                                logger.debug("pull url available so will create a placeholder replicated item for adhoc pull");
                                replicatedItem = getReplicatedItem(vault, data);
                            }
                        }
                        // Without a placeholder item, caching is off. A saved placeholder supplies
                        // the replica id sent in the URL.
                        if (replicatedItem == null) {
                            adhocCaching = false;
                            logger.debug("no adhoc caching possible");
                        } else if (replicatedItem.getPersistInfo() != null) {
                            replicaId = replicatedItem.getPersistInfo().getObjectIdentifier().getId();
                            logger.debug("ReplicatedItem Id available: " + replicaId);
                        }
                    }
                }
                // Without ad hoc caching, a copy at a proximity site is tried next, then the
                // content's own stored item if its mounts are valid.
                if (!adhocCaching) {
                    logger.debug("adhoc caching not possible - so will try direct url");
                    // includeStreamData is false, so a stream data row at a proximity site does
                    // not qualify.
                    Object[] siteProximityInfoArr = getAvailableSiteProximityData(data, holder, preferredSite, false);
                    if (siteProximityInfoArr != null) {
                        preferred_site = (Site) siteProximityInfoArr[0];
                        destFolderId = ((BigDecimal) siteProximityInfoArr[5]).longValue();
                        destFolderClassName = (String) siteProximityInfoArr[4];
                        if (destFolderId != -1L) {
                            destStoredFileName = StoredItem.buildFileName(((BigDecimal) siteProximityInfoArr[3]).longValue());
                            contentFoundAtPreferredSite = true;
                            if (siteProximityInfoArr[1].equals(ReplicatedItem.class.getName())) {
                                replicaId = ((BigDecimal) siteProximityInfoArr[2]).longValue();
                            }
                        } else {
                            logger.debug("proximity object is stream data - no direct url for stream data");
                        }
                    } else {
                        logger.debug("using existing item itself for direct download if possible");
                        if ((streamedObj instanceof StoredItem)) {
                            StoredItem storedItem = (StoredItem) streamedObj;
                            ObjectIdentifier fid = (ObjectIdentifier) storedItem.getFolderReference().getKey();
                            if (StandardFvService.isAnyMountNotValid(fid, false)) {
                                logger.debug("current item cannot be used for direct url - some mounts invalid");
                            } else {
                                logger.debug("providing direct url from i/p item");
                                preferred_site = contetSite;
                                destStoredFileName = storedItem.getName();
                                destFolderId = fid.getId();
                                destFolderClassName = fid.getClassname();
                                contentFoundAtPreferredSite = true;
                                if (storedItem instanceof ReplicatedItem) {
                                    replicaId = PersistenceHelper.getObjectIdentifier(storedItem).getId();
                                }
                            }
                        }
                    }
                }
            }
            String mimeType = ContentServerHelper.service.getMimeType(data);
            if ((contentFoundAtPreferredSite) || (adhocCaching)) {
                // Download access is checked only when a URL will be built. With no URL nothing is
                // checked, and the vector comes back empty.
                checkDownloadAccess(holder, data, null);
                if (contentFoundAtPreferredSite) {
                    String url2DownloadContent =
                            buildURL2DownloadContent(
                            getSiteURL(preferred_site),
                            preferred_site.isLocalMaster()
                            ? RedirectDownload.SIGNED_DIRECT_MASTER_DOWNLOAD_CLASS
                            : RedirectDownload.DOWNLOAD_HELPER_CLASS,
                            preferred_site.isLocalMaster() ? RedirectDownload.SIGNED_DIRECT_MASTER_DOWNLOAD_METHOD
                            : RedirectDownload.DOWNLOAD_REPLICA_METHOD,
                            userId, PersistenceHelper.getObjectIdentifier(data).getId(),
                            destFolderId, destFolderClassName,
                            filename, destStoredFileName, mimeType, sign,
                            data.getFileSize(), replicaId);
                    urls.addElement(url2DownloadContent);
                } else if (adhocCaching) {
                    logger.debug("creating indirect download url");
                    String replicatedItemUSN = String.valueOf(replicatedItem.getUniqueSequenceNumber());
                    String url2DownloadContent =
                            buildURL2DownloadContent(
                            getSiteURL(preferredSite),
                            RedirectDownload.DOWNLOAD_HELPER_CLASS,
                            "doIndirectDownLoad",
                            userId, PersistenceHelper.getObjectIdentifier(data).getId(),
                            vaultId, filename, replicatedItemUSN,
                            mimeType, new EncodingConverter().encode(pullUrl), compressionPipeClassName, sign, (Site) null, (SiteSecurity) null, adhocCaching,
                            data.getFileSize(), replicaId);
                    if (logger.isDebugEnabled()) {
                        logger.debug(" URL of Preferred Site is = " + url2DownloadContent);
                    }
                    urls.add(url2DownloadContent);

                    // The single holder is queued for predictive caching into the vault that
                    // received the placeholder.
                    ObjectReference vaultRef = ObjectReference.newObjectReference(vault);
                    ObjectReference holderRef = ObjectReference.newObjectReference(holder);
                    ArrayList holderList = new ArrayList();

                    holderList.add(holderRef);
                    MasterServerHelper.service.queuePredictiveCaching(vaultRef, holderList, false);
                }
            } else {
                logger.debug("no direct url or indirect url available for replica site");
            }

            // A read-content event is dispatched only when a URL was produced. A veto becomes a
            // WTException.
            if (urls.size() > 0) {
                try {
                    ContentHelper.service.dispatchReadContentEvent(holder, data);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }

        return urls;
    }

    /**
     * Looks up a non-local MasteredOnReplicaItem with the given stream id in a vault of the
     * preferred site marked forCachedItems. Only the first row counts. The query runs with
     * access enforcement off, restored in finally.
     */
    private static MasteredOnReplicaDescriptor getMasteredOnReplicaDescriptor(
            Site preferedSite, long streamDataId)
            throws WTException {
        MasteredOnReplicaDescriptor masteredOnReplicaDescriptor = null;

        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);

        // The item and the folder are selected as objects and the vault is only joined, so each
        // row holds the item at index rii and the folder at ridi.
        int rii = qs.appendClassList(MasteredOnReplicaItem.class, true);
        int ridi = qs.appendClassList(ReplicaFolder.class, true);
        int rfi = qs.appendClassList(ReplicaVault.class, false);

        qs.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "streamId", "=",
                streamDataId), rii, -1);
        qs.appendAnd();

        qs.appendWhere(new SearchCondition(MasteredOnReplicaItem.class,
                "folderReference.key.id",
                ReplicaFolder.class,
                "thePersistInfo.theObjectIdentifier.id"), rii, ridi);
        qs.appendAnd();

        qs.appendWhere(new SearchCondition(ReplicaFolder.class,
                "vaultReference.key.id",
                ReplicaVault.class,
                "thePersistInfo.theObjectIdentifier.id"), ridi, rfi);
        qs.appendAnd();

        qs.appendWhere(new SearchCondition(ReplicaVault.class,
                "siteReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(preferedSite).getId()), rfi, -1);
        qs.appendAnd();

        qs.appendWhere(new SearchCondition(ReplicaVault.class, "forCachedItems",
                "TRUE"), rfi, -1);

        boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            QueryResult qr = PersistenceHelper.manager.find(qs);

            if (qr.hasMoreElements()) {
                Object[] arr = (Object[]) qr.nextElement();
                MasteredOnReplicaItem mori = (MasteredOnReplicaItem) arr[rii];
                // A local item yields no descriptor, so null comes back in that case as well as
                // when no row matches.
                if (!mori.isLocal()) {
                    ReplicaFolder rf = (ReplicaFolder) arr[ridi];
                    masteredOnReplicaDescriptor = new MasteredOnReplicaDescriptor();

                    masteredOnReplicaDescriptor.folderId =
                            PersistenceHelper.getObjectIdentifier(rf).getId();
                    masteredOnReplicaDescriptor.replicaFileName = mori.getName();
                }

            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
        }

        return masteredOnReplicaDescriptor;
    }

    public static URL getPreferredURL(ApplicationData data, ContentHolder holder,
            boolean sign)
            throws QueryException, WTException, IOException {
        return getPreferredURL(data, holder, sign, (String) null);
    }

    public static WTKeyedMap getPreferredURL(WTValuedMap contentMap, boolean sign)
            throws QueryException, WTException, IOException {
        return getPreferredURL(contentMap, sign, null);
    }

    public static URL getPreferredURL(ApplicationData data, ContentHolder holder,
            String fileName)
            throws QueryException, WTException, IOException {
        return getPreferredURL(data, holder, true, fileName);
    }

    /**
     * Single-item adapter over the batched getPreferredURL. Null data or holder returns null, and
     * a missing map entry gives null too.
     */
    public static URL getPreferredURL(ApplicationData data, ContentHolder holder,
            boolean sign, String fileName)
            throws QueryException, WTException, IOException {
        if ((data == null) || (holder == null)) {
            return null;
        }

        WTValuedMap contentMap = new WTValuedHashMap();
        contentMap.put(data, holder);
        WTKeyedMap fileNames = new WTKeyedHashMap();
        fileNames.put(data, fileName);
        WTKeyedMap urlMap = getPreferredURL(contentMap, sign, fileNames);
        URL url = null;
        if (urlMap != null) {
            url = (URL) urlMap.get(data);
        }
        return url;
    }

    /**
     * For each data, returns the first alternative URL, which is the direct or indirect site URL
     * when one exists. Otherwise it checks download access and uses the plain download URL from
     * ContentHelper, with the file name from fileNames when given. A null or empty contentMap
     * returns null.
     */
    public static WTKeyedMap getPreferredURL(WTValuedMap contentMap, boolean sign, WTKeyedMap fileNames)
            throws QueryException, WTException, IOException {
        logger.debug("getPreferredURL: Filename passed is - "
                + fileNames);

        if ((contentMap == null) || (contentMap.size() == 0)) {
            return null;
        }

        WTKeyedMap altUrlMap = new WTKeyedHashMap();

        // addDownloadUrl is true here, but it does not change the result: the plain URL is only
        // appended behind a site URL, and only the first entry is taken.
        WTKeyedMap alternativeUrls = getAlternativeURLs(contentMap, true, sign, fileNames);
        if (alternativeUrls == null) {
            alternativeUrls = new WTKeyedHashMap();
        }

        Set<WTValuedMap.WTValuedEntry> contentMapEntires = (Set<WTValuedMap.WTValuedEntry>) contentMap.entrySet();
        Iterator<WTValuedMap.WTValuedEntry> i = contentMapEntires.iterator();

        while (i.hasNext()) {
            WTValuedMap.WTValuedEntry en = i.next();
            ContentHolder holder = (ContentHolder) en.getValueAsPersistable();
            ApplicationData data = (ApplicationData) en.getKeyAsPersistable();
            List urls = (List) alternativeUrls.get(data);
            if ((urls != null) && (urls.size() > 0)) {
                altUrlMap.put(data, new URL((String) urls.get(0)));
            } else {
                logger.debug("getPreferredURL: no URL's obtained from getAlternativeURL's. using getDownloadURL");
                // The fallback checks access itself, because the batch checks access only for data
                // that received a site URL.
                checkDownloadAccess(holder, data, null);
                altUrlMap.put(data, ContentHelper.getDownloadURL(holder, data, false,
                        fileNames != null ? (String) fileNames.get(data) : null));
            }
        }
        if ((altUrlMap == null) || (altUrlMap.size() == 0)) {
            return null;
        }
        return altUrlMap;
    }

    /**
     * Builds signed direct master URLs for content in local master vaults, from a map of holder to
     * its collection of data. Each item's access is checked individually. An unauthorized item, or
     * one without a local copy, maps to an empty string instead of failing the call. Content not
     * stored as a local FvItem or MasteredOnReplicaItem uses another local stored item with the
     * same stream id when one exists.
     */
    public static WTKeyedMap getSignedDirectMasterURLs(WTKeyedMap contentMap)
            throws QueryException, WTException, IOException {
        WTKeyedMap urlMap = new WTKeyedHashMap();
        WTValuedHashMap streamDataMap = new WTValuedHashMap();
        WTValuedHashMap holderMap = new WTValuedHashMap();
        WTPrincipal wtprincipal = null;
        long userId = -1L;
        if ((wtprincipal = (WTPrincipal) SessionHelper.getPrincipal()) != null) {
            ObjectIdentifier principalId = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(wtprincipal);
            userId = principalId.getId();
        }

        Iterator holderIterator = contentMap.wtKeySet().persistableIterator();
        // Access-check holders are resolved for all holders in one call and reused for each item.
        WTValuedMap holdersForAccessCheck = ContentHelper.getContentHolderForAccessCheck(contentMap.wtKeySet());
        MethodContext mc = MethodContext.getContext();
        // The multi_object_download key makes checkDownloadAccess test one item at a time and
        // throw for it, which the loop catches per item. The key is removed once access is
        // settled.
        if (mc != null) {
            mc.put(MULTI_OBJECT_DOWNLOAD, new Boolean(true));
        }
        while (holderIterator.hasNext()) {
            ContentHolder holder = (ContentHolder) holderIterator.next();
            Iterator dataIterator = ((WTCollection) contentMap.get(holder)).persistableIterator();
            while (dataIterator.hasNext()) {
                ApplicationData data = (ApplicationData) dataIterator.next();
                // Authorized data are collected with their stream data key and holder for the URL
                // pass. A NotAuthorizedException only empties this item's URL; any other exception
                // propagates.
                try {
                    checkDownloadAccess(holder, data, holdersForAccessCheck);
                    streamDataMap.put(data, data.getStreamData().getKey());
                    holderMap.put(data, holder);
                } catch (NotAuthorizedException notauthorizedexception) {
                    urlMap.put(data, "");
                }
            }
        }

        if (mc != null) {
            mc.remove(MULTI_OBJECT_DOWNLOAD);
        }
        for (Iterator it = streamDataMap.wtKeySet().persistableIterator(); it.hasNext();) {
            ApplicationData data = (ApplicationData) it.next();
            ContentHolder holder = (ContentHolder) holderMap.get(data);
            Streamed streamedObj = (Streamed) streamDataMap.getPersistable(data);
            long folderId = -1L;
            String folderClassName = null;
            String filename = "";
            // Only a local FvItem or MasteredOnReplicaItem supplies folder and file directly.
            // Other content keeps folder id -1, which makes the builder search the local site by
            // stream id.
            if ((streamedObj.isLocal())
                    && (((streamedObj instanceof FvItem))
                    || ((streamedObj instanceof MasteredOnReplicaItem)))) {
                StoredItem storedItem = (StoredItem) streamedObj;
                folderId = ((ObjectIdentifier) storedItem.getFolderReference().getKey()).getId();
                folderClassName = ((ObjectIdentifier) storedItem.getFolderReference().getKey()).getClassname();

                filename = StoredItem.buildFileName(storedItem.getUniqueSequenceNumber());

            }
            // sign false avoids checking access a second time inside the builder. The last flag
            // before the replica id is false for MasteredOnReplicaItem content, which limits the
            // fallback search to replicated items.
            String url = getSignedDirectMasterURLInternal(data, holder, folderId,
                    folderClassName, filename, userId,
                    (streamedObj instanceof MasteredOnReplicaItem) ? false : true, false, -1L);

            // No copy on the local master: the empty string marks the entry, the same as for
            // unauthorized items.
            if (url == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("RedirectDownload.getSignedDirectMasterURLs: For ApplicationData ["
                            + data + "] which references content of type [" + streamedObj.getConceptualClassname()
                            + "] no local vault content available on master. Returing empty URL!!");
                }

                urlMap.put(data, "");
            } else {
                urlMap.put(data, url);
            }
        }
        return urlMap;
    }

    /**
     * Batched signed direct master URLs, with access checks on, for content expected on the local
     * master. Data with a local FvItem or MasteredOnReplicaItem use it directly; others are
     * searched for by stream id on the local site. Entries are null for data with no local copy.
     */
    public static WTKeyedMap getSignedDirectMasterURL(WTValuedMap contentMap, WTKeyedMap fileNames)
            throws QueryException, WTException, IOException {
        Map dataToFolderIdMap = new HashMap();
        Map dataToFolderClassname = new HashMap();
        Map dataToFileNameMap = new HashMap();
        Map dataToMastredMap = new HashMap();
        Map dataToReplid = new HashMap();

        WTPrincipal wtprincipal = null;
        long userId = -1L;
        if ((wtprincipal = (WTPrincipal) SessionHelper.getPrincipal()) != null) {
            ObjectIdentifier principalId = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(wtprincipal);
            userId = principalId.getId();
        }

        // There is no refresh-and-retry here: a stale stream reference fails the call with a
        // WTException.
        inflateStreamData(contentMap.wtKeySet(), false);

        if (contentMap != null) {
            Collection<ApplicationData> contentKeys = (Collection<ApplicationData>) contentMap.wtKeySet().persistableCollection();
            for (ApplicationData data : contentKeys) {
                Streamed streamedObj = (Streamed) data.getStreamData().getObject();

                long folderId = -1L;
                String folderClassName = null;
                String filename = "";
                if ((streamedObj.isLocal())
                        && (((streamedObj instanceof FvItem))
                        || ((streamedObj instanceof MasteredOnReplicaItem)))) {
                    StoredItem storedItem = (StoredItem) streamedObj;
                    folderId = ((ObjectIdentifier) storedItem.getFolderReference().getKey()).getId();
                    folderClassName = ((ObjectIdentifier) storedItem.getFolderReference().getKey()).getClassname();

                    filename = StoredItem.buildFileName(storedItem.getUniqueSequenceNumber());

                }
                // The flag is true for anything but a MasteredOnReplicaItem and decides whether
                // FvItems join the fallback search.
                boolean masteredOnReplica = (streamedObj instanceof MasteredOnReplicaItem) ? false : true;

                dataToFolderIdMap.put(data, folderId);
                dataToFolderClassname.put(data, folderClassName);
                dataToFileNameMap.put(data, filename);
                dataToMastredMap.put(data, masteredOnReplica);
                // Replica ids start at -1 and are replaced only when the fallback search finds a
                // replicated item.
                dataToReplid.put(data, -1L);
            }
        }
        WTKeyedMap urlMap = getSignedDirectMasterURLInternal(contentMap,
                dataToFolderIdMap, dataToFolderClassname, dataToFileNameMap, userId,
                dataToMastredMap, true, fileNames, dataToReplid);

        return urlMap;
    }

    /**
     * Single-item adapter that returns null when the content has no local copy.
     */
    public static String getSignedDirectMasterURL(ApplicationData data, ContentHolder holder,
            String fileName)
            throws QueryException, WTException, IOException {

        WTValuedMap map = new WTValuedHashMap();
        WTKeyedMap fileMap = new WTKeyedHashMap();
        map.put(data, holder);
        fileMap.put(data, fileName);
        WTKeyedMap urlMap = getSignedDirectMasterURL(map, fileMap);
        String url = null;
        if (urlMap != null) {
            url = (String) urlMap.get(data);
        }
        return url;
    }

    /**
     * Single-item form of checkDownloadAccess.
     */
    private static void checkDownloadAccess(ContentHolder holder,
            ApplicationData data,
            WTValuedMap accessCheckHolders)
            throws WTException {
        Map holdersByData = new HashMap();
        holdersByData.put(data, holder);
        checkDownloadAccess(holdersByData, accessCheckHolders);
    }

    /**
     * Throws when the session user may not download the content; a null or empty map returns at
     * once. With the multi_object_download key in the MethodContext, each entry is checked here.
     * Primary and secondary content needs DOWNLOAD on its access-check holder, taken from
     * accessCheckHolders when it has an entry and otherwise resolved by ContentHelper. Other roles
     * need READ on the holder itself. The first failure is logged and thrown. Without the key, the
     * whole map goes to ContentDownloadAccessHelper.
     */
    private static void checkDownloadAccess(Map<ApplicationData, ContentHolder> holdersByData,
            WTValuedMap accessCheckHolders)
            throws WTException {
        if ((holdersByData == null) || (holdersByData.isEmpty())) {
            return;
        }

        MethodContext mc = MethodContext.getContext();
        if ((mc != null) && (mc.contains(MULTI_OBJECT_DOWNLOAD))) {
            for (Entry<ApplicationData, ContentHolder> entry : holdersByData.entrySet()) {
                ApplicationData data = entry.getKey();
                ContentHolder holder = entry.getValue();
                ContentHolder holderToCheck = null;
                AccessPermission permission = null;
                if ((data.getRole().equals(ContentRoleType.PRIMARY))
                        || (data.getRole().equals(ContentRoleType.SECONDARY))) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Checking download permissions on non working copy of content holder " + holder + " and application data " + data + " for download operation");
                    }
                    permission = AccessPermission.DOWNLOAD;
                    if ((accessCheckHolders != null)
                            && (accessCheckHolders.containsKey(holder))) {
                        holderToCheck = (ContentHolder) accessCheckHolders.get(holder);
                    } else {
                        holderToCheck = ContentHelper.getContentHolderForAccessCheck(holder);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Checking read permissions content holder "
                                + holder + " for application data " + data
                                + " for download operation");
                    }
                    permission = AccessPermission.READ;
                    holderToCheck = holder;
                }

                if (!AccessControlHelper.manager.hasAccess(holderToCheck, permission)) {
                    AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) holderToCheck, SessionMgr.getPrincipal(), AccessPermission.DOWNLOAD);
                    throw new NotAuthorizedException(null, "wt.fv.master.masterResource", masterResource.DOWNLOAD_NOT_AUTHORIZED, (Object[]) null);
                }
            }
        } else {
            ContentDownloadAccessHelper.checkDownloadAccess(holdersByData, accessCheckHolders);
        }
    }

    /**
     * Single-item form that passes a null original file name, so the content's own name is used.
     */
    private static String getSignedDirectMasterURLInternal(ApplicationData data, ContentHolder holder,
            long folderId, String folderClassName,
            String filename, long userId, boolean isMasteredOnMaster, boolean sign, long replicaId)
            throws QueryException, WTException {
        return getSignedDirectMasterURLInternal(data, holder,
                folderId, folderClassName,
                filename, userId, isMasteredOnMaster,
                sign, (String) null, replicaId);
    }

    /**
     * Builds signed direct master URLs on the local site. Data with a folder id other than -1
     * already know their stored file. The rest are searched for by stream id on the local site,
     * split by the mastered-on-replica flag, and any row found is written into the caller's
     * folder, file name and replica maps. Data still without a copy map to null. Read-content
     * events fire for every found item. Null or empty input returns null.
     */
    private static WTKeyedMap getSignedDirectMasterURLInternal(WTValuedMap applicationDataToContentMap,
            Map<ApplicationData, Long> applicationDataToFolderId, Map<ApplicationData, String> applicationDataToFolderClassname,
            Map<ApplicationData, String> applicationDataToFileName, long userId, Map<ApplicationData, Boolean> applicationDataToMasteredOnReplica,
            boolean sign, WTKeyedMap originalFileNameMap, Map<ApplicationData, Long> adIdReplicaMap)
            throws QueryException, WTException {
        if ((applicationDataToContentMap == null) || (applicationDataToContentMap.isEmpty())) {
            return null;
        }

        WTKeyedMap urlMap = new WTKeyedHashMap();
        // URLs always point at the local site, which is also where the fallback search looks.
        Site site = InterSvrComHelper.service.getLocalSite();

        if (originalFileNameMap == null) {
            originalFileNameMap = new WTKeyedHashMap();
        }

        Map<ApplicationData, Boolean> dataMap_streamed_found_at_pref_site = new HashMap<ApplicationData, Boolean>();

        Set<WTValuedMap.WTValuedEntry> dataMap = (Set<WTValuedMap.WTValuedEntry>) applicationDataToContentMap.entrySet();
        List<ApplicationData> notFountAtPrefSite = new ArrayList<ApplicationData>();
        for (WTValuedMap.WTValuedEntry entry : dataMap) {
            ApplicationData data = (ApplicationData) entry.getKeyAsPersistable();
            // Every data must have a folder id entry, and later a replica id entry in
            // adIdReplicaMap, or the unboxing fails.
            long folderId = ((Long) applicationDataToFolderId.get(data)).longValue();
            if (folderId != -1L) {
                dataMap_streamed_found_at_pref_site.put(data, true);
            } else {
                dataMap_streamed_found_at_pref_site.put(data, false);
                notFountAtPrefSite.add(data);
            }
        }

        // stream ids of the items without local content, grouped by whether an FvItem may hold them
        Map<Boolean, List<Long>> fvItemMap = new HashMap<Boolean, List<Long>>();
        for (ApplicationData data : notFountAtPrefSite) {
            logger.debug("trying to find if any other StoredItem with same stream id "
                    + "present on master");
            boolean masteredOnReplica = ((Boolean) applicationDataToMasteredOnReplica.get(data)).booleanValue();
            List<Long> streamIds = fvItemMap.get(Boolean.valueOf(masteredOnReplica));
            if (streamIds == null) {
                streamIds = new ArrayList<Long>();
                fvItemMap.put(Boolean.valueOf(masteredOnReplica), streamIds);
            }
            streamIds.add(Long.valueOf(data.getStreamId()));
        }

        Map<Long, Object[]> resultMap = new HashMap<Long, Object[]>();
        // The false group, MasteredOnReplicaItem content, is matched only against replicated
        // items; the true group is matched against FvItems as well.
        resultMap.putAll(getItemsAtPreferredSite(site, fvItemMap.get(Boolean.valueOf(false)), false, false, false));
        resultMap.putAll(getItemsAtPreferredSite(site, fvItemMap.get(Boolean.valueOf(true)), true, false, false));

        // A stream id whose rows were all unusable maps to null, so that data stays unfound.
        for (ApplicationData data : notFountAtPrefSite) {
            Object[] row = resultMap.get(data.getStreamId());
            if (row != null) {
                String fileName_where_found_at_pref_site = StoredItem.buildFileName(((BigDecimal) row[2]).longValue());
                long folder_id_where_found_at_pref_site = ((BigDecimal) row[4]).longValue();
                String folder_classname_where_found_at_pref_site = ((String) row[3]);
                boolean streamDataAtPrefSite = true;
                logger.debug("item found for direct url at preferred site");
                if (row[0].equals(ReplicatedItem.class.getName())) {
                    adIdReplicaMap.put(data, ((BigDecimal) row[1]).longValue());
                }
                // These puts change the maps the caller passed in.
                applicationDataToFileName.put(data, fileName_where_found_at_pref_site);
                applicationDataToFolderId.put(data, folder_id_where_found_at_pref_site);
                applicationDataToFolderClassname.put(data, folder_classname_where_found_at_pref_site);
                dataMap_streamed_found_at_pref_site.put(data, streamDataAtPrefSite);
            }
        }

        Map<ApplicationData, ContentHolder> doActualGetMap = new HashMap<ApplicationData, ContentHolder>();
        for (WTValuedMap.WTValuedEntry entry : dataMap) {
            boolean streamDataAtPrefSite = ((Boolean) dataMap_streamed_found_at_pref_site.get(entry.getKeyAsPersistable())).booleanValue();
            ApplicationData data = (ApplicationData) entry.getKeyAsPersistable();
            if (streamDataAtPrefSite) {
                ContentHolder contentHolder = (ContentHolder) applicationDataToContentMap.getPersistable(data);
                doActualGetMap.put(data, contentHolder);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("RedirectDownload.getSignedDirectMasterURLInternal: AppData id["
                            + PersistenceHelper.getObjectIdentifier(data).getId()
                            + "]. Cannot generate URL!! No local vault data found!!!");
                }
                // Unfound data get an explicit null entry in the result.
                urlMap.put(data, null);
            }
        }

        // Access is checked only when sign is true. The URLs are built signed either way. The
        // read-content events fire after this check.
        if (sign) {
            checkDownloadAccess(doActualGetMap, (WTValuedMap) null);
        }

        // A read-content veto aborts the call as a WTException. By then, events for earlier items
        // may already have been dispatched.
        for (Entry<ApplicationData, ContentHolder> actualGet : doActualGetMap.entrySet()) {
            try {
                logger.debug("throw read content event");
                ContentHelper.service.dispatchReadContentEvent(actualGet.getValue(), actualGet.getKey());
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        for (WTValuedMap.WTValuedEntry entry : dataMap) {
            boolean streamDataAtPrefSite = ((Boolean) dataMap_streamed_found_at_pref_site.get(entry.getKeyAsPersistable())).booleanValue();
            ApplicationData data = (ApplicationData) entry.getKeyAsPersistable();
            if (streamDataAtPrefSite) {
                // A missing or null original file name falls back to the content's own name.
                String origFileName = (String) originalFileNameMap.get(data);
                if (origFileName == null) {
                    logger.debug("getSignedDirectMasterURLInternal: original filename not passed. obtain from appdata.");
                    origFileName = data.getFileName();
                }

                String mimeType = ContentServerHelper.service.getMimeType(data);
                long folder_id_where_found_at_pref_site = ((Long) applicationDataToFolderId.get(data)).longValue();
                String folder_classname_where_found_at_pref_site = (String) applicationDataToFolderClassname.get(data);
                String fileName_where_found_at_pref_site = (String) applicationDataToFileName.get(data);
                // Every data with a copy needs an entry in adIdReplicaMap; the callers seed it
                // with -1.
                long replicaId = adIdReplicaMap.get(data).longValue();

                // The class and method are the master's, and the site is the local site, whatever
                // site the data came from.
                String url2DownloadContent = buildURL2DownloadContent(
                        getSiteURL(InterSvrComHelper.service.getLocalSite()), "wt.fv.master.StandardMasterService",
                        "doDirectDownload", userId,
                        PersistenceHelper.getObjectIdentifier(data).getId(),
                        folder_id_where_found_at_pref_site,
                        folder_classname_where_found_at_pref_site,
                        origFileName,
                        fileName_where_found_at_pref_site, mimeType, true,
                        data.getFileSize(), replicaId);

                urlMap.put(data, url2DownloadContent);
            }
        }

        return urlMap;
    }

    /**
     * Wraps one data into single-entry maps for the batched builder and returns its URL. Null
     * comes back when no local copy was found.
     */
    private static String getSignedDirectMasterURLInternal(ApplicationData data, ContentHolder holder,
            long folderId, String folderClassName,
            String filename, long userId, boolean isMasteredOnMaster, boolean sign, String originalFileName, long replicaId)
            throws QueryException, WTException {
        WTValuedMap applicationDataToContentMap = new WTValuedHashMap();
        applicationDataToContentMap.put(data, holder);
        Map<ApplicationData, Long> applicationDataToFolderId = new HashMap<ApplicationData, Long>();
        applicationDataToFolderId.put(data, folderId);
        Map<ApplicationData, String> applicationDataToFolderClassname = new HashMap<ApplicationData, String>();
        applicationDataToFolderClassname.put(data, folderClassName);
        Map<ApplicationData, String> applicationDataToFileName = new HashMap<ApplicationData, String>();
        applicationDataToFileName.put(data, filename);
        Map<ApplicationData, Boolean> applicationDataToMasteredOnReplica = new HashMap<ApplicationData, Boolean>();
        applicationDataToMasteredOnReplica.put(data, isMasteredOnMaster);
        WTKeyedMap originalFileNameMap = new WTKeyedHashMap();
        originalFileNameMap.put(data, originalFileName);
        Map<ApplicationData, Long> adIdReplicaMap = new HashMap<ApplicationData, Long>();
        adIdReplicaMap.put(data, replicaId);

        WTKeyedMap map = getSignedDirectMasterURLInternal(applicationDataToContentMap,
                applicationDataToFolderId,
                applicationDataToFolderClassname,
                applicationDataToFileName,
                userId,
                applicationDataToMasteredOnReplica,
                sign,
                originalFileNameMap, adIdReplicaMap);
        String url = null;
        if (map != null) {
            url = (String) map.get(data);
        }
        return url;
    }

    public static WTKeyedMap getApplicationDataHTTPURLs(WTKeyedMap applicationDataContainers)
            throws WTException {
        return getApplicationDataHTTPURLs(applicationDataContainers, null);
    }

    /**
     * Builds one URL per ApplicationData from a map of holder to its content items. When the
     * current preferred site is the master, all data are checked for download access first. Data
     * with a local copy then get signed direct master URLs, and the others get plain download
     * URLs. At any other site, the view-content URLs from ContentHelper are used. Content items
     * that are not ApplicationData get no entry. streamDataCache can carry known stream data ids
     * of FvItem and MasteredOnReplicaItem content.
     */
    public static WTKeyedMap getApplicationDataHTTPURLs(WTKeyedMap applicationDataContainers,
            WTValuedHashMap streamDataCache)
            throws WTException {
        // The master check compares site names, not site objects.
        String currentSiteName = PreferencesModel.getCurrentPreferredSiteName();

        boolean isLocal = false;
        if ((currentSiteName != null)
                && (currentSiteName.equals(PreferencesModel.getMasterSiteName()))) {
            isLocal = true;
        }

        // An empty input returns CollectionsHelper's shared empty map, not a new one.
        if ((applicationDataContainers == null) || (applicationDataContainers.isEmpty())) {
            return CollectionsHelper.EMPTY_KEYED_MAP;
        }

        int size = applicationDataContainers.size();
        // The cache is built only at the master and only when none is given. It holds the stream
        // data id of every ApplicationData stored as an FvItem or MasteredOnReplicaItem, found by
        // loading the class named in the id. A class that cannot be loaded fails the call.
        if ((streamDataCache == null) && (isLocal)) {
            streamDataCache = new WTValuedHashMap(size);

            for (Iterator i = applicationDataContainers.values().iterator(); i.hasNext();) {
                Iterator iterator = ((WTCollection) i.next()).persistableIterator();
                while (iterator.hasNext()) {
                    ContentItem contentItem = (ContentItem) iterator.next();

                    if ((contentItem instanceof ApplicationData)) {
                        ObjectIdentifier streamDataId = (ObjectIdentifier) ((ApplicationData) contentItem).getStreamData().getKey();
                        Class clazz = null;
                        try {
                            clazz = Class.forName(streamDataId.getClassname());
                        } catch (ClassNotFoundException cnfe) {
                            throw new WTException(cnfe);
                        }
                        if ((FvItem.class.isAssignableFrom(clazz))
                                || (MasteredOnReplicaItem.class.isAssignableFrom(clazz))) {
                            streamDataCache.put(contentItem, streamDataId);
                        }
                    }
                }
            }
        }

        Site destSite = null;
        if (isLocal) {
            destSite = InterSvrComHelper.service.getLocalSite();
            Map hldrForAccessCheck = new HashMap();

            for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) applicationDataContainers.entrySet()) {
                ContentHolder holder = (ContentHolder) entry.getKeyAsPersistable();
                for (Iterator itmItr = ((WTCollection) entry.getValue()).persistableIterator(); itmItr.hasNext();) {
                    ContentItem item = (ContentItem) itmItr.next();
                    if ((item instanceof ApplicationData)) {
                        hldrForAccessCheck.put(item, holder);
                    }

                }

            }

            // All data are checked in one call, before any URL is built.
            ContentDownloadAccessHelper.checkDownloadAccess(hldrForAccessCheck, null);
        }

        WTKeyedHashMap urlMap = new WTKeyedHashMap(size);

        Map folderIdMap = new HashMap();
        Map folderClassnameMap = new HashMap();
        Map fileNameMap = new HashMap();
        Map mastredMap = new HashMap();

        // At the master every data goes into withStoredItem, elsewhere into withoutStoredItem.
        // Both map data to holder.
        WTValuedMap withStoredItem = new WTValuedHashMap();
        WTValuedMap withoutStoredItem = new WTValuedHashMap();

        Map replicaIds = new HashMap();
        WTPrincipal wtprincipal = (WTPrincipal) SessionHelper.getPrincipal();
        long userId = -1;
        if (wtprincipal != null) {
            ObjectIdentifier principalId = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(wtprincipal);
            userId = principalId.getId();
        }
        for (WTKeyedMap.WTEntry holderEntry : (Set<WTKeyedMap.WTEntry>) applicationDataContainers.entrySet()) {
            ContentHolder holder = (ContentHolder) holderEntry.getKeyAsPersistable();

            for (Iterator itmItr = ((WTCollection) holderEntry.getValue()).persistableIterator(); itmItr.hasNext();) {
                ContentItem item = (ContentItem) itmItr.next();
                if ((item instanceof ApplicationData)) {
                    ApplicationData data = (ApplicationData) item;

                    // Away from the master, data are only collected for the view-content URLs.
                    if (isLocal) {
                        long folder_id_where_found_at_pref_site = -1L;
                        String folder_classname_where_found_at_pref_site = null;
                        String fileName_where_found_at_pref_site = "";
                        long replicaId = -1L;
                        boolean streamDataAtPrefSite = false;

                        StoredItem storedObj = (StoredItem) streamDataCache.getPersistable(item);
                        // A cached item that is local gives folder and file directly; the replica
                        // id stays -1 for these.
                        if ((storedObj != null) && (storedObj.isLocal())) {
                            folder_id_where_found_at_pref_site = ((ObjectIdentifier) storedObj.getFolderReference().getKey()).getId();
                            folder_classname_where_found_at_pref_site = ((ObjectIdentifier) storedObj.getFolderReference().getKey()).getClassname();

                            fileName_where_found_at_pref_site = StoredItem.buildFileName(storedObj.getUniqueSequenceNumber());

                            streamDataAtPrefSite = true;
                        }
                        folderIdMap.put(data, Long.valueOf(folder_id_where_found_at_pref_site));
                        folderClassnameMap.put(data, folder_classname_where_found_at_pref_site);
                        fileNameMap.put(data, fileName_where_found_at_pref_site);
                        // mastredMap holds, for each data, whether a local copy has been found so
                        // far.
                        mastredMap.put(data, Boolean.valueOf(streamDataAtPrefSite));
                        replicaIds.put(data, Long.valueOf(replicaId));
                        withStoredItem.put(data, holder);
                    } else {
                        withoutStoredItem.put(data, holder);
                    }
                }
            }
        }
        if (isLocal) {
            Map dataMap_streamed_found_at_pref_site = new HashMap();
            Map notMastred = new HashMap();
            Map<Long, ApplicationData> streamDataIdMap = new HashMap<Long, ApplicationData>();
            Iterator i = mastredMap.entrySet().iterator();
            while (i.hasNext()) {
                Entry<ApplicationData, Boolean> entry = (Entry) i.next();
                boolean streamDataAtPrefSite = ((Boolean) entry.getValue()).booleanValue();
                ApplicationData data = (ApplicationData) entry.getKey();
                // Data without a known copy are grouped for a local search by whether FvItems are
                // included. The flag is true unless the cached item is a MasteredOnReplicaItem,
                // and also true when nothing was cached. notMastred keeps the same flag per data
                // for the builder.
                if (!streamDataAtPrefSite) {
                    StoredItem storedObj = (StoredItem) streamDataCache.getPersistable(data);
                    boolean masteredOnReplica = (storedObj == null) || (!(storedObj instanceof MasteredOnReplicaItem));
                    List streamIds = (List) dataMap_streamed_found_at_pref_site.get(Boolean.valueOf(masteredOnReplica));
                    if (streamIds == null) {
                        streamIds = new ArrayList();

                        dataMap_streamed_found_at_pref_site.put(Boolean.valueOf(masteredOnReplica), streamIds);
                    }
                    streamIds.add(Long.valueOf(data.getStreamId()));
                    streamDataIdMap.put(Long.valueOf(data.getStreamId()), data);
                    notMastred.put(data, Boolean.valueOf(masteredOnReplica));
                }
            }
            Map resultMap = new HashMap();

            // Both groups are searched on the local site. An absent group returns an empty map and
            // issues no query.
            resultMap.putAll(getItemsAtPreferredSite(destSite, (List) dataMap_streamed_found_at_pref_site.get(Boolean.valueOf(false)), false, false, false));
            resultMap.putAll(getItemsAtPreferredSite(destSite, (List) dataMap_streamed_found_at_pref_site.get(Boolean.valueOf(true)), true, false, false));

            i = resultMap.entrySet().iterator();
            while (i.hasNext()) {
                Entry next = (Entry) i.next();
                Long streamDataId = (Long) next.getKey();
                Object[] row = (Object[]) next.getValue();
                ApplicationData data = (ApplicationData) streamDataIdMap.get(streamDataId);
                // A null row means only unusable rows were seen for that stream id, so that data
                // keeps its not-found state.
                if (row != null) {
                    String fileName_where_found_at_pref_site = StoredItem.buildFileName(((BigDecimal) row[2]).longValue());
                    long folder_id_where_found_at_pref_site = ((BigDecimal) row[4]).longValue();
                    String folder_classname_where_found_at_pref_site = (String) row[3];
                    boolean streamDataAtPrefSite = true;
                    logger.debug("item found for direct url at preferred site");

                    long replicaId = -1L;
                    if (row[0].equals(ReplicatedItem.class.getName())) {
                        replicaId = ((BigDecimal) row[1]).longValue();
                    }

                    folderIdMap.put(data, Long.valueOf(folder_id_where_found_at_pref_site));
                    folderClassnameMap.put(data, folder_classname_where_found_at_pref_site);
                    fileNameMap.put(data, fileName_where_found_at_pref_site);
                    mastredMap.put(data, Boolean.valueOf(streamDataAtPrefSite));
                    replicaIds.put(data, Long.valueOf(replicaId));
                }

            }

            // Data with a copy go to the signed builder; the others get ContentHelper's plain
            // download URL.
            i = mastredMap.entrySet().iterator();
            WTValuedMap accessCheckMap = new WTValuedHashMap();
            while (i.hasNext()) {
                Entry next = (Entry) i.next();

                boolean streamDataAtPrefSite = ((Boolean) next.getValue()).booleanValue();
                ApplicationData data = (ApplicationData) next.getKey();
                ContentHolder holder = (ContentHolder) withStoredItem.getPersistable(data);

                if (streamDataAtPrefSite) {
                    accessCheckMap.put(data, holder);
                } else {
                    // A data without any local copy gets the plain download URL instead of a
                    // direct one.
                    String url = ContentHelper.getDownloadURL(holder, data, false).toString();

                    urlMap.put(data, url);
                }
            }

            // sign is false because access was already checked for every data above. notMastred
            // covers only data that needed a search. That is enough, since every data in
            // accessCheckMap has a folder id and skips the search inside the builder.
            WTKeyedMap signedData = getSignedDirectMasterURLInternal(accessCheckMap, folderIdMap,
                    folderClassnameMap, fileNameMap, userId, notMastred, false, null, replicaIds);
            if (signedData != null) {
                for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) signedData.entrySet()) {
                    String signedUrl = (String) entry.getValue();
                    urlMap.put(entry.getKey(), signedUrl);
                }
            }
        } else if (!withoutStoredItem.isEmpty()) {
            WTKeyedMap viewContentUrls = ContentHelper.getViewContentURL(withoutStoredItem);

            if (viewContentUrls != null) {
                for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) viewContentUrls.entrySet()) {
                    String urlString = ((URL) entry.getValue()).toString();
                    urlMap.put(entry.getKey(), urlString);
                }
            }
        }

        return urlMap;
    }

    /**
     * Builds a signed direct master URL for one stored item, using the given site and security, or
     * the local site when site is null. Access is checked first, and a read-content event is
     * dispatched after the URL is built.
     */
    private static String getSignedDirectMasterURL(StoredItem streamedObj, ContentHolder holder,
            ApplicationData data, Site site,
            SiteSecurity security)
            throws WTException {
        checkDownloadAccess(holder, data, null);
        String filename = data.getFileName();
        WTPrincipal wtprincipal = null;
        long userId = -1L;
        if ((wtprincipal = (WTPrincipal) SessionHelper.getPrincipal()) != null) {
            ObjectIdentifier principalId = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(wtprincipal);
            userId = principalId.getId();
        }

        long folderId = ((ObjectIdentifier) streamedObj.getFolderReference().getKey()).getId();
        String folderClassName = ((ObjectIdentifier) streamedObj.getFolderReference().getKey()).getClassname();

        String fileName = StoredItem.buildFileName(streamedObj.getUniqueSequenceNumber());
        long replicaId = -1L;
        if ((streamedObj instanceof ReplicatedItem)) {
            replicaId = PersistenceHelper.getObjectIdentifier((ReplicatedItem) streamedObj).getId();
        }

        String mimeType = ContentServerHelper.service.getMimeType(data);
        if (site == null) {
            site = InterSvrComHelper.service.getLocalSite();
        }
        String url = buildURL2DownloadContent(getSiteURL(site),
                SIGNED_DIRECT_MASTER_DOWNLOAD_CLASS,
                SIGNED_DIRECT_MASTER_DOWNLOAD_METHOD, userId,
                PersistenceHelper.getObjectIdentifier(data).getId(),
                folderId, folderClassName, filename, fileName, mimeType,
                true, site, security, data.getFileSize(), replicaId);
        try {
            ContentHelper.service.dispatchReadContentEvent(holder, data);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return url;
    }

    /**
     * Serves a download request that names the content and its holder by object id in the
     * HttpOperationItem and ContentHolder query parameters. When alternative URLs exist, the
     * response is a text/html redirect page listing them. Otherwise the content is streamed by
     * ContentHttp.viewContent. A view event is emitted either way. An empty query string or a
     * missing id throws a bare WTException.
     */
    public static void redirectDownload(HTTPRequest request, HTTPResponse response, String fileName1)
            throws WTException, IOException, PropertyVetoException {
        String fileName = fileName1;
        logger.debug("redirectDownload started");
        String queryString = request.getQueryString();
        if (queryString.length() == 0) {
            throw new WTException();
        }

        Properties requestProps = request.splitQueryString();
        String dataIdentifier = requestProps.getProperty("HttpOperationItem");
        String holderIdentifier = requestProps.getProperty("ContentHolder");
        // ofn, when present, overrides the file name from the path; the content's own name is the
        // last fallback.
        String ofn = requestProps.getProperty("ofn");
        if (ofn != null) {
            fileName = ofn;
        }

        if ((holderIdentifier == null) || (dataIdentifier == null)) {
            throw new WTException();
        }

        ApplicationData data = ContentServerHelper.service.getApplicationData(
                new ObjectIdentifier(dataIdentifier));
        ContentHolder holder = ContentServerHelper.service.getContentHolder(
                new ObjectIdentifier(holderIdentifier));

        if (fileName == null) {
            fileName = data.getFileName();
        }

        logger.debug("   " + fileName);
        // The request's forceDownload is only logged here; the URL builders read forceDownload
        // from the MethodContext.
        String forceDownload = requestProps.getProperty("forceDownload");
        logger.debug(" forceDownload " + forceDownload);
        Vector urlsVector = getAlternativeURLs(data, holder, fileName);
        // An empty list streams the content instead, for example when the master is preferred and
        // no local copy exists.
        if ((urlsVector == null) || (urlsVector.size() <= 0)) {
            ContentHttp.viewContent(request, response, fileName);
        } else {
            // The WT_Instruction header set to Redirection flags this response as a redirect page.
            // Both headers are set before the page is written.
            response.setHeader("WT_Instruction", "Redirection");
            response.setHeader("Content-Type", "text/html");
            Enumeration urlsEnum = urlsVector.elements();

            RedirectDownload.generateRedirectHTMLPage(new PrintWriter(
                    response.getOutputStream()), urlsEnum);
        }

        // The VIEW_CONTENT project event is emitted only when emitViewEvent returns false.
        if (!RepresentationHelper.service.emitViewEvent(holder, data)) {
            ProjMgmtHelper.service.emitEvent("VIEW_CONTENT", holder, null);
        }
        logger.debug("redirectDownload ended");
    }

    /**
     * Single-stream-id form. Returns null when no usable row was found, including when the only
     * rows were cleaned.
     */
    public static Object[] getItemsAtPreferredSite(Site preferredSite, long streamId,
            boolean findFvItem, boolean findStreamData, boolean findMasterStoredItem)
            throws WTException {
        Object[] arr = null;
        List streamIds = new ArrayList();
        streamIds.add(Long.valueOf(streamId));
        Map<Long, Object[]> streamDataMap = getItemsAtPreferredSite(preferredSite, streamIds,
                findFvItem, findStreamData, findMasterStoredItem);
        if (streamDataMap != null) {
            arr = (Object[]) streamDataMap.get(streamId);
        }

        return arr;
    }

    /**
     * Each row holds: item classname, item id, sequence number, folder classname,
     * folder id, replication status, stream id.
     */
    public static Map<Long, Object[]> getItemsAtPreferredSite(Site preferredSite, List<Long> streamIds,
            boolean findFvItem, boolean findStreamData, boolean findMasterStoredItem)
            throws WTException {
        // Runs one UNION ALL query over the requested item kinds and keeps one usable row per
        // stream id. Replicated items at the preferred site count only with status REPLICATED or
        // CLEANED. MasteredOnReplicaItems and FvItems at that site count whatever their status.
        // Stream data rows are matched by stream id alone, with no site condition. Cleaned
        // replicated items are deleted as they are met. A null or empty id list returns an empty
        // map without querying.
        Map streamIdMap = new HashMap();

        if ((streamIds == null) || (streamIds.isEmpty())) {
            return streamIdMap;
        }
        CompoundQuerySpec query = new CompoundQuerySpec();

        // Every part selects the same seven columns in the same order, as UNION ALL requires. The
        // parts that are not replicated items put the constant NA where the replication status
        // would be.
        QuerySpec qs = new QuerySpec();
        int ridItmIdx = qs.appendClassList(ReplicatedItem.class, false);
        int ridmIdx = qs.appendClassList(ReplicaFolder.class, false);
        int rfmIdx = qs.appendClassList(ReplicaVault.class, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", ridItmIdx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", ridItmIdx, false);
        qs.appendSelectAttribute("uniqueSequenceNumber", ridItmIdx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", ridmIdx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", ridmIdx, false);
        qs.appendSelectAttribute("replication", ridItmIdx, false);
        qs.appendSelectAttribute("streamId", ridItmIdx, false);
        // The stream id condition is an IN list holding every requested id, so one query serves
        // the whole batch.
        ClassAttribute ridItmCA = new ClassAttribute(ReplicatedItem.class, "streamId");
        qs.appendWhere(new SearchCondition(ridItmCA, "IN", new ArrayExpression(streamIds.toArray())),
                new int[]{ridItmIdx, -1});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicatedItem.class, "folderReference.key.id",
                ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{ridItmIdx, ridmIdx});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicaFolder.class, "vaultReference.key.id",
                ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{ridmIdx, rfmIdx});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(preferredSite).getId()),
                new int[]{rfmIdx});
        // The two status tests are bracketed so the OR does not bind with the preceding AND
        // conditions.
        qs.appendAnd();
        qs.appendOpenParen();
        qs.appendWhere(new SearchCondition(ReplicatedItem.class, "replication",
                "=", ReplicationStatus.REPLICATED),
                new int[]{ridItmIdx, -1});
        qs.appendOr();
        qs.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", "=",
                ReplicationStatus.CLEANED),
                new int[]{ridItmIdx, -1});
        qs.appendCloseParen();
        query.addComponent(qs);

        // MasteredOnReplicaItem rows are sought only when findMasterStoredItem is set.
        if (findMasterStoredItem) {
            logger.debug("i/p item is a ReplicatedItem so it may have "
                    + "a MasteredOnReplicaItem for same stream id at preferred site");

            QuerySpec qs2 = new QuerySpec();
            int moriIdx = qs2.appendClassList(MasteredOnReplicaItem.class, false);
            int mfmIdx = qs2.appendClassList(ReplicaFolder.class, false);
            int mvmIdx = qs2.appendClassList(ReplicaVault.class, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", moriIdx, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", moriIdx, false);
            qs2.appendSelectAttribute("uniqueSequenceNumber", moriIdx, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", mfmIdx, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", mfmIdx, false);
            qs2.appendSelect(new ConstantExpression((Object) "NA"), false);
            qs2.appendSelectAttribute("streamId", moriIdx, false);
            ClassAttribute moriCA = new ClassAttribute(MasteredOnReplicaItem.class, "streamId");
            qs2.appendWhere(
                    new SearchCondition(moriCA, "IN",
                    new ArrayExpression(streamIds.toArray())),
                    new int[]{moriIdx, -1});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "folderReference.key.id",
                    ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{moriIdx, mfmIdx});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(ReplicaFolder.class, "vaultReference.key.id",
                    ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{mfmIdx, mvmIdx});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(preferredSite).getId()),
                    new int[]{mvmIdx});
            query.addComponent(qs2);
        }

        if (findFvItem) {
            logger.debug("i/p not instance of MasteredOnReplicaItem - so can have FvItem");
            QuerySpec qs3 = new QuerySpec();

            int fidItmIdx = qs3.appendClassList(FvItem.class, false);
            int fimIdx = qs3.appendClassList(FvFolder.class, false);
            int fvmIdx = qs3.appendClassList(FvVault.class, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", fidItmIdx, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", fidItmIdx, false);
            qs3.appendSelectAttribute("uniqueSequenceNumber", fidItmIdx, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", fimIdx, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", fimIdx, false);
            qs3.appendSelect(new ConstantExpression((Object) "NA"), false);
            qs3.appendSelectAttribute("streamId", fidItmIdx, false);
            ClassAttribute fiCA = new ClassAttribute(FvItem.class, "streamId");
            qs3.appendWhere(
                    new SearchCondition(fiCA, "IN",
                    new ArrayExpression(streamIds.toArray())),
                    new int[]{fidItmIdx, -1});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(FvItem.class, "folderReference.key.id",
                    FvFolder.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{fidItmIdx, fimIdx});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(FvFolder.class, "vaultReference.key.id",
                    FvVault.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{fimIdx, fvmIdx});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(FvVault.class, "siteReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(preferredSite).getId()),
                    new int[]{fvmIdx});

            query.addComponent(qs3);
        }

        if (findStreamData) {
            logger.debug("i/p item not instance of MasteredOnReplicaItem - so can have StreamData");

            QuerySpec qs4 = new QuerySpec();
            int sdmIdx = qs4.appendClassList(StreamData.class, false);
            qs4.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", sdmIdx, false);
            qs4.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", sdmIdx, false);
            // Stream data has no sequence number or folder, so -1, NA and -1 fill those columns.
            // Folder id -1 is what later marks a row as stream data.
            qs4.appendSelect(new ConstantExpression(new Long(-1L)), false);
            qs4.appendSelect(new ConstantExpression((Object) "NA"), false);
            qs4.appendSelect(new ConstantExpression(new Long(-1L)), false);
            ClassAttribute moriCA = new ClassAttribute(StreamData.class, "streamId");
            qs4.appendWhere(
                    new SearchCondition(moriCA, "IN",
                    new ArrayExpression(streamIds.toArray())),
                    new int[]{sdmIdx, -1});
            qs4.appendSelect(new ConstantExpression((Object) "NA"), false);
            qs4.appendSelectAttribute("streamId", sdmIdx, false);
            query.addComponent(qs4);
        }

        // UNION ALL keeps duplicate rows; the loop below resolves them by stream id.
        query.setAdvancedQueryEnabled(true);

        try {
            query.setSetOperator(SetOperator.UNION_ALL);
        } catch (WTPropertyVetoException e) {
            logger.error("", e);
            throw new WTException(e);
        }

        QueryResult qr = PersistenceServerHelper.manager.query(query);
        while (qr.hasMoreElements()) {
            Object[] arr = (Object[]) qr.nextElement();
            // Row order decides which usable row wins: each later usable row for the same stream
            // id replaces the earlier one.
            Long streamId = ((BigDecimal) arr[6]).longValue();

            // The entry is set to null when the stream id is first seen, so a stream id whose rows
            // are all cleaned or unusable stays present with a null value.
            if (!streamIdMap.containsKey(streamId)) {
                streamIdMap.put(streamId, null);
            }

            // A cleaned replicated item is removed now and never returned. A missing object is
            // logged at info level and any other WTException only at debug level, so a failed
            // removal does not stop the scan.
            if (arr[5].equals(ReplicationStatus.CLEANED)) {
                logger.debug("Found cleaned item [" + arr[0] + ":" + arr[1] + "]");
                ObjectIdentifier oid = new ObjectIdentifier(arr[0] + ":" + arr[1]);
                try {
                    ReplicatedItem ri = (ReplicatedItem) PersistenceServerHelper.manager.restore(
                            oid);
                    PersistenceServerHelper.manager.remove(ri);
                } catch (ObjectNoLongerExistsException onlee) {
                    logger.info(onlee.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("", onlee);
                    }
                } catch (WTException wte) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("", wte);
                    }
                }
            } else {
                String folderClassname = (String) arr[3];
                long folderId = ((BigDecimal) arr[4]).longValue();
                // Folder id -1 appears only on stream data rows, which are accepted without a
                // mount check.
                if (folderId == -1L) {
                    logger.debug("stream data retrieved at preferred site");
                    streamIdMap.put(streamId, arr);
                } else {
                    ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(folderClassname
                            + ":" + folderId);
                    // A row in a folder with any invalid mount is skipped, leaving the earlier
                    // usable row or the null placeholder in place.
                    if (StandardFvService.isAnyMountNotValid(oid, false)) {
                        logger.debug("current item cannot be used - some mounts invalid");
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("item found for preferred site. destination stored file = "
                                    + arr[0] + " folder id = " + folderId);
                        }

                        streamIdMap.put(streamId, arr);
                    }
                }
            }

        }

        return streamIdMap;
    }

    /**
     * Single-data form; null when no usable proximity row is found.
     */
    private static Object[] getAvailableSiteProximityData(ApplicationData data,
            ContentHolder holder,
            Site preferredSite,
            boolean includeStreamData)
            throws WTException {
        List dataList = new ArrayList();
        dataList.add(data);
        Map dataSiteProxMap = getAvailableSiteProximityData(dataList,
                preferredSite, includeStreamData);
        return (Object[]) dataSiteProxMap.get(data);
    }

    /**
     * Maps each data to one proximity row or null. Only the row that getQueryForContentSites keeps
     * for each data is examined. It is used when its site is up and it is either stored in a
     * folder with valid mounts or, with includeStreamData, a stream data row. A row that fails
     * leaves the data at null. Errors for one row are logged and the scan goes on.
     */
    private static Map<ApplicationData, Object[]> getAvailableSiteProximityData(List<ApplicationData> dataList,
            Site preferredSite, boolean includeStreamData)
            throws WTException {
        Map dataSiteProxMap = new HashMap();
        if ((dataList == null) || (dataList.isEmpty())) {
            return dataSiteProxMap;
        }
        // Every data starts with a null entry, so the map has a key for each requested data.
        for (ApplicationData data : dataList) {
            dataSiteProxMap.put(data, null);
        }
        Map queryResult = getQueryForContentSites(dataList, preferredSite);
        for (Entry entry : (Set<Entry>) queryResult.entrySet()) {
            ApplicationData data = (ApplicationData) entry.getKey();
            Object[] arr = (Object[]) entry.getValue();

            // Row layout: site, item class, item id, sequence number, folder class, folder id,
            // proximity value, stream id.
            Site site = (Site) arr[0];

            String className = (String) arr[1];
            BigDecimal itemId = (BigDecimal) arr[2];
            BigDecimal seqNo = (BigDecimal) arr[3];
            String folderClassname = (String) arr[4];

            BigDecimal folderId = (BigDecimal) arr[5];
            BigDecimal siteProx = (BigDecimal) arr[6];
            if (logger.isDebugEnabled()) {
                logger.debug("RedirectDownLoad : Site " + site.getName());
                logger.debug("RedirectDownLoad : item class " + className);
                logger.debug("RedirectDownLoad : item Id " + itemId);
                logger.debug("RedirectDownLoad : Folder Id " + folderId);
                logger.debug("RedirectDownLoad : Seq no " + seqNo);
                logger.debug("RedirectDownLoad : Prox Vaule " + siteProx);
            }

            try {
                SiteMonitor siteMonitor = SiteMonitor.getInstance();
                String siteStatus = siteMonitor.getSiteStatus(site.getUrl());
                boolean isProxSiteUp = false;

                // The same up test as for the preferred site: monitor status OK and a site status
                // other than 2.
                if ((siteStatus != null) && (siteStatus.equals("OK")) && (site.getStatus() != 2)) {
                    isProxSiteUp = true;
                }

                if (isProxSiteUp) {
                    if (folderId.longValue() == -1L) {
                        logger.debug("proximity data is a streamdata object");
                        if (includeStreamData) {
                            logger.debug("proximity stream data not used");
                            dataSiteProxMap.put(data, arr);
                        }
                    } else {
                        ObjectIdentifier fid = ObjectIdentifier.newObjectIdentifier();
                        fid.setClassname(folderClassname);
                        fid.setId(folderId.longValue());

                        if (StandardFvService.isAnyMountNotValid(fid, false)) {
                            logger.debug("some mounts for fetched folder " + fid + " not valid. will try to find another site data");
                        } else {
                            logger.debug("site for download stream fine");
                            dataSiteProxMap.put(data, arr);
                        }
                    }
                } else {
                    logger.debug("Site : " + site.getName()
                            + " seems to be down or not reachable site monitor status = "
                            + (siteStatus == null ? "null" : siteStatus)
                            + " site status = " + site.getStatus());
                }
            } catch (Exception e) {
                // Any error for this row leaves the data at null, and the scan moves on to the
                // next row.
                logger.error("exception occured when processing data for site "
                        + site + " will continue with next site");
            }
        }

        return dataSiteProxMap;
    }

    /**
     * Builds a signed pull URL for a copy of the content. The copy comes from the proximity site
     * when one qualifies, stream data included, or else from the content's own store. A local
     * master source is addressed by item id; any other site by folder id, stored file name and
     * content length. The path ends in performPullWithResumption when
     * HTTPPipeAdapter.RECONN_SUPPORTED is set and in performPullIS otherwise, and mk names the
     * pipe class.
     */
    private static String getURLOfContentSite(ApplicationData data, ContentHolder holder,
            Site preferredSite, String compressionClass)
            throws WTException {
        // The pipe is created only so its class name can be read for the URL.
        Pipe pipeobj = PipeFactory.createPipe(compressionClass);

        Object[] arr = getAvailableSiteProximityData(data, holder,
                preferredSite, true);
        long objId = -1L;
        long seq = -1L;
        String itemOID = null;
        Site urlSite = null;
        // A proximity row supplies the site, the item id and the folder; without one, the
        // content's own store is used.
        if (arr != null) {
            logger.debug("proximity object found");
            urlSite = (Site) arr[0];
            String className = (String) arr[1];
            BigDecimal itemId = (BigDecimal) arr[2];
            itemOID = className + ":" + itemId;
            seq = ((BigDecimal) arr[3]).longValue();
            // Index 5 is the folder id, which the remote form sends as folderid.
            objId = ((BigDecimal) arr[5]).longValue();
        } else {
            logger.debug("proximity object not found. Using i/p item itself to pull stream");
            Streamed streamedObj = (Streamed) data.getStreamData().getObject();
            // A local streamed object is addressed by its own object id on the local site.
            if (streamedObj.isLocal()) {
                logger.debug("i/p object is local - so set parameters for pull url for master");
                urlSite = InterSvrComHelper.service.getLocalSite();
                itemOID = PersistenceHelper.getObjectIdentifier(streamedObj).getStringValue();
            } else {
                // A non-local streamed object is cast to a stored item, and the site of its vault
                // serves the pull.
                logger.debug("i/p object is remote - so always a stored item - set parameters for pull url for remote site");
                StoredItem storedObj = (StoredItem) streamedObj;
                urlSite = storedObj.getFolder().getVault().getSite();
                ObjectIdentifier folderId = (ObjectIdentifier) storedObj.getFolderReference().getKey();
                objId = folderId.getId();
                seq = storedObj.getUniqueSequenceNumber();
            }
        }
        String prefSite = urlSite.getUrl();
        String pipeUrl = prefSite + "/" + pipeobj.getClass().getName() + (HTTPPipeAdapter.RECONN_SUPPORTED ? "/performPullWithResumption" : "/performPullIS");
        if (urlSite.isLocalMaster()) {
            pipeUrl = pipeUrl + "?itemId=" + itemOID;
        } else {
            pipeUrl = pipeUrl + "?folderid=" + objId + "&"
                    + "filename" + "=" + StoredItem.buildFileName(seq) + "&" + "clen"
                    + "=" + data.getFileSize();
        }
        pipeUrl = pipeUrl + "&" + "mk" + "=" + pipeobj.getClass().getName();
        logger.debug("RedirectDownLoad : URL Of content Site : " + pipeUrl);
        // Signed with a null site security and a null site.
        return URLAuthenticator.sign(pipeUrl, (SiteSecurity) null, (Site) null);
    }

    /**
     * Creates and saves one placeholder ReplicatedItem per data that has a vault. Each placeholder
     * has the data's stream id, a new sequence number from FileNameUSNPool, status IN_TRANSIT, and
     * the vault's active folder. Data with no vault or no active folder map to null. All
     * placeholders are saved in one call with access enforcement off, restored in finally. Saved
     * items are matched back to data by stream id, so the data in one call need distinct stream
     * ids.
     */
    private static Map<ApplicationData, ReplicatedItem> getReplicatedItem(Map<ApplicationData, ReplicaVault> contentMapForVaults)
            throws WTException {
        Map replicatedItemMap = new HashMap();
        Map dataReplicaMap = new HashMap();
        WTCollection replicantColl = new WTArrayList();
        boolean oldProperty = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Entry entry : (Set<Entry>) (Set) contentMapForVaults.entrySet()) {
                ApplicationData data = (ApplicationData) entry.getKey();
                ReplicaVault vault = (ReplicaVault) entry.getValue();
                if (vault == null) {
                    replicatedItemMap.put(data, null);
                } else {
                    dataReplicaMap.put(Long.valueOf(data.getStreamId()), data);
                    ReplicatedItem replicant = ReplicatedItem.newReplicatedItem();
                    replicant.setStreamId(data.getStreamId());
                    replicant.setUniqueSequenceNumber(FileNameUSNPool.getNextUniqueSequenceNumber());
                    replicant.setReplication(ReplicationStatus.IN_TRANSIT);
                    FileFolder folder = StandardFvService.getActiveFolder(vault);
                    if (folder == null) {
                        logger.debug(" RedirectDownLoad : getReplicatedItem : There is no active folder for Vault [" + vault.getName() + "]");
                        replicatedItemMap.put(data, null);
                    } else {
                        logger.debug(" RedirectDownLoad : getReplicatedItem : Active folder for Vault [" + vault.getName() + "] found==> " + folder.getName());
                        replicant.setFolder(folder);
                        replicantColl.add(replicant);
                    }
                }

            }
            // The placeholders are saved together, and only the saved copies are matched back to
            // their data.
            Iterator iterator = PersistenceHelper.manager.save(replicantColl).persistableCollection().iterator();
            while (iterator.hasNext()) {
                ReplicatedItem item = (ReplicatedItem) iterator.next();
                ApplicationData data = (ApplicationData) dataReplicaMap.get(item.getStreamId());
                replicatedItemMap.put(data, item);
            }
        } catch (WTPropertyVetoException e) {
            logger.debug("", e);
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldProperty);
        }
        return replicatedItemMap;
    }

    /**
     * Single-data form; null when no placeholder could be made.
     */
    private static ReplicatedItem getReplicatedItem(ReplicaVault vault, ApplicationData data)
            throws WTException {
        Map contentMapForVaults = new HashMap();
        contentMapForVaults.put(data, vault);
        Map replicatedItemMap = getReplicatedItem(contentMapForVaults);
        if (replicatedItemMap != null) {
            return (ReplicatedItem) replicatedItemMap.get(data);
        }
        return null;
    }

    /**
     * Finds copies of each data's content at every site that has a proximity entry from the
     * preferred site, in one UNION ALL query. It takes replicated items with status REPLICATED,
     * MasteredOnReplicaItems for mastered-on-replica content, and for other content FvItems plus
     * database stream data on the local site. Rows are ordered by proximity value, and each later
     * row for a data replaces the earlier one, so the kept row is the last one in that order.
     */
    private static Map<ApplicationData, Object[]> getQueryForContentSites(List<ApplicationData> dataList,
            Site preferredSite)
            throws WTException {
        Map queryResult = new HashMap();
        Map dataIdMap = new HashMap();
        Map fvItemMap = new HashMap();
        List streamdataIds = new ArrayList();
        // dataIdMap maps each stream id back to its data for reading rows. streamdataIds feeds the
        // replicated-item part, which covers all data.
        for (ApplicationData data : dataList) {
            long streamId = data.getStreamId();
            String streamDataClassname = ((ObjectIdentifier) data.getStreamData().getKey()).getClassname();

            String masteredClassName = MasteredOnReplicaItem.class.getName();
            boolean isMasteredOnReplica = streamDataClassname.equals(masteredClassName);
            dataIdMap.put(Long.valueOf(streamId), data);
            List streamIds = (List) fvItemMap.get(Boolean.valueOf(isMasteredOnReplica));
            if (streamIds == null) {
                streamIds = new ArrayList();
                fvItemMap.put(Boolean.valueOf(isMasteredOnReplica), streamIds);
            }
            streamIds.add(Long.valueOf(streamId));
            streamdataIds.add(Long.valueOf(streamId));
        }
        long prefSiteId = PersistenceHelper.getObjectIdentifier(preferredSite).getId();

        CompoundQuerySpec query = new CompoundQuerySpec();
        query.setAdvancedQueryEnabled(true);
        try {
            query.setSetOperator(SetOperator.UNION_ALL);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }

        QuerySpec qs = new QuerySpec();
        // Site is selected as an object, so index 0 of each row is the Site. Seven attribute
        // columns follow, with the stream id at index 7.
        int siteIdx = qs.appendClassList(Site.class, true);
        int ridItmIdx = qs.appendClassList(ReplicatedItem.class, false);
        int ridmIdx = qs.appendClassList(ReplicaVault.class, false);
        int rfmIdx = qs.appendClassList(ReplicaFolder.class, false);
        int siteProxIdx = qs.addClassList(SiteProximity.class, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", ridItmIdx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", ridItmIdx, false);
        qs.appendSelectAttribute("uniqueSequenceNumber", ridItmIdx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", rfmIdx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", rfmIdx, false);
        qs.appendSelectAttribute("proximityValue", siteProxIdx, false);
        qs.appendSelectAttribute("streamId", ridItmIdx, false);
        ClassAttribute ridItmCA = new ClassAttribute(ReplicatedItem.class, "streamId");
        qs.appendWhere(
                new SearchCondition(ridItmCA, "IN", new ArrayExpression(streamdataIds.toArray())),
                new int[]{ridItmIdx, -1});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicatedItem.class, "folderReference.key.id",
                ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{ridItmIdx, rfmIdx});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicaFolder.class, "vaultReference.key.id",
                ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{rfmIdx, ridmIdx});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id",
                Site.class, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{ridmIdx, siteIdx});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(SiteProximity.class, "roleBObjectRef.key.id",
                Site.class, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{siteProxIdx, siteIdx});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(SiteProximity.class, "roleAObjectRef.key.id", "=",
                prefSiteId),
                new int[]{siteProxIdx, -1});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ReplicatedItem.class, "replication",
                "=", ReplicationStatus.REPLICATED),
                new int[]{ridItmIdx, -1});
        query.addComponent(qs);

        // Here true means the content is a MasteredOnReplicaItem, the reverse of the flag's sense
        // in findContentsAtPreferredSite.
        List masteredItemStreamIds = (List) fvItemMap.get(true);
        if (masteredItemStreamIds != null) {
            QuerySpec qs2 = new QuerySpec();
            int siteIdx2 = qs2.appendClassList(Site.class, true);
            int moriIdx2 = qs2.appendClassList(MasteredOnReplicaItem.class, false);
            int mvmIdx2 = qs2.appendClassList(ReplicaVault.class, false);
            int mfmIdx2 = qs2.appendClassList(ReplicaFolder.class, false);
            int siteProxIdx2 = qs2.addClassList(SiteProximity.class, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", moriIdx2, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", moriIdx2, false);
            qs2.appendSelectAttribute("uniqueSequenceNumber", moriIdx2, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", mfmIdx2, false);
            qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", mfmIdx2, false);
            qs2.appendSelectAttribute("proximityValue", siteProxIdx2, false);
            qs2.appendSelectAttribute("streamId", moriIdx2, false);
            ClassAttribute moriCA2 = new ClassAttribute(MasteredOnReplicaItem.class, "streamId");
            qs2.appendWhere(
                    new SearchCondition(moriCA2, "IN",
                    new ArrayExpression(masteredItemStreamIds.toArray())),
                    new int[]{moriIdx2, -1});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "folderReference.key.id",
                    ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{moriIdx2, mfmIdx2});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(ReplicaFolder.class, "vaultReference.key.id",
                    ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{mfmIdx2, mvmIdx2});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id",
                    Site.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{mvmIdx2, siteIdx2});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(SiteProximity.class, "roleBObjectRef.key.id",
                    Site.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{siteProxIdx2, siteIdx2});
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(SiteProximity.class, "roleAObjectRef.key.id", "=",
                    prefSiteId),
                    new int[]{siteProxIdx2, -1});
            query.addComponent(qs2);
        }

        // Other content may have an FvItem at any site in proximity, or may still be database
        // stream data, which the next part seeks.
        List fvItemStreamIds = (List) fvItemMap.get(false);
        if (fvItemStreamIds != null) {
            QuerySpec qs3 = new QuerySpec();
            qs3.setAdvancedQueryEnabled(true);
            int siteIdx3 = qs3.appendClassList(Site.class, true);
            int fidItmIdx3 = qs3.appendClassList(FvItem.class, false);
            int fimIdx3 = qs3.appendClassList(FvVault.class, false);
            int fvmIdx3 = qs3.appendClassList(FvFolder.class, false);
            int siteProxIdx3 = qs3.addClassList(SiteProximity.class, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", fidItmIdx3, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", fidItmIdx3, false);
            qs3.appendSelectAttribute("uniqueSequenceNumber", fidItmIdx3, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", fvmIdx3, false);
            qs3.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", fvmIdx3, false);
            qs3.appendSelectAttribute("proximityValue", siteProxIdx3, false);
            qs3.appendSelectAttribute("streamId", fidItmIdx3, false);
            ClassAttribute fidItmCA3 = new ClassAttribute(FvItem.class, "streamId");
            qs3.appendWhere(
                    new SearchCondition(fidItmCA3, "IN",
                    new ArrayExpression(fvItemStreamIds.toArray())),
                    new int[]{fidItmIdx3, -1});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(FvItem.class, "folderReference.key.id",
                    FvFolder.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{fidItmIdx3, fvmIdx3});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(FvFolder.class, "vaultReference.key.id",
                    FvVault.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{fvmIdx3, fimIdx3});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(FvVault.class, "siteReference.key.id",
                    Site.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{fimIdx3, siteIdx3});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(SiteProximity.class, "roleBObjectRef.key.id",
                    Site.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{siteProxIdx3, siteIdx3});
            qs3.appendAnd();
            qs3.appendWhere(new SearchCondition(SiteProximity.class, "roleAObjectRef.key.id", "=",
                    prefSiteId),
                    new int[]{siteProxIdx3, -1});
            query.addComponent(qs3);

            QuerySpec qs4 = new QuerySpec();
            qs4.setAdvancedQueryEnabled(true);
            int siteIdx4 = qs4.appendClassList(Site.class, true);
            int sdItmIdx4 = qs4.appendClassList(StreamData.class, false);
            int siteProxIdx4 = qs4.addClassList(SiteProximity.class, false);
            qs4.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", sdItmIdx4, false);
            qs4.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", sdItmIdx4, false);
            qs4.appendSelect(new ConstantExpression(new Long(-1L)), false);
            // Stream data rows fill the sequence number and folder columns with -1, an empty
            // string and -1. Folder id -1 is how getAvailableSiteProximityData tells these rows
            // apart.
            qs4.appendSelect(new ConstantExpression((Object) ""), false);
            qs4.appendSelect(new ConstantExpression(new Long(-1L)), false);
            qs4.appendSelectAttribute("proximityValue", siteProxIdx4, false);
            qs4.appendSelectAttribute("streamId", sdItmIdx4, false);
            ClassAttribute sdItmCA4 = new ClassAttribute(StreamData.class, "streamId");
            qs4.appendWhere(
                    new SearchCondition(sdItmCA4, "IN",
                    new ArrayExpression(fvItemStreamIds.toArray())),
                    new int[]{sdItmIdx4, -1});
            qs4.appendAnd();
            // Stream data is sought only on the local site, matching getStreamedObjSite, which
            // places stream data there.
            qs4.appendWhere(new SearchCondition(Site.class, "thePersistInfo.theObjectIdentifier.id", "=",
                    PersistenceHelper.getObjectIdentifier(InterSvrComHelper.service.getLocalSite()).getId()),
                    new int[]{siteIdx4, -1});
            qs4.appendAnd();
            qs4.appendWhere(new SearchCondition(SiteProximity.class, "roleBObjectRef.key.id",
                    Site.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{siteProxIdx4, siteIdx4});
            qs4.appendAnd();
            qs4.appendWhere(new SearchCondition(SiteProximity.class, "roleAObjectRef.key.id", "=",
                    prefSiteId),
                    new int[]{siteProxIdx4, -1});
            query.addComponent(qs4);
        }

        // The sort on proximity value spans all parts. Together with the map overwrite below, it
        // decides which row each data keeps.
        ClassAttribute proxiCA = new ClassAttribute(SiteProximity.class, "proximityValue");
        OrderBy orderBy = new OrderBy(proxiCA, false);
        query.appendOrderBy(orderBy);

        QueryResult qr = PersistenceHelper.manager.find(query);
        while (qr.hasMoreElements()) {
            Object[] arr = (Object[]) qr.nextElement();
            // Index 7 is the stream id, and dataIdMap maps it back to the data it came from.
            ApplicationData data = (ApplicationData) dataIdMap.get(((BigDecimal) arr[7]).longValue());
            queryResult.put(data, arr);
        }

        return queryResult;
    }

    public static String getSiteURL(Site site) throws WTException {
        if (site.isLocalMaster()) {
            String url = GatewayURL.getAnonymousGateway(null).getURL(null).toString();
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        } else {
            return site.getUrl();
        }
    }

    /**
     * For chaptered content, describes where each new version's previous content can be read
     * relative to the preferred site, as one pipe-separated string per data. A copy found at the
     * preferred site gives delegate|local| followed by either the stream data class and id, or the
     * folder class, folder id and stored file name. Otherwise delegate|remote| is followed by the
     * stream id when the master is preferred, or else by the encoded pull URL, pipe class, vault
     * id, sequence number, ad hoc flag and replica id.
     */
    public static Map<ApplicationData, String> getPreviousContentData(Site preferredSite,
            ApplicationData[] newVersions, ContentHolder[] newVersionHolders)
            throws WTException {
        logger.debug("Executing getPreviousContentData " + Arrays.toString(newVersions)
                + ", prevHolders "
                + Arrays.toString(newVersionHolders));
        // A null preferred site throws NO_PREFERRED_SITE before the arrays are checked; null
        // arrays then return null.
        if (preferredSite == null) {
            throw new FvException(RESOURCE, masterResource.NO_PREFERRED_SITE, new Object[0]);
        }

        if ((newVersions == null) || (newVersionHolders == null)) {
            return null;
        }

        logger.debug("The pref site is :" + preferredSite.getName());
        Map previousNewContentMap = new HashMap();
        // The two arrays are read in parallel, so newVersionHolders must be at least as long as
        // newVersions. Null entries in newVersions are skipped.
        for (int i = 0; i < newVersions.length; i++) {
            String delegateName = "NA";
            ApplicationData newVersion = newVersions[i];
            if (newVersion == null) {
                continue;
            }
            // The check throws unless the data is chaptered and has a non-empty delegate, so
            // delegateName always becomes that delegate and the NA default is never written.
            checkIfChapteredAppData(newVersion);
            long streamDataId = newVersion.getStreamId();

            StringBuilder prevContentDataBuilder = new StringBuilder();

            if ((newVersion != null)
                    && (newVersion.getChapterDelegate() != null)
                    && (!newVersion.getChapterDelegate().isEmpty())) {
                delegateName = newVersion.getChapterDelegate();
            }

            prevContentDataBuilder.append(delegateName + "|");

            // Stream data is searched only when the master is preferred; FvItems and
            // MasteredOnReplicaItems are always included.
            boolean findStreamData = false;
            if (preferredSite.isLocalMaster()) {
                findStreamData = true;
            }
            Object[] arr = RedirectDownload.getItemsAtPreferredSite(preferredSite, streamDataId, true, findStreamData, true);

            logger.debug("Items at pref site are : " + Arrays.toString(arr));
            // Example: delegate D found as a stored item in folder class F with id 42 and stored
            // file name N yields D|local|F|42|N.
            if (arr != null) {

                String localOrRemotesite = "local";
                prevContentDataBuilder.append(localOrRemotesite);
                prevContentDataBuilder.append("|");

                populateLocalPrevContentData(prevContentDataBuilder, arr);
            } else {
                String localOrRemotesite = "remote";
                prevContentDataBuilder.append(localOrRemotesite);
                prevContentDataBuilder.append("|");

                populateRemotePrevContentData(prevContentDataBuilder, preferredSite, newVersion, newVersionHolders[i]);
            }
            logger.debug("stream id " + streamDataId + " prevContentData :: " + prevContentDataBuilder.toString());
            previousNewContentMap.put(newVersion, prevContentDataBuilder.toString());
        }
        return previousNewContentMap;
    }

    private static void checkIfChapteredAppData(ApplicationData newVersion)
            throws WTException {
        if (!newVersion.isIsChapteredContent()) {
            throw new FvException(new WTException(
                    "The previous application data " + newVersion + " is not chaptered."));
        }
        if ((newVersion.getChapterDelegate() == null) || (newVersion.getChapterDelegate().isEmpty())) {
            throw new FvException(new WTException(
                    "The previous application data " + newVersion
                    + " does not have a delegate name."));
        }
    }

    /**
     * Fills the remote part. With the master preferred, only the stream id is written. Otherwise a
     * pull URL for the content is built and encoded, and the site principal must be able to read
     * the holder. When ad hoc caching applies, a caching vault and a placeholder item must exist,
     * or FvException is thrown. Example for a file below the size threshold:
     * encodedUrl|pipe|-1|-1|false|-1.
     */
    private static void populateRemotePrevContentData(StringBuilder prevContentDataBuilder,
            Site preferredSite, ApplicationData prevdata, ContentHolder prevContentHolder)
            throws WTException {
        if (preferredSite.isLocalMaster()) {
            prevContentDataBuilder.append(prevdata.getStreamId());
        } else {
            String compressionPipeClassName = (StandardInterSvrComService.compressContentFor(preferredSite.getUrl())) ? "GZIPHttpPipe" : "HttpPipe";
            String pullUrl = getURLOfContentSite(prevdata, prevContentHolder, preferredSite,
                    compressionPipeClassName);
            String encodedPullUrl = new EncodingConverter().encode(pullUrl);

            // A denied site principal throws ACCESS_DENIED_SITE_PRINCIPAL. The pull URL has
            // already been built by then.
            if (!StandardMasterService.checkSitePrincipalAccess(preferredSite,
                    prevContentHolder, false)) {
                throw new FvException(RESOURCE, "ACCESS_DENIED_SITE_PRINCIPAL", new Object[0]);
            }

            ReplicaVault replicaVault = null;
            long vaultId = -1L;
            long usn = -1L;
            long replicaId = -1L;
            // Ad hoc caching applies when MasterProperties.ADHOC_CACHING_FLAG is above zero and
            // the file size reaches FvProperties.FILE_SIZE_THRESHOLD. Otherwise the vault id,
            // sequence number and replica id stay -1.
            boolean adhocCaching = (MasterProperties.ADHOC_CACHING_FLAG > 0) && (prevdata.getFileSize() >= FvProperties.FILE_SIZE_THRESHOLD);
            if (adhocCaching) {
                replicaVault = StandardMasterService.getVaultForCaching(preferredSite, prevContentHolder);
                if (replicaVault == null) {
                    throw new FvException(RESOURCE, masterResource.NO_CACHE_VAULT, new Object[0]);
                }
                vaultId = replicaVault.getPersistInfo().getObjectIdentifier().getId();
                logger.debug("pull url available so will create a placeholder replicated item for adhoc pull");
                // This saves a placeholder ReplicatedItem, so each call for large content leaves a
                // new IN_TRANSIT item in the caching vault.
                ReplicatedItem replicatedItem = getReplicatedItem(replicaVault, prevdata);
                if (replicatedItem == null) {
                    throw new FvException(RESOURCE, masterResource.NO_CACHE_VAULT, new Object[0]);
                }
                usn = replicatedItem.getUniqueSequenceNumber();
                replicaId = PersistenceHelper.getObjectIdentifier(replicatedItem).getId();
            }
            prevContentDataBuilder.append(encodedPullUrl);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(compressionPipeClassName);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(vaultId);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(usn);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(adhocCaching);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(replicaId);
        }
    }

    /**
     * Writes the local part from a getItemsAtPreferredSite row. A stream data row gives its class
     * and id. Any other row must carry a stored file name, a non-negative folder id and a folder
     * class, or ERROR_IN_PREV_DATA_FETCH is thrown.
     */
    private static void populateLocalPrevContentData(StringBuilder prevContentDataBuilder,
            Object[] arr)
            throws FvException {
        String className = (String) arr[0];
        if (className.equals(StreamData.class.getName())) {
            long streamDataId = ((BigDecimal) arr[1]).longValue();

            prevContentDataBuilder.append(className);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(streamDataId);
        } else {
            String destStoredFileName = StoredItem.buildFileName(((BigDecimal) arr[2]).longValue());
            long destFolderId = ((BigDecimal) arr[4]).longValue();
            String destFolderClassName = (String) arr[3];
            if ((destStoredFileName == null) || (destFolderId < 0L)
                    || (destFolderClassName == null)) {
                throw new FvException(RESOURCE, "ERROR_IN_PREV_DATA_FETCH", new Object[0]);
            }

            prevContentDataBuilder.append(destFolderClassName);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(destFolderId);
            prevContentDataBuilder.append("|");

            prevContentDataBuilder.append(destStoredFileName);
        }
    }

    /**
     * Returns the current counter value and advances it, wrapping to 0 once it has passed
     * MasterProperties.MAX_URL_CNTR. Values run from 0 through MAX_URL_CNTR inclusive: with a
     * limit of 3, the sequence is 0, 1, 2, 3, 0. The lock makes the check, the read and the
     * increment one step across threads.
     */
    private static int getUniqueCounterValue() {
        synchronized (uniqueURLLock) {
            if (urlUniquenessCounter > MasterProperties.MAX_URL_CNTR) {
                urlUniquenessCounter = 0;
            }
            return urlUniquenessCounter++;
        }
    }
}
