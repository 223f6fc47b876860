package wt.epm.structure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.epm.util.PLSQLQuery;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.DataServicesRegistry;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionForeignKey;
import wt.vc.VersionToObjectLink;
import wt.vc.VersionToVersionLink;

public class NavigateQuery extends PLSQLQuery {

  static final int ROW_SIZE = 5;

  private static final String FUNCTION_SCRIPT = "EPMStructurePK.sql";
  private static volatile boolean functionsCreated = false;

  protected final long[] ids;
  protected final Class linkClass;
  protected final LinkProxy.Role role;
  private final List attributes = new ArrayList();
  private final List operators = new ArrayList();
  private final List values = new ArrayList();

  public NavigateQuery( long[] ids, Class linkClass, LinkProxy.Role role ) {
    this.ids = ids;
    this.linkClass = linkClass;
    this.role = role;
  }

  public void appendWhere( String attribute, String operator, Object value ) {
    attributes.add( SQLPersistenceMap.columnName( attribute ) );
    operators.add( operator );
    values.add( value == null ? null : String.valueOf( value ) );
  }

  public String getSQLFunctionName() throws WTException {
    createFunctions();
    return "EPMStructurePK.navigate";
  }

  static synchronized void createFunctions() throws WTException {
    if ( functionsCreated )
      return;
    try ( InputStream in = NavigateQuery.class.getResourceAsStream( FUNCTION_SCRIPT ) ) {
      String script = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
      DataServicesRegistry.getDefault().getPdsFor( DataServicesRegistry.DEFAULT ).executeDDL( Arrays.asList( script.trim().split( "\\n\\s*\\n" ) ) );
      functionsCreated = true;
    }
    catch ( IOException | SQLException e ) {
      throw new WTException( e );
    }
  }

  boolean isVersioned( LinkProxy.Role linkRole ) {
    if ( VersionToVersionLink.class.isAssignableFrom( linkClass ) )
      return true;
    if ( linkRole == LinkProxy.RoleA )
      return VersionToObjectLink.class.isAssignableFrom( linkClass );
    return ObjectToVersionLink.class.isAssignableFrom( linkClass );
  }

  String keyColumn( LinkProxy.Role linkRole ) {
    String ref = ( linkRole == LinkProxy.RoleA ) ? "roleAObjectRef.key." : "roleBObjectRef.key.";
    return SQLPersistenceMap.columnName( ref + ( isVersioned( linkRole ) ? "branchId" : "id" ) );
  }

  String classColumn( LinkProxy.Role linkRole ) {
    return SQLPersistenceMap.columnName( ( linkRole == LinkProxy.RoleA ) ? "roleAObjectRef.key.classname" : "roleBObjectRef.key.classname" );
  }

  Class getRoleClass() throws WTException {
    LinkInfo info = (LinkInfo) WTIntrospector.getClassInfo( linkClass );
    return ( ( role == LinkProxy.RoleA ) ? info.getRoleA() : info.getRoleB() ).getValidClass();
  }

  public StatementParameter[] getSQLFunctionParameters() throws WTException {
    StatementParameterFactory spf = StatementParameterFactory.getInstance();
    Long[] idValues = new Long[ids.length];
    for ( int i = 0; i < ids.length; i++ )
      idValues[i] = Long.valueOf( ids[i] );
    try {
      return new StatementParameter[] {
        spf.newStatementParameter( SQLDatabasePds.getTableName( linkClass ) ),
        spf.newStatementParameter( SQLDatabasePds.getIdColumn() ),
        spf.newStatementParameter( keyColumn( role.getOtherSideRole() ) ),
        spf.newArrayStatementParameter( "TABLE_OF_VARCHAR2", new Object[] { classColumn( LinkProxy.RoleA ), keyColumn( LinkProxy.RoleA ),
            classColumn( LinkProxy.RoleB ), keyColumn( LinkProxy.RoleB ), ( role == LinkProxy.RoleA ) ? "A" : "B" } ),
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
      return StatementParameterFactory.getInstance().newArrayStatementParameter( "TABLE_OF_VARCHAR2", null );
    }
    catch ( WTPropertyVetoException e ) {
      throw new WTException( e );
    }
  }

  LinkProxy newProxy( Object[] results, int offset ) throws WTException {
    ObjectIdentifier linkId = ObjectIdentifier.newObjectIdentifier( linkClass, Long.parseLong( (String) results[offset] ) );
    return new LinkProxy( roleKey( LinkProxy.RoleA, results[offset + 1], results[offset + 2] ),
        roleKey( LinkProxy.RoleB, results[offset + 3], results[offset + 4] ), linkId );
  }

  private QueryKey roleKey( LinkProxy.Role linkRole, Object classname, Object key ) {
    long id = Long.parseLong( (String) key );
    if ( isVersioned( linkRole ) )
      return VersionForeignKey.newVersionForeignKey( (String) classname, id );
    return ObjectIdentifier.newObjectIdentifier( (String) classname, id );
  }

  public List buildResults( Object[] results ) throws WTException {
    List list = new ArrayList();
    for ( int i = 0; results != null && i + ROW_SIZE <= results.length; i += ROW_SIZE )
      list.add( newProxy( results, i ) );
    return list;
  }
}
