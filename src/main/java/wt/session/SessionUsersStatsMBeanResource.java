/*
 * Supplies English descriptions for the SessionUsersStats bean and its attributes, keyed by member
 * name plus "__descr". getContents returns the shared static table itself rather than a copy.
 */
package wt.session;

import java.util.ListResourceBundle;

/**
 * Resource class to contain the descriptions for the
 * MBean operations and attributes.
 * 
 */
public class SessionUsersStatsMBeanResource extends ListResourceBundle {    
	
  @Override
  public Object[][] getContents() {
    return contents;
  }
    
  /**
   * Each row is a key followed by its text; the first row describes the bean itself, the rest its
   * attributes.
   */
  static final Object[][] contents = {
      // mbean
      { "SessionUsersStatsMBean__descr", "Provides basic information on currently active users." },
      
      // attributes
      { "getActiveUserCount__descr", "Count of active users on this node" },
      { "getActiveUsers__descr", "List of active users on this node (may include informative text as well if not on master node)"},
      { "getTotalActiveUserCount__descr", "Count of total active users across all nodes" },
      { "getTotalActiveUsers__descr", "List of active users across all nodes" },
      { "getUserAccountCount__descr", "Count of non-disabled users accounts in the system" },
  
  };
  
}
