/*
 * Manages model items on the server: it guards and maintains their contained-in links to
 * containers, their model item links and their part links, and it offers operations to make items
 * workable, remove them from containers and navigate their relations. The listeners are registered
 * in performStartupProcess, and they are the main gatekeepers: contained-in links may be inserted
 * or updated only while a ModelItemHelper flag or a migration context key is set. Internal
 * operations set those flags around their own store, update and copy calls so that their writes
 * pass the same listeners that reject such writes from other callers. Making an item workable
 * duplicates it, points the copy at a working context, and stores the copy under a flag that stops
 * POST_STORE from adding a new contained-in link. It then moves the existing contained-in links
 * onto the copy and carries forward the root item, IBAs and links.
 */
package wt.epm.modelitems;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.Filter;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMCacheTransactionListener;
import wt.epm.workspaces.EPMWorkspaceManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerServerHelper;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.SearchCondition;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;

/**
 * Keeps no instance state of its own; the steps of an operation coordinate with the listeners only
 * through ModelItemHelper flags, the custodian's removal flag and the method context checked by
 * isMigrationInProgress.
 */
public class StandardModelItemManager extends StandardManager implements ModelItemManager, Serializable {

   private static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
   /**
    * Bundle that supplies the localized conflict and error messages thrown by the sandbox
    * check-in, check-in and cross-container checks, looked up by message key.
    */
   private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
   private static final String CLASSNAME = StandardModelItemManager.class.getName();
   /**
    * Used only by logIBAs, and only when debug logging is enabled.
    */
   private static EPMLogger logger = EPMLogger.getLogger(CLASSNAME);

   /**
    * Attribute paths of the working-context reference on a model item; clearWorkingContext writes
    * both columns in one batch statement, setting the id to 0 and the classname to NULL.
    */
   private static final String WORKING_CONTEXT_ID = "workingContext.key.id";
   private static final String WORKING_CONTEXT_CLASSNAME = "workingContext.key.classname";

   @Override
   public String getConceptualClassname() {
      // Also serves as the listener name for every adapter created in registerListeners.
      return CLASSNAME;
   }

   @Override
   protected void initialize() throws WTException {
      super.initialize();
   }

   // Do some startup tasks like register event listeners
   protected void performStartupProcess() throws ManagerException {
      // The listeners are added only after the base startup has run, so getManagerService is ready
      // when registerListeners asks it to add them.
      super.performStartupProcess();
      // Until this runs, no check or maintenance step in this class reacts to persistence,
      // version-control, workspace or sandbox events.
      registerListeners();
   }

   public void registerEvents(ManagerService service) {
      // empty for now
   }

