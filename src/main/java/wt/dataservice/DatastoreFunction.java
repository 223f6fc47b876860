package wt.dataservice;

import java.io.File;
import java.math.BigDecimal;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wt.util.WTException;

/**
 * The DatastoreFunction class holds attributes of SQL functions that
 * are used by various classes in the <code>wt.dataservice</code>
 * package.  This class does not represent an SQL function, but rather
 * <it>describes</it> a function
 *
 * <BR><BR><B>Supplemental API Information</B><BR>
 * An internal attribute table is initialized with information about
 * supported functions.  Each function has a corresponding
 * set of attributes.  For classes to implement new functions, the
 * function must be represented in this attribute table.
 * <BR>
 * Functions can also be defined in the user defined functions file
 * named by <code>DSProperties.USER_DEFINED_FUNCTIONS_FILE_NAME</code>.
 * <BR>
 * Specifications for the user defined functions file are as
 * follows:
 * <UL>
 *   <LI>Each function must have a different name
 *   <LI>The allowable type attribute values are java.lang.String, java.math.BigDecimal and java.util.Date
 *   <LI>The function minArgs and maxArgs attribute values must be greater than 0
 * </UL>
 * For example, to define the user function <code>MAX_NULL</code> and map it to the the SQL Server function <code>MAX</code> the following XML text could be used.
 * <BR><BR>
 * <PRE>
 * &lt;UserDefinedFunctions&gt;
 *	&lt;Function name="MAX_NULL" minArgs="1" maxArgs="1" type="java.lang.String"&gt;
 *		&lt;FunctionMapping datastore="wt.dataservice.OracleDatastore" name="MAX(NVL($1, ' '))"/&gt;
 *		&lt;FunctionMapping datastore="wt.dataservice.SQLServerDatastore" name="MAX(ISNULL($1, ' '))"/&gt;
 *	&lt;/Function&gt;
 * &lt;/UserDefinedFunctions&gt;
 * </PRE>
 * @see Datastore
 *
 **/
public final class DatastoreFunction {

    /******************************************************
     * Predefined (internal) function names.  A function is only
     * supported if it is also registered in INFO_MAP by the
     * static initializer
     *
     ******************************************************/

    /** absolute value function **/
    public static final String ABS = "ABS";

    /** coalesce function **/
    public static final String COALESCE = "COALESCE";

    /** convert string expression to upper case **/
    public static final String UPPER = "UPPER";

    /** convert string expression to lower case **/
    public static final String LOWER = "LOWER";

    /** convert supplied argument to a character string **/
    public static final String TO_CHAR = "TO_CHAR";

    /** average of supplied args **/
    public static final String AVERAGE = "AVG";

    /** maximum of supplied args **/
    public static final String MAXIMUM = "MAX";

    /** minimum of supplied args **/
    public static final String MINIMUM = "MIN";

    /** rank over criteria **/
    public static final String RANK_OVER = "RANK";

    /** sum criteria **/
    public static final String SUM = "SUM";

    /** count supplied args **/
    public static final String COUNT = "COUNT";

    /** standard deviation **/
    public static final String STDDEV = "STDDEV";

    /** to_date function **/
    public static final String TO_DATE = "TO_DATE";

    /** truncate function **/
    public static final String TRUNCATE = "TRUNC";

    /** ceil function **/
    public static final String CEIL = "CEIL";

    /** floor function **/
    public static final String FLOOR = "FLOOR";

    /** logarithm **/
    public static final String LOG = "LOG";

    /** modulus value **/
    public static final String MOD = "MOD";

    /** round function **/
    public static final String ROUND = "ROUND";

    /** sign function **/
    public static final String SIGN = "SIGN";

    /** ltrim function **/
    public static final String LTRIM = "LTRIM";

    /** rtrim function **/
    public static final String RTRIM = "RTRIM";

    /** lpad function **/
    public static final String LPAD = "LPAD";

    /** ltrim whitespace function **/
    public static final String LTRIM_BLANK = "LTRIM_BLANK";

    /** rtrim whitespace function **/
    public static final String RTRIM_BLANK = "RTRIM_BLANK";

    /** sounds like function **/
    public static final String SOUNDEX = "SOUNDEX";

    /** returns the length of a string **/
    public static final String LENGTH = "LENGTH";

    /** gets current system date and time **/
    public static final String SYSDATE = "SYSDATE";

    /** convert to numeric **/
    public static final String TO_NUMBER = "TO_NUMBER";

