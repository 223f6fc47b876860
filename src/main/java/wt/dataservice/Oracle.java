/*
 * Supplies the Oracle-specific answers the shared datastore layer asks for: JDBC property
 * defaults, date and time patterns, mappings from java.sql.Types codes to Oracle column types, and
 * the trailing clauses of CREATE TABLE and CREATE INDEX statements. Two static tables, filled once
 * when the class loads, translate logical function names to Oracle SQL text and mark which logical
 * operators are written infix. Instances hold no state of their own, so every instance shares
 * these tables. The DDL builders let the superclass run first on the caller's buffer, then append
 * Oracle storage clauses to it.
 */
package wt.dataservice;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import wt.util.WTException;

public class Oracle
	extends	AbstractDatastore
{
	/**
	 * Overrides whatever value the caller passed for the driver, URL and lost-connection-code
	 * keys. Any other key, null included, returns compareValue unchanged.
	 */
	public String getPropertyDefault(String	prop, String compareValue)
	{
		String	returnValue;

		returnValue = compareValue;

		if ("wt.pom.jdbc.driver".equals(prop) == true) {
			returnValue = "oracle.jdbc.OracleDriver";
		}
		else if ("wt.pom.jdbc.url".equals(prop) == true) {
			returnValue = "jdbc:oracle:thin:";
		}
		else if ("wt.pom.lostConnectionCodes".equals(prop) == true) {
			returnValue = "1012,3113,3114,12571,17002,17401,17008,17410";
		}

		return returnValue;
	}



	/**
	 * Returns null for any operator not put in infixMap by the static block, such as MOD.
	 * TIME_DIFFERENCE_IN_DAY and TIME_DIFFERENCE_IN_HOUR resolve to SUBTRACT and MULTIPLY.
	 */
	public 	String	getInfixOperator(String operatorType)	{
		return	(String)infixMap.get(operatorType);
	}

	/**
	 * Oracle keeps user-defined names exactly as given, dots included, whereas PostgreSQL turns
	 * dots into underscores.
	 */
	public 	String	getUserDefinedNameExpression(String name)	{
		return	name;
	}

	/**
	 * Each accessor returns a constant from the bottom of the class. The Java and SQL patterns
	 * pair up, e.g. DATE_JAVA_FORMAT yyyy:MM:dd with DATE_SQL_FORMAT YYYY:MM:DD.
	 */
	public 	String	getDateFormat()	{ return	DATEFORMAT;	}
	public 	String	getDateJavaFormat()	{ return	DATE_JAVA_FORMAT;	}
	public 	String	getUtilDateJavaParse()	{ return	UTIL_DATE_JAVA_PARSE;	}
	public 	Object	getDateSQLFormat()	{ return	DATE_SQL_FORMAT;	}
	public 	String getTimeJavaFormat()	{ return	TIME_JAVA_FORMAT;	}
	public 	Object getTimeSQLFormat()	{ return	TIME_SQL_FORMAT;	}
	public 	String getTimeStampJavaFormat()	{ return	TIMESTAMP_JAVA_FORMAT;	}
	public 	Object getTimeStampSQLFormat()	{ return	TIMESTAMP_SQL_FORMAT;	}
	
	/**
	 * Returns null for any type code with no case here, such as LONGVARCHAR or ARRAY. size matters
	 * only for VARCHAR.
	 */
	public	String	getSQLTypeString(int columnType, int size) {
        String cType = null;
        switch(columnType) {
		case Types.BLOB:
		// The older BLOB code is handled exactly like Types.BLOB.
		case ORACLE_8_0_BLOB_TYPE:
			cType = "BLOB";
			break;
		case Types.CLOB:
			cType = "CLOB";
			break;
		case Types.CHAR:
			// CHAR ignores size and always gives CHAR(3).
			cType = "CHAR(3)";
			break;
		case Types.VARCHAR:
			// size is clamped into 1..MAXSQLSTRINGSIZE. For example, size 0 prints a notice to
			// standard output and yields VARCHAR2(1), while an oversize value silently yields
			// VARCHAR2(MAXSQLSTRINGSIZE).
			if (size > MAXSQLSTRINGSIZE) size = MAXSQLSTRINGSIZE;
			else if (size < 1) {
				System.out.println("String length of " + size + " below minimum of 1.");
				size = 1;
			}
			cType = "VARCHAR2(" + String.valueOf(size) + ")";
			break;
		case -767:
			// This code ignores size and always takes the largest VARCHAR2 length.
			cType = "VARCHAR2(" + MAXSQLSTRINGSIZE + ")";
			break;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
			// All three temporal codes share Oracle DATE, so a TIME value is stored in a column
			// that also carries a date part.
			cType = "DATE";
			break;
		case Types.BIT:
			cType = "NUMBER(1)";
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case -766:
			// Integer codes and -766 map to plain NUMBER with no precision, the same type the
			// decimal and floating codes below get.
			cType = "NUMBER";
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.REAL:
			cType = "NUMBER";
			break;
		case Types.SQLXML:
			cType = "XMLTYPE";
			break;
		default:
			break;
		}

		return cType;
	}

	
	/**
	 * Return the SQL character string type name for columns of the
	 * specified length and for the chosen policy.
	 * @param length the desired length of the new string column, if possible
	 * @param fixed if true use the fixed length string if available
	 * @return a valid SQL type name
	 *
	 * The size is the length times the maximum bytes per character,
	 * capped at the maximum SQL string size.
	 */
	public String getStringSQLType(int length, boolean fixed)
	{
		// A length below 1 counts as 1, so length 0 or -4 gives MAX_BYTES_PER_CHAR bytes before
		// the cap.
		int size = Math.min(MAXSQLSTRINGSIZE, Math.max(1, length)*MAX_BYTES_PER_CHAR);

		StringBuilder buf = new StringBuilder();
		// The result is CHAR(n) or VARCHAR(n), with n counted in bytes rather than characters.
		buf.append(fixed ? "CHAR" : "VARCHAR");
		buf.append('(').append(size).append(')');
		return buf.toString();
	}

	/**
	 * Determine if a sqlType requires large object operations (e.g., LOB, BLOB, CLOB)
	 * @param sqlType the desired java.sql.Types value
	 * @return true if an LOB operation is required
	 */
	public static boolean isSqlTypeLob(int sqlType)
	{
		// The two BLOB codes and CLOB count as LOB here; XMLTYPE returns false.
		switch (sqlType) {
		case Types.BLOB:
		case ORACLE_8_0_BLOB_TYPE:
		case Types.CLOB:
			return true;
		}
		return false;
	}

	/**
	 * Determine the maximum length in bytes for a column of the specified sqlType.
	 * This method provides a max length only if it makes sense for a datastore.
	 * @param sqlType an integer that identifies the column type
	 * @return the column's maximum length, or 0 if no max length makes sense
	 */
	public int getMaxLength(int sqlType)
	{
		// Only VARCHAR has a limit here; CLOB, BLOB and every other code report 0.
		switch (sqlType) {
		case Types.VARCHAR:
			return MAXSQLSTRINGSIZE;
		default:
			break;
		}
		return 0;
	}
	
	public	String	getArtifactSubDir() {
		return	"sql";
	}
	
	public void buildCreateTableDDL(String tableName, String options, String primaryKeyName,
			boolean logging, String tableSpace, String storage,
			String indexTableSpace, String indexStorage, StringBuilder ddlBuffer) throws WTException {
		// The superclass call runs first, so everything below is appended after whatever it wrote
		// into ddlBuffer. The order is table TABLESPACE, table STORAGE, primary-key index clauses,
		// then NOLOGGING. For example, tableSpace USERS, storage 64K, logging false and no key
		// name append ' TABLESPACE USERS STORAGE(INITIAL 64K NEXT 64K PCTINCREASE 0) NOLOGGING'.
		super.buildCreateTableDDL(tableName, options, primaryKeyName, logging, tableSpace, 
				storage, indexTableSpace, indexStorage, ddlBuffer);
		if (tableSpace != null) ddlBuffer.append(" TABLESPACE ").append(tableSpace);
		if (storage != null) {
			// The same value serves as both INITIAL and NEXT extent, and PCTINCREASE 0 keeps later
			// extents at that size.
			ddlBuffer.append(" STORAGE(INITIAL ").append(storage);
			ddlBuffer.append(" NEXT ").append(storage).append(" PCTINCREASE 0)");
		}
		// Index tablespace and storage are used only when a primary key name is given; otherwise
		// they are ignored.
		if (primaryKeyName != null) {
			ddlBuffer.append(" ENABLE PRIMARY KEY USING INDEX");
			if (indexTableSpace != null) ddlBuffer.append(" TABLESPACE ").append(indexTableSpace);
			if (indexStorage != null) {
				ddlBuffer.append(" STORAGE(INITIAL ").append(indexStorage);
				ddlBuffer.append(" NEXT ").append(indexStorage).append(" PCTINCREASE 0)");
			}
		}
		if (!logging) ddlBuffer.append(" NOLOGGING");
	}

	public void buildCreateIndexDDL(String idxName, String tableName, String options,
			String tableSpace, String storage, StringBuilder ddlBuffer) throws WTException {
		// Same order as the table builder: superclass text first, then TABLESPACE, then STORAGE. A
		// null argument leaves its clause out.
		super.buildCreateIndexDDL(idxName, tableName, options, tableSpace, storage, ddlBuffer);
		if (tableSpace != null) ddlBuffer.append(" TABLESPACE ").append(tableSpace);
		if (storage != null) {
			ddlBuffer.append(" STORAGE(INITIAL ").append(storage);
			ddlBuffer.append(" NEXT ").append(storage).append(" PCTINCREASE 0)");
		}
	}

	protected String getCreateTemporaryTableDDLPrefix() {
		return "CREATE TEMPORARY TABLE ";
	}

	@Override
	protected Map<String, String> getFunctionNameMap() {
		return FUNCTION_NAME_MAP;
	}

	private static final	String	DATEFORMAT	= "dd MM yyyy HH:mm:ss";
	private static final	String	DATE_JAVA_FORMAT	= "yyyy:MM:dd";
	private static final	String	TIME_JAVA_FORMAT	= "HH:mm:ss";
	private static final	String	TIMESTAMP_JAVA_FORMAT	= "yyyy:MM:dd:HH:mm:ss";
	private static final	String	DATE_SQL_FORMAT	= "YYYY:MM:DD";
	private static final	String	TIME_SQL_FORMAT	= "HH24:MI:SS";
	private static final	String	TIMESTAMP_SQL_FORMAT	= "YYYY:MM:DD:HH24:MI:SS";
	private static final	String	UTIL_DATE_JAVA_PARSE	= "yyyy:MM:dd:HH:mm:ss";

	/**
	 * Older BLOB type code, treated like Types.BLOB by getSQLTypeString and isSqlTypeLob.
	 */
	private static final	int	ORACLE_8_0_BLOB_TYPE	= -11;
	
	/**
	 * Mutable static tables shared by all instances and filled once by the static block below.
	 * getFunctionNameMap hands out this map itself, not a copy.
	 */
	private static HashMap<String,String> FUNCTION_NAME_MAP = new HashMap<String,String>();
	private static HashMap infixMap = new HashMap();

	static {

		FUNCTION_NAME_MAP.put("COALESCE", "COALESCE");
		FUNCTION_NAME_MAP.put("RANK", "RANK()");
		FUNCTION_NAME_MAP.put("CEIL", "CEIL");
		FUNCTION_NAME_MAP.put("DECODE","DECODE");
		FUNCTION_NAME_MAP.put("LOG","LOG");
		FUNCTION_NAME_MAP.put("FLOOR","FLOOR");
		FUNCTION_NAME_MAP.put("SIGN","SIGN");
		FUNCTION_NAME_MAP.put("ROUND","ROUND");
		FUNCTION_NAME_MAP.put("ABS","ABS");
		FUNCTION_NAME_MAP.put("TRUNC","TRUNC");
		FUNCTION_NAME_MAP.put("UPPER", "UPPER");
		FUNCTION_NAME_MAP.put("LOWER", "LOWER");
		FUNCTION_NAME_MAP.put("LTRIM","LTRIM");
		FUNCTION_NAME_MAP.put("LPAD", "LPAD");
		// The _BLANK trim variants, like NULL_VALUE and NVL further down, reuse the SQL function
		// of a plain name, so several logical names share one function.
		FUNCTION_NAME_MAP.put("LTRIM_BLANK","LTRIM");
		FUNCTION_NAME_MAP.put("RTRIM","RTRIM");
		FUNCTION_NAME_MAP.put("RTRIM_BLANK","RTRIM");
		FUNCTION_NAME_MAP.put("SOUNDEX","SOUNDEX");
		FUNCTION_NAME_MAP.put("LENGTH","LENGTH");
		FUNCTION_NAME_MAP.put("TO_CHAR", "TO_CHAR");
		FUNCTION_NAME_MAP.put("TO_DATE", "TO_DATE");
		FUNCTION_NAME_MAP.put("TO_NUMBER", "TO_NUMBER");
		FUNCTION_NAME_MAP.put("SYSDATE", "SYSDATE");
		FUNCTION_NAME_MAP.put("AVG", "AVG");
		FUNCTION_NAME_MAP.put("MAX", "MAX");
		FUNCTION_NAME_MAP.put("MIN", "MIN");
		FUNCTION_NAME_MAP.put("SUM", "SUM");
		FUNCTION_NAME_MAP.put("COUNT", "COUNT");
		FUNCTION_NAME_MAP.put("STDDEV", "STDDEV");
		FUNCTION_NAME_MAP.put("BITAND", "BITAND");
		FUNCTION_NAME_MAP.put("NLSSORT", "NLSSORT");
		FUNCTION_NAME_MAP.put("NULLIF", "NULLIF");
		FUNCTION_NAME_MAP.put("NULL_VALUE", "NVL");
		FUNCTION_NAME_MAP.put("NVL", "NVL");
		// CONVERT and DATEDIFF are stored with null values, so get returns null just as for an
		// absent key, while containsKey reports them as present.
		FUNCTION_NAME_MAP.put("CONVERT", null);
		FUNCTION_NAME_MAP.put("DATEDIFF", null);
		FUNCTION_NAME_MAP.put("ADD", "+");
		FUNCTION_NAME_MAP.put("SUBTRACT", "-");
		FUNCTION_NAME_MAP.put("MULTIPLY", "*");
		FUNCTION_NAME_MAP.put("DIVIDE", "/");
		FUNCTION_NAME_MAP.put("MOD", "MOD");
		FUNCTION_NAME_MAP.put("CONCAT", "\174\174");
		FUNCTION_NAME_MAP.put("SUB_STRING","SUBSTR");
		FUNCTION_NAME_MAP.put("IN_STRING","INSTR");
		FUNCTION_NAME_MAP.put("REVERSE", "WTReversePK.reverseChars");
		// The six GET_ names share a partial expression that opens TO_NUMBER( and leaves it
		// unclosed.
		FUNCTION_NAME_MAP.put("GET_SECONDS", "TO_NUMBER(TO_CHAR");
		FUNCTION_NAME_MAP.put("GET_MINUTES", "TO_NUMBER(TO_CHAR");
		FUNCTION_NAME_MAP.put("GET_HOURS", "TO_NUMBER(TO_CHAR");
		FUNCTION_NAME_MAP.put("GET_DAY", "TO_NUMBER(TO_CHAR");
		FUNCTION_NAME_MAP.put("GET_MONTH", "TO_NUMBER(TO_CHAR");
		FUNCTION_NAME_MAP.put("GET_YEAR", "TO_NUMBER(TO_CHAR");
		// The time-difference names map to plain operators, matching their infixMap entries
		// SUBTRACT and MULTIPLY.
		FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_DAY", "-");
		FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_HOUR", "*");
		FUNCTION_NAME_MAP.put("MATCH_STRING", "IBAValuesPK.getMatchingStringValue");
		FUNCTION_NAME_MAP.put("MATCH_NUMBER", "IBAValuesPK.getMatchingNumberValue");
		FUNCTION_NAME_MAP.put("MATCH_TIMESTAMP", "IBAValuesPK.getMatchingDateValue");
		FUNCTION_NAME_MAP.put("CONTAINS","CONTAINS");
		FUNCTION_NAME_MAP.put("PREFIX", "WTPrefixPK.Prefix");
		FUNCTION_NAME_MAP.put("PREFIX400", "WTPrefixPK.Prefix400");

		FUNCTION_NAME_MAP.put("XML_EXISTS", "EXISTSNODE");
		FUNCTION_NAME_MAP.put("XML_VALUE", "XMLQUERY");

		// Keys are the logical names getInfixOperator accepts; values are the operator names they
		// resolve to.
		infixMap.put("ADD","ADD");
		infixMap.put("SUBTRACT","SUBTRACT");
		infixMap.put("MULTIPLY","MULTIPLY");
		infixMap.put("DIVIDE","DIVIDE");
		infixMap.put("CONCAT","CONCAT");
		infixMap.put("TIME_DIFFERENCE_IN_DAY","SUBTRACT");
		infixMap.put("TIME_DIFFERENCE_IN_HOUR","MULTIPLY");
	}

}
