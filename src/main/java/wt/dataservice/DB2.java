/*
 * Supplies the DB2-specific parts of the datastore layer: default JDBC settings, date and time
 * patterns, DB2 type names and text widths for java.sql.Types codes, a map from generic function
 * names to DB2 ones, and DDL for declared temporary tables. The two static maps are filled once
 * when the class loads and are shared by every instance. The largest part builds computed columns
 * for unique indexes. getComputedColumns asks buildComputedColumnsUnique for expressions over
 * nullable columns and function entries, each wrapped in VALUE with a fallback built from
 * CHAR(idA2A2), then appends the non-unique ones from DatastoreUtilities. NVL and NULLIF argument
 * lists are split by getParamsForScalarFunction, typed by getFirstArgSQLTypeInScalar and sized by
 * getConvertedVarcharLen, while getRowByteLength gives the row estimate that isSqlTypeClob checks.
 */
package wt.dataservice;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import wt.introspection.BaseTableInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.DatabaseInfo;
import wt.introspection.WTIntrospector;
import wt.util.UserMessage;
import wt.util.WTException;

/**
 * This class is responsible for interaction with the DB2 database.
 */
public class DB2 extends AbstractDatastore {

  /**
   * Pattern returned by getDateFormat; day, month and year are separated by spaces and the time by
   * colons, unlike the colon-only patterns below.
   */
  private static final String DATEFORMAT = "dd MM yyyy HH:mm:ss";
  /** date string format used for DB2 **/
  static final private String DATE_JAVA_FORMAT = "yyyy:MM:dd";
  /** time string format used for DB2 **/
  static final private String TIME_JAVA_FORMAT = "HH:mm:ss";
  /** datetime (timeStamp) string format used for DB2 **/
  static final private String TIMESTAMP_JAVA_FORMAT = "yyyy:MM:dd:HH:mm:ss";
  /** date SQL string format used for DB2 **/
  static final private String DATE_SQL_FORMAT = "YYYY:MM:DD";
  /** time SQL string format used for DB2 **/
  static final private String TIME_SQL_FORMAT = "HH24:MI:SS";
  /** timestamp SQL string format used for DB2 **/
  static final private String TIMESTAMP_SQL_FORMAT = "YYYY:MM:DD:HH24:MI:SS";
  /** used for parsing a timestamp using DB2 */
  private static final String UTIL_DATE_JAVA_PARSE = "yyyy:MM:dd:HH:mm:ss";

  /**
   * The maximum precision (number of digits) for a decimal SQLType in DB2.
   **/
  private static final int MAX_DECIMAL_PRECISION = 28;
  /**
   * The mapping between Windchill function names and DB2 function names
   */
  private static HashMap<String, String> FUNCTION_NAME_MAP = new HashMap<String, String>();
  /**
   * Maps a generic operation key to the operation name returned by getInfixOperator; it is raw
   * typed, so values are cast to String on read, and both time-difference keys resolve to
   * SUBTRACT.
   */
  private static HashMap infixMap = new HashMap();
  /**
   * A function based index is prefixed with this string when used as the name of a computed column in the base table.
   */
  public final static String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_PREFIX = "WT_FBI_COMPUTE";
  /**
   * Used to separate portions of the name supplied when creating a unique computed column in the base table when a function based index is
   * detected.
   */
  private static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_SEPERATOR = "_";
  /**
   * Prefix for an index value that is present: in VALUE('U' || expr, 'V' || CHAR(idA2A2)) a
   * present value starts with U and a null one is replaced by V plus the row id, so the two forms
   * cannot be equal.
   */
  private static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE = "U";
  /**
   * Prefix for the row-id fallback that stands in for a null index value.
   */
  private static final String FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX = "V";
  public static final char SINGLE_QUOTE = '\'';
  public static final String CONCATENATE = " || ";
  /**
   * Appended to a nullable column's name to name its computed column, e.g. column name gives
   * nameWC.
   */
  public static final String UNIQUE_NULL_COMPUTED_COLUMN_NAME_SUFFFIX = "WC";
  /**
   * VARCHAR length above which isSqlTypeClob can report a column.
   */
  private static final int ROW_BYTE_LIMIT_VARCHAR_LENGTH_LIMIT = 1000;
  /**
   * Width of the -767 type: getSQLTypeString declares it VARCHAR(4000) directly, and
   * getColumnByteLength adds 5 to this value.
   */
  private static final int SMALLBLOB_VARCHAR_LENGTH = 4000;
  /**
   * Row size limit that isSqlTypeClob compares against the estimate from getRowByteLength.
   */
  public static final int MAX_ROW_BYTE_LENGTH = 32768;

