/*
 * Builds names and SQL expression text for computed columns that back function-based and
 * null-tolerant unique indexes of a table described by BaseTableInfo, plus a few reflection and
 * identifier helpers. getUniqueIndices and getNonUniqueIndices flatten composite and single-column
 * index definitions into String[][] lists. The two buildComputedColumns methods walk those lists
 * and ask the Datastore to translate each member expression; the unique builder also wraps the
 * result in ISNULL/CONVERT text, and both append ComputedColumnInfo entries to a list the caller
 * supplies. Computed column names come from getComputedColumnName and encode each index's position
 * in those lists, so the list order fixes the names. The class keeps no state other than a
 * primitive lookup table filled once when the class loads.
 */
package wt.dataservice;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import wt.introspection.BaseTableInfo;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

public class DatastoreUtilities
{
    /**
     * Every name built by getComputedColumnName starts with this text, because that method writes
     * the same literal.
     */
    public static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_PREFIX = "WT_FBI_COMPUTE";
    private static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_SEPERATOR = "_";
    private static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE = "U";
    private static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX = "V";
    public static final char SINGLE_QUOTE = '\'';
    public static final String CONCATENATE = " + ";
    /**
     * Appended to a column name to name the computed column for a single optional column under a
     * unique index, e.g. "NAME" gives "NAMEWC".
     */
    public static final String UNIQUE_NULL_COMPUTED_COLUMN_NAME_SUFFFIX = "WC";
    private static final String ARRAY_SUFFIX = "[]";
    /**
     * Maps primitive type keywords to their Class objects, because Class.forName cannot resolve
     * names such as "int". Filled only by the static block below.
     */
    private static final HashMap<String, Class> PRIMITIVE_MAP = new HashMap();

    static {
        PRIMITIVE_MAP.put("boolean", Boolean.TYPE);
        PRIMITIVE_MAP.put("char", Character.TYPE);
        PRIMITIVE_MAP.put("byte", Byte.TYPE);
        PRIMITIVE_MAP.put("short", Short.TYPE);
        PRIMITIVE_MAP.put("int", Integer.TYPE);
        PRIMITIVE_MAP.put("long", Long.TYPE);
        PRIMITIVE_MAP.put("float", Float.TYPE);
        PRIMITIVE_MAP.put("double", Double.TYPE);
        PRIMITIVE_MAP.put("void", Void.TYPE);
    }

    /**
     * Resolves a type name to its Class. One trailing "[]" is allowed: "int[]" is stripped to
     * "int", found in PRIMITIVE_MAP as int.class, then turned into int[].class. A missing class
     * surfaces as WTException.
     */
    public static Class getJavaClass(String typeName) throws WTException {
        boolean isArray = typeName.endsWith("[]");

        if (isArray)
        {
            // Only one "[]" is removed, so "int[][]" leaves "int[]", which Class.forName rejects
            // and which therefore ends in WTException.
            typeName = typeName.substring(0, typeName.length() - "[]".length());
        }

        Class type = (Class)PRIMITIVE_MAP.get(typeName);

        if (type == null)
        {
            try
            {
                // Names that are not primitive keywords must be fully qualified, e.g.
                // "java.lang.String".
                type = Class.forName(typeName);
            }
            catch (ClassNotFoundException e)
            {
                throw new WTException(e);
            }

        }

        if (isArray)
        {
            // A one-element array of the element type is created only so its runtime class, the
            // array class, can be read. For "void[]" Array.newInstance throws
            // IllegalArgumentException.
            type = Array.newInstance(type, 1).getClass();
        }

        return type;
    }

