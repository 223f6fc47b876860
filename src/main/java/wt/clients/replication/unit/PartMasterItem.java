/*
 * Wraps a single WTPartMaster as an explorer business object. The master is stored in the
 * superclass through setObject and read back through getObject, and the number, name and identity
 * getters all read from it. create and the no-argument constructor swap in a fresh master. A
 * locale-specific resource bundle is loaded lazily and shared by all instances.
 */
package wt.clients.replication.unit;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.clients.beans.explorer.WTBusinessObject;
import wt.part.WTPartMaster;
import wt.util.WTContext;
import wt.util.WTException;

public class PartMasterItem extends WTBusinessObject
{
  private static ResourceBundle resource = null;
  private static String RESOURCE = "wt.clients.replication.unit.ReplUnitRB";

  public PartMasterItem() throws WTException {
    super();
    try {
      setPartMaster (WTPartMaster.newWTPartMaster());
    } catch (WTException wt) {
      wt.printStackTrace();
      throw wt;
    }
  }

  /**
   * Passes the master's number and the master itself to the superclass, then stores it again
   * through setPartMaster.
   */
  public PartMasterItem(WTPartMaster partMaster) {
    super(partMaster.getNumber(), partMaster);
    setPartMaster(partMaster);
  }

  public void setPartMaster(WTPartMaster partMaster) { setPartSimply(partMaster); }

  /**
   * Every write of the wrapped master passes through here, so getPartMaster always reads what was
   * set last.
   */
  protected void setPartSimply(WTPartMaster partMaster) { super.setObject(partMaster); }

  public WTPartMaster getPartMaster() { return (WTPartMaster) getObject(); }

  /**
   * Replaces the wrapped master with a new, empty one. Any master held before is discarded.
   */
  public void create() throws WTException {
    setPartMaster (WTPartMaster.newWTPartMaster());
  }

  public String getNumber() { return getPartMaster().getNumber(); }

  public String getName() { return getPartMaster().getName(); }

  // Provide an appropriate default version to outsiders.
  public String toString()  { return getPartMaster().getIdentity(); }

  public String getIdentity() { return getPartMaster().getIdentity(); }

  /**
   * Runs only when getResource finds the bundle null. A missing bundle is printed and leaves it
   * null.
   */
  private void initResources() {
    try {
      resource = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
    } catch (MissingResourceException mre) {
      mre.printStackTrace();
    }
  }

  protected ResourceBundle getResource() {
    if (resource == null) initResources();
    return resource;
  }


}