  static {
    // Keys are generic function names and values are the text written into DB2 SQL. Some values
    // are operators or packaged routines rather than plain names, e.g. ADD gives + and SUB_STRING
    // gives WtPK_substr3. NLSSORT and CONTAINS map to null, so a HashMap get on them returns null,
    // just as it does for an absent key.
    FUNCTION_NAME_MAP.put("COALESCE", "COALESCE");
    FUNCTION_NAME_MAP.put("RANK", "RANK()");
    FUNCTION_NAME_MAP.put("CEIL", "CEIL");
    FUNCTION_NAME_MAP.put("DECODE", "DECODE");
    FUNCTION_NAME_MAP.put("LOG", "LOG");
    FUNCTION_NAME_MAP.put("FLOOR", "FLOOR");
    FUNCTION_NAME_MAP.put("SIGN", "SIGN");
    FUNCTION_NAME_MAP.put("ROUND", "ROUND");
    FUNCTION_NAME_MAP.put("ABS", "ABS");
    FUNCTION_NAME_MAP.put("TRUNC", "TRUNC");
    FUNCTION_NAME_MAP.put("UPPER", "UPPER");
    FUNCTION_NAME_MAP.put("LOWER", "LOWER");
    FUNCTION_NAME_MAP.put("LTRIM", "LTRIM");
    FUNCTION_NAME_MAP.put("LPAD", "LPAD60");
    FUNCTION_NAME_MAP.put("LTRIM_BLANK", "LTRIM");
    FUNCTION_NAME_MAP.put("RTRIM", "RTRIM");
    FUNCTION_NAME_MAP.put("RTRIM_BLANK", "RTRIM");
    FUNCTION_NAME_MAP.put("SOUNDEX", "SOUNDEX");
    FUNCTION_NAME_MAP.put("LENGTH", "LENGTH");
    FUNCTION_NAME_MAP.put("TO_CHAR", "TO_CHAR");
    FUNCTION_NAME_MAP.put("TO_DATE", "TO_DATE");
    // TO_NUMBER becomes INT, so converted values come out as integers.
    FUNCTION_NAME_MAP.put("TO_NUMBER", "INT");
    FUNCTION_NAME_MAP.put("SYSDATE", "CURRENT DATE");
    FUNCTION_NAME_MAP.put("AVG", "AVG");
    FUNCTION_NAME_MAP.put("MAX", "MAX");
    FUNCTION_NAME_MAP.put("MIN", "MIN");
    FUNCTION_NAME_MAP.put("SUM", "SUM");
    FUNCTION_NAME_MAP.put("COUNT", "COUNT");
    FUNCTION_NAME_MAP.put("STDDEV", "STDDEV");
    FUNCTION_NAME_MAP.put("BITAND", "BITAND");
    FUNCTION_NAME_MAP.put("NLSSORT", null);
    FUNCTION_NAME_MAP.put("NULLIF", "NULLIF");
    FUNCTION_NAME_MAP.put("NULL_VALUE", "VALUE");
    FUNCTION_NAME_MAP.put("NVL", "NVL");
    FUNCTION_NAME_MAP.put("CONVERT", "CAST");
    FUNCTION_NAME_MAP.put("DATEDIFF", "DATEDIFF");
    FUNCTION_NAME_MAP.put("ADD", "+");
    FUNCTION_NAME_MAP.put("SUBTRACT", "-");
    FUNCTION_NAME_MAP.put("MULTIPLY", "*");
    FUNCTION_NAME_MAP.put("DIVIDE", "/");
    FUNCTION_NAME_MAP.put("CONCAT", "||");
    FUNCTION_NAME_MAP.put("SUB_STRING", "WtPK_substr3");
    FUNCTION_NAME_MAP.put("IN_STRING", "WtPK_instr");
    FUNCTION_NAME_MAP.put("REVERSE", "WTReversePK_reverseChars");
    FUNCTION_NAME_MAP.put("GET_SECONDS", "SECOND");
    FUNCTION_NAME_MAP.put("GET_MINUTES", "MINUTE");
    FUNCTION_NAME_MAP.put("GET_HOURS", "HOUR");
    FUNCTION_NAME_MAP.put("GET_DAY", "DAY");
    FUNCTION_NAME_MAP.put("GET_MONTH", "MONTH");
    FUNCTION_NAME_MAP.put("GET_YEAR", "YEAR");
    FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_DAY", "TIMESTAMPDIFF");
    FUNCTION_NAME_MAP.put("TIME_DIFFERENCE_IN_HOUR", "TIMESTAMPDIFF");
    FUNCTION_NAME_MAP.put("MATCH_STRING", "IBAValuesPK_getMatchingStringValue");
    FUNCTION_NAME_MAP.put("MATCH_NUMBER", "IBAValuesPK_getMatchingNumberValue");
    FUNCTION_NAME_MAP.put("MATCH_TIMESTAMP", "IBAValuesPK_getMatchingDateValue");
    FUNCTION_NAME_MAP.put("CONTAINS", null);
    FUNCTION_NAME_MAP.put("PREFIX", "WTPK_Prefix");
    FUNCTION_NAME_MAP.put("PREFIX400", "WTPK_Prefix400");
    // These are the same arithmetic and concatenation keys that FUNCTION_NAME_MAP maps to operator
    // symbols.
    infixMap.put("ADD", "ADD");
    infixMap.put("SUBTRACT", "SUBTRACT");
    infixMap.put("MULTIPLY", "MULTIPLY");
    infixMap.put("DIVIDE", "DIVIDE");
    infixMap.put("CONCAT", "CONCAT");
    infixMap.put("TIME_DIFFERENCE_IN_DAY", "SUBTRACT");
    infixMap.put("TIME_DIFFERENCE_IN_HOUR", "SUBTRACT");

  }

  /**
   * Returns default property values for vendor specfic properties.
   **/
  @Override
  public String getPropertyDefault(String key, String value) {
    // Only the JDBC driver and URL keys get DB2 defaults, and for those two the supplied value is
    // ignored; every other key returns the supplied value unchanged.
    String newValue = value;
    if ("wt.pom.jdbc.driver".equals(key)) {
      newValue = "com.ibm.db2.jcc.DB2Driver";
    } else if ("wt.pom.jdbc.url".equals(key)) {
      newValue = "jdbc:db2:";
    }
    return newValue;
  }

  /**
   * Return a string containing the vendor specific infix operator (such as | for some databases, || for others) denoted by the key supplied.
   **/
  @Override
  public String getInfixOperator(String key) {
    // Returns null for any key outside the seven entries of infixMap.
    return (String) infixMap.get(key);
  }

