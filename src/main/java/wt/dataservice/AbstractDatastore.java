package wt.dataservice;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import wt.introspection.BaseTableInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

/**
 * Implementation of metdods common to all datastores. Datastores should 
 * extend this class and set class constants as appropriate.
 * 
 * @see Datastore
 * 
 */
public abstract class AbstractDatastore implements Datastore
{
	
	/**
	 * The actual number of bytes required to represent one char. 
	 * Ordinarily this is one. If it is more then the maximum lengths 
	 * of column data types need to be adjusted accordingly.
	 */
	public static final int MAX_BYTES_PER_CHAR;

	/**
	 * The maximum size for SQL character data types.
	 */
	public static final int MAXSQLSTRINGSIZE;

	private static ConcurrentHashMap<Class, Boolean> userDefinedFunctionsAdded =
		new ConcurrentHashMap<Class, Boolean>();
	
	/**
	 * Overriding this method is similar to setting a class constant. 
	 * This method is called to get a property once during initialization
	 * if it is not set. If it returns false the default value will be false.
	 * 
	 * <P>Override this method as follows:</P>
	 * <BLOCKQUOTE>
	 * <pre>
	 * public boolean getPropertyDefault(String key, boolean defaultValue)
	 * {
	 *     if (key.equals("testKey"))
	 *     {
	 *         return false;
	 *     }
	 *     else
	 *     {
	 *         return defaultValue;
	 *     }
	 * }
	 * </pre>
	 * </BLOCKQUOTE>
	 * 
	 * @param key The property name for this property.
	 * @param defaultValue The default value passed to this method.
	 * @return The default value (or some other value).
	 */
	@Override
	public boolean getPropertyDefault(String key, boolean defaultValue)
	{
		return defaultValue;
	}
	
	/**
	 * Overriding this method is similar to setting a class constant. 
	 * This method is called to get a property once during initialization
	 * if it is not set. If it returns null the default value will be null.
	 * 
	 * <P>Override this method as follows:</P>
	 * <BLOCKQUOTE>
	 * <pre>
	 * public String getPropertyDefault(String key, String defaultValue)
	 * {
	 *     if (key.equals("testKey"))
	 *     {
	 *         return "testValue";
	 *     }
	 *     else
	 *     {
	 *         return defaultValue;
	 *     }
	 * }
	 * </pre>
	 * </BLOCKQUOTE>
	 * 
	 * @param key The property name for this property.
	 * @param defaultValue The default value passed to this method.
	 * @return The default value (or some other value).
	 */
	@Override
	public String getPropertyDefault(String key, String defaultValue)
	{
		return defaultValue;
	}

	@Override
	public int getConvertedVarcharLen(BaseTableInfo info, String colName) throws WTException
	{
		// none
		return 0;
	}

	@Override
	public List<ComputedColumnInfo> getComputedColumns(BaseTableInfo baseTableInfo)
		throws WTException
	{
		// none
		return null;
	}
	
	@Override
	public String getSQLFunctionName(String name)
	{
		// The user-defined names are merged once per concrete class. The flag is set even when
		// the merge fails, so a failure during the merge is not retried. This mutates the map returned by
		// getFunctionNameMap, so that map must be writable and kept by the subclass.
		Map functionNameMap = this.getFunctionNameMap();
		if (!userDefinedFunctionsAdded.containsKey(this.getClass()))
		{
			synchronized (userDefinedFunctionsAdded)
			{
				if (!userDefinedFunctionsAdded.containsKey(this.getClass()))
				{
					try
					{
						Map userDefinedFunctionNameMap =
							DatastoreFunction.getUserDefinedFunctionNameMap(this.getClass());
						if (userDefinedFunctionNameMap != null)
						{
							functionNameMap.putAll(userDefinedFunctionNameMap);
						}
					}
					finally
					{
						userDefinedFunctionsAdded.put(this.getClass(), Boolean.TRUE);
					}
				}
			}
		}
		return (String)functionNameMap.get(name);
	}

	/**
     * Returns true if the function is an INFIX type function.
     * 
     * @param funName for which we need to get the in fix or not.
     * @return true if the function is an INFIX type function else false.
     */
	@Override
	public boolean isInfix(String funName)
	{
		return getInfixOperator(funName) != null;
	}
	
