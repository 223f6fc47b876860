package wt.htmlutil;

import com.ptc.windchill.classproxy.NmClassProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.change2.ChangeItem;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.method.MethodLocal;
import wt.method.MethodServerException;
import wt.templateutil.processor.HTTPState;
import wt.util.HTMLEncoder;
import wt.util.LocaleUtilities;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * This class contains a set of HTML utility routines
 * that are generally useful for both the Info*Engine
 * as well as for other applications.
 *
 * The routines include facilities for creating
 * HTML files. The output is fully compliant HTML,
 * with all begin and ernd marks as well as BODY,
 * etc.
 */
public class HtmlUtil implements TrailIdConstants {
    /** Unique Tag ID Separator. */
    public static final String UNIQUE_TAG_ID_SEPARATOR = "_";
    /** Unique Tag ID Attribute. */
    public static final String UNIQUE_TAG_ID = "id";
    public static final String DOT_CHAR = ".";
    public static final String SPACE_CHAR = " ";
    public static final String AMPERSAND_CHAR = "&";

    /**
     *This is Single Char Replacement Mapping.
     */
    public static final String[][] SINGLE_CHAR_SPL_CHAR_REPLACEMENT_MAPPING = {
            { DOT_CHAR, "_ASC" + (int)DOT_CHAR.charAt(0) + "_"},
            { SPACE_CHAR, "_ASC" + (int)SPACE_CHAR.charAt(0) + "_"},
            { AMPERSAND_CHAR, "_ASC" + (int)AMPERSAND_CHAR.charAt(0) + "_"}
    };
    /**
     *This is Single Char Special Char List.
     */
    public static final String SINGLE_CHAR_SPL_CHARS = DOT_CHAR + SPACE_CHAR + AMPERSAND_CHAR;

    /**
     *This is Multi Char Repalcement Mapping.
     */
    public static final String[][] MULTI_CHAR_SPL_CHAR_REPLACEMENT_MAPPING = {
        { "_ASC", "_ASC_"}
    };

    /**
     *This is Underscore Character.
     */
    public static final char UNDERSCORE_CHAR = '_';
    /**
     * TRL Id.
     */
    public static final String TRL_ID = "TRLID";
    /**
     *This is Trail Parameter Comment.
     */
    private static final String TRL_COMMENT = "TRLCOMMENT";