    /** NLS sort in reference to input language **/
    public static final String NLSSORT = "NLSSORT";

    /** addition **/
    public static final String ADD = "ADD";

    /** subtraction **/
    public static final String SUBTRACT = "SUBTRACT";

    /** division **/
    public static final String DIVIDE = "DIVIDE";

    /** multiplication **/
    public static final String MULTIPLY = "MULTIPLY";

    /** get seconds **/
    public static final String GET_SECONDS = "GET_SECONDS";

    /** get minutes **/
    public static final String GET_MINUTES = "GET_MINUTES";

    /** get hours **/
    public static final String GET_HOURS = "GET_HOURS";

    /** get day **/
    public static final String GET_DAY = "GET_DAY";

    /** get month **/
    public static final String GET_MONTH = "GET_MONTH";

    /** get year **/
    public static final String GET_YEAR = "GET_YEAR";

    /** concat function **/
    public static final String CONCAT = "CONCAT";

    /** returns substring of a string **/
    public static final String SUB_STRING = "SUB_STRING";

    /** returns start position of substring in a string **/
    public static final String IN_STRING = "IN_STRING";

    /** reverse a string **/
    public static final String REVERSE = "REVERSE";

    /** null value function **/
    public static final String NULL_VALUE = "NULL_VALUE";

    /** Oracle NVL function **/
    public static final String NVL = "NVL";

    /**
     * Nullif function returns the value of the first expression if the expressions are not equal; otherwise the
     * function returns a null value of the type of the first expression.
     **/
    public static final String NULL_IF = "NULLIF";

    /** Oracle DECODE function **/
    public static final String DECODE = "DECODE";

    /** Oracle BITAND function **/
    public static final String BITAND = "BITAND";

    // wildcard matching functions

    /** String wildcard matching function, generates LIKE(<name>, <operand>) **/
    public static final String MATCH_STRING = "MATCH_STRING";

    /** Number wildcard matching function, generates (<name>=<operand>) **/
    public static final String MATCH_NUMBER = "MATCH_NUMBER";

    /** Timestamp wildcard matching function, generates (<name>=<operand>) **/
    public static final String MATCH_TIMESTAMP = "MATCH_TIMESTAMP";

    /** Convert function **/
    public static final String CONVERT = "CONVERT";

    /** DATEDIFF function. Returns difference between two dates in supplied units  **/
    public static final String DATEDIFF = "DATEDIFF";

    /** Difference in time between two times in days  **/
    public static final String TIME_DIFFERENCE_IN_DAY = "TIME_DIFFERENCE_IN_DAY";

    /** Difference in time between two times in hours  **/
    public static final String TIME_DIFFERENCE_IN_HOUR = "TIME_DIFFERENCE_IN_HOUR";

    /** Oracle CONTAINS function **/
    public static final String CONTAINS = "CONTAINS";

    // Prefix function gets converted to a LIKE

    /** String function, generates LIKE(<name>, <operand>%) **/
    public static final String PREFIX = "PREFIX";

    /** String function, generates LIKE_STR(<name>, <operand>%) **/
    public static final String PREFIX400 = "PREFIX400";

    /** Returns the user name of the user associated with the login name passed in.  **/
    public static final String LOGINPROPERTY = "LOGINPROPERTY";

    /** Returns true or false if xpath expression will return a value  **/
    public static final String XML_EXISTS = "XML_EXISTS";

    /** Returns the value of an xpath expression  **/
    public static final String XML_VALUE = "XML_VALUE";

    /**
     * Created before the static initializer runs, because that block parses into it. It is kept
     * after loading so getUserDefinedFunctionNameMap can still read the per-datastore mappings it
     * collected.
     */
    private static final UserDefinedFunctionHandler HANDLER = new UserDefinedFunctionHandler();

    /** Hashmap of functions supported **/
    private static final HashMap<String, Info> INFO_MAP = new HashMap<String, Info>();

