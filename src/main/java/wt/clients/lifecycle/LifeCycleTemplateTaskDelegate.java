/*
 * Opens the lifecycle template windows for create, update and view, and runs check-out, check-in,
 * undo-checkout, rename, save-as, delete and move on the template held in the inherited object
 * field. Create, update and view each build a LifeCycleDefinitionFrame and give it the applet, a
 * localized title and a CLifeCycleTemplate wrapper that gathers pending changes until it is saved.
 * Version-control actions hand off to the task classes in wt.clients.vc. Rename, save-as, delete
 * and move end by dispatching a RefreshService event so that open views update. The original field
 * links launchDeleteTask to deleteObject, so a deleted working copy also refreshes its original.
 */
package wt.clients.lifecycle;

import java.util.ResourceBundle;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.clients.gui.ChangeIdentityDialog;
import wt.clients.lifecycle.administrator.CLifeCycleTemplate;
import wt.clients.lifecycle.administrator.LifeCycleAdminRB;
import wt.clients.lifecycle.administrator.LifeCycleDefinitionFrame;
import wt.clients.lifecycle.administrator.Util;
import wt.clients.util.RefreshService;
import wt.clients.util.Rename_SaveAsDialog;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.clients.vc.CheckInTask;
import wt.clients.vc.CheckOutTask;
import wt.clients.vc.UndoCheckoutTask;
import wt.clients.vc.VcRB;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleMethodService;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.wip.Workable;
import wt.vc.wip.wipResource;

public class LifeCycleTemplateTaskDelegate extends TaskDelegate
{
  /**
   * Bundle for window titles, access-denied text and the delete and move confirmations.
   */
  private static final String RESOURCE = "wt.clients.lifecycle.administrator.LifeCycleAdminRB";
  /**
   * Bundle for the warning shown before a working copy is deleted.
   */
  private static final String VC_RESOURCES = "wt.clients.vc.VcRB";
  /**
   * Set by launchDeleteTask only when the object is a working copy; deleteObject then sends an
   * update refresh for it.
   */
  private Workable original = null;
  /**
   * Set by launchRenameTask to the template that the freshly read master points to.
   */
  LifeCycleTemplate tempobject = null;

  public LifeCycleTemplateTaskDelegate()
  {
  }

  public void launchCreateTask() throws TaskDelegateException
  {
    super.launchCreateTask();

    // Without a parent applet nothing opens and the method just returns.
    if (this.parentApplet != null)
    {
      try
      {

        Util.getContext();

        LifeCycleDefinitionFrame lifecycle = new LifeCycleDefinitionFrame();

        // Puts the definition panel in create mode, as opposed to the update and view tasks, which
        // pass an existing template.
        lifecycle.getLifeCycleDefinitionPanel().setCreateFlag(true);
        lifecycle.setApplet(this.parentApplet);

        
        // The no-argument wrapper builds a new template in the current context and queues it as an
        // add in its own batch container, so nothing is stored until the wrapper saves.
        CLifeCycleTemplate myCLifeCycleTemplate =
              new CLifeCycleTemplate();

        ResourceBundle resources = ResourceBundle.getBundle(RESOURCE,
                parentApplet.getLocale());
        String title = resources.getString("105");
        lifecycle.setTitle(title);
        lifecycle.setVisible(true);

        lifecycle.setCLifeCycleTemplate(myCLifeCycleTemplate);

      }
      catch (WTException e)
      {
        // Checked WTExceptions from building the wrapper surface to callers as
        // TaskDelegateException.
        throw new TaskDelegateException(e);
      }

    }
    return;
  }

  /**
   * Launches UI for the update of an existing lifecycle template.
   */

