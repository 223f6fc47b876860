package wt.dataservice;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.introspection.BaseTableInfo;
import wt.introspection.ColumnDescriptor;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * Datastore implementation for Microsoft SQL Server.
 */
public class SQLServer extends AbstractDatastore
{
	/////////////
        //Constants//
        /////////////
	public static final String USER_NAME_EXPRESSION = "$USER_NAME";
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_JAVA_FORMAT = "yyyy-MM-dd";
	private static final String TIME_JAVA_FORMAT = "HH:mm:ss";
	private static final String TIMESTAMP_JAVA_FORMAT = DATEFORMAT;
	/**
	 * SQL Server CONVERT style codes; these Integers are passed to PreparedStatement.setObject
	 * together with the matching Java pattern.
	 */
	private static final Integer DATE_SQL_FORMAT = new Integer(111); //yyyy/mm/dd
	private static final Integer TIME_SQL_FORMAT = new Integer(108); //hh:mi:ss
	private static final Integer TIMESTAMP_SQL_FORMAT = new Integer(120); //yyyy-mm-dd hh:mi:ss(24h)
	private static final String UTIL_DATE_JAVA_PARSE = DATEFORMAT;

	// The maximum length of an index name.
	private static final int MAX_INDEXNAME_LENGTH = 30;

	// The maximum byte size for a column.
	private static final int MAX_COLUMN_BYTE_SIZE = 8000;

	private static final int MAX_DECIMAL_PRECISION = 28;

        // The SQL Server datastore should use unicode (nvarchar) by default.
        private static final boolean USE_UNICODE = true;

	///////////////////////////////
	//Internal record of functions//
	///////////////////////////////
	/**
	 * Maps generic SQL function names to their SQL Server names.
	 */
	private static HashMap<String, String> FUNCTION_NAME_MAP = new HashMap<String, String>();
	//Initialize the map
	static
	{
		FUNCTION_NAME_MAP.put("CEIL", "CEILING");
		FUNCTION_NAME_MAP.put("COALESCE", "COALESCE");
		// A null value marks a generic function with no SQL Server equivalent; getSQLFunctionName
		// then returns null.
		FUNCTION_NAME_MAP.put("DECODE", null);
		FUNCTION_NAME_MAP.put("LOG", null);
		FUNCTION_NAME_MAP.put("FLOOR", "FLOOR");
		FUNCTION_NAME_MAP.put("RANK", "RANK()");
		FUNCTION_NAME_MAP.put("SIGN", "SIGN");
		FUNCTION_NAME_MAP.put("ROUND", "ROUND");
		FUNCTION_NAME_MAP.put("ABS", "ABS");
		FUNCTION_NAME_MAP.put("TRUNC", null);
		FUNCTION_NAME_MAP.put("UPPER", "UPPER");
		FUNCTION_NAME_MAP.put("LOWER", "LOWER");
		FUNCTION_NAME_MAP.put("LTRIM", "LTRIM");
		FUNCTION_NAME_MAP.put("LPAD", null);
		FUNCTION_NAME_MAP.put("LTRIM_BLANK", "LTRIM");
		FUNCTION_NAME_MAP.put("RTRIM", "RTRIM");
		FUNCTION_NAME_MAP.put("RTRIM_BLANK", "RTRIM");
		FUNCTION_NAME_MAP.put("SOUNDEX", "SOUNDEX");
		FUNCTION_NAME_MAP.put("LENGTH", "LEN");
		// Conversion entries end with an open call and a comma so the argument is appended
		// straight after, giving for instance "CONVERT(datetime, x)".
		FUNCTION_NAME_MAP.put("TO_CHAR", "CONVERT(varchar(4000),");
		FUNCTION_NAME_MAP.put("TO_DATE", "CONVERT(datetime,");
		FUNCTION_NAME_MAP.put("TO_NUMBER", "CONVERT(real,");
		FUNCTION_NAME_MAP.put("SYSDATE", "GETDATE()");
		FUNCTION_NAME_MAP.put("AVG", "AVG");
		FUNCTION_NAME_MAP.put("MAX", "MAX");
		FUNCTION_NAME_MAP.put("MIN", "MIN");
		FUNCTION_NAME_MAP.put("SUM", "SUM");
		FUNCTION_NAME_MAP.put("COUNT", "COUNT");
		FUNCTION_NAME_MAP.put("STDDEV", null);
		FUNCTION_NAME_MAP.put("BITAND", "&");
		FUNCTION_NAME_MAP.put("NLSSORT", null);
		FUNCTION_NAME_MAP.put("NULLIF", "NULLIF");
		FUNCTION_NAME_MAP.put("NULL_VALUE", "ISNULL");
		FUNCTION_NAME_MAP.put("NVL", "ISNULL");
		FUNCTION_NAME_MAP.put("CONVERT", "CONVERT");
		FUNCTION_NAME_MAP.put("DATEDIFF", "DATEDIFF");
		FUNCTION_NAME_MAP.put("ADD", "+");
		FUNCTION_NAME_MAP.put("SUBTRACT", "-");
		FUNCTION_NAME_MAP.put("MULTIPLY", "*");
		FUNCTION_NAME_MAP.put("MOD", "%");
		FUNCTION_NAME_MAP.put("DIVIDE", "/");
		FUNCTION_NAME_MAP.put("CONCAT", "+");
		FUNCTION_NAME_MAP.put("SUB_STRING", "WtPK_substr3");
		FUNCTION_NAME_MAP.put("IN_STRING", "WtPK_instr");
		FUNCTION_NAME_MAP.put("REVERSE", "REVERSE");
		FUNCTION_NAME_MAP.put("GET_SECONDS", "DATEPART");
		FUNCTION_NAME_MAP.put("GET_MINUTES", "DATEPART");
		FUNCTION_NAME_MAP.put("GET_HOURS", "DATEPART");
		FUNCTION_NAME_MAP.put("GET_DAY", "DATEPART");
		FUNCTION_NAME_MAP.put("GET_MONTH", "DATEPART");
		FUNCTION_NAME_MAP.put("GET_YEAR", "DATEPART");
		FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_DAY", "/");
		FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_HOUR", "/");
		FUNCTION_NAME_MAP.put("MATCH_STRING", "IBAValuesPK_getMatchingStringValue");
		FUNCTION_NAME_MAP.put("MATCH_NUMBER", "IBAValuesPK_getMatchingNumberValue");
		FUNCTION_NAME_MAP.put("MATCH_TIMESTAMP", "IBAValuesPK_getMatchingDateValue");
		FUNCTION_NAME_MAP.put("PREFIX", "WtPK_prefix");
		FUNCTION_NAME_MAP.put("PREFIX400", "WtPK_prefix400");
                FUNCTION_NAME_MAP.put("LOGINPROPERTY", "LOGINPROPERTY");
                FUNCTION_NAME_MAP.put("XML_EXISTS", "exist");
                FUNCTION_NAME_MAP.put("XML_VALUE", "value");
	}

