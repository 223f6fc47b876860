package wt.dataservice;

import java.util.List;

import wt.introspection.BaseTableInfo;
import wt.introspection.ColumnDescriptor;
import wt.util.WTException;

public interface Datastore
{
	String getName();

	boolean getPropertyDefault(String key, boolean defaultValue);

	String getPropertyDefault(String key, String defaultValue);

	String getArtifactDir(String baseDir);

	String getSQLTypeString(int sqlType, int size);

	String getStringSQLType(int maxLength, boolean asUnicode);

	int getType(Class attribClass);

	int getMaxLength(int sqlType);

	int getConvertedVarcharLen(BaseTableInfo info, String colName) throws WTException;

	List<ComputedColumnInfo> getComputedColumns(BaseTableInfo baseTableInfo) throws WTException;

	String getSQLFunctionName(String name);

	boolean isInfix(String functionName);

	String getInFixExpression(String functionText);

	String getInfixOperator(String operatorType);

	String getUserDefinedNameExpression(String name);

	String getDatastoreColumnNameExpression(String baseColumnNameExpression);

	String getDateFormat();

	String getDateJavaFormat();

	String getUtilDateJavaParse();

	Object getDateSQLFormat();

	String getTimeJavaFormat();

	Object getTimeSQLFormat();

	String getTimeStampJavaFormat();

	Object getTimeStampSQLFormat();

	String buildTemporaryTableName(String tableName) throws WTException;

	void buildCreateTemporaryTableDDL(String tableName, ColumnDescriptor[] columns, StringBuffer buffer) throws WTException;

	void buildCreateTemporaryTableDDL(String tableName, String[] colNames, int[] sqlTypes, int[] lengths,
		String primaryKeyColName, StringBuffer buffer) throws WTException;

	void buildCreateTableDDL(String tableName, String columnText, String tsName, boolean compress,
		String initialExtent, String nextExtent, String minExtents, String pctIncrease, StringBuilder buffer) throws WTException;

	void buildCreateIndexDDL(String constraintName, String tableName, String columnName, String tsName,
		String indexExtents, StringBuilder buffer) throws WTException;
}
