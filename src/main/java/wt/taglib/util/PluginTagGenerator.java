package wt.taglib.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class PluginTagGenerator {
    private static final String DEFAULT_TYPE = "application/x-java-applet";
    private static final String IE_CLASSNAME = "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";
    private static final String PARAM_PREFIX = "param.";
    private static final String[] OBJECT_ATTRIBUTES = { "id", "name", "width", "height", "align", "hspace", "vspace" };
    private static final String[] APPLET_PARAMETERS = { "code", "codebase", "archive" };

    private final boolean internetExplorer;
    private Properties attributes = new Properties();
    private Properties parameters = new Properties();

    public PluginTagGenerator(String userAgent) {
        internetExplorer = userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"));
    }

    public static String createPluginTag(Properties props, Locale locale) {
        PluginTagGenerator generator = new PluginTagGenerator(null);
        Properties attributes = new Properties();
        Properties parameters = new Properties();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith(PARAM_PREFIX)) {
                parameters.setProperty(key.substring(PARAM_PREFIX.length()), entry.getValue().toString());
            } else {
                attributes.setProperty(key, entry.getValue().toString());
            }
        }
        parameters.setProperty("locale", locale.toString());
        generator.setAttributes(attributes);
        generator.setParameters(parameters);
        StringWriter tag = new StringWriter();
        generator.printTag(new PrintWriter(tag));
        return tag.toString();
    }

    public void setAttributes(Properties attributes) {
        this.attributes = (attributes == null) ? new Properties() : attributes;
    }

    public void setParameters(Properties parameters) {
        this.parameters = (parameters == null) ? new Properties() : parameters;
    }

    public String getAttribute(String name, String defaultValue) {
        return attributes.getProperty(name, defaultValue);
    }

    public String getType() {
        String type = attributes.getProperty("type", DEFAULT_TYPE);
        String version = attributes.getProperty("jreversion");
        return (version == null || type.contains(";version=")) ? type : type + ";version=" + version;
    }

    public void printTag(PrintWriter out) {
        if (internetExplorer) {
            out.print("<object classid=\"" + escape(getAttribute("ieclassname", IE_CLASSNAME)) + "\"");
            printAttribute(out, "codebase", attributes.getProperty("iepluginurl"));
        } else {
            out.print("<object type=\"" + escape(getType()) + "\"");
        }
        for (String name : OBJECT_ATTRIBUTES) {
            printAttribute(out, name, attributes.getProperty(name));
        }
        out.println(">");
        for (String name : APPLET_PARAMETERS) {
            printParameter(out, name, attributes.getProperty(name));
        }
        if (internetExplorer) {
            printParameter(out, "type", getType());
        }
        for (String name : parameters.stringPropertyNames()) {
            printParameter(out, name, parameters.getProperty(name));
        }
        String fallback = attributes.getProperty("fallback");
        if (fallback != null) {
            out.println(fallback);
        }
        out.println("</object>");
        out.flush();
    }

    private static void printAttribute(PrintWriter out, String name, String value) {
        if (value != null) {
            out.print(" " + name + "=\"" + escape(value) + "\"");
        }
    }

    private static void printParameter(PrintWriter out, String name, String value) {
        if (value != null) {
            out.println("<param name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">");
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
