/*
 * Wraps a LifeCycleTemplate for the administrator frame and gathers its pending changes in a
 * transaction container that holds one general batch container named "main". The no-argument
 * constructor makes a new template and queues it as an add. The other constructor wraps an
 * existing template and records its container reference. Setters change the template and mark it
 * modified. save queues the template and the changed initial phase, submits the transaction and
 * turns a failed assertion into a localized WTException, while refresh reloads the template by
 * name and broadcasts the change. The phase list comes from getCPhaseTemplateList and must be set
 * before save or refresh is called.
 */
package wt.clients.lifecycle.administrator;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.util.PersistableItem;
import wt.clients.util.RefreshService;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.container.batch.Assertion;
import wt.container.batch.BatchContainer;
import wt.container.batch.BatchContainerFactory;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseTemplate;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.UniquenessException;
import wt.query.QueryException;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.vc.VersionControlException;

public class CLifeCycleTemplate extends PersistableItem
{
  /**
   * Replaced by save with the stored copy of a new template, and by refresh with the matching
   * stored template or its working copy.
   */
  LifeCycleTemplate lifeCycleTemplate;

  /**
   * Created lazily by getCPhaseTemplateList or supplied through setCPhaseTemplateList; save and
   * refresh use it directly.
   */
  CPhaseTemplateList cPhaseTemplateList;
  TransactionContainer lifeCycleTransaction;
  BatchContainer mainBatchContainer;
  /**
   * Mirrors the template's basic flag; setBasic keeps the two equal.
   */
  boolean isBasic;
  /**
   * Only the wrapping constructor sets this; getContext falls back to the template's own container
   * when it is null.
   */
  WTContainerRef context;

