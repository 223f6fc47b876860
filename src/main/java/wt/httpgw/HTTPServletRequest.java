/*
 * Adapts a servlet HttpServletRequest to the HTTPRequest API that the gateway uses. The
 * constructor preloads servlet parameters when that is allowed, takes the body stream, and copies
 * headers and request details into a Properties map of cgi.* keys, which getProperty and
 * setProperty then read and change. Form data is built on first use and cached, either from the
 * servlet parameter map or by splitting the query string or a POST body read straight from the
 * stream. getHTTPRequestObj returns this class when RemoteMethodServer.ServerFlag is set and an
 * HTTPRequestImpl built from the same cgi properties otherwise. Static settings are read once from
 * local WTProperties when the class loads.
 */
package wt.httpgw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

import wt.method.RemoteMethodServer;
import wt.servlet.HttpServletRequestWrapper;
import wt.util.ThrowableUtils;
import wt.util.WTIOException;
import wt.util.WTProperties;

public final class HTTPServletRequest extends HTTPRequest {
	private static final long serialVersionUID = 1L;

	private static final String CLASSNAME = HTTPServletRequest.class.getName();
	/**
	 * The same name serves as the request attribute written by setLoadFullRequestParams and as the
	 * property key for the global override.
	 */
	private static final String LOAD_FULL_REQUEST_PARAMS_REQ_ATTR = CLASSNAME + ".loadFullRequestParams";

	private static final boolean DEBUG;
	private static final boolean getRemoteHost;
	private static final boolean setServletSession;
	private static final boolean pathInfoNeedsDecoding;
	private static final String LOAD_FULL_REQUEST_PARAMS_OVERRIDE;

	/**
	 * Path prefixes. A request whose path info starts with any of them gets a servlet session
	 * created even when setServletSession is off.
	 */
	private static List<String> setServletSessionFilters;

	private final HttpServletRequest servletRequest;
	private final Properties cgiData;
	/**
	 * Never null after construction. It starts as the servlet query string or "", and getFormData
	 * or getFormDataMultivalue may later replace it with a POST body.
	 */
	private String queryString;
	/**
	 * Filled by the first getFormData call or by setFormData, and returned unchanged after that.
	 */
	private Properties formData;
	private Hashtable formDataMultivalue;
	/**
	 * Body text kept by readQueryString so the stream is read at most once.
	 */
	private String postBody;

	static {
		try {
			WTProperties wtProperties = WTProperties.getLocalProperties();
			DEBUG = wtProperties.getProperty("wt.httpgw.debug", false);
			getRemoteHost = wtProperties.getProperty("wt.httpgw.getRemoteHost", false);
			setServletSession = wtProperties.getProperty("wt.httpgw.setServletSession", false);
			pathInfoNeedsDecoding = wtProperties.getProperty("wt.httpgw.requestURIEncoded", false);
			LOAD_FULL_REQUEST_PARAMS_OVERRIDE = wtProperties.getProperty(LOAD_FULL_REQUEST_PARAMS_REQ_ATTR);
			ArrayList<String> tempFilters = new ArrayList<>();
			String filter;
			// Reads filter.1, filter.2 and so on, stopping at the first missing number. With
			// filter.1 and filter.3 set but no filter.2, only filter.1 is kept.
			for (int i = 1; (filter = wtProperties.getProperty("wt.httpgw.setServletSession.filter." + i++, null)) != null; ) {
				tempFilters.add(filter);
			}
			if (tempFilters.isEmpty()) {
				setServletSessionFilters = Collections.emptyList();
			} else {
				tempFilters.trimToSize();
				setServletSessionFilters = Collections.unmodifiableList(tempFilters);
			}
			// Turns on debug logging when the debug flag is set, leaving a level that already
			// includes debug as it is.
			if (DEBUG && !clientLogger.isDebugEnabled()) {
				clientLogger.setLevel(Level.DEBUG);
			}
		} catch (Throwable e) {
			// A failure here leaves the class unusable, so it is logged and rethrown as an
			// initializer error.
			e = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			clientLogger.error("Error initializing " + CLASSNAME, e);
			throw new ExceptionInInitializerError(e);
		}
	}

