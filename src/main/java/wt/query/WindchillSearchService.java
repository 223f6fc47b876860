package wt.query;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import wt.adapter.IeCondition;
import wt.adapter.IeNestedCondition;
import wt.adapter.IeWhereParser;
import wt.adapter.WebjectServiceException;
import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * Finds the objects of a class that a webject's WHERE clause selects: each condition
 * (<code>attribute op 'value'</code>, a value with <code>*</code> matching as LIKE) on the class's
 * attributes, joined by <code>&amp;</code> and <code>|</code> and parentheses. The search filter
 * <code>LATEST</code> keeps the latest iteration of iterated objects.
 */
public class WindchillSearchService {

    private String searchFilter;

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public Enumeration getResultSet(String className, String where, String[] sortBy, Locale locale)
            throws ClassNotFoundException, WTPropertyVetoException, WebjectServiceException, WTException {
        Class targetClass = Class.forName(className);
        QuerySpec spec = new QuerySpec(targetClass);
        Vector parse = new IeWhereParser().parseWhere(where);
        boolean latest = "LATEST".equalsIgnoreCase(searchFilter) && Iterated.class.isAssignableFrom(targetClass);
        if (!parse.isEmpty()) {
            if (latest) {
                spec.appendOpenParen();
            }
            append(spec, targetClass, parse);
            if (latest) {
                spec.appendCloseParen();
                spec.appendAnd();
            }
        }
        if (latest) {
            spec.appendWhere(new SearchCondition(targetClass, "iterationInfo.latest", "TRUE"), new int[] { 0 });
        }
        for (int i = 0; sortBy != null && i < sortBy.length; i++) {
            spec.appendOrderBy(targetClass, sortBy[i], false);
        }
        return PersistenceHelper.manager.find(spec);
    }

    private static void append(QuerySpec spec, Class targetClass, Vector parse) throws WTException {
        for (Object term : parse) {
            if (term instanceof IeCondition) {
                IeCondition condition = (IeCondition) term;
                String value = (String) condition.elementAt(2);
                if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                String operator = (String) condition.elementAt(1);
                if (operator.equals("!=")) {
                    operator = SearchCondition.NOT_EQUAL;
                }
                if (value.indexOf('*') != -1 && (operator.equals("=") || operator.equals(SearchCondition.NOT_EQUAL))) {
                    operator = operator.equals("=") ? SearchCondition.LIKE : SearchCondition.NOT_LIKE;
                    value = value.replace('*', '%');
                }
                spec.appendWhere(new SearchCondition(targetClass, (String) condition.elementAt(0), operator, value), new int[] { 0 });
            } else if (term instanceof IeNestedCondition) {
                spec.appendOpenParen();
                append(spec, targetClass, (Vector) term);
                spec.appendCloseParen();
            } else if ("|".equals(term)) {
                spec.appendOr();
            } else {
                spec.appendAnd();
            }
        }
    }
}
