package wt.epm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.conflict.MessageServerHelper;
import wt.epm.query.Query;
import wt.epm.query.StringQueryBuilder;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTOrganization;
import wt.preference.PreferenceHelper;
import wt.sandbox.SandboxConfigSpec;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressState;

/**
 * Collects operation participants and ghost tuples, then resolve splits the tuples into
 * usedByOthers, resolved, attend and ignore.
 */
public abstract class EPMGhostResolver {

   private static final String RESOURCE = "wt.epm.epmResource";
   private static final String PREFERENCENAME = "/wt/epm/GhostServerResolution";

   public enum UserResolution {
      DO_NOT_RESOLVE, AUTO_RESOLVE, IGNORE
   };

   public enum ServerResolution {
      IGNORE_OPTIONAL_DEPENDENCIES, IGNORE_OPTIONAL_REFERENCE_DEPENDENCIES, IGNORE_INTERNAL_DEPENDENCIES_ONLY, DO_NOT_ALLOW_IGNORE
   };

   public abstract class GhostTuple {
      private UserResolution resolution = null;
      private int internal = -1;

      /**
       * Returns tuple's user resolution.
       *
       * @return tuple's user resolution
       */
      public UserResolution getUserResolution() throws WTException {
         // The result is cached after the first call, so the delegate is asked at most once per
         // tuple. The only exception is when the delegate returns null, because null is not
         // cached.
         if (resolution == null)
            resolution = (delegate == null) ? UserResolution.DO_NOT_RESOLVE
                  : delegate.getGhostResolution(this);
         return resolution;
      }

      /**
       * Returns dependency string.
       *
       * @return dependency string
       */
      public abstract String getUniqueId() throws WTException;

      /**
       * Returns true if the tuple is derived from a reference type link.
       *
       * @return true if the tuple is derived from a reference type link
       */
      public abstract boolean isReference() throws WTException;

      /**
       * Returns true if dependency has link REQUIRED flag set.
       *
       * @return true if dependency has link REQUIRED flag set
       */
      public abstract boolean isRequired() throws WTException;

      /**
       * Returns tuple's reference type.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's reference type
       */
      protected abstract EPMReferenceType getReferenceType() throws WTException;

      /**
       * Returns true if the tuple derived from an internal reference link.
       *
       * @return true if the tuple derived from an internal reference link
       */
      public boolean isInternal() throws WTException {
         // internal holds -1 until computed, then 0 or 1, so the reference type is read only once.
         if (internal < 0) {
            internal = 0;

            EPMReferenceType referenceType = getReferenceType();
            if (referenceType != null
                  && referenceType.equals(EPMReferenceType
                        .toEPMReferenceType("INTERNAL")))
               internal = 1;
         }
         return internal > 0;
      }

      /**
       * Returns tuple's parent cadname.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's parent cadname
       */

      public abstract String getParentCadName() throws WTException;

      /**
       * Returns tuple's parent missing-dependents flag.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's parent missing-dependents flag
       */
      public abstract boolean isParentMissingDependents() throws WTException;

      /**
       * Returns tuple's parent authoring application version.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's parent authoring application version
       */
      public abstract EPMAuthoringAppVersion getAuthoringAppVersion()
            throws WTException;

      /**
       * Returns tuple's type definition reference.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's type definition reference
       */
      public abstract TypeDefinitionReference getTypeDefinitionReference()
            throws WTException;

      /**
       * Returns tuple's parent container.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's parent container
       */
      public abstract WTContainer getParentContainer() throws WTException;

      /**
       * Returns tuple's ghost cadname.
       * <p>
       * Subclasses must implement method.
       *
       * @return tuple's ghost cadname
       */
      public abstract String getGhostCadName() throws WTException;

      /**
       * Returns true if the tuple's ghost document exists.
       * <p>
       * Subclasses must implement method.
       *
       * @return true if the tuple's ghost document exists
       */
      public abstract boolean isGhostExist() throws WTException;

