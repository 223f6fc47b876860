package wt.httpgw;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.WriteAbortedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodArgs;
import wt.method.MethodContext;
import wt.util.BlockDataInputStream;
import wt.util.BlockDataOutputStream;
import wt.util.ThrowableUtils;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This is the default HTTPRequest implementation.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class HTTPRequestImpl extends HTTPRequest implements Externalizable {
	private static final long serialVersionUID = 1182000L;

	private static final String RESOURCE = "wt.httpgw.httpgwResource";
	private static final int BUFSIZ = 8 * 1024;

	/**
	 * This logger is used by the method server side of the HTTP Gateway.
	 * Output from this logger will only be seen on the method server.
	 */
	private static final Logger serverLogger = LogR.getLogger("wt.method.server.httpgw");

	private static final boolean VERBOSE_SERVER;
	private static final boolean VERBOSE_CLIENT;

	static {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			VERBOSE_SERVER = props.getProperty("wt.httpgw.verboseServer", false);
			VERBOSE_CLIENT = props.getProperty("wt.httpgw.verboseClient", false);
			if (VERBOSE_SERVER) {
				serverLogger.setLevel(Level.ALL);
			}
			if (VERBOSE_CLIENT) {
				if (!clientLogger.isDebugEnabled()) {
					clientLogger.setLevel(Level.DEBUG);
				}
			}
		} catch (Throwable e) {
			Throwable error = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			clientLogger.error("Error initializing " + HTTPRequestImpl.class.getName(), error);
			throw new ExceptionInInitializerError(error);
		}
	}

	private transient Properties cgiData;
	private transient Map requestParamMap;
	private transient Properties formData;
	private transient Hashtable formDataMultivalue;
	private transient boolean consumed;
	private transient String postBody;

	public HTTPRequestImpl(Properties cgiData, InputStream in) {
		this(cgiData, null, in);
	}

	public HTTPRequestImpl(Properties cgiData, Map requestParamMap, InputStream in) {
		this.cgiData = cgiData;
		this.requestParamMap = requestParamMap;
		// Only POST requests keep the input stream. For other methods inputStream stays unset, and
		// form data then comes from cgi.query_string.
		if (isPostRequest()) {
			this.inputStream = in;
		}
		String contentType = this.cgiData.getProperty("cgi.content_type");
		if (contentType != null) {
			if (contentType.startsWith("multipart")) {
				// The boundary is derived once here and stored alongside the CGI data, so later
				// readers of the multipart body can look it up as a property.
				this.cgiData.put("cgi.multipart_boundary", getMultiPartBoundary(contentType));
			}
		}
	}

	/**
	 * Required by Externalizable.
	 */
	public HTTPRequestImpl() {
	}

	/**
	 * Implements unmarshaling of remote HTTP requests on the method server side by invoking
	 * the remotably invoked method and passing it this object as its last parameter.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		serverLogger.trace("Unmarshaling HTTPRequest.");
		cgiData = (Properties) in.readObject();
		requestParamMap = (Map) in.readObject();
		// Which method to call, and its first Integer argument, come from the current method
		// context rather than from the stream.
		MethodArgs args = MethodContext.getContext().getMethodArgs();
		// The target method reads the request body from the stream, so it is
		// invoked here while the stream is still open:
		try {
			// Look up the target method by name with the (Integer, HTTPRequest) signature:
			Class cls;
			if (args.targetObject == null) {
				cls = Class.forName(args.targetClass);
			} else {
				cls = args.targetObject.getClass();
			}

			Class[] paramTypes = new Class[] { Integer.class, HTTPRequest.class };
			Method method = cls.getMethod(args.targetMethod, paramTypes);
			// BlockDataInputStream provides a convenient mechanism to
			// detect the end of stream:
			inputStream = new BlockDataInputStream((InputStream) in);
			Object[] argValues = { args.argObjects[0], this };
			// Invoke the remotely invoked method to process the request:
			method.invoke(args.targetObject, argValues);
		} catch (InvocationTargetException e) {
			Throwable error = e.getTargetException();
			error.printStackTrace();
			if (error instanceof VirtualMachineError) {
				throw (VirtualMachineError) error;
			} else if (error instanceof IOException) {
				throw (IOException) error;
			} else {
				// Checked and runtime failures from the target method are wrapped in an
				// IOException so they pass through the readExternal signature.
				// VirtualMachineErrors and IOExceptions are rethrown unchanged.
				throw new IOException(error);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Rethrows the same exception object with its stack trace refilled at this point.
			throw (RuntimeException) e.fillInStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		} finally {
			if (inputStream != null && isPostRequest()) {
				inputStream.close();
			}
			inputStream = null;
		}
	}

	/**
	 * Implements marshaling of this object on the client side, transmitting
	 * any POST request body along with the request data to a remote JVM.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		clientLogger.debug("Marshaling HTTPRequest to method server.");
		// A request whose body has already been read, in part or in full, cannot be marshaled
		// again.
		if (consumed) {
			throw new NotSerializableException(WTMessage.getLocalizedMessage(RESOURCE, httpgwResource.INPUT_STREAM_CONSUMED, null));
		}
		out.writeObject(cgiData);
		// Parameter maps of any class other than HashMap are copied into a HashMap before writing,
		// so the receiving JVM needs only HashMap to read them.
		if (requestParamMap != null && !HashMap.class.equals(requestParamMap.getClass())) {
			out.writeObject(new HashMap(requestParamMap));
		} else {
			out.writeObject(requestParamMap);
		}
		// Flushed so the serialized request data is fully written before the raw body blocks
		// follow it on the same stream.
		out.flush();
		if (isPostRequest()) {
			// The raw POST body is written in blocks after the serialized
			// request data rather than as part of the object stream:
			int contentLength = Integer.parseInt(cgiData.getProperty("cgi.content_length", "-1"));
			if (clientLogger.isDebugEnabled()) {
				clientLogger.debug("Sending POST body, content-length = " + contentLength + " bytes");
			}
			BlockDataOutputStream bout = new BlockDataOutputStream((OutputStream) out);
			// Reads land at offset 4, leaving the first four bytes of the buffer unused; only
			// BUFSIZ bytes are ever requested per read.
			byte[] buffer = new byte[BUFSIZ + 4];
			int len;
			int totalLen = 0;
			try {
				// A negative content length means the length is unknown, and the loop then runs
				// until the input stream reports end of stream. With a known length, at most that
				// many bytes are sent even if more are available.
				while (totalLen < contentLength || contentLength < 0) {
					if (contentLength < 0) {
						len = BUFSIZ;
					} else {
						len = contentLength - totalLen;
						if (len > BUFSIZ) {
							len = BUFSIZ;
						}
					}
					// Set before the first read, so a failed or partial read still blocks later
					// marshaling and stream-based form parsing. The body cannot be re-sent once
					// bytes have left the stream.
					consumed = true;
					len = inputStream.read(buffer, 4, len);
					if (len < 0) {
						break;
					}
					bout.writeThrough(buffer, 4, len);
					totalLen += len;
				}
			} catch (Exception e) {
				throw new WriteAbortedException(null, e);
			} catch (Error e) {
				throw new WriteAbortedException(null, new InvocationTargetException(e));
			} finally {
				if (clientLogger.isDebugEnabled()) {
					clientLogger.debug("Sent " + totalLen + " bytes");
				}
				// Closing the block stream ends the block sequence, which the reader side uses to
				// detect the end of the body. It runs even when the copy fails.
				bout.close();
			}
		}
	}

	/**
	 * This method reads the request to a String. The result is kept, so later calls return the
	 * same text without reading the body again.
	 */
	private String readQueryString(InputStream in) {
		if (postBody != null) {
			return postBody;
		}
		String contentType = cgiData.getProperty("cgi.content_type");
		// This only logs. The body is still read and parsed as URL-encoded data.
		if (!contentTypeIsUrlEncodedForm(contentType)) {
			String EOL = System.getProperty("line.separator");
			serverLogger.error(EOL + "ERROR!!!!" + EOL + "ERROR!!!!" + EOL + "ERROR!!!!" + EOL +
					"> HTTPRequestImpl.readQueryString() CALLED ON NON-x-www-form-urlencoded DATA!!!" +
					EOL + "> REQUEST CONTENT-TYPE MUST BE application/x-www-form-urlencoded FOR SERVER TO " +
					EOL + "> PROPERLY ACCESS REQUEST CONTENT BODY AS REQUEST PARAMETER DATA!" +
					EOL + "> FIX CLIENT AS SOON AS POSSIBLE TO SPECIFY CORRECT REQUEST CONTENT-TYPE!!!" +
					EOL + "ERROR!!!!" + EOL + "ERROR!!!!" + EOL + "ERROR!!!!");
		}
		// A missing content length counts as 0, which yields an empty string. A non-numeric value
		// throws NumberFormatException.
		int contentLength = Integer.parseInt(cgiData.getProperty("cgi.content_length", "0"));
		// The buffer grows with the bytes actually received rather than
		// being sized up front from the declared content length.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(0, Math.min(contentLength, BUFSIZ)));
		byte[] buffer = new byte[BUFSIZ];
		int offset = 0;
		int len = 0;
		try {
			consumed = true;
			while (offset < contentLength) {
				len = in.read(buffer, 0, Math.min(buffer.length, contentLength - offset));
				if (len < 0) {
					break;
				}
				data.write(buffer, 0, len);
				offset += len;
			}
			// Uses the deprecated byte-to-char constructor, which sets each char's high byte to 0,
			// so only single-byte data survives intact. A short body ends the loop early, and only
			// the bytes received are kept.
			return postBody = new String(data.toByteArray(), 0, 0, offset);
		} catch (IOException e) {
			serverLogger.error("Error reading request body", e);
		}
		// Reached only on IOException. The result is then an empty string, and that is what gets
		// passed to the query splitters and stored as the query string.
		return postBody = "";
	}

	/**
	 * Get form data in a Properties object.
	 */
	public Properties getFormData(String enc) {
		// Computed once and cached. A parameter map takes precedence over both the body and the
		// query string.
		if (formData != null) {
			return formData;
		}
		if (requestParamMap != null) {
			formData = getFormData(requestParamMap);
		} else if (inputStream != null && (!consumed || postBody != null)) {
			String query = readQueryString(inputStream);
			formData = splitQueryString(query, enc);
			// The body was read from the stream; keep it as cgi.query_string
			// when no query string is set so that it stays accessible.
			String queryString = getProperty("cgi.query_string");
			if (queryString == null || queryString.equals("")) {
				cgiData.put("cgi.query_string", query);
			}
		} else {
			String query = getProperty("cgi.query_string", "");
			formData = splitQueryString(query, enc);
		}
		return formData;
	}

	public void setFormData(Properties fd) {
		formData = fd;
	}

	/**
	 * Get form data in a Hashtable object with multivalue properties.
	 */
	public Hashtable getFormDataMultivalue(String enc) {
		if (formDataMultivalue != null) {
			return formDataMultivalue;
		}
		// Same precedence and caching as getFormData, kept in a separate cache; the body read by
		// whichever method comes first is kept for the other.
		if (requestParamMap != null) {
			formDataMultivalue = getFormDataMultivalue(requestParamMap);
		} else if (inputStream != null && (!consumed || postBody != null)) {
			String query = readQueryString(inputStream);
			formDataMultivalue = splitQueryStringMultivalue(query, enc);
			String queryString = getProperty("cgi.query_string");
			if (queryString == null || queryString.equals("")) {
				cgiData.put("cgi.query_string", query);
			}
		} else {
			String query = getProperty("cgi.query_string", "");
			formDataMultivalue = splitQueryStringMultivalue(query, enc);
		}
		return formDataMultivalue;
	}

	public Map getParameterMap() {
		if (requestParamMap != null) {
			// The returned map is read-only; changes to requestParamMap still show through it.
			return Collections.unmodifiableMap(requestParamMap);
		} else {
			return super.getParameterMap();
		}
	}

	/**
	 * Get the decoded query data part of the request.
	 */
	public String getQueryString() {
		return WTURLEncoder.decode(getProperty("cgi.query_string", ""));
	}

	public String getQueryString(String enc) {
		return WTURLEncoder.decode(getProperty("cgi.query_string", ""), enc);
	}

	/**
	 * Split the query string into its key/value pairs.  Dup keys are overridden.
	 */
	public Properties splitQueryString() {
		String query = getProperty("cgi.query_string", "");
		return splitQueryString(query, null);
	}

	/**
	 * Split the query string into its key/value pairs.  Dup keys are stored as
	 * multivalue properties.
	 */
	public Hashtable splitQueryStringMultivalue() {
		String query = getProperty("cgi.query_string", "");
		return splitQueryStringMultivalue(query, null);
	}

	/**
	 * Whether the request method is GET.
	 */
	public boolean isGetRequest() {
		return "get".equalsIgnoreCase(getProperty("cgi.request_method"));
	}

	public boolean isPostRequest() {
		return "post".equalsIgnoreCase(getProperty("cgi.request_method"));
	}

	public boolean isUrlencodedContent() {
		return contentTypeIsUrlEncodedForm(getProperty("cgi.content_type"));
	}

	/* Overrides method in HTTPRequest */
	public String getBaseURL() {
		StringBuilder sb = new StringBuilder();

		String scheme = getProperty("cgi.scheme", "http");
		sb.append(scheme);
		sb.append("://");

		String httpHost = getProperty("cgi.http_host");
		if (httpHost != null) {
			sb.append(httpHost);
		} else {
			sb.append(getProperty("cgi.server_name", "localhost"));
			String serverPort = getProperty("cgi.server_port");
			if (serverPort != null) {
				boolean append = true;
				if ((scheme.equals("http") && serverPort.equals("80")) ||
						(scheme.equals("https") && serverPort.equals("443"))) {
					append = false;
				}
				if (append) {
					sb.append(':');
					sb.append(serverPort);
				}
			}
		}

		sb.append(getProperty("cgi.context_path", ""));
		sb.append(getProperty("cgi.script_name", ""));

		return sb.toString();
	}

	/**
	 * Get the URL including the query string (if applicable).
	 */
	public String getFullURL() {
		String url = getProperty("cgi.request_url");
		String query = getProperty("cgi.query_string", "");
		if (query.length() > 0) {
			// If cgi.request_url is unset, this yields a string starting with "null".
			url = url + '?' + query;
		}
		return url;
	}

	/**
	 * Get the specified property.
	 */
	public String getProperty(String key) {
		return cgiData.getProperty(key);
	}

	public Enumeration getPropertyKeys() {
		return cgiData.keys();
	}

	public void listProperties(PrintWriter out) {
		cgiData.list(out);
	}

	/**
	 * Get the specified property.
	 */
	public String getProperty(String key, String def) {
		return cgiData.getProperty(key, def);
	}

	public void setProperty(String key, String value) {
		cgiData.put(key, value);
	}

	/**
	 * Test method.  Prints the properties in an html document.
	 */
	public static void main(String[] args) {
		try {
			HTTPRequest r = new HTTPRequestImpl(System.getProperties(), System.in);
			PrintWriter out = r.newPrintWriter(System.out);
			r.printHTMLHeader(out);
			r.printHTMLTop(out, "CGILib Test Results");
			out.println("<hr>");
			if (r.isGetRequest()) {
				out.println("REQUEST_METHOD=GET");
			}
			if (r.isPostRequest()) {
				out.println("REQUEST_METHOD=POST");
			}
			out.println("<hr>");
			out.println("Base URL: " + r.getBaseURL());
			out.println("<hr>");
			out.println("Full URL: " + r.getFullURL());
			out.println("<hr>");
			r.printPropertiesHTML(out);
			out.println("<hr>");
			r.printFormDataHTML(out);
			out.println("<hr>");
			Properties formData = r.getFormData();
			String name = (String) formData.get("name");
			out.println("Name=" + name);
			out.println("<hr>");
			r.printHTMLBottom(out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Exits the JVM even on success, so this is only usable as a standalone test.
			System.exit(0);
		}
	}

}