	@Override
	public String getInFixExpression(String functionText)
	{
		String typeAlias = "";
		String functionName = functionText.substring(0, functionText.indexOf("(")).trim();
		String typeAliasUpperCase = "";
		if(functionName.lastIndexOf(",") >= 0)
		{
			 typeAliasUpperCase = functionName.substring(functionName.lastIndexOf(",") + 1 ).trim().toUpperCase();
			 typeAlias = functionName.substring(0, functionName.lastIndexOf(",") + 1 );
		}
		else
		{
			typeAliasUpperCase = functionName.trim().toUpperCase();
		}

		String sqlFunctionName = this.getSQLFunctionName(typeAliasUpperCase);
		
		// Assumes functionText ends with the closing parenthesis of the outer call.
		String args = functionText.substring(functionText.indexOf("(") + 1 , functionText.length() - 1);
		String argsFormatted = getDatastoreColumnNameExpression(args);
		
		String subFunctionText;
		String argsFormattedClosed = "";
		// Nested calls are copied whole so their own argument commas are not turned into
		// operators. Only the commas in front of each nested name are replaced.
		while(argsFormatted.indexOf("(") != -1)
		{
			// Take the next complete sub function and put the infix operator
			// in place of the commas that precede it.
			subFunctionText = getFullSubFunctionExpression(argsFormatted);
			String subFunctionName = subFunctionText.substring(0, subFunctionText.indexOf("("));
			String subFunctionArgs = subFunctionText.substring(subFunctionText.indexOf("("));
			if (subFunctionName.lastIndexOf(",") >= 0)
			{
				String subFunctionNameWithReplacement = replace(subFunctionName,
						",", sqlFunctionName);
				argsFormattedClosed += (
						subFunctionNameWithReplacement +
						subFunctionArgs);
			}
			else
			{
				argsFormattedClosed += subFunctionText;
			}
			// Each pass must consume a non-empty prefix. If getFullSubFunctionExpression returns
			// "" because parentheses are unbalanced, this loop never ends.
			argsFormatted = argsFormatted.substring(subFunctionText.length());
		}

		argsFormattedClosed += replace(argsFormatted, ",", sqlFunctionName);
		
		return typeAlias + argsFormattedClosed;
	}
	
