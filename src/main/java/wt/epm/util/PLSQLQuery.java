package wt.epm.util;

import java.util.List;

import wt.pds.StatementParameter;
import wt.util.WTException;

public abstract class PLSQLQuery {

  public static final String EQUAL = "=";

  public static final String NOT_EQUAL = "<>";

  public static final String IS_TRUE = "= 1";

  public abstract String getSQLFunctionName() throws WTException;

  public abstract StatementParameter[] getSQLFunctionParameters() throws WTException;

  public abstract StatementParameter getSQLFunctionReturnType() throws WTException;

  public abstract List buildResults( Object[] results ) throws WTException;
}
