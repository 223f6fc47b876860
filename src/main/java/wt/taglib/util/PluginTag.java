/*
 * Renders an applet through a JSP custom tag, or hands the request to a servlet that builds a Java
 * Web Start launch file. Tag attribute setters and the nested params and fallback subtags fill two
 * Properties objects, `attributes` and `parameters`, before `doEndTag` runs. At the end tag, the
 * user agent, server properties and page parameters decide the path. On the plugin path, both
 * Properties go to `PluginTagGenerator`, which prints markup into the page. On the Web Start path,
 * `getJnlpRequestParameters` turns them into a request parameter map, and `ForwardedRequest`
 * exposes that map to the forwarded servlet.
 */
package wt.taglib.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import wt.httpgw.WTContextBean;
import wt.jmx.core.MBeanUtilities;
import wt.servlet.HttpServletRequestWrapper;

/**
 * Tag that prints an applet plugin tag, or, when the client is to run applets via Java Web Start,
 * forwards the request to the JNLP generator servlet instead.
 */
public class PluginTag extends BodyTagSupport implements ParamsSubtag, FallbackSubtag {
    private static final long serialVersionUID = 1L;

    /**
     * Every tag attribute is stored here under its attribute name, and the whole object goes to
     * the generator. The Web Start path also reads "code", "width" and "height" from it.
     */
    Properties attributes = new Properties();
    /**
     * Set by the nested params subtag through `setParameters`. `doEndTag` and
     * `getJnlpRequestParameters` read it directly, with no default of their own.
     */
    Properties parameters;

	/**
	 * Property that enables loading applet content via Java Web Start for matching user agents ("true" or "force").
	 */
	public static final String CHROME_RUN_VIA_JWS_KEY = "wt.applet.chrome.runViaJavaWebStart";

    public PluginTag() throws JspException {
	}

    public void setType(String type) {
        attributes.setProperty("type", type);
    }

    public void setCode(String code) {
        attributes.setProperty("code", code);
    }

    public void setCodebase(String codebase) {
        attributes.setProperty("codebase", codebase);
    }

    public void setName(String name) {
        attributes.setProperty("name", name);
    }

    @Override
    public void setId(String id) {
        attributes.setProperty("id", id);
    }
    
    public void setUseMicrosoftEolasWorkaround(String useMicrosoftEolasWorkaround) {
    	// A null or empty value removes the key, so the generator sees the attribute as absent.
    	// For example, passing "" clears any value set before.
    	if(useMicrosoftEolasWorkaround != null && useMicrosoftEolasWorkaround.length() > 0)
    		attributes.setProperty("useMicrosoftEolasWorkaround", useMicrosoftEolasWorkaround);
    	else
    		attributes.remove("useMicrosoftEolasWorkaround");
    }
    
    public void setArchive(String archive) {
        attributes.setProperty("archive", archive);
    }

    public void setAlign(String align) {
        attributes.setProperty("align", align);
    }

    public void setHeight(String height) {
        attributes.setProperty("height", height);
    }

    public void setWidth(String width) {
        attributes.setProperty("width", width);
    }

    public void setHspace(String hspace) {
        attributes.setProperty("hspace", hspace);
    }

    public void setVspace(String vspace) {
        attributes.setProperty("vspace", vspace);
    }
    
    public void setJreversion(String jreversion) {
        attributes.setProperty("jreversion", jreversion);
    }
    
    public void setNspluginurl(String nspluginurl) {
        attributes.setProperty("nspluginurl", nspluginurl);
    }
    
    public void setIepluginurl(String iepluginurl) {
        attributes.setProperty("iepluginurl", iepluginurl);
    }
    
    public void setCheckerApplet(String checkerApplet){
    	attributes.setProperty("checkerApplet", checkerApplet);
    }
    
    @Override
    public void setFallback(String fallback) {
        attributes.setProperty("fallback", fallback);
    }
    
    @Override
    public void setParameters(Properties props) {
        parameters = props;
    }
    
