package wt.query.qml;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class QMLHelper
{
    private static final String PARAMETER = "parameter";

    private static final String AUXILLIARY_PARAMETER = "auxilliaryParameter";

    private static final String TIMESTAMP_FORMAT = "yyyy:MM:dd:HH:mm:ss";

    private static final String[][] OPERATORS = {
        { "equal", SearchCondition.EQUAL }, { "notEqual", SearchCondition.NOT_EQUAL },
        { "lessThan", SearchCondition.LESS_THAN }, { "lessThanOrEqual", SearchCondition.LESS_THAN_OR_EQUAL },
        { "greaterThan", SearchCondition.GREATER_THAN }, { "greaterThanOrEqual", SearchCondition.GREATER_THAN_OR_EQUAL },
        { "like", SearchCondition.LIKE }, { "notLike", SearchCondition.NOT_LIKE },
        { "isNull", SearchCondition.IS_NULL }, { "isNotNull", SearchCondition.NOT_NULL } };

    public static Map getAuxilliaryParameters(Document document)
    {
        HashMap params = new HashMap();
        for (Element element : children(document.getDocumentElement(), AUXILLIARY_PARAMETER)) {
            params.put(element.getAttribute("name"), element.getAttribute("value"));
        }
        return params;
    }

    public static void setAuxilliaryParameter(Document document, String name, String value)
    {
        Element element = namedChild(document.getDocumentElement(), AUXILLIARY_PARAMETER, name);
        if (element == null) {
            element = document.createElement(AUXILLIARY_PARAMETER);
            element.setAttribute("name", name);
            document.getDocumentElement().appendChild(element);
        }
        element.setAttribute("value", value);
    }

    public static void setParameter(Document document, String name, String defaultValue, boolean create, String type)
    {
        Element element = namedChild(document.getDocumentElement(), PARAMETER, name);
        if (element == null) {
            if (!create) {
                return;
            }
            element = document.createElement(PARAMETER);
            element.setAttribute("name", name);
            element.setAttribute("type", type == null ? String.class.getName() : type);
            document.getDocumentElement().appendChild(element);
        }
        element.setAttribute("defaultValue", defaultValue);
    }

    public static Map<String, String> getParameters(Document document)
    {
        Map<String, String> params = new HashMap<String, String>();
        for (Element element : children(document.getDocumentElement(), PARAMETER)) {
            params.put(element.getAttribute("name"), element.getAttribute("defaultValue"));
        }
        return params;
    }

    public static Query buildQuery(Document document, Map parameters) throws WTException
    {
        return new Query(document, parameters);
    }

    public static class Query
    {
        private final QuerySpec querySpec = new QuerySpec();

        private final Map<String, Integer> aliases = new HashMap<String, Integer>();

        private final Map<String, String> parameterTypes = new HashMap<String, String>();

        private final Map parameters;

        private final List<String> headings = new ArrayList<String>();

        private final List<Class> types = new ArrayList<Class>();

        private final List<int[]> positions = new ArrayList<int[]>();

        private final boolean bypassAccessControl;

        Query(Document document, Map parameters) throws WTException
        {
            this.parameters = parameters == null ? new HashMap() : parameters;
            Element root = document.getDocumentElement();
            bypassAccessControl = Boolean.parseBoolean(root.getAttribute("bypassAccessControl"));
            for (Element element : children(root, PARAMETER)) {
                parameterTypes.put(element.getAttribute("name"), element.getAttribute("type"));
            }
            Element query = Util.findFirstElement(root, "query");
            Element from = query == null ? null : first(query, "from");
            Element select = query == null ? null : first(query, "select");
            if (from == null || select == null) {
                throw new QMLException("QML query needs a select and a from element");
            }
            querySpec.setAdvancedQueryEnabled(true);
            for (Element table : children(from, "table")) {
                aliases.put(table.getAttribute("alias"), Integer.valueOf(querySpec.appendClassList(classFor(text(table)), false)));
            }
            buildSelect(select);
            Element where = first(query, "where");
            if (where != null) {
                appendConditions(elements(where), false);
            }
            Element orderBy = first(query, "orderBy");
            if (orderBy != null) {
                for (Element item : children(orderBy, "orderByItem")) {
                    List<Integer> indices = new ArrayList<Integer>();
                    ColumnExpression column = expression(elements(item).get(0), indices);
                    querySpec.appendOrderBy(new OrderBy(column, "desc".equalsIgnoreCase(item.getAttribute("type"))), toArray(indices));
                }
            }
        }

        private void buildSelect(Element select) throws WTException
        {
            if (Boolean.parseBoolean(select.getAttribute("distinct"))) {
                try {
                    querySpec.setDistinct(true);
                } catch (WTPropertyVetoException e) {
                    throw new QMLException(e);
                }
            }
            List<Element> items = elements(select);
            for (Element item : items) {
                if ("object".equals(item.getTagName())) {
                    int index = fromIndex(item.getAttribute("alias"));
                    if (!querySpec.isSelectable(index)) {
                        querySpec.setSelect(index, true);
                    }
                }
            }
            int column = querySpec.getSelectedClasses().size();
            for (Element item : items) {
                String heading = item.getAttribute("heading");
                if ("object".equals(item.getTagName())) {
                    int index = fromIndex(item.getAttribute("alias"));
                    positions.add(new int[] { querySpec.getSelectedClasses().indexOf(Integer.valueOf(index)) });
                    types.add(querySpec.getClassAt(index));
                } else {
                    List<Integer> indices = new ArrayList<Integer>();
                    ColumnExpression expression = expression(item, indices);
                    querySpec.appendSelect(expression, indices.isEmpty() ? new int[] { 0 } : toArray(indices), false);
                    positions.add(new int[] { column++ });
                    types.add(item.hasAttribute("type") ? classFor(item.getAttribute("type")) : expression.getJavaType());
                }
                headings.add(heading.length() > 0 ? heading : text(item));
            }
        }

        private void appendConditions(List<Element> conditions, boolean or) throws WTException
        {
            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0 && or) {
                    querySpec.appendOr();
                } else if (i > 0) {
                    querySpec.appendAnd();
                }
                appendCondition(conditions.get(i));
            }
        }

        private void appendCondition(Element element) throws WTException
        {
            String tag = element.getTagName();
            if ("compositeCondition".equals(tag)) {
                querySpec.appendOpenParen();
                appendConditions(elements(element), "or".equalsIgnoreCase(element.getAttribute("type")));
                querySpec.appendCloseParen();
            } else if ("not".equals(tag)) {
                querySpec.appendNot();
                appendCondition(elements(element).get(0));
            } else if ("condition".equals(tag)) {
                List<Element> operands = children(element, "operand");
                Element operatorElement = first(element, "operator");
                String operator = operator(operatorElement == null ? "equal" : operatorElement.getAttribute("type"));
                List<Integer> indices = new ArrayList<Integer>();
                ColumnExpression left = expression(elements(operands.get(0)).get(0), indices);
                SearchCondition condition = operands.size() > 1
                        ? new SearchCondition(left, operator, expression(elements(operands.get(1)).get(0), indices))
                        : new SearchCondition(left, operator);
                querySpec.appendWhere(condition, indices.isEmpty() ? new int[] { 0 } : toArray(indices));
            } else {
                throw new QMLException("Unknown QML condition " + tag);
            }
        }

        private ColumnExpression expression(Element element, List<Integer> indices) throws WTException
        {
            String tag = element.getTagName();
            if ("column".equals(tag)) {
                int index = fromIndex(element.getAttribute("alias"));
                indices.add(Integer.valueOf(index));
                return new ClassAttribute(querySpec.getClassAt(index), text(element));
            } else if ("constant".equals(tag)) {
                String type = element.hasAttribute("type") ? element.getAttribute("type") : String.class.getName();
                return ConstantExpression.newExpression(convert(text(element), type));
            } else if ("parameterTarget".equals(tag)) {
                String name = element.getAttribute("name");
                if (!parameters.containsKey(name)) {
                    throw new QMLException("No value for QML parameter " + name);
                }
                return ConstantExpression.newExpression(convert(parameters.get(name), parameterTypes.get(name)));
            } else if ("function".equals(tag)) {
                List<Element> arguments = elements(element);
                ColumnExpression[] args = new ColumnExpression[arguments.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = expression(arguments.get(i), indices);
                }
                return SQLFunction.newSQLFunction(element.getAttribute("name"), args);
            }
            throw new QMLException("Unknown QML expression " + tag);
        }

        private int fromIndex(String alias) throws QMLException
        {
            Integer index = aliases.get(alias);
            if (index == null) {
                throw new QMLException("No QML table with alias " + alias);
            }
            return index.intValue();
        }

        public QuerySpec getQuerySpec()
        {
            return querySpec;
        }

        public boolean isBypassAccessControl()
        {
            return bypassAccessControl;
        }

        public List<String> getHeadings()
        {
            return headings;
        }

        public List<Class> getTypes()
        {
            return types;
        }

        public QueryResult execute(Integer maxResults) throws WTException
        {
            if (maxResults != null) {
                querySpec.setQueryLimit(maxResults.intValue());
            }
            QueryResult result;
            if (bypassAccessControl) {
                boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    result = PersistenceServerHelper.manager.query(querySpec);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforced);
                }
            } else {
                result = PersistenceHelper.manager.find(querySpec);
            }
            Vector rows = new Vector(result.size());
            while (result.hasMoreElements()) {
                rows.add(getColumns(result.nextElement()));
            }
            return new QueryResult(new ObjectVector(rows));
        }

        private Object[] getColumns(Object row)
        {
            Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
            Object[] columns = new Object[positions.size()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = values[positions.get(i)[0]];
            }
            return columns;
        }
    }

    private static String operator(String type) throws QMLException
    {
        for (String[] operator : OPERATORS) {
            if (operator[0].equals(type)) {
                return operator[1];
            }
        }
        throw new QMLException("Unknown QML operator " + type);
    }

    private static Object convert(Object value, String type) throws WTException
    {
        if (!(value instanceof String) || type == null || type.length() == 0 || String.class.getName().equals(type)) {
            return value;
        }
        String string = ((String) value).trim();
        Class target = classFor(type);
        if (java.util.Date.class.isAssignableFrom(target)) {
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
            format.setTimeZone(WTContext.getContext().getTimeZone());
            try {
                return new Timestamp(format.parse(string).getTime());
            } catch (ParseException e) {
                return Timestamp.valueOf(string);
            }
        } else if (target == Long.class) {
            return Long.valueOf(string);
        } else if (target == Integer.class) {
            return Integer.valueOf(string);
        } else if (target == BigDecimal.class) {
            return new BigDecimal(string);
        } else if (target == Boolean.class) {
            return Boolean.valueOf(string);
        }
        return value;
    }

    private static Class classFor(String name) throws QueryException
    {
        try {
            return Class.forName(name.trim());
        } catch (ClassNotFoundException e) {
            throw new QueryException(e);
        }
    }

    private static int[] toArray(List<Integer> indices)
    {
        int[] array = new int[indices.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indices.get(i).intValue();
        }
        return array;
    }

    private static String text(Element element)
    {
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString().trim();
    }

    private static List<Element> elements(Element parent)
    {
        List<Element> elements = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    private static List<Element> children(Element parent, String tagName)
    {
        List<Element> children = new ArrayList<Element>();
        for (Element element : elements(parent)) {
            if (tagName.equals(element.getTagName())) {
                children.add(element);
            }
        }
        return children;
    }

    private static Element first(Element parent, String tagName)
    {
        List<Element> children = children(parent, tagName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static Element namedChild(Element parent, String tagName, String name)
    {
        for (Element element : children(parent, tagName)) {
            if (name.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        return null;
    }
}
