/*
 * Stores, queries, updates and notifies about discrete action items, and schedules their overdue
 * reminders. Writes go through createDiscreteActionItem and updateDiscreteActionItem. Both fill in
 * defaults, reconcile lifecycle state, percent complete and dates in rationalizeStatusValues,
 * persist the item, queue an overdue entry for its due date and email the affected users through
 * sendActionItemNotifications. The schedule queue is looked up in performStartupProcess and shared
 * by every overdue entry. Each entry later calls processOverdueNotificationStub, which routes back
 * into processOverdueNotification. An inner listener rejects blank item names, sends deferred
 * creation notices when a project starts running, and moves items to a replacement team member.
 * The many getActionItems and getDiscussedActionItems overloads build query specs by source,
 * subject, container, user or discussion and return arrays whose runtime type is
 * DiscreteActionItem[].
 */
package wt.meeting.actionitem;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wt.access.AccessControlException;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.events.KeyedEvent;
import wt.events.summary.CompleteSummaryEvent;
import wt.events.summary.DeleteSummaryEvent;
import wt.events.summary.ModifySummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.delete.DeleteHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedState;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.State;
import wt.notify.DistributionList;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.WTDistributionList;
import wt.notify.templateProcessor.EmailTemplateNotificationRequest;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.pds.PartialResultException;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WrappedTimestamp;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.forum.DiscussionPosting;
import wt.workflow.forum.ForumUtil;

/**
 * Service implementation run by the manager framework; newStandardActionItemService builds and
 * initializes it, and performStartupProcess must run before any overdue entry can be queued,
 * because it sets overdueNotificationQueue.
 */
public class StandardActionItemService extends StandardManager implements wt.meeting.actionitem.ActionItemService, Serializable
{
  private static final String CLASSNAME = StandardActionItemService.class.getName();
  private static final String RESOURCE = "wt.meeting.actionitem.actionitemResource";
  /**
   * Sequence class passed to getNextSequence in setDiscreteActionItemFields to number items that
   * arrive without an item number.
   */
  public static final Class ACTION_ITEM_NUMBER_SEQUENCE = ActionItemNumberSeq.class;
  private static final String PROCESSOR_RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";
  private static final boolean VERBOSE;
  private static final String PROPERTY_PREFIX = "wt.actionitem.";
  /**
   * When false, sendActionItemNotifications returns at once, so no create, update, resolve,
   * overdue or reassign email is sent; defaults to true.
   */
  private static final boolean ACTIONITEM_NOTIFICATION;
  /**
   * Fallback sender address used by getSenderEmailAddress when the session user has no email
   * address; if this is also empty, sending fails with an exception.
   */
  private static final String DEFAULT_SENDER_EMAIL;
  private static final String OVERDUE_NOTIFICATION_QUEUE_NAME = "commonScheduleQueue";
  /**
   * Set once during startup and read by addEntryToOverdueQueue for every due date it schedules.
   */
  private ScheduleQueue overdueNotificationQueue;