	/**
	 * Keys are the generic names that render as an operator between operands; the value names the
	 * arithmetic operation they are built from, so both time differences map to DIVIDE.
	 */
	private static HashMap infixMap = new HashMap();
	//Initialize the map
	static
	{
		infixMap.put("ADD", "ADD");
		infixMap.put("SUBTRACT", "SUBTRACT");
		infixMap.put("MULTIPLY", "MULTIPLY");
		infixMap.put("DIVIDE", "DIVIDE");
		infixMap.put("MOD", "MOD");
		infixMap.put("CONCAT", "CONCAT");
		infixMap.put("BITAND", "BITAND");
		infixMap.put("TIME_DIFFERENCE_IN_DAY", "DIVIDE");
		infixMap.put("TIME_DIFFERENCE_IN_HOUR", "DIVIDE");
	}

        public boolean getPropertyDefault(String property, boolean defaultValue)
        {
                boolean rv = defaultValue;
                // Implicit transactions default to true for this datastore whatever default the
                // caller passes.
                if ("wt.pom.implicitTransactions".equals(property))
                {
                        rv = true;
                }
                return rv;
        }

        public String getPropertyDefault(String property, String defaultValue)
        {
                String rv = defaultValue;
                if ("wt.pom.jdbc.driver".equals(property))
                {
                        rv = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                }
	        else if ("wt.pom.jdbc.url".equals(property))
                {
			rv = "jdbc:sqlserver:";
                }
		else if ("wt.pom.recoverableConnectionCodes".equals(property))
		{
			// SQL error codes listed here mark a connection as recoverable.
			rv = "6005";
		}
                return rv;
        }
	//////////////////////////
	//Implementation Methods//
	//////////////////////////