    /** US English Locale instance. **/
    public static final Locale US_ENGLISH_LOCALE = new
    Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());

    /** script start string **/
    public static final String SCRIPT_START1 = "script";
    public static final String SCRIPT_START2 = "applet";
    public static final String SCRIPT_START3 = "embed";

    /** GT char **/
    public static final char GT = '>';
    /** LT char **/
    public static final char LT = '<';

    /** '&gt;' **/
    public static final String ESC_GT = "&gt;";
    /** '&lt;' **/
    public static final String ESC_LT = "&lt;";

    /** maximun preferred line size **/
    private static final int MAX_LINE_SIZE = 80;

    private static final boolean VERBOSE;

    /**
     *This is Trail Mode.
     */
    private static String TRAIL_MODE;
    /**
     *This is Trail Always.
     */
    private static final String TRAIL_ALWAYS = "always";
    /**
     *This is Trail Never.
     */
    private static final String TRAIL_NEVER = "never";
    /**
     *This is Context Dependent Trail.
     */
    private static final String TRAIL_CONTEXT_DEPENDENT = "context_dependent";

    public static final String ACTION_SOURCE = "ActionSource";
    public static final String PJL_ACTION_SOURCE = "PJLseedObjects";
    public static final String CHANGE_OID_LIST_SOURCE = "changeOidList";
    /** Key of a display identifier stored in the method context. */
    public static final Object DISPLAY_IDENTIFIER_KEY = new Object();
    private static final String MULTI_VALUE_SEPARATOR = ", ";
    /**
     * This is 2, the length of ", ", used to skip the separator when taking the last value.
     */
    private static final int MULTI_VALUE_SEPARATOR_LENGTH = MULTI_VALUE_SEPARATOR.length();
    protected static final String HTML_TEMPLATE_RESPONSE_ENCODING_PROP = "wt.template.response.encoding";

    static {
        try {
            WTProperties prop = WTProperties.getLocalProperties();
            VERBOSE = prop.getProperty("wt.htmlutil.HtmlUtil.verbose", false);
            //ensure trail mode value was valid
            String mode = prop.getProperty("com.ptc.core.ca.web.client.gw.trailMode", TRAIL_CONTEXT_DEPENDENT);
            // Any value other than "always" or "never", in any case, falls back to context
            // dependent. Storing the constant itself, not the property string, is what lets
            // isTrailEnabled compare references.
            if (mode.equalsIgnoreCase(TRAIL_ALWAYS)) {
                TRAIL_MODE = TRAIL_ALWAYS;
            }
            else if (mode.equalsIgnoreCase(TRAIL_NEVER)) {
                TRAIL_MODE = TRAIL_NEVER;
            } else {
                TRAIL_MODE = TRAIL_CONTEXT_DEPENDENT;
            }
        } catch (Throwable e) {
            System.err.println("Error initializing " +
                               HtmlUtil.class.getName());
            e.printStackTrace(System.err);
            // Rethrowing makes any later use of the class fail with NoClassDefFoundError instead
            // of running with unset flags.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Print a stack trace of the provided exception stack.
     *
     * @param e
     */
    public static void printStackTrace(Throwable e) {
        printStackTrace(e, System.err);
    }

    /**
     * Display a stack trace on a stream for an exception.
     *
     * @param e
     * @param stream
     */
    public static void printStackTrace(Throwable e, PrintStream stream) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        PrintStream stemp = new PrintStream(bas);
        e.printStackTrace(stemp);
        // The trace is HTML-escaped and newlines become "<BR>", so the stream receives markup, not
        // plain text.
        String line = fixString(bas.toString());
        stream.print(line);
    }

    /**
     * Display a stack trace on a PrintWriter for an exception.
     *
     * @param e
     * @param pw
     */
    public static void printStackTrace(Throwable e, PrintWriter pw) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        PrintWriter ptemp = new PrintWriter(bas);
        e.printStackTrace(ptemp);
        // The writer must be flushed before the bytes are read, or the buffered trace would be
        // missing.
        ptemp.flush();
        String line = fixString(bas.toString());
        pw.print(line);
    }

    /**
     * A utility routine to replace
     * characters like <, >, ", & and return a
     * string
     *
     * @param string
     *
     * @return String - the encoded string
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static String fixString(String string) {
        // The ampersand must stay first: every later replacement emits an entity that starts with
        // "&", and running "&" after them would turn "&lt;" into "&amp;lt;". A carriage return is
        // dropped rather than converted, so "\r\n" yields a single "<BR>".
        return replace(new String[] {"&", "\"", "<", ">", "\n", "\t", "\r"},
                       new String[] {"&amp;", "&quot;", "&lt;", "&gt;", "<BR>", "&nbsp;&nbsp;&nbsp;&nbsp;", ""},
                       string);
    }

    private static final String[] quotes = {"\"", "'"  };
    private static final String[] quotesreplacement = {"&quot;", "&#39;"};

    /**
     * A utility routine to replace
     * characters like ", and ' return a
     * encoded string
     *
     * @param string
     *
     * @return String - the encoded string
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static String replaceQuotesWithHTMLEncoding(String string) {

        // Null input yields an empty string, not null.
        if (string == null) {
            return "";
        }
        int length = string.length();

        for (int i = 0; i < quotesreplacement.length; i++) {
            int index = string.indexOf(quotes[i]);
            while (index >= 0) {
                string = string.substring(0, index) + quotesreplacement[i] +
                         string.substring(index + 1, length);
                length = string.length();
                // Scanning restarts one character past the match. The replacement entities contain
                // no quote characters, so no match is found twice.
                index = string.indexOf(quotes[i], index + 1);
            }
        }
        return string;
    }

    /**
     * A utility routine to replace
     * characters like \', " return a
     * string. This can be used, for instance, to update the values of input
     * boxes with the data returned and embedded in javascript using method
     * setEventFromObject in Utils.js
     *
     * @param string
     *
     * @return String - sttring that can be embedded in html and input boxes
     *                  using javascript
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static String fixStringForJavaScript(String string) {
        return replace(new String[] {"&", "\"", "<", ">", "'"},
                       new String[] {"&amp;", "&quot;", "&lt;", "&gt;", "\\'"},
                       string);
    }

    /**
     * A utility routine to replace
     * characters like \  " return a
     * string. This can be used, for instance, to update text boxes
     * with the data returned by other plugins with universal plugins
     *
     * @param string
     *
     * @return String
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static String fixStringForJavaScriptInput(String string) {
        return replace(new String[] {"\\", "\""},
                       new String[] {"\\\\", "\\\""},
                       string);
    }

    /**
     * This method will replace all the occurences of 'search' arrays of strings and substitute the
     * corresponding 'replacement' arrays of strings.
     *
     * @param search      array of strings that are to be replaces in the input 'string'
     * @param replacement array of strings to replace corresponding string in 'search'
     * @param string      string with characters to be replaced
     * @return String returns the string with all occurrences of characters in
     *                'search' replaced by corresponding characters in 'replacement'
     */
    private static String replace(String[] search, String[] replacement,
                                  String string) {
        if (string == null) {
            return "";
        }
        if (search == null || replacement == null) {
            return string;
        }
        int length = string.length();
        // Pairs are applied one search string at a time, in array order, so a later entry sees the
        // output of earlier ones. Extra entries in the longer array are ignored.
        for (int i = 0; i < Math.min(search.length, replacement.length); i++) {
            int index = string.indexOf(search[i]);

            while (index >= 0) {
                int replacementLength = replacement[i].length();
                int searchlength = search[i].length();
                // The tail is taken up to the cached length, which is refreshed after every
                // splice, so it always covers the rest of the current string.
                string = string.substring(0, index) + replacement[i] +
                         string.substring(index + searchlength, length);
                length = string.length();
                // The search resumes after the inserted replacement, so a replacement that
                // contains its own search text is not processed again. For example, "&" becomes
                // "&amp;" and the scan continues after that "&amp;".
                index = string.indexOf(search[i], index + replacementLength);
            }
        }
        return string;

    }


    /**
     * HTML encoded String(html attribute)
     *
     * @param val String to be HTML encoded
     * @return HTML encoded String
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static final String escapeHTMLAttribute(String val) {
        return replace(  new String[] { "&", "\"", "'"  }, new String[] { "&amp;", "&quot;", "&#39;" } , val);
    }

    /**
     * HTML encoded String(html content)
     *
     * @param val String to be HTML encoded
     * @return HTML encoded String
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static final String escapeHTMLContent(String val) {
        return replace(new String[] {"&","<",">"},new String[] { "&amp;", "&lt;", "&gt;"},val);
     }

    /**
     * HTML encoded String(html content) with encoded whitespace,
     * newline and tabs
     *
     * @param val String to be HTML encoded
     * @return HTML encoded String
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static final String escapeFormattedHTMLContent(String val) {
        // The order matters. "&" goes first. "\r\n" must come before "\n" and "\r" so a Windows
        // line end gives one "<BR>" and not two. A pair of spaces becomes " &nbsp;", so four
        // spaces become " &nbsp; &nbsp;" and the browser keeps their width.
        return replace(  new String[] { "&","<",">", "\"", "'", "\r\n", "\n", "\r", "  ", "\t"  },
                         new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&#39;","<BR>", "<BR>", "", " &nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;"  },
                         val);
    }

    /**
     * JavaScript escaped String
     *
     * @param val String to be escaped
     * @return escaped String
     * @deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
    @Deprecated
    public static final String escapeJavascriptStringLiteral(String val) {
        return replace(  new String[] { "\\", "\"", "'", "\n", "\t", "\f", "\r"  },
                         new String[] { "\\\\", "\\\"", "\\\'", "\\n", "\\t", "\\f", "\\r" },
                         val);
    }

    /**
    * JavaScript escaped String for JSONObject
    *
    * @param val String to be escaped
    * @return escaped JSON String
    *@deprecated use WTIHTMLEncoder.encodeForHTMLXXX methods
     */
   @Deprecated
   public static final String escapeJavascriptStringExtended(String val) {
       String escaped = escapeJavascriptStringLiteral(val);
       return replace( new String[] { "<", ">" },
                       new String[] { "\\u003C", "\\u003E"  },
                       escaped );
   }

    /**
     * Start a HTML structure (such as HEAD or BODY).
     *
     * @param data The structure
     * @param attr A string of attributes
     *
     * @return String
     */
    public static String beginStructure(String data, String attr) {
        if (data == null || data.equals("")) {
            return "";
        }

        if (attr == null || attr.equals("")) {
            return "<" + data + ">\r\n";
        } else {
            return "<" + data + " " + attr + ">\r\n";
        }
    }

    /**
     * Mark an end to a HTML structure
     *
     * @param data tag name
     *
     * @return String
     */
    public static String endStructure(String data) {
        if (data == null || data.equals("")) {
            return "";
        }
        return "</" + data + ">\r\n";
    }

    /**
     * Format a string based on HTML directives.
     * No format is applied is one parameter is null
     *
     * @param tag  HTML tag name
     * @param end  <code>true</code> if closing tag is required, else <code>false</code>
     * @param attr A string containing properties of the tag
     * @param data The data (text)
     *
     * @return String
     *
     */
    public static String formatLayout(String tag,
                                      boolean end,
                                      String attr,
                                      String data) {
        // The tag, attribute and data strings are written exactly as given, so the data can hold
        // child markup; OPTION and TEXTAREA, which hold text only, encode their data themselves.
        String value = (data == null ? "" : data);
        StringBuffer sb = null;

        if ((tag == null) || tag.equals("")) {
            sb = new StringBuffer(value.length() + 16).append(value).append("\r\n");
        } else if (attr == null || attr.equals("")) {
            sb = new StringBuffer(2 * tag.length() + value.length() + 16).append('<').append(tag).append(">\r\n").
                 append(value).append("\r\n");
        } else {
            sb = new StringBuffer(2 * tag.length() + attr.length() + value.length() + 16).append('<').append(tag).
                 append(' ').append(attr).append(">\r\n").append(value).append("\r\n");
        }

        // INPUT, OPTION and FRAME call this with end false because those elements take no closing
        // tag.
        if (end) {
            sb.append("</").append(tag).append(">\r\n");
        }

        return sb.toString();
    }

    /**
     * Format data using an HTML tag. No format is applied if
     * the 1st parameter is null
     *
     * @param tag    HTML Tag name
     * @param data   The data (text)
     *
     * @return String
     *
     */
    public static String formatText(String tag, String data) {
        if (tag == null || tag.equals("")) {
            return data + "\r\n";
        }

        return "<" + tag + '>' + HTMLEncoder.encodeForHTMLContent(data) + "</" +
               tag + ">\r\n";
    }

    /**
       Insert a Heading into the HTML document
       <P>
       @param level Heading level
       @param align Tag alignment, eg. left, center or right
       @param title Title to be used
       @return String
     */
    public static String insertHeading(String level, String align, String title) {
       if (level == null || level.equals("")) {
           return HTMLEncoder.encodeForHTMLContent(title) + "\r\n";
       } else if (align == null || align.equals("")) {
            return "<" + level + '>' + HTMLEncoder.encodeForHTMLContent(title) + "</" + level + ">\r\n";
       } else {
           return "<" + level + " align=\"" + align + "\">" + HTMLEncoder.encodeForHTMLContent(title) + "</" + level + ">\r\n";
       }
    }

    /**
       Begin an HTML document with the specified title.
       <P>
       @param title Title of the document
       @return String
     */
    public static String beginHtml(String title) {
        if (title == null) {
            title = "";
        }
        return ("<HTML>\r\n<HEAD>\r\n<TITLE>" +
                HTMLEncoder.encodeForHTMLContent(title) + "</TITLE>\r\n</HEAD>\r\n<BODY>\r\n");
    }


    /**
       Begin an HTML document with the specified title.
       Also specify a background URL.
       <P>
       @param title Title of the document
       @param bgpath Path contianing the URL of the background
       @return String
     */
    public static String beginHtml(java.lang.String title, java.lang.String bgpath) {
        if (bgpath == null || bgpath.equals("")) {
            return beginHtml(title);
        }
        try {

            if (title == null) {
                title = "";
            }

            // The background path is appended to the server codebase. If the codebase cannot be
            // read, the page starts without a background.
            URL surl = WTProperties.getServerCodebase();
            String scurl = surl.toExternalForm();

            return ("<HTML>\r\n<HEAD>\r\n<TITLE>" +
                    HTMLEncoder.encodeForHTMLContent(title) + "</TITLE>\r\n</HEAD>\r\n<BODY background=\"" +
                    HTMLEncoder.encodeURIForHTMLAttribute(scurl + bgpath) + "\">\r\n");
        } catch (Exception e) {
            return beginHtml(title);
        }
    }

    /**
       Set the BODY of an HTML
       document.
       <P>
       @param http server hostname/IP Addr
       @param bgpath Background image path
       @return String
     */
    public static String createBody(String http, String bgpath) {
        try {
            return "<BODY background=\"" + HTMLEncoder.encodeURIForHTMLAttribute((http == null ? "" : http) + bgpath) + "\">\r\n";
        } catch (Exception e) {
            return "";
        }
    }

    /**
       Set the BODY of an HTML
       document.
       <P>
       @param bgpath Background image path
       @return String
     */
    public static String createBody(String bgpath) {
        return createBody(null, bgpath);
    }


     /**
        Writes the locale
        @param ts Not used
        @param locale locale to write, nothing is written if null
        @param os stream to write the locale to
     */
    public static void createLocale(Properties ts, Locale locale, OutputStream os) {
        if (locale != null) {
            // The locale is written using the US locale's writer, so only its toString form
            // appears.
            PrintWriter pw = TemplateOutputStream.getPrintWriter(os, Locale.US);
            pw.print(locale.toString());
            pw.flush();
        }
    }


     /**
        Provides access to codebase
        @param ts Not used
        @param locale Not used
        @param os stream to write codebase to
     */
    public static void createCodebase(Properties ts, Locale locale, OutputStream os) {
        String scurl;
        try {
            URL url = WTProperties.getServerCodebase();
            scurl = url.toExternalForm();
            PrintWriter pw = TemplateOutputStream.getPrintWriter(os, Locale.US);
            pw.print(scurl);
            pw.flush();
        } catch (IOException e) {
        }
    }


    /**
       Set the BASE of an HTML document.
       @param ts The TemplateState (currently not used)
       @param locale The Locale (currently not used)
       @param os Write the BASE to this output stream
     */
    public static void createBase(Properties ts, Locale locale,
                                  OutputStream os) {
        createBase((String)null, os);
    }

    /**
       Set the BASE of an HTML Document
       <P>
       @param baseURL base URL
       @param ost Output stream to write the BASE to
     */
    public static void createBase(String baseURL, OutputStream ost) throws WTRuntimeException {
        try {
            if (baseURL == null || baseURL.length() == 0) {
                // An empty or null base URL falls back to the server codebase. In this stream
                // variant any failure is rethrown unchecked, while the String variant below
                // returns "".
                URL url = WTProperties.getServerCodebase();
                baseURL = url.toExternalForm();
            }
            PrintWriter myPrintWriter = TemplateOutputStream.getPrintWriter(ost, Locale.US);
            myPrintWriter.println("<BASE href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(baseURL) + "\">\r\n");
            myPrintWriter.flush();
        } catch (Exception e) {
            throw new WTRuntimeException(e, "");
        }
    }

    /**
       Set the BASE of an HTML
       document.
       <P>
       @param baseURL Base URL to be used
       @return String
     */
    public static String createBase(String baseURL) {
        try {
            if (baseURL == null || baseURL.length() == 0) {
                URL url = WTProperties.getServerCodebase();
                baseURL = url.toExternalForm();
            }
            return "<BASE href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(baseURL) + "\">\r\n";
        } catch (Exception e) {
            return "";
        }
    }

    /**
       Set the BASE of an HTML
       document.
       <P>
       @return String
     */
    public static String createBase() {
        return createBase((String)null);
    }


    /**
       Create Drop callback functions.

       @param ts Not used
       @param locale not used
       @param os stream to send functions to
     */
    public static void createFolderDropCBFuncs(Properties ts,
                                               Locale locale,
                                               OutputStream os) {
        try {
            PrintWriter pw = TemplateOutputStream.getPrintWriter(os, Locale.US);
            pw.print(createFolderDropCBFuncs());
            pw.flush();
        } catch (Exception e) {
            throw new WTRuntimeException(e);
        }
    }

    public static String createFolderDropCBFuncs() throws Exception {
        String codebase = WTProperties.getServerCodebase().toExternalForm();
        if (codebase.charAt(codebase.length() - 1) != '/') {
            codebase += '/';
        }
        StringBuilder b = new StringBuilder();

        b.append("<script language='JavaScript'>");
        b.append("var CODEBASE='").append(codebase).append("';");
        b.append("</script>");
        b.append("<script language='JavaScript' src='").append(codebase).
                append("templates/doc/folderDropCallbacks.js'>");
        b.append("</script>");
        b.append("<script language='JavaScript' src='").append(codebase).
                append("templates/doc/WTDocumentSharedFunctions.js'>");
        b.append("</script>");

        return b.toString();
    }

    public static String createMainFuncs() throws Exception {
        String codebase = WTProperties.getServerCodebase().toExternalForm();
        // Same trailing-slash rule as for the drop callbacks, so the path to main.js resolves
        // under the codebase.
        if (codebase.charAt(codebase.length() - 1) != '/') {
            codebase += '/';
        }

        return "<script language='JavaScript' src='" + codebase +
                "netmarkets/javascript/util/main.js'></script>";
    }


    /**
       Mark the end of an HTML document.
       <P>
       @return String
     */
    public static String endHtml() {
        return "</BODY>\r\n</HTML>";
    }

    /**
       Insert a comment in the HTML document
       <P>
       @param string Comment string to be inserted.
       @return String
     */
    public static String insertComment(String string) {
        int cursor = 0;
        int lastCursor = 0;
        // A null comment throws NullPointerException here.
        int length = string.length();
        StringBuffer result = new StringBuffer(length + 64).append("<!--\r\n");
        // Wraps the text into lines of at most MAX_LINE_SIZE characters, breaking at the last
        // space within reach. With 200 characters and no spaces, the lines are 80, 80 and 40 long.
        while (length > MAX_LINE_SIZE) {
            // lastIndexOf searches backwards from lastCursor + 80. A space found at or before
            // lastCursor does not move the cursor forward, so it counts as no space.
            cursor = string.lastIndexOf(SPACE_CHAR, lastCursor + MAX_LINE_SIZE);
            // no usable space ahead: break the line at the maximum size
            if (cursor <= lastCursor) {
                cursor = lastCursor + MAX_LINE_SIZE;
            }
            result.append(string.substring(lastCursor, cursor)).append("\r\n");
            // length holds the characters still to be written. The split space stays at the start
            // of the next line, so no character is lost.
            length = length - cursor + lastCursor;
            lastCursor = cursor;
        }
        if (length > 0) {
            result.append(string.substring(lastCursor)).append("\r\n");
        }
        result.append("-->\r\n");
        return result.toString();
    }

    /**
      Insert a FORM into the HTML document.
      <P>
      @param action Action attribute of the FORM (target URL)
      @param method Method attribute, eg. GET or POST
      @param enctype Encoding type attribute, eg. text/plain
      @param name NAME attribute of the FORM
      @param data String with all elements within the form
      @return String
       */
    public static String createForm(String action, String method,
                                    String enctype, String name, String data) {
        StringBuffer attr = new StringBuffer(256);
        if (method != null && !method.equals("")) {
            attr.append("method=\"").append(method).append("\"");
        }
        if (action != null && !action.equals("")) {
            attr.append(" action=\"").append(HTMLEncoder.encodeURIForHTMLAttribute(action)).append("\"");
        }
        if (enctype != null && !enctype.equals("")) {
            // The enctype and name values are written without quotes or encoding, unlike method
            // and action.
            attr.append(" enctype=").append(enctype);
        }
        if (name != null && !name.equals("")) {
            attr.append(" name=").append(name);
        }
        return formatLayout("FORM", true, String.valueOf(attr), data);
    }

    /**
      Insert a field into a FORM.
      <P>
      @param attr element attributes
      @param data String with all data to be included
      @return String
       */
    public static String addFormInput(String attr, String data) {
        return formatLayout("INPUT", false, attr, data);
    }

    /**
      Insert a text area into a FORM.
      <P>
      @param attr string with all the attributes to be included
      @param data Data within the form
      @return String
       */
    public static String addFormTextArea(String attr, String data) {
        return formatLayout("TEXTAREA", true, attr, HTMLEncoder.encodeForHTMLContent(data));
    }

    /**
      Insert a select leement into a FORM.
      <P>
      @param attr Contains all attributed of a Select tag
      @param data Data within the Selection
      @return String
       */
    public static String addFormSelect(String attr, String data) {
        return formatLayout("SELECT", true, attr, data);
    }

    /**
        Insert an option into a FORM selection.
        <P>
        @param attr HTML attributes for this option
        @param data String representing data to be included into the list
        @return String
       */
    public static String addFormSelectOption(String attr, String data) {
        return formatLayout("OPTION", false, attr, HTMLEncoder.encodeForHTMLContent(data));
    }

    /**
      Set the FRAMESET tags within the HTML
      document.
      <P>
      @param attr String containing all the attributes of the FRAMESET tag
      @param data HTML between the FRAMESET tags (FRAME definitions)
      @return String
     */
    public static String createFrameset(String attr, String data) {
        return formatLayout("FRAMESET", true, attr, data);
    }

    /**
       Insert a FRAME
       <P>
       @param attr String containing all the FRAME attributes
       @param data HTML data to be used between the frame tags
       @return String
      */
    public static String defineFrame(String attr, String data) {
        return formatLayout("FRAME", false, attr, data);
    }

    // Generate a link, whose name is refname and which refers
    // to URL refer
    /**
       Set an HTML link.
       <P>
       @param refer       URL for the link
       @param extra       Extra attributes for the link
       @param refname     name to be used for the link
       @return String
     */
    public static String createLink(String refer, String extra, String refname) {
        if (extra == null || "".equals(extra)) {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\">" + HTMLEncoder.encodeForHTMLContent(refname) + "</A>\r\n";
        } else {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\" " + extra + '>' + HTMLEncoder.encodeForHTMLContent(refname) + "</A>\r\n";
        }
    }

    /**
    Set an HTML image-link.
    <P>
    @param refer       URL for the link
    @param extra       Extra attributes for the link
    @param imgnam      name of the image
    @param altnam      Alternate text to be used for the link name
    @return String
    */
    public static String createImageLink(String refer, String extra,
                                         String imgnam, String altnam) {
        if (extra == null || "".equals(extra)) {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\">" + HTMLEncoder.encodeForHTMLContent(altnam) + "</A>\r\n";
        } else {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\" " + extra + '>' + HTMLEncoder.encodeForHTMLContent(altnam) + "</A>\r\n";
        }
    }

    /**
       Create an in-line HTML link (i.e. no line breaks)
       <P>
       @param refer       URL for the link
       @param extra       Extra attributes for the link
       @param refname     name to be used for the link
       @return String
     */
    public static String createInlineLink(String refer, String extra,
                                          String refname) {
        if (extra == null || "".equals(extra)) {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\">" + HTMLEncoder.encodeForHTMLContent(refname) + "</A>";
        } else {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\" " + extra + '>' + HTMLEncoder.encodeForHTMLContent(refname) + "</A>";
        }
    }

    /**
       Create an in-line HTML link (i.e. no line breaks)
       <P>
       @param refer       URL for the link
       @param extra       Extra attributes for the link
       @param refname     name to be used for the link
       @return String
     */
    public static StringBuffer createInlineLink(StringBuffer refer,
            String extra, String refname) {
        StringBuffer result = null;

        if (extra == null || "".equals(extra)) {
            // The capacity adds fixed slack for the anchor markup, one more when a space is needed
            // before the extra attributes. Null refer or refname throws here.
            result = new StringBuffer(refer.length() + refname.length() + 16);
        } else {
            result = new StringBuffer(refer.length() + refname.length() +
                                      extra.length() + 17);
        }
        result.append("<A HREF=\"").
                append(HTMLEncoder.encodeURIForHTMLAttribute(refer.toString())).append("\"");
        if (extra != null && !"".equals(extra)) {
            result.append(' ').append(extra);
        }
        result.append('>');
        result.append(HTMLEncoder.encodeForHTMLContent(refname)).append("</A>");
        return result;
    }

    /**
      This creates nice sized links each a maximum of chars in length
      <P>
      @param refer       URL for the link
      @param extra       Extra attributes for the link
      @param refname     name to be used for the link
      @param linksize    maximum characters per line
      @return SString
     */
    public static String createPreformattedLink(String refer, String extra,
                                                String refname, int linksize) {
        // A newline goes in at index 0 and then every linksize characters of the growing buffer.
        // Since each inserted newline takes one of those positions, chunks after the first hold
        // linksize - 1 original characters. "abcdefgh" with linksize 4 becomes "\nabc\ndef\ngh".
        StringBuffer href = new StringBuffer(refname);
        int cursor = 0;
        while (cursor < refname.length()) {
            href.insert(cursor, '\n');
            refname = href.toString();
            cursor += linksize;
        }
        refname = href.toString();
        if (extra == null || "".equals(extra)) {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\"><PRE width=\"30\">" + HTMLEncoder.encodeForHTMLContent(refname) + "</PRE></A>\r\n";
        } else {
            return "<A href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(refer) + "\" " + extra + "><PRE width=\"40\">" + HTMLEncoder.encodeForHTMLContent(refname) + "</PRE></A>\r\n";
        }
    }

    /**
      Create an HTML list
      <P>
      @param type Type (e.g LI or OL) of list
      @param attr Attributes for the list
      @param items String containing the list
      @return String
     */
    public static String createList(String type, String attr, String items) {
        return formatLayout(type, true, attr, items);
    }

    /**
      Insert an item of type LI into an HTML list
      <P>
      @param item Item to be inserted
      @return String
     */

    public static String addListItem(String item) {
        return addListItem("LI", item);
    }

    /**
    Insert an item of the specified type into a list.
    <P>
    @param type Type of list item.
    @param item Item to be inserted.
    @return String
     */
    public static String addListItem(String type, String item) {
        if (type == null || type.equals("")) {
            type = "LI";
        }
        // No closing tag is written for the list item.
        return "<" + type + '>' + HTMLEncoder.encodeForHTMLContent(item) + "\r\n";
    }

    /**
      Create an HTML table.
      <P>
      @param attr Attributes of the table (e.g. WIDTH, HEIGHT,
      @param data String with the contents of the table
      @return String
     */
    public static String createTable(String attr, String data) {
        return formatLayout("TABLE", true, attr, data);
    }


    /**
      Add a row to an HTML Table.
      <P>
      @param attr String with any attributes for the row
      @param data String with the data to be included in the row
      @return String
     */
    public static String addTableRow(String attr, String data) {
        return formatLayout("TR", true, attr, data);
    }

    /**
      Add a heading to an HTML Table.
      <P>
      @param attr String with any attributes for the heading
      @param data String with data to inserted into the heading
      @return String
     */
    public static String addTableHeading(String attr, String data) {
        return formatLayout("TH", true, attr, data);
    }

    /**
      Add an entry to an HTML Table.
      <P>
      @param attr String with any attributes for the entry
      @param data String with data to be inserted into the entry
      @return String
     */

    public static String addTableEntry(String attr, String data) {
        return formatLayout("TD", true, attr, data);
    }

    public static String createSelectHTML(String name, String attributes,
                                          Vector optionVals, Vector optionDisplayVals,
                                          boolean allowNulls,
                                          int defaultOption) {
        Vector defaultOptions = new Vector();
        defaultOptions.add(new Integer(defaultOption));
        return createSelectHTML(name, attributes, optionVals, optionDisplayVals, null, allowNulls, defaultOptions);
    }

    public static String createSelectHTML(String name, String attributes,
                                          Vector optionVals, Vector optionDisplayVals,
                                          Vector trailIdVals,
                                          boolean allowNulls,
                                          int defaultOption) {
        Vector defaultOptions = new Vector();
        defaultOptions.add(new Integer(defaultOption));
        return createSelectHTML(name, attributes, optionVals, optionDisplayVals, trailIdVals, allowNulls, defaultOptions );
    }

    public static String createSelectHTML(String name, String attributes,
                                          Vector optionVals, Vector optionDisplayVals,
                                          Vector trailIdVals,
                                          boolean allowNulls,
                                          Vector defaultOptions) {
        String optionvalue = null;
        String optiondisplay = "";
        boolean foundTrailId = false;
        boolean foundOption = false;
        String trailId = "";
        if(attributes != null) {
            // Looks for an "id" token (case-insensitive) in the caller's attributes. The token
            // after it, with quotes stripped, is reused as the base for the option trail ids. The
            // lowercased copy is only searched; the original attributes are what get written.
            StringTokenizer st = new StringTokenizer(attributes.toLowerCase(), " =");
            while(st.hasMoreElements() && foundTrailId == false) {
                foundTrailId = st.nextToken().equals(UNIQUE_TAG_ID);
            }
            if(st.hasMoreElements() && foundTrailId) {
                trailId = st.nextToken();
                if(trailId != null) {
                    trailId = trailId.replace('"', ' ').replace('\'', ' ').trim();
                }
            }
        }
        //generate a tail id if it was not provided
        if(foundTrailId == false) {
            if(attributes == null) {
                attributes = "";
            }
            trailId = createTrailId(null, name, "DropDown", (String)null);
            attributes += " " + UNIQUE_TAG_ID.toUpperCase() + "=\"" + trailId + "\"";
        }
        //generate individual drop down item trail ids
        if(trailIdVals == null) {
            trailIdVals = new Vector();
        }
        // Per-option trail ids are only generated when the caller gave none. They are inserted
        // into the caller's vector, so the caller sees them after the call.
        if(trailIdVals.size() <= 0 && optionVals != null && optionVals.size() > 0) {
            int i = 0;
            int numValuesRaw = optionVals.size();
            while(i < numValuesRaw) {
                trailIdVals.insertElementAt(createTrailId(null, trailId, "DropDownItem", optionVals.elementAt(i).toString()), i);
                i++;
            }
        }
        // optionVals must not be null here, even though the branch above allowed for null.
        int numValuesRaw = optionVals.size() ;
        // When display values are missing or are the same vector as the values, a copy is made.
        // Without the copy, inserting the blank entry into both lists would put two blanks into a
        // single shared vector.
        if(optionDisplayVals == null || optionDisplayVals == optionVals) {
            optionDisplayVals = new Vector(optionVals);
        }
        // The blank entry is inserted at index 0 of the caller's vectors and removed again at the
        // end, so the lists are left as they were passed in. An Integer default option is matched
        // against the shifted index, which means index 0 is the blank row.
        if(allowNulls) {
            optionVals.insertElementAt("", 0);
            optionDisplayVals.insertElementAt("", 0);
            trailIdVals.insertElementAt(createTrailId(null, name, "DropDownItem", "blank"), 0);
            numValuesRaw++;
        }
        StringBuffer temp = new StringBuffer();
        temp.append("\r\n<SELECT NAME=\"").append(HTMLEncoder.encodeForHTMLAttribute(name)).append("\" ");
        if(attributes != null) {
            temp.append(attributes);
        }
        temp.append(">\r\n");
        for(int i = 0; i < numValuesRaw; i++) {
            // A null option value produces no OPTION at all, even when it has a display value.
            if(optionVals.elementAt(i) != null) {
                optionvalue = optionVals.elementAt(i).toString();
            } else {
                optionvalue = null;
            }
            optiondisplay = "";
            if(optionDisplayVals.elementAt(i) != null) {
                optiondisplay = optionDisplayVals.elementAt(i).toString();
            } else {
                optiondisplay = optionvalue;
            }
            String trailIdValue = null;
            if(trailIdVals.elementAt(i) != null) {
                trailIdValue = trailIdVals.elementAt(i).toString();
            }
            if(optionvalue != null) {
                temp.append("<OPTION VALUE=\"").append(HTMLEncoder.encodeForHTMLAttribute(optionvalue)).append("\"");
                if(trailIdValue != null) {
                    temp.append(' ').append(UNIQUE_TAG_ID.toUpperCase()).append("=\"").append(HTMLEncoder.encodeForHTMLAttribute(trailIdValue)).append("\"");
                }
                foundOption = false;
                for(int i2 = 0; i2 < defaultOptions.size(); i2++) {
                    Object defaultOption = defaultOptions.get(i2);
                    // An Integer default matches by position and a String default by value, and
                    // several options may end up SELECTED.
                    if(defaultOption instanceof Integer) {
                        if(i == ((Integer) defaultOption).intValue()) {
                            foundOption = true;
                            break;
                        }
                    }
                    else if (defaultOption instanceof String) {
                        if(((String) defaultOption).compareTo(optionvalue) == 0) {
                            foundOption = true;
                            break;
                        }
                    }
                }
                if(foundOption) {
                    temp.append(" SELECTED");
                    foundOption = false;
                }
                temp.append('>').append(HTMLEncoder.encodeForHTMLContent(optiondisplay)).append("\r\n");
            }
        }
        temp.append("</SELECT>\r\n");
        // This undoes the blank entry inserted earlier. If an exception is thrown between the
        // insert and this point, the caller's vectors keep the blank.
        if(allowNulls) {
            optionVals.removeElementAt(0);
            if(optionDisplayVals != null && optionDisplayVals.size() > 0) {
                optionDisplayVals.removeElementAt(0);
            }
            if(trailIdVals != null && trailIdVals.size() > 0) {
                trailIdVals.removeElementAt(0);
            }
        }
        return temp.toString();
    }

    /**
     * Creates an <var>attribute=value</var> string.  Remember to HTMLEncode the value.
     *
     * @param attribute The name of the attribute that needs to be added.
     * @param value The value of the attribute that needs to be added.
     * @return A <var>attribute=value</var> String.
     **/
    public static String createAttributeValuePair(String attribute, String value){
        // The trailing space lets callers chain several pairs directly.
        return attribute + "=\"" + HTMLEncoder.encodeForHTMLAttribute(value) + "\" ";
    }

    /**
     * Creates an Unique Tag ID value for a elm tag. It is the name followed by the Sub System Name.
     *
     * @param name The name of the object this tag belongs to.
     * @param subsystem The name of the subsystem this tag belongs to.
     * @return An Unique Tag ID value for a elm tag.
     **/
    public static String createUniqueTagIDValue(String name, String subsystem){
        return replaceSplCharsInID(subsystem + UNIQUE_TAG_ID_SEPARATOR + name);
    }

    /**
     * Creates an Unique Tag ID value for a elm tag. It is the name followed by the Sub System Name.
     *
     * @param name The name of the object this tag belongs to.
     * @param cls Class belonging to the same package as the sub system this tag belongs to.
     * @return An Unique Tag ID value for a elm tag.
     **/
    public static String createUniqueTagIDValue(String name, Class cls){
        return createUniqueTagIDValue(name, getSubSystemName(cls));
    }

    /**
     *Returns the subsystem name for a class
     */
    public static String getSubSystemName( Class cls ) {
        String subSystemName = null;
        if( cls != null ) {
            String roleClassPackageName = cls.getPackage().getName();
            // This is the last segment of the package name, so a class in wt.htmlutil gives
            // "htmlutil". A null class yields null, which the callers then join into the id.
            subSystemName = roleClassPackageName.substring( roleClassPackageName.lastIndexOf( '.' ) + 1 );
        }
        return( subSystemName );
    }

    /**
     * Creates an "<var>id=unique_tag_id_value</var>" string.
     *
     * @param name The name of the object this tag belongs to.
     * @param subsystem The name of the subsystem this tag belongs to.
     * @return An "<var>id=unique_tag_id_value</var>" string.
     **/
    public static String createTagIDValuePair(String name, String subsystem){
        return createAttributeValuePair(UNIQUE_TAG_ID, createUniqueTagIDValue(name, subsystem));
    }

    /**
     * Creates an "<var>id=unique_tag_id_value</var>" string.
     *
     * @param name The name of the object this tag belongs to.
     * @param cls Class belonging to the same package as the sub system this tag belongs to.
     * @return An "<var>id=unique_tag_id_value</var>" string.
     **/
    public static String createTagIDValuePair(String name, Class cls){
        return createTagIDValuePair(name, getSubSystemName(cls));
    }

    public static String replaceSplCharsInID( String id ){
        // The multi-character pass runs first so the "_ASC" escaping applies to the raw id.
        // Illegal characters are then encoded as "_u<code>_", and because "_" is legal those
        // markers pass through unchanged.
        id = replaceMultiCharSplCharsInID( id );
        id = replaceIllegalTrailIdChars( id );
        return id;
    }

    public static String replaceMultiCharSplCharsInID( String id ){
        for( int i = 0 ; i < MULTI_CHAR_SPL_CHAR_REPLACEMENT_MAPPING.length ; i++ ){
            id = replaceSubString( id, MULTI_CHAR_SPL_CHAR_REPLACEMENT_MAPPING[i][0], MULTI_CHAR_SPL_CHAR_REPLACEMENT_MAPPING[i][1], 0 );
        }
        return id;
    }
    /*
     * Replaces each occurrence of substring(s) in the given string which matches
     * the token 'searchToken' with replacement token 'replacementToken'.
     *
     */
    public static String replaceSubString(String theStr,String searchToken,String replacementToken,int fromIndex){
        if((theStr == null)||(searchToken == null)||(replacementToken == null)){
            return theStr;
        }
        int resPos = theStr.indexOf(searchToken, fromIndex);
        if(resPos == -1){
            return theStr;
        }
        String beginStr =theStr.substring(0,resPos);
        String endStr =  theStr.substring(resPos+searchToken.length());
        // The next search starts after the inserted replacement, so "_ASC" becoming "_ASC_" cannot
        // match again inside its own output: "a_ASCb" gives "a_ASC_b". Each match adds one
        // recursion level.
        return replaceSubString(beginStr + replacementToken + endStr, searchToken, replacementToken,  (beginStr + replacementToken).length());
    }

    /**
     *This method replaces characters that cannot be used in HTML id attribute and javascript function,variable names.
     * */
    public static String replaceSingleCharSplCharsInID(String id){
        StringBuffer changedID = new StringBuffer();
        StringTokenizer st = new StringTokenizer(id, SINGLE_CHAR_SPL_CHARS, true);
        // With returned delimiters, more than one token means at least one special character is
        // present (or the id is only one). Otherwise the id is returned as is. "a.b" becomes
        // "a_ASC46_b".
        if(st.countTokens() > 1){
            String currentToken = null;
            while (st.hasMoreTokens() ) {
                currentToken = st.nextToken();
                // Only one-character tokens can be delimiters. A one-character ordinary token
                // finds no mapping and is copied unchanged.
                if(currentToken.length() == 1){
                    String name = null;
                    for( int i = 0; i < SINGLE_CHAR_SPL_CHAR_REPLACEMENT_MAPPING.length; i++ ){
                        if(currentToken.equals(SINGLE_CHAR_SPL_CHAR_REPLACEMENT_MAPPING[i][0])){
                            name = SINGLE_CHAR_SPL_CHAR_REPLACEMENT_MAPPING[i][1];
                            break;
                        }
                    }
                    if(name != null){
                        changedID.append(name);
                    } else {
                        changedID.append(currentToken);
                    }
                } else {
                    changedID.append(currentToken);
                }
            }
            return changedID.toString();
        } else {
            return id;
        }

    }

    /**
     * Replaces repeated spaces outside of HTML tags with &amp;nbsp; entities.
     */
    public static String encodeSpaces(String stringWithSpaces)
    {
        if ((stringWithSpaces == null) || (stringWithSpaces.equals("")))
            return stringWithSpaces;

        // The delimiters are returned as tokens, so "<", ">" and each single space arrive on their
        // own. The endsWith tests therefore see exactly those tokens.
        StringTokenizer tok = new StringTokenizer(stringWithSpaces, SPACE_CHAR + LT + GT, true);
        StringBuffer strBuf = new StringBuffer(1024);
        String nextToken;
        boolean spaceFound = false;
        boolean inHtmlTag = false;

        while (tok.hasMoreTokens()) {
            nextToken = tok.nextToken();
            if (nextToken.endsWith("<"))
            {
                inHtmlTag = true;
                spaceFound = false;
                strBuf.append(nextToken) ;
            }
            else if (nextToken.endsWith(">")) {
                inHtmlTag = false;
                spaceFound = false;
                strBuf.append(nextToken) ;
            }
            else if (nextToken.endsWith(SPACE_CHAR ) && !inHtmlTag) {//ignore the last space
                strBuf.append(nextToken.substring(0 , nextToken.length()-1));
                if (spaceFound) {
                    strBuf.append("&nbsp;");
                } else {
                    strBuf.append(' ') ;
                    spaceFound = true;
                }
            }
            else {
                spaceFound = false;
                strBuf.append( nextToken) ;

            }
        }
        return strBuf.toString();
    }

   /**
     * Find special HTML characters and converts them to a form that
     * can be accepted by HTML. Here we will add &nbsp;s in the case where the
     * white space is repeated.
     * @deprecated use HTMLEncoder.encodeForHTMLXXX
     */
    @Deprecated
    public static final  String encodeEscapeCharacters(String string) {

        if ((string == null) || (string.equals(""))) {
            return string;
        }

        // "&" is a delimiter only so it forms its own token. It is then copied unchanged by the
        // final branch and not encoded.
        StringTokenizer tok = new StringTokenizer(string, "\n\r" + SPACE_CHAR + LT + GT + AMPERSAND_CHAR, true);
        StringBuffer strBuf = new StringBuffer(1024);
        String nextToken;
        boolean newLineFound = false;
        boolean spaceFound = false;
        boolean firstToken = true;

        while (tok.hasMoreTokens()) {
            nextToken = tok.nextToken();
            if (nextToken.equals(SPACE_CHAR)) {
                newLineFound = false;
                // A space at the very start becomes "&nbsp;" because a leading plain space would
                // be collapsed by the browser.
                if (firstToken) {//if space is found at the begining of the first line
                    strBuf.append("&nbsp;");
                    spaceFound = true;
                } else {
                    if (spaceFound) {//if there are two spaces
                        strBuf.append("&nbsp;");
                    } else {
                        spaceFound = true;
                        strBuf.append(SPACE_CHAR);
                    }
                }
            } else if (nextToken.equals("\n") ||
                       nextToken.equals("\r")) {
                spaceFound = false;
                if (firstToken) {//if white space is found the begining of the first line
                    strBuf.append("<BR>");
                    newLineFound = true;
                } else if (newLineFound) { //ignore ending newline
                    newLineFound = false;
                } else {
                    newLineFound = true;
                    strBuf.append("<BR>");
                }
            } else if (nextToken.equals("<")) {
                newLineFound = spaceFound = false;
                strBuf.append(ESC_LT);
            } else if (nextToken.equals(">")) {
                newLineFound = spaceFound = false;
                strBuf.append(ESC_GT);
            } else {
                newLineFound = spaceFound = false;
                strBuf.append(nextToken);
            }
            firstToken = false;
        }
        return strBuf.toString();
    }

    public static String getHTMLDisplayIdentifier(WTObject wto, Locale aLocale)
    {
        String displayIdentifierString = IdentityFactory.getDisplayIdentifier(wto).getLocalizedMessage(aLocale);

        return encodeSpaces(displayIdentifierString);
    }


    public static String getHTMLDisplayIdentity(WTObject wto, Locale aLocale)
    {
        DisplayIdentity displayIdentity = wto.getDisplayIdentity();
        String displayIdentityString = displayIdentity.getLocalizedMessage(aLocale);

        return encodeSpaces(displayIdentityString);
    }


    public static String createTrailObjId(WTObject wto)
    {
        if (VERBOSE)
            System.out.println("HtmlUtil: isTrailEnabled() = " + HtmlUtil.isTrailEnabled());

        if (!isTrailEnabled())
            return "";

        String displayIdentifier = null;
        try {
            // A display identifier placed in the method context under DISPLAY_IDENTIFIER_KEY
            // overrides the derived one. A context lookup failure is ignored and the id is derived
            // instead.
            displayIdentifier = (String)MethodContext.getContext().get(DISPLAY_IDENTIFIER_KEY);
         }
        catch ( MethodServerException mse ) {
        }

        if (displayIdentifier != null && !"".equals(displayIdentifier))
            return displayIdentifier;

        DisplayIdentity displayIdentity = IdentityFactory.getDisplayIdentity(wto);
        // Localized for US English so the trail id does not change with the user's locale.
        StringBuffer trailObjectId = new StringBuffer(displayIdentity.
                getDisplayType().
                getLocalizedMessage(HtmlUtil.US_ENGLISH_LOCALE));
        trailObjectId.append('_');
        String displayId = displayIdentity.getDisplayIdentifier().getLocalizedMessage(HtmlUtil.US_ENGLISH_LOCALE);
        if (wto instanceof ChangeItem) {
            // For change items, everything up to and including the first "-" is dropped and the
            // rest is trimmed. If there is no "-", indexOf gives -1 and the whole identifier is
            // kept.
            trailObjectId.append(displayId.substring(displayId.indexOf("-") + 1).trim());
        }
        else
            trailObjectId.append(displayId);

        // Revision-controlled objects get their iteration appended, so two iterations of one
        // object get different trail ids.
        if (wto instanceof RevisionControlled) {
            trailObjectId.append('_');
            String iterationInfo = ((RevisionControlled) wto).getIterationIdentifier().getValue();
            trailObjectId.append(iterationInfo);
        }

        //removing spaces and other characters that are illegal in a trail id
        String trailId = replaceIllegalTrailIdChars(trailObjectId.toString().replace(' ', '_'));

        return trailId;
    }

    /**
     * Creates a trail-id for a widget or other binding of
     * action source and object and action type. This is
     * the convenience method for the common way
     * of assembling: typeName, name of widget (e.g. action or app info) and action_source, and object_id (if object exists),
     *
     * @param typeName simple name of the type class, or null if no type
     * @param widgetName name of the widget. If not present (null or blank) need to
     * create a name to avoid data collsion. Consider concatenating the url_format.
     * @param actionSource the action source this widget provides, or null if none.
     * @return the trail_id for this widget, or empty string if not appropriate to
     * provide trail.
     */
    public static String createTrailId(String typeName, String widgetName, String actionSource, String objectId)
    {
        if (VERBOSE)
            System.out.println("HtmlUtil: isTrailEnabled() = " + HtmlUtil.isTrailEnabled());

        if (!isTrailEnabled())
            return "";


        StringBuffer trailId = new StringBuffer();

        if (typeName != null && typeName != "")
        {
            trailId.append(typeName);
        }

        if (widgetName != null && widgetName != "")
        {
            if (trailId.length() > 0)
                trailId.append(":");
            trailId.append(widgetName);
        }

        if (actionSource != null && actionSource != "")
        {
            if (trailId.length() > 0)
                trailId.append(":");
            trailId.append(actionSource);
        }

        if (objectId != null && objectId != "")
        {
            if (trailId.length() > 0)
                trailId.append(":");
            trailId.append(objectId);
        }

        // Nonblank parts are joined with ":", in the order type, widget, action source, object id.
        if (trailId.length() > 0)
        {
            //first char must be in set [A-Za-z]
            //remaining chars must be in set [-_:A-Za-z0-9]
            if (trailId.charAt(0) >= 'A' && trailId.charAt(0) <= 'z' && (trailId.charAt(0) <= 'Z' || trailId.charAt(0) >= 'a'))
            {
                //first char ok...continue
            }
            else
            {
                //first char is not-acceptable...so add an arbitrary ID-type char to the front.
                trailId.insert(0,'A');
            }

            //trail IDs should not contain spaces
            String replaceTrailId = replaceIllegalTrailIdChars(trailId.toString().replace(' ', '_'));
            return replaceTrailId;
        }
        return "";
    }

    /**
     * Creates a trail-id for a widget or other binding of
     * action source and object and action type. This is
     * the convenience method for the common way
     * of assembling: typeName, name of widget (e.g. action or app info) and action_source, and object_id (if object exists),
     *
     * @param typeName simple name of the type class, or null if no type
     * @param widgetName name of the widget. If not present (null or blank) need to
     * create a name to avoid data collsion. Consider concatenating the url_format.
     * @param actionSource the action source this widget provides, or null if none.
     * @return the trail_id for this widget, or empty string if not appropriate to
     * provide trail.
     */
    public static String createTrailId(String typeName, String widgetName, String actionSource, WTObject wto)
    {
        if (VERBOSE)
            System.out.println("HtmlUtil: isTrailEnabled() = " + HtmlUtil.isTrailEnabled());

        if (!isTrailEnabled())
            return "";

        // The base id is built without the object; the object's trail id is appended after a ":"
        // separator. If the base is empty, the result is just the object part.
        String trail = createTrailId(typeName, widgetName, actionSource, (String) null);
        if (wto != null)
        {
            if (trail.length() > 0)
                trail += ":";

            String objectContext = HtmlUtil.createTrailObjId(wto);

            trail += objectContext;
        }

        return trail;
    }

    /**
     * Will replace all illegal characters contained in the input string.
     * Leaves the legal chars (alphanumeric, underscores, colons and hyphens) untouched.
     * All illegal characters will be replaced with the string...
     * "_u&lt;unicode-int-value&gt;_".  For example &lt;space&gt; is represented as
     * "_u32_".  This helps keep a string of unicode chars unique.  For instance,
     * "A--B::C" would translate to "A-_u45__u45_B_u58__u58_C".  (The dashes represent
     * illegal chars).  Again, the point of the unicode int value is to maintain unique
     * tokens.
     */
    public static String replaceIllegalTrailIdChars(String word){

        StringBuffer trailId = new StringBuffer();

        for (int i = 0; i < word.length(); i++)
        {
            char c = word.charAt(i);
            // The same letter test as in createTrailId, plus digits, "-", "_" and ":". Everything
            // else becomes "_u" + its UTF-16 code unit + "_", so a space becomes "_u32_". A
            // character outside the BMP gives two such groups, one per surrogate. A null word
            // throws NullPointerException.
            if ( (c >= 'A' && c <= 'z' && (c <= 'Z' || c >= 'a')) || c == '-' || c == '_' || c == ':' || (c >= '0' && c <= '9'))
            {
                //fine
                trailId.append(c);
            }
            else
            {

                trailId.append("_u");
                trailId.append(String.valueOf((int)c));
                trailId.append("_");
            }
        }
        return trailId.toString();
    }



    public static String createTrlIdAttribute(String typeName, String widgetName, String actionSource, String objectId)
    {
        StringBuffer trailIdAttribute = new StringBuffer(TRL_ID);
        trailIdAttribute.append("=");
        trailIdAttribute.append("\"");
        trailIdAttribute.append(createTrailId(typeName, widgetName, actionSource, objectId));
        trailIdAttribute.append("\"");

        return trailIdAttribute.toString();
    }

    public static String createTrlIdAttribute(String typeName, String widgetName, String actionSource, WTObject wto)
    {
        StringBuffer trailIdAttribute = new StringBuffer(TRL_ID);
        trailIdAttribute.append("=");
        trailIdAttribute.append("\"");
        trailIdAttribute.append(createTrailId(typeName, widgetName, actionSource, wto));
        trailIdAttribute.append("\"");

        return trailIdAttribute.toString();
    }

    public static String createTrlComment(String comment)
    {
        // The comment is inserted as is, without any encoding.
        return TRL_COMMENT + "=\"" + comment + '"';
    }

    /**
     * Determine whether the given target platform supports trail
     *
     * @param state HTTPState object
     * @return boolea whether trail is enabled
     **/
    public static boolean isTrailEnabled(HTTPState state) {
        try {
            String httpUserAgent = state.getRequestObj().getProperty("cgi.http_user_agent");
            // The client opts in by putting "withtrail" anywhere in its user agent. A missing
            // request or header throws, and that is reported as disabled.
            if (httpUserAgent.toLowerCase().indexOf("withtrail") >= 0)
                return true;
            return false;
        }
        catch (Exception e) {
            if (VERBOSE)
                e.printStackTrace();
            return false;
        }
    }


    /**
     * Holds a per-method-context flag, so disabling trail in one request does not affect others.
     * It starts out enabled.
     */
    private static MethodLocal<Boolean> trailDisabled = new MethodLocal<Boolean>(){

        @Override
        public Boolean initialValue(){
            return Boolean.FALSE;
        }
    };

    public static boolean setTrailEnabledContextDependent(boolean contextDependent) {
        // Returns the previous enabled state so the caller can restore it after its block.
        Boolean ret = !((Boolean)trailDisabled.get()).booleanValue();
        trailDisabled.set(Boolean.valueOf(!contextDependent));
        return ret.booleanValue();
    }

    public static boolean isTrailEnabled() {
        // Reference comparison holds because the static initializer only ever assigns one of the
        // constant strings. In mode "always" the context flag is ignored, and in mode "never"
        // nothing enables trail.
        return (TRAIL_MODE == TRAIL_ALWAYS || (TRAIL_MODE == TRAIL_CONTEXT_DEPENDENT && !((Boolean)trailDisabled.get()).booleanValue()));
    }

    /**
     * Find objects selected by the user in the UI.  This information is embedded within the
     * HTMLState object.
     *
     * @param state HTTPState object
     * @param prop  Properties contianing request parameters passed for handling the checked out
     *              document ("selected" attribute)
     * @return ArrayList of the ObjectIdentifiers of the selected objects
     * @exception WTException if no object is selected.
     **/
    public static ArrayList getSelectedObjects( HTTPState state, Properties prop )
    throws WTException
    {
        ArrayList selectedObjects = null;
        String actionSource = prop.getProperty(ACTION_SOURCE);
        if (actionSource != null && actionSource.equals("PartStructure"))
        {
            // PartStructure doesn't embed selected objects
            selectedObjects = new ArrayList();
        }
        else if (actionSource != null && actionSource.equals(PJL_ACTION_SOURCE)) {
            selectedObjects = getSelectedFromPJL(prop);
        }
        else if (actionSource != null && actionSource.equals(CHANGE_OID_LIST_SOURCE)) {

            // The value lists oids separated by "#". If that property is missing, split throws
            // NullPointerException. Each oid is resolved through the database, so one bad oid
            // fails the whole call.
            String[] oidStrings = prop.getProperty(CHANGE_OID_LIST_SOURCE).split("#");
            ArrayList selectedIdentity = new ArrayList();

            for (String oidString : oidStrings) {
                  ReferenceFactory rf = new ReferenceFactory();
                  ObjectIdentifier oid = rf.getReference(oidString.trim()).getObject().getPersistInfo()
                          .getObjectIdentifier();
                  selectedIdentity.add(oid) ;
            }
            selectedObjects = selectedIdentity;
        }
        else
        {

            selectedObjects = getSelectedFromDCA(prop);
        }

        // An empty selection is treated as an error. Callers get either a non-empty list or
        // WTException.
        if (selectedObjects == null || selectedObjects.size() == 0)
            throw new WTException();
        else return selectedObjects;
    }

    /**
     * Return the array list of selected OIDs from PJL table
     * @param prop
     * @return
     * @throws WTException
     */
    private static ArrayList getSelectedFromPJL( Properties prop ) throws WTException{
          ArrayList selectedIdentity = new ArrayList();
          // All keys starting with this prefix are collected. The oid strings are resolved in one
          // batch call.
          ArrayList keyValuePairs = getValuesFrom(prop, "pjl_selPJLsa1__1");
          String[] oidArray = new String[keyValuePairs.size()];
          int index = 0;
          for(Object value: keyValuePairs){

                oidArray[index++] = value.toString();
          }
          ObjectIdentifier[] oidArrays = NmClassProxy.getContextOids(oidArray);
          for(ObjectIdentifier item :oidArrays){

                selectedIdentity.add(item) ;
          }

         return selectedIdentity;
    }

    /**
     * Return the array list of selected items from the dynamic checkout assistant from the prop object
     * @param prop
     * @return the ObjectIdentifiers of the selected items, or null if none is selected
     * @throws WTException
     */
    public static ArrayList getSelectedFromDCA( Properties prop ) throws WTException
    {
         ArrayList selectedObjectIDs = null ;
         ArrayList keyValuePairs = getValuesFrom(prop, "selected");
         ReferenceFactory rf = new ReferenceFactory();

         for (int i = 0; i < keyValuePairs.size(); i++) {
            String oidString = ((String) keyValuePairs.get(i)).trim() ;
            ObjectIdentifier oid = rf.getReference(oidString).getObject().getPersistInfo().getObjectIdentifier();
            // The list is created lazily, so no matching values gives null, not an empty list.
            // getSelectedObjects relies on this being caught by its null check.
            if(selectedObjectIDs==null){
                selectedObjectIDs = new ArrayList();
            }
            selectedObjectIDs.add(oid);
         }

         return selectedObjectIDs;
     }

    /**
     * From the passed property object iterate over all the keys and return the values for the keys matching with the prefix.
     * @param prop  Property or Maps object containing param key and values
     * @param keysPrefixed prefixed through out keys containing all the selected objects
     * @return SelectedObjects Array list
     */
    private static ArrayList getValuesFrom(Properties prop , String keysPrefixed){

        ArrayList selectedObjectIDs = new ArrayList();
        // Properties is a hash table, so when several keys match, the order of the collected
        // values follows the table and not the request. Only direct entries are seen, not
        // defaults.
        Enumeration keysEnum = prop.keys();
        while( keysEnum.hasMoreElements() ) {
            String propertyKey = (String) keysEnum.nextElement();
            if( propertyKey.startsWith( keysPrefixed) ) {
                String propertyValue = prop.getProperty( propertyKey );
                // Each matching value may hold several comma-separated ids, and empty pieces are
                // skipped.
                StringTokenizer st = new StringTokenizer( propertyValue, "," );
                while( st.hasMoreTokens() ) {
                    selectedObjectIDs.add( st.nextToken() );
                }
            }
        }

        return selectedObjectIDs;
    }


    /**
     * Removes extra new line that would appear in the HTML.
     *
     * @param str The string to be checked
     * @return String The string with extra new lines removed
     */
    public static String removeExtraNewLines(String str){
        StringBuffer sb = new StringBuffer(256);
        StringTokenizer tok = new StringTokenizer(str, "\n\r", true);
        boolean extraCr = false;
        boolean prevNewLine = false;

        while(tok.hasMoreElements()){
            String nextToken = tok.nextToken();
            // Every "\n" is kept. A "\r" right before it is dropped, so "\r\n" gives "\n". A "\r"
            // right after it is dropped too, so "\n\r" gives "\n". A lone "\r" followed by text is
            // written back.
            if(nextToken.equals("\n")){
                sb.append(nextToken);
                prevNewLine = !extraCr;
                extraCr = false;
            }
            else if(nextToken.equals("\r")){
                if(prevNewLine){
                    extraCr = false;
                }
                else {
                    // A second pending "\r" causes the earlier one to be written, so "\r\r\n"
                    // becomes "\r\n".
                    if(extraCr){
                        sb.append("\r");
                    }
                    extraCr = true;
                }
                prevNewLine = false;
            }
            else {
                if(extraCr){
                    sb.append("\r");
                }
                sb.append(nextToken);
                extraCr = false;
                prevNewLine = false;
            }
        }
        // A trailing pending "\r" is not a pair with a newline, so it is kept.
        if(extraCr){
            sb.append("\r");
        }

        return sb.toString();
    }

    /**
     * API for getting default encoding
     * @return returns encoding value
     */
    public static String getDefaultEncoding(){
        return getEncoding("");
    }

    /*
     * This method gets the encoding required for response.  The locale specific
     * "wt.template.response.encoding" property takes precedence; if it is not
     * defined, the template encoding from the "wt.template.encoding" property is used.
     */
    public static String getEncoding(String locale){
        // The response encoding property wins. An empty or missing value falls back to the
        // template encoding for the same locale.
        String encoding = LocaleUtilities.getEncodingNoDefault(HTML_TEMPLATE_RESPONSE_ENCODING_PROP, locale);
        if((encoding == null) || encoding.equals("")){
            encoding = getTemplateEncoding(locale);
        }
        return encoding;
    }

    public static String getEncoding(Locale locale){
        String encoding = LocaleUtilities.getEncodingNoDefault(HTML_TEMPLATE_RESPONSE_ENCODING_PROP,
                                          (locale == null) ? null : locale.toString());
        if((encoding == null) || encoding.equals("")){
            encoding = getTemplateEncoding(locale);
        }
        return encoding;
    }

    /**
     * Property holding the template encoding.
     */
    protected static final String HTML_LOCALE_CHARSET_PROPERTY = "wt.template.encoding";

    public static String getTemplateEncoding(String locale){
        return LocaleUtilities.getEncoding(HTML_LOCALE_CHARSET_PROPERTY, locale);
    }
    public static String getTemplateEncoding(Locale locale){
        return LocaleUtilities.getEncoding(HTML_LOCALE_CHARSET_PROPERTY, locale);
    }

    //this method does not understand escape chars
    @Deprecated
    public static String removeScripts(String htmlText)
    {
        String returnString = htmlText;
        if (htmlText == null)
            return null;

        String temp = htmlText.toLowerCase();

        int index = temp.indexOf(LT);
        if (index >= 0)
        {
            // Escaping is only done when a script, applet or embed tag is detected. Otherwise the
            // text is returned unchanged, including any other markup.
            int dangerIndex = getScriptIndex(index, temp);

            if (dangerIndex >= 0)
            {
                StringBuffer sb = new StringBuffer(htmlText);

                for (int i = 0; i < sb.length(); i++)
                {
                    if (sb.charAt(i) == LT)
                    {
                        // After the entity is inserted, the loop continues inside it. None of the
                        // entity's later characters are "<", ">" or "&", and its leading "&" is at
                        // the index just processed, so nothing is escaped twice.
                        sb.deleteCharAt(i);
                        sb.insert(i, ESC_LT);
                    }
                    else if (sb.charAt(i) == GT)
                    {
                        sb.deleteCharAt(i);
                        sb.insert(i, ESC_GT);
                    }
                    else if (sb.charAt(i) == '&')
                    {
                        sb.deleteCharAt(i);
                        sb.insert(i, "&amp;");
                    }
                }
                returnString = sb.toString();
            }
        }

        return returnString;
    }


    private static int getScriptIndex(int index, String temp)
    {
        int dangerIndex = 0;

        while (dangerIndex >= 0 && dangerIndex < temp.length())
        {
            if (VERBOSE)
                System.out.println("look again: " + index + " " + temp.substring(index));

            int nextIndex1 = temp.indexOf(SCRIPT_START1, index);

            if (VERBOSE)
                System.out.println("script index againn: " + nextIndex1);

            if (nextIndex1 > 0)
            {
                //need to check that we didn't pick up
                //src=javascript:
                int javaIndex = temp.indexOf("javascript:");
                // A "script" within ten characters after "javascript:" belongs to that prefix (it
                // starts four characters in), so the search moves on. Only the first "javascript:"
                // in the text is checked.
                if (nextIndex1 > javaIndex && javaIndex >= 0 && nextIndex1 < (javaIndex + 10))
                {
                    // got a false positive, try it again begining with the character
                    // after "script"
                    nextIndex1 = temp.indexOf(SCRIPT_START1, nextIndex1 + 1);
                }
            }

            int nextIndex2 = temp.indexOf(SCRIPT_START2, index);
            int nextIndex3 = temp.indexOf(SCRIPT_START3, index);

            if (VERBOSE)
                System.out.println("script indicies: " + nextIndex1 + " " + nextIndex2 + " " + nextIndex3);

            int nextIndex = dangerIndex;
            if (nextIndex1 >= dangerIndex)
                nextIndex = nextIndex1;
            // Picks the earliest of the three keywords at or after the current position. A value
            // of -1 (not found) fails the >= test and is never picked.
            if (nextIndex2 >= dangerIndex && (nextIndex2 <= nextIndex || nextIndex <= dangerIndex))
                nextIndex = nextIndex2;
            if (nextIndex3 >= dangerIndex && (nextIndex3 <= nextIndex || nextIndex <= dangerIndex))
                nextIndex = nextIndex3;

            // If the position cannot advance, no further candidates exist and the search ends, so
            // the loop always terminates.
            if (nextIndex <= dangerIndex)
            {
                // error condition to be trapped
                if (VERBOSE)
                    System.out.println("return because no advance");
                return -1;
            }

            dangerIndex = nextIndex;

            if (dangerIndex > 0)
            {
                if (VERBOSE)
                    System.out.println("Found possible..." + temp);

                boolean okay = true;
                int j = dangerIndex;
                boolean done = false;
                // The keyword counts as a tag only if everything between it and the preceding "<"
                // is space, tab or "/". That covers "< script" and "</script" but not
                // "description".
                while (--j >= 0 && done == false)
                {
                    char ch = temp.charAt(j);
                    if (ch == LT)
                    {
                        done = true;
                    }
                    else if (ch != ' ' && ch != '\t' && ch != '/')
                    {
                        if (VERBOSE)
                            System.out.println("Found Non-white space, not a script: " + ch);
                        okay = false;
                    }
                }
                if (okay == true)
                {
                    if (VERBOSE)
                        System.out.println("Found a script");
                    return dangerIndex;
                }
                else
                    index = nextIndex + 1;
            }
        }

        return -1;
    }

    /**
     * Returns only the first value of a TemplateUtils element.
     * @param requestParameters
     * @param parameterName
     * @return null if parameter is not in request or the parameter has no value.
     */
    public static String getRequestParameterFirstValue(Properties requestParameters, String parameterName){
        if (requestParameters==null || parameterName == null || parameterName.length()==0){
            return null;
        }
        // A missing parameter returns null from getProperty, which passes through as null.
        return getParamValue(requestParameters.getProperty(parameterName),false);
    }

    /**
     * Returns the first or the last of the separated values contained in a parameter value.
     * @param s the parameter value
     * @param bLast Specifies whether the first or the last value should be returned.
     * @return String the selected value, or null if the parameter value is null
     */
    private static String getParamValue(String s, boolean bLast) {

        int index = -1;

         if(s != null){
            if(bLast){
              index = s.lastIndexOf(MULTI_VALUE_SEPARATOR);
              if(index >=0) {
                 // Keeps the part after the last ", ". For "a, b, c", the last value is "c" and
                 // the first is "a". A single value without the separator is returned whole.
                 s = s.substring(index + MULTI_VALUE_SEPARATOR_LENGTH);
              }
            } else{
                index = s.indexOf(MULTI_VALUE_SEPARATOR);
                if(index >=0){
                  s = s.substring(0, index);
                }
            }
         }
        return s;
    }

    /**
     * Convenience method for obtaining the first value of a parameter from the passed in parameters map.
     * The returned parameter value is most commonly used and intended to be a <code>String</code>. However the
     * return value might be something else if the implementation of the getRequestParameters method is changed
     * to return something different, or the application of the method yielded a non-null return value. If that
     * happens, the instance of the return item is checked and the first element of a List object is
     * returned. This is a no-op and returns null for any other instances.
     * @param parameters Map of the parameters
     * @param parameterName the name of the desired parameter
     * @return String the first value of the parameter if an instance of a List
     */
    public static String getRequestParameterFirstValue(Map<String, Object> parameters, String parameterName) {

        return getRequestParameterValue(parameters, parameterName, false);
    }

    /**
     * This is just an extension to the getRequestParamterFirstValue(Map,String) method which now returns the last
     * item in a set of parameter values, if the value is expected to return a list.
     * @param parameters Map of the parameters
     * @param parameterName the name of the desired parameter
     * @param bLast Specifies whether the first or the last item should be returned.
     * @return String the first value of the parameter if an instance of a List
     */
    public static String getRequestParameterValue(Map<String, Object> parameters, String parameterName, boolean bLast){

        if (parameters == null || parameterName == null || parameterName.length()==0){
            return null;
        }

        String result = null;
        if(parameters.containsKey(parameterName)){

            Object value = parameters.get(parameterName);
            if(value instanceof String){

                result = getParamValue((String)value,bLast);
            }
            else if(value instanceof List<?>){

                List<?> paramValues = (List<?>)value;
                // An empty list counts as no value.
                if(paramValues.isEmpty()){
                    return null;
                }

                // Lists give their first or last element. A non-String element yields null rather
                // than its string form.
                Object objValue = paramValues.get(bLast ? paramValues.size()-1 : 0) ;
                if (objValue instanceof String)
                    result = (String)objValue;
                else
                    if (VERBOSE)
                        System.out.println("Unsupported non-String type of first value found for key " + parameterName + "? Value is: " + result);
            } else{

                if (VERBOSE)
                    System.out.println("Unsupported type of value found for key " + parameterName + "? Value is: " + value);
            }
        }

        return result;
    }

    /**
     * This is used to add anchor tags to urls found in a text body
     *
     * @param inString       the text body to be searched
     *
     * This method is run in a recursive function.  The string tooken and inserted starts from the beginning then gets what was
     * between the current starting string and the next starting string then recurse on what is left.
     */

    public static final String htmlizeURL(String inString) {
        if (inString == null) return null;
        // The extra 32 characters of capacity leave room for the tags added around each link.
        StringBuffer result = new StringBuffer(inString.length() + 32);
        htmlizeURL(result, inString, 0);
        return result.toString();
    } // end of method htmlizeURL

    public final static String[] URL_STARTING_PATTERNS = {
       "http://", "www.", "https://", "file://", "ftp://", "mailto:", "nntp://"
    };

    public final static String[] URL_ENDING_PATTERNS = {
        " ", "\t", "\n", "<"
    };

    public static final void htmlizeURL(StringBuffer result, String inString,
            int pos) {
        if (inString == null || result == null || pos < 0 ||
            pos >= inString.length()) {
            return;
        }
        // The start pattern that occurs first after pos wins. Text before the match is copied unchanged.
        for (String pattern : URL_STARTING_PATTERNS) {

            int foundPos = inString.indexOf(pattern, pos);
            if (foundPos >= pos) { // found a pattern to start with
                for (String otherPattern : URL_STARTING_PATTERNS) {
                    int otherPos = inString.indexOf(otherPattern, pos);
                    if (otherPos >= pos && otherPos < foundPos)
                        foundPos = otherPos;
                }
                result.append(inString.substring(pos, foundPos));
                result.append("<A HREF='");
                int endingPos = -1;
                // The ending pattern that occurs first after the start ends the URL. With none
                // found, the URL runs to the end of the text.
                for (String endingPattern : URL_ENDING_PATTERNS) {
                    int patternPos = inString.indexOf(endingPattern, foundPos);
                    if (patternPos > foundPos && (endingPos <= foundPos || patternPos < endingPos)) {
                        endingPos = patternPos;
                    }
                }
                if (endingPos <= foundPos) {
                    endingPos = inString.length();
                }

                String thisURL = inString.substring(foundPos, endingPos);
                result.append(HTMLEncoder.encodeURIForHTMLAttribute(thisURL));
                result.append("'>");
                result.append(HTMLEncoder.encodeForHTMLContent(thisURL));
                result.append("</A>");

                // The rest of the text is handled by recursion from the ending character, which is
                // itself copied as plain text, so the recursion depth grows with the number of
                // links.
                if (endingPos < inString.length())
                    htmlizeURL(result, inString, endingPos);
                return;
            }
        }
        // found no matching patterns
        result.append(inString.substring(pos));
        return;
    } // end of method htmlizeURL
} // end of class HtmlUtil