  /**
   * Reads the verbose and notification switches under the wt.actionitem. prefix and the sender
   * address; any failure becomes ExceptionInInitializerError, so the class cannot load without its
   * properties.
   */
  static
  {
    try
    {
      WTProperties props = WTProperties.getLocalProperties();
      VERBOSE = props.getProperty(PROPERTY_PREFIX + "verbose", false);
      ACTIONITEM_NOTIFICATION = props.getProperty(PROPERTY_PREFIX + "notification", true);
      DEFAULT_SENDER_EMAIL = props.getProperty("wt.notify.notificationSenderEmail");
    }
    catch (Throwable e)
    {
      System.err.println("Error initializing " + StandardActionItemService.class.getName());
      e.printStackTrace(System.err);
      throw new ExceptionInInitializerError(e);
    }
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  /**
   * Registers the inner listener for item store and delete, container state changes and member
   * replacement, then finds or creates the schedule queue while running as administrator.
   */
  protected void performStartupProcess()
    throws ManagerException
  {
    super.performStartupProcess();

    ActionItemServiceEventListener listener = new ActionItemServiceEventListener(
      getConceptualClassname());
    getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
    getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

    getManagerService().addEventListener(listener, ContainerTeamServiceEvent
      .generateEventKey("STATE_CHANGE"));
    getManagerService().addEventListener(listener, ContainerTeamServiceEvent
      .generateEventKey("REPLACE_MEMBER"));

    // The context captured here is reinstated in finally, so the administrator identity set below
    // does not stay on the thread after startup.
    SessionContext ctx = SessionContext.newContext();
    try
    {
      try
      {
        SessionHelper.manager.setAdministrator();
      }
      catch (UserNotFoundException e)
      {
        System.err.println("StandardActionItemService: failed to set Administrator (ok if installation)");
        return;
      }

      // The literal queue name is the same as OVERDUE_NOTIFICATION_QUEUE_NAME; an existing queue
      // is reused and a new one is created only when the lookup returns null.
      this.overdueNotificationQueue = ((ScheduleQueue)QueueHelper.manager
        .getQueue("commonScheduleQueue", ScheduleQueue.class));
      if (this.overdueNotificationQueue == null)
        this.overdueNotificationQueue = QueueHelper.manager
          .createScheduleQueue("commonScheduleQueue");
    }
    catch (WTException e) {
      throw new ManagerException(this, e, "Couldn't initialize action item service.");
    }
    finally
    {
      SessionContext.setContext(ctx);
    }
  }

  /**
   * Declares the RESOLVE, UPDATE and DELETE branches of ActionItemEvent so that
   * dispatchVetoableEvent can fire them and other services can listen for them.
   */
  public void registerEvents(ManagerService service)
  {
    service.addEventBranch(ActionItemEvent.generateEventKey("RESOLVE"), ActionItemEvent.class
      .getName(), "RESOLVE");
    service.addEventBranch(ActionItemEvent.generateEventKey("UPDATE"), ActionItemEvent.class
      .getName(), "UPDATE");
    service.addEventBranch(ActionItemEvent.generateEventKey("DELETE"), ActionItemEvent.class
      .getName(), "DELETE");
  }

  /**
   * Fires a vetoable ActionItemEvent keyed by type; a listener that vetoes throws WTException,
   * which inside updateDiscreteActionItem rolls back the whole transaction.
   */
  protected void dispatchVetoableEvent(String eventType, ActionItem itemObj)
    throws WTException
  {
    ActionItemEvent event = new ActionItemEvent(eventType, itemObj);
    getManagerService().dispatchVetoableEvent(event, event.getEventKey());
  }

  public static StandardActionItemService newStandardActionItemService()
    throws WTException
  {
    StandardActionItemService instance = new StandardActionItemService();
    instance.initialize();
    return instance;
  }

  /**
   * Returns only items in the administrative domain named Default, sorted by ActionItemCompare; a
   * partial query result is accepted instead of failing.
   */
  public ActionItem[] getActionItems()
    throws WTException
  {
    QuerySpec qspec = new QuerySpec(DiscreteActionItem.class);
    qspec.appendWhere(DomainAdministeredHelper.getSearchCondition(AdministrativeDomainHelper.manager.getDomain("Default")));

    return getActionItemsImpl(qspec);
  }

  /**
   * A count of -1 means no query limit and a null sort attribute means no ORDER BY.
   */
  public ActionItem[] getActionItems(WTUser user)
    throws WTException
  {
    return getActionItems(user, new Integer(-1), null);
  }

  public ActionItem[] getActionItems(SourceOfActionItem source)
    throws WTException
  {
    return getActionItems(source, false);
  }

  /**
   * Emails recipients about an item; notificationType follows the codes of getNotificationRequest:
   * 1 create, 2 modify, 3 delete, 4 complete, 5 overdue, 6 reassign.
   */
  public void sendActionItemNotifications(ActionItem actionItemObj, int notificationType, WTContainer context, WTUser[] recipients)
    throws WTException
  {
    verbosePrint(" => sendActionItemNotifications. Sending a " + notificationType + 
      " notification for " + actionItemObj.getItemName());

    if (!ACTIONITEM_NOTIFICATION) {
      return;
    }
    // A team-managed container that is not RUNNING suppresses mail; dispatchPendingNotifications
    // later sends the creation notices when a project moves from DEFINED to RUNNING. A null
    // context passes this check.
    if ((context instanceof ContainerTeamManaged)) {
      ContainerTeamManaged ctm = (ContainerTeamManaged)context;
      if (ctm.getCtmState() != ContainerTeamManagedState.RUNNING) {
        return;
      }
    }
    DiscreteActionItem itemObj = (DiscreteActionItem)actionItemObj;

    WTDistributionList notifyList = new WTDistributionList();
    int numRecipients = 0;
    // Recipients who already subscribe to the matching event are skipped; isSubscribed maps only
    // types 2, 3 and 4 to events, so create, overdue and reassign mail goes to every recipient. If
    // all recipients are skipped, nothing is sent.
    for (int u = 0; u < recipients.length; u++) {
      if (isSubscribed(itemObj, recipients[u], notificationType))
        continue;
      notifyList.addUser(recipients[u]);
      numRecipients++;
    }

    if (numRecipients > 0)
      invokeNotificationSender(itemObj, notificationType, notifyList);
  }

  /**
   * Builds an item from a form-style info object whose assignee is a reference string, resolved
   * through ReferenceFactory into the principal.
   */
  public DiscreteActionItem createDiscreteActionItem(DiscreteActionItemInfo info)
    throws WTException
  {
    String opoRefString = info.getAssignee();
    ReferenceFactory rf = new ReferenceFactory();
    WTReference assignee = rf.getReference(opoRefString);
    WTPrincipal assigneePrincipal = (WTPrincipal)assignee.getObject();
    DiscreteActionItem newItem = DiscreteActionItem.newDiscreteActionItem(info.getItemName(), info.getItemDescription(), 
      assigneePrincipal, info.getDueDate());
    try {
      newItem.setSummaryInfo(info.getSummaryInfo());
      // Defaults, creator, number and permissions are filled in before the save;
      // rationalizeStatusValues is not called on this path.
      setDiscreteActionItemFields(newItem);
      newItem = (DiscreteActionItem)PersistenceHelper.manager.save(newItem);
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }

    ObjectIdentifier actionItemID = PersistenceHelper.getObjectIdentifier(newItem);
    Timestamp dueDate = newItem.getItemDueDate();

    WTPrincipal sessionUser = SessionHelper.manager.getPrincipal();
    // The overdue entry needs the persisted object identifier, so it is queued only after save
    // returns.
    addEntryToOverdueQueue(actionItemID, dueDate, sessionUser);

    WTContainer context = newItem.getContainer();

    if (context != null)
    {
      WTPrincipal itemAssignee = newItem.getAssignee();

      // The assignee gets a creation notice (type 1) only when someone else created the item and
      // it has a container; the cast means the assignee must be a WTUser.
      if (!itemAssignee.equals(sessionUser))
      {
        sendActionItemNotifications(newItem, 1, context, new WTUser[] { 
          (WTUser)itemAssignee });
      }
    }

    return newItem;
  }

  public DiscreteActionItem createDiscreteActionItem(DiscreteActionItem item)
    throws WTException
  {
    return createDiscreteActionItem(item, true);
  }

  public DiscreteActionItem updateDiscreteActionItem(DiscreteActionItem item)
    throws WTException
  {
    return updateDiscreteActionItem(item, true);
  }

  /**
   * Rejects callers that are neither the assignee nor have MODIFY access, using resource message
   * 35, then persists the item as given; the caller is expected to have set its resolved values.
   */
  public DiscreteActionItem resolveDiscreteActionItem(DiscreteActionItem item)
    throws WTException
  {
    if (!isResolveAllowed(item)) {
      throw new WTException("wt.meeting.actionitem.actionitemResource", "35", 
        null);
    }

    PersistenceHelper.manager.modify(item);
    WTContainer container = item.getContainer();
    Project2 project = container instanceof Project2 ? 
      (Project2) container : null;
    // Both the completion mail to the creator (type 4) and the RESOLVE event happen only when the
    // item lives in a Project2.
    if (project != null)
    {
      WTUser oldOwner = (WTUser)item.getCreator().getPrincipal();
      sendActionItemNotifications(item, 4, project, new WTUser[] { oldOwner });

      dispatchVetoableEvent("RESOLVE", item);
    }

    return item;
  }

  public void deleteDiscreteActionItem(DiscreteActionItem item)
    throws WTException
  {
  }

  /**
   * True when the principal has at least one notification subscription on the item for the named
   * event.
   */
  public boolean isSubscribed(DiscreteActionItem item, WTPrincipal principal, String subscribedEvent)
    throws WTException
  {
    Collection subscriptions = NotificationHelper.manager.getNotificationSubscriptions(item, 
      principal, subscribedEvent);
    if (subscriptions.isEmpty())
      return false;
    return true;
  }

  /**
   * Resolves the reference string to the item and checks the current session principal's
   * subscriptions.
   */
  public boolean isSubscribed(String referenceString, String event)
    throws WTException
  {
    ReferenceFactory rf = new ReferenceFactory();
    WTReference reference = rf.getReference(referenceString);
    DiscreteActionItem item = (DiscreteActionItem)reference.getObject();

    WTPrincipal principal = SessionHelper.manager.getPrincipal();
    return isSubscribed(item, principal, event);
  }

  /**
   * Creates at most one subscription per principal and item: any existing subscription, for
   * whatever event, makes this call a no-op.
   */
  public void addSubscriptions(DiscreteActionItem item, WTPrincipal principal, HashMap<String, WTStringMap> eventMap)
    throws WTException
  {
    Collection subscriptions = NotificationHelper.manager.getNotificationSubscriptions(item, 
      principal, null, null);
    if (subscriptions.size() > 0)
    {
      return;
    }
    // The subscription sends immediately, is named after the item and cannot be changed later.
    NotificationSubscription subscription = NotificationSubscription.newNotificationSubscription();
    try
    {
      subscription.setSendImmediate(true);
      subscription.setName(item.getItemName());
      subscription.setMutable(false);
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
    NotifySubscriptionRecipient recipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(
      principal, 0);
    NotificationHelper.manager.createObjectSubscription(subscription, recipient, 
      item, eventMap, false);

    verbosePrint(" <= ActionItemService.addSubscriptions: principal is " + principal.getName() + 
      ", action item is " + item.getItemName() + ", event is " + eventMap);
  }

  /**
   * Unsubscribes the principal from every subscription it holds on the item, whatever events they
   * cover.
   */
  public void removeSubscriptions(DiscreteActionItem item, WTPrincipal principal, HashMap<String, WTStringMap> eventMap)
    throws WTException
  {
    verbosePrint(" => ActionItemService.removeSubscriptions: \n     action item is " + 
      item.getItemName() + " \n     Principal is " + principal.getName());
    Collection subscriptions = NotificationHelper.manager.getNotificationSubscriptions(item, 
      principal, null, null);
    if (!(subscriptions.isEmpty()))
    {
      NotificationHelper.manager.unsubscribe(subscriptions, principal, true);
    }
  }

  /**
   * The assignee may always resolve; anyone else needs MODIFY access, and an access failure yields
   * false instead of an exception.
   */
  public boolean isResolveAllowed(DiscreteActionItem item)
    throws WTException
  {
    WTPrincipal sessUser = SessionHelper.manager.getPrincipal();
    if (sessUser.equals(item.getAssignee()))
    {
      return true;
    }
    try
    {
      AccessControlHelper.manager.checkAccess(item, 
        AccessPermission.MODIFY);
    }
    catch (AccessControlException ae)
    {
      return false;
    }
    return true;
  }

  /**
   * Resolves the reference string to the item and applies the same assignee-or-MODIFY rule.
   */
  public boolean isResolveAllowed(String referenceString)
    throws WTException
  {
    ReferenceFactory rf = new ReferenceFactory();
    WTReference reference = rf.getReference(referenceString);
    DiscreteActionItem item = (DiscreteActionItem)reference.getObject();
    return isResolveAllowed(item);
  }

  public ActionItem[] getActionItems(WTContainer context)
    throws WTException
  {
    return getActionItems(context, false);
  }

  /**
   * Returns items assigned directly to the user, optionally ordered by the named attribute and
   * capped at count rows.
   */
  public ActionItem[] getActionItems(WTUser user, Integer count, String modifyStamp)
    throws WTException
  {
    ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(user);
    long key = oid.getId();
    QuerySpec qspec = new QuerySpec(DiscreteActionItem.class);

    qspec.appendWhere(OwnershipHelper.getSearchCondition(DiscreteActionItem.class, user, true), 
      new int[] { 0 });

    // modifyStamp holds an attribute name to order by; only thePersistInfo.modifyStamp turns the
    // OrderBy flag to true.
    if (modifyStamp != null)
    {
      boolean desc = false;

      if (modifyStamp.equals("thePersistInfo.modifyStamp"))
        desc = true;
      qspec.appendOrderBy(new OrderBy(new ClassAttribute(DiscreteActionItem.class, modifyStamp), 
        desc), new int[] { 0 });
    }

    // A null or non-positive count means no limit; a count of 10 enables an advanced query limited
    // to 10 rows. getActionItemsImpl then sorts those rows again with ActionItemCompare, so the
    // ORDER BY decides which rows fall within the limit.
    if (count == null)
      count = new Integer(-1);
    int countVal = count.intValue();

    if (countVal > 0)
    {
      qspec.setAdvancedQueryEnabled(true);
      qspec.setQueryLimit(countVal);
    }

    return getActionItemsImpl(qspec);
  }

  /**
   * Runs when a scheduled overdue entry fires. The item is reloaded from the database so the
   * checks below see its current due date and status.
   */
  public void processOverdueNotification(ObjectIdentifier actionItemID, Timestamp dueDate)
    throws WTException
  {
    verbosePrint(" => StandardActionItemService.processOverdueNotification\nProcessing an ActionItem overdue queue entry for [" + 
      actionItemID + "] at [" + dueDate + "]");
    try
    {
      DiscreteActionItem itemObj = (DiscreteActionItem)PersistenceHelper.manager
        .refresh(actionItemID);

      // Entries become stale when the due date changes or the item is resolved. Example: queued
      // for Monday, then moved to Friday; the Monday entry sees Friday, which does not equal
      // Monday, and returns, while the Friday entry sends the mail.
      if ((itemObj.getItemDueDate() == null) || 
        (!(itemObj.getItemDueDate().equals(dueDate))) || 
        (itemObj.getStatus().equals(ActionItemStatus.RESOLVED)))
      {
        return;
      }
      // Mails go to the assignee and to the creator; a creator who is also the assignee is listed
      // once.
      ArrayList recipients = new ArrayList();
      recipients.add(itemObj.getAssignee());

      WTPrincipal oldOwner = itemObj.getCreator().getPrincipal();
      if (!recipients.contains(oldOwner))
        recipients.add(oldOwner);
      if (!recipients.isEmpty())
      {
        WTUser[] users = (WTUser[])(WTUser[])recipients.toArray(
          new WTUser[recipients.size()]);

        WTContainer container = itemObj.getContainer();
        Project2 project = container instanceof Project2 ? 
          (Project2) container : null;

        // The container is passed only when it is a Project2; otherwise null is passed, which
        // skips the running-state check in sendActionItemNotifications.
        sendActionItemNotifications(itemObj, 5, project, users);
      }
    }
    catch (ObjectNoLongerExistsException onlee)
    {
    }
    catch (WTException e)
    {
      // Other failures are printed and not rethrown. A deleted item is caught by the empty handler
      // above and produces no mail.
      e.printStackTrace();
    }
  }

  /**
   * Persists a prebuilt item, applying its requested state; sendNotification=false suppresses only
   * the assignee mail, not the overdue entry.
   */
  public DiscreteActionItem createDiscreteActionItem(DiscreteActionItem item, boolean sendNotification)
    throws WTException
  {
    setDiscreteActionItemFields(item);
    try {
      // A null old item makes the reconciliation compare against OPEN, 0 percent and no dates, so
      // for example a new item entered at 100 percent comes out RESOLVED with start and finish set
      // to now.
      rationalizeStatusValues(null, item, false);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    // The requested state is read before the save, because the lifecycle is applied to the
    // persisted object below.
    State stateToSet = item.getStateToSet();

    item = (DiscreteActionItem)PersistenceHelper.manager.save(item);

    // New items start OPEN, so a lifecycle transition is made only for other states, such as
    // RESOLVED chosen by the reconciliation.
    if ((stateToSet != null) && 
      (!(stateToSet.equals(State.toState("OPEN")))))
    {
      item = (DiscreteActionItem)LifeCycleHelper.service.setLifeCycleState(item, 
        stateToSet);
    }

    ObjectIdentifier actionItemID = PersistenceHelper.getObjectIdentifier(item);
    Timestamp dueDate = item.getItemDueDate();

    WTPrincipal sessionUser = SessionHelper.manager.getPrincipal();
    addEntryToOverdueQueue(actionItemID, dueDate, sessionUser);

    if (sendNotification)
    {
      WTContainer context = item.getContainer();

      if (context != null)
      {
        WTPrincipal itemAssignee = item.getAssignee();

        if (!itemAssignee.equals(sessionUser))
        {
          sendActionItemNotifications(item, 1, context, new WTUser[] { 
            (WTUser)itemAssignee });
        }
      }
    }
    return item;
  }

  /**
   * Runs in one transaction: it reloads and locks the stored version, checks MODIFY access,
   * reconciles status values, saves, fires an event and notifies. Any exception before commit
   * rolls all of it back.
   */
  public DiscreteActionItem updateDiscreteActionItem(DiscreteActionItem item, boolean sendNotification)
    throws WTException
  {
    verbosePrint(" => StandardActionItemService.updateDiscreteActionItem");
    DiscreteActionItem newItem = null;
    State modFinishState = null;
    boolean reAssigning = false;
    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      // The stored copy serves as the baseline for detecting changes in state, percent, dates,
      // assignee and due date.
      ObjectIdentifier actionItemID = PersistenceHelper.getObjectIdentifier(item);
      DiscreteActionItem oldItem = (DiscreteActionItem)PersistenceHelper.manager
        .refresh(actionItemID);

      PersistenceServerHelper.manager.lock(oldItem, 5, 
        true);
      AccessControlHelper.manager.checkAccess(oldItem, 
        AccessPermission.MODIFY);

      WTPrincipal currentUser = SessionHelper.manager.getPrincipal();

      String template = ActionItemServiceHelper.ACTION_ITEM_LIFECYCLE_NAME;

      // An item whose lifecycle name differs from the standard action item template is first saved
      // and moved onto that template. reAssigning then tells rationalizeStatusValues to read the
      // old state from stateToSet, which is set below from the old status, rather than from the
      // lifecycle.
      if ((template != null) && 
        (!(template.equals(item.getLifeCycleName()))))
      {
        modFinishState = item.getStateToSet();
        LifeCycleTemplateReference templateReference = LifeCycleHelper.service.getLifeCycleTemplateReference(ActionItemServiceHelper.ACTION_ITEM_LIFECYCLE_NAME, 
          WTContainerHelper.service.getExchangeRef());

        // Access enforcement is off only around this modify and is restored in finally, even when
        // the modify throws.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
          item = (DiscreteActionItem)PersistenceHelper.manager.modify(item);
        }
        finally {
          SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        item = (DiscreteActionItem)LifeCycleHelper.service.reassign(item, 
          templateReference);
        // The requested state is put back after the reassignment, so the caller's requested
        // transition survives the template change.
        item.setStateToSet(modFinishState);
        if (oldItem.getStatus().equals(ActionItemStatus.OPEN))
        {
          oldItem.setStateToSet(State.toState("OPEN"));
        }
        else
        {
          oldItem.setStateToSet(State.toState("RESOLVED"));
        }
        reAssigning = true;
      }
      try
      {
        item.setModifier(SessionHelper.manager.getPrincipalReference());
      }
      catch (WTPropertyVetoException e)
      {
        throw new WTException(e);
      }
      // A queue entry is added only when the due date is set and differs from the stored one;
      // earlier entries are left to discard themselves in processOverdueNotification.
      Timestamp dueDate = item.getItemDueDate();
      verbosePrint("action item due date: " + dueDate);
      if ((dueDate != null) && 
        (!(dueDate.equals(oldItem.getItemDueDate()))))
      {
        addEntryToOverdueQueue(actionItemID, dueDate, currentUser);
      }
      State stateToSet = null;
      try
      {
        rationalizeStatusValues(oldItem, item, reAssigning);
        stateToSet = item.getStateToSet();
      }
      catch (WTPropertyVetoException e)
      {
        throw new WTException(e);
      }

      // Completion counts only on a transition: new status RESOLVED while the stored status was
      // not RESOLVED.
      boolean sendCompleteNotification = false;

      if ((item.getStatus().equals(ActionItemStatus.RESOLVED)) && 
        (!(oldItem.getStatus().equals(ActionItemStatus.RESOLVED))))
      {
        sendCompleteNotification = true;
      }

      // The item is modified, moved to the reconciled state and modified again with access
      // enforcement off, so users with MODIFY access can change its lifecycle state.
      boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        newItem = (DiscreteActionItem)PersistenceHelper.manager.modify(item);

        if (stateToSet != null) {
          newItem = (DiscreteActionItem)LifeCycleHelper.service.setLifeCycleState(newItem, 
            stateToSet);
        }
        newItem = (DiscreteActionItem)PersistenceHelper.manager.modify(newItem);
      }
      finally
      {
        SessionServerHelper.manager.setAccessEnforced(enforce);
      }

      WTContainer container = newItem.getContainer();
      Project2 project = container instanceof Project2 ? 
        (Project2) container : null;
      // Type 2 is a plain update; a change of assignee makes it 6 (reassign), and a completion
      // overrides both with 4.
      int notificationType = 2;
      WTPrincipal oldAssignee = oldItem.getAssignee();
      WTPrincipal newAssignee = newItem.getAssignee();
      List recipients = new ArrayList();

      // Example: old assignee A, new assignee B, current user A; the type becomes 6 and only B is
      // added, because the user making the change is never notified of their own edit.
      if (!(oldAssignee.equals(newAssignee)))
      {
        notificationType = 6;

        if (!(oldAssignee.equals(currentUser)))
          recipients.add(oldAssignee);
      }

      if (!(newAssignee.equals(currentUser)))
        recipients.add(newAssignee);
      String changeEvent = "UPDATE";

      // On completion the creator is added once and the event becomes RESOLVE. Example: the case
      // above plus a resolve by creator C gives recipients B and C with type 4.
      if (sendCompleteNotification)
      {
        WTPrincipal oldOwner = newItem.getCreator().getPrincipal();

        if (!(recipients.contains(oldOwner)))
          recipients.add(oldOwner);
        notificationType = 4;
        changeEvent = "RESOLVE";
      }

      // The event is dispatched even when sendNotification is false; a veto here aborts the
      // update.
      dispatchVetoableEvent(changeEvent, newItem);

      if ((!(recipients.isEmpty())) && (sendNotification))
      {
        WTUser[] users = (WTUser[])(WTUser[])recipients.toArray(
          new WTUser[recipients.size()]);

        sendActionItemNotifications(newItem, notificationType, project, users);
      }

      // Clearing the reference after commit is what stops the finally block from rolling back a
      // transaction that succeeded.
      transaction.commit();
      transaction = null;
      verbosePrint(" <= StandardActionItemService.updateDiscreteActionItem");
    }
    finally {
      if (transaction != null) {
        transaction.rollback();
      }
    }
    return newItem;
  }

  public ActionItem[] getActionItems(SubjectOfActionItem subject)
    throws WTException
  {
    return getActionItems(subject, false);
  }

  /**
   * Follows the subject role of ActionItemSubject links from the item and returns the subjects in
   * the order the query yields them.
   */
  public List getSubjectsOfActionItem(DiscreteActionItem itemObj)
    throws WTException
  {
    ArrayList list = new ArrayList();
    QueryResult qr = PersistenceHelper.manager.navigate(itemObj, "subject", ActionItemSubject.class);
    while (qr.hasMoreElements())
    {
      list.add(qr.nextElement());
    }
    return list;
  }

  /**
   * Combines optional filters with AND: container, OPEN status, ownership by the principal and
   * creation by the principal. With a null context and every flag false, all items are returned.
   * The principal must be non-null when owned or created is set.
   */
  public ActionItem[] getActionItems(WTContainer context, WTPrincipal principal, boolean open, boolean owned, boolean created)
    throws WTException
  {
    QuerySpec qspec = new QuerySpec(DiscreteActionItem.class);

    // temp stays true until the first condition is appended; appendAnd is called only between
    // conditions, because a leading AND would make an invalid query.
    boolean temp = true;
    if (context != null)
    {
      qspec.appendWhere(
        WTContainerHelper.getWhereContainerIs(context), 
        new int[] { 
        0 });
      temp = false;
    }

    if (open)
    {
      if (temp)
        temp = false;
      else
        qspec.appendAnd();

      qspec.appendWhere(new SearchCondition(DiscreteActionItem.class, "status", "=", 
        ActionItemStatus.OPEN), new int[] { 
        0 });
    }

    if (owned)
    {
      if (temp)
        temp = false;
      else {
        qspec.appendAnd();
      }
      qspec.appendWhere(OwnershipHelper.getSearchCondition(DiscreteActionItem.class, principal, true), 
        new int[] { 
        0 });
    }

    if (created)
    {
      if (!temp) {
        qspec.appendAnd();
      }
      qspec.appendWhere(new SearchCondition(DiscreteActionItem.class, "creator.key.id", "=", principal
        .getPersistInfo()
        .getObjectIdentifier()
        .getId()), new int[] { 
        0 });
    }

    QueryResult qr = PersistenceServerHelper.manager.query(qspec);
    ArrayList list = new ArrayList();

    // Items marked for deletion are dropped; this overload does not sort its result.
    while (qr.hasMoreElements())
    {
      DiscreteActionItem item = (DiscreteActionItem)qr.nextElement();

      if (!(DeleteHelper.isMarkedForDelete(item)))
      {
        list.add(item);
      }
    }
    return (DiscreteActionItem[])(DiscreteActionItem[])list
      .toArray(new DiscreteActionItem[list.size()]);
  }

  /**
   * Returns every item linked to the source, or only OPEN ones, sorted by ActionItemCompare.
   */
  public ActionItem[] getActionItems(SourceOfActionItem source, boolean openOnly)
    throws WTException
  {
    QueryResult qr = null;

    if (!(openOnly))
    {
      qr = PersistenceHelper.manager.navigate(source, "theDiscreteActionItem", 
        ActionItemSourceLink.class);
    }
    else
    {
      // The open-only branch matches the item's own source reference id rather than walking the
      // link, so the status filter can be added to the same query.
      QuerySpec qspec = new QuerySpec(DiscreteActionItem.class);

      qspec.appendWhere(new SearchCondition(DiscreteActionItem.class, "theSourceReference.key.id", 
        "=", source.getPersistInfo().getObjectIdentifier()
        .getId()), new int[] { 0 });
      qspec.appendAnd();

      qspec.appendWhere(new SearchCondition(DiscreteActionItem.class, "status", "=", 
        ActionItemStatus.OPEN), new int[] { 0 });
      qr = PersistenceServerHelper.manager.query(qspec);
    }

    ArrayList actionItems = new ArrayList();

    while (qr.hasMoreElements())
    {
      actionItems.add(qr.nextElement());
    }

    Collections.sort(actionItems, new ActionItemCompare());

    return (DiscreteActionItem[])(DiscreteActionItem[])actionItems
      .toArray(new DiscreteActionItem[actionItems.size()]);
  }

  /**
   * Finds items linked to a subject. Iterated subjects are matched by branch id, so links made to
   * any iteration of the branch count; other subjects are matched by object id.
   */
  public ActionItem[] getActionItems(SubjectOfActionItem subject, boolean openOnly)
    throws WTException
  {
    QueryResult qr = null;
    if ((subject instanceof Iterated))
    {
      // For a checked-out object or a working copy, the latest iteration of its predecessor
      // supplies a second branch id, so items linked to either branch are found.
      Persistable latest = (Persistable)getILatestIterationOfSubject((WTObject)subject);
      long subjectObjectBranchId = ((Iterated)subject).getBranchIdentifier();
      long latestObjectBranchId = ((Iterated)latest).getBranchIdentifier();
      long[] subjectBranchIds = { subjectObjectBranchId, 
        latestObjectBranchId };

      if (!(openOnly))
      {
        QuerySpec allOpenSpec = new QuerySpec();
        allOpenSpec.setAdvancedQueryEnabled(true);
        int actionClass = allOpenSpec.appendClassList(
          DiscreteActionItem.class, true);
        int linkClass = allOpenSpec.appendClassList(
          IteratedActionItemSubjectLink.class, false);

        // Joins items to IteratedActionItemSubjectLink on the role A id; only the item class is
        // selectable, so each row carries the item.
        allOpenSpec.appendWhere(
          new SearchCondition(
          DiscreteActionItem.class, 
          "thePersistInfo.theObjectIdentifier.id", 
          IteratedActionItemSubjectLink.class, 
          "roleAObjectRef.key.id"), 
          new int[] { actionClass, 
          linkClass });

        allOpenSpec.appendAnd();
        // The IN list holds both branch ids; when the subject is not checked out the two ids are
        // equal.
        allOpenSpec.appendWhere(new SearchCondition(
          new ClassAttribute(
          IteratedActionItemSubjectLink.class, 
          "roleBObjectRef.key.branchId"), 
          "IN", new ArrayExpression(subjectBranchIds)), 
          new int[] { linkClass });

        qr = PersistenceServerHelper.manager.query(allOpenSpec);
      }
      else
      {
        QuerySpec openSpec = new QuerySpec();
        openSpec.setAdvancedQueryEnabled(true);
        int ACTION_CLASS = openSpec.appendClassList(
          DiscreteActionItem.class, true);
        int LINK_CLASS = openSpec.appendClassList(
          IteratedActionItemSubjectLink.class, false);

        openSpec.appendWhere(
          new SearchCondition(
          DiscreteActionItem.class, 
          "thePersistInfo.theObjectIdentifier.id", 
          IteratedActionItemSubjectLink.class, 
          "roleAObjectRef.key.id"), 
          new int[] { ACTION_CLASS, 
          LINK_CLASS });

        openSpec.appendAnd();
        openSpec.appendWhere(new SearchCondition(
          new ClassAttribute(
          IteratedActionItemSubjectLink.class, 
          "roleBObjectRef.key.branchId"), 
          "IN", new ArrayExpression(subjectBranchIds)), 
          new int[] { LINK_CLASS });

        openSpec.appendAnd();

        // The open-only variant adds a status filter on the item side of the join.
        openSpec.appendWhere(new SearchCondition(
          DiscreteActionItem.class, "status", "=", 
          ActionItemStatus.OPEN), new int[] { 
          ACTION_CLASS });

        qr = PersistenceServerHelper.manager.query(openSpec);
      }
    }
    else if (!(openOnly))
    {
      // Non-iterated subject with no status filter: navigating the link role is enough and needs
      // no join.
      qr = PersistenceHelper.manager.navigate(subject, "actionItem", 
        ActionItemSubjectLink.class);
    }
    else
    {
      QuerySpec openSpec = new QuerySpec();
      openSpec.setAdvancedQueryEnabled(true);
      int ACTION_CLASS = openSpec.appendClassList(DiscreteActionItem.class, 
        true);
      int LINK_CLASS = openSpec.appendClassList(ActionItemSubjectLink.class, 
        false);

      openSpec.appendWhere(new SearchCondition(
        DiscreteActionItem.class, 
        "thePersistInfo.theObjectIdentifier.id", 
        ActionItemSubjectLink.class, 
        "roleAObjectRef.key.id"), 
        new int[] { ACTION_CLASS, 
        LINK_CLASS });

      openSpec.appendAnd();
      openSpec.appendWhere(new SearchCondition(
        ActionItemSubjectLink.class, 
        "roleBObjectRef.key.id", 
        "=", subject.getPersistInfo()
        .getObjectIdentifier()
        .getId()), new int[] { 
        LINK_CLASS });

      openSpec.appendAnd();

      openSpec.appendWhere(new SearchCondition(
        DiscreteActionItem.class, "status", "=", 
        ActionItemStatus.OPEN), new int[] { 
        ACTION_CLASS });
      qr = PersistenceServerHelper.manager.query(openSpec);
    }

    // Join queries return each row as a Persistable array while navigate returns plain objects;
    // both shapes are flattened into one list before sorting.
    ArrayList unorderedResults = new ArrayList();

    while (qr.hasMoreElements())
    {
      Object ob = qr.nextElement();
      if ((ob instanceof Persistable[]))
      {
        Persistable[] persArray = (Persistable[])(Persistable[])ob;
        for (int j = 0; j < persArray.length; j++)
          unorderedResults.add(persArray[j]);
      }
      else
      {
        unorderedResults.add(ob);
      }
    }
    Collections.sort(unorderedResults, new ActionItemCompare());

    return (DiscreteActionItem[])(DiscreteActionItem[])unorderedResults
      .toArray(new DiscreteActionItem[unorderedResults.size()]);
  }

  /**
   * Returns the input unless it is a checked-out or working-copy Workable with a resolvable
   * predecessor, in which case the latest iteration of that predecessor is returned. Errors are
   * printed and the input is returned.
   */
  private WTObject getILatestIterationOfSubject(WTObject subject)
  {
    if (VERBOSE)
      System.out.println("StandardActionItemService.getILatestIterationOfSubject IN");
    if ((subject instanceof Iterated))
    {
      try
      {
        if (((subject instanceof Workable)) && (
          (WorkInProgressHelper.isCheckedOut((Workable)subject)) || 
          (WorkInProgressHelper.isWorkingCopy((Workable)subject))))
        {
          // The predecessor is the iteration the checkout was taken from; a null target leaves the
          // subject unchanged.
          ObjectReference objref = ((Workable)subject)
            .getIterationInfo().getPredecessor();
          if (objref.getObject() != null)
          {
            subject = (WTObject)VersionControlHelper.getLatestIteration(
              (Iterated)objref.getObject(), false);
            if (VERBOSE)
              System.out.println("The Predecessor object is == " + subject);
          }
        }
      }
      catch (WTException e) {
        e.printStackTrace();
      }
    }
    if (VERBOSE)
      System.out.println("StandardActionItemService.getILatestIterationOfSubject OUT");
    return subject;
  }

  /**
   * Returns the items in a container, optionally only OPEN ones, sorted by ActionItemCompare.
   */
  public ActionItem[] getActionItems(WTContainer context, boolean openOnly)
    throws WTException
  {
    QueryResult qr = new QueryResult();
    QuerySpec qspec = new QuerySpec(DiscreteActionItem.class);
    qspec.appendWhere(WTContainerHelper.getWhereContainerIs(context), 
      new int[] { 0 });

    if (openOnly)
    {
      qspec.appendAnd();
      qspec.appendWhere(new SearchCondition(DiscreteActionItem.class, "status", "=", 
        ActionItemStatus.OPEN), new int[] { 0 });
    }

    QueryResult qr1 = PersistenceServerHelper.manager.query(qspec);

    ArrayList list = new ArrayList();
    if (qr1.size() > 0)
    {
      while (qr1.hasMoreElements())
      {
        list.add((ActionItem)qr1.nextElement());
      }
    }
    Collections.sort(list, new ActionItemCompare());
    return (DiscreteActionItem[])(DiscreteActionItem[])list
      .toArray(new DiscreteActionItem[list.size()]);
  }

  /**
   * Returns items that have at least one DiscussionPosting whose subject is the item, restricted
   * to one container when given; null means all containers. The result is not sorted.
   */
  public DiscreteActionItem[] getDiscussedActionItems(WTContainerRef container)
    throws WTException
  {
    int actionItemClassIndex, discussionPostingClassIndex;
    QuerySpec qs = new QuerySpec();
    qs.setAdvancedQueryEnabled(true);
    actionItemClassIndex = qs
      .appendClassList(DiscreteActionItem.class, true);
    discussionPostingClassIndex = qs
      .appendClassList(DiscussionPosting.class, false);
    // The join on the posting's subject reference is what limits the result to discussed items.
    SearchCondition postingsVisibleSC = new SearchCondition(
      DiscreteActionItem.class, "thePersistInfo.theObjectIdentifier.id", 
      DiscussionPosting.class, "subjectObjectReference.key.id");

    qs.appendWhere(postingsVisibleSC, new int[] { 
      actionItemClassIndex, 
      discussionPostingClassIndex });

    if (container != null)
    {
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(
        DiscreteActionItem.class, 
        "containerReference.key.id", 
        "=", container.getObjectId().getId()), 
        new int[] { actionItemClassIndex });
    }

    QueryResult qr = PersistenceServerHelper.manager.query(qs);
    ArrayList unorderedResults = new ArrayList(qr.size());

    // Each row is an object array holding the selected item; its elements are copied into the
    // result list.
    while (qr.hasMoreElements())
    {
      Object[] ob = (Object[])(Object[])qr.nextElement();
      for (int j = 0; j < ob.length; j++) {
        unorderedResults.add(ob[j]);
      }
    }
    return (DiscreteActionItem[])(DiscreteActionItem[])unorderedResults
      .toArray(new DiscreteActionItem[unorderedResults.size()]);
  }