	/**
	 * This method returns the SQL corresponding to an incoming expression,
	 * replacing function names with this datastore's SQL function names
	 * where appropriate.
	 */
	@Override
	public String getDatastoreColumnNameExpression(String baseColumnNameExpression)
	{
		String typeAlias = null;
		String sqlFunctionName = null;
		String functionName = null;
		String funcText;
		String ret = "";
		String typeAliasUpperCase = "";
		
		// A leading "[datastore]" token limits the expression to one datastore. For any other
		// datastore only the bracketed name comes back, and the expression is dropped.
		if (WTIntrospector.isFunction(baseColumnNameExpression) && WTIntrospector.isDatastoreKeyword(baseColumnNameExpression))
		{
			String argsTemp = baseColumnNameExpression;
			int beginIndex = argsTemp.indexOf('[');
			int endIndex = argsTemp.indexOf(']');
			String dstore = argsTemp.substring(beginIndex+1, endIndex);
			// dstore should be this datastore
			if ( !dstore.equalsIgnoreCase(this.getName()) )
			{
				return "[" + dstore + "]";
			}
			else
			{
				// skip over function token
				argsTemp = argsTemp.substring(endIndex+1).trim();
				baseColumnNameExpression = argsTemp;
			}
		}
		
		if(baseColumnNameExpression.indexOf(".") >= 0)
		{
			// Qualified with a table alias: TableAlias.FunctionExpression.
			ret = getUserDefinedNameExpression(baseColumnNameExpression);
		}
		else
		{
			// Each non-infix pass emits one mapped function name with its "(" and consumes the
			// text up to and including the original "(". The closing parentheses come through with
			// the remaining text.
			while (baseColumnNameExpression.indexOf("(") != -1 )
			{
				String functionText = baseColumnNameExpression.substring(0, baseColumnNameExpression.indexOf("("));
				String argsTemp = null;
				// Text before the last comma was already emitted or belongs to the caller. Only
				// the last segment is the function name.
				if(functionText.lastIndexOf(",") >= 0)
				{
					// Nested function detected (does not mean it is in fix)
					 typeAliasUpperCase = functionText.substring(functionText.lastIndexOf(",") + 1 ).trim().toUpperCase();
					 
					 // Go deeper only if it is an in fix.
					 if(isInfix(typeAliasUpperCase))
					 {
						 funcText = getFullSubFunctionExpression(baseColumnNameExpression);
						 String transformedFuncText = getInFixExpression(funcText);
						 ret += (" " + transformedFuncText);
						 baseColumnNameExpression = baseColumnNameExpression.substring(
								 funcText.length());
					 }
					 else
					 {
						 typeAlias = functionText.substring(0, functionText.lastIndexOf(",") + 1 );
						 // A name missing from the map gives null, and the indexOf below then
						 // throws.
						 sqlFunctionName = this.getSQLFunctionName(typeAliasUpperCase);
						 baseColumnNameExpression = baseColumnNameExpression.substring(
									baseColumnNameExpression.indexOf("(") + 1 , baseColumnNameExpression.length());
						 ret += typeAlias + sqlFunctionName;
						 // Some mapped names already carry their own "(". One is added only when
						 // the mapped name has none.
						 ret += (sqlFunctionName.indexOf('(') < 0 ? "(" : "");
					 }
				}
				else
				{
					 functionName = functionText.trim();
					 typeAliasUpperCase = functionName.toUpperCase();
					 
					 // An in fix function is converted as a whole.
					 if(isInfix(typeAliasUpperCase))
					 {
						 funcText = getFullSubFunctionExpression(baseColumnNameExpression);
						 String transformedFuncText = getInFixExpression(funcText);
						 ret += (" " + transformedFuncText);
						 baseColumnNameExpression = baseColumnNameExpression.substring(
								 funcText.length());
					 }
					 else
					 {
						 argsTemp = baseColumnNameExpression.substring(
							baseColumnNameExpression.indexOf("(") + 1 , baseColumnNameExpression.length());
						 
						 sqlFunctionName = this.getSQLFunctionName(typeAliasUpperCase);
						 
						 baseColumnNameExpression = argsTemp;
						 ret += sqlFunctionName;
						 ret += (sqlFunctionName.indexOf("(") < 0 ? "(" : "");
					 }
				}
			}
			
			// the remaining text carries the closing parentheses
			ret += baseColumnNameExpression;
		}
		
		return ret;
	}

	protected String getFullSubFunctionExpression(String text)
	{
		int balance = 0;
		int imbalance = 0;
		char[] temp = text.toCharArray();
		int end = 0;
		for (int x = 0; x < temp.length; x++)
		{
			if(temp[x] == '(')
			{
				balance++;
			}
			else if(temp[x] == ')')
			{
				imbalance++;
			}
			if(balance != 0 && balance == imbalance)
			{
				end = x+1;
				break;
			}
		}
		return text.substring(0, end);
	}
	
	/**
     * Returns SQL CASE statement for the passed in decode expression.
     * 
     * @param baseColumnNameExpression the decode expression to convert.
     * @return the converted case expression
     * 		decode(status_substate, 'INWORK', 0, 'CANCELLED', 0, 0)
     * would return
     * 		CASE status_substate 
     * 				WHEN 'INWORK' THEN 0 
     * 				WHEN 'CANCELLED' THEN 0 
     * 				ELSE 0 END
     */
	protected String getDecodeAsCaseExpression(String baseColumnNameExpression)
	{
		String typeAlias = "";
		String funcText;
		String ret = "";
		String functionText = baseColumnNameExpression.substring(0, baseColumnNameExpression.indexOf("(")).trim();
		if(functionText.lastIndexOf(",") >= 0)
		{
			// Nested function detected
			typeAlias = functionText.substring(0, functionText.lastIndexOf(",") + 1 );
		}
		
		//assumption that an argument is never nested 
		funcText = baseColumnNameExpression.substring(baseColumnNameExpression.indexOf("(") + 1,
				baseColumnNameExpression.length() - 1);
		String caseStmt = getDatastoreColumnNameExpression(funcText);
		
		ArrayList params = getParamsForDecode(caseStmt);
		int size = params.size();
		
		// the first param is the param for switch-case statement
		ret += " CASE " + params.get(0);

		// Every pair after the switch value becomes a WHEN/THEN. With 6 params, n = 2, and the odd
		// leftover (index 5) becomes the ELSE.
		int n = (size - 1) / 2;
        for (int i = 0; i < n; i++)
        {
            ret += " WHEN " + params.get(i * 2 + 1);
            ret += " THEN " + params.get(i * 2 + 2);
        }

        if ((size - 1) % 2 != 0)
        {
        	ret += " ELSE " + params.get(size - 1);
        }
        
        ret += " END ";
        
        return typeAlias + ret; 
	}
	
