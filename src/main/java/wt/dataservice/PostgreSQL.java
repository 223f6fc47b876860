/*
 * Supplies the PostgreSQL-specific answers to the shared datastore layer: JDBC and transaction
 * defaults, date and time patterns, mappings from java.sql.Types codes to column types, and
 * translation of logical function names. Function names come from a static map and then pass
 * through getUserDefinedNameExpression, which replaces dots with underscores, so qualified names
 * become single identifiers. getDatastoreColumnNameExpression rewrites expressions containing
 * DECODE by walking them left to right. It renames ordinary calls and hands DECODE and infix
 * sub-expressions to inherited rewriters; any other expression goes to the superclass. Both static
 * maps are filled once at class load and shared by all instances.
 */
package wt.dataservice;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Datastore service for PostgreSQL.
 */
public class PostgreSQL extends AbstractDatastore
{

	public PostgreSQL()
	{

	}

	@Override
	public String getArtifactDir(String rootDir)
	{
		// No separator is inserted, so rootDir must already end with one. For example, rootDir
		// 'out/' with subdirectory 'db' gives 'out/db'; without the trailing slash it would give
		// 'outdb'.
		String subDir = getArtifactSubDir();
		return rootDir + subDir;
	}

	public boolean getPropertyDefault(String key, boolean defaultValue)
	{
		// Only wt.pom.implicitTransactions is forced to true; every other key returns
		// defaultValue.
		boolean result = defaultValue;
		if ("wt.pom.implicitTransactions".equals(key))
		{
			result = true;
		}
		return result;
	}

	public String getPropertyDefault(String key, String defaultValue)
	{
		// Keys other than the three below, null included, return defaultValue unchanged.
		String result = defaultValue;
		if ("wt.pom.jdbc.driver".equals(key))
		{
			result = "org.postgresql.Driver";
		}
		else if ("wt.pom.jdbc.url".equals(key))
		{
			result = "jdbc:postgresql:";
		}
		else if ("wt.pom.recoverableConnectionCodes".equals(key))
		{
			// 08000 connection_exception
			// 08003 connection_does_not_exist
			// 08006 connection_failure
			// 08001 sqlclient_unable_to_establish_sqlconnection
			// 08004 sqlserver_rejected_establishment_of_sqlconnection
			// 08007 transaction_resolution_unknown
			// 08P01 protocol_violation
			result = "08000,08003,08006,08001,08004,08007,08P01";
		}
		return result;
	}

	public String getDateFormat()
	{
		return DATE_FORMAT;
	}

	public String getDateJavaFormat()
	{
		return DATE_JAVA_FORMAT;
	}

	public String getUtilDateJavaParse()
	{
		return UTIL_DATE_JAVA_PARSE;
	}

	public Object getDateSQLFormat()
	{
		return DATE_SQL_FORMAT;
	}

	public String getTimeJavaFormat()
	{
		return TIME_JAVA_FORMAT;
	}

	public Object getTimeSQLFormat()
	{
		return TIME_SQL_FORMAT;
	}

	public String getTimeStampJavaFormat()
	{
		return TIMESTAMP_JAVA_FORMAT;
	}

	public Object getTimeStampSQLFormat()
	{
		return TIMESTAMP_SQL_FORMAT;
	}

	/**
	 * Returns null for codes with no case, such as FLOAT and DECIMAL, which the Oracle mapping
	 * does handle.
	 */
	public String getSQLTypeString(int columnType, int size)
	{
		String cType = null;
		switch (columnType)
		{
		case Types.TINYINT:
		case Types.SMALLINT:
			cType = "smallint";
			break;
		case Types.INTEGER:
			cType = "int";
			break;
		case Types.CHAR:
			// CHAR ignores size and always gives char(1).
			cType = "char(1)";
			break;
		case Types.VARCHAR:
			// size is clamped to 1..MAXSQLSTRINGSIZE without any message; e.g. size -3 gives
			// varchar(1).
			if (size > MAXSQLSTRINGSIZE) size = MAXSQLSTRINGSIZE;
			else if (size < 1) size = 1;
			cType = "varchar(" + size + ")";
			break;
		case -767:
			// This case ignores size and uses MAX_COLUMN_BYTE_SIZE rather than MAXSQLSTRINGSIZE,
			// giving varchar(8000).
			cType = "varchar(" + MAX_COLUMN_BYTE_SIZE + ")";
			break;
		case Types.BIGINT:
		case -766:
			cType = "bigint";
			break;
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.DATE:
			// Every temporal code maps to timestamp, so DATE columns also carry a time of day.
			cType = "timestamp";
			break;
		case Types.BIT:
			// BIT shares smallint with TINYINT and SMALLINT.
			cType = "smallint";
			break;
		case Types.BLOB:
			cType = "bytea";
			break;
		case Types.CLOB:
			cType = "text";
			break;
		case Types.REAL:
			cType = "real";
			break;
		case Types.DOUBLE:
			cType = "double precision";
			break;
		case Types.NUMERIC:
			cType = "numeric";
			break;
		case Types.SQLXML:
			cType = "xml";
			break;
		default:
			break;
		}

		return cType;
	}