	public HTTPServletRequest(HttpServletRequest servletRequest) throws WTIOException {
		this.servletRequest = servletRequest;
		getAppropRequestParamMap(servletRequest);	// result unused; the call preloads the request parameters

		try {
			// The preload above runs first because, under the servlet spec, a url-encoded POST
			// body is only turned into parameters if the body has not already been read through
			// this stream.
			inputStream = servletRequest.getInputStream();
		} catch (IOException e) {
			throw new WTIOException("IOException getting InputStream from HttpServletRequest", e);
		}

		cgiData = new Properties();
		loadCgiData(cgiData, this.servletRequest);
		// Falls back to the forward or include attributes on a dispatched request. "" stands for
		// no query so that later code can call length and equals without null checks.
		queryString = getRequestQueryString(this.servletRequest);
		if (queryString == null) {
			queryString = "";
		}
	}

	public HttpServletRequest getWrappedRequest() {
		return servletRequest;
	}

	private static String getPathInfo(HttpServletRequest servletRequest) {
		String pathInfo = servletRequest.getPathInfo();

		// Decoding happens only when wt.httpgw.requestURIEncoded is true. Otherwise the
		// container's path info is used unchanged.
		if (pathInfo != null && pathInfoNeedsDecoding) {
			pathInfo = new EncodingConverter().decode(pathInfo);
		}
		return pathInfo;
	}

	public static String getEscapedPathInfo(HttpServletRequest servletRequest) {
		String pathInfo = servletRequest.getPathInfo();

		if (pathInfo != null) {
			EncodingConverter encodeConverter = new EncodingConverter();
			if (pathInfoNeedsDecoding) {
				pathInfo = encodeConverter.decode(pathInfo);
			}
			// Escaping happens after any decoding so the result can be put back into a URL, as
			// getFullURL does.
			pathInfo = EncodingConverter.escape(pathInfo, encodeConverter);
		}
		return pathInfo;
	}

	public static void setLoadFullRequestParams(HttpServletRequest servletRequest, boolean loadFullRequestParams) {
		servletRequest.setAttribute(LOAD_FULL_REQUEST_PARAMS_REQ_ATTR, loadFullRequestParams);
	}

	public static boolean isLoadFullRequestParams(HttpServletRequest servletRequest) {
		// With no override, full parameters are always loaded, and "force" does the same. With
		// "true", non-POST requests load them, and a POST loads them only when its body is a
		// url-encoded form. Any other value defers to the attribute set by
		// setLoadFullRequestParams, where only Boolean.TRUE counts. For example, override "true"
		// with a multipart POST returns false, so getAppropRequestParamMap returns null.
		if (LOAD_FULL_REQUEST_PARAMS_OVERRIDE != null) {
			if ("force".equalsIgnoreCase(LOAD_FULL_REQUEST_PARAMS_OVERRIDE)) {
				return true;
			} else if ("true".equalsIgnoreCase(LOAD_FULL_REQUEST_PARAMS_OVERRIDE)) {
				return "POST".equalsIgnoreCase(servletRequest.getMethod()) ? contentIsUrlEncodedForm(servletRequest) : true;
			}
		} else {
			return true;
		}
		return Boolean.TRUE.equals(servletRequest.getAttribute(LOAD_FULL_REQUEST_PARAMS_REQ_ATTR));
	}

	public static Map getAppropRequestParamMap(HttpServletRequest servletRequest) {
		return isLoadFullRequestParams(servletRequest) ? getRequestParameterMap(servletRequest) : null;
	}

	private static Map getRequestParameterMap(HttpServletRequest servletRequest) {
		// UTF-8 is set only when the client gave no encoding. The servlet uses this encoding when
		// it parses parameters, so it must be set before the first parameter access.
		if (servletRequest.getCharacterEncoding() == null) {
			try {
				servletRequest.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException ignore) {
				// For Java Implementations that do not support UTF-8
			}
		}
		return servletRequest.getParameterMap();
	}

	public static HTTPRequest getHTTPRequestObj(HttpServletRequest httpServletRequest, final String specialPathInfo) throws IOException {
		// Outside the method server the request is copied into an HTTPRequestImpl; inside it, this
		// class wraps the live servlet request.
		if (!RemoteMethodServer.ServerFlag) {
			Properties requestProps = new Properties();
			loadCgiData(requestProps, httpServletRequest);
			// specialPathInfo replaces the path info and is appended to the request URI. For a URI
			// of /ctx/app and a path info of x, the URI becomes /ctx/app/x.
			if (specialPathInfo != null) {
				requestProps.put("cgi.path_info", specialPathInfo);
				requestProps.put("cgi.request_uri", requestProps.get("cgi.request_uri") + "/" + specialPathInfo);
			}
			Map requestParamMap = getAppropRequestParamMap(httpServletRequest);
			ServletInputStream inputStream = httpServletRequest.getInputStream();
			HTTPRequestImpl httpRequestImpl = new HTTPRequestImpl(requestProps, requestParamMap, inputStream);
			// Dumps all collected cgi properties when trace logging is on.
			if (clientLogger.isTraceEnabled()) {
				clientLogger.trace("HTTP headers are: ");
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				requestProps.list(pw);
				pw.flush();
				clientLogger.trace(sw.toString());
				clientLogger.trace("------------------------");
			}
			return httpRequestImpl;
		} else {
			if (specialPathInfo != null) {
				// The wrapper overrides path info and request URI the same way as the branch
				// above, so loadCgiData in the constructor sees the changed values.
				HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(httpServletRequest) {
					@Override
					public final String getPathInfo() {
						return specialPathInfo;
					}

					@Override
					public final String getRequestURI() {
						return httpServletRequest.getRequestURI() + '/' + specialPathInfo;
					}
				};
				return new HTTPServletRequest(wrapper);
			} else {
				return new HTTPServletRequest(httpServletRequest);
			}
		}
	}