  public CLifeCycleTemplate() throws WTException
  {
    try
    {

      this.lifeCycleTransaction = BatchContainerFactory.
          instantiateTransactionContainer();

      this.mainBatchContainer = BatchContainerFactory.
          instantiateGeneralBatchContainer(this.lifeCycleTransaction, "main");

      this.lifeCycleTemplate = LifeCycleTemplate.newLifeCycleTemplate();
      // The container is set before the template is queued, so the add carries the current
      // context.
      lifeCycleTemplate.setContainer(Util.getContext());
      this.mainBatchContainer.add(this.lifeCycleTemplate);

      // Marks the wrapper as new, so save does not queue a replace and refresh sends code 0 rather
      // than 1.
      setCreated(true);
      //set to true by default.
      isBasic = true;

    }
    catch (wt.util.WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
  }

  public CLifeCycleTemplate(LifeCycleTemplate lifeCycleTemplate)
  {

    context = lifeCycleTemplate.getContainerReference();

    this.lifeCycleTransaction = BatchContainerFactory.
        instantiateTransactionContainer();
    // Starts the wrapper with no pending operations before the main batch container is attached.
    this.lifeCycleTransaction.clearAll();
    this.mainBatchContainer = BatchContainerFactory.
        instantiateGeneralBatchContainer(this.lifeCycleTransaction, "main");
    this.lifeCycleTemplate = lifeCycleTemplate;
    // Copies the stored basic flag so isBasic reflects the existing template.
    this.isBasic = this.lifeCycleTemplate.isBasic();
  }

  public WTContainerRef getContainerRef()
  {
    return context;
  }

  protected LifeCycleTemplate getLifeCycleTemplate()
  {
    return this.lifeCycleTemplate;
  }

  protected BatchContainer getMainBatchContainer()
  {
    return this.mainBatchContainer;
  }

  protected TransactionContainer getTransactionContainer()
  {
    return this.lifeCycleTransaction;
  }

  public void save()
      throws WTException
  {
    //handle new creations or updates first.
    if (!isCreated() && isModified())
    {
      this.mainBatchContainer.replace(this.lifeCycleTemplate);
    }
    //save phaseTemplates list first
    this.cPhaseTemplateList.save();

    //re - organize intial phase
    PhaseTemplate originalPhase = null;

    // originalPhase stays null when the template has no initial phase yet, which makes any first
    // phase count as a change below.
    if (lifeCycleTemplate.getPhaseTemplateId() != null)
    {
      originalPhase =
          (PhaseTemplate) lifeCycleTemplate.getPhaseTemplateId().getObject();
    }
    //initial phase after updates
    PhaseTemplate newPhase =
        ( (CPhaseTemplate) this.cPhaseTemplateList.elementAt(0)).
        getPhaseTemplate();

    // Reference comparison. When the first phase is a different object, the role batch container
    // for "wt.lifecycle.InitialPhase" with role "phase" links it to the template.
    if (originalPhase != newPhase)
    {
      //add to batch container
      BatchContainerFactory.instantiateRoleBatchContainer(this.
          lifeCycleTransaction, "",
          "wt.lifecycle.InitialPhase",
          "phase", this.lifeCycleTemplate
          ).add(newPhase);
    }

    TransactionResult[] results =
        new TransactionResult[1];

    results[0] = LifeCycleHelper.service.saveLifeCycleTemplate(
        this.lifeCycleTransaction);

    // A null result is treated as success. A template that is still not persistent is reloaded by
    // name and context, and the enabled and routing flags are then applied through separate
    // service calls.
    if (results[0] == null)
    {
      if (!PersistenceHelper.isPersistent(this.lifeCycleTemplate))
      {
        this.lifeCycleTemplate = LifeCycleHelper.service.getLifeCycleTemplate(
            this.lifeCycleTemplate.getName(), getContext());
      }
      LifeCycleHelper.service.setEnabled(this.lifeCycleTemplate, this.
                                         lifeCycleTemplate.isEnabled());
      LifeCycleHelper.service.setRouting(this.lifeCycleTemplate, this.
                                         lifeCycleTemplate.isRouting());

    }
    else
    {
      // On a non-null result the container collects the assertions, and the first assertion that
      // carries an exception ends the method with a WTException.
      if (this.lifeCycleTransaction.setTransactionResults(results))
      {
        WTException exception = null;
        Enumeration list = this.lifeCycleTransaction.getAssertions();
        String errString = null;

        while (list.hasMoreElements())
        {
          Assertion result = (Assertion) list.nextElement();

          exception = result.getException();
          if (exception != null)
          {
            Object target = result.getTarget();
            String msg = null;

            ResourceBundle resources = ResourceBundle.getBundle(
                "wt.clients.lifecycle.administrator.LifeCycleAdminRB",
                WTContext.getContext().getLocale());
            String bt = resources.getString("66");
            String et = resources.getString("8");

            // For a template named T the message is text "48", then text "66", then T, then text
            // "8"; a uniqueness failure then appends text "66" and text "142" to that.
            if (target instanceof LifeCycleTemplate)
            {
              msg = resources.getString("48") + bt +
                  ( (LifeCycleTemplate) target).getName() + et;
            }
            else if (target instanceof PhaseTemplate)
            {
              msg = resources.getString("49") +
                  bt +
                  ( (PhaseTemplate) target).getPhaseState().getDisplay() + et;
            }
            else
            {
              // Targets other than templates and phases are named by their class name.
              msg = target.getClass().getName() + bt;
            }

            if (exception instanceof VersionControlException)
            {
              Throwable wtThrowable = ( (WTException) exception).
                  getNestedThrowable();
              // Only a version-control failure whose nested cause is a uniqueness violation gets
              // the fixed duplicate text; other failures append the exception's localized message.
              if (wtThrowable instanceof UniquenessException)
              {
                String detail = resources.getString("142");
                errString = msg + bt + detail;
              }
              else
              {
                errString = msg + exception.getLocalizedMessage();
              }
            }
            else
            {
              errString = msg + exception.getLocalizedMessage();
            }
            // clear the exception on the assertion before reporting it
            result.setException(null);
            throw new WTException(errString);
          }
        }
      }
    }
  }

  protected void delete() throws WTException
  {
    // Removal is queued and the transaction is submitted at once, followed by refresh code 2.
    this.mainBatchContainer.remove(this.lifeCycleTemplate);
    LifeCycleHelper.service.saveLifeCycleTemplate(this.lifeCycleTransaction);
    RefreshService refreshService = RefreshService.getRefreshService();
    refreshService.dispatchRefresh(this.lifeCycleTemplate,
                                   2, this.lifeCycleTemplate);
  }

  public void refresh()
      throws WTException, QueryException
  {
    TransactionContainer myTransactionContainer = null;
    myTransactionContainer = this.lifeCycleTransaction;
    // Pending operations are dropped before reloading, so unsaved queued changes are lost.
    myTransactionContainer.clearAll();
    // A template without a name is not reloaded, and no refresh or flag reset happens.
    if (!(lifeCycleTemplate.getName() == null))
    {
      WTContainerRef cont = getContext();

      // The template is matched by name within the same container; if several match, the last one
      // in the list wins.
      Vector lifecyclevector =
          LifeCycleHelper.service.findAllTemplates(cont, false, false);
      for (Enumeration objects = lifecyclevector.elements();
           objects.hasMoreElements();
           )
      {
        LifeCycleTemplate currResult = (LifeCycleTemplate) objects.nextElement();
        if (currResult.getName().equals(this.lifeCycleTemplate.getName()))
        {
          if (currResult.getContainerReference().equals(cont))
          {
            this.lifeCycleTemplate = currResult;
          }
        }
      }
      // The template's cabinet name is compared with the name of the session principal's personal
      // cabinet.
      WTPrincipal user = SessionHelper.manager.getPrincipal();
      String personalcabinet = FolderHelper.service.getPersonalCabinet(
          user).
          getName();
      boolean personal = false;
      if (this.lifeCycleTemplate.getCabinetName().equals(personalcabinet))
      {
        personal = true;
      }
      // Templates outside the personal cabinet that are not already working copies are swapped for
      // their working copy.
      if ( (!personal) &&
          (!CheckInOutTaskLogic.isWorkingCopy(this.lifeCycleTemplate)))
      {
        this.lifeCycleTemplate = (LifeCycleTemplate) CheckInOutTaskLogic.
            getWorkingCopy(this.lifeCycleTemplate);
      }
      //refresh phase list
      this.cPhaseTemplateList.refresh();
      //refresh this object
      RefreshService refreshService = RefreshService.getRefreshService();
      // New templates announce code 0 and existing ones code 1. Both flags are then cleared, so
      // the next save treats the template as existing and unmodified.
      if (this.isCreated())
      {
        refreshService.dispatchRefresh(this.lifeCycleTemplate, 0,
                                       this.lifeCycleTemplate);
      }
      else
      {
        refreshService.dispatchRefresh(this.lifeCycleTemplate, 1,
                                       this.lifeCycleTemplate);
      }

      this.setCreated(false);
      this.setModified(false);

    }
  }

  protected String getSupportedClass()
  {
    return this.lifeCycleTemplate.getSupportedClass();
  }

  protected void setSupportedClass(String supportedClass) throws
      wt.util.WTPropertyVetoException
  {
    this.lifeCycleTemplate.setSupportedClass(supportedClass);
    setModified(true);
  }

  protected String getDescription()
  {
    return this.lifeCycleTemplate.getDescription();
  }

  protected void setDescription(String description) throws
      wt.util.WTPropertyVetoException
  {
    this.lifeCycleTemplate.setDescription(description);
    setModified(true);
  }

  protected String getName()
  {
    return this.lifeCycleTemplate.getName();
  }

  protected void setName(String name) throws wt.util.WTPropertyVetoException
  {
    this.lifeCycleTemplate.setName(name);
    setModified(true);
  }

  protected boolean isEnabled()
  {
    return this.lifeCycleTemplate.isEnabled();
  }

  /**
   * Prefers the reference recorded by the wrapping constructor, else the template's own container.
   */
  protected WTContainerRef getContext()
  {
    if (context == null)
    {
      return this.lifeCycleTemplate.getContainerReference();
    }
    else
    {
      return context;
    }
  }

  protected void setEnabled(boolean enabled) throws
      wt.util.WTPropertyVetoException
  {
    this.lifeCycleTemplate.setEnabled(enabled);
    setModified(true);
  }

  protected boolean isRouting()
  {
    return this.lifeCycleTemplate.isRouting();
  }

  protected void setRouting(boolean routing) throws
      wt.util.WTPropertyVetoException
  {
    this.lifeCycleTemplate.setRouting(routing);
    setModified(true);
  }

  protected boolean isBasic()
  {
    return this.isBasic;
  }

  public void setBasic(boolean isBasic) throws wt.util.WTPropertyVetoException
  {
    //keep the template and the local flag in sync
    this.lifeCycleTemplate.setBasic(isBasic);
    this.isBasic = isBasic;
    setModified(true);
  }

  protected void setFolder(String folderName)
      throws WTException
  {
    // A blank name does nothing; a null name throws NullPointerException at trim.
    if (folderName.trim().length() == 0)
    {
      return;
    }
    else
    {
      // The location is the session user's personal cabinet, and it is assigned only while the
      // template has not been stored.
      Cabinet folder = FolderHelper.service.getPersonalCabinet( (WTUser)
          SessionHelper.getPrincipal());

      //if updating, don't update cabinet position
      if (!PersistenceHelper.isPersistent(this.lifeCycleTemplate))
      {
        FolderHelper.assignLocation(this.lifeCycleTemplate, folder);
        setModified(true);
      }
    }
  }

  protected void setCPhaseTemplateList(
      CPhaseTemplateList cPhaseTemplateList)
  {
    this.cPhaseTemplateList = cPhaseTemplateList;
  }

  protected CPhaseTemplateList getCPhaseTemplateList()
      throws wt.util.WTPropertyVetoException, WTException
  {
    // The first call builds the list for this wrapper and populates it; later calls return the
    // same list.
    if (this.cPhaseTemplateList == null)
    {
      this.cPhaseTemplateList = new CPhaseTemplateList(this);
      this.cPhaseTemplateList.populate();
    }
    return this.cPhaseTemplateList;
  }
}
