package wt.templateutil.components;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import wt.templateutil.processor.HTTPState;
import wt.util.HTMLEncoder;
import wt.util.WTException;

public class HTMLTextInputComponent {

    private final Map<String, String> tagValues = new LinkedHashMap<String, String>();

    private Object contextObj;

    public void init(HTTPState state, Object contextObj, Properties parameters, Locale locale, OutputStream out) {
        this.contextObj = contextObj;
        tagValues.clear();
        tagValues.put("TYPE", "TEXT");
    }

    public void setTagValue(String name, String value) {
        tagValues.put(name.toUpperCase(), value);
    }

    public String show(Object value, Properties parameters, OutputStream out, Locale locale) throws WTException {
        StringBuilder tag = new StringBuilder("<INPUT");
        for (Map.Entry<String, String> entry : tagValues.entrySet())
            tag.append(' ').append(entry.getKey()).append("=\"").append(HTMLEncoder.encodeForHTMLAttribute(entry.getValue())).append('"');
        Object shown = (value != null) ? value : contextObj;
        tag.append(" VALUE=\"").append(HTMLEncoder.encodeForHTMLAttribute(shown == null ? "" : shown.toString())).append("\">");
        try {
            out.write(tag.toString().getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            throw new WTException(e);
        }
        return tag.toString();
    }
}
