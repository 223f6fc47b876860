package wt.jmx.core;

import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

public final class AttributeListWrapper {

    private static final String DEFAULT_SEPARATOR = ", ";

    private final AttributeList attributeList;
    private boolean shortFormat;
    private boolean multiLineFormat;
    private String separator = DEFAULT_SEPARATOR;
    private String formatString;
    private String string;

    private AttributeListWrapper(AttributeList attributeList) {
        this.attributeList = attributeList;
    }

    public static AttributeListWrapper newInstance(AttributeList attributeList) {
        return new AttributeListWrapper(attributeList);
    }

    public static AttributeListWrapper newInstance(Map<String,?> values, String[] attrNames) {
        final AttributeList list = new AttributeList(attrNames.length);
        for (String name : attrNames) {
            if (values.containsKey(name))
                list.add(new Attribute(name, values.get(name)));
        }
        return new AttributeListWrapper(list);
    }

    public static String getDefaultSeparator() {
        return DEFAULT_SEPARATOR;
    }

    public static String getActualSeparator(String separator) {
        if (separator == null || separator.length() == 0)
            return DEFAULT_SEPARATOR;
        return separator.replace("\\t", "\t").replace("\\n", "\n").replace("\\r", "\r");
    }

    public static String[] getNamesOfReadableAttributes(MBeanInfo info) {
        final List<String> names = new ArrayList<String>();
        for (MBeanAttributeInfo attr : info.getAttributes()) {
            if (attr.isReadable())
                names.add(attr.getName());
        }
        return names.toArray(new String[names.size()]);
    }

    public static String defaultRenderObjectAsString(Object value) {
        if (value == null)
            return "null";
        if (value.getClass().isArray()) {
            final StringBuilder sb = new StringBuilder("[");
            final int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                if (i > 0)
                    sb.append(", ");
                sb.append(defaultRenderObjectAsString(Array.get(value, i)));
            }
            return sb.append(']').toString();
        }
        return value.toString();
    }

    public AttributeList getAttributeList() { return attributeList; }

    public synchronized void setShortFormat(boolean shortFormat) { this.shortFormat = shortFormat; string = null; }
    public synchronized void setMultiLineFormat(boolean multiLineFormat) { this.multiLineFormat = multiLineFormat; string = null; }
    public synchronized void setSeparator(String separator) { this.separator = getActualSeparator(separator); string = null; }
    public synchronized void setFormatString(String formatString) { this.formatString = formatString; string = null; }

    @Override
    public synchronized String toString() {
        if (string == null)
            string = render();
        return string;
    }

    private String render() {
        final List<Attribute> attrs = attributeList.asList();
        if (formatString != null) {
            final Object[] values = new Object[attrs.size()];
            for (int i = 0; i < values.length; ++i) {
                final Object value = attrs.get(i).getValue();
                values[i] = (value != null && value.getClass().isArray() ? defaultRenderObjectAsString(value) : value);
            }
            return MessageFormat.format(formatString, values);
        }
        final String sep = (multiLineFormat ? System.lineSeparator() : separator);
        final StringBuilder sb = new StringBuilder(attrs.size() * 24);
        boolean first = true;
        for (Attribute attr : attrs) {
            if (!first)
                sb.append(sep);
            first = false;
            if (!shortFormat)
                sb.append(attr.getName()).append('=');
            sb.append(defaultRenderObjectAsString(attr.getValue()));
        }
        return sb.toString();
    }
}