  /**
   * Return a vendor specific name expression, with every '.' replaced by '_'.
   * 
   * @param name
   *          - Original name
   */
  @Override
  public String getUserDefinedNameExpression(String name) {
    // For example, a.b.c becomes a_b_c; getSQLFunctionName applies this to names containing PK_.
    return name.replace('.', '_');
  }

  /**
   * returns a date format string, depending on the database type set.
   * 
   * @see java.text.DateFormat
   **/
  @Override
  public String getDateFormat() {
    return DATEFORMAT;
  }

  /**
   * Same pattern as TIMESTAMP_JAVA_FORMAT, colon-separated from year to second.
   */
  @Override
  public String getUtilDateJavaParse() {
    return UTIL_DATE_JAVA_PARSE;
  }

  /**
   * Returns the date Java format
   */
  @Override
  public String getDateJavaFormat() {
    return DATE_JAVA_FORMAT;
  }

  /**
   * Returns the date SQL format used to convert a date column to a date string in a SQL expression
   **/
  @Override
  public Object getDateSQLFormat() {
    // Matches DATE_JAVA_FORMAT field for field: yyyy:MM:dd on the Java side and YYYY:MM:DD on the
    // SQL side.
    return DATE_SQL_FORMAT;
  }

  /**
   * Returns the time Java format used by Java to convert a time object to a time string
   * 
   * @see java.sql.Time
   **/
  @Override
  public String getTimeJavaFormat() {
    return TIME_JAVA_FORMAT;
  }

  /**
   * Returns the time SQL format used by to convert a time column in a database to a time string in a SQL expression
   **/
  @Override
  public Object getTimeSQLFormat() {
    // HH24 is the 24-hour field, matching Java's HH in TIME_JAVA_FORMAT.
    return TIME_SQL_FORMAT;
  }

  /**
   * Returns the timestamp Java format used by Java to convert a timestamp object to a timestamp string
   * 
   * @see java.sql.Timestamp
   **/
  @Override
  public String getTimeStampJavaFormat() {
    return TIMESTAMP_JAVA_FORMAT;
  }

  /**
   * Returns the timestamp SQL format used by to convert a timestamp column in a database to a timestamp string in a SQL expression
   **/
  @Override
  public Object getTimeStampSQLFormat() {
    return TIMESTAMP_SQL_FORMAT;
  }

  /**
   * Returns the native SQL type
   **/
  @Override
  public String getSQLTypeString(int sqlType, int length) {
    // Stays null for any type code without a case, and null is what the caller gets back.
    String sqlTypeString = null;

    switch (sqlType) {
    // Type code -767 is declared as VARCHAR(4000) whatever length is passed.
    case -767:
      sqlTypeString = "VARCHAR(4000)";
      break;
    case java.sql.Types.CHAR:
      // Only a zero length is raised, giving CHAR(1); any other length is used as given.
      if (length == 0) {
        length = 1;
      }
      sqlTypeString = "CHAR(" + length + ")";
      break;
    case java.sql.Types.VARCHAR:
      // The length is clamped into 1..MAXSQLSTRINGSIZE, so VARCHAR(0) and VARCHAR(-5) both become
      // VARCHAR(1).
      if (length > MAXSQLSTRINGSIZE) {
        length = MAXSQLSTRINGSIZE;
      } else if (length < 1) {
        length = 1;
      }
      sqlTypeString = "VARCHAR(" + length + ")";
      break;
    // BIT and TINYINT are both declared as SMALLINT, the same as SMALLINT itself.
    case java.sql.Types.BIT:
    case java.sql.Types.TINYINT:
      sqlTypeString = "SMALLINT";
      break;
    case java.sql.Types.SMALLINT:
      sqlTypeString = "SMALLINT";
      break;
    case java.sql.Types.INTEGER:
      sqlTypeString = "INT";
      break;
    case java.sql.Types.BIGINT:
    // Type code -766 shares the BIGINT declaration.
    case -766:
      sqlTypeString = "BIGINT";
      break;
    case java.sql.Types.NUMERIC:
      // NUMERIC always gets precision 28 and no scale, whatever length is passed.
      sqlTypeString = "DECIMAL(" + MAX_DECIMAL_PRECISION + ")";
      break;
    // FLOAT and REAL map to single-precision FLOAT(24), and DOUBLE below maps to FLOAT(53).
    case java.sql.Types.FLOAT:
    case java.sql.Types.REAL:
      sqlTypeString = "FLOAT(24)";
      break;
    case java.sql.Types.DOUBLE:
      sqlTypeString = "FLOAT(53)";
      break;
    // All three date and time codes are declared as TIMESTAMP.
    case java.sql.Types.TIMESTAMP:
    case java.sql.Types.TIME:
    case java.sql.Types.DATE:
      sqlTypeString = "TIMESTAMP";
      break;
    case java.sql.Types.BLOB:
      // BLOB is always 2G and NOT LOGGED; the length argument is ignored.
      sqlTypeString = "BLOB(2G) NOT LOGGED";
      break;
    case java.sql.Types.CLOB:
      // CLOB uses the length as given, with no clamping.
      sqlTypeString = "CLOB(" + length + ")";
      break;
    case java.sql.Types.SQLXML:
      sqlTypeString = "XML";
        break;
    }
    return sqlTypeString;
  }

  /**
   * True only for Types.BLOB; CLOB and the -767 code give false.
   */
  public static boolean isSqlTypeLob(int sqlType) {
    boolean isSqlTypeLob = false;

    if (sqlType == java.sql.Types.BLOB) {
      isSqlTypeLob = true;
    }

    return isSqlTypeLob;
  }