      /**
       * Each pair is uppercase when the flag is set, lowercase when it is clear, and "??" when it
       * cannot be read. For example, an optional non-internal reference gives "rq,RF,in".
       */
      protected String getDependencyMask() {
         String required;
         try {
            required = isRequired() ? "RQ" : "rq";
         } catch (WTException e) {
            required = "??";
         }
         String reference;
         try {
            reference = isReference() ? "RF" : "rf";
         } catch (WTException e) {
            reference = "??";
         }
         String internal;
         try {
            internal = isInternal() ? "IN" : "in";
         } catch (WTException e) {
            internal = "??";
         }
         return required + "," + reference + "," + internal;
      }

      /**
       * Every part catches its own WTException and falls back to "???", so logging a tuple never
       * throws.
       */
      public String toString() {
         String parent;
         try {
            parent = "\"" + getParentCadName() + "\"," + (isParentMissingDependents() ? "MD" : "md");
         } catch (WTException e) {
            parent = "???";
         }
         String dependency;
         try {
            dependency = "\"" + getUniqueId() + "\"," + getDependencyMask();
         } catch (WTException e) {
            dependency = "???";
         }
         String ghost;
         try {
            ghost = "\"" + getGhostCadName() + "\"," + (isGhostExist() ? "EX" : "ex");
         } catch (WTException e) {
            ghost = "???";
         }
         String resolution;
         try {
            resolution = "" + getUserResolution();
         } catch (WTException e) {
            resolution = "???";
         }
         return "tuple=(" + parent + " --> " + dependency + " --> " + ghost + "), res=" + resolution;
      }
   }

   /**
    * list keeps every tuple in insertion order, and map groups the same tuples by ghost CAD name.
    * Every change must update both structures.
    */
   public static class GhostTupleMap {
      private Map<String, Collection<GhostTuple>> map = new HashMap<String, Collection<GhostTuple>>();
      private Collection<GhostTuple> list = new ArrayList<GhostTuple>();

      /**
       * Adds a {@link GhostTuple GhostTuple} into the map.
       *
       * @param tuple
       *           the {@link GhostTuple GhostTuple}
       * @throws WTException
       */
      public void add(GhostTuple tuple) throws WTException {
         // Duplicates are not checked, so a tuple added twice appears twice in both list and map.
         list.add(tuple);

         String ghostCadName = tuple.getGhostCadName();
         Collection<GhostTuple> collection = map.get(ghostCadName);
         if (collection == null) {
            collection = new ArrayList<GhostTuple>();
            map.put(ghostCadName, collection);
         }
         collection.add(tuple);
      }

      /**
       * Removes {@link GhostTuple GhostTuple(s)} for specified
       * <code>ghostCadName</code>.
       *
       * @param ghostCadName
       * @return removed {@link GhostTuple GhostTuple(s)}
       */
      public Collection<GhostTuple> remove(String ghostCadName) {
         Collection<GhostTuple> collection = map.remove(ghostCadName);
         if (collection != null)
            list.removeAll(collection);
         return (collection == null) ? Collections.emptyList() : collection;
      }

      /**
       * Removes a {@link GhostTuple GhostTuple} from the map.
       *
       * @param tuple
       * @return true if the removal succeeded
       */
      public boolean remove(GhostTuple tuple) throws WTException {
         String ghostCadName = tuple.getGhostCadName();
         Collection<GhostTuple> collection = map.get(ghostCadName);
         // The name's collection is left in the map even when it becomes empty, so the name still
         // appears in getGhostCADNames. processOthers then ignores that empty group and adds
         // nothing.
         if (collection != null)
            collection.remove(tuple);
         return list.remove(tuple);
      }

      /**
       * Returns list of all {@link GhostTuple GhostTuple}.
       *
       * @return list of all {@link GhostTuple GhostTuple}
       */
      public Collection<GhostTuple> getGhostTuples() {
         return Collections.unmodifiableCollection(list);
      }

