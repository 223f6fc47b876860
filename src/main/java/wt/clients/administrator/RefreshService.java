package wt.clients.administrator;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Maintains a list of RefreshListeners and is provided so that refresh requests
 * can be sent to multiple objects simultaneously via the RefreshService's
 * dispatchRefresh() method.
 **/

public class RefreshService {
  /**
   * Single shared instance, but the listener list is static too, so every caller shares one list
   * whatever instance it holds.
   */
  private static final RefreshService serv = new RefreshService();
  private static Vector listeners = new Vector();

  public static RefreshService getRefreshService(){
    return serv;
  }

  public void addRefreshListener( Component c ){
    // Components that do not implement RefreshListener are silently ignored, which keeps the cast
    // in dispatchRefresh from failing.
    if( c instanceof RefreshListener )
      listeners.addElement(c);
  }

  public void removeRefreshListener( Component c ){
    listeners.removeElement(c);
  }

  public void dispatchRefresh( Object refreshed ){
    // Vector enumeration does not fail fast, so listeners added or removed during dispatch may be
    // skipped or seen.
    Enumeration listenerEnum = listeners.elements();
    while(listenerEnum.hasMoreElements()){
      ((RefreshListener) listenerEnum.nextElement()).refreshObject(refreshed);
    }
  }
}