  /**
   * Same discussion join as the container overload, but restricted to items linked to a subject,
   * by branch id for iterated subjects and by object id otherwise.
   */
  public DiscreteActionItem[] getDiscussedActionItems(SubjectOfActionItem subject)
    throws WTException
  {
    QuerySpec qs = new QuerySpec();
    qs.setAdvancedQueryEnabled(true);
    if ((subject instanceof Iterated))
    {
      int actionItemClassIndex = qs.appendClassList(
        DiscreteActionItem.class, true);
      int iteratedActionItemSubjectLinkClassIndex = qs.appendClassList(
        IteratedActionItemSubjectLink.class, false);
      int discussionPostingClassIndex = qs.appendClassList(
        DiscussionPosting.class, false);

      SearchCondition branchIDSC = new SearchCondition(
        DiscreteActionItem.class, 
        "thePersistInfo.theObjectIdentifier.id", 
        IteratedActionItemSubjectLink.class, 
        "roleAObjectRef.key.id");

      qs.appendWhere(branchIDSC, new int[] { 
        actionItemClassIndex, 
        iteratedActionItemSubjectLinkClassIndex });

      qs.appendAnd();
      // Unlike getActionItems(subject), only the subject's own branch is matched here, not the
      // branch of a predecessor.
      qs.appendWhere(new SearchCondition(
        IteratedActionItemSubjectLink.class, 
        "roleBObjectRef.key.branchId", 
        "=", 
        ((Iterated)subject).getBranchIdentifier()), 
        new int[] { 
        iteratedActionItemSubjectLinkClassIndex });

      qs.appendAnd();
      SearchCondition postingsVisibleSC = new SearchCondition(
        DiscreteActionItem.class, 
        "thePersistInfo.theObjectIdentifier.id", 
        DiscussionPosting.class, 
        "subjectObjectReference.key.id");

      qs.appendWhere(postingsVisibleSC, new int[] { 
        actionItemClassIndex, 
        discussionPostingClassIndex });
    }
    else
    {
      // Non-iterated subjects join through ActionItemSubjectLink and match the subject's object id
      // on role B.
      int actionItemClassIndex = qs.appendClassList(
        DiscreteActionItem.class, true);
      int linkClassIndex = qs.appendClassList(ActionItemSubjectLink.class, 
        false);
      int discussionPostingClassIndex = qs.appendClassList(
        DiscussionPosting.class, false);

      SearchCondition itemSubjectLinkSC = new SearchCondition(
        DiscreteActionItem.class, 
        "thePersistInfo.theObjectIdentifier.id", 
        ActionItemSubjectLink.class, 
        "roleAObjectRef.key.id");

      qs.appendWhere(itemSubjectLinkSC, new int[] { 
        actionItemClassIndex, 
        linkClassIndex });
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(
        ActionItemSubjectLink.class, 
        "roleBObjectRef.key.id", 
        "=", subject.getPersistInfo()
        .getObjectIdentifier()
        .getId()), new int[] { 
        linkClassIndex });
      qs.appendAnd();
      SearchCondition postingsVisibleSC = new SearchCondition(
        DiscreteActionItem.class, 
        "thePersistInfo.theObjectIdentifier.id", 
        DiscussionPosting.class, 
        "subjectObjectReference.key.id");

      qs.appendWhere(postingsVisibleSC, new int[] { 
        actionItemClassIndex, 
        discussionPostingClassIndex });
    }
    QueryResult qr = PersistenceServerHelper.manager.query(qs);
    ArrayList unorderedResults = new ArrayList(qr.size());