  /**
   * All three conditions must hold. For example, a 40000-byte row with a VARCHAR(2000) column
   * gives true, while the same row with VARCHAR(800), or a 30000-byte row, gives false.
   */
  public static boolean isSqlTypeClob(int rowByteLength, int sqlType, int length) {
    return rowByteLength > MAX_ROW_BYTE_LENGTH && sqlType == java.sql.Types.VARCHAR && length > ROW_BYTE_LIMIT_VARCHAR_LENGTH_LIMIT;
  }

  /** Returns the maximum length for the type */
  @Override
  public int getMaxLength(int sqlType) {
    // Only VARCHAR has a maximum; every other type returns 0.
    int length = 0;
    if (sqlType == java.sql.Types.VARCHAR) {
      length = MAXSQLSTRINGSIZE;
    }
    return length;
  }

  @Override
  protected String getCreateTemporaryTableDDLPrefix() {
    // The trailing space lets buildCreateTemporaryTableDDL append the table name directly.
    return "DECLARE GLOBAL TEMPORARY TABLE ";
  }

  /**
   * Return a map that contains a mapping between Windchill function names and vendor specific function names.
   */
  @Override
  protected Map<String, String> getFunctionNameMap() {
    return FUNCTION_NAME_MAP;
  }

  @Override
  public List<ComputedColumnInfo> getComputedColumns(BaseTableInfo baseTableInfo) throws WTException {

    // Unique-index columns are added before the non-unique ones, so they come first in the list.
    List<ComputedColumnInfo> list = new ArrayList<ComputedColumnInfo>();
    buildComputedColumnsUnique(this, baseTableInfo, list);
    DatastoreUtilities.buildComputedColumnsNonUnique(this, baseTableInfo, list);
    // An empty result is returned as null rather than as an empty list.
    if (list.size() == 0) {
      list = null;
    }
    return list;
  }

  /**
   * Return the vendor specific VARCHAR maximum length based on the input SQL Type and Length for a given column
   * 
   * @param sqlType
   * @param length
   */
  public int getVarcharLength(int sqlType, int length) {
    // Each width is how many characters a value of that type needs as text, e.g. SMALLINT needs 6
    // for -32768. CHAR yields 1 whatever its length, and types without a case, such as BLOB and
    // CLOB, yield 0.
    int vlength = 0;
    switch (sqlType) {
    case java.sql.Types.CHAR:
      vlength = 1;
      break;
    case java.sql.Types.VARCHAR:
      // Same clamp as in getSQLTypeString, so the width matches the declared VARCHAR size.
      if (length > MAXSQLSTRINGSIZE) {
        length = MAXSQLSTRINGSIZE;
      } else if (length < 1) {
        length = 1;
      }
      vlength = length;
      break;
    case java.sql.Types.BIT:
      vlength = 4;
      break;
    case java.sql.Types.TINYINT:
      vlength = 4; // -128 to 127, including the -
      break;
    case java.sql.Types.SMALLINT:
      vlength = 6; // -32768 to 32767, including the -
      break;
    case java.sql.Types.INTEGER:
      vlength = 12; // -2E9 to 2E9
      break;
    case java.sql.Types.BIGINT:
      vlength = 20; // -9E18 to 9E18
      break;
    case java.sql.Types.NUMERIC:
      vlength = 40;
      break;
    case java.sql.Types.REAL:
    case java.sql.Types.FLOAT:
      vlength = 60;
      break;
    case java.sql.Types.DOUBLE:
      vlength = 60; // same as float
      break;
    case java.sql.Types.DATE:
    case java.sql.Types.TIMESTAMP:
    case java.sql.Types.TIME:
      vlength = 20;
      break;
    }
    return vlength;
  }

  /**
   * Return the vendor specific VARCHAR maximum length of the named column in the given table
   * 
   * @param baseTableInfo
   * @param columnName
   */
  public int getColumnVarcharLength(BaseTableInfo baseTableInfo, String columnName) throws WTException {

    // The first case-insensitive name match wins; when no column matches, 0 is returned, the same
    // as for an unsized type.
    ColumnDescriptor[] colDescriptors = baseTableInfo.getColumnDescriptors();
    int vlength = 0;
    for (int j = 0; j < colDescriptors.length; j++) {
      if (columnName.equalsIgnoreCase(colDescriptors[j].getColumnName())) {
        vlength = getVarcharLength(colDescriptors[j].getSQLType(), colDescriptors[j].getLength());
        break;
      }
    }
    return vlength;
  }

  @Override
  public int getConvertedVarcharLen(BaseTableInfo baseTableInfo, String fullExpr) throws WTException {
    // The result is positive for a known width, -1 for a String-returning function and 0 when
    // unknown. buildComputedColumnsUnique picks its expression form by the sign of this value.
    int varCharLen = 0;
    // True for text like UPPER(col),'x', where a '(' after the first character is followed by a
    // comma; plain argument lists such as col,'x' go to the last branch.
    if (fullExpr.indexOf("(") > 0 && fullExpr.indexOf(",") > fullExpr.indexOf("("))   // for NVL but not multiple substring
    {
      String exp = getFullSubFunctionExpression(fullExpr).trim();
      // find out this function name
      String funcName = exp.substring(0, exp.indexOf("(")).trim().toUpperCase();
      // Any '.' in the text skips the lookup and leaves 0.
      if (fullExpr.indexOf(".") < 0)      //only for column field.. no need to determine for user defined functions.
      {
        if (funcName.startsWith("NVL") || funcName.startsWith("NULLIF")) {
          // A nested NVL or NULLIF recurses on the text between its outer parentheses, so
          // NVL(col,'x') is measured as col,'x'.
          varCharLen = getConvertedVarcharLen(baseTableInfo, fullExpr.substring(fullExpr.indexOf("(") + 1, fullExpr.lastIndexOf(')')).trim());
        } else {
          // The function's return type sets the width: String gives -1, BigDecimal gives 60, and
          // any other or unknown type gives 0.
          Class rType = DatastoreFunction.getJavaType(funcName);
          if (rType != null) {
            if (rType.getName().equals("java.lang.String")) {
              varCharLen = -1;   //any negative number will cause computed columns to be found.
            } else if (rType.getName().equals("java.math.BigDecimal")) {
              varCharLen = 60;
            }
          }
        }
      }
    } else {
      // The text before the first comma is looked up as a column name, so col,'x' is measured by
      // col; this branch expects a comma-separated argument list.
      varCharLen = getColumnVarcharLength(baseTableInfo, fullExpr.substring(0, fullExpr.indexOf(",")).trim());
    }
    return varCharLen;
  }