	@Override
	public String getSQLFunctionName(String bfn)
	{
		// A null from the map passes through as null; this covers unknown names and names mapped
		// to null such as DECODE. Otherwise dots become underscores, so a mapped 'pkg.fn' would
		// come back as 'pkg_fn'.
		String sfn = super.getSQLFunctionName(bfn);
		return (sfn != null) ? getUserDefinedNameExpression(sfn) : null;
	}

	public String getUserDefinedNameExpression(String udn)
	{
		// Every dot is replaced, not only the first; a null udn throws NullPointerException.
		return udn.replace('.', '_');
	}

	/**
	 * Determine the maximum length in bytes for a column of the specified
		 * sqlType.
	 * 
	 * @param sqlType
	 *            an integer that identifies the column type
	 * @return the column's maximum length, or 0 if no max length makes sense
	 */
	public int getMaxLength(int sqlType)
	{
		// Only VARCHAR reports a limit; every other code, text and bytea included, gives 0.
		switch (sqlType)
		{
		case Types.VARCHAR:
			return MAXSQLSTRINGSIZE;
		default:
			break;
		}
		return 0;
	}

	@Override
	protected String getCreateTemporaryTableDDLPrefix()
	{
		return "create temporary table ";
	}

	@Override
	protected Map<String, String> getFunctionNameMap()
	{
		return FUNCTION_NAME_MAP;
	}

	@Override
	public String getInfixOperator(String operatorType)
	{
		// Returns null for names outside INFIX_MAP. Unlike in Oracle, the time-difference names
		// are not infix here.
		return INFIX_MAP.get(operatorType);
	}
	
