package wt.epm.structure;

import java.util.ArrayList;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.util.WTException;

public class NavigateToMasterQuery extends NavigateQuery {

  public NavigateToMasterQuery( long[] ids, Class linkClass, LinkProxy.Role role ) {
    super( ids, linkClass, role );
  }

  public String getSQLFunctionName() throws WTException {
    createFunctions();
    return "EPMStructurePK.navigateToMaster";
  }

  public StatementParameter[] getSQLFunctionParameters() throws WTException {
    StatementParameter[] navigate = super.getSQLFunctionParameters();
    StatementParameter[] params = new StatementParameter[navigate.length + 4];
    System.arraycopy( navigate, 0, params, 0, navigate.length );
    StatementParameterFactory spf = StatementParameterFactory.getInstance();
    params[navigate.length] = spf.newStatementParameter( SQLDatabasePds.getTableName( getRoleClass() ) );
    params[navigate.length + 1] = spf.newStatementParameter( isVersioned( role ) ? SQLPersistenceMap.columnName( "iterationInfo.branchId" ) : SQLDatabasePds.getIdColumn() );
    params[navigate.length + 2] = spf.newStatementParameter( SQLPersistenceMap.columnName( "masterReference.key.classname" ) );
    params[navigate.length + 3] = spf.newStatementParameter( SQLPersistenceMap.columnName( "masterReference.key.id" ) );
    return params;
  }

  public List buildResults( Object[] results ) throws WTException {
    int rowSize = ROW_SIZE + 2;
    List list = new ArrayList();
    for ( int i = 0; results != null && i + rowSize <= results.length; i += rowSize ) {
      ObjectIdentifier masterId = ObjectIdentifier.newObjectIdentifier( (String) results[i + ROW_SIZE], Long.parseLong( (String) results[i + ROW_SIZE + 1] ) );
      list.add( new Object[] { newProxy( results, i ), masterId } );
    }
    return list;
  }
}