  @Override
  public String getSQLFunctionName(String functionName) {
    // Names containing PK_, such as the WtPK_ entries of FUNCTION_NAME_MAP, have any dots turned
    // into underscores; other names, and null, are returned as the superclass gave them.
    String sqlFunctionName = super.getSQLFunctionName(functionName);
    if ((sqlFunctionName != null) && (sqlFunctionName.indexOf("PK_") != -1)) //is packed
    {
      sqlFunctionName = getUserDefinedNameExpression(sqlFunctionName);
    }
    return sqlFunctionName;
  }

  /**
   * Adds one computed column for each nullable column that alone forms a unique index, and one for
   * each function entry found in a unique index. The datastore argument supplies column
   * expressions, SQL type text and argument widths.
   */
  private void buildComputedColumnsUnique(Datastore datastore, BaseTableInfo baseTableInfo, List<ComputedColumnInfo> infoList)
      throws WTException {
    // Each row of indexNames lists the entries of one unique index; one-entry rows and multi-entry
    // rows are handled separately below.
    String[][] indexNames = DatastoreUtilities.getUniqueIndices(baseTableInfo);
    // Records nullable columns that already have a WC column, so a column that alone forms several
    // unique indexes gets only one.
    HashSet processedList = new HashSet();

    for (int i = 0; i < indexNames.length; i++) {
      if (indexNames[i].length == 1) {
        String effectiveName = indexNames[i][0];
        String indexName = null;
        // A function entry becomes a computed column whose value falls back to the row id as text
        // when the expression is null; VALUE returns its first non-null argument.
        if (WTIntrospector.isFunction(effectiveName)) {
          String baseFunctionName = effectiveName.substring(0, effectiveName.indexOf("(")).trim().toUpperCase();
          String stripName = effectiveName;
          String columnNameExpression = datastore.getDatastoreColumnNameExpression(effectiveName);
          String computedColumnName = DatastoreUtilities.getComputedColumnName(i, 0, true);
          String queryJavaType = "VARCHAR(20)";
          String datastoreType = "VARCHAR";
          int computedColumnSqlType = Types.VARCHAR;
          int length = 4000;
          String computedColumnString = null;
          if (datastoreType.indexOf("VARCHAR") >= 0) {
            // Expressions containing '.' get only the plain fallback VALUE(expr, CHAR(idA2A2)).
            if (columnNameExpression.indexOf(".") > 0) {
              computedColumnString = "VALUE(" + columnNameExpression + "," + " CHAR(idA2A2)";
            } else if (baseFunctionName.startsWith("NVL")) {

              // The width of the NVL arguments selects the form. A negative width wraps the
              // expression itself, a positive one first casts it to CHAR(vlen), and zero uses the
              // plain fallback.
              int vlen = getConvertedVarcharLen(baseTableInfo, stripName.substring(stripName.indexOf("(") + 1, stripName.lastIndexOf(')')).trim());
              if (vlen < 0) {
                // DECODE yields 'V' when the expression equals CHAR(idA2A2) and 'U' otherwise, and
                // that letter is prefixed to the expression.
                computedColumnString = "VALUE(DECODE(" + columnNameExpression + ",CHAR(idA2A2)," + SINGLE_QUOTE
                    + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + "," + SINGLE_QUOTE
                    + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + SINGLE_QUOTE + ") " + " || " + columnNameExpression + ","
                    + " CHAR(idA2A2)";
              } else if (vlen > 0) {
                String varCharString = "VARCHAR(" + vlen + ')';
                UserMessage.send(" NVL " + columnNameExpression);
                // getConvertedColumnNameExpressionForNVL wraps the second NVL argument in CHAR
                // when the first is VARCHAR and the second is not, so both arguments share a type
                // before the cast.
                String convertedExpression = "CAST(NVL(" + getConvertedColumnNameExpressionForNVL(baseTableInfo, stripName.substring(
                    columnNameExpression.indexOf("(") + 1, columnNameExpression.lastIndexOf(')')).trim()) + " ) AS CHAR(" + vlen + "))";

                computedColumnString = "VALUE(DECODE(" + convertedExpression + ",CHAR(idA2A2)," + SINGLE_QUOTE
                    + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + "," + SINGLE_QUOTE
                    + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + SINGLE_QUOTE + ") " + " || " + convertedExpression + ","
                    + " CHAR(idA2A2)";
              } else {
                computedColumnString = "VALUE(" + columnNameExpression + "," + " CHAR(idA2A2)";
              }

            } else if (baseFunctionName.startsWith("CONVERT")) {
              // This substring starts after the '(', so dataTypeStr holds the argument text
              // and the startsWith test below is matched against that text.
              String dataTypeStr = stripName.substring(stripName.indexOf("(") + 1, stripName.lastIndexOf(')')).trim();
              // Keeps the text up to the first comma, upper-cased, as the conversion target; only
              // a VARCHAR target gets the U/V prefixed form.
              dataTypeStr = dataTypeStr.substring(0, dataTypeStr.indexOf(",")).trim().toUpperCase();
              if (dataTypeStr.startsWith("VARCHAR")) {
                computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + columnNameExpression + ","
                    + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
              } else {
                computedColumnString = "VALUE(" + columnNameExpression + "," + " CHAR(idA2A2)";
              }
            } else if (baseFunctionName.startsWith("NULLIF")) {
              // NULLIF follows the same width rule as NVL but builds the U/V prefix form without
              // DECODE.
              int vlen = datastore.getConvertedVarcharLen(baseTableInfo, stripName.substring(stripName.indexOf("(") + 1, stripName
                  .lastIndexOf(')')).trim());
              if (vlen < 0) {
                computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + columnNameExpression + ","
                    + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
              } else if (vlen > 0) {
                String varCharString = "VARCHAR(" + vlen + ')';
                String convertedExpression = "CAST(NULLIF(" + getConvertedColumnNameExpressionForNVL(baseTableInfo, stripName.substring(
                    columnNameExpression.indexOf("(") + 1, columnNameExpression.lastIndexOf(')')).trim()) + " ) AS CHAR(" + vlen + "))";

                computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + convertedExpression + ","
                    + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
              } else {
                computedColumnString = "VALUE(" + columnNameExpression + "," + " CHAR(idA2A2)";
              }
            } else if (DatastoreFunction.isSupportedFunction(baseFunctionName) && DatastoreFunction.getJavaType(baseFunctionName).getName().equals("java.lang.String")) {
              // This branch emits VALUE, as every other branch does.
              computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + columnNameExpression + ","
                  + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
            } else if (DatastoreFunction.isSupportedFunction(baseFunctionName) && DatastoreFunction.getJavaType(baseFunctionName).getName().equals("java.math.BigDecimal")) {
              // BigDecimal results are cast to CHAR(60), the width getConvertedVarcharLen reports
              // for BigDecimal functions, before the U prefix is added.
              String varCharString = "CHAR(60)";
              String convertedExpression = "CAST(" + columnNameExpression + " AS " + varCharString + ")";
              computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + convertedExpression + ","
                  + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
            } else {
              computedColumnString = "VALUE(" + columnNameExpression + "," + " CHAR(idA2A2)";
            }
          } else {
            computedColumnString = "VALUE(" + columnNameExpression + ",idA2A2";
          }
          // Closes the VALUE( call opened by every branch above; each branch leaves
          // exactly one parenthesis unclosed.
          computedColumnString = computedColumnString + ")";
          infoList.add(new ComputedColumnInfo(computedColumnName, computedColumnString));
        } else // not a function
        {
          // A plain column gets a computed column only when it is nullable; required columns are
          // left out.
          ColumnDescriptor[] columnDescriptors = baseTableInfo.getColumnDescriptors();
          for (int k = 0; k < columnDescriptors.length; k++) {
            String databaseColumnname = columnDescriptors[k].getColumnName();
            if (effectiveName.equalsIgnoreCase(databaseColumnname)) {
              if (!columnDescriptors[k].isRequired() && !processedList.contains(effectiveName)) {
                // For example, a nullable column name yields computed column nameWC holding
                // VALUE('U' || name,'V' ||  CHAR(idA2A2)), so each row whose name is null gets V
                // followed by its own idA2A2 text instead of a null.
                String computedColumnName = databaseColumnname + UNIQUE_NULL_COMPUTED_COLUMN_NAME_SUFFFIX;
                int javaType = columnDescriptors[k].getSQLType();
                int length = columnDescriptors[k].getLength();
                columnDescriptors[k].getJavaType();
                String computedColumnString = null;
                // Columns whose DB2 type text contains VARCHAR are concatenated directly; other
                // types are first cast to CHAR of a width from SQLServer.getVarcharLength.
                if (datastore.getSQLTypeString(columnDescriptors[k].getSQLType(), columnDescriptors[k].getLength()).indexOf("VARCHAR") >= 0) {
                  datastore.getSQLTypeString(columnDescriptors[k].getSQLType(), columnDescriptors[k].getLength());
                  computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + databaseColumnname + ","
                      + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
                } else {
                  String queryJavaType = "VARCHAR(20)";
                  length = SQLServer.getVarcharLength(javaType, length);
                  String varCharString = "CHAR(" + length + ')';
                  String convertedExpression = "CAST(" + databaseColumnname + " AS " + varCharString + ")";
                  computedColumnString = "VALUE('" + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + "' || " + convertedExpression
                      + "," + SINGLE_QUOTE + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " || " + " CHAR(idA2A2)";
                }
                computedColumnString = computedColumnString + ")";
                infoList.add(new ComputedColumnInfo(computedColumnName, computedColumnString));
                processedList.add(effectiveName);
              }
            }
          }
        }
      } else {
        // In a multi-entry index only the function entries get computed columns; plain columns are
        // skipped.
        for (int j = 0; j < indexNames[i].length; j++) {
          String effectiveName = indexNames[i][j];
          String indexName = null;
          if (WTIntrospector.isFunction(effectiveName)) {
            String baseFunctionName = effectiveName.substring(0, effectiveName.indexOf("(")).trim().toUpperCase();
            String stripName = effectiveName;
            String columnNameExpression = datastore.getDatastoreColumnNameExpression(effectiveName);
            String computedColumnName = DatastoreUtilities.getComputedColumnName(i, j, true);
            String queryJavaType = "VARCHAR(20)";
            String datastoreType = "VARCHAR";
            int computedColumnSqlType = Types.VARCHAR;
            int length = 4000;
            String computedColumnString = null;
            if (datastoreType.indexOf("VARCHAR") >= 0) {
              // Only NVL entries are wrapped with the id fallback; any other function entry stores
              // its DB2 expression unchanged, with no closing parenthesis added.
              if (baseFunctionName.startsWith("NVL")) {
                int vlen = datastore.getConvertedVarcharLen(baseTableInfo, stripName.substring(stripName.indexOf("(") + 1, stripName
                    .lastIndexOf(')')).trim());
                if (vlen < 0) {
                  computedColumnString = "VALUE(DECODE(" + columnNameExpression + ", CHAR(idA2A2)," + SINGLE_QUOTE
                      + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + "," + SINGLE_QUOTE
                      + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + SINGLE_QUOTE + ") " + " || " + columnNameExpression + ","
                      + " CHAR(idA2A2)";
                } else if (vlen > 0) {
                  String varCharString = "CHAR(" + vlen + ')';
                  String convertedExpression = "CAST(NVL(" + getConvertedColumnNameExpressionForNVL(baseTableInfo, stripName.substring(
                      columnNameExpression.indexOf("(") + 1, columnNameExpression.lastIndexOf(')')).trim()) + " ) AS CHAR(" + vlen
                      + "))";
                  computedColumnString = "VALUE(DECODE(" + convertedExpression + ",CHAR(idA2A2), " + SINGLE_QUOTE
                      + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE_ID_PREFIX + SINGLE_QUOTE + " , " + SINGLE_QUOTE
                      + FUNCTION_BASE_INDEX_COMPUTED_COLUMN_NAME_UNIQUE + SINGLE_QUOTE + ") " + " || " + convertedExpression + ","
                      + " CHAR(idA2A2)";
                } else {
                  computedColumnString = "VALUE(" + columnNameExpression + "," + " CHAR(idA2A2)";
                }
                // Closes the VALUE( opened by whichever NVL branch ran.
                computedColumnString = computedColumnString + ")";
              } else {
                computedColumnString = columnNameExpression;
              }
            } else {
              computedColumnString = columnNameExpression;
            }
            infoList.add(new ComputedColumnInfo(computedColumnName, computedColumnString));
          }
        }
      }
    }
    return;
  }

