package wt.epm.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.DataServicesRegistry;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ObjectQuery extends PLSQLQuery {

  private static final String FUNCTION_NAME = "EPMQueryPK.findObjectIds";
  private static final String FUNCTION_SCRIPT = "EPMQueryPK.sql";
  private static volatile boolean functionCreated = false;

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
    attributes.add( SQLPersistenceMap.columnName( attribute ) );
    operators.add( operator );
    values.add( value == null ? null : String.valueOf( value ) );
  }

  public void appendWhere( String attribute, String operator ) {
    appendWhere( attribute, operator, null );
  }

  public String getSQLFunctionName() throws WTException {
    if ( !functionCreated )
      createFunction();
    return FUNCTION_NAME;
  }

  private static synchronized void createFunction() throws WTException {
    if ( functionCreated )
      return;
    try ( InputStream in = ObjectQuery.class.getResourceAsStream( FUNCTION_SCRIPT ) ) {
      String script = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
      DataServicesRegistry.getDefault().getPdsFor( DataServicesRegistry.DEFAULT ).executeDDL( Arrays.asList( script.trim().split( "\\n\\s*\\n" ) ) );
      functionCreated = true;
    }
    catch ( IOException | SQLException e ) {
      throw new WTException( e );
    }
  }

  public StatementParameter[] getSQLFunctionParameters() throws WTException {
    StatementParameterFactory spf = StatementParameterFactory.getInstance();
    Long[] idValues = new Long[ids.length];
    for ( int i = 0; i < ids.length; i++ )
      idValues[i] = Long.valueOf( ids[i] );
    try {
      return new StatementParameter[] {
        spf.newStatementParameter( SQLDatabasePds.getTableName( objectClass ) ),
        spf.newStatementParameter( SQLDatabasePds.getIdColumn() ),
        spf.newStatementParameter( SQLPersistenceMap.columnName( key ) ),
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