   /**
    * Creates a new <code>StandardModelItemManager</code> object.
    *
    * @return a <code>StandardModelItemManager</code>
    * @throws WTException if the service cannot be created.
    */
   public static StandardModelItemManager newStandardModelItemManager() throws WTException {
      // initialize only delegates to StandardManager, so the new manager has no listeners until
      // the service framework calls performStartupProcess.
      StandardModelItemManager manager = new StandardModelItemManager();
      manager.initialize();
      return manager;
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#makeWorkable(ModelItemContainer,WTSet)
    */
   @Override
   public WTValuedMap makeWorkable(ModelItemContainer container, WTSet modelItems) throws WTException {
      // Pairs every item with the same working context and then uses the map-based overload; an
      // empty set yields an empty map and no copies.
      WTValuedMap map = new WTValuedHashMap();
      Iterator iterator = modelItems.referenceIterator();
      while (iterator.hasNext()) {
         // Keys are references, so an item that appears twice in the set collapses to one entry.
         map.put((ObjectReference) iterator.next(), container);
      }

      // The returned map links each original item to its new workable copy.
      return makeWorkable(map);
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#makeWorkable(WTValuedMap)
    */
   @Override
   public WTValuedMap makeWorkable(WTValuedMap map) throws WTException {
      // All of the work runs in one transaction; if validation, copying or link updates throw, the
      // finally block rolls back everything, including copies already stored.
      Transaction transaction = null;
      try {
         transaction = new Transaction();
         transaction.start();
         // Currently a no-op hook, but it runs inside the transaction so any future check could
         // abort before anything is written.
         validateMakeWorkable(map);
         // Fails with an exception when any key is already workable, or when the number of
         // contained-in links that were moved differs from the number of copies.
         WTValuedMap pairs = makeWorkableCopies(map);
         transaction.commit();
         // Clearing the reference after commit keeps the finally block from rolling back work that
         // has already committed.
         transaction = null;
         return pairs;
      } finally {
         if (transaction != null) {
            transaction.rollback();
         }
      }
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#makeWorkableAndStore(WTValuedMap,
    * Set<ModelItemLink>)
    */
   @Override
   public WTValuedMap makeWorkableAndStore(WTValuedMap modelItemsMap, Set<ModelItemLink> modelItemLinks)
      throws WTException {
      // A null part-link set means no part links are copied forward.
      return makeWorkableAndStore(modelItemsMap, modelItemLinks, null);
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#makeWorkableAndStore(WTValuedMap,
    * Set<ModelItemLink>, Set<ModelItemPartLink>)
    */
   @Override
   public WTValuedMap makeWorkableAndStore(WTValuedMap modelItemsMap, Set<ModelItemLink> modelItemLinks,
                                           Set<ModelItemPartLink> modelItemPartLinks) throws WTException {
      WTValuedMap pairs;
      try {
         // Validation runs before the progress flag is set, so it never sees the flag as true.
         validateMakeWorkable(modelItemsMap);
         // The flag stays set for the whole copy-and-store sequence and is cleared in the finally
         // block even when copying throws, so it cannot leak into later work on this thread's
         // helper state.
         ModelItemHelper.setMakeWorkableAndStoreInProgress(true);
         // Starts no transaction of its own, unlike makeWorkable, so the copies and links are
         // stored in whatever transaction the caller has open.
         pairs = makeWorkableCopiesAndStore(modelItemsMap, modelItemLinks, modelItemPartLinks);
      } finally {
         // set this back to false
         ModelItemHelper.setMakeWorkableAndStoreInProgress(false);
      }
      // Maps each original item to its stored workable copy.
      return pairs;
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#restoreOriginal(WTSet)
    */
   @Override
   public WTSet restoreOriginal(WTSet workingCopies) throws WTException {
      // Not implemented
      return null;
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#removeModelItems(ModelItemContainer,
    * WTSet)
    */
   @Override
   public void removeModelItems(ModelItemContainer container, WTSet items) throws WTException {
      // Every item is routed to the same container; the map-based overload deletes only links that
      // match these exact pairs.
      WTValuedMap routes = new WTValuedHashMap();
      Iterator iterator = items.referenceIterator();
      while (iterator.hasNext()) {
         routes.put((ObjectReference) iterator.next(), container);
      }

      // An empty item set still runs the query and commits an empty transaction.
      removeModelItems(routes);
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#removeModelItems(WTValuedMap)
    */
   @Override
   public void removeModelItems(WTValuedMap routes) throws WTException {
      // Deletes the contained-in links for the requested item-to-container pairs inside one
      // transaction; deleting goes through the persistence manager, so the PRE_DELETE and
      // PRE_REMOVE listeners registered here run for these links.
      Transaction transaction = null;
      try {
         transaction = new Transaction();
         transaction.start();

         // The IN lists yield a cross product of requested items and requested containers, so rows
         // outside the requested pairs may come back and are filtered out below.
         Query query = new Query(
            "SELECT " + "link FROM " + ModelItemContainedIn.class.getName() + " link " + "WHERE "
               + "link.bid IN (:modelitems)   AND " + "link.aid IN (:containers) ");
         // Authorization is turned off so the lookup finds every matching link regardless of the
         // caller's read access.
         query.setUseAuthorization(false);
         query.setParam("modelitems", routes.wtKeySet());
         // Wrapped in a set because many items usually share one container, and the values
         // collection may repeat it.
         query.setParam("containers", new WTHashSet(routes.wtValues()));
         // Each row is a full ModelItemContainedIn link object.
         List links = query.executeList("link");

         // Sized for the best case of one link per requested item.
         WTSet actualLinks = new WTHashSet(routes.size());
         for (Object object : links) {
            ModelItemContainedIn link = (ModelItemContainedIn) object;
            // Looks up, by the link's item reference, the container requested for that item.
            WTReference requested =
               routes.getReference(link.getRoleBObjectRef()); // Should not call link.getRoleBObject() too many
            // times
            if (link.getRoleAObjectRef().equals(requested)) {
               actualLinks.add(link);
            }
         }

         // Skips the delete call entirely when no requested pair had a link.
         if (!actualLinks.isEmpty()) {
            PersistenceHelper.manager.delete(actualLinks);
         }
         // Commit before clearing the reference so the finally block only rolls back on failure.
         transaction.commit();
         transaction = null;
      } finally {
         if (transaction != null) {
            transaction.rollback();
         }
      }
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#getModelItems(ModelItemContainer)
    */
   @Override
   public WTSet getModelItems(ModelItemContainer container) throws WTException {
      // Navigates from the container across contained-in links and collects the model items on the
      // other side.
      LinkRelationship relationship =
         new LinkRelationship(ModelItemContainer.class, ModelItem.class, ModelItemContainedIn.class);
      // Collected into a set, so an item reached twice appears once.
      return EPMNavigateHelper.navigate(container, relationship, new CollectItem[] {CollectItem.OTHERSIDE})
         .getResults(new WTHashSet());
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#getModelItems(WTCollection)
    */
   @Override
   public WTKeyedMap getModelItems(WTCollection containers) throws WTException {
      // Same navigation as the single-container form, but the seed id is collected too, so the
      // results come back keyed by the starting container.
      LinkRelationship relationship =
         new LinkRelationship(ModelItemContainer.class, ModelItem.class, ModelItemContainedIn.class);
      // Each key of the returned map is a container from the input; its value holds the model
      // items found on the far side of its links.
      return EPMNavigateHelper.navigate(containers, relationship,
                                        new CollectItem[] {CollectItem.SEED_ID, CollectItem.OTHERSIDE})
         .getResults(new WTKeyedHashMap());
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#getModelItemLinks(ModelItem)
    */
   @Override
   public WTSet getModelItemLinks(ModelItem item) throws WTException {
      // Navigates from the item to the model item masters it points at and collects the
      // ModelItemLink objects themselves, not the masters.
      LinkRelationship relationship =
         new LinkRelationship(ModelItem.class, ModelItemMaster.class, ModelItemLink.class);
      // A set of links; an item with no links gives an empty set.
      return EPMNavigateHelper.navigate(item, relationship, new CollectItem[] {CollectItem.LINK})
         .getResults(new WTHashSet());
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#getModelItemLinks(WTCollection)
    */
   @Override
   public WTKeyedMap getModelItemLinks(WTCollection items) throws WTException {
      LinkRelationship relationship =
         new LinkRelationship(ModelItem.class, ModelItemMaster.class, ModelItemLink.class);
      // The seed id is collected so that each input item keys its own links in the returned map.
      return EPMNavigateHelper.navigate(items, relationship,
                                        new CollectItem[] {CollectItem.SEED_ID, CollectItem.LINK})
         .getResults(new WTKeyedHashMap());
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#getModelItemContainers(ModelItem)
    */
   @Override
   public WTSet getModelItemContainers(ModelItem item) throws WTException {
      // Walks the contained-in links backwards from item to containers.
      LinkRelationship relationship =
         new LinkRelationship(ModelItem.class, ModelItemContainer.class, ModelItemContainedIn.class);
      // Only the ids of the containers are collected, which avoids loading the container objects.
      return EPMNavigateHelper.navigate(item, relationship, new CollectItem[] {CollectItem.OTHERSIDE_ID})
         .getResults(new WTHashSet());
   }

   /**
    * @see wt.epm.modelitems.ModelItemManager#getAuthoringApplications(WTCollection)
    */
   @Override
   public WTKeyedMap getAuthoringApplications(WTCollection modelItems) throws WTException {
      // Resolves each model item's authoring application, preferring data already in memory and
      // querying only for the rest.
      WTKeyedMap results =
         new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(modelItems.size()));
      // Holds the items whose answer cannot be read from memory; the navigation query runs only
      // for these.
      WTSet noWorkingContext = new WTHashSet();

      Iterator iterator = modelItems.referenceIterator();
      while (iterator.hasNext()) {
         ObjectReference modelItemRef = (ObjectReference) iterator.next();

         // An item that is not yet loaded is not fetched here; it is sent to the query instead.
         if (modelItemRef.isObjectInflated()) {
            ModelItem modelItem = (ModelItem) modelItemRef.getObject();
            // The working context is read as an EPMDocument below, so this shortcut relies on
            // contexts being documents.
            ObjectReference contextRef = modelItem.getWorkingContext();

            // Both the item and its context must already be loaded; a null context or one that is
            // not loaded goes to the query path.
            if (contextRef != null && contextRef.isObjectInflated()) {
               EPMDocument document = (EPMDocument) contextRef.getObject();
               // Example: an item whose loaded working context is a document returns that
               // document's authoring application without any query.
               results.put(modelItemRef, document.getAuthoringApplication());
               continue;
            } else {
               // The item is loaded, but its context is null or not loaded.
               noWorkingContext.add(modelItemRef);
            }
         } else {
            // The item reference is not loaded.
            noWorkingContext.add(modelItemRef);
         }
      }

      // When every item was resolved from memory, no query is issued.
      if (!noWorkingContext.isEmpty()) {
         // The query path finds the document through contained-in links rather than through the
         // working context, so it also covers items whose context is cleared.
         LinkRelationship relationship =
            new LinkRelationship(ModelItem.class, EPMDocument.class, ModelItemContainedIn.class);

         // The query reads authoringApplication from the other side's master and adds its results
         // into the same map as the in-memory path.
         EPMNavigateHelper.navigate(noWorkingContext,
                                    relationship,
                                    new CollectItem[] {CollectItem.SEED_ID,
                                       CollectItem.attribute(ClassAlias.OTHERSIDE_MASTER,
                                                             "authoringApplication")})
            .getResults(results, false, new String[] {});
      }

      // Items that match no document in either path have no entry in the map.
      return results;
   }

   /**
    * Register some listeners
    *
    * @throws ManagerException
    */
   private void registerListeners() throws ManagerException {
      // Listen for all model item stuff that we might create something from
      ServiceEventListenerAdapter preStore =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // PRE_STORE handler; each branch works on the typed subset of the stored batch, so a
            // mixed batch is checked in one call, and an exception propagates out of the store.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               // The event target is the collection being stored.
               WTCollection persistables =
                  (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();

               if (persistables.containsInstance(ModelItem.class)) {
                  // Checks that the items' working contexts may be modified, unless migration is
                  // running, and stores the items' masters before the items themselves.
                  processPreStoreEventForModelItems(persistables.subCollection(ModelItem.class));
               }

               if (persistables.containsInstance(ModelItemLink.class)) {
                  // Checks the parent items' containers and fills in role B of the links before
                  // they are written.
                  processPreStoreEventForModelItemLinks(persistables.subCollection(ModelItemLink.class));
               }

               // Part links get the access and cross-container checks first, then the validator.
               if (persistables.containsInstance(ModelItemPartLink.class)) {
                  WTCollection links = persistables.subCollection(ModelItemPartLink.class);
                  processPreStoreEventForModelItemPartLinks(links);
                  // Validation runs whether or not the IXB or migration flag skipped the access
                  // checks.
                  ModelItemValidator.getValidator().validateModelItemPartLinks(links);
               }
            }
         };
      // Runs before the rows are written, so a failure here leaves nothing stored.
      getManagerService().addEventListener(preStore,
                                           PersistenceManagerEvent.generateEventKey("PRE_STORE"));

      // INSERT
      ServiceEventListenerAdapter preInsert =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // INSERT handler; this is where contained-in links, model item links, items and
            // containers are gated at the moment rows are inserted.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               WTCollection persistables =
                  (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();

               // Contained-in links may be inserted only while an internal operation or migration
               // has set its flag.
               if (persistables.containsInstance(ModelItemContainedIn.class)) {
                  // The collection itself is not examined; the decision rests only on the flags.
                  verifyModelItemContainedInInsertEvent(persistables.subCollection(ModelItemContainedIn.class));
               }

               // Links must have both ends belonging to the same container
               if (persistables.containsInstance(ModelItemLink.class) && !isMigrationInProgress()) {
                  // Skipped during migration; the same check always runs on UPDATE.
                  verifyModelItemLinkEnds(persistables.subCollection(ModelItemLink.class));
               }

               // Validator checks run after the flag and link-end checks above, so a rejected
               // contained-in insert fails before these run.
               if (persistables.containsInstance(ModelItem.class)) {
                  ModelItemValidator.getValidator()
                     .processInsertEventForModelItems(persistables.subCollection(ModelItem.class));
               }

               // validate the ModelItemLinks
               if (persistables.containsInstance(ModelItemLink.class)) {
                  // Link validation runs even during migration, unlike the link-end check above.
                  ModelItemValidator.getValidator()
                     .processInsertEventForModelItemLinks(persistables.subCollection(ModelItemLink.class));
               }

               // validate the ModelItemContainer
               if (persistables.containsInstance(ModelItemContainer.class)) {
                  // Containers are validated on insert by the validator.
                  WTCollection coll = persistables.subCollection(ModelItemContainer.class, true);
                  ModelItemValidator.getValidator().processInsertModelItemContainer(coll);
               }
            }
         };
      // Registered on the INSERT event key.
      getManagerService().addEventListener(preInsert,
                                           PersistenceManagerEvent.generateEventKey("INSERT"));

      // POST_STORE - so that we can do inserts
      ServiceEventListenerAdapter postStore =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // POST_STORE handler; it runs after the items have rows, so contained-in links that
            // reference them can be created.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               WTCollection persistables =
                  (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();

               // Creates the containment links for newly stored items and queues the items for
               // cache insertion.
               if (persistables.containsInstance(ModelItem.class)) {
                  processPostStoreEventForModelItems(persistables.subCollection(ModelItem.class));
               }
            }
         };
      // Registered on the POST_STORE event key.
      getManagerService().addEventListener(postStore,
                                           PersistenceManagerEvent.generateEventKey("POST_STORE"));

      // NEW ITERATION - copy forward contained-in links
      ServiceEventListenerAdapter newIteration =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // NEW_ITERATION handler; when a container gets a new iteration, its contained-in links
            // are copied so the new iteration holds the same items.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               WTCollection versionables =
                  (WTCollection) ((VersionControlServiceEvent) event).getEventTarget();

               if (versionables.containsInstance(ModelItemContainer.class)) {
                  // Containers with no predecessor iteration are skipped inside
                  // copyForwardContainedInLinks.
                  copyForwardContainedInLinks(versionables.subCollection(ModelItemContainer.class));
               }
            }
         };
      // Registered on the version-control NEW_ITERATION event key.
      getManagerService().addEventListener(newIteration,
                                           VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

      // PRE_DELETE
      ServiceEventListenerAdapter preDelete =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // PRE_DELETE handler; deleting links touches their owners, so the owning containers
            // are checked or prepared first.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               WTCollection persistables =
                  (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();

               // Model item link deletes check access on the parent items' working contexts, with
               // no migration bypass.
               if (persistables.containsInstance(ModelItemLink.class)) {
                  WTCollection links = persistables.subCollection(ModelItemLink.class);
                  processPreDeleteEventForModelItemLinks(links);
               }

               // Deleting contained-in links changes a container's contents, so those containers
               // are prepared for modification.
               if (persistables.containsInstance(ModelItemContainedIn.class)) {
                  WTCollection links = persistables.subCollection(ModelItemContainedIn.class);
                  // Containers are taken from the links themselves, not from the items' working
                  // contexts.
                  processPreDeleteEventForModelItemContainedIn(links);
               }
            }
         };
      // Registered on the PRE_DELETE event key.
      getManagerService().addEventListener(preDelete,
                                           PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

      // PRE_REMOVE
      ServiceEventListenerAdapter preRemove =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // PRE_REMOVE handler; it rejects direct item removal and lets the custodian and
            // validator process removal of links and containers.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               WTCollection persistables =
                  (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();

               // Model items may be removed only while the custodian reports that a model item
               // removal is in progress; any other path throws and stops the removal.
               if (persistables.containsInstance(ModelItem.class) && !ModelItemCustodian.getCustodian()
                  .isRemoveModelItemInProgress()) {
                  throw new WTException("Must not delete Model Items directly. Call "
                                           + "ModelItemHelper.manager.removeModelItems() instead");
               }

               // Contained-in links are passed first to the custodian and then to the validator,
               // in that order.
               if (persistables.containsInstance(ModelItemContainedIn.class)) {
                  WTCollection links = persistables.subCollection(ModelItemContainedIn.class);
                  // removeModelItems deletes contained-in links, so its deletes reach the
                  // custodian through this call.
                  ModelItemCustodian.getCustodian().processPreRemoveEvent(links);
                  ModelItemValidator.getValidator().processPreRemoveEventForModelItemContainedIn(links);
               }

               // validate the ModelItemContainer
               if (persistables.containsInstance(ModelItemContainer.class)) {
                  // Containers are validated before removal.
                  WTCollection coll = persistables.subCollection(ModelItemContainer.class, true);
                  ModelItemValidator.getValidator().processPreRemoveModelItemContainer(coll);
               }
            }
         };
      // Registered on the PRE_REMOVE event key.
      getManagerService().addEventListener(preRemove,
                                           PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

      // POST CHECK IN
      ServiceEventListenerAdapter postCheckin =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // POST_WORKSPACE_CHECKIN handler; the checked-in objects are the keys of the event's
            // WIP map.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               // Only the key set is read; the map values are not used here.
               WTSet checkinItems = ((EPMWorkspaceManagerEvent) event).getWIPMap().wtKeySet();

               // Runs only when the check-in contains at least one container.
               if (checkinItems.containsInstance(ModelItemContainer.class)) {
                  WTCollection containers =
                     checkinItems.subCollection(ModelItemContainer.class);
                  // Parts checked in with the containers are passed along so the part-link check
                  // can exclude their masters.
                  WTCollection parts = checkinItems.subCollection(WTPart.class);
                  // Clears working contexts first, then checks that linked parts are checked in
                  // too, and may throw.
                  processPostCheckinEvent(containers, parts);
               }
            }
         };
      // Registered on the workspace POST_WORKSPACE_CHECKIN event key.
      getManagerService().addEventListener(postCheckin, EPMWorkspaceManagerEvent.generateEventKey("POST_WORKSPACE_CHECKIN"));

      // PRE_MODIFY
      ServiceEventListenerAdapter preModify =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // PRE_MODIFY handler; it casts the event to KeyedEvent, reading only its target.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
               // The target is the collection about to be modified.
               WTCollection persistables = (WTCollection) ((KeyedEvent) event).getEventTarget();

               if (persistables.containsInstance(ModelItem.class)) {
                  // Checks that the items' working contexts may be modified and queues the items
                  // for a cache update.
                  processPreModifyEventForModelItems(persistables.subCollection(ModelItem.class));
               }

               if (persistables.containsInstance(ModelItemLink.class)) {
                  // A link change is treated as a change to its parent model items.
                  processPreModifyEventForModelItemLinks(persistables.subCollection(ModelItemLink.class));
               }

               // Part links are handled as changes to their model items, then checked for
               // cross-container links, then validated.
               if (persistables.containsInstance(ModelItemPartLink.class)) {
                  WTCollection links = persistables.subCollection(ModelItemPartLink.class);
                  processPreModifyEventForModelItemPartLink(links);
                  // Runs unconditionally on modify, whereas the pre-store path skips it under the
                  // IXB or migration flag.
                  checkCrossContainerLinks(links);
                  ModelItemValidator.getValidator().validateModelItemPartLinks(links);
               }
            }
         };
      // Registered on the PRE_MODIFY event key.
      getManagerService().addEventListener(preModify,
                                           PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

      // UPDATE
      ServiceEventListenerAdapter update =
         new ServiceEventListenerAdapter(getConceptualClassname()) {

            // UPDATE handler; it gates contained-in link updates and rechecks link ends and
            // containers.
            @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException,
                                                                                     WTPropertyVetoException {
               WTCollection persistables =
                  (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();

               if (persistables.containsInstance(ModelItemContainedIn.class)) {
                  WTCollection updated = persistables.subCollection(ModelItemContainedIn.class);
                  // Fails unless an internal contained-in operation set its flag; migration does
                  // not bypass this gate.
                  processUpdateEventForModelItemContainedIn(updated);
               }

               if (persistables.containsInstance(ModelItemLink.class)) {
                  // Always checked on update, including during migration.
                  verifyModelItemLinkEnds(persistables.subCollection(ModelItemLink.class));
               }

               // validate the ModelItemContainer
               if (persistables.containsInstance(ModelItemContainer.class)) {
                  // The validator checks updated containers.
                  WTCollection coll = persistables.subCollection(ModelItemContainer.class, true);
                  ModelItemValidator.getValidator().processUpdateModelItemContainer(coll);
               }
            }
         };
      // Registered on the UPDATE event key.
      getManagerService().addEventListener(update,
                                           PersistenceManagerEvent.generateEventKey("UPDATE"));

      // Check sandbox check-in restrictions for model item part links of the
      // documents being checked in
      ServiceEventListenerAdapter preSBCheckin = new ServiceEventListenerAdapter(getConceptualClassname()) {
         // Sandbox pre-check-in handler; it refuses check-in of documents whose part links reach
         // part masters created in the sandbox without a checked-in iteration.
         @Override public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            SandboxServiceCheckinEvent evt = (SandboxServiceCheckinEvent) event;
            // The sandbox check-in flag is set at the start of every pre-check-in event, before
            // the documents are inspected.
            EPMEventServiceHelper.setSandboxCheckinInProgress(true);
            WTSet checkinItems = evt.getWorkingCopies();
            // Documents and parts are picked out of the working copies; parts serve only to excuse
            // masters that are being checked in.
            WTSet documents = (WTSet) checkinItems.subCollection(EPMDocument.class, true);
            WTSet parts = (WTSet) checkinItems.subCollection(WTPart.class, true);

            // Nothing is checked when no documents are being checked in.
            if (documents != null && !documents.isEmpty()) {
               // May throw a non-overrideable conflict listing every offending document.
               processPreMultiSBCheckinEventForModelItemPartLink(documents, parts);
            }
         }
      };

      // register PRE_SB_CHECKIN_EVENT event service
      getManagerService().addEventListener(preSBCheckin, SandboxServiceCheckoutEvent.generateEventKey(
         SandboxServiceCheckinEvent.class, "PRE_SB_CHECKIN_EVENT"));
   }

   /**
    * Verify that the two link ends belong to the same container
    *
    * @param links
    * @throws WTException
    */
   @SuppressWarnings ("unchecked")
   private void verifyModelItemLinkEnds(WTCollection links) throws WTException {
      // Selects those given links whose parent item (link.aid) is contained in a container
      // ci_1.aid for which the NOT EXISTS subquery, over contained-in links of the same container
      // and model items of the child master (link.bid), finds no row.
      Query query = new Query(
         "SELECT " + "link FROM " + ModelItemLink.class.getName() + " link, " +
            ModelItemContainedIn.class.getName() + " ci_1 " + "WHERE " + "link.aid = ci_1.bid " +
            "AND NOT EXISTS ( SELECT 1 FROM (  , " + ModelItemContainedIn.class.getName() +
            " ci_2, " + ModelItem.class.getName() + " mi_2) " +
            "WHERE mi_2.masterReference.key.id = link.bid " + "AND ci_1.aid = ci_2.aid " +
            ")" + "AND link.id in (:links) ");
      // Authorization is off so the check sees every containment row, not only those the user may
      // read.
      query.setUseAuthorization(false);
      query.setParam("links", links);
      // Any link returned counts as invalid.
      List<ModelItemLink> invalidLinks = query.executeList("link");
      // One invalid link fails the whole batch with a single message that names no link.
      if (!invalidLinks.isEmpty()) {
         throw new WTException(
            "Model Item Links must have both model item ends belonging to the same container");
      }
   }

   /**
    * @throws WTException
    */
   private void verifyModelItemContainedInInsertEvent(WTCollection containedInLinks) throws WTException {
      // Any of three conditions allows the insert: an internal contained-in operation, an IXB
      // contained-in operation or migration.
      if (!ModelItemHelper.isModelItemContainedInOperationInProgress()
          && !ModelItemHelper.isIXBModelItemContainedInOperationInProgress()
          && !isMigrationInProgress()) {
         throw new WTException(
            "ERROR: Applications are NOT allowed to insert Model Item Contained-In links.");
      }
   }

   /**
    * Don't allow any one else to update ModelItemContainedIn link
    *
    * @param links
    * @throws WTException
    */
   private void processUpdateEventForModelItemContainedIn(WTCollection links) throws WTException {
      // Only the internal contained-in flag allows updates; the IXB and migration flags accepted
      // on insert do not.
      if (!ModelItemHelper.isModelItemContainedInOperationInProgress()) {
         throw new WTException(
            "ERROR: Applications are NOT allowed to update Model Item Contained-In links.");
      }
      // The validator runs only after the gate has passed.
      ModelItemValidator.getValidator().processUpdateModelItemContainedIn(links);
   }

   /**
    * @throws WTException
    */
   private void processPreStoreEventForModelItems(WTCollection modelItems) throws WTException {
      // During migration the access check is skipped, but masters are still stored.
      if (!isMigrationInProgress()) {
         checkAccessForModelItemContainers(modelItems);
      }
      // store masters before storing the model items
      ModelItemCopyHelper.storeMastersOf(modelItems);
   }

   /**
    * @throws WTException
    */
   private void processPreStoreEventForModelItemLinks(WTCollection modelItemLinks) throws WTException {
      // Under IXB link operations or migration the access check is skipped, but role B is still
      // filled in afterwards.
      if (!ModelItemHelper.isIXBModelItemLinkOperationInProgress() && !isMigrationInProgress()) {
         // A set, so a parent shared by many links is checked once.
         WTSet modelItems = new WTHashSet();
         Iterator iterator = modelItemLinks.persistableIterator();
         while (iterator.hasNext()) {
            ModelItemLink link = (ModelItemLink) iterator.next();
            // The link's parent is the model item whose working context must be modifiable.
            modelItems.add(link.getParent());
         }
         checkAccessForModelItemContainers(modelItems);
      }
      // populate the link roleB
      ModelItemCopyHelper.updateModelItemLinkRoleB(modelItemLinks);
   }

   /**
    * @throws WTException
    */
   private void processPreDeleteEventForModelItemLinks(WTCollection modelItemLinks) throws WTException {
      // Deleting links requires that the parents' working contexts can be modified; there is no
      // flag or migration bypass here.
      WTSet modelItems = new WTHashSet();
      Iterator iterator = modelItemLinks.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemLink link = (ModelItemLink) iterator.next();
         modelItems.add(link.getParent());
      }
      checkAccessForModelItemContainers(modelItems);
   }