    /**
     * Gets the datastore appropriate SQl column name expression
     * @param expression An expression involving columns that might include functions
     * @return An expression that will work for this datastore
     */
    public String getDatastoreColumnNameExpression(String expression)
    {
    	
    	// result stays null unless DECODE is found, and a null result sends the expression to the
    	// superclass at the end.
    	String result = null;

    	// The test is a case-insensitive substring search, so DECODE anywhere in the text, even
    	// inside a longer word, takes this path.
    	if(expression.toUpperCase().indexOf("DECODE") != -1)
    	{
    		String tempResult = "";
    		
    		String tempString = null;
    		// Each pass consumes either the text up to the next '(' or a whole infix or DECODE
    		// sub-expression, appending its rewrite to tempResult. The loop ends when no '('
    		// remains.
    		while((expression.indexOf("(")) != -1) 
    		{
    			// tempString is everything before the next '('. The function name is its last
    			// comma-separated piece, or all of it when it has no comma.
    			tempString = expression.substring(0, expression.indexOf("("));
    			String subFunction = null;
    			String sqlFunction = null;
    			if(tempString.lastIndexOf(",") >= 0)
    			{
    				subFunction = tempString.substring(tempString.lastIndexOf(",") + 1).trim().toUpperCase();
    				if(!isInfix(subFunction) && !subFunction.equals("DECODE"))
    				{
    					sqlFunction = getSQLFunctionName(subFunction);
    					// Text up to and including the comma is copied as is, followed by the
    					// mapped name. For example, 'x, NVL(y,0)' appends 'x,coalesce' and then
    					// '('.
    					tempResult += tempString.substring(0, tempString.lastIndexOf(",") + 1 ) + sqlFunction;
    					// A '(' is added only when the mapped name lacks one, so RANK, mapped to
    					// rank(), does not get a second opening parenthesis.
    					if(sqlFunction.indexOf('(') < 0) tempResult += "(";
    					// Drops the consumed text through the '(' so the next pass starts at the
    					// call's arguments.
    					expression = expression.substring(expression.indexOf("(") + 1);
    					continue;
    				}
    				else
    				{
    					// Infix and DECODE calls are rewritten whole: the full sub-expression is
    					// taken from the front of expression, converted, appended after a space
    					// and then cut off by its length.
    					String fullSubFunctionExpression = getFullSubFunctionExpression(expression);
    					String mappedQuery = null;
    					if(isInfix(subFunction))
    						mappedQuery = getInFixExpression(fullSubFunctionExpression);
    					else if (subFunction.equals("DECODE"))
    						mappedQuery = getDecodeAsCaseExpression(fullSubFunctionExpression);
    					tempResult +=  " " + mappedQuery;
    					expression = expression.substring(fullSubFunctionExpression.length());
    					continue;
    				}
    			}
    			else
    			{
    				// No comma: the whole trimmed prefix is the function name, e.g. LOWER in
    				// 'lower(DECODE(a,1,2,3))'.
    				subFunction = tempString.trim().toUpperCase();
    				if(!isInfix(subFunction) && !subFunction.equals("DECODE"))
    				{
    					// Tracing 'lower(DECODE(a,1,2,3))': this appends 'lower(' and leaves
    					// 'DECODE(a,1,2,3))'. If the next pass extracts DECODE(a,1,2,3), the
    					// trailing ')' is copied after the loop, giving '(lower( ' + rewrite +
    					// '))'.
    					sqlFunction = getSQLFunctionName(subFunction);
    					tempResult +=  sqlFunction;
    					if(sqlFunction.indexOf('(') < 0) tempResult += "(";
    					expression = expression.substring(expression.indexOf("(")+1);
    					continue;
    				}
    				else
    				{
    					String fullSubFunctionExpression = getFullSubFunctionExpression(expression);
    					String mappedQuery = null;
    					if(isInfix(subFunction))
    						mappedQuery = getInFixExpression(fullSubFunctionExpression);
    					else
    						if (subFunction.equals("DECODE"))
    							mappedQuery = getDecodeAsCaseExpression(fullSubFunctionExpression);
    					tempResult +=  " " + mappedQuery;
    					expression = expression.substring(fullSubFunctionExpression.length());
    					continue;
    				}
    			}
    		}
    		tempResult += expression;
    		// Remaining text, which contains no '(', is copied as is, and the whole rewrite is
    		// wrapped in one pair of parentheses.
    		result = "(" + tempResult + ")";

    	}

    	if(result == null) result = super.getDatastoreColumnNameExpression(expression);
    	return result;
    }

	
	/**
	 * Patterns use hyphen separators, and each Java pattern pairs with the SQL pattern of the same
	 * kind, e.g. yyyy-MM-dd with YYYY-MM-DD.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_JAVA_FORMAT = "yyyy-MM-dd";
	private static final String DATE_SQL_FORMAT = "YYYY-MM-DD";
	private static final String TIME_JAVA_FORMAT = "HH:mm:ss";
	private static final String TIME_SQL_FORMAT = "HH24:MI:SS";
	private static final String TIMESTAMP_JAVA_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String TIMESTAMP_SQL_FORMAT = "YYYY-MM-DD HH24:MI:SS";
	private static final String UTIL_DATE_JAVA_PARSE = "YYYY-MM-DD HH24:MI:SS";
	/**
	 * Used only for the -767 column type in getSQLTypeString.
	 */
	private static final int MAX_COLUMN_BYTE_SIZE = 8000;

	/**
	 * Filled once by the static block below and returned as is by getFunctionNameMap, so callers
	 * see the live map.
	 */
	private static final Map<String,String> FUNCTION_NAME_MAP = new HashMap<String,String>();
	private static final Map<String,String> INFIX_MAP;

