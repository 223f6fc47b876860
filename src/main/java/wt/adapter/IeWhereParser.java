package wt.adapter;

import java.util.Vector;

/**
 * Parses a WHERE clause such as <code>(name='a*')&amp;(age&gt;=3|age&lt;1)</code> into a list of
 * {@link IeCondition}s, logical operators ("&amp;" or "|") and {@link IeNestedCondition}s.
 */
public class IeWhereParser {

    private static final String RESOURCE = "wt.adapter.adapterResource";

    private String where;
    private int pos;

    public Vector parseWhere(String where) throws WebjectServiceException {
        this.where = where == null ? "" : where;
        this.pos = 0;
        Vector parse = new Vector();
        parseList(parse);
        if (pos < this.where.length()) {
            throw error();
        }
        return parse;
    }

    private void parseList(Vector into) throws WebjectServiceException {
        skipSpace();
        if (pos >= where.length()) {
            return;
        }
        into.addElement(parseTerm());
        while (true) {
            skipSpace();
            if (pos >= where.length() || where.charAt(pos) == ')') {
                return;
            }
            char c = where.charAt(pos);
            if (c != '&' && c != '|') {
                throw error();
            }
            pos++;
            into.addElement(String.valueOf(c));
            into.addElement(parseTerm());
        }
    }

    private Object parseTerm() throws WebjectServiceException {
        skipSpace();
        if (pos < where.length() && where.charAt(pos) == '(') {
            pos++;
            IeNestedCondition nested = new IeNestedCondition();
            parseList(nested);
            skipSpace();
            if (pos >= where.length() || where.charAt(pos) != ')') {
                throw error();
            }
            pos++;
            // a parenthesized single condition is the condition itself
            return nested.size() == 1 ? nested.elementAt(0) : nested;
        }
        int start = pos;
        while (pos < where.length() && "=!<>".indexOf(where.charAt(pos)) == -1 && "&|()".indexOf(where.charAt(pos)) == -1) {
            pos++;
        }
        String attribute = where.substring(start, pos).trim();
        start = pos;
        while (pos < where.length() && "=!<>".indexOf(where.charAt(pos)) != -1) {
            pos++;
        }
        String operator = where.substring(start, pos);
        if (attribute.length() == 0 || operator.length() == 0) {
            throw error();
        }
        skipSpace();
        start = pos;
        if (pos < where.length() && where.charAt(pos) == '\'') {
            pos = where.indexOf('\'', pos + 1);
            if (pos == -1) {
                throw error();
            }
            pos++;
        } else {
            while (pos < where.length() && "&|()".indexOf(where.charAt(pos)) == -1) {
                pos++;
            }
        }
        return new IeCondition(attribute, operator, where.substring(start, pos).trim());
    }

    private void skipSpace() {
        while (pos < where.length() && Character.isWhitespace(where.charAt(pos))) {
            pos++;
        }
    }

    private WebjectServiceException error() {
        return new WebjectServiceException(null, RESOURCE, adapterResource.BAD_WHERE, new Object[] { where });
    }
}