	public static void loadCgiData(Properties p, HttpServletRequest servletRequest) {

		// get headers into our data
		Enumeration e = servletRequest.getHeaderNames();
		if (e != null) {
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String value = servletRequest.getHeader(name);
				if (value != null) {
					// A header named Content-Type is stored as cgi.http_content_type, lower-cased
					// with dashes turned into underscores. A header sent several times contributes
					// only the value that getHeader returns.
					String cgiName = "cgi.http_" + name.toLowerCase().replace('-', '_');
					p.put(cgiName, value);
				}
			}
		}

		// An X-Referer header, when present, overwrites any Referer value.
		if (p.containsKey("cgi.http_x_referer")) {
			p.put("cgi.http_referer", p.getProperty("cgi.http_x_referer"));
		}

		String s;

		// auth_type
		if ((s = servletRequest.getAuthType()) != null) {
			p.put("cgi.auth_type", s);
		}

		// content_length
		int i;

		// A length of zero and an unknown length, reported as -1, are both left out.
		if ((i = servletRequest.getContentLength()) > 0) {
			p.put("cgi.content_length", String.valueOf(i));
		}

		// content_type
		if ((s = servletRequest.getContentType()) != null) {
			p.put("cgi.content_type", s);
		}

		// request_method
		if ((s = servletRequest.getMethod()) != null) {
			p.put("cgi.request_method", s);
		}

		// path_info
		if ((s = getPathInfo(servletRequest)) != null) {
			p.put("cgi.path_info", s);
		}

		// path_translated
		if ((s = servletRequest.getPathTranslated()) != null) {
			p.put("cgi.path_translated", s);
		}

		// server_protocol
		if ((s = servletRequest.getProtocol()) != null) {
			p.put("cgi.server_protocol", s);
		}

		// query_string
		if ((s = getRequestQueryString(servletRequest)) != null) {
			p.put("cgi.query_string", s);
		}

		// remote_addr
		if ((s = servletRequest.getRemoteAddr()) != null) {
			p.put("cgi.remote_addr", s);
		}

		// remote_host
		// getRemoteHost() may do a name lookup, so it is only used when enabled
		if (getRemoteHost) {
			if ((s = servletRequest.getRemoteHost()) != null) {
				p.put("cgi.remote_host", s);
			}
		} else {	//  always provide some remote host info
			if ((s = servletRequest.getRemoteAddr()) != null) {
				p.put("cgi.remote_host", s);
			}
		}

		// remote_user
		if ((s = servletRequest.getRemoteUser()) != null) {
			p.put("cgi.remote_user", s);
		}

		// request_uri
		if ((s = servletRequest.getRequestURI()) != null) {
			p.put("cgi.request_uri", s);
		}

		// request_url
		s = servletRequest.getRequestURL().toString();
		if (s != null) {
			p.put("cgi.request_url", s);
		}

		// scheme
		if ((s = servletRequest.getScheme()) != null) {
			p.put("cgi.scheme", s);
		}

		// server_name
		if ((s = servletRequest.getServerName()) != null) {
			p.put("cgi.server_name", s);
		}

		// script_name
		if ((s = servletRequest.getServletPath()) != null) {
			p.put("cgi.script_name", s);
		}

		// server_port
		if ((i = servletRequest.getServerPort()) > 0) {
			p.put("cgi.server_port", String.valueOf(i));
		}

		// context_path
		if ((s = servletRequest.getContextPath()) != null) {
			p.put("cgi.context_path", s);
		}