    // static initializer to do function to attribute mappings:
    static {
        /************ Matching Functions *******************/
        INFO_MAP.put(MATCH_STRING, new Info(true, false, 3, 3, String.class));
        INFO_MAP.put(MATCH_NUMBER, new Info(true, false, 3, 3, BigDecimal.class));
        INFO_MAP.put(MATCH_TIMESTAMP, new Info(true, false, 3, 3, Date.class));

        /************ Number Functions ********************/
        INFO_MAP.put(ABS, new Info(false, 1, 1, BigDecimal.class)); // aggregate, minArgs, maxArgs, type
        INFO_MAP.put(BITAND, new Info(false, 2, 2, BigDecimal.class));
        INFO_MAP.put(CEIL, new Info(false, 1, 1, BigDecimal.class));
        // Functions registered with Object type have their real result type worked out from the
        // argument types in getJavaType(String, String[], int).
        INFO_MAP.put(COALESCE, new Info(false, 1, -1, Object.class)); // COALESCE(value, value and as many more as caller
        // wants)
        INFO_MAP.put(DECODE, new Info(false, 3, -1, String.class)); // DECODE(expression, * (2-ways, 3 arguments); *
        // (3-ways, 4 arguments); * (4-ways, 5 arguments); * (5-ways, 6
        // arguments)
        INFO_MAP.put(FLOOR, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(LOG, new Info(false, 2, 2, BigDecimal.class)); // LOG(n, b)
        INFO_MAP.put(MOD, new Info(false, 2, 2, BigDecimal.class)); // MOD(m, n)
        INFO_MAP.put(SIGN, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(ROUND, new Info(false, 1, 2, Object.class)); // ROUND(n, m)
        INFO_MAP.put(UPPER, new Info(false, 1, 1, String.class));
        INFO_MAP.put(LOWER, new Info(false, 1, 1, String.class));
        INFO_MAP.put(LTRIM, new Info(false, 1, 2, String.class)); // LTRIM(String, Trim only table)
        INFO_MAP.put(RTRIM, new Info(false, 1, 2, String.class)); // RTRIM(String, Trim only table)
        INFO_MAP.put(SOUNDEX, new Info(false, 1, 1, String.class));
        INFO_MAP.put(LENGTH, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(TO_CHAR, new Info(false, 1, 3, String.class)); // TO_CHAR(value, format, language)
        //TO_DATE(value, format, language)
        INFO_MAP.put(TO_DATE, new Info(false, 1, 3, Date.class));
        // TO_NUMBER(value, format, language)
        INFO_MAP.put(TO_NUMBER, new Info(false, 1, 3, BigDecimal.class));
        // Zero minimum and maximum mean the function takes no arguments.
        INFO_MAP.put(SYSDATE, new Info(false, 0, 0, Date.class));

        INFO_MAP.put(TRUNCATE, new Info(false, 1, 2, Object.class)); // TRUNC(n, m)
        INFO_MAP.put(AVERAGE, new Info(true, 1, 1, BigDecimal.class));
        INFO_MAP.put(MAXIMUM, new Info(true, 1, 1, Object.class));
        INFO_MAP.put(MINIMUM, new Info(true, 1, 1, Object.class));
        INFO_MAP.put(RANK_OVER, new Info(false, 0, 0, BigDecimal.class));
        INFO_MAP.put(LPAD, new Info(false, 2, 3, String.class));
        INFO_MAP.put(SUM, new Info(true, 1, 1, BigDecimal.class));
        INFO_MAP.put(COUNT, new Info(true, 1, 2, BigDecimal.class));

        INFO_MAP.put(NLSSORT, new Info(false, 1, 2, String.class)); // NLSSORT(Value, Language Parameters)

        // Arithmetic, on dates or numbers
        INFO_MAP.put(ADD, new Info(false, 2, -1, Object.class)); //Add(Date/ValueSets. something to add)
        INFO_MAP.put(SUBTRACT, new Info(false, 2, -1, Object.class)); //Subtract(Date/ValueSets. something to subtract)
        INFO_MAP.put(DIVIDE, new Info(false, 2, -1, BigDecimal.class)); //Divide(ValueObjects, divisor)
        INFO_MAP.put(MULTIPLY, new Info(false, 2, -1, BigDecimal.class)); //Multiply(ValueObjects, multiplier)

        // Reporting functions, value must be of type of java.util.Date
        INFO_MAP.put(GET_SECONDS, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(GET_MINUTES, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(GET_HOURS, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(GET_DAY, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(GET_MONTH, new Info(false, 1, 1, BigDecimal.class));
        INFO_MAP.put(GET_YEAR, new Info(false, 1, 1, BigDecimal.class));

        // Manipulation
        INFO_MAP.put(CONCAT, new Info(false, 2, -1, String.class)); // CONCAT(String1, String2, n+)
        INFO_MAP.put(SUB_STRING, new Info(true, false, 2, 3, String.class)); // SUB_STRING(original string, start position, length)
        INFO_MAP.put(IN_STRING, new Info(true, false, 2, 4, BigDecimal.class)); // IN_STRING(matching string, original string, occurances, start position)
        INFO_MAP.put(REVERSE, new Info(false, false, 1, 1, String.class));

        INFO_MAP.put(NULL_VALUE, new Info(false, 2, 2, Object.class)); // NULL_VALUE(value, replacement)

        INFO_MAP.put(STDDEV, new Info(true, 1, 1, BigDecimal.class));

        // Difference between two times
        INFO_MAP.put(TIME_DIFFERENCE_IN_DAY, new Info(false, 2, 2, BigDecimal.class));
        INFO_MAP.put(TIME_DIFFERENCE_IN_HOUR, new Info(false, 2, 2, BigDecimal.class));

        // CONVERT(type, value)* JAVA Target types = java type name
        INFO_MAP.put(CONVERT, new Info(false, 2, 4, Object.class));

        INFO_MAP.put(DATEDIFF, new Info(false, 3, 3, BigDecimal.class)); // DATEDIFF(Form, date, date)

        INFO_MAP.put(CONTAINS, new Info(false, false, 2, 2, BigDecimal.class));

        INFO_MAP.put(PREFIX, new Info(true, false, 1, 1, String.class));
        INFO_MAP.put(PREFIX400, new Info(true, false, 1, 1, String.class));

        INFO_MAP.put(LOGINPROPERTY, new Info(false, false, 2, 2, String.class));

        INFO_MAP.put(XML_EXISTS, new Info(false, false, 2, 2, Boolean.class));
        INFO_MAP.put(XML_VALUE, new Info(false, false, 2, 2, String.class));

        /*
         * User defined functions from codebase
         */
        try {
            File udf = new File(DSProperties.USER_DEFINED_FUNCTIONS_FILE_NAME);
            // If the file is missing, nothing is read and only the built-in functions are
            // available.
            if (udf.exists()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities from the functions file
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = factory.newSAXParser();
                saxParser.parse(udf, HANDLER);
                // Entries from the file are added last, so a user-defined function with the same
                // name as a built-in replaces the built-in entry.
                INFO_MAP.putAll(HANDLER.getInfoMap());
            }
        } catch (AccessControlException e) {
            // quietly ignore
        } catch (Exception e) {
            // Any other parse or configuration failure stops the class from initializing, so every
            // later use of DatastoreFunction fails too. Only AccessControlException is swallowed,
            // and in that case only the built-in functions are registered.
            throw new ExceptionInInitializerError(e);
        }
        /************ End of Function Mappings **************/
    } // end of static initializer


    /***********************************************************
     * Utility methods
     *
     ***********************************************************/

    /**
     * Checks if a function is supported
     *
     * @param function to check
     * @return true if it is supported, false otherwise
     **/
    public static boolean isSupportedFunction(String function) {
        return INFO_MAP.containsKey(function);
    }

    /**
     * Checks if the function is user defined
     *
     * @param function to check
     * @return true if it user defined, false otherwise
     **/
    public static boolean isUserDefined(String function) {
        // Unknown names cause a NullPointerException here and in the getters below, so callers
        // check isSupportedFunction first.
        return INFO_MAP.get(function).isUserDefined;
    }

    /**
     * Checks if the function is an aggregate function
     *
     * @param function to check
     * @return true if it is an aggregate function, false otherwise
     **/
    public static boolean isAggregate(String function) {
        return INFO_MAP.get(function).isAggregate;
    }

    /**
     * Gets minimum number of arguments for stored function
     *
     * @param function
     * @return number of minimum arguments
     **/
    public static int getMinArgCount(String function) {
        return INFO_MAP.get(function).minArgCount;
    }

    /**
     * Gets maximum number of arguments for stored function. A -1 value denotes variable number of arguments
     *
     * @param function
     * @return number of max arguments
     **/
    public static int getMaxArgCount(String function) {
        // A value of -1 means the function takes any number of arguments from the minimum upward.
        return INFO_MAP.get(function).maxArgCount;
    }

    /**
     * Gets a set of supported function names in the form of a set of String objects
     *
     * @return a set of function names
     **/
    public static Set<String> getFunctionNames() {
        // This is the map's own key set, not a copy, so removing a name here removes the function.
        return INFO_MAP.keySet();
    }

    /**
     * Gets the java type registered for the stored function
     *
     * @param function to get java type for
     * @return java type for function
     **/
    public static Class getJavaType(String function) throws WTException {
        return INFO_MAP.get(function).type;
    }

    /**
     * Get the Java type from a function without having to do a query to determine the return type
     **/
    public static String getJavaType(String functionName, String[] argumentTypeNames, int argCount) throws WTException {
        // Unregistered function names default to Object rather than failing.
        String fn = Object.class.getName();

        // attempt to get value from HashMap
        Info info = INFO_MAP.get(functionName);
        if (info != null) {
            fn = info.type.getName();
        }

        // Case analysis for wildcarded functions
        if (fn.equals(Object.class.getName()) && argCount > 0) {
            if (functionName.equals(ROUND) || functionName.equals(TRUNCATE)) {
                // ROUND and TRUNC on a date give a date. Any other first argument, including one
                // with no known type, gives BigDecimal.
                Class t0type = getArgumentType(0, argumentTypeNames, argCount);

                if (t0type != null && Date.class.isAssignableFrom(t0type))
                    fn = Date.class.getName();
                else
                    fn = BigDecimal.class.getName();
            } else if (functionName.equals(CONVERT)) {
                // CONVERT keeps the generic Object type
            } else if (functionName.equals(COALESCE) || functionName.equals(MINIMUM) ||
                    functionName.equals(MAXIMUM) || functionName.equals(NULL_VALUE)) {
                Class t0type = getArgumentType(0, argumentTypeNames, argCount);
                // If the first argument's type is unknown, the result stays Object.
                if (t0type != null) {
                    // the type of the first argument is used only if all arguments share it
                    for (int z = 1; ; z++) {
                        // The loop ends through the break below. When z reaches argCount, the
                        // shared type is recorded first, and then getArgumentType returns null,
                        // which never equals t0type. For example, with argCount 2 and types
                        // {String, String}: at z=1 the types match, at z=2 fn becomes String and
                        // the loop breaks. With {String, Date} it breaks at z=1 and fn stays
                        // Object.
                        if (z == argCount)
                            fn = t0type.getName();
                        Class tType = getArgumentType(z, argumentTypeNames, argCount);
                        if (!t0type.equals(tType))
                            break;
                    }
                }
            } else if (functionName.equals(ADD) || functionName.equals(SUBTRACT)) {
                Class t0type = getArgumentType(0, argumentTypeNames, argCount);
                if (t0type != null) {
                    // Date plus anything gives a Date. Date minus Date gives a number, the
                    // difference. Date minus anything else gives a Date. A non-date first argument
                    // always gives BigDecimal.
                    if (Date.class.isAssignableFrom(t0type)) {
                        if (functionName.equals(SUBTRACT)) {
                            Class t1type = getArgumentType(1, argumentTypeNames, argCount);
                            if (t1type != null && Date.class.isAssignableFrom(t1type))
                                fn = BigDecimal.class.getName();
                            else
                                fn = Date.class.getName();
                        } else
                            fn = Date.class.getName();
                    } else
                        fn = BigDecimal.class.getName();
                }
            }
        }
        return fn;
    }

    /**
     * Gets a map of User defined function name
     **/
    static Map<String, String> getUserDefinedFunctionNameMap(Class datastoreClass) {
        // This returns null for a datastore class that has no mappings in the functions file.
        return HANDLER.getFunctionNameMap(datastoreClass);
    }


    private static Class getArgumentType(int j, String[] argumentTypeNames, int argCount) throws WTException {
        String typeName = null;
        // This returns null when no type names were supplied or when j is at or beyond argCount.
        // Callers rely on that null to stop comparisons or to keep the Object default.
        if (argumentTypeNames != null && j < argCount) {
            typeName = argumentTypeNames[j];
        }

        // DatastoreUtilities.getJavaClass could throw WTException if the
        // typeName is not in the known table.
        return typeName == null ? null : DatastoreUtilities.getJavaClass(typeName);
    }


    /*******************************************************************
     * Inner class that represents function attributes that are
     * used by client code to describe supported functions.
     *
     ******************************************************************/

    static class Info {

        boolean isUserDefined = false;
        boolean isAggregate;
        int minArgCount;
        int maxArgCount;
        Class type;

        /**
         * Built-in entries use this constructor, so isUserDefined stays false.
         */
        Info(boolean aggregate, int minArgCount, int maxArgCount, Class type) {
            this.isAggregate = aggregate;
            this.minArgCount = minArgCount;
            this.maxArgCount = maxArgCount;
            this.type = type;
        }

        /**
         * Entries loaded from the functions file pass true for the first argument.
         */
        Info(boolean isUserDefined, boolean aggregate, int minArgCount, int maxArgCount, Class type) {
            this(aggregate, minArgCount, maxArgCount, type);
            this.isUserDefined = isUserDefined;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Info{type=");
            builder.append(this.type == null ? "null" : this.type.getName());
            builder.append("(").append(this.minArgCount).append(",");
            builder.append(this.maxArgCount).append(") aggregate=").append(this.isAggregate);
            builder.append(" userDefined=").append(this.isUserDefined).append("}");
            return builder.toString();
        }

    }

    // Define user defined functions
    private final static String FUNCTION_TAG = "Function";
    private final static String FUNCTION_MAPPING_TAG = "FunctionMapping";
    private final static String NAME_ATTRIBUTE = "name";
    private final static String TYPE_ATTRIBUTE = "type";
    private final static String MIN_ARGS_ATTRIBUTE = "minArgs";
    private final static String MAX_ARGS_ATTRIBUTE = "maxArgs";
    private final static String DATASTORE_ATTRIBUTE = "datastore";

    // Define XML Processor
    static class UserDefinedFunctionHandler extends DefaultHandler {
        private String currentFunctionName = null;
        private HashMap<String, Info> infoMap = new HashMap<String, Info>();
        private HashMap<Class, HashMap<String, String>> datastoreFunctionNameMap = new HashMap<Class, HashMap<String, String>>();

        public HashMap<String, Info> getInfoMap() {
            return infoMap;
        }

        public HashMap<String, String> getFunctionNameMap(Class datastoreClass) {
            return datastoreFunctionNameMap.get(datastoreClass);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // If function then put into info map
            if (FUNCTION_TAG.equals(qName)) {
                String name = attributes.getValue(NAME_ATTRIBUTE);
                String minArgs = attributes.getValue(MIN_ARGS_ATTRIBUTE);
                String maxArgs = attributes.getValue(MAX_ARGS_ATTRIBUTE);
                String type = attributes.getValue(TYPE_ATTRIBUTE);

                Info info;
                try {
                    // A non-numeric minArgs or maxArgs throws NumberFormatException, which is not
                    // caught here. It ends parsing and fails class initialization. An unknown type
                    // class is only printed, and the function is skipped.
                    info = new Info(true, false, Integer.parseInt(minArgs), Integer.parseInt(maxArgs),
                            java.lang.Class.forName(type));
                    // Registered only once the type class has loaded. A later Function with the
                    // same name replaces this one.
                    infoMap.put(name, info);

                    // Save the function name in case the FUNCTION_MAPPING_TAG
                    // follows this Function tag.
                    this.currentFunctionName = name;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            } else if (FUNCTION_MAPPING_TAG.equals(qName) && this.currentFunctionName != null) {
                String datastoreClass = attributes.getValue(DATASTORE_ATTRIBUTE);
                // Mappings are keyed by the class of the datastore actually returned, which is the
                // class looked up in getFunctionNameMap.
                Datastore datastore = DataServiceFactory.getDatastore(datastoreClass);

                HashMap<String, String> functionToDatastoreFunctionMap = datastoreFunctionNameMap.get(datastore
                        .getClass());
                if (functionToDatastoreFunctionMap == null) {
                    functionToDatastoreFunctionMap = new HashMap<String, String>();
                    datastoreFunctionNameMap.put(datastore.getClass(), functionToDatastoreFunctionMap);
                }
                // This maps the function to the SQL text used for this datastore. A second mapping
                // for the same datastore inside one Function overwrites the first.
                functionToDatastoreFunctionMap.put(this.currentFunctionName, attributes.getValue(NAME_ATTRIBUTE));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qname) throws SAXException {
            if (FUNCTION_TAG.equals(qname)) {
                // Cleared at the end of each Function, so a FunctionMapping outside a Function
                // element is ignored.
                currentFunctionName = null;
            }
        }
    }


    /**
     * Prints every registered function in name order, with its SQL name for the default datastore
     * and its Info.
     */
    public static void main(String[] args) throws Exception {

        List list = new ArrayList(getFunctionNames());
        Collections.sort(list);
        Datastore ds = DataServiceFactory.getDefault().getDatastore();
        for (int i = 0; i < list.size(); i++) {
            String key = (String) list.get(i);

            System.out.println(key + ": " + ds.getSQLFunctionName(key));
            System.out.println("  " + INFO_MAP.get(key));
        }
    }
}