  public void launchUpdateTask()
      throws wt.clients.util.TaskDelegateException, wt.access.
      NotAuthorizedException, wt.fc.ObjectNoLongerExistsException,
      wt.fc.ModificationNotAllowedException, wt.util.WTException
  {

    // Both a parent applet and a selected object are needed; otherwise the call returns quietly.
    if ( (this.parentApplet != null) && (this.object != null))
    {
      try
      {
        // MODIFY access is checked before any window is built. On denial an access event carrying
        // message key "98" is emitted, and the same text is thrown as NotAuthorizedException.
        if (AccessControlHelper.manager.hasAccess(this.object,
            AccessPermission.MODIFY) == false)
        {
          ResourceBundle resources = ResourceBundle.getBundle(this.RESOURCE,
              this.parentApplet.getLocale());
          // The message's resource name is the class name of the bundle loaded for the applet's
          // locale.
          wt.util.WTMessage wtMessage =
              new wt.util.WTMessage(resources.getClass().getName(),
                                    "98",
                                    null);
          AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED",
              this.object, AccessPermission.MODIFY,
              // requested permission
              wtMessage
              // message to show user
              );
          throw new NotAuthorizedException(resources.getString("98"));
        }

        // A selected object that is not a LifeCycleTemplate fails here with ClassCastException.
        LifeCycleTemplate lifecycleTemplate = (LifeCycleTemplate) this.object;

        // This constructor wraps the existing template with a fresh, empty transaction, so edits
        // in the frame stay pending until saved.
        CLifeCycleTemplate myCLifeCycleTemplate =
              new CLifeCycleTemplate(lifecycleTemplate);

        LifeCycleDefinitionFrame lifecycle = new LifeCycleDefinitionFrame();

        lifecycle.setApplet(this.parentApplet);

        ResourceBundle resources = ResourceBundle.getBundle(RESOURCE,
                parentApplet.getLocale());
        String title = resources.getString("104");
        lifecycle.setTitle(title);
        lifecycle.setVisible(true);
        lifecycle.setCLifeCycleTemplate(myCLifeCycleTemplate);
        // Same frame as launchViewTask, with view mode turned off so the template can be edited.
        lifecycle.setViewMode(false);

      }
      catch (WTException e)
      {
        throw new TaskDelegateException(e);
      }
    }
    return;
  }

  /**
   * Launches UI for the display of existing lifecycle template information.
   */
  public void launchViewTask()
      throws wt.clients.util.TaskDelegateException,
      wt.access.NotAuthorizedException,
      wt.fc.ObjectNoLongerExistsException, wt.util.WTException
  {


    // Unlike launchUpdateTask, no MODIFY check is made; the base class view task runs first.
    super.launchViewTask();
    if ( (this.parentApplet != null) && (this.object != null))
    {
        LifeCycleDefinitionFrame lifecyclepanel = new LifeCycleDefinitionFrame();
        lifecyclepanel.setApplet(this.parentApplet);

        CLifeCycleTemplate myCLifeCycleTemplate =
              new CLifeCycleTemplate( (LifeCycleTemplate) this.object);

        ResourceBundle resources = ResourceBundle.getBundle(RESOURCE,
                parentApplet.getLocale());
        String title = resources.getString("106");
        lifecyclepanel.setTitle(title);
        lifecyclepanel.setVisible(true);
        lifecyclepanel.setCLifeCycleTemplate(myCLifeCycleTemplate);
        // View mode on is the only difference from the update frame apart from the title key.
        lifecyclepanel.setViewMode(true);
    }

    return;
  }

  public void launchCheckOutTask() throws
      wt.clients.util.TaskDelegateException, wt.access.NotAuthorizedException,
      wt.fc.ObjectNoLongerExistsException, wt.util.WTException
  {
    try
    {
      // A null object or one that is not Workable is silently ignored.
      if ( (this.object != null) && (this.object instanceof Workable))
      {
        // The target folder comes from CheckInOutTaskLogic rather than from this delegate.
        CheckOutTask checkoutTask = new CheckOutTask
            (wt.util.WTContext.getContext().getApplet(),
             this.getParentFrame(),
             wt.clients.vc.CheckInOutTaskLogic.getCheckoutFolder());
        checkoutTask.setCheckoutItem( (Workable) this.object);
        checkoutTask.checkout();
      }
    }
    catch (wt.util.WTException e)
    {
      throw new TaskDelegateException(e);
    }
  }

  /**
   * Method to check-in object. This will fire the checkin dialog.
   *
   * @throws TaskDelegateException
   * @throws NotAuthorizedException
   * @throws ObjectNoLongerExistsException
   * @throws WTException
   */
  public void launchCheckInTask() throws TaskDelegateException,
      NotAuthorizedException, ObjectNoLongerExistsException, WTException
  {
    // With no cabinet given, the check-in folder is taken from the current context.
    launchCheckInTask(Util.getContext());
  }

  public void launchCheckInTask(WTContainerRef cabinetRef) throws
      wt.clients.util.TaskDelegateException,
      wt.access.NotAuthorizedException,
      wt.fc.ObjectNoLongerExistsException,
      wt.util.WTException
  {
    // The object is read again after setObject replaces it, so the Workable test and the check-in
    // below use the one prepared for modification.
    Object object = super.getObject();
    // A stored reference wins over the object itself. Either way the object is replaced by its
    // modification-ready copy before check-in.
    if (this.objReference != null)
    {
      super.setObject(wt.fc.PersistenceHelper.manager.prepareForModification(
          this.objReference));
    }
    else if (object instanceof wt.fc.Persistable)
    {
      super.setObject(wt.fc.PersistenceHelper.manager.prepareForModification(
          (wt.fc.Persistable) object));
    }
    object = super.getObject();

    if ( (object != null) && (object instanceof Workable))
    {
      try
      {
        wt.util.WTProperties.getLocalProperties();

        CheckInTask checkInTask = new CheckInTask
            (wt.util.WTContext.getContext().getApplet(),
             this.getParentFrame()
             );

        checkInTask.setCheckinItem( (Workable) object);

        // A null cabinetRef selects the default system folder instead of one in the given
        // container.
        wt.folder.Folder folder = null;
        if (cabinetRef != null)
        {
          folder = Util.getSystemFolder(cabinetRef);
        }
        else
        {
          folder = Util.getSystemFolder();
        }

        checkInTask.setCheckInFolder(folder);
        checkInTask.checkin();
      }
      catch (wt.clients.vc.NotCheckedOutException ncoe)
      {
        // Not-checked-out and I/O failures are both rethrown as WTException so callers see one
        // checked type.
        throw new WTException(ncoe);
      }
      catch (java.io.IOException ioe)
      {
        throw new WTException(ioe);
      }
    }
  }

  public void launchRenameTask()
      throws wt.util.WTException
  {
    Object objectRenamed = super.getObject();

    // No selection means no rename.
    if (objectRenamed == null)
    {
      return;
    }

    //Get master
    LifeCycleTemplate lifecycle = (LifeCycleTemplate) objectRenamed;
    // The rename works on the master, which is reread first so the dialog edits the stored state
    // rather than the copy held by the selection.
    LifeCycleTemplateMaster master = (LifeCycleTemplateMaster)lifecycle.getMaster();
    //refresh the master
    master = (LifeCycleTemplateMaster)PersistenceHelper.manager.refresh(master);
    this.tempobject = master.getLifeCycleTemplate();

    //Start dialogue
    ChangeIdentityDialog changeIdentity = new ChangeIdentityDialog(getParentFrame(), true);
    changeIdentity.setParentApplet(getParentApplet());
    changeIdentity.setParentFrame(getParentFrame());
    changeIdentity.setSelectedObject(master);
    changeIdentity.setIdentifiedObject(master);
    // An empty name is refused by the dialog.
    changeIdentity.setAllowNullName(false);
    changeIdentity.show();
    //the list shows the stored name
    RefreshService.getRefreshService().dispatchRefresh(this, 1, master.getLifeCycleTemplate());
  }

  public void launchSaveAsTask()
  {

    Object objectRenamed = super.getObject();

    // No selected template means no copy.
    if (objectRenamed == null)
    {
      return;
    }

    try
    {
      LifeCycleTemplate oldLifeCycle = (LifeCycleTemplate) objectRenamed;
      String oldName = oldLifeCycle.getName();
      Rename_SaveAsDialog dialogue =
          new Rename_SaveAsDialog(super.getParentFrame(),
                                  oldName, false);

      dialogue.setVisible(true);
      try
      {
      // A copy is made only when the dialog reports a save; cancelling just closes it.
      if (dialogue.isSave())
      {
        String newName = dialogue.getNewName();
        // The copy is placed under the folder path of the personal cabinet that the folder service
        // returns for a null principal.
        Folder personalCabinet = FolderHelper.service.getPersonalCabinet(null);
        String newFolderPath = personalCabinet.getFolderPath();
        LifeCycleTemplate newCopy = (LifeCycleTemplate) LifeCycleHelper.service.
            copyTemplate( (LifeCycleTemplate)oldLifeCycle, newName, newFolderPath, Util.getContext());

        RefreshService refreshService = RefreshService.getRefreshService();
        // Refresh code 0 is the one CLifeCycleTemplate.refresh uses for newly created templates,
        // so views treat the copy as new.
        refreshService.dispatchRefresh(newCopy, 0, newCopy);
      }
      }
      finally
      {
      // The dialog is disposed whether or not the user chose to save, and also when an exception
      // is thrown.
      dialogue.dispose();
      }
    }
    catch (wt.folder.FolderNotFoundException e)
    {
      Util.displayException(super.getParentFrame(), e);
    }
    catch (wt.lifecycle.LifeCycleException e)
    {
      Util.displayException(super.getParentFrame(), e);
    }
    catch (wt.util.WTException e)
    {
      Util.displayException(super.getParentFrame(), e);
    }
  }

  public void launchUndoCheckOutTask() throws
      wt.clients.util.TaskDelegateException, wt.access.NotAuthorizedException,
      wt.fc.ObjectNoLongerExistsException, wt.util.WTException
  {
    // instanceof is false for null, so with nothing selected, or a non-Workable object, no undo
    // runs.
    if (this.object instanceof Workable)
    {
      UndoCheckoutTask undoCheckoutTask =
          new UndoCheckoutTask(wt.util.WTContext.getContext().getApplet(),
                               this.getParentFrame(),
                               (Workable) this.object);
      undoCheckoutTask.undoCheckout();
    }
  }

  public void launchDeleteTask() throws TaskDelegateException, WTException
  {
    // Returns at once when nothing is selected.
    if (getObject() == null) return;
    // Default confirmation naming the template; it is replaced below when a working copy is being
    // deleted.
    String action = WTMessage.getLocalizedMessage(RESOURCE,
        LifeCycleAdminRB.CONFIRM_DELETE_ITERATIONS,
        new Object[]
        {
        ( (LifeCycleTemplate) this.object).getName()
    });

    //if WorkingCopy give warning before deleting wc & iteration history.
    if (CheckInOutTaskLogic.isWorkingCopy( (Workable) this.object))
    {
      // Kept so deleteObject can refresh the original after its working copy is gone.
      this.original = CheckInOutTaskLogic.getOriginalCopy( (Workable) this.object);
      // The second argument starts as the display identity and is swapped for the original's
      // folder path when one can be read.
      Object[] args =
          new Object[]
          {
          ( (LifeCycleTemplate) this.object).getName(),
          IdentityFactory.getDisplayIdentity(this.object)

      };

      if (this.object instanceof wt.folder.Foldered)
      {
        try
        {
          args[1] = ( (wt.folder.Foldered) this.original).getFolderPath();
        }
        catch (wt.util.WTRuntimeException e)
        {
          // A WTRuntimeException leaves the display identity in place as the second argument.
          ;
        }

      }
      action = WTMessage.getLocalizedMessage(VC_RESOURCES,
                                             VcRB.VERIFY_DELETE_WORKING_COPY,
                                             args);
    }
    else if (CheckInOutTaskLogic.isCheckedOut( (Workable) this.object))
    {
      // A checked-out template that is not itself the working copy cannot be deleted; the error
      // uses wipResource key "8" and no confirmation is shown.
      throw new TaskDelegateException(wipResource.class.getName(),
                                      "8",
                                      new Object[]
                                      {
                                      IdentityFactory.getDisplayIdentity(this.
          object)});
    }

    // Nothing is deleted unless the user confirms.
    if (confirmAction(action))
    {
      deleteObject();
    }
  }

  /**
   * Removes every iteration through LifeCycleMethodService, then dispatches refresh code 2, the
   * code CLifeCycleTemplate.delete also sends. If a working copy was removed, its original gets
   * code 1, the update code.
   */
  protected void deleteObject() throws WTException
  {
    //delete all iterations of the template
    ServiceFactory.getService(LifeCycleMethodService.class).deleteAllLCIterations(object);

    RefreshService refreshService = RefreshService.getRefreshService();
    refreshService.dispatchRefresh(this.object, 2,
                                   this.object);
    if (this.original != null)
    {
      refreshService.dispatchRefresh(this.original, 1,
                                     this.original);
    }
  }

  /**
   * Only asks for confirmation and, on yes, dispatches an update refresh with this delegate as
   * source; it returns whether the user confirmed.
   */
  public boolean launchMoveObjectTask()
      throws TaskDelegateException, WTException
  {

    String action =
      WTMessage.getLocalizedMessage(RESOURCE,
                                    LifeCycleAdminRB.LIFECYCLE_MOVE_CONFIRMATION,
                                    new Object[]
                                    { ( (LifeCycleTemplate) this.object).getName()});
    if (confirmAction(action))
    {
      RefreshService refreshService = RefreshService.getRefreshService();
      refreshService.dispatchRefresh(this, 1,
                                     this.object);
      return true;
    }
    return false;
  }
}
