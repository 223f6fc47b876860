/*
 * Exposes, as a management bean, who is using the system: users active on this node, the
 * cluster-wide user list and count held in the SessionUsers map under "ALLUSERS" and "COUNT", and
 * the number of enabled accounts counted in the database. The constructor registers the bean, so
 * it is published as soon as it is created. getUserAccountCount opens a JDBC connection through
 * getConnection, which picks the source by server state.
 */
package wt.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.NotCompliantMBeanException;
import javax.sql.DataSource;

import wt.dataservice.DataServiceFactory;
import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.jmx.ConnectionWrapper;
import wt.method.MethodContext;
import wt.method.MethodServerImpl;
import wt.method.RemoteMethodServer;
import wt.pds.StandardDataSource;
import wt.pom.WTConnection;

/**
 * MBean providing statistics on active session users and user accounts.
 */
public final class SessionUsersStats extends SelfAwareMBean implements SessionUsersStatsMBean { 
  
  public SessionUsersStats() throws NotCompliantMBeanException {
    super( SessionUsersStatsMBean.class);
    register();
  }
  
  public String[][] getObjectNameSuffix() {
    return OBJECT_NAME_POSTFIX;
  }
  
  @Override
  public String[] getActiveUsers() throws Exception {
    Object[] users = SessionUsers.getSessionUsers().getActiveUsers();
    Arrays.sort( users);  
    // Capacity reserves two extra slots for the header lines added below when running as a server,
    // so the list does not need to grow.
    ArrayList<String> result = new ArrayList<>( users.length + (RemoteMethodServer.ServerFlag ? 2 : 0));
    
    if ( RemoteMethodServer.ServerFlag) {
      result.add( "Connect to ServerManager for complete list");
      result.add( "Active users on this node:");
    }
    // Null slots in the active-user array are skipped, and each remaining entry is cast to String.
    for ( Object u:users) {
      if ( u != null) {
        result.add( (String) u);
      }
    }
    return result.toArray( new String[result.size()]);
  }
  
  @Override
  public String[] getTotalActiveUsers() throws Exception {
    @SuppressWarnings("unchecked")
    List<String> users = (List<String>) SessionUsers.getSessionUsers().get( "ALLUSERS");
    if ( users == null) {
      // Callers get null rather than an empty array when no "ALLUSERS" entry has been stored yet.
      return null;
    }
    String[] result = users.toArray( new String[users.size()]);
    Arrays.sort( result);  
    return result;
  }
  
  @Override
  public int getActiveUserCount() throws Exception {
    int retVal = 0;
    // Counts only non-null entries, so it matches the user lines of getActiveUsers, not counting
    // its two header lines.
    for ( Object ou: SessionUsers.getSessionUsers().getActiveUsers()) {
      if ( ou != null) {
        retVal++;
      }
    }
    
    return retVal;
  }
  
  @Override
  public int getTotalActiveUserCount() throws Exception {
    // No "COUNT" entry is present until a user has been seen on some node.
    Integer count = (Integer) SessionUsers.getSessionUsers().get( "COUNT");
    return ( count == null) ? 0 : count;
  }
  
  @Override
  public int getUserAccountCount() throws Exception {
    // Try-with-resources closes the result set, statement and connection in reverse order; for a
    // pooled connection, closing the wrapper only destroys the handler.
    try (Connection c = getConnection();
        PreparedStatement ps = c.prepareStatement( "select count(1) from WTUser where disabled=0");
        ResultSet rs = ps.executeQuery();) {
      
      if ( rs.next()) {
        return rs.getInt( 1);
      } 
    }
    
    // Reached only if the count query returns no row.
    return 0;
  }
  
  private static Connection getConnection() throws Exception {
    // Outside a server, or before the method server is ready, the default data source supplies the
    // connection; otherwise the current method context's connection is used.
    if ( !RemoteMethodServer.ServerFlag || !MethodServerImpl.isReady()) {
      return ((StandardDataSource)DataServiceFactory.getDefault().get( DataSource.class)).getConnection();
    }

    return getConnectionFromPOMPool();
  }
  
  private static Connection getConnectionFromPOMPool() throws Exception {
    // The handler is created before the connection is taken, so it can be destroyed both when the
    // wrapper closes and when anything here throws.
    WTContextBeanHandler hdlr = new WTContextBeanHandler();
    try {
      Connection wtConnection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
      // closing the wrapper releases the method context instead of the pooled connection
      return new ConnectionWrapper( wtConnection) {
        @Override
        public final void close() {
          hdlr.destroy();
        }
      };
    } catch ( Throwable th) {
      hdlr.destroy();
      throw th;
    }
  }
  
  /**
   * Key/value pairs appended to the bean's object name.
   */
  private static final String[][] OBJECT_NAME_POSTFIX = new String[][] {
    { "wt.subsystem", "Monitors"},
    { "Name", "ActiveUsers"}
  };
  
}
