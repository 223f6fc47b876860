package wt.epm.util;

import java.util.ArrayList;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ObjectQuery extends PLSQLQuery {

  private static final String FUNCTION_NAME = "EPMQueryPK.findObjectIds";

  private final Class objectClass;
  private final String key;
  private final long[] ids;
  private final List attributes = new ArrayList();
  private final List operators = new ArrayList();
  private final List values = new ArrayList();

  public ObjectQuery( Class objectClass, String key, long[] ids ) {
    this.objectClass = objectClass;
    this.key = key;
    this.ids = ids;
  }

  public void appendWhere( String attribute, String operator, Object value ) {
    attributes.add( attribute );
    operators.add( operator );
    values.add( value == null ? null : String.valueOf( value ) );
  }

  public void appendWhere( String attribute, String operator ) {
    appendWhere( attribute, operator, null );
  }

  public String getSQLFunctionName() {
    return FUNCTION_NAME;
  }

  public StatementParameter[] getSQLFunctionParameters() throws WTException {
    StatementParameterFactory spf = StatementParameterFactory.getInstance();
    Long[] idValues = new Long[ids.length];
    for ( int i = 0; i < ids.length; i++ )
      idValues[i] = Long.valueOf( ids[i] );
    try {
      return new StatementParameter[] {
        spf.newStatementParameter( objectClass.getName() ),
        spf.newStatementParameter( key ),
        spf.newArrayStatementParameter( "TABLE_OF_NUMBER", idValues ),
        spf.newArrayStatementParameter( "TABLE_OF_VARCHAR2", attributes.toArray() ),
        spf.newArrayStatementParameter( "TABLE_OF_VARCHAR2", operators.toArray() ),
        spf.newArrayStatementParameter( "TABLE_OF_VARCHAR2", values.toArray() ) };
    }
    catch ( WTPropertyVetoException e ) {
      throw new WTException( e );
    }
  }

  public StatementParameter getSQLFunctionReturnType() throws WTException {
    try {
      return StatementParameterFactory.getInstance().newArrayStatementParameter( "TABLE_OF_NUMBER", null );
    }
    catch ( WTPropertyVetoException e ) {
      throw new WTException( e );
    }
  }

  public List buildResults( Object[] results ) throws WTException {
    List list = new ArrayList( results == null ? 0 : results.length );
    for ( int i = 0; results != null && i < results.length; i++ )
      list.add( ObjectIdentifier.newObjectIdentifier( objectClass, ( (Number) results[i] ).longValue() ) );
    return list;
  }
}