      /**
       * Returns list of all ghost CAD names.
       *
       * @return list of all ghost CAD names
       */
      public Collection<String> getGhostCADNames() {
         // This is the live key set, not a read-only copy. Removing names while iterating over it
         // will fail.
         return map.keySet();
      }

      /**
       * Returns ghost tuples map.
       *
       * @return ghost tuples map
       */
      public Map<String, Collection<GhostTuple>> getGhostTupleMap() {
         return Collections.unmodifiableMap(map);
      }

      /**
       * Returns list of ghost tuples for specified <code>ghostCadName</code>.
       *
       * @param ghostCadName
       * @return list of ghost tuples for specified <code>ghostCadName</code>
       */
      public Collection<GhostTuple> getGhostTuplesByGhostCadName(String ghostCadName) {
         Collection<GhostTuple> collection = map.get(ghostCadName);
         // Returns the internal list for the name, not a copy, so changes to it affect the map.
         return collection == null ? Collections.emptyList() : collection;
      }

      /**
       * Returns number of {@link GhostTuple GhostTuple(s)} in the list.
       *
       * @return number of {@link GhostTuple GhostTuple(s)} in the list
       */
      public int size() {
         return list.size();
      }
   }

   private static final EPMLogger logger = EPMLogger
         .getLogger(EPMGhostResolver.class);

   private Class[] links = new Class[] { EPMMemberLink.class,
         EPMReferenceLink.class };
   private String linksAsString = null;

   private EPMWorkspace workspace;
   private EPMGhostResolverDelegate delegate;
   private WTSet operationParticipants = new WTHashSet();
   private GhostTupleMap ghostTuples = new GhostTupleMap();
   private Set<String> missingDependents = new HashSet<String>();
   private Set<String> usedByOthers;
   private Collection<GhostTuple> attend;
   private Collection<GhostTuple> ignore;
   private Map<EPMDocument, Collection<GhostTuple>> resolved;

   public EPMGhostResolver(EPMWorkspace workspace,
         EPMGhostResolverDelegate delegate) {
      this.workspace = workspace;
      this.delegate = delegate;
   }

   /**
    * Adds a {@link EPMDocument EPMDocument} specified by {@link QueryKey
    * QueryKey} into operation participants list.
    *
    * @param qk
    *           the {@link QueryKey QueryKey}
    */
   public void addOperationParticipant(QueryKey qk) {
      if (logger.isTraceEnabled())
         logger.trace("-- addOperationParticipant: " + qk);
      operationParticipants.add(qk);
   }

   /**
    * Adds a {@link EPMDocument EPMDocument} specified by {@link WTReference
    * WTReference} into operation participants list.
    *
    * @param wtref
    *           the {@link WTReference WTReference}
    */
   public void addOperationParticipant(WTReference wtref) {
      if (logger.isTraceEnabled())
         logger.trace("-- addOperationParticipant: " + wtref);
      operationParticipants.add(wtref);
   }

   /**
    * Adds a {@link EPMDocument EPMDocument} into operation participants list.
    *
    * @param document
    *           the {@link EPMDocument EPMDocument}
    */
   public void addOperationParticipant(EPMDocument document) {
      // Documents that are not persistent are dropped without notice. The QueryKey and WTReference
      // overloads add their argument with no such check.
      if (PersistenceHelper.isPersistent(document)) {
         if (logger.isTraceEnabled())
            logger.trace("-- addOperationParticipant: " + document.getCADName());
         operationParticipants.add(document);
      }
   }

   protected WTSet getOperationParticipant() {
      return operationParticipants;
   }

   /**
    * Adds a {@link GhostTuple GhostTuple} into the map.
    *
    * @param tuple
    *           the {@link GhostTuple GhostTuple}
    * @throws WTException
    */
   public void addGhostTuple(GhostTuple tuple) throws WTException {
      if (logger.isTraceEnabled())
         logger.trace("-- addGhostTuple: " + tuple);
      ghostTuples.add(tuple);
   }