   /**
    * @throws WTException
    */
   private void processPreStoreEventForModelItemPartLinks(WTCollection modelItemPartLinks) throws WTException {
      // Under IXB part-link operations or migration, both the access check and the cross-container
      // check are skipped.
      if (!ModelItemHelper.isIXBModelItemPartLinkOperationInProgress() && !isMigrationInProgress()) {
         WTSet modelItems = new WTHashSet();
         Iterator iterator = modelItemPartLinks.persistableIterator();
         while (iterator.hasNext()) {
            ModelItemPartLink link = (ModelItemPartLink) iterator.next();
            // Role A of a part link is the model item.
            modelItems.add(link.getRoleAObject());
         }
         checkAccessForModelItemContainers(modelItems);
         // Throws on the first link whose item's container and part master's container may not be
         // linked.
         checkCrossContainerLinks(modelItemPartLinks);
      }
   }

   /**
    * @throws WTException
    */
   private void processPreModifyEventForModelItemPartLink(WTCollection modelItemPartLinks) throws WTException {
      // Collects the model items behind the modified part links so they get the same checks and
      // cache update as modified items.
      WTSet modelItems = new WTHashSet();
      Iterator iterator = modelItemPartLinks.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemPartLink link = (ModelItemPartLink) iterator.next();
         modelItems.add(link.getRoleAObject());
      }
      // Each item's working context must be non-null, or this throws.
      processPreModifyEventForModelItems(modelItems);
   }

   /**
    * For model item part links, the part master must either not be created in the
    * sandbox or have an iteration being checked in, else report conflicts on check in
    *
    * @throws WTException
    */
   @SuppressWarnings ("unchecked")
   private void processPreMultiSBCheckinEventForModelItemPartLink(WTSet documents, WTSet parts)
      throws WTException {
      // Access checks are turned off for the lookups and restored in the finally block even when a
      // conflict is thrown.
      boolean acfEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         // Inflated so the filter can read each part's master.
         parts.inflate();
         // For each document, the part masters reachable through its items' part links.
         Map<EPMDocument, Collection<WTPartMaster>> masterLinkMap = findReltedPartMasters(documents);
         Iterator<Map.Entry<EPMDocument, Collection<WTPartMaster>>> itr =
            masterLinkMap.entrySet().iterator();
         List vct = new ArrayList();
         while (itr.hasNext()) {
            Map.Entry<EPMDocument, Collection<WTPartMaster>> entry = itr.next();
            EPMDocument document = entry.getKey();

            // BOM will be checked in for created in sandbox link
            Collection<WTPartMaster> masters = entry.getValue();
            // Masters that have an iteration among the parts being checked in are dropped; any
            // remaining master created in the sandbox cannot be obtained after check-in.
            Iterator<WTPartMaster> it = filterMastersIterationAreCheckingIn(masters, parts).iterator();
            StringBuffer createdInSB = new StringBuffer();
            while (it.hasNext()) {
               WTPartMaster pm = it.next();
               // Example: document D links to masters M1 and M2, an iteration of M1 is being
               // checked in and M2 was created in the sandbox, so only M2 is reported for D.
               if (EPMContainerHelper.isCreatedInSandbox((WTContained) pm)) {
                  // Several offending masters for one document are joined with ";" into one
                  // argument.
                  if (createdInSB.length() != 0) {
                     createdInSB.append(";");
                  }
                  createdInSB.append(pm.getDisplayIdentity());
               }
            }

            // report conflict, can not obtain the part master
            if (createdInSB.length() != 0) {
               // Message arguments are the document's identity and the joined master identities.
               Object[] args = new Object[] {document.getDisplayIdentity(), createdInSB.toString()};
               WTMessage wtm = new WTMessage(EPMRESOURCE, "392", args);
               vct.add(new EPMErrorElement(document, wtm));
            }

         }

         // Errors for every document are gathered first, so one exception reports all of them.
         if (!vct.isEmpty()) {
            throw new EPMNonOverrideableConflictException(vct);
         }
      } finally {
         // Restores the caller's previous enforcement setting rather than forcing it on.
         SessionServerHelper.manager.setAccessEnforced(acfEnforced);
      }
   }

   /**
    * Returns a new set of the given masters minus those of the given parts; the input collection
    * is not changed.
    */
   private Collection filterMastersIterationAreCheckingIn(Collection masters, WTCollection parts)
      throws WTException {
      // A HashSet drops duplicate masters and relies on the masters' equality for removal.
      Set masterSet = new HashSet(masters);
      Iterator iterator = parts.persistableIterator();
      while (iterator.hasNext()) {
         // A part whose master was not among the linked masters has no effect.
         masterSet.remove(((WTPart) iterator.next()).getMaster());
      }
      // An empty result means every linked master has a part being checked in.
      return masterSet;
   }

   /**
    * Find the part masters linked through model item part links to the documents
    *
    * @param documents
    * @return document to linked part masters
    * @throws WTException
    */
   @SuppressWarnings ("unchecked")
   private Map<EPMDocument, Collection<WTPartMaster>> findReltedPartMasters(WTCollection documents)
      throws WTException {
      // Joins part link to the contained-in link of its model item to the owning document and to
      // the part master, restricted to the given documents.
      String query = "SELECT doc.id, partMaster  " +
         "FROM wt.epm.modelitems.link.ModelItemPartLink itemLink, " +
         " wt.epm.EPMDocument doc, wt.epm.modelitems.ModelItemContainedIn mci, wt.part.WTPartMaster partMaster  " +
         "WHERE itemLink.aid = mci.bid AND " + " mci.aid = doc.id AND " +
         " itemLink.bid = partMaster.id AND " + " doc.id in (:ids)";
      Query q = new Query(query);
      // Documents are passed through a persistable-iterator wrapper for the ids parameter.
      q.setParam("ids", EPMHelper.wrapWithPersistableIterator(documents));
      // Ties the doc.id result column to the objects passed as ids, so results can be keyed by
      // those documents.
      q.mapResultOnParam("ids", "doc.id");
      // Keyed by EPMDocument with WTPartMaster values; a document with no part links has no entry.
      Map<EPMDocument, Collection<WTPartMaster>> map = q.executeNoDistinct(EPMDocument.class,
                                                                           WTPartMaster.class,
                                                                           "doc.id",
                                                                           "partMaster");
      return map;
   }

   /**
    * Find the documents having model item part links to parts without an iteration
    * in a non-personal cabinet
    *
    * @param docs
    * @param parts part masters to exclude
    * @return the documents found
    * @throws WTException
    */
   @SuppressWarnings ("unchecked")
   private List<EPMDocument> findRelatedPartMastersNotInPersonalCabinet(WTCollection docs,
                                                                        WTCollection parts)
      throws WTException {
      // Selects the owning containers (mci.aid) of part links whose part master has no WTPart
      // iteration in a cabinet with personalCabinet=0.
      String query = " SELECT mci.aid  " +
         "FROM wt.epm.modelitems.link.ModelItemPartLink itemLink, wt.epm.modelitems.ModelItemContainedIn mci  " +
         "WHERE itemLink.aid = mci.bid AND " + " mci.aid in (:ids) AND " +

         // only links whose part has no iteration in a non-personal cabinet
         " NOT EXISTS ( SELECT 1 from wt.folder.Cabinet cab, wt.part.WTPart part1 " +
         "WHERE part1.masterReference.key.id = itemLink.bid AND part1.folderingInfo.cabinet.key.id = cab.id AND " +
         "cab.personalCabinet=0 ) ";
      // The exclusion clause is added only when there are masters to exclude, so no empty list is
      // bound.
      if (!parts.isEmpty()) {
         query = query + " AND itemLink.bid not in (:masterIds) ";
      }
      Query q = new Query(query);
      // Only the passed documents are searched.
      q.setParam("ids", EPMHelper.wrapWithPersistableIterator(docs));
      if (!parts.isEmpty()) {
         q.setParam("masterIds", EPMHelper.wrapWithPersistableIterator(parts));
      }
      // Maps mci.aid back to the passed document objects.
      q.mapResultOnParam("ids", "mci.aid");
      // Returns the containers themselves, typed as EPMDocument by the caller.
      return q.executeList("mci.aid");
   }

   /**
    * If documents have model item part links, ensure the part of each link is
    * also being checked in, otherwise throw an exception listing the documents.
    *
    * @param documents
    * @param parts
    * @throws WTException
    */
   private void verifyRoleBIsAlsoCheckin(WTCollection documents, WTCollection parts)
      throws WTException {
      // Collects the masters of the parts being checked in; links to these masters are excluded
      // from the query.
      WTCollection masters = new WTArrayList(parts.size());
      Iterator iterator = parts.persistableIterator();
      while (iterator.hasNext()) {
         WTPart part = (WTPart) iterator.next();
         masters.add(part.getMaster());
      }

      // Documents that still have a part link to a master outside this check-in and with no
      // iteration in a non-personal cabinet.
      List<EPMDocument> docs = findRelatedPartMastersNotInPersonalCabinet(documents, masters);
      if (docs != null && !docs.isEmpty()) {
         // Display identities are gathered for the message.
         List<String> documentNumbers = new ArrayList(docs.size());
         for (EPMDocument document : docs) {
            documentNumbers.add(document.getDisplayIdentity().toString());
         }
         // WTPart already exists in a cabinet != personal
         Object[] args = new Object[] {documentNumbers};
         // One exception lists every such document; the whole list is passed as a single message
         // argument.
         throw new WTException(EPMRESOURCE, "393", args);
      }
   }

   /**
    * @throws WTException
    */
   private void processPreDeleteEventForModelItemContainedIn(WTCollection links) throws WTException {
      // Deleting contained-in links counts as modifying their containers, which are collected from
      // the links.
      WTSet containers = new WTHashSet();
      Iterator iterator = links.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemContainedIn link = (ModelItemContainedIn) iterator.next();
         containers.add(link.getContainer());
      }
      // Skips the call when no containers were found.
      if (!containers.isEmpty()) {
         // Called once for all affected containers.
         PersistenceHelper.manager.prepareForModification(containers);
      }
   }

   /**
    * Requires that every given item has a working context, then prepares all of those contexts for
    * modification in one call.
    */
   private void checkAccessForModelItemContainers(WTCollection modelItems) throws WTException {
      // A set, so items sharing one context are prepared once.
      WTSet containers = new WTHashSet(modelItems.size());
      Iterator iterator = modelItems.persistableIterator();
      while (iterator.hasNext()) {
         ModelItem item = (ModelItem) iterator.next();
         // The working context is the container the item is being edited in.
         ObjectReference ref = item.getWorkingContext();

         ModelItemContainer container = null;
         if (ref != null) {
            container = (ModelItemContainer) ref.getObject();
         }

         // A single item without a context fails the whole batch.
         if (container == null) {
            throw new WTException(
               "Model Item cannot be modified if working context is null");
         }
         containers.add(container);
      }
      // An empty input leads to no call.
      if (!containers.isEmpty()) {
         PersistenceHelper.manager.prepareForModification(containers);
      }
   }

   /**
    * @throws WTException
    */
   private void processPostStoreEventForModelItems(WTCollection items) throws WTException {
      // Ensure that all items are in their container
      if (!ModelItemHelper.isMakeWorkableInProgress() && !isMigrationInProgress()) {
         // Skipped while workable copies are stored, because replaceOriginalWithWorkable moves the
         // existing contained-in links onto the copies instead, and skipped during migration.
         addToContainer(items);
      }
      // Queues the items for cache insertion in every case, including make-workable and migration.
      EPMCacheTransactionListener.getTransactionListener().toInsert(items);
   }

   /**
    * @throws WTException
    */
   private void processPostCheckinEvent(WTCollection containers, WTCollection parts)
      throws WTException {
      // Clears the working context of the items in the checked-in containers before the part-link
      // check, which may throw.
      clearWorkingContext(containers);
      // Inflated so each part's master can be read.
      parts.inflate();
      // The checked-in containers are the documents whose part links are checked.
      verifyRoleBIsAlsoCheckin(containers, parts);
   }

   /**
    * @throws WTException
    */
   private void processPreModifyEventForModelItems(WTCollection modelItems) throws WTException {
      // Access is checked before the items are queued, so a failure leaves the cache queue
      // unchanged.
      checkAccessForModelItemContainers(modelItems);
      // Queues the items for a cache update.
      EPMCacheTransactionListener.getTransactionListener().toUpdate(modelItems);
   }

   /**
    * @throws WTException
    */
   private void processPreModifyEventForModelItemLinks(WTCollection modelItemLinks) throws WTException {

      // A set, so a parent shared by several links is processed once.
      WTSet modelItems = new WTHashSet();
      Iterator iterator = modelItemLinks.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemLink link = (ModelItemLink) iterator.next();
         modelItems.add(link.getParent());
      }
      // The parent items get the same access check and cache update as directly modified items.
      processPreModifyEventForModelItems(modelItems);
   }

   /**
    * After storing a newly created model item, add it to its containing container.
    *
    * @param items
    * @throws WTException
    */
   private void addToContainer(WTCollection items) throws WTException {
      // One new contained-in link per stored item.
      WTSet links = new WTHashSet(items.size());

      Iterator iterator = items.persistableIterator();
      while (iterator.hasNext()) {
         ModelItem item = (ModelItem) iterator.next();
         // Links each item to its working context; the pre-store access check required the context
         // to be non-null unless migration is running.
         ModelItemContainedIn link = ModelItemContainedIn.newModelItemContainedIn(
            (ModelItemContainer) item.getWorkingContext().getObject(), item);
         links.add(link);
      }

      // With the flag set, the INSERT listener accepts these contained-in links.
      ModelItemHelper.setModelItemContainedInOperationInProgress(true);
      try {
         // Storing in one batch fires the listeners once for all the new links.
         PersistenceHelper.manager.store(links);
      } finally {
         // Reset in the finally block so a failed store does not leave inserts allowed.
         ModelItemHelper.setModelItemContainedInOperationInProgress(false);
      }
   }

   /**
    * After copy forward of a container, copy forward its contained-in links
    *
    * @param containers
    * @throws WTException
    */
   private void copyForwardContainedInLinks(WTCollection containers) throws WTException {
      // Maps each container's predecessor iteration to the new iteration.
      WTValuedMap routes = new WTValuedHashMap();
      Iterator iterator = containers.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemContainer container = (ModelItemContainer) iterator.next();
         // The iteration the new container was derived from.
         ObjectReference derived = VersionControlHelper.getDerivedFrom(container);
         // Containers without a persisted predecessor, such as a first iteration, are skipped.
         if (derived != null && derived.getKey() != null) {
            routes.put(derived, container);
         }
      }
      // No query runs when no container has a predecessor.
      if (routes.isEmpty()) {
         return;
      }

      // Every contained-in link of the predecessor iterations.
      Query query = new Query(
         "SELECT " + "link FROM " + ModelItemContainedIn.class.getName() + " link " + "WHERE "
            + "link.aid IN (:containers) ");
      query.setUseAuthorization(false);
      // Queried by predecessor, which is why the map is keyed by predecessor.
      query.setParam("containers", routes.wtKeySet());
      List links = query.executeList("link");

      // Maps each old link to its copy.
      WTValuedHashMap newRoutes = new WTValuedHashMap();
      for (Object element1 : links) {
         ModelItemContainedIn link = (ModelItemContainedIn) element1;
         // Copies each link with role A set to the new iteration and role B kept; example:
         // predecessor C.1 holding items I1 and I2 gives links from C.2 to I1 and I2.
         newRoutes.put(link, (ModelItemContainedIn) PersistenceServerHelper
            .newCopyLink(link,
                         (ModelItemContainer) routes.getPersistable(link.getRoleAObjectRef()),
                         "container", // Shallow copy roleAObject
                         null)); // Use default roleB
      }

      // The flag lets the INSERT and UPDATE listeners accept the copied contained-in links.
      ModelItemHelper.setModelItemContainedInOperationInProgress(true);
      try {
         // Copies all of the links in one call.
         PersistenceServerHelper.manager.copyLink(newRoutes);
      } finally {
         ModelItemHelper.setModelItemContainedInOperationInProgress(false);
      }
   }

   /**
    * Validation hook for making model items workable; performs no checks.
    *
    * @param modelItemsMap
    * @throws WTException
    */
   private void validateMakeWorkable(WTValuedMap modelItemsMap) throws WTException {
   }

   /**
    * Creates and stores workable copies of persistent model items.
    *
    * @param map model item >>> working context.
    * @return WTValuedMap of original model item >>> workable copy.
    * @throws WTException
    */
   private WTValuedMap makeWorkableCopies(WTValuedMap map) throws WTException {
      // Any already-workable key rejects the whole request before anything is duplicated.
      if (!getWorkableCopies(map.wtKeySet()).isEmpty()) {
         throw new WTException(
            "Cannot create a workable copy from a model item that is already workable");
      }
      // Copies of the keys, returned as a map from original to copy.
      WTValuedMap clones = ModelItemCopyHelper.duplicateModelItems(map.wtKeySet(), false);
      // Sets each copy's working context from the caller's map.
      markAsWorkable(clones, map);
      // Stores the copies and moves the contained-in links onto them before IBAs and links are
      // copied forward.
      replaceOriginalWithWorkable(clones);
      // In this variant IBAs, links and part links are all copied by the copy helper, after the
      // copies exist.
      ModelItemCopyHelper.copyForwardIBAs(clones, ModelItem.class);
      ModelItemCopyHelper.copyForwardModelItemLinks(clones);
      ModelItemCopyHelper.copyForwardModelItemPartsLinks(clones);
      return clones;
   }

   private WTValuedMap makeWorkableCopiesAndStore(WTValuedMap map, Set<ModelItemLink> links,
                                                  Set<ModelItemPartLink> partLinks) throws WTException {
      // The same already-workable check as makeWorkableCopies.
      if (!getWorkableCopies(map.wtKeySet()).isEmpty()) {
         throw new WTException(
            "Cannot create a workable copy from a model item that is already workable");
      }
      // Normal duplication of all copyable items only
      WTValuedMap clones = ModelItemCopyHelper.duplicateModelItems(map.wtKeySet(), false);
      // Working contexts must be set before storing, because replaceOriginalWithWorkable queries
      // contained-in links by the copies' contexts.
      markAsWorkable(clones, map);
      // IBAs are copied from the originals' in-memory attribute containers before the copies are
      // stored.
      copyForwardIBAsFromMemory(clones);
      // Stores the copies and moves the contained-in links onto them.
      replaceOriginalWithWorkable(clones);
      // Copies only the links the caller supplied, pointing them at the copies and the copied
      // masters.
      copyForwardModelItemLinks(clones, links);
      // Part links are optional; a null or empty set skips this step.
      if (partLinks != null && !partLinks.isEmpty()) {
         copyForwardModelItemPartLinks(clones, partLinks);
      }
      // Maps each original to its stored workable copy.
      return clones;
   }

   private void copyForwardModelItemLinks(WTValuedMap preCopyPostCopyKeyedRefMap,
                                          Set<ModelItemLink> links) throws WTException {
      // Map of copied masters
      WTValuedMap masterMap =
         new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(
            preCopyPostCopyKeyedRefMap.size()));
      // Maps each original item's master to its copy's master, so links can be redirected from old
      // masters to new ones.
      Iterator iter;
      iter = preCopyPostCopyKeyedRefMap.entrySet().iterator();
      while (iter.hasNext()) {
         WTValuedMap.WTValuedEntry entries = (WTValuedMap.WTValuedEntry) iter.next();
         ModelItem oldModelItem = (ModelItem) entries.getKeyAsPersistable();
         ModelItem newModelItem = (ModelItem) entries.getValueAsPersistable();
         // Example: items A→A' and B→B' give master(A)→master(A') and master(B)→master(B').
         masterMap.put(oldModelItem.getMaster(), newModelItem.getMaster());
      }
      // Maps each old link to its new copy, for the IBA copy below.
      WTValuedHashMap modelItemLinkReferenceMap = new WTValuedHashMap();
      iter = links.iterator();
      while (iter.hasNext()) {
         ModelItemLink oldModelItemLink = (ModelItemLink) iter.next();
         // Example: link A→master(B) becomes A'→master(B'), with the parent found by role A and
         // the child master found by role B in the master map.
         ModelItemLink newModelItemLink =
            (ModelItemLink) PersistenceServerHelper
               .newCopyLink(oldModelItemLink,
                            (ModelItem) preCopyPostCopyKeyedRefMap.getPersistable(
                               oldModelItemLink.getRoleAObjectRef()),
                            "parent",
                            (ModelItemMaster) masterMap.getPersistable(
                               oldModelItemLink.getRoleBObjectRef()));
         // Clears the attribute container taken from the old link, so the copy keeps none when the
         // old link had an empty one; copyForwardIBAsFromMemory gives it a fresh one when values
         // exist.
         newModelItemLink.setAttributeContainer(null);
         modelItemLinkReferenceMap.put(oldModelItemLink, newModelItemLink);
      }
      // Copies the old links' IBA values onto the new links before they are stored.
      copyForwardIBAsFromMemory(modelItemLinkReferenceMap);
      // All new links are stored in one batch, which fires the pre-store listeners for model item
      // links.
      PersistenceHelper.manager.store(modelItemLinkReferenceMap.wtValues());
   }

   /**
    * Creates a new part link for each given one, pointing at the copy of its model item and
    * keeping the part master and link type.
    */
   private void copyForwardModelItemPartLinks(WTValuedMap clones, Set<ModelItemPartLink> partLinks)
      throws WTException {
      Iterator iterator;
      try {
         WTArrayList list = new WTArrayList();
         iterator = partLinks.iterator();
         while (iterator.hasNext()) {
            ModelItemPartLink oldPartsLink = (ModelItemPartLink) iterator.next();
            // The copy of the old link's model item is found through its role A reference in the
            // clones map.
            ModelItemPartLink newPartsLink = ModelItemPartLink
               .newModelItemPartLink((ModelItem) clones.getPersistable(oldPartsLink.getRoleAObjectRef()),
                                     oldPartsLink.getPartMaster(),
                                     oldPartsLink.getLinkType());
            // The as-stored name is carried over only when set.
            if (oldPartsLink.getAsStoredName() != null) {
               newPartsLink.setAsStoredName(oldPartsLink.getAsStoredName());
            }
            list.add(newPartsLink);
         }
         // Stored in one batch, so the pre-store part-link checks run once for the set.
         PersistenceHelper.manager.store(list);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /**
    * For each key-to-value pair, gives the value a new attribute container holding the key's
    * current IBA values.
    */
   private void copyForwardIBAsFromMemory(WTValuedMap map) throws WTException {
      Iterator iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
         // Say we have a one-to-one mapping here for now as
         // opposed to one-to-many mapping
         // because we may need to specify a container for the
         // detached attribute container
         // if we want to make it persistent.

         WTValuedMap.WTValuedEntry entries = (WTValuedMap.WTValuedEntry) iterator.next();
         // The key is the source and the value is the target.
         IBAHolder from = (IBAHolder) entries.getKeyAsPersistable();
         IBAHolder to = (IBAHolder) entries.getValueAsPersistable();

         // The source's attribute container.
         DefaultAttributeContainer container =
            (DefaultAttributeContainer) from.getAttributeContainer();
         // A null source container leaves the target with none.
         if (container != null) {
            AbstractValueView[] allValues = container.getAttributeValues();
            // When the source has an empty container, the target's container is left unchanged.
            if (allValues.length > 0) {
               try {
                  // Installed on the target before any value is added.
                  DefaultAttributeContainer newContainer = new DefaultAttributeContainer();
                  to.setAttributeContainer(newContainer);
                  // Add reference values first
                  for (int i = 0; i < allValues.length; i++) {
                     // Reference values are added in a first pass and all other values in a
                     // second.
                     if (allValues[i] instanceof ReferenceValueDefaultView) {
                        allValues[i].setState(3);
                        allValues[i].setObjectID(ObjectIdentifier.newObjectIdentifier());
                        newContainer.addAttributeValue(allValues[i]);
                     }
                  }
                  // The second pass adds every value that is not a reference value.
                  for (int i = 0; i < allValues.length; i++) {
                     if (!(allValues[i] instanceof ReferenceValueDefaultView)) {
                        allValues[i].setState(3);
                        allValues[i].setObjectID(ObjectIdentifier.newObjectIdentifier());
                        newContainer.addAttributeValue(allValues[i]);
                     }
                  }
               } catch (WTPropertyVetoException e) {
                  throw new WTException(e);
               }
            }
         } else {
            // A source without a container clears the target's container.
            to.setAttributeContainer(null);
         }
         // Both holders are logged at debug level.
         logIBAs(from);
         logIBAs(to);
      }
   }

   /**
    * @param from
    */
   private static void logIBAs(IBAHolder from) {
      // Log the IBA values of the holder at debug level
      if (logger.isDebugEnabled()) {
         // Logs the holder and its current and deleted IBA values.
         logger.debug("copyForwardIBAsFromMemory(): " + EPMLogHelper.toString(from), getIBAs(from), 1);
         logger.debug("");
      }
   }

   /**
    * @param from
    * @return current and deleted IBA values of the holder
    */
   private static List<AbstractValueView> getIBAs(IBAHolder from) {
      // Returns an empty list when the holder has no container.
      List<AbstractValueView> list = new ArrayList<AbstractValueView>();
      DefaultAttributeContainer container = (DefaultAttributeContainer) from.getAttributeContainer();
      if (container != null) {
         AbstractValueView[] views = container.getAttributeValues();
         if (views != null) {
            // Current values come first.
            list.addAll(Arrays.asList(views));
         }
         // Deleted values follow the current ones.
         views = container.getDeletedAttributeValues();
         if (views != null) {
            list.addAll(Arrays.asList(views));
         }
      }
      return list;
   }

   /**
    * @param copyMap persistable preCopy >>> persistable postCopy
    */
   private void markAsWorkable(WTValuedMap copyMap, WTValuedMap originals)
      throws WTException {
      // Sets each copy's working context to the container the caller chose for its original.
      try {
         Iterator iterator = copyMap.entrySet().iterator();
         while (iterator.hasNext()) {
            WTValuedMap.WTValuedEntry entries = (WTValuedMap.WTValuedEntry) iterator.next();
            // Keys of the copy map are the originals, so they look up the caller's chosen
            // container.
            WTReference oldRef = originals.getReference(entries.getKeyAsReference());
            ModelItem item = (ModelItem) entries.getValueAsPersistable();
            // replaceOriginalWithWorkable later matches contained-in links against this reference.
            item.setWorkingContext((ObjectReference) oldRef);
         }
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /**
    * Stores the copies, then moves role B of each original's contained-in link onto the copy,
    * requiring exactly one moved link per copy.
    */
   private void replaceOriginalWithWorkable(WTValuedMap clones) throws WTException {
      // Save workable copies first
      storeWorkableCopies(clones.wtValues());

      // As in removeModelItems, the IN lists form a cross product, and the match is narrowed
      // below.
      Query query = new Query(
         "SELECT " + "link FROM " + ModelItemContainedIn.class.getName() + " link " + "WHERE "
            + "link.aid IN (:containers)   AND " + "link.bid IN (:items) ");
      query.setUseAuthorization(false);
      // The containers are the copies' working contexts.
      query.setParam("containers", ModelItemCopyHelper.getWorkingContexts(clones.wtValues()));
      query.setParam("items", clones.wtKeySet());
      List links = query.executeList("link");

      WTSet newContainedInLinks = new WTHashSet(clones.size());
      for (Object element : links) {
         ModelItemContainedIn link = (ModelItemContainedIn) element;
         // Role B of the link is an original, which the clones map turns into its copy.
         ModelItem item = (ModelItem) clones.getPersistable(link.getRoleBObjectRef());
         ObjectReference ref1 = item.getWorkingContext();
         ObjectReference ref2 = link.getRoleAObjectRef();
         // Only the link whose container equals the copy's working context is moved.
         if (ref1.equals(ref2)) { // skip contained-in links where workable copies
            // are not **yet** in the container
            link.setRoleBObject(item);
            newContainedInLinks.add(link);
         }
      }

      // The flag set in this update lets the UPDATE listener accept the changed role B.
      updateModelItemContainedInLinks(newContainedInLinks);

      // Example: two copies where one original has no link in its chosen context gives 1 ≠ 2 and
      // throws after the update; makeWorkable then rolls back.
      if (newContainedInLinks.size() != clones.size()) {
         throw new WTException(
            "INTERNAL ERROR: Number of contained-in links "
               + newContainedInLinks.size() + " does NOT match the number of "
               + "newly created workable copies " + clones.size());
      }
      // Root item references are updated only after all of the links are moved.
      updateRootItems(clones);
   }

   // Point the containers' root item reference to the workable copy
   @SuppressWarnings ("unchecked")
   private void updateRootItems(WTValuedMap clones) throws WTException {
      // If a working context's root item is an original being copied, its root reference is
      // switched to the copy.
      try {
         // The containers that hold the copies.
         WTSet wcs = ModelItemCopyHelper.getWorkingContexts(clones.wtValues());
         WTSet updatewcs = new WTHashSet();
         Iterator iterator = wcs.persistableIterator();
         while (iterator.hasNext()) {
            ModelItemContainer container = (ModelItemContainer) iterator.next();
            ObjectReference rootRef = container.getRootItemReference();
            // A null or unsaved root, or a root that is not being copied, leaves the container
            // unchanged.
            if (rootRef != null && rootRef.getKey() != null && clones.containsKey(rootRef)) {
               // only update if the root item is in the workspace
               container
                  .setRootItemReference((ObjectReference) clones.getReference(rootRef));
               updatewcs.add(container);
            }
         }
         // Only changed containers are written.
         if (!updatewcs.isEmpty()) {
            // Written with the server helper update call.
            PersistenceServerHelper.manager.update(updatewcs);
         }
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /**
    * Stores the copies with the make-workable flag set.
    */
   private void storeWorkableCopies(WTCollection list) throws WTException {
      // With the flag set, POST_STORE does not create new contained-in links for the copies.
      ModelItemHelper.setMakeWorkableInProgress(true);
      try {
         PersistenceHelper.manager.store(list);
      } finally {
         ModelItemHelper.setMakeWorkableInProgress(false);
      }
   }

   /**
    * @throws WTException
    */
   private void updateModelItemContainedInLinks(WTCollection list) throws WTException {
      // The flag lets the UPDATE listener accept changes to contained-in links.
      ModelItemHelper.setModelItemContainedInOperationInProgress(true);
      try {
         PersistenceServerHelper.manager.update(list);
      } finally {
         ModelItemHelper.setModelItemContainedInOperationInProgress(false);
      }
   }

   /**
    * @throws WTException
    */
   @SuppressWarnings ("unchecked")
   private WTSet getWorkableCopies(WTCollection models) throws WTException {
      // Returns the items that report themselves workable; an empty result means none is workable.
      WTSet workableCopies = new WTHashSet();
      Iterator iterator = models.persistableIterator();
      while (iterator.hasNext()) {
         ModelItem item = (ModelItem) iterator.next();
         // Each item's own state decides this.
         if (item.isWorkable()) {
            workableCopies.add(item);
         }
      }
      return workableCopies;
   }

   /**
    * Resets the working context of the items contained in the given containers.
    */
   private void clearWorkingContext(WTCollection containers) throws WTException {
      LinkRelationship relationship =
         new LinkRelationship(ModelItemContainer.class, ModelItem.class, ModelItemContainedIn.class);
      // Only items whose working context id is not 0 are selected, so items already cleared are
      // skipped.
      relationship.filterBy(new Filter(ClassAlias.OTHERSIDE,
                                       "workingContext.key.id",
                                       Filter.Condition.NOT_EQUAL,
                                       Integer.valueOf(0)));

      // Only ids are collected, for the batch update below.
      WTSet checkinItems =
         EPMNavigateHelper.navigate(containers, relationship, new CollectItem[] {CollectItem.OTHERSIDE_ID})
            .getResults(new WTHashSet());
      // Nothing is written or evicted when no item has a working context.
      if (!checkinItems.isEmpty()) {
         try {
            // The following is more efficient than the more
            // obvious set persistInfo
            UpdateBatchSpec spec = new UpdateBatchSpec(
               new ClassTableExpression(ModelItem.class),
               new SearchCondition(new ClassAttribute(ModelItem.class,
                                                      "thePersistInfo.theObjectIdentifier.id"),
                                   "IN",
                                   new ArrayExpression(checkinItems.toIdArray())), new UpdateColumnExpression[] {
               new UpdateColumnExpression(new ClassAttribute(ModelItem.class,
                                                             WORKING_CONTEXT_CLASSNAME),
                                          KeywordExpression.Keyword.NULL.newKeywordExpression(String.class)),
               new UpdateColumnExpression(new ClassAttribute(ModelItem.class,
                                                             WORKING_CONTEXT_ID),
                                          new ConstantExpression(Integer.valueOf(0)))});

            // One statement sets the id to 0 and the classname to NULL for all of the selected
            // items.
            PersistenceServerHelper.manager.execute(spec);
            // The cleared items are queued for removal from the cache.
            EPMCacheTransactionListener.getTransactionListener().toDelete(checkinItems);
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }
      }
   }

   /**
    * Checks if the selected set of ModelItemPartLinks do not link to any model items
    * in a different container
    *
    * @param links
    * @throws WTException
    */
   private void checkCrossContainerLinks(WTCollection links) throws WTException {
      // Two passes: the first gathers and inflates the working contexts of all the links, and the
      // second checks each link against them.
      WTCollection containers = new WTHashSet();
      // The links are inflated so their items can be read.
      links.inflate();
      Iterator iterator = links.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemPartLink link = (ModelItemPartLink) iterator.next();
         // The working-context reference of each link's model item.
         containers.add(link.getItem().getWorkingContext());
      }
      // Loading all of the contexts at once avoids a fetch for each link in the second pass.
      containers.inflate();
      iterator = links.persistableIterator();
      while (iterator.hasNext()) {
         ModelItemPartLink link = (ModelItemPartLink) iterator.next();
         // Role A is the item's working context, and role B is the linked part master.
         WTContained roleAContained = (WTContained) link.getItem().getWorkingContext().getObject();
         WTContained roleBContained = (WTContained) link.getRoleBObject();
         // canCreateLink decides whether links between the two containers are allowed.
         if (!EPMContainerHelper
            .canCreateLink(roleAContained.getContainerReference(),
                           roleBContained.getContainerReference())) {
            // The containers are resolved only to name them in the message.
            WTContainer roleAContainer = WTContainerServerHelper.getContainer(roleAContained, true);
            WTContainer roleBContainer = WTContainerServerHelper.getContainer(roleBContained, true);
            Object[] args = new Object[] {link.getConceptualClassname(),
                                          roleAContainer.getDisplayIdentity(),
                                          roleBContainer.getDisplayIdentity()};
            // The first disallowed link stops the check, so later links are not checked.
            throw new WTException(EPMRESOURCE, EPMResource.LINK_ACROSS_CONTAINERS, args);
         }
      }
   }

   /**
    * Checks if the migration is in progress
    */
   private boolean isMigrationInProgress() throws WTException {
      // A context with no value under the key counts as no migration.
      if (MethodContext.getContext() != null) {
         // Any non-null value under this key means migration is in progress; it is read again on
         // every call.
         Object obj = MethodContext.getContext()
            .get("wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY");
         if (obj != null) {
            // Many checks in this class are skipped while migration is in progress.
            return true;
         }
      }
      return false;
   }
}
