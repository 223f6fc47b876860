/*
 * Supplies the rows and columns of a Swing table listing lifecycle templates: a basic/advanced
 * icon, a check-out icon, name, cabinet, enabled flag, routing flag and context name. Templates
 * are fetched from the lifecycle service on first use, scoped to a container when one is set, and
 * kept in a vector that later calls edit in place. Editing the enabled or routing cell calls the
 * server, re-reads the template and stores it back in its row. Refresh events from elsewhere in
 * the client replace, append or remove rows, matched by master identifier. Each table access sets
 * the WTContext group for the duration of the call and resets it to null afterwards.
 */
package wt.clients.lifecycle.administrator;

import java.applet.Applet;
import java.awt.Cursor;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import wt.clients.util.IconCache;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshListener;
import wt.clients.util.RefreshService;
import wt.clients.vc.CheckInDialog;
import wt.clients.vc.CheckInTask;
import wt.clients.vc.UndoCheckoutTask;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.util.IconSelector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

class ProcessTableModel extends AbstractTableModel
                             implements RefreshListener {

  /**
   * Column indexes used by getColumnName, getValueAt and setValueAt; the seven values 0 to 6 match
   * the count returned by getColumnCount.
   */
  private final static int ICON_BASIC   = 0;
  private final static int ICON         = 1;
  private final static int NAME         = 2;
  private final static int CABINET      = 3;
  private final static int ENABLED      = 4;
  private final static int ROUTING      = 5;
  private final static int CONTEXT      = 6;

  /**
   * Row cache, null until getTemplates first runs; after that it is only changed in place by
   * setTemplate, updateTemplate and deleteTemplate and is never reloaded.
   */
  Vector templates  = null;
  IconCache iconCache = null;
  /**
   * Context group of the thread that built the model; it is installed around each table call so
   * that WTContext lookups made there, such as the locale or applet, use this group.
   */
  ThreadGroup threadGroup = null;
  WTContainerRef container = null;

  ImageIcon iconBasic = null;
  ImageIcon iconAdvanced = null;




  /**
   * Takes its container from Util.getContext(); if that is null, getTemplates loads every template
   * without a container scope.
   */
  ProcessTableModel() {
    this.threadGroup = WTContext.getContext().getThreadGroup();
    this.container = Util.getContext();
    try {
      if (iconCache == null) {
        iconCache = new IconCache();
      }
      IconSelector selector = new IconSelector("wtcore/images/glyph/lcbasic.gif");
      IconSelector advSelector = new IconSelector("wtcore/images/glyph/lcadvanced.gif");
      // If loading either icon fails, the error is shown and the icon fields stay null, but the
      // model is still registered for refresh events below.
      iconBasic = new ImageIcon(iconCache.getStandardIcon(selector));
      iconBasic.setDescription("Basic LifeCycle Template");
      iconAdvanced = new ImageIcon(iconCache.getStandardIcon(advSelector));
      iconAdvanced.setDescription("Advanced LifeCycle Template");

    } catch (Exception e) {
      Util.displayException(e);
    }
    RefreshService.getRefreshService().addRefreshListener(this);
  }





  ProcessTableModel(WTContainerRef container) {
    this.threadGroup = WTContext.getContext().getThreadGroup();
    this.container = container;
    try {
      if (iconCache == null) {
        iconCache = new IconCache();
      }
      IconSelector cSelector = new IconSelector("wtcore/images/glyph/lcbasic.gif");
      IconSelector advSelector = new IconSelector("wtcore/images/glyph/lcadvanced.gif");
      iconBasic = new ImageIcon(iconCache.getStandardIcon(cSelector));
      iconBasic.setDescription("Basic LifeCycle Template");
      iconAdvanced = new ImageIcon(iconCache.getStandardIcon(advSelector));
      iconAdvanced.setDescription("Advanced LifeCycle Template");
    } catch (Exception e) {
      Util.displayException(e);
    }
    RefreshService.getRefreshService().addRefreshListener(this);
  }



  public int getColumnCount() {
    return 7;
  }




  /**
   * Calling this first triggers the lazy load in getTemplates.
   */
  public int getRowCount() {
    return getTemplates().size();
  }




  public String getColumnName(int col) {
    try {
      WTContext.setContextGroup(threadGroup);
      // The bundle is looked up on each call using the context's current locale.
      ResourceBundle res = ResourceBundle.getBundle(
                           "wt.clients.lifecycle.administrator.LifeCycleAdminRB",
                           WTContext.getContext().getLocale());
      switch (col) {
        case ICON_BASIC:
          // Both icon columns get a blank header.
          return " ";

        case ICON:
          return " ";

        case NAME:
          return res.getString("80");

        case CABINET:
          return res.getString("82");

        case ENABLED:
          return res.getString("81");

        case ROUTING:
          return res.getString("810");

        case CONTEXT:
          return res.getString( "121" );

        default:
          return null;
      }
    } catch (Exception e) {
      Util.displayException(e);
    } finally {
      // Runs on every exit, including the returns inside the switch, so the group never outlives
      // the call.
      WTContext.setContextGroup(null);
    }
    return null;
  }




  /**
   * Any exception from a getter is displayed and null is returned for that cell.
   */
  public Object getValueAt(int row, int col) {
    try {
      WTContext.setContextGroup(threadGroup);
      switch (col) {
        case ICON_BASIC:
          return getImageIcon_basic(row);
        case ICON:
          return getImageIcon(row);

        case NAME:
          return getName(row);

        case CABINET:
          return getCabinet(row);

        case ENABLED:
          return getEnabled(row);

        case ROUTING:
          return getRouting(row);

        case CONTEXT:
          return getContextName( row );

        default:
          return null;
      }
    } catch (Exception e) {
      Util.displayException(e);
    } finally {
      WTContext.setContextGroup(null);
    }
    return null;
  }




  /**
   * The class comes from row 0's value, so ENABLED and ROUTING report Boolean, which lets the
   * table show them as check boxes.
   */
  public Class getColumnClass(int col) {
    return getValueAt(0, col).getClass();
  }




  /**
   * Only the two Boolean columns that setValueAt handles are editable.
   */
  public boolean isCellEditable(int row, int col) {
    if ((col == ENABLED) || (col == ROUTING)) {
      return true;
    } else {
      return false;
    }
  }




  public void setValueAt(Object value, int row, int col) {
    try {
      WTContext.setContextGroup(threadGroup);
      switch (col) {
        case ENABLED:
          // The cast relies on the editor handing back a Boolean, the class reported by
          // getColumnClass for this column.
          setEnabled( (Boolean) value, row);
          // The cell is redrawn from the stored template, so if the server call failed the old
          // value is shown again.
          fireTableCellUpdated(row, col);
          break;
        case ROUTING:
          setRouting( (Boolean) value, row);
          fireTableCellUpdated(row, col);
          break;
        default:
          break;
      }
    } finally {
      WTContext.setContextGroup(null);
    }
  }




  private ImageIcon getImageIcon_basic(int row) {
    try {
      // The two icons are shared by all rows; the basic flag only chooses between them.
      if ( getTemplate(row).isBasic() ) {
      return iconBasic;
    } else {
       return iconAdvanced;
    }
    } catch (Exception e) {
      Util.displayException(e);
    }
    return null;
  }




  private ImageIcon getImageIcon(int row) {
    try {
      if (iconCache == null) {
        iconCache = new IconCache();
      }
      // Check-out state only sets the icon's description; the image itself comes from the cache
      // for the template.
      boolean workingCopy = WorkInProgressHelper.isCheckedOut(getTemplate(row));
      ImageIcon icon = new ImageIcon(iconCache.getStandardIcon(getTemplate(row)));
      if (workingCopy) {
        icon.setDescription("Checked out LifeCycle Template");
      } else {
        icon.setDescription("Not Checked out LifeCycle Template");
      }
      return icon;
    } catch (Exception e) {
      Util.displayException(e);
    }
    return null;
  }




  private String getName(int row) {
    return getTemplate(row).getName();
  }




  private Boolean getEnabled(int row) {
    return new Boolean(getTemplate(row).isEnabled());
  }




  private Boolean getRouting(int row) {
    return new Boolean(getTemplate(row).isRouting());
  }





  private String getCabinet(int row) {
    return getTemplate(row).getCabinetName();
  }


  /**
     * Returns the name of the template's context, or the empty string if it has none.
     */
  public String getContextName( int row ) throws WTException {

    LifeCycleTemplate lcTemp = getTemplate( row );
    WTContainerRef cntRef = lcTemp.getContainerReference();
    String contextName = "";

    if ( cntRef != null ) {
      contextName = cntRef.getName();
    }
    return contextName;

  }

  /**
   * Returns null when the template has no context.
   */
  public WTContainerRef getContext( int row ) throws WTException {
    LifeCycleTemplate lcTemp = getTemplate( row );
    WTContainerRef contextRef = lcTemp.getContainerReference();
    return contextRef;
  }

  /**
     * Returns the context name of the LifeCycle Template.
     */
  public String getOrganization ( int row ) throws WTException {
    return getContextName( row );
  }




  /**
   * Rows are matched through the master's identifier, so a new template object with the same
   * master replaces the old row.
   */
  public String getMasterOid(LifeCycleTemplate template) {
    return (template.getMaster()).getPersistInfo().getObjectIdentifier().idAsString();
  }




  private void setEnabled(Boolean checked, int row) {
    Applet applet = WTContext.getContext().getApplet();
    // The wait cursor is reset at the end even when the server call throws, because the exception
    // is caught first.
    applet.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    LifeCycleTemplate instance = getTemplate(row);
    try {
      if (checked.booleanValue()) {
        LifeCycleHelper.service.setEnabled(instance, true);
      } else {
        LifeCycleHelper.service.setEnabled(instance, false);
      }
      // Re-reading after the change stores the server's copy in the row rather than the stale
      // instance.
      instance = (LifeCycleTemplate) PersistenceHelper.manager.refresh(instance);
      setTemplate(instance, row);
    } catch (Exception e) {
      Util.displayException(e);
    }
    applet.setCursor( Cursor.getDefaultCursor());
  }




  private void setRouting(Boolean checked, int row) {
    Applet applet = WTContext.getContext().getApplet();
    applet.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    LifeCycleTemplate instance = getTemplate(row);
    WTContext.setContextGroup(threadGroup);
    ResourceBundle res = ResourceBundle.getBundle(
      "wt.clients.lifecycle.administrator.LifeCycleAdminRB",
      WTContext.getContext().getLocale());
    // Routing cannot be changed on a basic template: a message is shown, the cursor is reset and
    // the service is not called.
    if (instance.isBasic()){
       Util.displayMessage(res.getString("130"), res.getString("134"));
       applet.setCursor( Cursor.getDefaultCursor());
       return;
    }
    try {
      if (checked.booleanValue()) {
        LifeCycleHelper.service.setRouting(instance,true);
      } else {
        LifeCycleHelper.service.setRouting(instance,false);
      }
      instance = (LifeCycleTemplate) PersistenceHelper.manager.refresh(instance);
      setTemplate(instance, row);
    } catch (Exception e) {
        Util.displayException(e);
     }
    applet.setCursor( Cursor.getDefaultCursor());
  }




  private LifeCycleTemplate getTemplate(int row) {
    // A row at or beyond the size gives null rather than an exception; a negative row still throws
    // from elementAt.
    if (row < templates.size()) {
      return (LifeCycleTemplate) templates.elementAt(row);
    }
    return null;
  }


  /** Search for a LifeCycle Template with the name and organization specified.
    * If a match is found it is returned.  If the organization name is the empty
    * string and no organization is found then the first LifeCycle Template with
    * the name specified is returned.
    */
  public LifeCycleTemplate getTemplate(String name, String organization) throws WTException {
    System.out.println( "In ProcessTableModel.getTemplate for getExchangeContainer" );
    // Organizations are looked up through the exchange container's directory provider.
    DirectoryContextProvider orgProvider =
                WTContainerHelper.service.getExchangeContainer().getContextProvider();

    for(int i=0;i<templates.size();i++) {
     LifeCycleTemplate temp = (LifeCycleTemplate) templates.elementAt(i);
     if ( temp.getName().equals(name)) {
        // The organization lookup repeats for each template whose name matches. The template's own
        // organization, its context name as in getOrganization, must also match the one given.
        WTOrganization org = (WTOrganization) OrganizationServicesHelper.manager.
                                          getOrganization(organization, orgProvider);
        // For example, with organization "" and no organization found, the first template named
        // name is returned.
        if (org == null && organization.length() == 0)
          return temp;
        else if (org != null && org.getName().equals(organization)
                 && temp.getContainerReference() != null
                 && organization.equals(temp.getContainerReference().getName()))
          return temp;
      }
    }

    return null;
  }


  /**
   * Returns the first template in row order with this name whose context is null or equal to
   * context, and null if none.
   */
  public LifeCycleTemplate getTemplate(String name, WTContainerRef context) throws WTException {
    for(int i=0;i<templates.size();i++) {
     LifeCycleTemplate temp = (LifeCycleTemplate) templates.elementAt(i);
     if ( temp.getName().equals(name)) {

        WTContainerRef contxt = temp.getContainerReference();

        // A template without a context matches any requested context
        if ( contxt == null ) {
          return temp;
        } else if ( contxt != null && contxt.equals(context) ) {
          return temp;
        }
     }
    }
    return null;
  }







  /**
   * A row at or past the end appends the template instead of replacing one.
   */
  private void setTemplate(LifeCycleTemplate temp, int row) {
    try {
      if (row < templates.size()) {
        templates.setElementAt(temp, row);
      } else {
         templates.addElement(temp);
         }
    } catch (Exception e) {
        Util.displayException(e);
    }
  }






  protected void updateTemplate(LifeCycleTemplate temp) {
      temp.getName();
      // Example: a refreshed copy with the same master as row 3 replaces row 3; a template with a
      // master not yet listed is appended as a new row.
      for (int i =0; i < templates.size(); i++) {
        LifeCycleTemplate local_temp = (LifeCycleTemplate) templates.elementAt(i);
        String oid = getMasterOid(local_temp);
        String newOid =  getMasterOid(temp);
        if (oid.equals(newOid)) {

            try {
              templates.setElementAt(temp, i);
              fireTableDataChanged();
              return;
            } catch (Exception e) { Util.displayException(e); }
        }

      }
      templates.addElement(temp);
      fireTableDataChanged();
 }





  /**
   * Removes only the first row whose name and master identifier both match; if none match, nothing
   * changes and no event is fired.
   */
  protected void deleteTemplate(LifeCycleTemplate temp) {
      String lct_name =temp.getName();
      for (int i =0; i < templates.size(); i++) {
        LifeCycleTemplate local_temp = (LifeCycleTemplate) templates.elementAt(i);
        String local_lct = local_temp.getName();
        if (local_lct.equals(lct_name)) {
          String oid = getMasterOid(local_temp);
          String newOid =  getMasterOid(temp);
          if (oid.equals(newOid)) {
              templates.removeElementAt(i);
              fireTableDataChanged();
              return;
          }
        }
      }
 }






  private Vector getTemplates() {
    Enumeration list = null;
    LifeCycleTemplate lifecycle = null;
    try {
      // The load runs once; if it fails part way, the error is shown and the partly filled vector
      // is kept, so later calls do not retry.
      if (templates == null) {
        templates = new Vector(10);
        if (container == null) {
          list = LifeCycleHelper.service.findAllTemplates().elements();
        } else {
           list = LifeCycleHelper.service.findAllTemplates(container,false,true).elements();
        }
        while (list.hasMoreElements()) {
          lifecycle = (LifeCycleTemplate) list.nextElement();
          templates.addElement(lifecycle);
        }
      }
    } catch (Exception e) {
        Util.displayException(e);
    }
    return templates;
  }






  /**
   * Action codes 0 and 1 both replace or add the template's row, and 2 removes it; targets that
   * are not lifecycle templates are ignored.
   */
  public void refreshObject(RefreshEvent ev) {
    Object obj  = ev.getTarget(),
           orig = ev.getSource();
    if (obj instanceof LifeCycleTemplate) {
      LifeCycleTemplate template = (LifeCycleTemplate) obj;
      switch (ev.getAction()) {
        case 0:
          updateTemplate(template);
          break;

        case 1:
          updateTemplate(template);
          break;
        case 2:
           // Removals caused by check-in or undo-checkout keep the row
           if (! (  (orig instanceof CheckInTask) ||
                       (orig instanceof CheckInDialog) ||
                       (orig instanceof UndoCheckoutTask))) {
             deleteTemplate(template);
           }
          break;
        default:
          break;
      }
    }
 }

}