  /**
   * Returns the java.sql.Types code of the first case-insensitive name match, or 0 when none
   * matches; vlength holds a type code here, not a length.
   */
  public static int getColumnSQLType(BaseTableInfo baseTableInfo, String columnName) throws WTException {

    ColumnDescriptor[] colDescriptors = baseTableInfo.getColumnDescriptors();
    int vlength = 0;
    for (int j = 0; j < colDescriptors.length; j++) {
      if (columnName.equalsIgnoreCase(colDescriptors[j].getColumnName())) {
        vlength = colDescriptors[j].getSQLType();
        break;
      }
    }
    return vlength;
  }

  /**
   * Follows the same parsing path as getConvertedVarcharLen but returns a type code. String
   * functions give Types.VARCHAR and BigDecimal ones give Types.DOUBLE; otherwise the result is
   * the column type of the first argument, or of the whole text when it has no comma, and 0 means
   * unknown.
   */
  public int getFirstArgSQLTypeInScalar(BaseTableInfo baseTableInfo, String fullExpr) throws WTException {
    UserMessage.send("  getFirstArgSQLTypeInScalar ENTER   ");
    int vlen = 0;
    if (fullExpr.indexOf("(") > 0 && fullExpr.indexOf(",") > fullExpr.indexOf("("))   //this is for NVL but not multiple substring
    {
      String exp = getFullSubFunctionExpression(fullExpr).trim();
      // find out this function name
      String funcName = exp.substring(0, exp.indexOf("(")).trim().toUpperCase();
      UserMessage.send("  SQLServer.getConvertedVarcharLenForNVL() exp1   " + exp + " funcname " + funcName);
      if (fullExpr.indexOf(".") < 0)      //only for column field.. no need to determine for user defined functions.
      {
        if (funcName.startsWith("NVL") || funcName.startsWith("NULLIF")) {
          vlen = getFirstArgSQLTypeInScalar(baseTableInfo, fullExpr.substring(fullExpr.indexOf("(") + 1, fullExpr.lastIndexOf(')')).trim());
        } else {
          Class rType = DatastoreFunction.getJavaType(funcName);
          if (rType != null) {
            if (rType.getName().equals("java.lang.String")) {
              vlen = Types.VARCHAR;
            } else if (rType.getName().equals("java.math.BigDecimal")) {
              vlen = Types.DOUBLE;
            }
          }
        }
      }
    } else if (fullExpr.indexOf(",") >= 0) {
      // For example, col,'x' looks up col, and a bare col is looked up as it stands.
      vlen = getColumnSQLType(baseTableInfo, fullExpr.substring(0, fullExpr.indexOf(",")).trim());
    } else {
      vlen = getColumnSQLType(baseTableInfo, fullExpr);
    }
    return vlen;
  }