   /**
    * Returns set of existing ghost CAD names that are used by documents other
    * than the operation participants.
    *
    * @return set of ghost CAD names used by others
    */
   protected Set<String> getUsedByOthers() {
      return usedByOthers;
   }

   /**
    * Returns unresolved {@link GhostTuple GhostTuple(s)} that require
    * attention.
    *
    * @return unresolved {@link GhostTuple GhostTuple(s)} that require
    *         attention
    */
   protected Collection<GhostTuple> getAttend() {
      return attend;
   }

   /**
    * Returns set of unresolved {@link GhostTuple GhostTuple(s)} that are
    * determined by the ghost resolver that for this operation they can be
    * ignored.
    *
    * @return set of unresolved {@link GhostTuple GhostTuple(s)} that are
    *         determined by the ghost resolver that for this operation they can
    *         be ignored
    */
   protected Collection<GhostTuple> getIgnore() {
      return ignore;
   }

   /**
    * Returns map of resolved {@link GhostTuple GhostTuple} by participant
    * document.
    *
    * @return map of resolved {@link GhostTuple GhostTuple} by participant
    *         document
    */
   protected Map<EPMDocument, Collection<GhostTuple>> getResolved() {
      return resolved;
   }

   /**
    * Returns set of parent CAD names whose ghost tuples were ignored.
    *
    * @return set of parent CAD names that were ignored with respect to their
    *         dependents
    */
   protected Set<String> getMissingDependents() {
      return missingDependents;
   }

   /**
    * Resolves all ghost tuples in the list. Results are stored in 4 lists:
    * {@link EPMGhostResolver#usedByOthers usedByOthers},
    * {@link EPMGhostResolver#attend attend},
    * {@link EPMGhostResolver#ignore ignore} and
    * {@link EPMGhostResolver#resolved resolved}.
    */
   protected void resolve() throws WTException {
      // The four result containers are rebuilt on each call, but ghostTuples is emptied by resolve
      // and missingDependents is never cleared. A second call therefore finds no tuples and keeps
      // the old missing dependents.
      usedByOthers = new HashSet<String>(ghostTuples.size());
      attend = new ArrayList<GhostTuple>(ghostTuples.size());
      ignore = new ArrayList<GhostTuple>(ghostTuples.size());
      resolved = new HashMap<EPMDocument, Collection<GhostTuple>>(ghostTuples.size());

      if (logger.isTraceEnabled()) {
         logger.trace("-- Operation participants:");
         Iterator itr = getOperationParticipant().persistableIterator();
         while (itr.hasNext()) {
            EPMDocument document = (EPMDocument) itr.next();
            logger.trace("" + document.getCADName() + ": " + "ghost="
                  + document.isPlaceHolder() + ", missingDependents="
                  + document.isMissingDependents());
         }

         logTuples("-- Ghost tuples:", ghostTuples.getGhostTuples());
         logger.trace("====> Resolving ...");
      }

      // The order matters. processWhereUsed must see every tuple before the others remove any.
      // processAutoResolve must remove its matches before processOthers empties the map into
      // attend or ignore.
      if (ghostTuples.size() > 0) {
         processWhereUsed();
         processAutoResolve();
         processOthers();
      }

      if (logger.isTraceEnabled()) {
         logger.trace("====> Done.");

         logTuples("-- Ghost tuples:", ghostTuples.getGhostTuples());
         logger.trace("-- Used by others:" + getUsedByOthers());
         logTuples("-- Attend:", getAttend());
         logTuples("-- Ignore:", getIgnore());

         logger.trace("-- Resolved:");
         for (Map.Entry<EPMDocument, Collection<GhostTuple>> entry : getResolved().entrySet())
            logTuples("- document: " + entry.getKey().getCADName(), entry.getValue());

         logger.trace("-- Missing dependents:" + getMissingDependents());
      }
   }

