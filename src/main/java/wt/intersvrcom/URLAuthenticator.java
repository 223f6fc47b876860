/*
 * Builds and checks signed URLs for calls between servers. On the issuing side, sign appends a
 * timestamp in seconds (sT) and, when clients are not routed through a proxy, a clientHost. It
 * normalizes a copy of the URL, hands the part from the mk value (or from after host[:port]) to an
 * encoder chosen for the destination site, and adds only the resulting sign parameter to the
 * un-normalized URL. On the receiving side, checkAuthentication rejects replayed download URLs and
 * stale timestamps, re-adds the caller's address as clientHost, repeats the same normalization and
 * portion selection, and asks a verifier chosen by AUTH_CODE to check the signature. Both sides
 * share the settings read once by the static initializer, and their normalization steps must stay
 * identical or the signed and verified strings differ. Externalization carries only a version
 * number.
 */
package wt.intersvrcom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.httpgw.HTTPRequest;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.util.EncodingConverter;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.wrmf.transport.WTTransportException;

/**
 * Signs URLs for inter-server communication and checks the signatures of
 * received URLs.
 */

public class URLAuthenticator
        implements Externalizable {

    /**
     * Resource bundle supplying the message keys for the WTTransportException and WTException
     * instances raised here.
     */
    private static final String RESOURCE = "wt.intersvrcom.intersvrcomResource";
    /**
     * Names the class in the InvalidClassException message when an unknown externalization version
     * is read.
     */
    private static final String CLASSNAME = URLAuthenticator.class.getName();
    static final long serialVersionUID = 1;

    /**
     * The only value writeExternal emits; readVersion accepts it or OLD_FORMAT_VERSION_UID and
     * throws InvalidClassException for anything else.
     */
    public final static long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Externalization version of the older stream format, still accepted when
     * reading.
     */
    protected final static long OLD_FORMAT_VERSION_UID = -8120266192023029808L;

    /**
     * Number of seconds the sT timestamp may differ from the verifying server's clock, in either
     * direction; read from wt.intersvrcom.security.graceTimePeriod with a default of 300.
     */
    private static int GRACE_PERIOD;
    /**
     * When true (the property default), sign never adds a clientHost, so each URL it produces ends
     * with isProxy=true and is not tied to one caller address.
     */
    private static boolean HTTP_THRU_PROXY = true;

    /**
     * Besides being copied to http.proxyHost, internal signing resolves this name and uses its
     * address as the clientHost instead of the local host's.
     */
    private static String proxyHost;
    /**
     * When false, checkAuthentication returns true without inspecting the request.
     */
    private static boolean AUTH_REQUIRED;
    private static final Logger logger = LogR.getLogger("wt.intersvrcom");

    private static final String PROP_USE_URL_CACHE = "wt.intersvrcom.URLAuthenticator.useUrlCache";

    /**
     * Read once from PROP_USE_URL_CACHE; when false, cache stays null and no replay check is made.
     */
    private static final boolean USE_URL_CACHE;
    /**
     * Maps the signatures of accepted download URLs to the second at which they expire, so a
     * second request with the same signature is refused.
     */
    private static ContentURLCache cache = null;

    // this list of methods will have to be updated if other download methods are
    // added
    private static final String[] DOWNLOAD_METHODS = new String[] { "doDirectDownload", "doIndirectDownLoad",
            "doDownload" };

    static {
        // Any failure is logged and rethrown as ExceptionInInitializerError, so the class fails to
        // load rather than run with partly read settings.
        try {
            final WTProperties prop = WTProperties.getServerProperties();
            if (prop.getProperty("wt.intersvrcom.verbose", false)) {
                logger.setLevel(Level.ALL);

            }

            GRACE_PERIOD = prop.getProperty("wt.intersvrcom.security.graceTimePeriod", 300);
            HTTP_THRU_PROXY = prop.getProperty("wt.intersvrcom.security.useProxyForClients", true);
            proxyHost = prop.getProperty("wt.intersvrcom.http.proxyHost");
            String proxyPort = prop.getProperty("wt.intersvrcom.http.proxyPort");
            if (proxyHost != null) {
                // Copies the inter-server proxy settings into the server properties under the
                // standard http.proxyHost and http.proxyPort keys, each only when it is
                // configured.
                prop.setProperty("http.proxyHost", proxyHost);
                logger.info("Set http proxy host: " + proxyHost);
            }
            if (proxyPort != null) {
                prop.setProperty("http.proxyPort", proxyPort);
                logger.info("Set http proxy port: " + proxyPort);
            }
            AUTH_REQUIRED = prop.getProperty("wt.intersvrcom.security.URLAuthentication", true);
            logger.info("AUTH_REQUIRED " + AUTH_REQUIRED);
            USE_URL_CACHE = prop.getProperty(PROP_USE_URL_CACHE, true);
            logger.info(((USE_URL_CACHE) ? " Using " : "Not using ") + "URL cache");
            if (USE_URL_CACHE) {
                cache = ContentURLCache.getInstance();
            }
        } catch (Throwable t) {
            logger.fatal("Error in initializer", t);
            throw new ExceptionInInitializerError(t);
        }
    }

    // Part of simple externalization implementation
    public void writeExternal(ObjectOutput output)
            throws IOException {
        // simple implementation - write only the version
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    } // end method: writeExternal

    // Part of simple externalization implementation
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        // simple implementation - readVersion() determines if the read
        // had been successful
        long version = input.readLong();

        // The returned flag is ignored here; readVersion either accepts the version or throws.
        readVersion(this, input, version, false, false);
    } // end method: readExternal

    /**
     * The current version succeeds with nothing more to read. Any other version goes to
     * readOldVersion, and if that returns and the stream is a PDSObjectInput, EvolvableHelper is
     * asked to rewrite the stored blob in the new format.
     */
    protected boolean readVersion(URLAuthenticator p, ObjectInput input, long version, boolean skipSuper,
            boolean skipBaseRead)
            throws IOException, ClassNotFoundException {
        boolean needToRewriteAsNewFormat = false;
        if (version == URLAuthenticator.EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, version, skipBaseRead);
        }
        else {
            needToRewriteAsNewFormat = readOldVersion(input, version, skipSuper, skipBaseRead);
            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        } // end else ...
        return needToRewriteAsNewFormat;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean skipSuper, boolean skipBaseRead)
            throws IOException, ClassNotFoundException {

        boolean result = true;

        // The old format also has no data after the version, so it is accepted without further
        // reads and reported as needing a rewrite.
        if (version == OLD_FORMAT_VERSION_UID) {
            return result;
        }

        // completely/partially unrecognized format
        else {
            // Any other version fails here, with both the stream's and the local version numbers
            // in the message.
            throw new InvalidClassException(CLASSNAME, ("Local class not compatible: " + "stream classdesc "
                    + "externalizationVersionUID=" + version + " local class externalizationVersionUID="
                    + URLAuthenticator.EXTERNALIZATION_VERSION_UID));
        } // end else ...
    } // end method: readOldVersion

    /**
     * Signs for an external client with the local site and that site's security settings.
     */
    public static String sign(String url) throws WTException {
        return sign(url, false);
    }

    public static String sign(String url, boolean internal) throws WTException {
        return sign(url, internal, null, null);
    }

    /**
     * Looks up the given site's own security through its security reference before signing as that
     * site.
     */
    public static String sign(String url, Site s) throws WTException {
        return sign(url, false, s, InterSvrComHelper.service.getSiteSecurity(s.getSecurityReference()));
    }

    /**
     * Returns true only when the verifier accepts the signature. A missing sT or sign, or a
     * clientHost on a proxied URL, yields false, and so does a WTException during verification. A
     * reused download URL, an expired timestamp or a missing remote address throws
     * WTTransportException.
     */
    public static boolean checkAuthentication(HTTPRequest req) throws WTTransportException {
        if (!(AUTH_REQUIRED)) {
            return true;
        }
        String clientHost = null;

        boolean authenticated = true;

        Hashtable params = req.splitQueryStringMultivalue();
        String sign = (String) params.get("sign");
        String siteName = (String) params.get("site");
        String url = (String) params.get("mk");
        String authCode = (String) params.get("AUTH_CODE");
        String utmFragment = null;
        if ((utmFragment = (String) params.get("sT")) == null)
            return false;
        // A non-numeric sT makes Long.parseLong throw NumberFormatException, which is unchecked
        // and leaves this method uncaught.
        long urlTimeofGeneration = Long.parseLong(utmFragment);

        long currentTime = System.currentTimeMillis();
        // Converted to seconds to match the unit sign writes into sT.
        currentTime = currentTime / 1000;

        boolean isURLCacheable = isCacheableUrl(req.getFullURL());

        // The replay check comes before the expiry check, so a reused download URL is reported as
        // already used even when it has also expired.
        if (cache != null && isURLCacheable) {
            Long msg = (Long) cache.get(sign);
            if (msg != null) {
                throw new WTTransportException(RESOURCE, intersvrcomResource.URL_ALREADY_USED,
                        new Object[] { siteName, new Date(urlTimeofGeneration * 1000).toString(),
                                new Date(currentTime * 1000).toString() });
            }
        }

        // Example: sT=1000 with the clock at 1400 and a grace of 300 gives 400 > 300, so the URL
        // is rejected. An sT up to 300 seconds in the future still passes, because the absolute
        // difference is used.
        if (Math.abs(currentTime - urlTimeofGeneration) > GRACE_PERIOD) {

            Boolean attemptDebugDownload = null;
            // The context flag is set to true only when the caller has already put the key in the
            // MethodContext, which lets that caller learn that the URL expired.
            MethodContext mc = MethodContext.getContext();
            if (mc != null) {
                attemptDebugDownload = (Boolean) mc.get("URL_EXPIRED_DURING_AUTHENTICATION");
                if (attemptDebugDownload != null)
                    mc.put("URL_EXPIRED_DURING_AUTHENTICATION", Boolean.valueOf(true));
            }
            throw new WTTransportException(RESOURCE, "10",
                    new Object[] { siteName, new Date(urlTimeofGeneration * 1000).toString(),
                            new Date(currentTime * 1000).toString() });
        }

        // URLs signed without a client host carry isProxy=true. They must not also name a
        // clientHost, because the signature then covers no address.
        if ("true".equals(params.get("isProxy"))) {
            // URLs signed for proxied access never carry a client host
            if (params.get("clientHost") != null)
                return false;
        } else {
            // The requester's own address takes the place of the clientHost that sign removed from
            // the URL, so a URL signed for one client fails verification from another.
            clientHost = req.getProperty("cgi.remote_addr");
            if (clientHost == null) {
                throw new WTTransportException(RESOURCE, intersvrcomResource.NO_CLIENT_ADDRESS, new Object[] { siteName });
            }
        }

        String signedUrl = req.getFullURL();

        logger.debug("\n---URLAuthentication/checkAuthentication, received url is " + signedUrl);

        // Everything from the first sign= onward is dropped, including the isProxy flag appended
        // after the signature. The rest, plus the re-added clientHost, rebuilds the string that
        // was signed.
        int signIndex = signedUrl.indexOf("sign=");
        if (signIndex == -1)
            return false;
        signedUrl = signedUrl.substring(0, signIndex);
        if (signedUrl.endsWith("&"))
            signedUrl = signedUrl.substring(0, signedUrl.length() - 1);
        if (clientHost != null) {
            signedUrl += ("&clientHost=" + clientHost);

        }

        String urlSign = (String) params.get("sign");

        // Now process the signed URL
        logger.info("\n---URLAuthentication/checkAuthentication, received url is " + signedUrl);

        // The base part keeps no query. The query part keeps its leading '?' so that the tokenizer
        // below sees it as the first delimiter.
        int indx = signedUrl.indexOf("?");
        String baseUrl = null;
        String queryStr = null;

        if (indx >= 0) {
            baseUrl = signedUrl.substring(0, indx);
            queryStr = signedUrl.substring(indx);

        } else {
            baseUrl = signedUrl;
        }

        // decode it first
        EncodingConverter ec = new EncodingConverter();

        if (baseUrl != null) {
            baseUrl = ec.decode(baseUrl);
        }

        if (queryStr != null) {
            // Delimiters are returned as tokens so that keys without values can be told apart.
            // Example: ?a=1&b&c=3 is rebuilt as &a=1&b=&c=3, with each key and value decoded, and
            // becomes ?a=1&b=&c=3 below.
            StringTokenizer tokenizer = new StringTokenizer(queryStr, "?&=", true);
            StringBuffer tmp = new StringBuffer();
            while (tokenizer.hasMoreTokens()) {
                // the first token will be either '?' or &
                String token = tokenizer.nextToken();
                if (token.equals("?") || token.equals("&"))
                    token = tokenizer.nextToken();
                // get token, this is key
                String key = token == null ? "" : ec.decode(token);

                token = (String) tokenizer.nextElement();

                String value = token;
                if (token.equals("&")) {
                    value = "";
                } else if (token.equals("=")) {
                    // the previous token is key
                    value = (String) tokenizer.nextElement();
                    if (value.equals("&"))
                        value = "";
                }
                String token2 = value == null ? "" : ec.decode(value);

                tmp.append("&" + key + "=" + token2);

            }
            queryStr = new String(tmp);
        }
        // Replaces the leading '&' of the rebuilt query with '?'.
        String urlToVerify = baseUrl + (queryStr == null ? queryStr : ("?" + queryStr.substring(1)));

        try {

            logger.debug("    URLAuthentication/checkAuthentication, after decoding/adjustment, the url is " + urlToVerify);

            // Checking for not null
            int indexofUrlMarker = -1;

            // Finds the first occurrence of the mk value, the same search sign uses, so both sides
            // start the portion at the same index.
            if (url != null) {
                indexofUrlMarker = urlToVerify.indexOf(url);
            }

            if (indexofUrlMarker != -1) {
                logger.debug(" URLAuthenticator : checkAuthentication : Marker found");
            } else {
                logger.debug(" URLAuthenticator : checkAuthentication : Marker not found");

                // Don't put the whole server name into the signature -- get the name and port
                // and use the index
                int hostnameIndex = 0;
                try {
                    final URL u = new URL(urlToVerify);
                    String toSign = u.getHost();
                    if (u.getPort() > 0)
                        toSign = toSign + ":" + u.getPort();
                    hostnameIndex = urlToVerify.indexOf(toSign);
                    if (hostnameIndex != -1) {
                        indexofUrlMarker = hostnameIndex + toSign.length() + 1; // the '1' skips the "/" after the host
                    } else
                        indexofUrlMarker = 0;
                } catch (MalformedURLException e) {
                    logger.error("", e);
                    // An unparsable URL makes the whole string the verified portion, as sign does
                    // in the same case.
                    indexofUrlMarker = 0;
                }

            }

            String portionToVerify = urlToVerify.substring(indexofUrlMarker);
            logger.debug(" URLAuthenticator : checkAuthentication : portionToVerify = " + portionToVerify);

            // The AUTH_CODE parameter selects the verifier, which checks the portion against the
            // sign value for the named site.
            authenticated = URLAuthenticatorFactory.getVerifier(authCode).verify(portionToVerify, urlSign, siteName);

            if (cache != null && authenticated && isURLCacheable) {
                logger.debug("URL valid adding to used cache ");
                // Stores the signature with the second after which sT would fail the grace check
                // anyway, and does so only after a successful verification.
                cache.put(urlSign, (urlTimeofGeneration + GRACE_PERIOD));
            }
        } catch (WTException e) {
            // A verification error counts as a failed authentication instead of propagating.
            logger.error("Authentication problem", e);
            authenticated = false;
        }

        logger.debug("URLAuthentication/checkAuthentication authenticated? " + authenticated);
        return authenticated;
    }

    /**
     * The current format has nothing after the version, so it succeeds without reading.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean skipBaseCall)
            throws IOException, ClassNotFoundException {

        boolean result = true;

        return result;
    } // end method: readVersion957977401221134810L

    /**
     * Same as the four-argument form, but with the security and site arguments given in the
     * opposite order.
     */
    public static String sign(String url, SiteSecurity ss, Site s) throws WTException {
        return sign(url, false, s, ss);
    }

    /**
     * Returns the original URL with sT added, any clientHost removed, the encoder's sign parameter
     * appended, and isProxy=true added when no host was used. The signature itself covers a
     * normalized copy that includes the clientHost.
     */
    public static String sign(String url, boolean internal, Site s, SiteSecurity ss) throws WTException {
        String host = null;
        String signedUrl;

        // The remote site matched by URL prefix, possibly null, selects the sign encoder.
        Site site = getRemoteSite(url);

        logger.debug("--- entering URLAuthenticator/sign(), url: " + url + "; internal: " + internal);

        // A null site falls back to the local site, and a server without one cannot sign.
        if (s == null) {
            s = InterSvrComHelper.service.getLocalSite();
        }
        if (s == null)
            throw new WTException(RESOURCE, intersvrcomResource.NO_LOCAL_SITE, new Object[0]);

        // Only when proxying is off is a host bound into the URL. External signing uses the
        // calling client's host from the MethodContext; internal signing uses this server's
        // address or the resolved proxyHost.
        if (!HTTP_THRU_PROXY) {
            if (!(internal)) {
                if (MethodContext.getContext() != null)
                    host = MethodContext.getContext().getClientHost();
            } else {
                try {
                    final InetAddress addr;
                    if (proxyHost == null)
                        addr = InetAddress.getLocalHost();
                    else
                        addr = InetAddress.getByName(proxyHost); // in case it's just a presentation name
                    host = addr.getHostAddress();
                    if (host == null)
                        throw new WTTransportException(RESOURCE, intersvrcomResource.NO_HOST_ADDRESS, new Object[] { url });
                } catch (UnknownHostException e) {
                    throw new WTTransportException(RESOURCE, intersvrcomResource.NO_HOST_ADDRESS, new Object[] { url });
                }
            }
        }

        // get server's system time, which may differ from client's
        long systemTime = System.currentTimeMillis();

        // Seconds, the unit checkAuthentication compares against GRACE_PERIOD.
        systemTime = systemTime / 1000;

        if (url.indexOf("?") == -1)
            url = url + "?sT=" + systemTime;
        else
            url = url + "&sT=" + systemTime;

        // if host is provided - add it as a parameter
        if (host != null && !host.trim().equals("")) {
            // Appended last so that it sits at the end of the signed portion, where
            // checkAuthentication re-adds it before verifying.
            url += "&clientHost=" + host;
        }

        // This un-normalized copy, not the lower-cased and decoded one below, is what the caller
        // gets back.
        String urlToSign = new String(url);

        // Before processing convert the host name to lower case
        try {
            // Lower-cases the first occurrence of the host name in the URL. If parsing fails, the
            // error is logged and the host keeps its case.
            final URL u = new URL(url);
            String hostName = u.getHost();
            int ix = url.indexOf(hostName);
            url = url.substring(0, ix) + hostName.toLowerCase() + url.substring(ix + hostName.length());
        } catch (Exception e) {
            logger.error("Exception caught while changing host name to lowercase to sign", e);
        }

        logger.debug("URLAuthentication, original urlToSign after adjustment is " + url);

        // Now process the URL and strip the query string
        int indx = url.indexOf("?");
        String baseUrl = null;
        String queryStr = null;

        if (indx >= 0) {
            baseUrl = url.substring(0, indx);
            queryStr = url.substring(indx);

        } else {
            baseUrl = url;
        }

        // decode it first
        EncodingConverter ec = new EncodingConverter();

        if (baseUrl != null) {
            baseUrl = ec.decode(baseUrl);
        }

        if (queryStr != null) {
            // Must match the tokenizing in checkAuthentication step for step, since both produce
            // the exact string the signature covers.
            StringTokenizer tokenizer = new StringTokenizer(queryStr, "?&=", true);
            StringBuffer tmp = new StringBuffer();
            while (tokenizer.hasMoreTokens()) {
                // the first token will be either ? or &
                String token = tokenizer.nextToken();
                if (token.equals("?"))
                    token = tokenizer.nextToken();
                else if (token.equals("&"))
                    token = tokenizer.nextToken();

                // get token, this is key
                String key = token == null ? "" : ec.decode(token);

                token = (String) tokenizer.nextElement();

                String value = token;
                if (token.equals("&")) {
                    value = "";
                } else if (token.equals("=")) {
                    // the previous token is key
                    value = (String) tokenizer.nextElement();
                    if (value.equals("&"))
                        value = "";
                }
                String token2 = value == null ? "" : ec.decode(value);

                tmp.append("&" + key + "=" + token2);

            }
            queryStr = new String(tmp);
        }
        url = baseUrl + (queryStr == null ? queryStr : ("?" + queryStr.substring(1)));

        logger.debug("URLAuthentication, after decoding, the urlToSign is " + url);

        if (ss == null)
            ss = InterSvrComHelper.service.getSiteSecurity(s.getSecurityReference());

        // The signed portion starts at the value of the 'mk' parameter and runs to the
        // end of the string. If mk is absent, skip over scheme and host name
        int subStringIndex = 0;
        String portionToSign = null;
        String utm = "mk";
        // The portion starts at the first occurrence of the mk value in the whole URL. An empty mk
        // value matches at index 0, so the whole URL is signed.
        int indexofQ = url.indexOf(utm + "=");
        String trgString = "";

        if (indexofQ != -1) {
            logger.debug(" URLAuthenticator : Sign : Marker Found ...");
            int indexofA = indexofQ + utm.length() + 1;
            int indexofB = url.indexOf("&", indexofA);

            if (indexofB != -1) {
                trgString = url.substring(indexofA, indexofB);
            } else {
                trgString = url.substring(indexofA);
            }

            if (trgString != null) {
                subStringIndex = url.indexOf(trgString, 0);
            }

        } else {
            logger.debug(" URLAuthenticator : Sign :Marker not Found ...");
            // Don't put the whole server name into the signature --get the name and port
            // and use the index
            int hostnameIndex;
            try {
                final URL u = new URL(url);
                String toSign = u.getHost();
                if (u.getPort() > 0)
                    toSign = toSign + ":" + u.getPort();
                hostnameIndex = url.indexOf(toSign);
                if (hostnameIndex != -1) {
                    subStringIndex = hostnameIndex + toSign.length() + 1; // the '1' skips the "/" after the host
                } else
                    subStringIndex = 0;
            } catch (MalformedURLException e) {
                logger.error("", e);
                subStringIndex = 0;
            }

        }

        portionToSign = url.substring(subStringIndex);
        logger.debug(" URLAuthenticator : Sign : URL Portion to sign = " + portionToSign);

        if (ss == null)
            ss = InterSvrComHelper.service.getSiteSecurity(s.getSecurityReference());

        // Encodes only the chosen portion; the encoder's result is expected to end with the sign
        // parameter.
        signedUrl = sign(portionToSign, s, ss, site);

        // move the signature at the end of the url
        // find the "sign=" token which should be the last token
        int k = signedUrl.lastIndexOf("sign=");

        // Takes the result from its last sign= and appends it to the un-normalized URL.
        urlToSign += ((signedUrl.indexOf("?") == -1) ? "?" : "&") + signedUrl.substring(k);

        // remove from the original url the client host parameter
        int clientHostIndex = urlToSign.indexOf("&clientHost=");

        if (clientHostIndex != -1) {

            // Keeps the separator before sign=. Example: ...&sT=100&clientHost=H&sign=X becomes
            // ...&sT=100&sign=X.
            int signStart = urlToSign.lastIndexOf("sign=") - 1;
            urlToSign = ((k == -1) ? urlToSign.substring(0, clientHostIndex)
                    : (urlToSign.substring(0, clientHostIndex) + urlToSign.substring(signStart)));
        }

        if (host == null || host.trim().equals("")) {
            // Tells checkAuthentication not to expect a client address.
            urlToSign += "&isProxy=true";
        }

        signedUrl = urlToSign;
        logger.debug("URLAuthentication, signedUrl is " + signedUrl);
        return signedUrl;

    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    private static Site getRemoteSite(String remote) throws WTException {
        Enumeration<Site> nums = InterSvrComHelper.service.getAllSites((WTContainerRef) null);

        Site s = null;
        String siteURL = null;
        while (nums.hasMoreElements()) {
            s = nums.nextElement();

            siteURL = s.getUrl();
            if (remote.startsWith(siteURL))
                return s;

            if (siteURL.endsWith("/"))
                siteURL = siteURL.substring(0, siteURL.length() - 1);

            // drop the last path segment
            siteURL = dropLastSegment(siteURL);

            if (remote.startsWith(siteURL))
                return s;

            if (remote.startsWith(dropLastSegment(siteURL)))
                return s;
        }

        return null;
    }

    private static String dropLastSegment(String url) {
        int slash = url.lastIndexOf("/");
        if (slash <= url.indexOf("//") + 1)
            return url;
        return url.substring(0, slash);
    }

    /**
     * Validates the site's security settings before the encoder chosen for the remote site signs
     * the portion.
     */
    private static String sign(String url, Site from, SiteSecurity ss, Site remoteSite) throws WTException {

        StandardInterSvrComService.validateSecurity(from, ss);
        String signedStr = URLAuthenticatorFactory.getSignEncoder(remoteSite).sign(url, from, ss);
        return signedStr;
    }

    /**
     * Matches any of the DOWNLOAD_METHODS names anywhere in the full URL by substring, so only
     * URLs naming them are subject to the one-use cache.
     */
    private static boolean isCacheableUrl(String url) {
        for (int i = 0; i < DOWNLOAD_METHODS.length; i++) {
            if (url.contains(DOWNLOAD_METHODS[i]))
                return true;
        }

        return false;
    }

} // end of class: URLAuthenticator