  /**
   * Splits text at commas that are not inside parentheses, keeping nested calls whole; for
   * example, a,NVL(b,c) gives [a, NVL(b,c)]. Parts are not trimmed, and the last part runs to the
   * end of the string.
   */
  private ArrayList getParamsForScalarFunction(String str) {
    int noOfLeftBracesOccured = 0;
    int noOfRightBracesOccured = 0;
    int base = 0;
    boolean isComaSeen = false;

    char[] carray = str.toCharArray();
    ArrayList strArray = new ArrayList();

    for (int j = 0; j < carray.length; j++) {
      if (carray[j] == '(') {
        noOfLeftBracesOccured++;
      } else if (carray[j] == ')') {
        noOfRightBracesOccured++;
      } else if (carray[j] == ',') {
        isComaSeen = true;
      }
      // The final character always closes the current part, even when it is a comma.
      if (j == carray.length - 1) {
        strArray.add(str.substring(base, j + 1));
      } else if (isComaSeen & (noOfLeftBracesOccured != noOfRightBracesOccured)) {
        isComaSeen = false;
      } else {
        if (isComaSeen & (noOfLeftBracesOccured == noOfRightBracesOccured)) {
          strArray.add(str.substring(base, j));
          base = j + 1;
          // The counters restart for each part, since the parentheses before a split are balanced.
          noOfLeftBracesOccured = 0;
          noOfRightBracesOccured = 0;
          isComaSeen = false;
        }
      }
    }
    return strArray;
  }