   /**
    * Collects the CAD names of existing ghosts (see
    * {@link GhostTuple#isGhostExist() GhostTuple#isGhostExist()}) that are
    * linked from documents other than the operation participants.
    */
   private void processWhereUsed() throws WTException {
      logger.trace("==> Processing where used ...");

      Collection<String> ghostNames = new HashSet<String>(ghostTuples.size());
      for (GhostTuple tuple : ghostTuples.getGhostTuples())
         if (tuple.isGhostExist())
            ghostNames.add(tuple.getGhostCadName());

      if (logger.isTraceEnabled())
         logger.trace("-- Existing ghosts:" + ghostNames);

      // The where-used queries are skipped when no tuple's ghost exists.
      if (ghostNames.size() > 0) {
         for (Class link : links) {
            String text = "select g.CADName "
                  + "  from wt.epm.EPMDocument p, "
                  + "       wt.epm.EPMDocumentMaster g, "
                  + "       (p, " + link.getName() + " l, g) "
                  + " where g.CADName in (:ghostNames) ";
            // The participant exclusion is added only when there are participants, so an empty set
            // never becomes an empty "not in" list. One query runs per link class, and the results
            // are merged into a set.
            if (operationParticipants.size() > 0)
               text += " and p not in (:parents) ";
            Query query = new Query(text);
            query.setParam("ghostNames", ghostNames);
            if (operationParticipants.size() > 0)
               query.setParam("parents", operationParticipants);
            List results = query.executeList("g.CADName");
            usedByOthers.addAll(results);
         }

         if (logger.isTraceEnabled())
            logger.trace("-- Used by others ghosts:" + usedByOthers);
      }

      if (logger.isTraceEnabled())
         logger.trace("==> Done.");
   }

   /**
    * Resolves tuples whose ghost does not exist and whose
    * {@link GhostTuple#getUserResolution() getUserResolution()} is
    * {@link EPMGhostResolver.UserResolution#AUTO_RESOLVE UserResolution.AUTO_RESOLVE}
    * against documents found by CAD name.
    */
   private void processAutoResolve() throws WTException {
      logger.trace("==> Processing auto resolution ...");

      Collection<String> ghostNames = new HashSet<String>(ghostTuples.size());
      // Only tuples whose ghost does not exist and whose user resolution is AUTO_RESOLVE are
      // searched. This call may ask the delegate for the first time.
      for (GhostTuple tuple : ghostTuples.getGhostTuples())
         if (!tuple.isGhostExist()
               && tuple.getUserResolution() == UserResolution.AUTO_RESOLVE)
            ghostNames.add(tuple.getGhostCadName());

      if (logger.isTraceEnabled())
         logger.trace("-- Not existing ghosts:" + ghostNames);

      if (ghostNames.size() > 0) {
         StringQueryBuilder qb = new StringQueryBuilder();
         qb.addSelect("d");
         qb.addFromClass(EPMDocument.class, "d");
         qb.addFromClass(EPMDocumentMaster.class, "m");
         qb.addInCondition("m.CADName", ghostNames);
         // join
         qb.addCondition("d.mid = m.id");
         // filter by checkout state
         qb.addCondition("d.checkoutInfo.state in ('"
               + WorkInProgressState.CHECKED_IN + "','"
               + WorkInProgressState.CHECKED_OUT + "')");
         // exclude documents that have initial checkin data
         qb.addCondition(" NOT exists( "
               + "select init.id "
               + " from wt.epm.workspaces.EPMInitialCheckinData init "
               + " where d.id=init.newObjectReference.key.id )");
         // namespace
         if (CADNameNamespaceHelper.isUniqueInOrganization()) {
            qb.addCondition("m.organization = :org");
            qb.addParameterValue("org", workspace.getContainer()
                  .getOrganization());
         }
         // container
         WTContainerRef ref = WTContainerRef
               .newWTContainerRef((ObjectIdentifier) workspace
                     .getContainerReference().getKey());
         // In a PDMLink container, masters that live in project containers are left out.
         if (EPMContainerHelper.isPDMLinkContainer(ref)) {
            qb.addCondition("m.containerReference.key.classname not in (:classes) ");
            qb.addParameterValue("classes", EPMContainerHelper
                  .getProjectClasses());
         }
         // config-spec
         qb.setConfigSpecAlias("d");
         // A project uses a sandbox config spec and any other container uses the default EPM
         // document spec, so at most the selected iteration per master is returned.
         qb.addConfigSpecRule("configspec(:cs)");
         qb.addParameterValue("cs", getConfigSpec(ref));
         // execute
         List results = qb.getQuery().executeList("d");

         if (logger.isTraceEnabled()) {
            logger.trace("-- Auto resolved documents:");
            for (EPMDocument document : (List<EPMDocument>) results)
               logger.trace(document.getCADName());
         }

         for (EPMDocument document : (List<EPMDocument>) results) {
            String cadname = document.getCADName();
            // Every tuple with this ghost name moves to resolved, whatever its own resolution or
            // existence flag. If two returned documents share a CAD name, the second one gets an
            // empty collection.
            Collection<GhostTuple> remove = ghostTuples.remove(cadname);
            resolved.put(document, remove);
         }
      }

      logger.trace("==> Done.");
   }