    while (qr.hasMoreElements())
    {
      Object ob = qr.nextElement();
      if ((ob instanceof Persistable[]))
      {
        Persistable[] persArray = (Persistable[])(Persistable[])ob;
        for (int j = 0; j < persArray.length; j++) {
          unorderedResults.add(persArray[j]);
        }

      }
      else
      {
        unorderedResults.add(ob);
      }
    }
    return (DiscreteActionItem[])(DiscreteActionItem[])unorderedResults
      .toArray(new DiscreteActionItem[unorderedResults.size()]);
  }

  /**
   * Discussed items whose source reference is the given source.
   */
  public DiscreteActionItem[] getDiscussedActionItems(SourceOfActionItem source)
    throws WTException
  {
    int actionItemClassIndex, discussionPostingClassIndex;
    QuerySpec qs = new QuerySpec();
    qs.setAdvancedQueryEnabled(true);
    actionItemClassIndex = qs
      .appendClassList(DiscreteActionItem.class, true);
    discussionPostingClassIndex = qs
      .appendClassList(DiscussionPosting.class, false);
    qs.appendWhere(new SearchCondition(
      DiscreteActionItem.class, 
      "theSourceReference.key.id", 
      "=", source.getPersistInfo()
      .getObjectIdentifier()
      .getId()), new int[] { 
      actionItemClassIndex });

    qs.appendAnd();
    SearchCondition postingsVisibleSC = new SearchCondition(
      DiscreteActionItem.class, 
      "thePersistInfo.theObjectIdentifier.id", 
      DiscussionPosting.class, 
      "subjectObjectReference.key.id");

    qs.appendWhere(postingsVisibleSC, new int[] { 
      actionItemClassIndex, 
      discussionPostingClassIndex });

    QueryResult qr = PersistenceServerHelper.manager.query(qs);
    ArrayList unorderedResults = new ArrayList(qr.size());

    while (qr.hasMoreElements())
    {
      Object[] ob = (Object[])(Object[])qr.nextElement();
      for (int j = 0; j < ob.length; j++) {
        unorderedResults.add(ob[j]);
      }
    }
    return (DiscreteActionItem[])(DiscreteActionItem[])unorderedResults
      .toArray(new DiscreteActionItem[unorderedResults.size()]);
  }

  /**
   * Discussed items that the user owns directly, using the same ownership condition as
   * getActionItems(WTUser).
   */
  public DiscreteActionItem[] getDiscussedActionItems(WTUser user)
    throws WTException
  {
    QuerySpec qs = new QuerySpec();
    qs.setAdvancedQueryEnabled(true);
    int actionItemClassIndex = qs.appendClassList(DiscreteActionItem.class, 
      true);
    int postingClassIndex = qs.appendClassList(DiscussionPosting.class, 
      false);

    qs.appendWhere(
      OwnershipHelper.getSearchCondition(DiscreteActionItem.class, user, 
      true), new int[] { 
      actionItemClassIndex });

    qs.appendAnd();
    SearchCondition postingsVisibleSC = new SearchCondition(
      DiscreteActionItem.class, 
      "thePersistInfo.theObjectIdentifier.id", 
      DiscussionPosting.class, 
      "subjectObjectReference.key.id");

    qs.appendWhere(postingsVisibleSC, new int[] { 
      actionItemClassIndex, 
      postingClassIndex });

    QueryResult qr = PersistenceServerHelper.manager.query(qs);
    ArrayList unorderedResults = new ArrayList(qr.size());

    while (qr.hasMoreElements())
    {
      Object[] ob = (Object[])(Object[])qr.nextElement();
      for (int j = 0; j < ob.length; j++) {
        unorderedResults.add(ob[j]);
      }
    }
    return (DiscreteActionItem[])(DiscreteActionItem[])unorderedResults
      .toArray(new DiscreteActionItem[unorderedResults.size()]);
  }

  /**
   * Builds the container-scoped assignments table. Each non-null Boolean adds a filter and null
   * leaves that aspect unfiltered; for example openOnly false selects RESOLVED items and
   * createdByMe false selects items created by others.
   */
  public ActionItem[] getActionItemsForAssignmentsTable(WTContainer container, WTPrincipal user, Boolean openOnly, Boolean createdByMe, Boolean assignedToMe, Boolean createdByOthers, Boolean discussed, Object assignee)
    throws WTException
  {
    QuerySpec qs = new QuerySpec(DiscreteActionItem.class);
    qs.setAdvancedQueryEnabled(true);
    int actionItemClassIndex = 0;

    qs.appendWhere(WTContainerHelper.getWhereContainerIs(container), 
      new int[] { actionItemClassIndex });

    if (openOnly != null)
    {
      SearchCondition sc = getSCForOpenActionItems(openOnly);
      qs.appendAnd();
      qs.appendWhere(sc, new int[] { actionItemClassIndex });
    }

    // assignedToMe true matches only direct ownership by the user; false is passed as the direct
    // flag of the ownership condition.
    if (assignedToMe != null)
    {
      SearchCondition sc = getSCAssignedToPrincipal(assignedToMe, user);
      qs.appendAnd();
      qs.appendWhere(sc, new int[] { actionItemClassIndex });
    }

    if (createdByMe != null)
    {
      SearchCondition sc = getSCForCreatedByPrincipal(createdByMe, user);
      qs.appendAnd();
      qs.appendWhere(sc, new int[] { actionItemClassIndex });
    }

    if (discussed != null)
    {
      SearchCondition sc = getSCForisDiscussed(discussed);
      qs.appendAnd();
      qs.appendWhere(sc, new int[] { actionItemClassIndex });
    }

    if (VERBOSE) System.out.println("StandardActionItemService.getActionItemsForAssignmentsTable() ==> The query is " + 
        qs);
    QueryResult qr = PersistenceServerHelper.manager.query(qs);
    List list = new ArrayList();
    DiscreteActionItem item = null;
    // Items marked for deletion and items the session user cannot READ are dropped after the
    // query, so the count can be lower than the rows fetched.
    while (qr.hasMoreElements())
    {
      item = (DiscreteActionItem)qr.nextElement();
      if ((DeleteHelper.isMarkedForDelete(item)) || 
        (!(AccessControlHelper.manager.hasAccess(item, 
        AccessPermission.READ)))) {
        continue;
      }
      list.add(item);
    }
    DiscreteActionItem[] array = new DiscreteActionItem[list.size()];
    if (VERBOSE) System.out.println("StandardActionItemService.getActionItemsForAssignmentsTable() ==> The query result size is " + 
        array.length);
    return (DiscreteActionItem[])(DiscreteActionItem[])list.toArray(array);
  }

  /**
   * Same as the container version but across all containers. With no createdByMe filter the result
   * is limited to items assigned to the user, and a positive limit caps the rows fetched.
   */
  public ActionItem[] getUserActionItemsForAssignmentsTable(WTPrincipal user, Boolean openOnly, Boolean createdByMe, Boolean createdByOthers, Boolean discussed, boolean modifyStampSort, Integer limit, Object assignee)
    throws WTException
  {
    boolean startWhere = false;
    QuerySpec qs = new QuerySpec(DiscreteActionItem.class);
    qs.setAdvancedQueryEnabled(true);

    // The limit applies to rows before the deletion and READ filtering below, so fewer than limit
    // items may be returned.
    if ((limit != null) && (limit.intValue() > 0))
    {
      qs.setQueryLimit(limit);
    }

    // startWhere records whether a condition is already present, so that appendAnd is only
    // inserted between conditions.
    if (createdByMe == null)
    {
      qs.appendWhere(getSCAssignedToPrincipal(new Boolean(true), user), new int[] { 
        0 });
      startWhere = true;
    }

    if (openOnly != null)
    {
      SearchCondition sc = getSCForOpenActionItems(openOnly);
      if (startWhere)
        qs.appendAnd();
      startWhere = true;
      qs.appendWhere(sc, new int[] { 0 });
    }

    if (createdByMe != null)
    {
      SearchCondition sc = getSCForCreatedByPrincipal(createdByMe, user);
      if (startWhere)
        qs.appendAnd();
      startWhere = true;
      qs.appendWhere(sc, new int[] { 0 });
    }

    if (discussed != null)
    {
      SearchCondition sc = getSCForisDiscussed(discussed);
      if (startWhere)
        qs.appendAnd();
      startWhere = true;
      qs.appendWhere(sc, new int[] { 0 });
    }

    // Despite the parameter name, the ordering is on the creation stamp, with the OrderBy flag set
    // to true.
    if (modifyStampSort)
    {
      boolean orderBy = true;
      ClassAttribute classAttribute = new ClassAttribute(
        DiscreteActionItem.class, "thePersistInfo.createStamp");

      qs.appendOrderBy(new OrderBy(classAttribute, orderBy), new int[] {
        0 });
    }

    if (VERBOSE) System.out.println("StandardActionItemService.getUserActionItemsForAssignmentsTable() ==> The query is " + 
        qs);
    // A PartialResultException, for example from the query limit, still yields the rows it carries
    // instead of failing.
    QueryResult qr = null;
    try
    {
      qr = PersistenceServerHelper.manager.query(qs);
    }
    catch (PartialResultException e)
    {
      qr = e.getQueryResult();
    }

    List list = new ArrayList();
    DiscreteActionItem item = null;
    while (qr.hasMoreElements())
    {
      item = (DiscreteActionItem)qr.nextElement();
      if ((DeleteHelper.isMarkedForDelete(item)) || 
        (!(AccessControlHelper.manager.hasAccess(item, 
        AccessPermission.READ)))) {
        continue;
      }
      list.add(item);
    }

    DiscreteActionItem[] array = new DiscreteActionItem[list.size()];
    if (VERBOSE) System.out.println("StandardActionItemService.getUserActionItemsForAssignmentsTable() ==> The query result size is " + 
        array.length);
    return (DiscreteActionItem[])(DiscreteActionItem[])list.toArray(array);
  }

  /**
   * Runs the query, keeps partial results, and sorts with ActionItemCompare; the array is built as
   * DiscreteActionItem[], so callers may cast the result to that type.
   */
  private ActionItem[] getActionItemsImpl(QuerySpec qspec)
    throws WTException
  {
    QueryResult qr = null;
    try
    {
      qr = PersistenceServerHelper.manager.query(qspec);
    }
    catch (PartialResultException pr)
    {
      qr = pr.getQueryResult();
    }

    ArrayList list = new ArrayList();
    while (qr.hasMoreElements())
    {
      list.add((ActionItem)qr.nextElement());
    }
    Collections.sort(list, new ActionItemCompare());
    return (ActionItem[])(ActionItem[])list.toArray(new DiscreteActionItem[list.size()]);
  }

  /**
   * Builds the email request for the type, stamps the initiator's full name and the sender
   * address, then sends it.
   */
  public void invokeNotificationSender(DiscreteActionItem item, int notificationType, DistributionList recipientList)
    throws WTException
  {
    EmailTemplateNotificationRequest notificationRequest = getNotificationRequest(item, 
      notificationType, recipientList);

    // The effective principal, when set, takes precedence over the session principal, so work done
    // as another user is credited to that user.
    WTUser sessionUser = (WTUser)SessionContext.getEffectivePrincipal();
    if (sessionUser == null) {
      sessionUser = (WTUser)SessionHelper.manager.getPrincipal();
    }

    if (sessionUser != null) {
      notificationRequest.setEventInitiator(sessionUser.getFullName());
    }
    // Throws when neither the session user nor the property supplies an address, so a missing
    // sender stops the send.
    String email = getSenderEmailAddress(item, true);
    notificationRequest.setSender(email);

    notificationRequest.send();
  }

  /**
   * Fills the fields every new item needs, working on the caller's object in place.
   */
  private void setDiscreteActionItemFields(DiscreteActionItem item)
    throws WTException
  {
    WTPrincipalReference principalRef = SessionHelper.manager.getPrincipalReference();
    WTContainer container = item.getContainer();

    // Items in a container take its default domain; items without one fall back to the Default
    // administrative domain.
    if (container != null)
    {
      item.setDomainRef(container.getDefaultDomainReference());
    }
    else
    {
      item.setDomainRef(AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.DEFAULT_DOMAIN));
    }

    // Setters and the permission grant run with access enforcement off; the previous setting is
    // restored in finally whatever happens.
    boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      if (item.getPriority() == null)
      {
        item.setPriority(ActionItemPriority
          .getActionItemPriorityDefault());
      }

      if (item.getStatus() == null)
      {
        item.setStatus(ActionItemStatus.OPEN);
      }

      if (item.getHealthStatus() == null)
      {
        item.setHealthStatus(ActionItemHealthStatus
          .getActionItemHealthStatusDefault());
      }

      // The creator and the modifier are always the session principal, overwriting any values the
      // caller set.
      item.setCreator(principalRef);
      item.setModifier(principalRef);
      if (item.getItemNumber() == null)
      {
        item.setItemNumber(PersistenceHelper.manager.getNextSequence(ACTION_ITEM_NUMBER_SEQUENCE));
      }

      // After this line the status is OPEN whatever was set above; createDiscreteActionItem(item,
      // boolean) later derives it from the state to set, while createDiscreteActionItem(info)
      // saves it as OPEN.
      item.setStatus(ActionItemStatus.OPEN);

      // Grants the creator all permissions through an ad hoc access key, so the creator keeps
      // access to the item.
      item = (DiscreteActionItem)AccessControlHelper.manager.setPermission(item, 
        principalRef, 
        AccessPermission.ALL, 
        AdHocAccessKey.WNC_MEETING);
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(enforce);
    }
  }

  /**
   * Reassigns items in one container from a removed team member to the new one: first the creator
   * field, then ownership, all in one transaction.
   */
  private void replaceUserActionItems(WTContainer context, WTUser actualOwner, WTUser newOwner)
    throws WTException
  {
    QuerySpec qspec = null;
    Transaction transaction = new Transaction();
    QueryResult qr = null;
    ObjectIdentifier existingId = actualOwner.getPersistInfo()
      .getObjectIdentifier();
    String itemCreator = "creator.key";
    String itemOwner = "ownership.owner.key";
    ObjectIdentifier newPrincipalId = null;
    try {
      transaction.start();

      // Matches the whole creator key against the removed user's identifier; each match is updated
      // separately.
      qspec = getQuerySpec(DiscreteActionItem.class, context, 
        itemCreator, existingId);
      qr = PersistenceServerHelper.manager.query(qspec);

      while (qr.hasMoreElements()) {
        DiscreteActionItem itemObj = (DiscreteActionItem)qr
          .nextElement();
        itemObj.setCreator(
          WTPrincipalReference.newWTPrincipalReference(newOwner));
        PersistenceServerHelper.manager.update(itemObj);
      }

      // Ownership changes go through the ownership service one item at a time, instead of writing
      // the field directly.
      qspec = getQuerySpec(DiscreteActionItem.class, context, 
        itemOwner, existingId);
      qr = PersistenceServerHelper.manager.query(qspec);

      while (qr.hasMoreElements()) {
        DiscreteActionItem itemObj = (DiscreteActionItem)qr
          .nextElement();
        OwnershipServerHelper.service.changeOwner(itemObj, newOwner, true);
      }

      transaction.commit();
      transaction = null;
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    finally {
      // Any failure before commit, including a veto from a setter, rolls back both passes.
      if (transaction != null)
        transaction.rollback();
    }
  }

  /**
   * Builds a query on the class for rows in the container whose itemField equals the given
   * identifier.
   */
  private static QuerySpec getQuerySpec(Class itemClass, WTContainer context, String itemField, ObjectIdentifier ownerId)
    throws WTException, WTPropertyVetoException
  {
    QuerySpec qspec = null;

    String oid_att = "thePersistInfo.theObjectIdentifier.id";

    qspec = new QuerySpec(itemClass);
    SearchCondition sc = new SearchCondition(itemClass, 
      itemField, "=", ownerId);

    qspec.appendWhere(WTContainerHelper.getWhereContainerIs(context), 
      new int[] { 0 });
    qspec.appendAnd();
    qspec.appendWhere(sc, new int[] { 0 });

    return qspec;
  }

  /**
   * Batch version used for many users: the ids of every reference are collected as strings into an
   * IN list, and the creator and owner changes are each written with one bulk call.
   */
  public void replaceUserActionItems(WTContainer context, List<ObjectReference> currentActionableUsers, WTUser newOwner)
    throws WTException
  {
    QuerySpec qspec = null;
    Transaction transaction = new Transaction();
    QueryResult qr = null;
    List identifierList = new ArrayList();
    Iterator iter = currentActionableUsers.iterator();
    while (iter.hasNext())
    {
      ObjectReference oref = (ObjectReference)iter.next();
      identifierList.add(Long.toString(((ObjectIdentifier)oref.getKey()).getId()));
    }
    String itemCreator = "creator.key.id";
    String itemOwner = "ownership.owner.key.id";
    ObjectIdentifier newPrincipalId = null;
    try
    {
      // The creator query runs before the transaction starts; the update it feeds runs inside it.
      qspec = getQuerySpec(DiscreteActionItem.class, context, 
        itemCreator, identifierList);
      qr = PersistenceServerHelper.manager.query(qspec);
      transaction.start();
      if (qr.size() > 0)
      {
        WTArrayList arrayList = new WTArrayList();
        while (qr.hasMoreElements())
        {
          DiscreteActionItem itemObj = (DiscreteActionItem)qr
            .nextElement();
          itemObj.setCreator(
            WTPrincipalReference.newWTPrincipalReference(newOwner));
          arrayList.add(itemObj);
        }
        // All creator changes are persisted in one update call over the collected list.
        PersistenceServerHelper.manager.update(arrayList);
      }

      qspec = getQuerySpec(DiscreteActionItem.class, context, 
        itemOwner, identifierList);
      qr = PersistenceServerHelper.manager.query(qspec);
      if (qr.size() > 0)
      {
        WTArrayList arrayList = new WTArrayList();
        while (qr.hasMoreElements())
        {
          DiscreteActionItem itemObj = (DiscreteActionItem)qr
            .nextElement();
          arrayList.add(itemObj);
        }
        // Ownership of all matched items moves to the new owner in one service call.
        OwnershipServerHelper.service.changeOwnership(arrayList, newOwner, 
          true);
      }

      transaction.commit();
      transaction = null;
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    finally {
      if (transaction != null)
        transaction.rollback();
    }
  }

  /**
   * Builds a query on the class for rows in the container whose itemField is one of the listed
   * values.
   */
  private static QuerySpec getQuerySpec(Class itemClass, WTContainer context, String itemField, List ownerIdList)
    throws WTException, WTPropertyVetoException
  {
    QuerySpec qspec = null;
    qspec = new QuerySpec(itemClass);
    ClassAttribute classAttr = new ClassAttribute(itemClass, 
      itemField);

    SearchCondition sc = new SearchCondition(classAttr, "IN", 
      new ArrayExpression(ownerIdList.toArray()));
    qspec.appendWhere(WTContainerHelper.getWhereContainerIs(context), 
      new int[] { 0 });
    qspec.appendAnd();
    qspec.appendWhere(sc, new int[] { 0 });

    return qspec;
  }

  /**
   * Maps a notification type to a subscription event; only 2 (UPDATE), 4 (RESOLVE) and 3 (DELETE)
   * have one, and any other type reports false.
   */
  private boolean isSubscribed(DiscreteActionItem item, WTPrincipal principal, int notificationType)
    throws WTException
  {
    String subscribedEvent = null;

    if (notificationType == 2)
      subscribedEvent = "UPDATE";
    else if (notificationType == 4)
      subscribedEvent = "RESOLVE";
    else if (notificationType == 3) {
      subscribedEvent = "DELETE";
    }

    if (subscribedEvent != null)
      return isSubscribed(item, principal, subscribedEvent);

    return false;
  }

  /**
   * Chooses the sender: the effective or session user's email when useCallingPrincipal is set,
   * else the configured default address.
   */
  private static String getSenderEmailAddress(DiscreteActionItem item, boolean useCallingPrincipal)
    throws WTException
  {
    String emailSender = null;

    if (useCallingPrincipal)
    {
      WTUser sessionUser = (WTUser)SessionContext.getEffectivePrincipal();
      if (sessionUser == null) {
        sessionUser = (WTUser)SessionHelper.manager.getPrincipal();
      }

      if (sessionUser != null) {
        emailSender = sessionUser.getEMail();
      }
    }
    if ((emailSender == null) || (emailSender.length() == 0)) {
      emailSender = DEFAULT_SENDER_EMAIL;
    }

    // Example: session user without email and an empty property gives no address, so the method
    // throws resource message 36 with the item name.
    if ((emailSender == null) || (emailSender.length() == 0))
    {
      Object[] args = (Object[])null;
      args = new Object[] { item.getItemName(), 
        emailSender };
      throw new WTException("wt.meeting.actionitem.actionitemResource", 
        "36", args);
    }

    verbosePrint(" <= StandardActionItemService.getSenderEmailAddress\n     notification sender email address: " + 
      emailSender);
    return emailSender;
  }

  /**
   * Static entry point named in every overdue queue entry; it calls back through the helper's
   * service instance to processOverdueNotification.
   */
  public static void processOverdueNotificationStub(ObjectIdentifier actionItemID, Timestamp dueDate)
    throws WTException
  {
    ActionItemServiceHelper.service.processOverdueNotification(actionItemID, 
      dueDate);
  }

  /**
   * Schedules one queue entry to run processOverdueNotificationStub at the due date. A null date
   * schedules nothing, and so does a date more than thirty seconds in the past: 10 seconds ago is
   * queued, 60 seconds ago is not.
   */
  private void addEntryToOverdueQueue(ObjectIdentifier actionItemID, Timestamp dueDate, WTPrincipal queueOwner)
    throws WTException
  {
    verbosePrint(" => StandardActionItemService.addEntryToOverdueQueue\n     objectId: " + 
      actionItemID + "\n     dueDate: " + dueDate);
    if (dueDate == null)
    {
      verbosePrint(" <= addEntryToOverdueQueue; squashing entry, due date is null");
      return;
    }

    // Due dates more than 30 seconds in the past are not queued.
    if (dueDate.before(new Timestamp(System.currentTimeMillis() - 30000L)))
    {
      verbosePrint(" <= addEntryToOverdueQueue; entry is already overdue, so not adding to the overdue queue");
      return;
    }

    // Queue arguments are declared as Timestamp, so a WrappedTimestamp is copied into a plain
    // Timestamp with the same time.
    if ((dueDate instanceof WrappedTimestamp))
    {
      dueDate = new Timestamp(dueDate.getTime());
    }
    Class[] argTypes = { ObjectIdentifier.class, Timestamp.class };

    Object[] argVals = { actionItemID, dueDate };

    // The entry is added as administrator, with queueOwner given as the principal it is recorded
    // under; the previous effective principal is restored in finally.
    WTPrincipal oldPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
    try
    {
      WTPrincipal principal = queueOwner;

      verbosePrint("     adding entry to overdue queue");

      this.overdueNotificationQueue.addEntry(principal, 
        "processOverdueNotificationStub", CLASSNAME, argTypes, 
        argVals, dueDate); } finally { SessionContext.setEffectivePrincipal(
        oldPrincipal);
    }
    verbosePrint(" <= StandardActionItemService.addEntryToOverdueQueue");
  }

  /**
   * Prints only when the wt.actionitem.verbose property is true.
   */
  private static void verbosePrint(String s)
  {
    if (VERBOSE)
      System.out.println(s);
  }

  // Reconciles lifecycle state, percent complete, start and finish dates of the new item against the old one.
  private void rationalizeStatusValues(DiscreteActionItem oldItem, DiscreteActionItem newItem, boolean reAssigning)
    throws WTPropertyVetoException
  {
    State COMPLETE = State.toState("RESOLVED");
    State OPEN = State.toState("OPEN");
    State OBSOLETE = State.toState("OBSOLETE");
    // With no old item, the baseline is OPEN, zero percent and no dates, which is the creation
    // case.
    State oldState = OPEN;
    int oldPercent = 0;
    Timestamp oldStartDate = null;
    Timestamp oldFinishDate = null;

    if (oldItem != null)
    {
      // During a template reassignment the old lifecycle state is unreliable, so the state that
      // updateDiscreteActionItem derived from the old status is used instead.
      if (reAssigning)
        oldState = oldItem.getStateToSet();
      else {
        oldState = oldItem.getLifeCycleState();
      }
      oldPercent = oldItem.getPercentComplete();
      oldStartDate = oldItem.getActualStart();
      oldFinishDate = oldItem.getResolutionDate();
    }

    State newState = newItem.getStateToSet();
    int newPercent = newItem.getPercentComplete();
    Timestamp newStartDate = newItem.getActualStart();
    Timestamp newFinishDate = newItem.getResolutionDate();

    if (VERBOSE) {
      System.out.println("New state: " + newState);
      System.out.println("New percent complete: " + newPercent);
      System.out.println("New start date: " + newStartDate);
      System.out.println("New finish date: " + newFinishDate);
    }

    Timestamp now = new Timestamp(new Date().getTime());

    boolean stateChanged = false;
    boolean percentCompleteChanged = false;
    boolean finishDateChanged = false;
    boolean startDateChanged = false;

    // No requested state means keeping the old one, and that does not count as a change.
    if ((newState != null) && (!(newState.equals(oldState))))
      stateChanged = true;
    else if (newState == null) {
      newState = oldState;
    }

    if (oldPercent != newPercent) {
      percentCompleteChanged = true;
    }

    // The finish date counts as changed when it is set to a different value, and also when it is
    // cleared while the old one was set. A null new date with a null old date stays unchanged.
    if (((newFinishDate != null) || (oldFinishDate == null)) && (
      (newFinishDate == null) || (newFinishDate.equals(oldFinishDate))))
    {
      if (newFinishDate == null)
        newFinishDate = oldFinishDate;
    }
    else {
      finishDateChanged = true;
    }

    // A null new start date keeps the old one, so a start date cannot be cleared through this
    // path.
    if ((newStartDate == null) || (newStartDate.equals(oldStartDate)))
    {
      if (newStartDate == null)
        newStartDate = oldStartDate;
    }
    else {
      startDateChanged = true;
    }

    if (VERBOSE) {
      System.out.println("Old state: " + oldState + "             changed: " + 
        stateChanged);
      System.out.println("Old percent complete: " + oldPercent + 
        "     changed: " + percentCompleteChanged);
      System.out.println("Old start date: " + oldStartDate + 
        "        changed: " + startDateChanged);
      System.out.println("Old finish date:  " + oldFinishDate + 
        "      changed: " + finishDateChanged);
    }
    boolean stateSet = false;

    // A requested state change takes precedence: RESOLVED forces 100 percent and fills missing
    // dates with now; OPEN turns 100 percent into 0 and clears the finish date. Other states such
    // as OBSOLETE leave stateSet false, so the percent rules below still apply.
    if (stateChanged)
    {
      if (COMPLETE.equals(newState))
      {
        newPercent = 100;

        if ((oldFinishDate == null) && (newFinishDate == null))
        {
          newFinishDate = now;
        }

        if ((oldStartDate == null) && (newStartDate == null))
        {
          newStartDate = now;
        }
        stateSet = true;
      }
      else if (OPEN.equals(newState)) {
        if (newPercent == 100)
        {
          newPercent = 0;
        }
        stateSet = true;

        newFinishDate = null;
      }

    }

    // Without an explicit state change, percent drives the state. Example: 0 to 100 gives RESOLVED
    // with start and finish set to now; 100 to 50 reopens a RESOLVED item and clears the finish
    // date; 0 to 40 with no start date sets the start to now.
    if ((percentCompleteChanged) && (!(stateSet)))
    {
      if (newPercent == 100)
      {
        newState = COMPLETE;

        if ((oldFinishDate == null) && (newFinishDate == null))
        {
          newFinishDate = now;
        }

        if ((oldStartDate == null) && (newStartDate == null))
        {
          newStartDate = now;
        }
      }
      else if ((newPercent == 0) || ((oldPercent == 100) && (newPercent != 100)))
      {
        if (COMPLETE.equals(newState))
        {
          newState = OPEN;
        }

        newFinishDate = null;
      }
      else if ((oldPercent == 0) && (newPercent != 0) && 
        (newPercent != 100) && 
        (oldStartDate == null) && (newStartDate == null))
      {
        newStartDate = now;
      }
    }
    else if ((finishDateChanged) && (!(stateSet)) && 
      (oldFinishDate == null) && (newFinishDate != null))
    {
      // Entering a finish date where none existed, with percent and state unchanged, marks the
      // item complete at 100 percent and sets a missing start date to now.
      newPercent = 100;

      newState = COMPLETE;

      if (oldStartDate == null)
      {
        if (newStartDate == null)
        {
          newStartDate = new Timestamp(new Date().getTime());
        }
      }
    }

    // Status is derived from the final state: RESOLVED and OBSOLETE give the RESOLVED status, and
    // any other state gives OPEN.
    if ((COMPLETE.equals(newState)) || (OBSOLETE.equals(newState)))
      newItem.setStatus(ActionItemStatus.RESOLVED);
    else {
      newItem.setStatus(ActionItemStatus.OPEN);
    }
    if (VERBOSE) {
      System.out.println("---\nFinal new state: " + newState);
      System.out.println("Final new percent complete: " + newPercent);
      System.out.println("Final new start date: " + newStartDate);
      System.out.println("Final new finish date: " + newFinishDate);
    }

    // All four reconciled values are written back together; callers read stateToSet afterwards to
    // drive the lifecycle transition.
    newItem.setStateToSet(newState);
    newItem.setPercentComplete(newPercent);
    newItem.setResolutionDate(newFinishDate);
    newItem.setActualStart(newStartDate);
  }

  /**
   * true selects OPEN items and false selects RESOLVED items.
   */
  private SearchCondition getSCForOpenActionItems(Boolean openOnly)
    throws WTException
  {
    ActionItemStatus status = ActionItemStatus.RESOLVED;

    if (openOnly.booleanValue())
    {
      status = ActionItemStatus.OPEN;
    }
    SearchCondition sc = new SearchCondition(DiscreteActionItem.class, "status", 
      "=", status);
    return sc;
  }

  /**
   * Ownership condition for the principal, passing the Boolean as the direct-only flag.
   */
  private SearchCondition getSCAssignedToPrincipal(Boolean directOnly, WTPrincipal principal)
    throws WTException
  {
    boolean direct = false;
    if (directOnly.booleanValue()) {
      direct = true;
    }

    SearchCondition sc = OwnershipHelper.getSearchCondition(DiscreteActionItem.class, 
      principal, direct);
    return sc;
  }

  /**
   * true matches items the principal created; false matches items created by anyone else, using
   * the not-equal operator.
   */
  private SearchCondition getSCForCreatedByPrincipal(Boolean equality, WTPrincipal principal)
    throws WTException
  {
    String operator = "<>";
    if (equality.booleanValue()) {
      operator = "=";
    }
    SearchCondition sc = new SearchCondition(DiscreteActionItem.class, 
      "creator.key.id", 
      operator, principal.getPersistInfo()
      .getObjectIdentifier()
      .getId());

    return sc;
  }

  private SearchCondition getSCForisDiscussed(Boolean all)
    throws WTException
  {
    return ForumUtil.getSCForIsDiscussed(all, DiscreteActionItem.class);
  }

  /**
   * Maps the numeric type to an event key: 1 CREATE, 5 OVERDUE, 6 REASSIGN, and the summary event
   * keys for 2 modify, 3 delete and 4 complete. An unknown type leaves the event empty.
   */
  public static EmailTemplateNotificationRequest getNotificationRequest(DiscreteActionItem item, int notificationType, DistributionList recipientList)
    throws WTException
  {
    String notificationEvent = "";
    boolean needLabel = false;

    if (notificationType == 1)
      notificationEvent = "CREATE";
    else if (notificationType == 2)
    {
      notificationEvent = ModifySummaryEvent.getSummaryEvent().getEventKey();
      needLabel = true;
    }
    else if (notificationType == 3)
    {
      notificationEvent = DeleteSummaryEvent.getSummaryEvent()
        .getEventKey();
      needLabel = true;
    }
    else if (notificationType == 4)
    {
      notificationEvent = CompleteSummaryEvent.getSummaryEvent().getEventKey();
      needLabel = true;
    }
    else if (notificationType == 5) {
      notificationEvent = "OVERDUE";
    }
    else if (notificationType == 6) {
      notificationEvent = "REASSIGN";
    }
    // The request refers to the item by a fresh object reference built from its persisted
    // identifier, so the item must already be saved.
    EmailTemplateNotificationRequest notificationRequest = EmailTemplateNotificationRequest.newEmailTemplateNotificationRequest(
      recipientList, 
      ObjectReference.newObjectReference(item.getPersistInfo()
      .getObjectIdentifier()), 
      false);

    notificationRequest.setEvent(notificationEvent);

    // Only the summary events get a display label, looked up under their event key in the events
    // resource.
    if (needLabel)
    {
      notificationRequest.setEventLabel("wt.events.eventsResource", 
        notificationEvent, null);
    }
    return notificationRequest;
  }

  /**
   * Inner listener registered at startup; as a non-static inner class it calls back into the
   * enclosing service instance.
   */
  class ActionItemServiceEventListener extends ServiceEventListenerAdapter
  {

    public ActionItemServiceEventListener(String managerName)
    {
      super(managerName);
    }

    /**
     * Handles only keyed events and branches on the target: action items are validated, and teams
     * or team-managed containers trigger notices or reassignment.
     */
    public void notifyVetoableEvent(Object event)
      throws WTException
    {
      if (!(event instanceof KeyedEvent)) {
        return;
      }
      KeyedEvent keyedEvent = (KeyedEvent)event;
      String eventKey = keyedEvent.getEventKey();
      Object eventObj = keyedEvent.getEventTarget();

      if ((eventObj instanceof DiscreteActionItem))
      {
        DiscreteActionItem item = (DiscreteActionItem)eventObj;
        // Blank names are rejected before storage with resource message 34; a name of three spaces
        // trims to empty and is refused.
        if (keyedEvent.getEventType().equals("PRE_STORE"))
        {
          ActionItem actionItem = (ActionItem)eventObj;
          String name = actionItem.getItemName();
          if ((name == null) || (name.trim().equals("")))
          {
            throw new WTException("wt.meeting.actionitem.actionitemResource", "34", null);
          }
        }
      }
      else if (((eventObj instanceof ContainerTeam)) || 
        ((eventObj instanceof ContainerTeamManaged)))
      {
        // Team targets are acted on only for container team service events; other keyed events on
        // the same target are ignored.
        if (!(keyedEvent instanceof ContainerTeamServiceEvent)) {
          return;
        }
        ContainerTeamServiceEvent teamEvent = (ContainerTeamServiceEvent)keyedEvent;
        String eventType = teamEvent.getEventType();

        if (eventType.equals("STATE_CHANGE"))
        {
          if ((eventObj instanceof Project2))
          {
            Project2 project = (Project2)eventObj;
            ContainerTeamManagedState state = project.getCtmState();

            // Only the move from DEFINED to RUNNING releases the creation notices that
            // sendActionItemNotifications held back while the project was not running.
            if ((teamEvent.getPreviousState() == ContainerTeamManagedState.DEFINED) && 
              (state == ContainerTeamManagedState.RUNNING))
            {
              dispatchPendingNotifications(project);
            }

          }

        }
        else if (eventType.equals("REPLACE_MEMBER")) {
          // A member replacement reassigns items in every container that uses the team, one
          // container at a time, each in its own transaction.
          ContainerTeam team = (ContainerTeam)eventObj;
          List containers = ContainerTeamHelper.service.findContainersForTeam(team);

          WTUser removedMember = teamEvent.getRemovedUser();
          WTUser addedMember = teamEvent.getUser();
          int len = containers.size();

          for (int i = 0; i < len; i++)
          {
            ContainerTeamManaged container = (ContainerTeamManaged)containers.get(i);
            StandardActionItemService.this.replaceUserActionItems(
              container, removedMember, addedMember);
          }
        }
      }
    }

    /**
     * Sends a creation notice (type 1) to the assignee of every item in the project, including
     * resolved items, because getActionItems(context) does not filter by status.
     */
    private void dispatchPendingNotifications(Project2 projObj)
      throws WTException
    {
      ActionItem[] itemArray = StandardActionItemService.this.getActionItems(projObj);

      for (int i = 0; i < itemArray.length; i++)
      {
        DiscreteActionItem actionObj = (DiscreteActionItem)itemArray[i];
        WTUser[] users = { (WTUser)actionObj.getAssignee() };

        StandardActionItemService.this.sendActionItemNotifications(actionObj, 1, 
          projObj, users);
      }
    }
  }
}
