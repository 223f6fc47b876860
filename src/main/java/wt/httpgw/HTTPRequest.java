/*
 * Abstract base for an HTTP gateway request. It parses URL-encoded query strings into single-value
 * Properties or multi-value Hashtables, picks a character encoding from the Accept-Charset and
 * Accept-Language headers, and writes simple HTML dumps of the request's "cgi." properties and
 * form data. Subclasses supply the raw properties, query string and form data. The shared helpers
 * here build on those, so getFormData() and getParameterMap() both decode with whatever
 * getEncoding() picks. A static set of header names, loaded once at class initialization, decides
 * which values the HTML dump masks.
 */
package wt.httpgw;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.accessResource;
import wt.htmlutil.TemplateOutputStream;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;
import wt.util.WTMessage;
import wt.util.WTProperties;

public abstract class HTTPRequest implements CGIConstants, Serializable {
    private static final long serialVersionUID = 8841151752380271636L;

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    protected static final Logger clientLogger =
	LogR.getLogger("wt.method.client.httpgw");

    /**
     * Names of properties whose values printPropertiesHTML replaces with a localized message;
     * filled once by the static initializer and only read afterwards.
     */
    private static Set<String> CGI_HEADERS_TO_SECURE;

    /**
     * These fields are transient, so they are not serialized and come back null on a deserialized
     * copy.
     */
    public transient InputStream inputStream;
    transient HTTPResponse response;

    public transient Object bizData;

    static {
	try {
	    WTProperties p = WTProperties.getLocalProperties();
	    String n = p.getProperty( "wt.httpgw.cgiHeadersToSecure");
	    // A configured list replaces the default entirely, so cgi.path_translated is masked only
	    // when it is listed.
	    if(n != null)
		CGI_HEADERS_TO_SECURE = MBeanUtilities.getStringSetFromString(n, 0.75f);
	    else {
		CGI_HEADERS_TO_SECURE = new HashSet<String>( 4);
		CGI_HEADERS_TO_SECURE.add( "cgi.path_translated");
	    }
	    // The authorization header is masked unless the property is explicitly false; the default
	    // argument is true.
	    if(p.getProperty("wt.httpgw.secureAuthHeader", true))
		CGI_HEADERS_TO_SECURE.add( "cgi.http_authorization");
	} catch(Throwable t) {
	    // VM errors are rethrown as they are; anything else is logged and wrapped, so the class
	    // fails to load.
	    t = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
	    clientLogger.error("Error initializing " + HTTPRequest.class.getName(), t);
	    throw new ExceptionInInitializerError(t);
	}
    }

    public Properties getFormData() {
	return getFormData(getEncoding());
    }

    public abstract void setFormData(Properties formData);

    public abstract Properties getFormData(String encoding);

    public Hashtable getFormDataMultivalue() {
        return getFormDataMultivalue(getEncoding());
    }

    public abstract Hashtable getFormDataMultivalue(String encoding);

