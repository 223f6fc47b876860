package wt.notify;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.admin.Selector;
import wt.facade.wsl.WslFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.htmlutil.HTMLTemplate;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

@SuppressWarnings("restriction")
public class StandardNotificationManager extends StandardManager implements NotificationManager, NotificationManagerSvr, Serializable
{
  private static boolean DEBUG_LOGGER_ENABLED;
  private static boolean USE_QUEUE;
  private static final Logger POLICY_LOGGER = LogR.getLogger("wt.notify.policy");
  private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");

  private static NotificationDataModelManager dataModelManager;

  public void updateNotificationRule(AdminDomainRef ref, String event, String typeIdentifier, Hashtable attributes, Vector recipients) throws WTException
  {
    // A null recipient vector and an empty one are rejected with different messages, both before
    // any query.
    if ( recipients == null )
    {
      Object[] args = new Object[] { "principal_refs" };
      throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
    }
    if ( recipients.size() == 0 )
    {
      Object[] args = new Object[] { "principal_refs", "" };
      throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
    }

    AttributeValueSelector selector = getRuleSelector(ref, event, typeIdentifier, attributes);
    QuerySpec qs = selector.getQuerySpec(NotificationRule.class);
    // Matching rule rows are read with a lock, so a concurrent update of the same rule waits until
    // this transaction ends.
    qs.setLock(true);

    NotificationRule rule;
    QueryResult results;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      results = PersistenceServerHelper.manager.query(qs);
      
      if ( results.size() == 0 )
      {
        Object[] args = {AdministrativeDomainHelper.manager.getDisplayDomainPath(ref),
                         TypedUtility.getExternalTypeIdentifier(selector.getTypeId()),
                         new WTMessage(AdministrativeDomainHelper.EVENT_RESOURCE, selector.getEventKey(), null)};
        throw new PolicyRuleDoesNotExistException("wt.notify.notifyResource", "63", args);
      }
      rule = (NotificationRule)results.nextElement();

      NotificationSet set = NotificationSet.newNotificationSet();
      Enumeration enm = recipients.elements();
      // pref.isDisabled() runs with the administrator as effective principal. The finally block
      // restores the caller's principal even when a cast or lookup throws partway through the
      // recipients.
      WTPrincipal oldEffectivePrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
      try
      {
        while ( enm.hasMoreElements() )
        {
          WTPrincipalReference pref = (WTPrincipalReference)enm.nextElement();
          //filter out disabled users from notificationSet
          if ( !pref.isDisabled() )
          {
            set.addRecipient(pref);
          }
        }
      }
      finally
      {
        SessionContext.setEffectivePrincipal(oldEffectivePrincipal);
      }

      rule.setNotificationSet(set);
      rule = (NotificationRule)PersistenceHelper.manager.modify(rule);
      // The dependent lists are refreshed before commit. If that refresh fails, the exception
      // reaches the finally block, which rolls back the modified rule as well.
      updateNotificationLists(selector);

      transaction.commit();
      // Clearing the reference marks success. The finally block rolls back only while it is still
      // set, that is, when the try was left by an exception. The same pattern is used in every
      // method below.
      transaction = null;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }
  }

  public NotificationList getNotificationList(Selector selector) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED)
    {
      NOTIFY_LOGGER.debug("=> getNotificationList - IN: " + selector);
    }
    // Cache first. On a miss the database is queried, and if no list exists one is created. In
    // every case the result is cached under the selector, so the next call for it skips the query.
    NotificationListCache notifyCache = getNotifyCache();
    NotificationList list = (NotificationList)notifyCache.get(selector);
    if (list != null)
    {
      if (DEBUG_LOGGER_ENABLED)
      {
        NOTIFY_LOGGER.debug("<= getNotificationList - OUT - list from cache: " + list);
      }
      return list;
    }
    // look in database
    QuerySpec qs = selector.getQuerySpec(NotificationList.class);
    QueryResult results = PersistenceServerHelper.manager.query(qs);
    
    // When several lists match, the first one the query returns is used and cached.
    if (results.hasMoreElements())
    {
      list = (NotificationList)results.nextElement();
      if (results.hasMoreElements())
      {
        System.out.println("WARNING: getNotificationList found more than one NotificationList for selector " + selector);
      }
      if (DEBUG_LOGGER_ENABLED)
      {
        NOTIFY_LOGGER.debug("<= getNotificationList - OUT - list from database: " + list);
      }
    }
    else
    {
      // Create a new one
      list = createNotificationList(selector);
      if (DEBUG_LOGGER_ENABLED)
      {
        NOTIFY_LOGGER.debug("<= getNotificationList - OUT - created list: " + list);
      }
    }
    
    notifyCache.put(selector, list);
    return list;
  }

  public void updateNotificationLists(Selector selector) throws WTException
  {
    if (POLICY_LOGGER.isDebugEnabled())
    {
      POLICY_LOGGER.debug("=> updateNotificationLists - IN: " + selector);
    }
    selector = Selector.newSelector(selector);
    QuerySpec qs = new QuerySpec(NotificationList.class);
    // Lists are fetched from the selector's owner domain and every descendant domain, and are
    // locked for the rest of the transaction.
    SearchCondition sc = new SearchCondition(NotificationList.class,
                                             "selector.ownerRef.key.id",
                                             AdministrativeDomainServerHelper.manager.
                                                            getDescendentDomainIds(selector.getOwnerRef()));
    qs.appendWhere(sc,new int[] {0});
    qs.setLock(true);

    NotificationList list;
    Enumeration enm;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      enm = PersistenceServerHelper.manager.query(qs);
      while ( enm.hasMoreElements() )
      {
        list = (NotificationList)enm.nextElement();
        // Only lists that this selector is more general than are rebuilt. Other lists in the
        // descendant domains are left as they are.
        if (selector.isMoreGeneral(list.getSelector())) {
           if (POLICY_LOGGER.isDebugEnabled())
           {
              POLICY_LOGGER.debug("... child list = " + list);
           }
           updateNotificationList(list);
        }
      }

      transaction.commit();
      transaction = null;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }

    if (POLICY_LOGGER.isDebugEnabled())
    {
      POLICY_LOGGER.debug("<= updateNotificationLists - OUT");
    }
  }

  public NotificationRule addNotificationRule(Selector selector, NotificationSet set) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> addNotificationRule - IN: " + selector + ", set = " + set);
    }
    if ( !selector.isGoodForRule() )
    {
        throw new NotificationException(null, "wt.notify.notifyResource", "2", null);
    }
    // The lookup runs before the transaction starts. The result only decides whether an old rule
    // must be removed first.
    NotificationRule rule = getNotificationRule(selector);
    NotificationRule savedRule=null;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();


      // The rule is replaced, not modified. The old row is removed and a fresh rule is built from
      // the selector, so the saved rule has a new identity. Removal and save share one
      // transaction, so a failed save leaves the old rule in place.
      if ( rule != null ) // replace
      {
        PersistenceServerHelper.manager.remove(rule);
      }

      rule = NotificationRule.newNotificationRule(selector);
      rule.setNotificationSet(set);
      savedRule = (NotificationRule) PersistenceHelper.manager.save(rule);

      transaction.commit();
      transaction = null;

      if (DEBUG_LOGGER_ENABLED) {
        NOTIFY_LOGGER.debug("   addNotificationRule - OUT: " + PersistenceHelper.getObjectIdentifier(savedRule));
      }
        
      return savedRule;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }
  }


  public NotificationRule getNotificationRule(Selector selector) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> StandardNotificationManager.getNotificationRule - IN: " + selector);
    }
    QuerySpec qs = selector.getQuerySpec(NotificationRule.class);
    NotificationRule rule;
    
    Enumeration enm = PersistenceServerHelper.manager.query(qs);
    while ( enm.hasMoreElements() )
    {
      rule = (NotificationRule)enm.nextElement();
      if (DEBUG_LOGGER_ENABLED) {
        NOTIFY_LOGGER.debug("   getNotificationRule - candidate rule = " + rule.getSelector());
      }
      // Only a rule whose selector is equal to the given one is returned. Other query hits are
      // skipped, and null means no exact match.
      if (selector.equals(rule.getSelector())) {
        if (DEBUG_LOGGER_ENABLED) {
          NOTIFY_LOGGER.debug("   getNotificationRule - OUT: " + PersistenceHelper.getObjectIdentifier(rule));
        }
        return rule;
      }
    }
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   getNotificationRule - OUT: not found");
    }
    return null;
  }

  public Enumeration getNotificationRules(AdminDomainRef ref) throws WTException
  {
    QuerySpec qs = new QuerySpec(NotificationRule.class);
    SearchCondition sc;
    // Rules are gathered from the given domain and all of its ancestor domains, so rules defined
    // higher up are included.
    sc = new SearchCondition(NotificationRule.class,
                              "selector.ownerRef.key.id",
                              AdministrativeDomainServerHelper.manager.getAncestorDomainIds(ref));
    qs.appendWhere(sc,new int[] {0});
    return PersistenceHelper.manager.find(qs);
  }

  public String getMessage(WTUser recipient, String templateText, Object data) throws WTException
  {
    Locale locale = recipient.getLocale();
    // A user without a locale falls back to the locale of the current context.
    if ( locale == null )
    {
      locale = WTContext.getContext().getLocale();
    }
    StringBuffer messageBuffer = new StringBuffer();
    ByteArrayOutputStream temp = new ByteArrayOutputStream();
    HTMLTemplate messageHTMLTemplate = new HTMLTemplate(templateText);
    messageHTMLTemplate.init(locale);
    messageHTMLTemplate.process(temp, data);
    // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
    messageBuffer.append(temp.toString());
    return messageBuffer.toString();
  }

  public void send(Notification notification) throws NotificationException, WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> StandardNotificationManager.send - IN: ");
    }
    
    // Workflow social-link notifications are replaced by the facade's processed version before
    // dispatch, and only when the facade is installed.
    if( WslFacade.isInstalled() && WslFacade.isWorkflowSocialLinkNotification(notification) ) {
 	   notification = WslFacade.getInstance().processWorkflowNotification(notification);
    }    
    
    // The queued call names processSend by string with a Notification parameter. That string and
    // class array must stay in step with the method's name and signature. Without the queue,
    // processSend runs on the caller's thread.
    if (USE_QUEUE)
    {
      queueNotification("processSend", new Class[] { Notification.class }, new Object[] { notification });
    }
    else
    {
      processSend(notification);
    }
    
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   send - OUT");
    }
  }

  public void subscribeToObject(Vector unresolvedSubscribers, ObjectSubscription subscription) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> subscribeToObject - IN: " + unresolvedSubscribers.size() + ", " + subscription);
    }
    
    //if there is subscription passed (ie: trying to modify an existing subscription) owner of subcription should be used, 
    //otherwise subscriber(peron carrying out the action) should be used.
    WTPrincipal subscriptionOwner =  PersistenceHelper.isPersistent(subscription) ? OwnershipHelper.getOwner(subscription) : SessionHelper.manager.getPrincipal();

    int i = 0;
    Vector existingSubscribers;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      // Existing subscriber keys are read inside the transaction. Each key added below is appended
      // to them, so a subscriber resolved more than once, or already subscribed, is added only
      // once.
      existingSubscribers = getExistingSubscribers(subscription);
      for (Enumeration enm = unresolvedSubscribers.elements(); enm.hasMoreElements();)
      {
        Vector v = new Vector();
        resolveSubscriber(enm.nextElement(), v);
        for (Enumeration enm2 = v.elements(); enm2.hasMoreElements();)
        {
          ObjectReference ref = (ObjectReference)enm2.nextElement();
          if (! existingSubscribers.contains(ref.getKey()))
          {
            addSubscriberToObject(ref, subscription, subscriptionOwner);
            existingSubscribers.addElement(ref.getKey());
            ++i;
          }
        }
      }

      // i counts newly added subscribers. The event is written to the target only when i > 0. For
      // example, three requested subscribers who are all already present leave i at 0, and the
      // data model is untouched.
      if (i > 0)
      {
        ObjectIdentifier targetId = (ObjectIdentifier)subscription.getTargetRef().getKey();
        //this is the point where the data model is written.  
        dataModelManager.addEventToObject(targetId, subscription.getEventKey());
      }

      transaction.commit();
      transaction = null;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }

    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   subscribeToObject - OUT");
    }
  }

  public void unsubscribeToObject(Vector subscribers) throws WTException
  {
    unsubscribeToObject(subscribers, true);
  }

  public void copyObjectSubscription(CompositeNotificationSubscription compositeNotificationSubscription, WTCollection targetObjects) throws WTException  {
    // The composite's subscription, recipients and event keys are reused for every target.
    // deduceWhereToPersist is passed as false.
    createObjectSubscriptions(compositeNotificationSubscription.getNotificationSubscription(), 
        compositeNotificationSubscription.getNotifySubscriptionRecipients(),
        targetObjects, 
        compositeNotificationSubscription.getConsolidatedTargets().getEventKeysAndAttributeValueMaps(),
        false);
  }

  public void copyTypeBasedContainerSubscription(CompositeNotificationSubscription compositeNotificationSubscription, WTCollection targetContainers) throws WTException  {
    throw new wt.util.WTException("The copyTypeBasedContainerSubscription method is NOT currently supported.");
    
  }

  public void copyTypeBasedFolderSubscription(CompositeNotificationSubscription compositeNotificationSubscription, WTCollection targetFolders) throws WTException  {
    throw new wt.util.WTException("The copyTypeBasedFolderSubscription method is NOT currently supported.");
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      NotifySubscriptionRecipient notifySubscriptionRecipient, WTReference targetRef,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    WTArrayList targetRefList = new WTArrayList(1);
    targetRefList.add(targetRef);
    WTArrayList recipientList = new WTArrayList(1);
    recipientList.add(notifySubscriptionRecipient);
    return createObjectSubscriptions(notificationSubscription, recipientList, targetRefList, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      NotifySubscriptionRecipient notifySubscriptionRecipient, Notifiable targetObject,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    ObjectReference targetRef = null;
    // A null target becomes a null reference passed on to the overload.
    if(targetObject != null)
    {
      targetRef = ObjectReference.newObjectReference((Persistable)targetObject);
    }
    return createObjectSubscription(notificationSubscription, notifySubscriptionRecipient, targetRef, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      NotifySubscriptionRecipient notifySubscriptionRecipient, Notifiable targetObject, boolean applyToTargetChildren, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean dynamicSubscription, boolean deduceWhereToPersist) throws WTException
  {
    WTArrayList notifySubscriptionRecipientList = new WTArrayList(1);
    // A null recipient or target leaves its list empty instead of holding a null entry.
    if(notifySubscriptionRecipient != null)
    {
      notifySubscriptionRecipientList.add(notifySubscriptionRecipient);
    }
    WTArrayList targetObjectList = new WTArrayList(1);
    if(targetObject != null)
    {
      targetObjectList.add(targetObject);
    }
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipientList, targetObjectList, applyToTargetChildren,
        eventKeysAndAttributeValueMaps, dynamicSubscription, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      WTCollection notifySubscriptionRecipients, Notifiable targetObject, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    WTArrayList targetObjectList = new WTArrayList(1);
    targetObjectList.add(targetObject);
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjectList, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubscriptionRecipients, WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjects, eventKeysAndAttributeValueMaps, deduceWhereToPersist, false);
  }

  // not a dynamic subscription
  public CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubscriptionRecipients, WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean applyToTargetChildren, boolean deduceWhereToPersist) throws WTException
  {
    // dynamicSubscription is fixed to false. The callee takes applyToTargetChildren before the
    // map, unlike this method's own parameter order.
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjects, applyToTargetChildren, eventKeysAndAttributeValueMaps, false, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      Vector<WTPrincipal> subscribers, WTReference targetRef, String eventKey, int subscriptionType) throws WTException
  {
    // Every subscriber gets the same subscriptionType. An empty vector gives an empty recipient
    // list.
    WTArrayList notifySubscriptionRecipients = new WTArrayList(subscribers.size());
    for(int i=0;i<subscribers.size();i++)
    {
      notifySubscriptionRecipients.add(NotifySubscriptionRecipient.newNotifySubscriptionRecipient(subscribers.get(i), subscriptionType));
    }
    HashMap eventKeysAndAttributeValueMaps = new HashMap();
    // The single event key is mapped to null, so no attribute value map is supplied for it.
    eventKeysAndAttributeValueMaps.put(eventKey, null);
    WTArrayList targetObjects = new WTArrayList(1);
    targetObjects.add(targetRef);

    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjects, eventKeysAndAttributeValueMaps, false );
  }

  public void createObjectSubscriptionsMulti(Collection<NotificationSubscriptionComponents> subscriptionComponentsCollection) throws WTException
  {
    Transaction transaction = null;
      transaction = new Transaction();
      try{
        transaction.start();
        // Each persisted subscription has its expiration queued inside the same transaction. A
        // null result skips that step but still commits.
        WTCollection persistedSubscriptions = 
              dataModelManager.createObjectSubscriptionsMulti( subscriptionComponentsCollection);
        if(persistedSubscriptions != null)
        {
          Iterator i = persistedSubscriptions.persistableIterator();
          while(i.hasNext())
          {
            queueSubscriptionExpiration((NotificationSubscription) i.next());
          }
        }
        transaction.commit();
        transaction = null;
      } catch (Exception ex)
      {
        System.out.println("StandardNotificationManager.createObjectSubscriptionsMulti() - caught exception: " + ex);
        ex.printStackTrace();
        throw new wt.util.WTException(ex);
      } finally {
        if (transaction != null) {
          transaction.rollback();
        } 
      }
  }

  public CompositeNotificationSubscription createTypeBasedContainerSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, WTCollection targetContainers,
      ArrayList<String> targetTypes,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps) throws WTException
  {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("=> createTypeBasedContainerSubscriptions() - IN: " 
          + notifySubcriptionRecipients.size() + ", " + notificationSubscription);
    }
  // Each required argument must be non-null and non-empty. The first failed check throws before
  // any transaction starts.
  if (notificationSubscription == null) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO SUBSCRIPTION!!");
  if ((notifySubcriptionRecipients == null) || notifySubcriptionRecipients.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO SUBSCRIBERS!");
  if ((targetContainers == null) || targetContainers.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO TARGET CONTAINERS!");
  if ((targetTypes == null) || targetTypes.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO TYPES!");
  if ((eventKeysAndAttributeValueMaps == null) || eventKeysAndAttributeValueMaps.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO EVENT KEYS");

    CompositeNotificationSubscription compositeNotificationSubscription = null;
    Transaction transaction = null;
      transaction = new Transaction();
      try{
        transaction.start();
        compositeNotificationSubscription = 
              dataModelManager.createTypeBasedContainerSubscriptions(
              notificationSubscription, notifySubcriptionRecipients, targetContainers,
              targetTypes, eventKeysAndAttributeValueMaps);


        if(compositeNotificationSubscription != null)
        {
          // The expiration is queued before commit, so it shares the transaction's outcome.
          queueSubscriptionExpiration(compositeNotificationSubscription.getNotificationSubscription());
        }

        transaction.commit();
        transaction = null;
      } catch (Exception ex)
      {
        System.out.println("***** createTypeBasedContainerSubscriptions() - caught exception: " + ex);
        ex.printStackTrace();
        throw new wt.util.WTException(ex);
      } finally {
        if (transaction != null) {
          transaction.rollback();
        }
      }
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   createTypeBasedContainerSubscriptions() - OUT");
    }
    
    return compositeNotificationSubscription;
  }

  public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, WTReference targetFolderRef,
      String targetType, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    // A single folder and a single type are wrapped in one-element lists for the collection
    // overload.
    WTArrayList folderList = new WTArrayList(1);
    folderList.add(targetFolderRef);
    ArrayList typeList = new ArrayList(1);
    typeList.add(targetType);
    return createTypeBasedFolderSubscriptions(notificationSubscription, notifySubcriptionRecipients,
        folderList, typeList, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, Folder targetFolder, String targetType,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException {
    ObjectReference targetRef = null;
    // A null folder is passed on as a null reference.
    if(targetFolder != null)
    {
      targetRef = ObjectReference.newObjectReference(targetFolder);
    }
    
    return createTypeBasedFolderSubscriptions(notificationSubscription,
        notifySubcriptionRecipients, targetRef, targetType, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }


  public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, WTCollection targetFolders,
      ArrayList<String> targetTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps,
      boolean deduceWhereToPersist) throws WTException
  {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("=> createTypeBasedFolderSubscriptions() - IN: " 
          + notifySubcriptionRecipients.size() + ", " + notificationSubscription);
    }
    // Same checks as the container variant. All of them run before the transaction.
    if (notificationSubscription == null) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO SUBSCRIPTION!!");
    if ((notifySubcriptionRecipients == null) || notifySubcriptionRecipients.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO SUBSCRIBERS!");
    if ((targetFolders == null) || targetFolders.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO TARGET FOLDERS!");
    if ((targetTypes == null) || targetTypes.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO TYPES!");
    if ((eventKeysAndAttributeValueMaps == null) || eventKeysAndAttributeValueMaps.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO EVENT KEYS!");

    CompositeNotificationSubscription compositeNotificationSubscription = null;
    Transaction transaction = null;
      transaction = new Transaction();
      try{
        transaction.start();
        compositeNotificationSubscription = 
              dataModelManager.createTypeBasedFolderSubscriptions(
              notificationSubscription, notifySubcriptionRecipients, targetFolders,
              targetTypes, eventKeysAndAttributeValueMaps, deduceWhereToPersist);

        if(compositeNotificationSubscription != null)
        {
          queueSubscriptionExpiration(compositeNotificationSubscription.getNotificationSubscription());
        }

        transaction.commit();
        transaction = null;
      } catch (Exception ex)
      {
        System.out.println("***** createTypeBasedFolderSubscriptions() - caught exception: " + ex);
        ex.printStackTrace();
        throw new wt.util.WTException(ex);
      } finally {
        if (transaction != null) {
          transaction.rollback();
        }
      }
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   createTypeBasedFolderSubscriptions() - OUT");
    }
    return compositeNotificationSubscription;
  }
}