    /**
     * Returns the names of the properties that carry a non-empty "QueryName" attribute in their
     * descriptor, in sorted order. Properties without the attribute, or with "", are left out.
     */
    public static List getOrderedPropertyNames(ClassInfo classInfo) throws WTException
    {
        List names = new ArrayList();

        PropertyDescriptor[] properties = classInfo.getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++)
        {
            String key = "QueryName";
            String queryName = (String) properties[i].getValue(key);
            if ((queryName != null) && (!queryName.equals("")))
            {
                names.add(properties[i].getName());
            }
        }
        // Natural String order is case-sensitive, so "Name" sorts before "number".
        Collections.sort(names);
        return names;
    }

    /**
     * Builds a computed column name from the index position and the member position within it. For
     * example (3, 1, true) gives "WT_FBI_COMPUTE_U_3_1" and (3, 1, false) gives
     * "WT_FBI_COMPUTE_3_1". Callers pass positions from getUniqueIndices or getNonUniqueIndices,
     * so the names change if those lists change order.
     */
    public static String getComputedColumnName(int indexNumber, int indexMember, boolean isUnique)
    {
        StringBuffer buf = new StringBuffer(32);
        buf.append("WT_FBI_COMPUTE");
        buf.append("_");
        if (isUnique)
        {
            buf.append("U");
            buf.append("_");
        }

        buf.append(indexNumber);
        buf.append("_");
        buf.append(indexMember);
        return buf.toString();
    }

    /**
     * For a unique index, looks for table columns whose names occur anywhere in the expression as
     * substrings. If one of them is optional, the result is that column name plus "WC". Otherwise,
     * and for non-unique indexes, the expression itself is returned.
     */
    public static String getUniqueComputedColumnName(BaseTableInfo tableInfo, String indexExpression, boolean isUnique)
    {
        String result = null;
        try
        {
            if (isUnique)
            {
                ColumnDescriptor[] columnDescs = tableInfo.getColumnDescriptors();
                for (int i = 0; i < columnDescs.length; i++)
                {
                    String columnName = columnDescs[i].getColumnName();
                    // A plain substring test, so a short column name also matches inside a longer
                    // name or inside a function name.
                    if (indexExpression.indexOf(columnName) >= 0)
                    {
                        if (!columnDescs[i]
                            .isRequired())
                        {
                            // No break follows, so when several optional columns match, the last
                            // one in descriptor order wins.
                            result = columnName + "WC";
                        }
                    }
                }

            }

        }
        catch (WTException e)
        {
            // Failure to read the column descriptors is only printed. The method still returns,
            // falling back to the expression.
            e.printStackTrace();
        }

        if (result == null)
        {
            result = indexExpression;
        }

        return result;
    }

    /**
     * Appends one ComputedColumnInfo for each unique-index member that needs a computed column. A
     * single-member index gets a null-tolerant ISNULL expression whether it is a function or a
     * plain optional column. Among the members of a composite index, only function members get an
     * entry. Every expression built here leaves ISNULL's parenthesis open until the final ")" is
     * added.
     */
    static void buildComputedColumnsUnique(Datastore datastore, BaseTableInfo tableInfo, List<ComputedColumnInfo> computedColumns)
            throws WTException
    {
        String[][] indices = getUniqueIndices(tableInfo);
        // Records the plain column expressions that already got a "WC" computed column, so a
        // column listed in more than one single-column unique index is added only once.
        HashSet set = new HashSet();
        for (int i = 0; i < indices.length; i++)
        {
            // Single-member unique indexes take this branch; composite ones take the loop further
            // down.
            if (indices[i].length == 1)
            {
                String indexExpression = indices[i][0];
                String dbColumnName = null;

                if (WTIntrospector.isFunction(indexExpression))
                {
                    // The function code is the text before the first "(", trimmed and uppercased,
                    // e.g. " nvl (A, B)" gives "NVL".
                    String trimLeadingSpaces = indexExpression.substring(0, indexExpression.indexOf("("));
                    String trimSpaces = trimLeadingSpaces.trim();
                    String functionCode = trimSpaces.toUpperCase();

                    String functionExpression = indexExpression;

                    dbColumnName = datastore.getDatastoreColumnNameExpression(indexExpression);
                    // Member position is always 0 here because the index has one member.
                    String uniqueColumnName = getComputedColumnName(i, 0, true);

                    // When the expression is null, the computed value falls back to idA2A2
                    // converted to this type.
                    String maxSQLType = "VARCHAR(20)";
                    String sqlType = "VARCHAR";

                    int sqlTypeCode = 12;

                    int length = 4000;

                    Class cls = null;
                    if (sqlType.indexOf("VARCHAR") >= 0)
                    {
                        // A translated expression containing a dot after its first character gets
                        // the plain ISNULL fallback, with no U/V prefixes.
                        if (dbColumnName.indexOf(".") > 0)
                        {
                            String sqlExpression =
                                "ISNULL(" + dbColumnName + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                            dbColumnName = sqlExpression;
                        }
                        else if (functionCode.startsWith("NVL"))
                        {
                            // The text between the first "(" and the last ")" is passed whole to
                            // the datastore to learn a VARCHAR length. A negative length, a
                            // positive length and zero each choose a different wrapper below.
                            String functionArgument = functionExpression
                                .substring(functionExpression.indexOf("(") + 1,
                                    functionExpression.lastIndexOf(')')).trim();

                            int inclength = datastore.getConvertedVarcharLen(tableInfo, functionArgument);

                            if (inclength < 0)
                            {
                                // With a negative length the expression is used as it stands. A
                                // value equal to the converted idA2A2 is prefixed 'V', any other
                                // value 'U', and nulls fall back to the bare converted idA2A2.
                                String dbColumn =
                                    "ISNULL((CASE WHEN " + dbColumnName + " = " + "CONVERT(" + maxSQLType
                                        + ", idA2A2) THEN " + '\''
                                        + "V" + '\'' + " ELSE " + '\'' + "U" + '\''
                                        + " END) " + " + " + dbColumnName;

                                String sqlExpression =
                                    dbColumn + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }
                            else if (inclength > 0)
                            {
                                // With a positive length the expression is first converted to
                                // VARCHAR of that length, e.g. 30 gives "VARCHAR(30)", and then
                                // gets the same CASE prefix as the negative case.
                                sqlType = "VARCHAR(" + inclength + ')';
                                String convertToVARCHAR = "CONVERT(" + sqlType + ", " + dbColumnName + ")";

                                String dbColumn =
                                    "ISNULL((CASE WHEN " + convertToVARCHAR + " = " + "CONVERT(" + maxSQLType
                                        + ", idA2A2) THEN " + '\'' + "V"
                                        + '\'' + " ELSE " + '\'' + "U" + '\'' + " END) " + " + " + convertToVARCHAR;

                                String sqlExpression =
                                    dbColumn + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }
                            else
                            {
                                // Zero length gets only the null fallback, without prefixes.
                                String sqlExpression =
                                    "ISNULL(" + dbColumnName + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }

                        }
                        else if (functionCode.startsWith("CONVERT"))
                        {
                            // The first argument is the text after "(" up to the first comma,
                            // uppercased.
                            String args = functionExpression
                                .substring(functionExpression.indexOf("(") + 1,
                                    functionExpression.lastIndexOf(')')).trim();

                            String firstarg = args
                                .substring(0, args.indexOf(",")).trim().toUpperCase();

                            // A VARCHAR target means the CONVERT result is already text, so the
                            // 'U' prefix can be joined to it directly. Any other target gets only
                            // the plain null fallback.
                            if (firstarg.startsWith("VARCHAR"))
                            {
                                // Non-null values get 'U' in front and nulls get 'V' in front of
                                // idA2A2, so a real value "123" becomes "U123" while a null row
                                // whose idA2A2 is 123 becomes "V123". The two cannot collide.
                                String dbColumn = "ISNULL('U' + " + dbColumnName;
                                String sqlExpression =
                                    dbColumn + "," + '\'' + "V" + '\'' + " + " + " " + "CONVERT(" +
                                        maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            } else {
                                String sqlExpression = "ISNULL(" + dbColumnName + "," + " " +
                                    "CONVERT(" + maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }
                        }
                        else if (functionCode.startsWith("NULLIF"))
                        {
                            String functionArgument = functionExpression
                                .substring(functionExpression.indexOf("(") + 1,
                                    functionExpression.lastIndexOf(')')).trim();

                            // Same three-way split on the datastore length as the NVL branch, but
                            // the prefix is a constant 'U' for values and 'V' for the fallback
                            // instead of a CASE test.
                            int inclength = datastore.getConvertedVarcharLen(tableInfo, functionArgument);

                            if (inclength < 0)
                            {
                                String dbColumn = "ISNULL('U' + " + dbColumnName;
                                String sqlExpression =
                                    dbColumn + "," + '\'' + "V" + '\'' + " + " + " " + "CONVERT(" +
                                        maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }
                            else if (inclength > 0)
                            {
                                // A positive length converts the expression to VARCHAR of that
                                // length before the 'U' prefix is added.
                                sqlType = "VARCHAR(" + inclength + ')';
                                String convertToVARCHAR = "CONVERT(" + sqlType + ", " + dbColumnName + ")";

                                String dbColumn = "ISNULL('U' + " + convertToVARCHAR;

                                String sqlExpression =
                                    dbColumn + "," + '\'' + "V" + '\'' + " + " + " " + "CONVERT(" +
                                        maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }
                            else
                            {
                                String sqlExpression =
                                    "ISNULL(" + dbColumnName + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                dbColumnName = sqlExpression;
                            }

                        }
                        else if (DatastoreFunction.isSupportedFunction(functionCode) && DatastoreFunction.getJavaType(functionCode).getName()
                            .equals("java.lang.String"))
                        {
                            String dbColumn = "ISNULL('U' + " + dbColumnName;
                            String sqlExpression =
                                dbColumn + "," + '\'' + "V" + '\'' + " + " + " " + "CONVERT(" +
                                    maxSQLType + ",idA2A2)";
                            dbColumnName = sqlExpression;
                        }
                        else if (DatastoreFunction.isSupportedFunction(functionCode) && DatastoreFunction.getJavaType(functionCode).getName()
                            .equals("java.math.BigDecimal"))
                        {
                            // Numeric results are converted to VARCHAR(60) so they can be joined
                            // to the 'U' text prefix.
                            String convertToVARCHAR =
                                "CONVERT(" + "VARCHAR(60)" + ", " + dbColumnName + ")";
                            String dbColumn = "ISNULL('U' + " + convertToVARCHAR;
                            String sqlExpression =
                                dbColumn + "," + '\'' + "V" + '\'' + " + " + " " + "CONVERT(" +
                                    maxSQLType + ",idA2A2)";
                            dbColumnName = sqlExpression;
                        }
                        else
                        {
                            String sqlExpression =
                                "ISNULL(" + dbColumnName + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                            dbColumnName = sqlExpression;
                        }

                    }
                    else
                    {
                        String sqlExpression = "ISNULL(" + dbColumnName + "," + "idA2A2";
                        dbColumnName = sqlExpression;
                    }

                    // Closes the ISNULL left open by whichever branch built dbColumnName.
                    String dbColumn = dbColumnName + ")";
                    ComputedColumnInfo computedInfo = new ComputedColumnInfo(uniqueColumnName, dbColumn);
                    computedColumns.add(computedInfo);
                }
                else
                {
                    // A plain column gets a computed column only if its name equals the index
                    // expression, ignoring case, and the column is not required.
                    ColumnDescriptor[] columnDescs = tableInfo.getColumnDescriptors();
                    for (int j = 0; j < columnDescs.length; j++)
                    {
                        String columnName = columnDescs[j].getColumnName();
                        if (indexExpression.equalsIgnoreCase(columnName))
                        {
                            if (!columnDescs[j].isRequired())
                            {
                                if (!set.contains(indexExpression))
                                {
                                    // Named after the column itself, e.g. "NAME" gives "NAMEWC",
                                    // rather than after the index position.
                                    String uniqueColumnName = columnName + "WC";
                                    dbColumnName = columnName;
                                    int sqlType = columnDescs[j].getSQLType();
                                    int length = columnDescs[j].getLength();
                                    String cls = columnDescs[j].getJavaType();
                                    String dbColEx;
                                    // The datastore's type string decides the wrapping. VARCHAR
                                    // columns are prefixed directly, and their idA2A2 fallback is
                                    // converted to the column's own type string.
                                    if (datastore
                                        .getSQLTypeString(columnDescs[j].getSQLType(),
                                            columnDescs[j].getLength())
                                        .indexOf("VARCHAR") >= 0)
                                    {
                                        String sqlType1 =
                                            datastore.getSQLTypeString(columnDescs[j].getSQLType(),
                                                columnDescs[j].getLength());
                                        String dbColumn = "ISNULL('U' + " + dbColumnName;
                                        dbColEx =
                                            dbColumn + "," + '\'' + "V" +
                                                '\'' + " + " + " " + "CONVERT(" + sqlType1 + ",idA2A2)";
                                    }
                                    else
                                    {
                                        String maxSQLType = "VARCHAR(20)";
                                        // Columns of other types are converted to a VARCHAR whose
                                        // length SQLServer.getVarcharLength derives from the
                                        // column's SQL type and length. The fallback uses
                                        // VARCHAR(20).
                                        int maxLength = SQLServer.getVarcharLength(sqlType, length);

                                        String varcharType = "VARCHAR(" + maxLength + ')';
                                        String convertToVARCHAR = "CONVERT(" + varcharType + ", " + dbColumnName + ")";

                                        String dbColumn = "ISNULL('U' + " + convertToVARCHAR;
                                        dbColEx =
                                            dbColumn + "," + '\'' + "V" + '\'' + " + " + " " + "CONVERT(" +
                                                maxSQLType + ",idA2A2)";
                                    }

                                    String dbColumn = dbColEx + ")";
                                    ComputedColumnInfo computedInfo =
                                        new ComputedColumnInfo(uniqueColumnName, dbColumn);
                                    computedColumns.add(computedInfo);
                                    // Marks the expression as handled so a later duplicate
                                    // single-column unique index is skipped.
                                    set.add(indexExpression);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Composite unique index: each function member gets its own computed column named
                // by index and member position. Plain column members get none.
                for (int j = 0; j < indices[i].length; j++)
                {
                    String indexExpression = indices[i][j];
                    String dbColumnName = null;

                    if (WTIntrospector.isFunction(indexExpression))
                    {
                        String trimLeadingSpaces = indexExpression.substring(0, indexExpression.indexOf("("));
                        String trimSpaces = trimLeadingSpaces.trim();
                        String functionCode = trimSpaces.toUpperCase();

                        String functionExpression = indexExpression;

                        dbColumnName = datastore.getDatastoreColumnNameExpression(indexExpression);
                        String uniqueColumnName = getComputedColumnName(i, j, true);

                        String maxSQLType = "VARCHAR(20)";
                        String sqlType = "VARCHAR";
                        int sqlTypeCode = 12;
                        int length = 4000;
                        Class cls = null;

                        if (sqlType.indexOf("VARCHAR") >= 0)
                        {
                            // Within a composite index only NVL members get the ISNULL wrapping,
                            // built the same way as for a single-member NVL.
                            if (functionCode.startsWith("NVL"))
                            {
                                String functionArgument = functionExpression
                                    .substring(functionExpression.indexOf("(") + 1,
                                        functionExpression.lastIndexOf(')')).trim();

                                int inclength = datastore.getConvertedVarcharLen(tableInfo, functionArgument);

                                if (inclength < 0)
                                {
                                    String dbColumn =
                                        "ISNULL((CASE WHEN " + dbColumnName + " = " + "CONVERT(" + maxSQLType
                                            + ", idA2A2) THEN " + '\''
                                            + "V" + '\'' + " ELSE " + '\'' + "U" + '\''
                                            + " END) " + " + " + dbColumnName;

                                    String sqlExpression =
                                        dbColumn + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                    dbColumnName = sqlExpression;
                                }
                                else if (inclength > 0)
                                {
                                    sqlType = "VARCHAR(" + inclength + ')';
                                    String convertToVARCHAR = "CONVERT(" + sqlType + ", " + dbColumnName + ")";

                                    String dbColumn =
                                        "ISNULL((CASE WHEN " + convertToVARCHAR + " = " + "CONVERT(" + maxSQLType
                                            + ", idA2A2) THEN " + '\'' + "V"
                                            + '\'' + " ELSE " + '\'' + "U" + '\'' + " END) " + " + " + convertToVARCHAR;

                                    String sqlExpression =
                                        dbColumn + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                    dbColumnName = sqlExpression;
                                }
                                else
                                {
                                    String sqlExpression =
                                        "ISNULL(" + dbColumnName + "," + " " + "CONVERT(" + maxSQLType + ",idA2A2)";
                                    dbColumnName = sqlExpression;
                                }
                                // Closes the ISNULL opened in the chosen NVL branch before the
                                // entry is stored.
                                String dbColumn = dbColumnName + ")";
                                ComputedColumnInfo computedInfo = new ComputedColumnInfo(uniqueColumnName, dbColumn);
                                computedColumns.add(computedInfo);
                            }
                            else
                            {
                                // Other function members store the datastore's translated
                                // expression unchanged.
                                ComputedColumnInfo computedInfo =
                                    new ComputedColumnInfo(uniqueColumnName, dbColumnName);
                                computedColumns.add(computedInfo);
                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Adds a computed column for every function member of every non-unique index that applies to
     * this datastore. Each is named by index and member position without the "U" marker and holds
     * the datastore's translated expression.
     */
    static void buildComputedColumnsNonUnique(Datastore datastore, BaseTableInfo tableInfo, List<ComputedColumnInfo> computedColumns)
            throws WTException
    {
        String[][] indices = getNonUniqueIndices(tableInfo);
        for (int i = 0; i < indices.length; i++)
        {
            for (int j = 0; j < indices[i].length; j++)
            {
                String indexExpression = indices[i][j];
                // The function test comes first, so isDatastoreIndex is called only for function
                // members.
                if ((WTIntrospector.isFunction(indexExpression)) && (isDatastoreIndex(indexExpression, datastore)))
                {
                    String dbColumnName = datastore.getDatastoreColumnNameExpression(indexExpression);
                    String uniqueColumnName = getComputedColumnName(i, j, false);
                    ComputedColumnInfo computedInfo = new ComputedColumnInfo(uniqueColumnName, dbColumnName);
                    computedColumns.add(computedInfo);
                }
            }
        }
    }

    /**
     * Lists composite indexes first, then one single-element array per column that is indexed but
     * not unique. The positions in this list become the index numbers in computed column names.
     */
    public static String[][] getNonUniqueIndices(BaseTableInfo tableInfo) throws WTException
    {
        List list = new ArrayList();

        String[][] compIdxs = tableInfo.getCompositeIndices();
        for (int i = 0; i < compIdxs.length; i++)
        {
            list.add(compIdxs[i]);
        }

        ColumnDescriptor[] columnDescs = tableInfo.getColumnDescriptors();
        for (int i = 0; i < columnDescs.length; i++)
        {
            if ((columnDescs[i].isIndexed()) && (!columnDescs[i].isUnique()))
            {

                String[] cols = new String[1];
                // The base column name is used here, not getColumnName, which the build methods
                // compare against.
                cols[0] = columnDescs[i].getBaseColumnName();
                list.add(cols);
            }
        }
        // Passing a typed String[][] array to toArray yields a String[][] result rather than
        // Object[].
        return (String[][])(String[][])list.toArray(new String[list.size()][]);
    }

    /**
     * Same layout as getNonUniqueIndices: composite uniques first, then one single-element array
     * per unique column. A table with neither yields an empty array.
     */
    public static String[][] getUniqueIndices(BaseTableInfo tableInfo) throws WTException
    {
        List list = new ArrayList();

        String[][] compUniques = tableInfo.getCompositeUniques();
        for (int i = 0; i < compUniques.length; i++)
        {
            list.add(compUniques[i]);
        }

        ColumnDescriptor[] columnDescs = tableInfo.getColumnDescriptors();
        for (int i = 0; i < columnDescs.length; i++)
        {
            if (columnDescs[i].isUnique())
            {

                String[] cols = new String[1];
                cols[0] = columnDescs[i].getBaseColumnName();
                list.add(cols);
            }
        }
        return (String[][])(String[][])list.toArray(new String[list.size()][]);
    }

    /**
     * Accepts text whose first non-blank character is a letter and whose other characters are
     * letters, digits, '_', '$' or '#'. "A_1" passes and "1A" fails. Surrounding blanks are
     * trimmed first, so an empty or all-blank string passes because the loop never runs.
     */
    public static boolean isDatastoreIdentifier(String datastoreIdentifier)
    {
        boolean isValid = true;

        datastoreIdentifier = datastoreIdentifier.trim();
        for (int i = 0; i < datastoreIdentifier.length(); i++)
        {

            char chr = datastoreIdentifier.charAt(i);
            if (i == 0)
            {

                if (Character.isLetter(chr)) {
                    continue;
                }
                isValid = false;
                break;

            }

            if ((Character.isLetterOrDigit(chr)) || (chr == '_') || (chr == '$') ||
                (chr == '#'))
            {
                continue;
            }
            isValid = false;
            break;
        }

        return isValid;
    }

    /**
     * Splits the argument list of a function expression on "(", "," and ")" and collects each
     * argument name. It then returns "VARCHAR(n)", where n is the largest length
     * SQLServer.getVarcharLength gives for any argument that names a table column. If no argument
     * matches, the result is "VARCHAR(0)".
     */
    private static String getConvertedSqlType(BaseTableInfo tableInfo, String sqlType) throws WTException {
        String converted = null;

        // Collect the argument names of the expression, then take the widest VARCHAR length among them
        ArrayList arglist = new ArrayList();
        // Each pass cuts off one slice ending at the next comma or closing parenthesis, whichever
        // comes first, and keeps the argument text in it. The loop ends once none of the three
        // delimiters remains.
        while ((sqlType.indexOf("(") != -1) || (sqlType.indexOf(",") != -1) ||
            (sqlType.indexOf(')') != -1)) {
            String slice = null;
            String param = null;

            String restexpr = null;

            if ((sqlType.indexOf(",") > 0) && (sqlType.indexOf(",") < sqlType.indexOf(')')))
            {
                slice = sqlType.substring(0, sqlType.indexOf(",") + 1);
            }
            else
            {
                slice = sqlType.substring(0, sqlType.indexOf(')') + 1);
            }
            int sliceLength = slice.length();
            slice = slice.trim();

            if (slice.indexOf("(") >= 0)
            {
                if (slice.indexOf(",") > 0)
                {
                    // A slice that contains "(" holds the function name, so the argument is taken
                    // from after the last "(". For "CONCAT(name," that is "name".
                    param = slice.substring(slice.lastIndexOf("(") + 1, slice.indexOf(","));
                }
                else
                {
                    param = slice.substring(slice.lastIndexOf("(") + 1, slice.indexOf(')'));
                }
                if (param.length() > 0)
                {
                    arglist.add(param.trim());
                }
                // The untrimmed slice length is used so leading blanks of the remaining text are
                // cut off too; " code)" is left after the first slice of "CONCAT(name, code)".
                restexpr = sqlType.substring(sliceLength);
                sqlType = restexpr;
            }
            else if ((slice.indexOf(",") != -1) && (slice.indexOf(')') != -1))
            {
                if (slice.indexOf(",") < slice.indexOf(')'))
                {
                    // A slice that starts with a comma, as happens after a nested call closes,
                    // drops that comma before reading the argument.
                    if (slice.indexOf(",") == 0)
                    {
                        param = slice.substring(1, slice.indexOf(')'));
                    }
                    else
                    {
                        param = slice.substring(0, slice.indexOf(","));
                    }
                    if (param.length() > 0)
                    {
                        arglist.add(param.trim());
                    }
                    restexpr = sqlType.substring(sliceLength);
                    sqlType = restexpr;
                }
                else
                {
                    param = slice.substring(0, slice.indexOf(')'));
                    if (param.length() > 0)
                    {
                        arglist.add(param.trim());
                    }
                    restexpr = sqlType.substring(sliceLength);
                    sqlType = restexpr;
                }

            }
            else if (slice.indexOf(",") != -1)
            {
                param = slice.substring(0, slice.indexOf(","));
                if (param.length() > 0)
                {
                    arglist.add(param.trim());
                }
                restexpr = sqlType.substring(sliceLength);
                sqlType = restexpr;
            }
            else if (slice.indexOf(')') != -1)
            {
                param = slice.substring(0, slice.indexOf(')'));
                if (param.length() > 0)
                {
                    arglist.add(param.trim());
                }
                restexpr = sqlType.substring(sliceLength);
                sqlType = restexpr;
            }
        }

        int max = 0;
        int tmplen = 0;
        for (int i = 0; i < arglist.size(); i++)
        {
            ColumnDescriptor[] columnDescs = tableInfo.getColumnDescriptors();
            for (int j = 0; j < columnDescs.length; j++)
            {
                String columnName = columnDescs[j].getColumnName();
                // Argument names match column names without regard to case. Arguments that match
                // no column add nothing to the maximum.
                if (((String)arglist.get(i)).equalsIgnoreCase(columnName))
                {
                    tmplen = SQLServer.getVarcharLength(columnDescs[j].getSQLType(), columnDescs[j].getLength());

                    max = max >= tmplen ? max : tmplen;
                    break;
                }
            }
        }
        converted = "VARCHAR(" + max + ')';
        return converted;
    }

    /**
     * An expression with no '[' applies to every datastore. Otherwise the trimmed text between the
     * first '[' and the first ']' must equal the datastore's name exactly, case included.
     */
    protected static boolean isDatastoreIndex(String indexExpression, Datastore datastore)
    {
        boolean result = true;

        int pos = indexExpression.indexOf('[');
        if (pos >= 0)
        {
            String name = indexExpression.substring(pos + 1, indexExpression.indexOf(']')).trim();
            result = name.equals(datastore.getName());
        }
        return result;
    }
}