	static {
		FUNCTION_NAME_MAP.put("ABS", "abs");
		FUNCTION_NAME_MAP.put("ADD", "+");
		FUNCTION_NAME_MAP.put("AVG", "avg");
		// BITAND maps to the & operator rather than to a function name.
		FUNCTION_NAME_MAP.put("BITAND", "&");
		FUNCTION_NAME_MAP.put("CEIL", "ceil");
		FUNCTION_NAME_MAP.put("COALESCE", "coalesce");
		FUNCTION_NAME_MAP.put("CONCAT","\174\174");
		FUNCTION_NAME_MAP.put("CONVERT", "convert");
		FUNCTION_NAME_MAP.put("COUNT", "count");
		FUNCTION_NAME_MAP.put("DATEDIFF", "datediff");
		// DECODE and NLSSORT map to null, so getSQLFunctionName returns null for them. DECODE is
		// handled by the CASE rewrite in getDatastoreColumnNameExpression instead.
		FUNCTION_NAME_MAP.put("DECODE", null);
		FUNCTION_NAME_MAP.put("DIVIDE", "/");
		FUNCTION_NAME_MAP.put("FLOOR", "floor");
		// All six GET_ names share date_part; the field to extract is not part of the mapped name.
		FUNCTION_NAME_MAP.put("GET_DAY", "date_part");
		FUNCTION_NAME_MAP.put("GET_HOURS", "date_part");
		FUNCTION_NAME_MAP.put("GET_MINUTES", "date_part");
		FUNCTION_NAME_MAP.put("GET_MONTH", "date_part");
		FUNCTION_NAME_MAP.put("GET_SECONDS", "date_part");
		FUNCTION_NAME_MAP.put("GET_YEAR", "date_part");
		FUNCTION_NAME_MAP.put("IN_STRING","in_string");
		FUNCTION_NAME_MAP.put("LENGTH", "length");
		FUNCTION_NAME_MAP.put("LOG","log");
		FUNCTION_NAME_MAP.put("LOWER", "lower");
		FUNCTION_NAME_MAP.put("LPAD", "lpad");
		FUNCTION_NAME_MAP.put("LTRIM", "ltrim");
		FUNCTION_NAME_MAP.put("LTRIM_BLANK", "ltrim");
		// These names already use underscores where the Oracle map uses dots, so
		// getUserDefinedNameExpression leaves them unchanged.
		FUNCTION_NAME_MAP.put("MATCH_NUMBER", "IBAValuesPK_getMatchingNumberValue");
		FUNCTION_NAME_MAP.put("MATCH_STRING", "IBAValuesPK_getMatchingStringValue");
		FUNCTION_NAME_MAP.put("MATCH_TIMESTAMP", "IBAValuesPK_getMatchingDateValue");
		FUNCTION_NAME_MAP.put("MAX", "max");
		FUNCTION_NAME_MAP.put("MIN", "min");
		FUNCTION_NAME_MAP.put("MOD", "mod");
		FUNCTION_NAME_MAP.put("MULTIPLY", "*");
		FUNCTION_NAME_MAP.put("NLSSORT", null);
		FUNCTION_NAME_MAP.put("NULLIF", "nullif");
		// NULL_VALUE and NVL both become coalesce.
		FUNCTION_NAME_MAP.put("NULL_VALUE", "coalesce");
		FUNCTION_NAME_MAP.put("NVL", "coalesce");
		FUNCTION_NAME_MAP.put("PREFIX", "WTPrefixPK_Prefix");
		FUNCTION_NAME_MAP.put("PREFIX400", "WTPrefixPK_Prefix400");
		FUNCTION_NAME_MAP.put("RANK", "rank()");
		FUNCTION_NAME_MAP.put("REVERSE", "reverse");
		FUNCTION_NAME_MAP.put("ROUND","round");
		FUNCTION_NAME_MAP.put("RTRIM","rtrim");
		FUNCTION_NAME_MAP.put("RTRIM_BLANK","rtrim");
		FUNCTION_NAME_MAP.put("SIGN","sign");
		FUNCTION_NAME_MAP.put("SOUNDEX","soundex");
		FUNCTION_NAME_MAP.put("STDDEV", "stddev");
		FUNCTION_NAME_MAP.put("SUB_STRING","substring");
		FUNCTION_NAME_MAP.put("SUBTRACT", "-");
		FUNCTION_NAME_MAP.put("SUM", "sum");
		// SYSDATE becomes statement_timestamp, which PostgreSQL evaluates as the start time of the
		// current statement.
		FUNCTION_NAME_MAP.put("SYSDATE", "statement_timestamp");
		FUNCTION_NAME_MAP.put("XML_EXISTS", "xpath_exists");
		FUNCTION_NAME_MAP.put("XML_VALUE", "xpath");
		FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_DAY","time_difference_in_day");
		FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_HOUR","time_difference_in_hour");
		FUNCTION_NAME_MAP.put("TO_CHAR", "to_char");
		// TO_DATE maps to to_timestamp, matching the timestamp type every temporal column gets.
		FUNCTION_NAME_MAP.put("TO_DATE", "to_timestamp");
		FUNCTION_NAME_MAP.put("TO_NUMBER", "to_number");
		FUNCTION_NAME_MAP.put("TRUNC","trunc");
		FUNCTION_NAME_MAP.put("UPPER", "upper");

	}

	static {
		// Static blocks run in textual order at class load, so both maps are filled before any
		// instance can use them.
		INFIX_MAP = new HashMap<String,String>();
		INFIX_MAP.put("ADD","ADD");
		INFIX_MAP.put("CONCAT","CONCAT");
		INFIX_MAP.put("DIVIDE","DIVIDE");
		INFIX_MAP.put("MULTIPLY","MULTIPLY");
		INFIX_MAP.put("SUBTRACT","SUBTRACT");
	}
}
