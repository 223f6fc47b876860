/*
 * Gathers what a workspace check-in will process and the family tables tied to it, then checks
 * those tables for other members whose state blocks the check-in. Each constructor stores the
 * workspace and a fresh conflict holder, then calls initCollections, which splits the input into
 * objects to check in, family-table documents and object identifiers, and looks up family tables
 * by member. isFamilyTableConflicts shares a MethodContext entry across calls, so tables already
 * found conflict-free in the same method context are skipped. Conflicting documents are recorded
 * in m_conflicts under code "300".
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class EPMCheckinDataContainer
{
  /**
   * Key of the MethodContext entry listing family tables already found free of conflicts;
   * isFamilyTableConflicts uses a literal with the same text.
   */
  private static final String DO_NOT_CHECK_FT_CHECKIN_CONFLICTS_FOR = "DO_NOT_CHECK_FT_CHECKIN_CONFLICTS_FOR";
  EPMWorkspace m_workspace;
  WTList m_toCheckin = new WTArrayList(1);
  Collection<EPMSepFamilyTable> m_initFamilyTables = null;
  /**
   * Family tables found through members, minus the initial ones; returned by
   * getExtraFamilyTablesToCheckIn and reordered by connectFamilyTables.
   */
  HashSet<EPMSepFamilyTable> m_familyTables = null;
  /**
   * The same set object as m_familyTables unless additional documents were given, so changes to
   * one then show in the other.
   */
  HashSet<EPMSepFamilyTable> m_familyTablesToCheck = null;
  /**
   * Documents with a nonzero family table status; they are part of this check-in, so they are
   * removed from the conflict result.
   */
  HashSet<EPMDocument> m_toFamilyTableCheck = new HashSet();
  Collection<ObjectIdentifier> m_docObjectIds = new HashSet();
  /**
   * Map from member document to family table; getMembers casts keys to EPMDocument and values to
   * EPMFamilyTable.
   */
  Map m_familyTableMap = null;
  EPMNonoverridableConflicts m_conflicts; 

  /**
   * objects must not be null, because initCollections iterates it directly; a null
   * initFamilyTables is allowed and skipped.
   */
  public EPMCheckinDataContainer(EPMWorkspace workspace, Collection objects, Collection initFamilyTables)
    throws WTException
  {
    this.m_workspace = workspace;
    this.m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckinException.class);
    initCollections(objects, initFamilyTables, null);
  }

  public EPMCheckinDataContainer(EPMWorkspace workspace, WTCollection objects, WTCollection initFamilyTables)
    throws WTException
  {
    this.m_workspace = workspace;
    this.m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckinException.class);
    // A null WTCollection becomes null here, so initFamilyTables stays optional.
    initCollections(wtCollectionPersistableToCollection(objects), wtCollectionPersistableToCollection(initFamilyTables), null);
  }
  public EPMCheckinDataContainer(EPMWorkspace workspace, WTCollection objects, WTCollection initFamilyTables, WTCollection additionalDocs)
    throws WTException
  {
    this.m_workspace = workspace;
    this.m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckinException.class);
    initCollections(wtCollectionPersistableToCollection(objects), wtCollectionPersistableToCollection(initFamilyTables), additionalDocs);
  }

  /**
   * Returns null for null input, otherwise a list of the persistables in iterator order; an empty
   * input gives an empty list.
   */
  public static Collection wtCollectionPersistableToCollection(WTCollection objects)
    throws WTException
  {
    Collection result = null;
    if (objects != null)
    {
      result = new ArrayList(objects.size());
      Iterator iterator = objects.persistableIterator();
      while (iterator.hasNext())
        result.add(iterator.next());
    }
    return result;
  }

  private void initCollections(Collection objects, Collection initFamilyTables, WTCollection additionalDocs)
    throws WTException
  {
    this.m_initFamilyTables = initFamilyTables;
    HashSet members = new HashSet();
    Iterator iterator = objects.iterator();
    while (iterator.hasNext())
    {
      // Every input object is cast to Workable, so any other type throws ClassCastException.
      Workable workable = (Workable)iterator.next();
      if ((workable instanceof EPMDocument))
      {
        EPMDocument document = (EPMDocument)workable;
        // Only documents with a nonzero family table status are used to find family tables and are
        // later excluded from conflicts.
        if (document.getFamilyTableStatus() != 0)
        {
          this.m_toFamilyTableCheck.add(document);
          members.add(document);
        }
        this.m_docObjectIds.add(document.getPersistInfo().getObjectIdentifier());
        // Documents are added only when they are working copies, other workables only when checked
        // out.
        if (WorkInProgressHelper.isWorkingCopy(document))
          this.m_toCheckin.add(document);
      }
      else
      {
        if (WorkInProgressHelper.isCheckedOut(workable))
          this.m_toCheckin.add(workable);
      }
    }
    if ((this.m_initFamilyTables != null) && (!this.m_initFamilyTables.isEmpty()))
      this.m_toCheckin.addAll(this.m_initFamilyTables);
    // Additional documents take part in the family table lookup but are never added to
    // m_toCheckin.
    if ((additionalDocs != null) && (!additionalDocs.isEmpty()))
    {
      WTCollection docsWithFT = new WTArrayList(additionalDocs.size());
      Iterator docIterator = additionalDocs.persistableIterator(EPMDocument.class, false);
      while (docIterator.hasNext())
      {
        EPMDocument document = (EPMDocument)docIterator.next();
        if (document.getFamilyTableStatus() != 0)
        {
          this.m_toFamilyTableCheck.add(document);
          docsWithFT.add(document);
          members.add(document);
        }
      }
      // New objects from the initial check-in data of these documents also count as members, so
      // their family tables are found.
      WTCollection newObjects = InitialCheckinDataManager.extractNewObjects(InitialCheckinDataManager.getInitialCheckinData(docsWithFT));
      members.addAll(wtCollectionPersistableToCollection(newObjects));
    }
    this.m_familyTableMap = EPMQueryHelper.lookupFamilyTablesByMembers(members, null);
    this.m_familyTables = new HashSet(this.m_familyTableMap.values());
    // Keeps only the extra tables: if the lookup finds {A, B} and the initial tables are {A},
    // m_familyTables is {B}.
    if ((this.m_initFamilyTables != null) && (!this.m_initFamilyTables.isEmpty()))
      this.m_familyTables.removeAll(this.m_initFamilyTables);
    if ((additionalDocs != null) && (!additionalDocs.isEmpty()))
    {
      // Here the tables to check come from m_toFamilyTableCheck alone, so tables reached only
      // through new initial check-in objects are not checked, and initial tables are not removed.
      Map familyTablesByMember = EPMQueryHelper.lookupFamilyTablesByMembers(this.m_toFamilyTableCheck, null);
      this.m_familyTablesToCheck = new HashSet(familyTablesByMember.values());
    }
    else
    {
      this.m_familyTablesToCheck = this.m_familyTables;
    }
  }

  /**
   * Returns true when some document in a checked family table is being worked on or is a new
   * initial check-in object, not counting this check-in's own documents.
   */
  public boolean isFamilyTableConflicts()
    throws WTException
  {
    boolean conflicts = false;
    HashSet familyTables = new HashSet(this.m_familyTablesToCheck);
    Collection checkedFamilyTables = null;
    if ((this.m_initFamilyTables != null) && (!this.m_initFamilyTables.isEmpty()))
      familyTables.addAll(this.m_initFamilyTables);
    // skip family tables already verified within the current method context
    if (!familyTables.isEmpty())
    {
      MethodContext context = MethodContext.getContext();
      // The entry may be absent, in which case nothing is skipped.
      checkedFamilyTables = (Collection)context.get("DO_NOT_CHECK_FT_CHECKIN_CONFLICTS_FOR");
      if ((checkedFamilyTables != null) && (!checkedFamilyTables.isEmpty()))
        familyTables.removeAll(checkedFamilyTables);
    }
    // With nothing left to check, returns false without querying.
    if (familyTables.isEmpty())
      return conflicts;
    boolean excludeDocs = (this.m_toFamilyTableCheck != null) && (!this.m_toFamilyTableCheck.isEmpty());
    // Selects documents linked by EPMContainedIn to any of the tables whose checkout state is one
    // of the five listed states, or that have an EPMInitialCheckinData row pointing at them.
    String queryString = "select doc.id " + " from (wt.epm.EPMDocument doc, wt.epm.structure.EPMContainedIn link,) " + " where link.bid in (:ftIds) and " + "   (doc.checkoutInfo.state in ('" + WorkInProgressState.WORKING + "','" + WorkInProgressState.PRIVATE_WORKING + "','" + WorkInProgressState.TO_DELETED + "','" + WorkInProgressState.PRIVATE_TO_DELETED + "','" + WorkInProgressState.TO_CHECKED_IN + "') " + " " + "    or " + "    exists( " + " select init.id " + "             from wt.epm.workspaces.EPMInitialCheckinData init " + "             where doc.id=init.newObjectReference.key.id " + "          ) " + "   )";

    Query query = new Query(queryString);
    query.setParam("ftIds", familyTables);
    // Authorization is turned off so that every matching document counts, not just those the user
    // may read.
    query.setUseAuthorization(false);
    Collection docIds = query.executeList("doc.id");
    WTHashSet conflictingDocs = new WTHashSet(docIds.size());
    Iterator iterator = docIds.iterator();
    while (iterator.hasNext())
      conflictingDocs.add(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((Number)iterator.next()).longValue()));
    if (excludeDocs)
    {
      // This check-in's own documents are removed so they do not conflict with themselves.
      iterator = this.m_toFamilyTableCheck.iterator();
      while (iterator.hasNext())
        conflictingDocs.remove((Persistable)iterator.next());
    }
    if ((conflictingDocs != null) && (conflictingDocs.size() > 0))
    {
      conflicts = true;
      this.m_conflicts.addObjects("300", conflictingDocs);
    }
    else
    {
      // Only a conflict-free result is stored: the tables are appended to the context list,
      // created if absent, so later calls in this method context skip them.
      if (checkedFamilyTables == null)
        checkedFamilyTables = new ArrayList();
      checkedFamilyTables.addAll(familyTables);
      MethodContext.getContext().put("DO_NOT_CHECK_FT_CHECKIN_CONFLICTS_FOR", checkedFamilyTables);
    }
    return conflicts;
  }

  public boolean isFamilyTablePostCheckinConflicts()
    throws WTException
  {
    // Always returns false.
    return false;
  }

  public EPMWorkspace getWorkspace()
  {
    return this.m_workspace;
  }

  public WTCollection getToCheckin()
  {
    return this.m_toCheckin;
  }

  public Collection getExtraFamilyTablesToCheckIn()
  {
    return this.m_familyTables;
  }

  public EPMNonoverridableConflicts getConflicts() {
    return this.m_conflicts;
  }

  public WTKeyedMap getFamilyTableByMember() {
    return new WTKeyedHashMap(this.m_familyTableMap);
  }

  /**
   * Inverts m_familyTableMap; for example {d1→F, d2→F, d3→G} gives {F: [d1, d2], G: [d3]}.
   */
  public WTKeyedMap getMembers()
  {
    WTKeyedMap members = new WTKeyedHashMap();
    Iterator iterator = this.m_familyTableMap.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      EPMDocument document = (EPMDocument)entry.getKey();
      EPMFamilyTable familyTable = (EPMFamilyTable)entry.getValue();
      WTCollection familyMembers = (WTCollection)members.get(familyTable);
      if (familyMembers == null)
      {
        familyMembers = new WTArrayList();
        members.put(familyTable, familyMembers);
      }
      familyMembers.add(document);
    }
    return members;
  }

  public void moveFamilyTablesToTheSameFolderAsTopGeneric()
    throws WTException
  {
    // Only the initial family tables are moved, and changeFolder is called only when the helper
    // returns at least one target folder.
    if ((this.m_initFamilyTables != null) && (!this.m_initFamilyTables.isEmpty()))
    {
      WTValuedMap ftToTargetFolderMap = EPMFamilyTableHelper.getFTToTargetFolderMap(getWorkspace(), this.m_initFamilyTables, true, null);
      if (!ftToTargetFolderMap.isEmpty())
        FolderHelper.service.changeFolder(ftToTargetFolderMap);
    }
  }

  public static WTKeyedMap callGetTargetLocationOnInitialCheckinDataManager(EPMWorkspace workspace, WTCollection objects)
    throws WTException
  {
    return InitialCheckinDataManager.getTargetLocation(workspace, objects, false);
  }

  public void connectFamilyTables(WTCollection familyTables)
    throws WTException
  {
    if (this.m_familyTables != null)
      connectAll(this.m_familyTables, familyTables);
  }

  /**
   * For each given table already in target, removing and re-adding puts the passed instance in
   * place of the stored equal one, since HashSet.add keeps an existing equal element; tables not
   * in target are ignored.
   */
  private void connectAll(Collection target, WTCollection familyTables)
    throws WTException
  {
    Iterator iterator = familyTables.persistableIterator();
    while (iterator.hasNext())
    {
      EPMFamilyTable familyTable = (EPMFamilyTable)iterator.next();
      if (target.contains(familyTable))
      {
        target.remove(familyTable);
        target.add(familyTable);
      }
    }
  }
}