	private static ArrayList getParamsForDecode(String args)
	{
		int balance = 0;
		int imbalance = 0;
		char[] temp = args.toCharArray();
		int start = 0;
		boolean isPossibleDelim = false; 
		ArrayList list = new ArrayList();
		for (int x = 0; x < temp.length; x++)
		{
			if(temp[x] == '(')
			{
				balance++;
			}
			else if(temp[x] == ')')
			{
				imbalance++;
			}
			else if(temp[x] == ',')
			{
				isPossibleDelim = true;
			}
			
			// If the last point. Add anyway irrespective of the 
			// balance, imbalance and possible delimiter state.
			if(x == temp.length - 1)
			{
				list.add(args.substring(start, x + 1));
				continue;
			}
			else if(isPossibleDelim & balance != imbalance)
			{
				isPossibleDelim = false;
			}
			else if(isPossibleDelim & balance == imbalance)
			{
				list.add(args.substring(start, x));
				start = x + 1;
				balance = 0;
				imbalance = 0;
				isPossibleDelim = false;
			}
		}
		
		return list;
	}
	
	private String replace(String originalTxt, String originalPattern,
		String newPattern)
	{
		// The equals test runs first, so a null originalTxt throws here rather than being
		// returned.
		if ((originalTxt.equals("")) || (originalTxt == null)) {
			return originalTxt;
		}
		
		String buffer = "";
		StringTokenizer st = new StringTokenizer(originalTxt,
				originalPattern);
	
		String token = "";
		
		// a leading pattern is replaced as well
		if (originalTxt.substring(0, 1).equals(originalPattern)) {
			buffer = newPattern;
		}
		
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			buffer = buffer + token + " " + newPattern + " ";
		}
		// Removes the last " newPattern" but leaves the final space. If there are no tokens and no
		// leading match, buffer is "" and this substring throws.
		originalTxt = buffer.substring(0, buffer.length()
				- (newPattern.length() + 1));
	
