package wt.org;

import java.util.HashMap;
import java.util.Map;

import wt.util.WTException;

public class DirectoryQueryTranslator {

    private static final String RESOURCE = "wt.org.orgResource";
    private static final String DN = "dn";
    private static final String SERVICE = "service";

    private String expression;
    private Map<String, String> attributeMap = new HashMap<String, String>();
    private String service;
    private String dn;
    private int pos;

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setAttributeMap(HashMap<String, String> attributeMap) {
        this.attributeMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
            this.attributeMap.put(entry.getKey().toLowerCase(), entry.getValue());
        }
    }

    public String getService() {
        return service;
    }

    public String getDn() {
        return dn;
    }

    public boolean isBaseSearch() {
        return dn != null;
    }

    public String translate() throws WTException {
        service = null;
        dn = null;
        pos = 0;
        if (expression == null || expression.trim().length() == 0) {
            return "";
        }
        String text = expression.trim();
        if (text.charAt(0) != '(') {
            text = "(" + text + ")";
        }
        expression = text;
        String result = filter();
        skipSpaces();
        if (pos < expression.length()) {
            throw new WTException(null, RESOURCE, "INVALID_QUERY", new Object[] { expression });
        }
        return result;
    }

    private String filter() throws WTException {
        skipSpaces();
        expect('(');
        skipSpaces();
        char c = peek();
        StringBuilder out = new StringBuilder();
        if (c == '&' || c == '|' || c == '!') {
            pos++;
            StringBuilder inner = new StringBuilder();
            int count = 0;
            skipSpaces();
            while (peek() == '(') {
                String sub = filter();
                if (sub.length() > 0) {
                    inner.append(sub);
                    count++;
                }
                skipSpaces();
            }
            if (count > 1 || (c == '!' && count == 1)) {
                out.append('(').append(c).append(inner).append(')');
            } else {
                out.append(inner);
            }
        } else {
            out.append(term());
        }
        skipSpaces();
        expect(')');
        return out.toString();
    }

    private String term() throws WTException {
        int start = pos;
        while (pos < expression.length() && "=~<>()".indexOf(expression.charAt(pos)) < 0) {
            pos++;
        }
        String attribute = expression.substring(start, pos).trim();
        start = pos;
        while (pos < expression.length() && "=~<>".indexOf(expression.charAt(pos)) >= 0) {
            pos++;
        }
        String operator = expression.substring(start, pos);
        if (attribute.length() == 0 || operator.length() == 0) {
            throw new WTException(null, RESOURCE, "INVALID_QUERY", new Object[] { expression });
        }
        String value = value();
        if (attribute.equalsIgnoreCase(DN)) {
            dn = value;
            return "";
        }
        if (attribute.equalsIgnoreCase(SERVICE)) {
            service = value;
            return "";
        }
        String mapped = attributeMap.get(attribute.toLowerCase());
        return "(" + (mapped == null ? attribute : mapped) + operator + escape(value) + ")";
    }

    private String value() {
        skipSpaces();
        StringBuilder value = new StringBuilder();
        if (peek() == '\'') {
            pos++;
            while (pos < expression.length() && expression.charAt(pos) != '\'') {
                if (expression.charAt(pos) == '\\' && pos + 1 < expression.length()) {
                    pos++;
                }
                value.append(expression.charAt(pos++));
            }
            pos++;
        } else {
            while (pos < expression.length() && expression.charAt(pos) != ')') {
                value.append(expression.charAt(pos++));
            }
        }
        return value.toString().trim();
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': out.append("\\5c"); break;
                case '(': out.append("\\28"); break;
                case ')': out.append("\\29"); break;
                case '\0': out.append("\\00"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private char peek() {
        return pos < expression.length() ? expression.charAt(pos) : '\0';
    }

    private void expect(char c) throws WTException {
        if (peek() != c) {
            throw new WTException(null, RESOURCE, "INVALID_QUERY", new Object[] { expression });
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }
}
