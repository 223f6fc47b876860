package wt.federation;

import java.util.Hashtable;

import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SearchCondition;
import wt.query.WhereClause;

/**
 * Translates a query of a directory service into a search filter: the class filter of the
 * queried class, and-ed with its where clause, whose attributes are named through the class
 * table of the service's translation table. A query that cannot be expressed translates to null.
 */
public class DirectoryQuerySpecTranslator implements QuerySpecTranslator
{
    private FederatedDirectoryService service;

    private WhereClause where;
    private int position;
    private Hashtable classTable;

    public DirectoryQuerySpecTranslator(FederatedDirectoryService service)
    {
        this.service = service;
    }

    public void setService(FederatedService service)
    {
        this.service = (FederatedDirectoryService) service;
    }

    public synchronized String translateQuerySpec(QuerySpec querySpec)
            throws FederationServicesException
    {
        DirectoryTranslationTable table = service.getTranslationTable();
        Class queryClass = querySpec.getPrimaryClass();
        if ((table == null) || (queryClass == null))
        {
            return null;
        }
        String classFilter = table.getClassFilter(queryClass);
        classTable = table.getClassTable(queryClass);
        if ((classFilter == null) || (classTable == null))
        {
            return null;
        }
        if (!classFilter.startsWith("("))
        {
            classFilter = "(" + classFilter + ")";
        }
        where = querySpec.getWhereClause();
        if (where.isEmpty())
        {
            return classFilter;
        }
        position = 0;
        String filter = orTerms();
        if ((filter == null) || (position < where.size()))
        {
            return null;
        }
        return "(&" + classFilter + filter + ")";
    }

    private String orTerms()
    {
        String first = andTerms();
        StringBuffer buffer = new StringBuffer(first == null ? "" : first);
        boolean several = false;
        while ((first != null) && "OR".equals(next()))
        {
            position++;
            String term = andTerms();
            if (term == null)
            {
                return null;
            }
            buffer.append(term);
            several = true;
        }
        return first == null ? null : several ? "(|" + buffer + ")" : buffer.toString();
    }

    private String andTerms()
    {
        String first = factor();
        StringBuffer buffer = new StringBuffer(first == null ? "" : first);
        boolean several = false;
        while ((first != null) && "AND".equals(next()))
        {
            position++;
            String term = factor();
            if (term == null)
            {
                return null;
            }
            buffer.append(term);
            several = true;
        }
        return first == null ? null : several ? "(&" + buffer + ")" : buffer.toString();
    }

    private String factor()
    {
        Object item = next();
        if (item == null)
        {
            return null;
        }
        position++;
        if ("NOT".equals(item))
        {
            String term = factor();
            return term == null ? null : "(!" + term + ")";
        }
        if ("(".equals(item))
        {
            String term = orTerms();
            if ((term == null) || !")".equals(next()))
            {
                return null;
            }
            position++;
            return term;
        }
        if (item instanceof QuerySpec.WhereItem
                && ((QuerySpec.WhereItem) item).expression instanceof SearchCondition)
        {
            return condition((SearchCondition) ((QuerySpec.WhereItem) item).expression);
        }
        return null;
    }

    private Object next()
    {
        return position < where.size() ? where.get(position) : null;
    }

    private String condition(SearchCondition condition)
    {
        if (!(condition.getLeftHandSide() instanceof ClassAttribute))
        {
            return null;
        }
        String attribute = (String) classTable.get(((ClassAttribute) condition
                .getLeftHandSide()).getAttributeName());
        // Computed attributes ("!...") have no directory attribute to search on.
        if ((attribute == null) || attribute.startsWith("!"))
        {
            return null;
        }
        String operator = condition.getOperator();
        RelationalExpression right = condition.getRightHandSide();
        if (SearchCondition.IS_NULL.equals(operator))
        {
            return "(!(" + attribute + "=*))";
        }
        if (SearchCondition.NOT_NULL.equals(operator))
        {
            return "(" + attribute + "=*)";
        }
        if (SearchCondition.IN.equals(operator) || SearchCondition.NOT_IN.equals(operator))
        {
            if (!(right instanceof ArrayExpression))
            {
                return null;
            }
            StringBuffer buffer = new StringBuffer("(|");
            Object[] values = ((ArrayExpression) right).getValues();
            for (int i = 0; i < values.length; i++)
            {
                buffer.append('(').append(attribute).append('=')
                        .append(escape(String.valueOf(values[i]))).append(')');
            }
            buffer.append(')');
            return SearchCondition.IN.equals(operator) ? buffer.toString()
                    : "(!" + buffer + ")";
        }
        if (!(right instanceof ConstantExpression)
                || (((ConstantExpression) right).getValue() == null))
        {
            return null;
        }
        String value = String.valueOf(((ConstantExpression) right).getValue());
        if (SearchCondition.LIKE.equals(operator) || SearchCondition.NOT_LIKE.equals(operator))
        {
            // The SQL wildcard % is the directory's *; the directory has no single-character wildcard.
            StringBuffer pattern = new StringBuffer();
            int start = 0;
            int i;
            while ((i = value.indexOf('%', start)) != -1)
            {
                pattern.append(escape(value.substring(start, i))).append('*');
                start = i + 1;
            }
            pattern.append(escape(value.substring(start)));
            String filter = "(" + attribute + "=" + pattern + ")";
            return SearchCondition.LIKE.equals(operator) ? filter : "(!" + filter + ")";
        }
        value = escape(value);
        if (SearchCondition.EQUAL.equals(operator))
        {
            return "(" + attribute + "=" + value + ")";
        }
        if (SearchCondition.NOT_EQUAL.equals(operator))
        {
            return "(!(" + attribute + "=" + value + "))";
        }
        if (SearchCondition.GREATER_THAN_OR_EQUAL.equals(operator))
        {
            return "(" + attribute + ">=" + value + ")";
        }
        if (SearchCondition.LESS_THAN_OR_EQUAL.equals(operator))
        {
            return "(" + attribute + "<=" + value + ")";
        }
        if (SearchCondition.GREATER_THAN.equals(operator))
        {
            return "(!(" + attribute + "<=" + value + "))";
        }
        if (SearchCondition.LESS_THAN.equals(operator))
        {
            return "(!(" + attribute + ">=" + value + "))";
        }
        return null;
    }

    private static String escape(String value)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if ((ch == '*') || (ch == '(') || (ch == ')') || (ch == '\\') || (ch == 0))
            {
                buffer.append('\\').append(Character.forDigit(ch >> 4, 16))
                        .append(Character.forDigit(ch & 15, 16));
            }
            else
            {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }
}