		// servlet_session
		boolean localSetServletSession;
		// check if the default create session flag has been set in wt.properties
		if (!(localSetServletSession = setServletSession)) {
			// retrieve the cgi.path_info value from the Properties object
			String pathInfoValue = (String) p.get("cgi.path_info");
			// Filters match by prefix, so the filter /app/start matches path info /app/startPage
			// as well as /app/start/x.
			if (pathInfoValue != null) {
				// loop thru the filters to see if any of them match the cgi.path_info value
				for (String filter : setServletSessionFilters) {
					if (pathInfoValue.startsWith(filter)) {
						// flag indicating to set the session ID in the Properties object
						localSetServletSession = true;
						break;
					}
				}
			}
		}
		try {
			// Passing true creates a session if the request has none; passing false only reads an
			// existing one.
			if ((s = String.valueOf(servletRequest.getSession(localSetServletSession).getId())) != null) {
				p.put("cgi.servlet.session", s);
			}
		} catch (NullPointerException npe) {
			// getSession() may return null; the session id is then left unset
		}

		String gatewayInterface;
		if ((gatewayInterface = servletRequest.getHeader("GATEWAY_INTERFACE")) == null) {  //servlet engines sometimes give envvars as request headers
			gatewayInterface = servletRequest.getHeader("GATEWAY-INTERFACE");
		}
		if (gatewayInterface != null) {
			p.put("cgi.gateway_interface", gatewayInterface);
		}

		String remote_ident;
		if ((remote_ident = servletRequest.getHeader("REMOTE-IDENT")) != null) {
			p.put("cgi.remote_ident", remote_ident);
		}

		String server_software;
		if ((server_software = servletRequest.getHeader("SERVER-SOFTWARE")) != null) {
			p.put("cgi.server_software", server_software);
		}