   private ConfigSpec getConfigSpec(WTContainerRef ref) throws WTException {
      try {
         return EPMContainerHelper.isProject(ref) ? SandboxConfigSpec
               .newSandboxConfigSpec(ref)
               : EPMDocConfigSpec.newEPMDocConfigSpec();
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /**
    * Examines all remaining tuples left in the list, grouped by ghost. If any
    * tuple of a ghost cannot be ignored, all tuples of that ghost need
    * attention; otherwise they are ignored and their parents are recorded as
    * missing dependents.
    */
   private void processOthers() throws WTException {
      logger.trace("==> Processing others ...");

      // The key set is copied first, because ghostTuples.remove below changes the live key set
      // while the loop runs.
      for (String cadname : new ArrayList<String>(ghostTuples.getGhostCADNames())) {
         Collection<GhostTuple> tuples = ghostTuples.remove(cadname);
         if (logger.isTraceEnabled())
            logTuples("- ghost: " + cadname, tuples);

         boolean attend = false;
         for (GhostTuple tuple : tuples) {
            // One tuple that cannot be ignored sends the whole group for this ghost to attend.
            // DO_NOT_RESOLVE, which is also the result when there is no delegate, always counts as
            // needing attention.
            if (tuple.getUserResolution() == UserResolution.DO_NOT_RESOLVE || !isCanBeIgnored(tuple)) {
               attend = true;
               break;
            }
         }

         if (attend) {
            logger.trace("-- Attend.");
            this.attend.addAll(tuples);
         } else {
            logger.trace("-- Ignore.");
            ignore.addAll(tuples);
            // Parents are recorded as missing dependents only when their ghost's tuples are
            // ignored.
            for (GhostTuple tuple : tuples)
               missingDependents.add(tuple.getParentCadName());
         }
      }

      logger.trace("==> Done.");
   }

   private boolean isCanBeIgnored(GhostTuple tuple) throws WTException {
      // The preference is looked up again for every tuple, from the current principal's
      // organization container.
      ServerResolution serverResolution = getServerResolution();
      if (serverResolution == ServerResolution.DO_NOT_ALLOW_IGNORE)
         return false;
      if (serverResolution == ServerResolution.IGNORE_OPTIONAL_DEPENDENCIES)
         return !tuple.isRequired();
      if (serverResolution == ServerResolution.IGNORE_OPTIONAL_REFERENCE_DEPENDENCIES)
         return !tuple.isRequired() && tuple.isReference();
      if (serverResolution == ServerResolution.IGNORE_INTERNAL_DEPENDENCIES_ONLY)
         return tuple.isInternal();
      return true;
   }

   /**
    * An unrecognized preference value, or a failure to look it up, falls back to
    * IGNORE_OPTIONAL_DEPENDENCIES.
    */
   private ServerResolution getServerResolution() {
      try {
         WTOrganization wo = SessionHelper.manager.getPrincipal()
               .getOrganization();
         OrgContainer oc = WTContainerHelper.service.getOrgContainer(wo);
         String ghostServerResolutionPref = (String) PreferenceHelper.service
               .getValue(PREFERENCENAME, "WINDCHILL", oc);
         if ((ghostServerResolutionPref
               .compareTo("GHOST_IGNORE_OPTIONAL_DEPENDENCIES") == 0))
            return ServerResolution.IGNORE_OPTIONAL_DEPENDENCIES;
         else if ((ghostServerResolutionPref
               .compareTo("GHOST_IGNORE_OPTIONAL_REFERENCE_DEPENDENCIES") == 0))
            return ServerResolution.IGNORE_OPTIONAL_REFERENCE_DEPENDENCIES;
         else if ((ghostServerResolutionPref
               .compareTo("GHOST_IGNORE_INTERNAL_DEPENDENCIES_ONLY") == 0))
            return ServerResolution.IGNORE_INTERNAL_DEPENDENCIES_ONLY;
         else if ((ghostServerResolutionPref
               .compareTo("GHOST_DO_NOT_ALLOW_IGNORE") == 0))
            return ServerResolution.DO_NOT_ALLOW_IGNORE;
      } catch (WTException wt) {
         return ServerResolution.IGNORE_OPTIONAL_DEPENDENCIES;
      }
      return ServerResolution.IGNORE_OPTIONAL_DEPENDENCIES;
   }

   /**
    * Returns links used to search for ghost tuples (member and reference
    * links).
    *
    * @return links
    */
   protected Class[] getLinks() {
      return links;
   }

   /**
    * Returns links as string.
    *
    * @return links
    */
   protected String getLinksAsString() {
      // The names are built once and cached as a comma-separated list, for example
      // "wt.epm.structure.EPMMemberLink,wt.epm.structure.EPMReferenceLink".
      if (linksAsString == null) {
         StringBuffer linksStr = new StringBuffer();
         for (Class link : links) {
            if (linksStr.length() > 0)
               linksStr.append(",");
            linksStr.append(link.getName());
         }
         linksAsString = linksStr.toString();
      }
      return linksAsString;
   }

   protected void createGhostWarning(EPMDocument document)
         throws WTException {
      createWarning("260", document);
   }

   protected void resolveGhostWarning(EPMDocument document)
         throws WTException {
      createWarning("270", document);
   }

   protected void createWarning(String resource, EPMDocument document) throws WTException {
      MessageServerHelper.addWarningMessage(
            new WTMessage(RESOURCE, resource,
                  new Object[] { document.getCADName() }),
            new WTArrayList() {
                  {
                     add(document);
                  }
            });
   }

   protected void log(String text) {
      if (logger.isTraceEnabled())
         logger.trace("(ghost) " + text);
      if (logger.isDebugEnabled())
         logger.debug("(ghost) " + text);
   }

   /**
    * Writes at trace level without checking the level. Callers check isTraceEnabled before
    * building the text.
    */
   protected void logTuples(String text, Collection<GhostTuple> tuples) {
      logger.trace(text);
      for (GhostTuple tuple : tuples)
         logger.trace("" + tuple);
   }

   public EPMGhostResolverDelegate getDelegate() {
      return delegate;
   }

   /**
    * Interface EPMGhostResolverDelegate.
    */
   public interface EPMGhostResolverDelegate {

      /**
       * Returns {@link UserResolution UserResolution} of specified
       * <code>tuple</code>.
       *
       * @return {@link UserResolution UserResolution} of specified
       *         <code>tuple</code>
       */
      public UserResolution getGhostResolution(GhostTuple tuple) throws WTException;

      /**
       * Returns ghost number of ghost specified by <code>tuple</code>.
       *
       * @param tuple
       * @return ghost number of ghost specified by <code>tuple</code>
       */
      public String getGhostNumber(GhostTuple tuple) throws WTException;
   }
}