		return originalTxt;
	}
	
	@Override
	public String getStringSQLType(int maxLength, boolean asUnicode)
	{
		// The length is clamped to between 1 and MAXSQLSTRINGSIZE. For example, 0 becomes 1, and
		// 9000 with the default 4000 becomes 4000.
		int len = Math.max(1, maxLength);
		len = Math.min(MAXSQLSTRINGSIZE, len);
		StringBuilder buffer = new StringBuilder();
		buffer.append(asUnicode ? "NCHAR" : "NVARCHAR").append('(');
		buffer.append(len).append(')');
		return buffer.toString();
	}
	
	@Override
	public int getType(Class attribClass)
	{
		int sqlType = Types.OTHER;
		// Only classes in the java namespace are mapped. Everything else, and null, stays
		// Types.OTHER.
		if (attribClass != null && attribClass.getName().startsWith("java"))
		{
			if(Number.class.isAssignableFrom(attribClass))
			{
				sqlType = Types.NUMERIC;
			}
			else if (Date.class.isAssignableFrom(attribClass))
			{
				sqlType = Types.DATE;
			}
			else if (Boolean.class.equals(attribClass))
			{
				sqlType = Types.BIT;
			}
			else if (String.class.equals(attribClass) || StringBuffer.class.equals(attribClass) || Character.class.equals(attribClass))
			{
				sqlType = Types.VARCHAR;
			}
			else if (Blob.class.equals(attribClass))
			{
				sqlType = Types.BLOB;
			}
		}
		return sqlType;
	}
	
	@Override
	public String buildTemporaryTableName(String tableName) throws WTException
	{
		return getCreateTemporaryTableDDLPrefix() + tableName;
	}
	
	@Override
	public void buildCreateTemporaryTableDDL
		(String tableName, ColumnDescriptor[] columns, StringBuffer buffer) throws WTException
	{
		String[] colNames = new String[columns.length];
		int[] sqlTypes = new int[columns.length];
		int[] lengths = new int[columns.length];
		for (int i=0; i<columns.length; i++)
		{
			colNames[i] = columns[i].getBaseColumnName();
			sqlTypes[i] = columns[i].getSQLType();
			lengths[i] = columns[i].getLength();
		}
		buildCreateTemporaryTableDDL(tableName, colNames, sqlTypes, lengths, null, buffer);
	}
	
	@Override
	public void buildCreateTemporaryTableDDL
		(String tableName, String[] colNames, int[] sqlTypes, int[] lengths,
		 String primaryKeyColName, StringBuffer buffer) throws WTException
	{
		buffer.append(buildTemporaryTableName(tableName)).append(" (");
		for (int i=0; i<colNames.length; i++)
		{
			if (i > 0)
			{
				buffer.append(",");
			}
			buffer.append(colNames[i]).append(" ");
			// With no lengths array, each column gets 4000.
			buffer.append(getSQLTypeString(sqlTypes[i], lengths == null ? 4000 : lengths[i]));
			if (colNames[i].equals(primaryKeyColName))
			{
				buffer.append(" PRIMARY KEY");
			}
		}
		buffer.append(')');
	}

	@Override
	public void buildCreateTableDDL
		(String tableName, String columnText, String tsName, boolean compress,
		 String initialExtent, String nextExtent, String minExtents, String pctIncrease,
		 StringBuilder buffer) throws WTException
	{
		buffer.append("CREATE TABLE ").append(tableName).append('(');
		buffer.append(columnText);
		if (tsName != null)
		{
			// tsName is used as the primary key column list, and the constraint is named PK_
			// followed by the table name.
			buffer.append(", CONSTRAINT PK_").append(tableName);
			buffer.append(" PRIMARY KEY (").append(tsName).append(')');
		}
		buffer.append(')');
	}
	
	@Override
	public void buildCreateIndexDDL
		(String constraintName, String tableName, String columnName, String tsName,
		 String indexExtents, StringBuilder buffer) throws WTException
	{
		buffer.append("CREATE INDEX ").append(constraintName).append(" ON ");
		buffer.append(tableName).append('(').append(columnName).append(')');
	}
	
	@Override
	public String getArtifactDir(String baseDir)
	{
		String artifactSubDir = getArtifactSubDir();
		// Multi-byte character settings get their own directory. For example, "oracleDatastore"
		// with 3 bytes per char becomes "oracleDatastore3".
		if (MAX_BYTES_PER_CHAR > 1)
		{
			artifactSubDir = artifactSubDir + MAX_BYTES_PER_CHAR;
		}
		return baseDir + artifactSubDir;
	}
	
	@Override
	public String getName()
	{
		String name = WTStringUtilities.tail(getClass().getName(), '.');
		return name;
	}
	
	/**
	 * By default the artifact sub-directory name (minus the 
	 * MAX_BYTES_PER_CHAR suffix if applicable) is the inital-lowercased
	 * name of this class. For example for class OracleDatastore, the 
	 * subdirectory name is by default "oracleDatastore".
	 * Can be overridden if necessary.
	 */
	public String getArtifactSubDir()
	{
		String name = getName();
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	protected abstract String getCreateTemporaryTableDDLPrefix();
	
	protected abstract Map<String, String> getFunctionNameMap();
	
	static
	{
		// A read failure stops the class from loading, because these constants have no fallback.
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			MAX_BYTES_PER_CHAR = props.getProperty("wt.db.maxBytesPerChar", 1);
			MAXSQLSTRINGSIZE = props.getProperty("wt.db.maxSqlStringSize", 4000);
		}
		catch (IOException ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}
}