  /**
   * Needs at least two top-level arguments, since get(1) throws IndexOutOfBoundsException
   * otherwise.
   */
  private String getConvertedColumnNameExpressionForNVL(BaseTableInfo baseTableInfo, String fullExpr) throws WTException {

    ArrayList strArray = getParamsForScalarFunction(fullExpr);
    String param1 = (String) strArray.get(0);
    String param2 = (String) strArray.get(1);

    int sqltype1 = getFirstArgSQLTypeInScalar(baseTableInfo, param1);
    int sqltype2 = getFirstArgSQLTypeInScalar(baseTableInfo, param2);

    String changedParam1 = param2;
    String resultStr = fullExpr;
    // The text changes only when the first argument is VARCHAR and the second has another type.
    // For example, col1,col2 with col1 VARCHAR and col2 INTEGER becomes col1,CHAR(col2), with
    // every occurrence of the second argument after the first separator replaced.
    if (sqltype1 != sqltype2 && sqltype1 == Types.VARCHAR) {
      String param2Changed = "CHAR(" + (String) strArray.get(1) + ")";
      resultStr = fullExpr.substring(0, param1.length() + 1) + fullExpr.substring(param1.length() + 1).replace(param2, param2Changed);
    }
    return resultStr;
  }

  @Override
  public void buildCreateTemporaryTableDDL(String tableName, ColumnDescriptor[] cLayout, StringBuffer tableDDL) throws WTException {

    String baseColumnName = null;
    // Produces DECLARE GLOBAL TEMPORARY TABLE name (colA TYPE,colB TYPE), with columns in layout
    // order and types taken from getSQLTypeString.
    tableDDL.append(getCreateTemporaryTableDDLPrefix());
    tableDDL.append(tableName).append(" (");
    for (int i = 0; i < cLayout.length; i++) {
      baseColumnName = cLayout[i].getBaseColumnName();
      if (ReservedWords.isReservedWord(baseColumnName)) {
      }
      if (i > 0) {
        tableDDL.append(",");
      }
      tableDDL.append(baseColumnName).append(" ");
      // A type with no mapping appends the text null, as StringBuffer does for a null String.
      tableDDL.append(getSQLTypeString(cLayout[i].getSQLType(), cLayout[i].getLength()));
    }
    tableDDL.append(')');
    // The finished DDL is also printed to standard output.
    System.out.println(" temporary table is " + tableDDL.toString());
  }

  /**
   * Estimated stored size of one column, used only by getRowByteLength. VARCHAR adds 5 to its
   * clamped length, so a VARCHAR(200) counts 205; BLOB counts 316 whatever its size, and types
   * without a case, such as CLOB, count 0.
   */
  private static int getColumnByteLength(ColumnDescriptor columnDescriptor) {
    int byteLength = 0;
    switch (columnDescriptor.getSQLType()) {
    case -767:
      byteLength = SMALLBLOB_VARCHAR_LENGTH + 5;
      break;
    case java.sql.Types.BLOB:
      byteLength = 316;
      break;
    case java.sql.Types.CHAR:
      byteLength = columnDescriptor.getLength();
      break;
    case java.sql.Types.VARCHAR:
      byteLength = columnDescriptor.getLength();
      if (byteLength > MAXSQLSTRINGSIZE) {
        byteLength = MAXSQLSTRINGSIZE;
      } else if (byteLength < 1) {
        byteLength = 1;
      }
      byteLength += 5;
      break;
    case java.sql.Types.NUMERIC:
      byteLength = 17;
      break;
    case java.sql.Types.BIT:
      byteLength = 4;
      break;
    case java.sql.Types.TINYINT:
      byteLength = 4;
      break;
    case java.sql.Types.SMALLINT:
      byteLength = 4;
      break;
    case java.sql.Types.INTEGER:
      byteLength = 6;
      break;
    case java.sql.Types.BIGINT:
    case -766:
      byteLength = 10;
      break;
    case java.sql.Types.FLOAT:
    case java.sql.Types.REAL:
      byteLength = 15;
      break;
    case java.sql.Types.DOUBLE:
      byteLength = 30;
      break;
    case java.sql.Types.TIMESTAMP:
    case java.sql.Types.TIME:
    case java.sql.Types.DATE:
      byteLength = 10;
      break;
    }
    return byteLength;
  }

  /**
   * Sums getColumnByteLength over every column of the base table. For example, VARCHAR(200),
   * INTEGER and TIMESTAMP give 205 + 6 + 10 = 221, far below MAX_ROW_BYTE_LENGTH.
   */
  public static int getRowByteLength(DatabaseInfo databaseInfo) throws WTException {
    BaseTableInfo baseTableInfo = databaseInfo.getBaseTableInfo();
    ColumnDescriptor[] columnDescriptors = baseTableInfo.getColumnDescriptors();
    int byteLength = 0;
    for (int i = 0; i < columnDescriptors.length; i++) {
      byteLength += getColumnByteLength(columnDescriptors[i]);
    }
    return byteLength;
  }

}