    /**
     * Converts the multi-value table into a read-only map of String arrays. For "a=1&a=2&b=3", a
     * maps to ["1","2"] and b to ["3"]. Returns null if the subclass returns null.
     */
    public Map getParameterMap() {
	Hashtable t=getFormDataMultivalue();
	if(t == null)
	    return null;
	int n = t.size();
	Map m = MBeanUtilities.newHashMap(n, 0.75f);
	for(Iterator i = t.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry)i.next();
	    String key = (String)e.getKey();
	    Object val = e.getValue();
	    String[] values;
	    if(val instanceof Collection) {
		Collection vec = (Collection)val;
		values = new String[ vec.size()];
		int j = 0;
		for(Iterator vi = vec.iterator(); vi.hasNext(); )
		    values[j++] = vi.next().toString();
	    } else {
		// A single stored value becomes a one-element array.
		values = new String[] { val.toString() };
	    }
	    m.put(key, values);
	}
	return Collections.unmodifiableMap(m);
    }

    public abstract String getQueryString();
    public abstract String getQueryString(String encoding);
    public abstract Properties splitQueryString();
    public abstract Hashtable splitQueryStringMultivalue();

    public static Properties splitQueryString (String queryString) {
	return splitQueryString(queryString, (String) null);
    }

    public static Hashtable splitQueryStringMultivalue(String queryString) {
	return splitQueryStringMultivalue(queryString, (String) null);
    }

    public static Properties splitQueryString (String queryString, String encoding) {
	Properties formData = new Properties();
	splitQueryString(formData, queryString, encoding);
	return (formData);
    }

    public static Hashtable splitQueryStringMultivalue
      (String queryString, String encoding)
    {
	Hashtable formData = new Hashtable();
	splitQueryString( formData, queryString, encoding);
	return formData;
    }

    /**
     * A small state machine over tokens that include the '&' and '=' delimiters. Example:
     * "a=1&b&a=2" gives a -> Vector[1,2] and b -> "" in a Hashtable, but a -> "1, 2" in
     * Properties. For "a=b=c" the trailing "c" is dropped, because no key is pending.
     */
    @SuppressWarnings({ "unchecked" })
    private static void splitQueryString(Hashtable h, String queryString, String encoding)
    {
	if (queryString != null) {
	    StringTokenizer t = new StringTokenizer(queryString, "&=", true);
	    String key = null;
	    boolean expectKey = true;
            // Properties extends Hashtable, so the concrete type decides between joining and
            // collecting duplicates.
            boolean multivalued = !(h instanceof Properties);

	    //  If the query string contains a u8 parameter, use UTF-8 encoding.
	    if (queryString.contains("&u8=") || queryString.startsWith("u8="))
		encoding = "UTF8";

	    while (t.hasMoreTokens()) {
	        String word = t.nextToken();
		if (word.equals("=")) {
		    expectKey = false;
		} else if (word.equals("&")) {
		    if (key != null) {
		        // A bare "u8" key switches the encoding only for the tokens after it, and it is
		        // not stored.
		        if (key.equals("u8")) {
		            encoding = "UTF8";
		        } else if (!h.containsKey(key)) {
			    // Keeps an earlier value when a key repeats without a value.
			    h.put(key, "");
		        }
			key = null;
		    }
		    expectKey = true;
		} else if (expectKey) {
		    key = WTURLEncoder.decode(word, encoding);
		} else if (key != null) {
		    String value = WTURLEncoder.decode(word, encoding);
                    if (h.containsKey(key))
                    {
                        if (multivalued) {
                            Vector vector = null;
                            // The first duplicate turns the stored String into a Vector holding
                            // both values; later duplicates append to it.
                            if (h.get(key) instanceof java.util.Vector)
                                vector = (Vector) h.get(key);
                            else
                            {
                                vector = new Vector();
                                vector.addElement(h.get(key));
                            }
                            vector.addElement(value);
                            h.put(key, vector);
                        } else {
                            h.put(key, (String)h.get(key) + ", " + value);
                        }
                    } else {
                        h.put(key, value);
                    }
		    // Clears the key so that any extra tokens before the next '&' are ignored.
		    key = null;
		}
	    }
	    // Covers a final key with no value, such as "x" or "x=", which is stored as "".
	    if (key != null && !h.containsKey(key)) {
		h.put(key, "");
	    }
	}
    }

    @SuppressWarnings({ "unchecked" })
    static Properties getFormData(Map parameters) {
	Properties formData = new Properties();
	for(Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry)i.next();
	    String key = (String)e.getKey();
	    String[] values = (String[])e.getValue();
	    StringBuilder b = new StringBuilder();
	    boolean first = true;
	    for(String value : values) {
		if(first)
		    first = false;
		else
		    b.append( ", ");
		b.append( value);
	    }
	    formData.setProperty( key, b.toString());
	}
	return formData;
    }

    @SuppressWarnings({ "unchecked" })
    static Hashtable getFormDataMultivalue(Map parameters) {
	Hashtable formData = newHashtable(parameters.size(), 0.75f);
	for(Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry)i.next();
	    String key = (String)e.getKey();
	    String[] values = (String[])e.getValue();
	    int len = values.length;
	    if(len == 1)
		formData.put(key, values[0]);
	    else {
		Vector vec = new Vector(len);
		vec.addAll( Arrays.asList(values));
		formData.put( key, vec);
	    }
	}
	return formData;
    }

    private static <K,V> Hashtable<K,V> newHashtable(int capacity, float loadFactor) {
	// The initial capacity is derived from the expected size and the load factor by the
	// MBeanUtilities helper.
	return new Hashtable<>(MBeanUtilities.getInitialHashCapacity(capacity, loadFactor), loadFactor);
    }

    public static String urlDecode(String inString) {
	// Always decodes as ISO-8859-1, whatever encoding the request carries.
	return   WTURLEncoder.decode (inString, "8859_1");
    }

    public abstract boolean isGetRequest();
    public abstract boolean isPostRequest();
    public abstract boolean isUrlencodedContent();
    /**
     * The exact type matches in any case. With parameters, the prefix check is case-sensitive, so
     * "application/x-www-form-urlencoded; charset=UTF-8" matches.
     */
    protected static boolean contentTypeIsUrlEncodedForm (String contentType) {
	return (
	    "application/x-www-form-urlencoded".equalsIgnoreCase(contentType) ||
	    (contentType != null && contentType.startsWith("application/x-www-form-urlencoded;"))
	);
    }

    public abstract String getBaseURL();
    public abstract String getFullURL();
    public abstract String getProperty(String name);
    public abstract Enumeration getPropertyKeys();
    public abstract void listProperties(PrintWriter out);
    public abstract String getProperty(String name, String defaultValue);
    public abstract void setProperty(String name, String value);

    /**
     * Resolves a Java encoding name in this order: a wt.properties override for the first
     * Accept-Charset entry, then built-in mappings, then the Accept-Language locale's encoding,
     * then "8859_1".
     */
    public String getEncoding() {
	String encoding = null;
	String charset = getProperty("cgi.http_accept_charset");
	if (charset != null) {
	    List encs = LanguagePreference.getAcceptLanguageLanguageStrings(charset);
	    if(!encs.isEmpty()) {
		charset = (String) encs.get(0);
		if(charset != null) {
		    charset = charset.toLowerCase();
		    try {
			encoding = WTProperties.getLocalProperties().getProperty("wt.httpgw.encoding." + charset); // allow override in wt.properties
		    } catch(Exception e) { }
		    if (encoding == null) {
			// Strips "iso-" and turns hyphens into underscores, so "ISO-8859-1" becomes "8859_1".
			// Charsets not named here leave the encoding null, which falls back to
			// Accept-Language.
			if (charset.startsWith("iso-")) {
			    encoding = charset.substring(4).replace('-','_');
			} else {
			    switch (charset) {
				case "euc":         encoding = "EUCJIS"; break;
				case "jis":         encoding = "JIS"; break;
				case "shift_jis":   encoding = "SJIS"; break;
				case "utf-8":       encoding = "UTF8"; break;
			    }
			}
		    }
		}
	    }
	}
	if (encoding == null) {
	    String lang = getProperty("cgi.http_accept_language");
	    if (lang != null) {
		try {
		    encoding = TemplateOutputStream.getEncoding(LanguagePreference.getLocale(lang));
		} catch (Exception e) {
		    // for any reason - defaults to 8859_1
		}
	    }
	}
	if (encoding == null) encoding = "8859_1";
	return encoding;
    }

    public void printHTMLHeader (PrintWriter out) throws IOException {
	// The blank line ends the CGI header block.
	out.println ("Content-type: text/html");
	out.println();
    }

    public void printHTMLTop (PrintWriter writer, String title) throws IOException {
	writer.println ("<html><head>");
	writer.println("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=utf-8\">");
	writer.print ("<title>");
	// Escapes the title so markup in it is shown as text.
	writer.print (MBeanUtilities.xmlEscape( title));
	writer.println ("</title>");
	writer.println ("</head><body>");
    }

    public void printHTMLBottom (PrintWriter writer) throws IOException {
	writer.println ("</body></html>");
    }

    /**
     * Lists only keys starting with "cgi.". The localized masking text is looked up at most once
     * per call, and only if some header needs it.
     */
    public void printPropertiesHTML (PrintWriter writer) throws IOException
    {
	writer.println ("<dl compact>");
	Enumeration e = getPropertyKeys();
	String secHdrMsg = null;
	while (e.hasMoreElements()) {
	    String name = (String) e.nextElement();
	    if(!name.startsWith("cgi."))
		continue;
	    writer.print ("<dt><b>");
	    writer.print (MBeanUtilities.xmlEscape(name));
	    writer.print ("</b><dd><b>:</b><i>");
	    String val;
	    if(CGI_HEADERS_TO_SECURE.contains(name)) {
		if(secHdrMsg == null)
		    secHdrMsg = WTMessage.getLocalizedMessage( "wt.access.accessResource", accessResource.SECURED_INFORMATION, null);
		val = secHdrMsg;
	    } else {
		val =getProperty(name);
	    }
	    writer.print (MBeanUtilities.xmlEscape(val));
	    writer.println ("</i><b>:</b>");
	}
	writer.println ("</dl>");
    }

    public void printFormDataHTML (PrintWriter writer) throws IOException
    {
	// Uses the request's own encoding through getFormData().
	Properties jct = getFormData();
	writer.println ("<dl compact>");
	Enumeration e = jct.propertyNames();
	while (e.hasMoreElements()) {
	    String name = (String) e.nextElement();
	    writer.print ("<dt><b>");
	    writer.print (MBeanUtilities.xmlEscape(name));
	    writer.print ("</b><dd><b>:</b><i>");
	    writer.print (MBeanUtilities.xmlEscape(jct.getProperty(name)));
	    writer.println ("</i><b>:</b>");
	}
	writer.println ("</dl>");
    }

    /**
     * UTF-8 output is buffered, so callers must flush or close the writer. If the UTF-8 writer
     * cannot be built, it falls back to the platform default.
     */
    public PrintWriter newPrintWriter (OutputStream out)
    {
	OutputStreamWriter w;
	try {
	    w = new OutputStreamWriter(out, UTF8_CHARSET);
	} catch(Exception e) {
	    // Just get a default.
	    w = new OutputStreamWriter(out);
	}
        return new PrintWriter(new BufferedWriter(w));
    }

    public String getMultiPartBoundary(String contentType) {
      return parseMultiPartBoundary(contentType);
    }

    protected static String parseMultiPartBoundary(String contentType) {
	// the boundary is the last '='-separated token of the content type
	StringTokenizer tz = new StringTokenizer(contentType, "=");
	// With no '=', the whole string is returned, and an empty string returns null. For
	// "multipart/form-data; boundary=abc", the result is "abc".
	String boundary = null;
	while (tz.hasMoreElements()) {
	    boundary = (String) tz.nextElement();
	}
	return (boundary);
    }
}