		String content_type;
		if ((content_type = servletRequest.getContentType()) != null) {
			// Only content types starting with multipart get a boundary entry, which
			// parseMultiPartBoundary extracts.
			if (content_type.startsWith("multipart")) {
				p.put("cgi.multipart_boundary", parseMultiPartBoundary(content_type));
			}
		}
	}

	private static String getRequestQueryString(HttpServletRequest servletRequest) {
		String queryString = servletRequest.getQueryString();
		if (queryString != null) {
			return queryString;
		}
		queryString = null;
		// Used only when the request itself has no query string. The forward attribute takes
		// priority over the include attribute, and an attribute that is not a String is ignored.
		Object forward = servletRequest.getAttribute("javax.servlet.forward.query_string");
		if (forward instanceof String) {
			queryString = (String) forward;
		} else {
			Object include = servletRequest.getAttribute("javax.servlet.include.query_string");
			if (include instanceof String) {
				queryString = (String) include;
			}
		}
		return queryString;
	}

	/**
	 * Reads at most Content-Length bytes of the body in 8 KB chunks and stops early at EOF. For
	 * example, with a length of 20000 the reads are 8192, 8192 and 3616 bytes. A missing length
	 * reads nothing and yields "", and an IOException is logged and yields "". The result is
	 * kept, so later calls return the same text without reading the body again.
	 */
	private String readQueryString() {
		if (postBody != null) {
			return postBody;
		}
		String queryString = null;
		try {
			// just read the InputStream as if it is a POST treating the data as an encoded query string
			int contentLength = Math.max(servletRequest.getContentLength(), 0);
			InputStream requestInputStream = servletRequest.getInputStream();
			byte[] chunk = new byte[8192];
			// The initial capacity is capped at one chunk, so a large declared length does not
			// make the buffer reserve that much memory up front.
			ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
			int totalBytesRead = 0;
			int bytesRead;
			while (totalBytesRead < contentLength) {
				bytesRead = requestInputStream.read(chunk, 0, Math.min(chunk.length, contentLength - totalBytesRead));
				if (bytesRead < 0) {    // EOF
					break;
				}
				collected.write(chunk, 0, bytesRead);
				totalBytesRead += bytesRead;
			}
			byte[] queryStringBuffer = collected.toByteArray();
			queryString = new String(queryStringBuffer, 0, 0, queryStringBuffer.length);
		} catch (IOException e) {
			clientLogger.error("Error reading the request body", e);
			queryString = "";
		}
		postBody = queryString;
		return queryString;
	}

	@Override
	public Properties getFormData(String encoding) {
		if (formData != null) {
			return formData;
		}
		// Three sources in order of priority: the servlet parameter map when full loading applies,
		// then the POST body, then the query string. The first result is cached and returned even
		// if a later call passes a different encoding.
		if (isLoadFullRequestParams(servletRequest)) {
			formData = getFormData(getRequestParameterMap(servletRequest));
		} else if (isPostRequest()) {
			String nameValuePairs = readQueryString();
			formData = splitQueryString(nameValuePairs, encoding);
			// one time only we set this attribute
			if (queryString.equals("")) {
				queryString = nameValuePairs;
				cgiData.put("cgi.query_string", nameValuePairs);
			}
		} else {  // for example a GET request
			formData = splitQueryString(queryString, encoding);
		}
		return formData;
	}

	@Override
	public Hashtable getFormDataMultivalue(String encoding) {
		if (formDataMultivalue != null) {
			return formDataMultivalue;
		}
		// Chooses its source and caches the same way as getFormData but keeps a separate cache.
		// Both share the body, which readQueryString reads only once.
		if (isLoadFullRequestParams(servletRequest)) {
			formDataMultivalue = getFormDataMultivalue(getRequestParameterMap(servletRequest));
		} else if (isPostRequest()) {
			String nameValuePairs = readQueryString();
			formDataMultivalue = splitQueryStringMultivalue(nameValuePairs, encoding);
			// one time only we set this attribute
			if (queryString.equals("")) {
				queryString = nameValuePairs;
				cgiData.put("cgi.query_string", nameValuePairs);
			}
		} else {  // for example a GET request
			formDataMultivalue = splitQueryStringMultivalue(queryString, encoding);
		}
		return formDataMultivalue;
	}

	@Override
	public Map getParameterMap() {
		// Always uses the servlet map, whatever isLoadFullRequestParams says.
		return getRequestParameterMap(servletRequest);
	}

	@Override
	public String getQueryString() {
		// queryString stays URL-encoded internally, and each call decodes it again.
		return WTURLEncoder.decode(queryString);
	}

	@Override
	public String getQueryString(String encoding) {
		return WTURLEncoder.decode(queryString, encoding);
	}

	@Override
	public Properties splitQueryString() {
		return splitQueryString(queryString, null);
	}

	@Override
	public Hashtable splitQueryStringMultivalue() {
		return splitQueryStringMultivalue(queryString, null);
	}

	@Override
	public boolean isGetRequest() {
		// Method names are compared case-sensitively here, unlike in isLoadFullRequestParams.
		return "GET".equals(servletRequest.getMethod());
	}

	@Override
	public boolean isPostRequest() {
		return "POST".equals(servletRequest.getMethod());
	}

	@Override
	public boolean isUrlencodedContent() {
		return contentIsUrlEncodedForm(servletRequest);
	}

	private static boolean contentIsUrlEncodedForm(HttpServletRequest servletRequest) {
		return contentTypeIsUrlEncodedForm(servletRequest.getContentType());
	}

	@Override
	public String getBaseURL() {
		StringBuilder sb = new StringBuilder();
		String scheme = servletRequest.getScheme();
		sb.append(scheme);
		sb.append("://");
		sb.append(servletRequest.getServerName());
		int port = servletRequest.getServerPort();
		if (!(scheme.equals("http") && port == 80) &&
				!(scheme.equals("https") && port == 443)) {
			sb.append(':');
			sb.append(port);
		}
		sb.append(servletRequest.getContextPath());
		sb.append(servletRequest.getServletPath());
		return sb.toString();
	}

	@Override
	public String getFullURL() {
		StringBuilder sb = new StringBuilder(getBaseURL());
		String pathInfo = getEscapedPathInfo(servletRequest);
		if (pathInfo != null) {
			sb.append(pathInfo);
		}
		// The query string is appended still encoded, after the escaped path info.
		if (queryString.length() > 0) {
			sb.append('?');
			sb.append(queryString);
		}
		return sb.toString();
	}

	@Override
	public String getProperty(String key) {
		// Values come from the map filled at construction plus any setProperty calls; a missing
		// key yields null.
		Object theValue = cgiData.get(key);
		if (clientLogger.isDebugEnabled()) {
			clientLogger.debug("HTTPServletRequest getting property '" + key + "' with value '" + theValue + "'");
		}
		return (String) theValue;
	}

	@Override
	public Enumeration getPropertyKeys() {
		return cgiData.keys();
	}

	@Override
	public void listProperties(PrintWriter aWriter) {
		cgiData.list(aWriter);
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String result = getProperty(key);
		return (result != null) ? result : defaultValue;
	}


	@Override
	public void setProperty(String key, String newValue) {
		cgiData.put(key, newValue);
	}

	@Override
	public void setFormData(Properties f) {
		// Replaces the cached form data so later getFormData calls return this object. The
		// multivalue cache is left as it was.
		this.formData = f;
	}

}