	/**
	 * Returns a List of ComputedColumnInfo for the provided BaseTableInfo
	 * @param bti - BaseTableInfo to create the ComputedColumns for
	 * @return List - a List of ComputedColumnInfo or null if no ComputedColumns are required
	 * @throws WTException - thrown when necessary data for building the columns is unavailable
	 */
	public List<ComputedColumnInfo> getComputedColumns(BaseTableInfo bti) throws WTException
	{
		List<ComputedColumnInfo> result = new ArrayList<ComputedColumnInfo> ();
		DatastoreUtilities.buildComputedColumnsUnique(this,bti,result);
		DatastoreUtilities.buildComputedColumnsNonUnique(this,bti,result);
		// Callers receive null rather than an empty list when neither builder added a column.
		if(result.size() == 0)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Returns the database-specific name of the given function. Names of user
	 * package functions (containing "PK_") are qualified with the user name expression.
	 * @param function - function to get the database-specific name of
	 * @return String - database-specific function name as String
	 */
	public String getSQLFunctionName(String function)
	{
		String sqlFname = super.getSQLFunctionName(function);
		// Only mapped names containing "PK_" are qualified with the user name expression; a null
		// mapping, meaning the function is unsupported here, passes through as null.
		if (sqlFname != null && sqlFname.indexOf("PK_") != -1) {
			sqlFname = getUserDefinedNameExpression(sqlFname);
		}

		return sqlFname;
	}

	/**
	 * Get the infix function for the given operation.
	 *
	 * @param	functionName	DatastoreInfo.ADD, .SUBTRACT, etc.
	 * @return	the name of the infix function, or null if the operation is not infix
	 */
	public String getInfixOperator(String functionName)
	{
		return (String)infixMap.get(functionName);
	}

	/////////////////////////////
	//Interface Dependent Methods
	/////////////////////////////

	/**
	 * Returns a string that when evaluated in the JDBC connection, evaluates to the
	 * default user (non-system) database prefix.
	 * @param name - name whose user portion is to be derived
	 * @return String - the user expression
	 */
	public String getUserDefinedNameExpression(String name)
	{
		StringBuffer userFunctionFullName = new StringBuffer();

		userFunctionFullName.append(USER_NAME_EXPRESSION).append('.');
		// Dots become underscores, so "Pkg.func" turns into "$USER_NAME.Pkg_func".
		userFunctionFullName.append(name.replace('.', '_')); // for SQL Server

		return userFunctionFullName.toString();
	}

	/**
	 * Returns a String containing the sql date pattern.
	 * @return String containing the sql date pattern.
	 */
	public String getDateFormat()
	{
		return DATEFORMAT;
	}

	/**
	 * Returns the java pattern used to parse java.util.Date values for this datastore.
	 * @return String containing the date pattern
	 */
	public String getUtilDateJavaParse()
	{
		return UTIL_DATE_JAVA_PARSE;
	}

	/**
	 * Returns a String containing the java date pattern to be used in SimpleDateFormat
         * for this datastore.
	 * @return String containing the java date pattern
	 */
	public String getDateJavaFormat()
	{
		return DATE_JAVA_FORMAT;
	}

	/**
	 * Returns the SQL DateFormat format pattern to be used in PreparedStatement.setObject()
	 * for this datastore.
	 * @return Int containing the date pattern
	 */
	public Object getDateSQLFormat()
	{
		return DATE_SQL_FORMAT;
	}

	/**
	 * Returns the java time format pattern for this datastore.
	 * @return String containing the literal Time pattern
	 */
	public String getTimeJavaFormat()
	{
		return TIME_JAVA_FORMAT;
	}

	/**
	 * Returns the SQL Time Format pattern to be used in PreparedStatement.setObject()
	 * for this datastore.
	 * @return Int containing the time pattern
	 */
	public Object getTimeSQLFormat()
	{
		return TIME_SQL_FORMAT;
	}

	/**
	 * Returns the java timestamp format pattern to be used in SimpleDateFormat for this datastore.
	 * @return String containing the timestamp pattern
	 */
	public String getTimeStampJavaFormat()
	{
		return TIMESTAMP_JAVA_FORMAT;
	}

	/**
	 * Returns the SQL Timestamp format pattern to be used in PreparedStatement.setObject()
	 * for this datastore.
	 * @return Int containing the timestamp pattern
	 */
	public Object getTimeStampSQLFormat()
	{
		return TIMESTAMP_SQL_FORMAT;
	}

	/**
	 * Returns the SQL Server equivalent of the java.sql.Types type.
	 * @param type - type to determine the String of
	 * @param length - length of the type (for STRING, BIGINT etc)
	 * @return String - the database specific String type
	 */
	public String getSQLTypeString(int type, int length)
	{
		return getSQLTypeString(type, length, false);
	}

	public String getSQLTypeString(int type, int length, boolean forPartition)
	{
		String returnVal = null;

		// Types not listed here, for example Types.DECIMAL, return null.
		switch (type)
		{
			// -767 and -766 are codes outside java.sql.Types; -767 always yields VARCHAR(8000)
			// whatever the length.
			case -767 :
				// Custom type code for a maximum size non-unicode string
				returnVal = "VARCHAR(" + MAX_COLUMN_BYTE_SIZE + ")";
				break;
			case -766 :
			case Types.BIGINT :
				returnVal = "BIGINT";
				break;
			case Types.NCHAR :
			case Types.CHAR :
				returnVal = "NCHAR(1)";
				break;
			case Types.NVARCHAR :
			case Types.VARCHAR :
				// Lengths arrive in bytes and are turned into characters before clamping; when
				// MAX_BYTES_PER_CHAR is 3, a length of 300 becomes NVARCHAR(100).
				if (MAX_BYTES_PER_CHAR > 1)
				{
					length /= MAX_BYTES_PER_CHAR;
				}
				// The bound check comes after the division, so the result stays in
				// 1..MAXSQLSTRINGSIZE characters even for zero or negative input.
				if (length > MAXSQLSTRINGSIZE)
				{
					length = MAXSQLSTRINGSIZE;
				}
				else if (length < 1)
				{
					length = 1;
				}

				// Partition columns of type VARCHAR stay non-unicode; everything else is nvarchar.
				if (type == Types.VARCHAR && forPartition)
				{
					returnVal = "VARCHAR(" + length + ")";
				}
				else
				{
					returnVal = "NVARCHAR(" + length + ")";
				}
				break;
			case Types.BIT :
				returnVal = "TINYINT";
				break;
			case Types.TINYINT :
			case Types.SMALLINT :
				returnVal = "SMALLINT";
				break;
			case Types.LONGVARBINARY :
			case Types.BLOB :
				returnVal = "IMAGE";
				break;
			case Types.NUMERIC :
				returnVal = "DECIMAL(" + MAX_DECIMAL_PRECISION + ")";
				break;
			case Types.INTEGER :
				returnVal = "INT";
				break;
			case Types.FLOAT :
			case Types.REAL :
				returnVal = "FLOAT(24)";
				break;
			case Types.DOUBLE :
				returnVal = "FLOAT(53)";
				break;
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				returnVal = "DATETIME";
				break;
			case Types.CLOB :
				returnVal = "IMAGE";
				break;
			case Types.SQLXML :
				returnVal = "XML";
				break;
		}

		return returnVal;
	}

	/**
	 * Return the maximum length supported for a SQL type
	 * @param sqlType the SQL type as in datastoreProperties.xml
	 * @return the maximum length supported to the given type
	 */
	public int getMaxLength(int sqlType)
	{
		return sqlType == Types.VARCHAR ? MAXSQLSTRINGSIZE : 0;
	}

	/**
	 * Returns the DDL prefix used to create a temporary table.
	 *
	 * @return String - temporary table DDL prefix
	 */
	protected String getCreateTemporaryTableDDLPrefix()
	{
		// The "#" prefix makes SQL Server create a session-local temporary table, so the table
		// name is appended straight after it.
		return "CREATE TABLE #";
	}

	/**
	 * Return the database-specific name for this column.
	 * @param column - name of the column
	 * @return String - database specific name for this column
	 */
	public String getDatastoreColumnNameExpression(String column)
	{
		String retString = null;

		if (column.toUpperCase().indexOf("DECODE") != -1)
		{

			String localCol = column;
			StringBuffer retStringBuffer = new StringBuffer();
			while (localCol.indexOf("(") != -1)
			{
				String temp1String = localCol.substring(0, localCol.indexOf("("));
				String functionName = null;
				if (temp1String.lastIndexOf(",") >= 0)
				{
					functionName = temp1String.substring(temp1String.lastIndexOf(",") + 1).trim().toUpperCase();
				}
				else
				{
					functionName = temp1String.trim().toUpperCase();
				}

				// Plain functions are renamed in place and the scan moves just past their "(", so
				// nested calls are reached in later passes; infix and DECODE calls are consumed
				// whole and replaced.
				if (!(isInfix(functionName)) && !(functionName.equals("DECODE")))
				{
					// Translate the function name and continue with its arguments
					String sqlFunctionName = getSQLFunctionName(functionName);
					if (sqlFunctionName == null)
					{
						sqlFunctionName = functionName;
					}
					// The text up to and including the last comma before the function name is
					// kept, so earlier arguments are copied as they were.
					retStringBuffer = retStringBuffer.append(temp1String.substring(0, temp1String.lastIndexOf(",") + 1) + sqlFunctionName);
					// Mapped names such as "CONVERT(varchar(4000)," already carry their opening
					// parenthesis; appending another would unbalance the expression.
					if (sqlFunctionName.indexOf("(") < 0)
					{
						retStringBuffer.append("(");
					}
					localCol = localCol.substring(localCol.indexOf("(") + 1);
				}
				else
				{
					String subFunctionExpression = getFullSubFunctionExpression(localCol);
					String convertedExp = null;
					if (isInfix(functionName))
					{
						convertedExp = getInFixExpression(subFunctionExpression);
					}
					else if (functionName.equals("DECODE"))
					{
						convertedExp = getDecodeAsCaseExpression(subFunctionExpression);
					}
					retStringBuffer = retStringBuffer.append(" " + convertedExp);
					// Skips exactly the text that was converted, so the rest of the expression is
					// scanned from just after the closing parenthesis of that call.
					localCol = localCol.substring(subFunctionExpression.length());
				}
			}

			// Whatever follows the last "(" (closing parentheses, trailing arguments) is copied
			// through untouched.
			retStringBuffer = retStringBuffer.append(localCol);

			retString = retStringBuffer.toString();

		}

		if (retString == null)
		{
			retString = super.getDatastoreColumnNameExpression(column);
		}

		return retString;
	}

	/**
	 * Calculates the varchar length needed to hold a value of the given
	 * SQL type when it is converted to a string.
	 *
	 * @param varcharType - JDBC type of the column
	 * @param length - the length of the column
	 * @return int - calculated column length
	 *
	 */
	public static int getVarcharLength(int varcharType, int length)
	{
		int myLength = 0;

		switch (varcharType)
		{

			case Types.BIT : // datatype BIT
				myLength = 4;
				break;

			case Types.INTEGER : // datatype INT
				// max length of int is 10 digits
				myLength = 12;
				break;

			case Types.FLOAT :
			case Types.REAL :
			case Types.DOUBLE :
				myLength = 60;
				break;

			case Types.TINYINT :
			case Types.SMALLINT :
				// datatype SMALLINT
				// max length of small int is 5 digits
				myLength = 6;
				break;

			case Types.BIGINT :
				// datatype BIGINT
				myLength = 20;
				break;

			case Types.NUMERIC : // datatype NUMERIC
				myLength = 40;
				break;

			case Types.VARCHAR : // datatype VARCHAR(length)
				// Unlike getSQLTypeString, no byte-per-char division happens here; the length is
				// only clamped to 1..MAXSQLSTRINGSIZE.
				if (length > MAXSQLSTRINGSIZE)
				{
					myLength = MAXSQLSTRINGSIZE;
				}
				else if (length < 1)
				{
					myLength = 1;
				}
				else
				{
					myLength = length;
				}

				break;

			case Types.DATE : // datatype DATE
			case Types.TIMESTAMP : // datatype DATE
			case Types.TIME : // datatype DATE
				myLength = 20;
				break;

			case Types.CHAR : // datatype CHAR
				myLength = 1;
				break;
		}
		return myLength;
	}

	/**
	 * Return the varchar length of the named column of the table.
	 * @param table - table to be investigated
	 * @param column - name of the column
	 * @throws WTException - thrown when necessary data for obtaining the length is unavailable
	 * @return int - the varchar length of the column, or 0 if the column is not found
	 */
	public static int getColumnVarcharLength(BaseTableInfo table, String column) throws WTException
	{
		int myLength = 0;
		ColumnDescriptor[] columns = table.getColumnDescriptors();
		// Column names compare case-insensitively and the first match wins; a name not found gives
		// 0.
		for (int i = 0; i < columns.length; i++)
		{
			if (column.equalsIgnoreCase(columns[i].getColumnName()))
			{
				myLength = getVarcharLength(columns[i].getSQLType(), columns[i].getLength());
				break;

			}
		}
		return myLength;
	}

	/**
	 * Retriever of the converted varchar length and returns the result.
	 * @param bti BaseTableInfo containing the information about the table to investigate
	 * @param entity String containing the column to retrieve the length of
	 * @throws WTException
	 * @return result
	 */
     	public int getConvertedVarcharLen(BaseTableInfo bti, String entity) throws WTException
	{
		int result = 0;
		String type;
		// A call is assumed only when "(" is not the first character and a comma follows it;
		// otherwise the entity is taken as "column,..." and the text before the first comma is the
		// column name.
		if (entity.indexOf("(") > 0 && entity.indexOf(",") > entity.indexOf("("))
		{
			String expression = getFullSubFunctionExpression(entity).trim();
			String functionName = expression.substring(0, expression.indexOf("(")).trim();
			type = functionName.toUpperCase();
			if (entity.indexOf(".") < 0)
			{
				if (type.startsWith("NVL") || type.startsWith("NULLIF"))
				{
					// NVL and NULLIF are unwrapped from the outermost "(" to the last ")" and
					// sized by their inner expression, so the result follows their first argument.
					expression = entity.substring(entity.indexOf("(") + 1, entity.lastIndexOf(')')).trim();
					result = getConvertedVarcharLen(bti, expression);
				}
				else
				{
					Class javaType = DatastoreFunction.getJavaType(type);
					if (javaType != null)
					{
						if (javaType.getName().equals("java.lang.String"))
						{
							result = -1;
						}
						else if (javaType.getName().equals("java.math.BigDecimal"))
						{
							//Values could be quite big
							result = 60;
						}
					}
				}
			}
		}
		else
		{
			// Throws StringIndexOutOfBoundsException when the entity holds no comma, since indexOf
			// returns -1.
			result = getColumnVarcharLength(bti, entity.substring(0, entity.indexOf(",")).trim());
		}
		return result;
	}
	/**
	 * Get a map of sql function to the corresponding sql name of this data store
	 */
	protected Map<String, String> getFunctionNameMap() {
		return FUNCTION_NAME_MAP;
	}

	public String getArtifactDir(String baseDir)
	{
		String subDir = getArtifactSubDir();
		return baseDir + subDir;
	}

	/**
	 * Returns the language specific subdirectory to store artifacts.
	 */
	public String getArtifactSubDir() {
		String thisName = WTStringUtilities.tail(getClass().getName(), '.');
		// Lower-cases only the first three characters of the simple class name, so SQLServer gives
		// "sqlServer"; names shorter than three characters throw.
		String subDir = thisName.substring(0, 3).toLowerCase() + thisName.substring(3);

		return subDir;
	}


	/*
         * {@inheritDoc}
         */
	public void buildCreateTableDDL(String tableName,
						String pkColName,
						String description,
						boolean temporary,
						String tableSpace,
						String idxTableSpace,
						String idxColumns,
						String primaryKey,
						StringBuilder stringBuilder) throws WTException {

		super.buildCreateTableDDL(tableName,
					pkColName,
					description,
					temporary,
					tableSpace,
					idxTableSpace,
					idxColumns,
					primaryKey,
					stringBuilder);
		// A non-null tableSpace is placed as an " ON <filegroup>" clause after the DDL the
		// superclass builds, so the superclass must not end the statement.
		if(tableSpace != null) {
			stringBuilder.append(" ON ").append(tableSpace);
		}
	}


	/*
         * {@inheritDoc}
         */
	public void buildCreateIndexDDL(String indexName,
						String tableName,
						String indexColumns,
						String tableSpace,
						String filterExpression,
						StringBuilder stringBuilder) throws WTException {
    			super.buildCreateIndexDDL(indexName,
							tableName,
							indexColumns,
							tableSpace,
							filterExpression,
							stringBuilder);
		if(tableSpace != null) {
			stringBuilder.append(" ON ").append(tableSpace);
		}

	}
}