    @Override
    public int doEndTag() throws JspException {
        try {
            ServletRequest request = pageContext.getRequest();

            WTContextBean bean = null;
            // A context bean is created only when the request lacks one. A non-null `bean` then
            // marks that this tag owns it and must tear it down in the finally block.
            if (request != null && !(request.getAttribute("wtcontext") instanceof WTContextBean)) {
                bean = new WTContextBean();
                request.setAttribute("wtcontext", bean);
                bean.setActive(true);
                if (request instanceof HttpServletRequest) {
                    bean.setRequest((HttpServletRequest) request);
                }
            }
            try {
                // A request that is not HTTP gives a null user agent, which makes
                // `willRunViaJavaWebStartStatic` return false and selects the plugin path.
                String userAgent = request instanceof HttpServletRequest ? ((HttpServletRequest)request).getHeader("User-Agent") : null;
                // All three conditions must hold. The user agent must match and the server
                // property must be "true" or "force". The response must not be committed, since a
                // forward is impossible after that. The page parameter must be "true", or the
                // server property must be "force". Example: with the server property "true" and no
                // page parameter, markup is printed; with "force", the request is forwarded
                // whatever the page says.
                boolean runViaJavaWebStart = willRunViaJavaWebStartStatic(userAgent) &&
                        !pageContext.getResponse().isCommitted() &&
                        ( "true".equals(parameters.getProperty("wt.applet.chrome.runViaJavaWebStart")) || "force".equals(MBeanUtilities.getProperties().getProperty("wt.applet.chrome.runViaJavaWebStart")) );
                
                if ( runViaJavaWebStart == false ) {
                	 PluginTagGenerator generator = new PluginTagGenerator(userAgent);
                     generator.setAttributes(attributes);
                     generator.setParameters(parameters);
                     // Output goes to the page's current JspWriter through a PrintWriter wrapper.
                     PrintWriter out = new PrintWriter( pageContext.getOut() );
                     generator.printTag(out);
                } else {
                	//forward the request to the JNLP generator servlet.
                		Map map = Collections.unmodifiableMap(getJnlpRequestParameters());
                        ForwardedRequest myRequest = new ForwardedRequest(request, map);
                        RequestDispatcher dispatcher = request.getRequestDispatcher("/servlet/JNLPGeneratorServlet");
                        // The forwarded servlet writes the response in place of the page output.
                        dispatcher.forward(myRequest, pageContext.getResponse());
                }
            } finally {
                // Only a bean created by this call is removed and destroyed. A bean that was
                // already on the request is left untouched.
                if (bean!=null) {
                    if (request!=null) {
                        request.removeAttribute("wtcontext");
                    }
                    bean.setActive(false);
                    bean.destroy();
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the forward or the generator, reaches the container
            // as a JspException.
            throw new JspException(e);
        } finally {
            // `release()` runs after every end tag, whether it succeeded or failed.
            release();
        }
        return EVAL_PAGE;
    }
    
    /**
     * Indicate if the client applets will be loaded via JNLP/javaws for this user-agent, based on the configured
     * user-agent pattern and the {@link #CHROME_RUN_VIA_JWS_KEY} property.
     * @param userAgent the identifying string sent by the browser
     * @return true if applets will be loaded via Java Web Start from this user-agent.
     */
    public static boolean willRunViaJavaWebStartStatic(String userAgent) {
        Properties props = MBeanUtilities.getProperties();
        // `String.matches` needs the whole string to match, so the default pattern wraps its token
        // in ".*" to find it anywhere in the header.
        String agentPattern = props.getProperty("wt.applet.chrome.runViaJavaWebStart.userAgentPattern", ".*Chrome/.*");
        boolean runViaJavaWebStart = userAgent != null && userAgent.matches(agentPattern);
		if (runViaJavaWebStart) {
			String prop = props.getProperty(CHROME_RUN_VIA_JWS_KEY);
			// Only "true" or "force" enable Web Start. An absent property or any other value gives
			// false even when the agent matches.
			runViaJavaWebStart = "true".equals(prop) || "force".equals(prop);
		}
        
        return runViaJavaWebStart;
    }
    
    /**
     * These application parameter names are always set by `getJnlpRequestParameters` itself, so
     * same-named page parameters are skipped rather than added a second time.
     */
    private static final Set<String> RESERVED_PARAM_NAMES = new HashSet<String>(Arrays.asList("appletClass", "boot_class", "mainClass"));
    
    /**
     * Calculate the request parameters that should be forwarded to the JNLP generator servlet to produce a JNLP document that will launch applet content via
     * com.ptc.jws.AppletRunner
     * @return the Map of parameters
     */
    private Map<String, String[]> getJnlpRequestParameters() {
    	// The signed flag picks the jar list, the main class, all permissions and the omitted
    	// session id. Any value but "true" counts as unsigned.
    	boolean signed = "true".equals(parameters.getProperty("signedCheckerAppletJar"));
    	
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        
        String archive = parameters.getProperty("cache_archive", "");
        
        if ( signed ) {
        	// The helper jars are appended after the page's archive list. For example, "app.jar"
        	// becomes "app.jar,lib/JWSUtil.jar,wtClientChecker-signed.jar".
        	setRequestParameter(map, "jars", archive+",lib/JWSUtil.jar,wtClientChecker-signed.jar");
        	setRequestParameter(map, "allperm", "1");
        	setRequestParameter(map, "mainclass", "com.ptc.jws.AppletRunner"); 
        	setRequestParameter(map, "omitSid", "true");
        } else {
        	setRequestParameter(map, "jars", archive+",lib/JWSUtil.jar,wtClientChecker.jar");
        	setRequestParameter(map, "mainclass", "com.ptc.jws.JNLPApplicationLauncher"); 
        }
        
        // `setRequestParameter` drops null values, so an absent "java_arguments" leaves out the
        // "vm_args" key entirely.
        setRequestParameter(map, "vm_args", parameters.getProperty("java_arguments"));
        String title = parameters.getProperty("title");
        // Splitting on dots and commas takes the first name part. For example, "app.jar,lib/x.jar"
        // gives the tokens app, jar, lib/x, jar, so the title is "app".
        if ( title == null && archive != null ) {
        	//Without an explicit title, use the name of the first archive
        	String[] tokens = archive.split("[\\.,]");
        	title = tokens[0];
        }
        setRequestParameter(map, "title", title);
        
        setRequestParameter(map, "jnlpFilename", parameters.getProperty("jnlpFilename"));
        
        //Now compute the application parameters        
        List<String> params = new ArrayList<String>();
        // The unsigned launcher is told through an application parameter to start the applet
        // runner. The signed path names the runner directly as its main class.
        if ( signed == false ) {
            params.add("mainClass=com.ptc.jws.AppletRunner");
        }
        params.add("appletClass=wt.clients.checker.CheckerApplet");
        // If no code attribute was set, `getProperty` returns null and the entry becomes
        // "boot_class=null".
        params.add("boot_class="+attributes.getProperty("code"));
        boolean percentagesSet = false;
        // Percentage sizes are not passed on but make the window resizable. Absolute sizes are
        // passed only when no page parameter of the same name exists, since the later loop adds
        // that one. Example: width "800" and height "50%" give "width=800" and "resizable=true".
        for ( String window_property : new String[] {"width", "height" } ) {
        	String window_value = attributes.getProperty(window_property);
        	if (window_value != null) {
        		if ( window_value.contains("%")) {
        			percentagesSet = true;
        		} else if ( parameters.containsKey(window_property) == false ) {
        			params.add(window_property+'='+window_value);
        		}
        	}
        }
        if ( parameters.containsKey("resizable") == false ) {
        	params.add("resizable="+percentagesSet);
        }
        
        //Add the parameters
        for ( String name : parameters.stringPropertyNames() ) {
        	if ( RESERVED_PARAM_NAMES.contains(name) ) continue;
        	String value = parameters.getProperty(name);
        	params.add(name+'='+value);
        }
        
        // All application parameters travel as one multi-valued request parameter named "params".
        map.put("params", params.toArray(new String[params.size()]));
        return map;
    }

    private void setRequestParameter(Map<String, String[]> map, String name, String value) {
    	if ( value == null ) return;
        map.put(name, new String[] { value });
    }
    
    /**
     * Wraps the original request so that every parameter accessor reads only the synthesized map.
     */
    private static final class ForwardedRequest extends HttpServletRequestWrapper {
        private final Map<String, String[]> forwardedRequestParameters;
        
        ForwardedRequest(ServletRequest req, Map<String, String[]> parameters)
        {
            // The cast requires an HTTP request; any other request type fails here with a
            // ClassCastException.
            super((HttpServletRequest)req);
            forwardedRequestParameters=parameters;
        }

        @Override
        public String[] getParameterValues(String name)
        {
            return forwardedRequestParameters.get(name);
        }

        @Override
        public Enumeration<String> getParameterNames()
        {
            return Collections.enumeration(forwardedRequestParameters.keySet());
        }

        @Override
        public Map<String, String[]> getParameterMap()
        {
            return forwardedRequestParameters;
        }

        @Override
        public String getParameter( String name )
        {
            // Returns the first value, or null when the name is missing or maps to an empty array.
            String[] vals = forwardedRequestParameters.get(name);
            if (vals!=null && vals.length>0)
                return vals[0];
            return null;
        }

    }
}
