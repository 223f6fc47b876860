/*
 * Checks the members of parent family tables before an update and collects the objects to replace,
 * recording problems in a collection shared with the caller. checkFTMembersForUpdate indexes the
 * members by document id and master id, then collectFTInformation finds their families: incomplete
 * families become error entries, complete ones fill the table-to-generic map and give instances
 * whose generics are found through variant links. If the conflict collection is not empty after
 * that, an empty result is returned; otherwise EPMFTUpdateParentValidator runs on member links and
 * then on reference links, and the results are merged.
 */
package wt.epm.workspaces;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMFamily;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.familytable.EPMFamilyTableMember;
import wt.epm.familytable.EPMFamilyTableReference;
import wt.epm.query.Query;
import wt.epm.query.QueryException;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;

class EPMFTUpdateParentHelper
{
  private Map replaceLookup = null;
  private Collection conflictCollection = null;
  private WTCollection parentFTMembers = null;
  /**
   * Link sets keyed by parent id and then child id; they are passed unchanged to the validators.
   */
  private Map<Long, Map<Long, Set<EPMReferenceLink>>> parentVsChildVsRefLinks = null;
  private Map<Long, Map<Long, Set<EPMMemberLink>>> parentVsChildVsMemlinks = null;

  private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
  /**
   * Link class names and family table column class names tell each validator run which link kind
   * it handles.
   */
  private static final String MEMBERLINKCLASSNAME = EPMMemberLink.class.getName();
  private static final String REFLINKCLASSNAME = EPMReferenceLink.class.getName();
  private static final String REFLINKCOLUMNCLASSNAME = EPMFamilyTableReference.class.getName();
  private static final String MEMBERLINKCOLUMNCLASSNAME = EPMFamilyTableMember.class.getName();

  private static final EPMLogger logger = EPMLogger.getLogger(EPMFTUpdateParentHelper.class);

  EPMFTUpdateParentHelper(WTCollection parentFTMembers, Map replaceLookup, Collection conflictCollection, Map<Long, Map<Long, Set<EPMReferenceLink>>> parentVsChildVsRefLinks, Map<Long, Map<Long, Set<EPMMemberLink>>> parentVsChildVsMemlinks)
  {
    this.parentVsChildVsRefLinks = parentVsChildVsRefLinks;
    this.parentVsChildVsMemlinks = parentVsChildVsMemlinks;
    this.conflictCollection = conflictCollection;
    this.replaceLookup = replaceLookup;
    this.parentFTMembers = parentFTMembers;
  }

  WTCollection checkFTMembersForUpdate()
    throws WTException
  {
    HashMap docsById = new HashMap();
    // If two members share a master, the later member's id wins.
    HashMap masterIdToDocId = new HashMap();
    HashMap ftToGeneric = new HashMap();
    HashMap genericToInstances = new HashMap();

    Iterator iterator = this.parentFTMembers.persistableIterator();

    while (iterator.hasNext())
    {
      EPMDocument document = (EPMDocument)iterator.next();
      Long docId = PersistenceHelper.getObjectIdentifier(document).getId();

      docsById.put(docId, document);

      Long masterId = PersistenceHelper.getObjectIdentifier((EPMDocumentMaster)document.getMaster()).getId();

      masterIdToDocId.put(masterId, docId);
    }

    collectFTInformation(genericToInstances, ftToGeneric, masterIdToDocId);
    WTCollection replaceCollection = new WTHashSet();
    // Any conflict, including one already in the collection before this call, stops validation.
    if (this.conflictCollection.size() > 0)
    {
      return replaceCollection;
    }

    EPMFTUpdateParentValidator validator = new EPMFTUpdateParentValidator(MEMBERLINKCLASSNAME, MEMBERLINKCOLUMNCLASSNAME, this.replaceLookup, this.conflictCollection, this.parentVsChildVsMemlinks, ftToGeneric, genericToInstances, docsById);

    // The WTHashSet drops duplicates found by both validator runs.
    replaceCollection.addAll(validator.validate());

    validator = new EPMFTUpdateParentValidator(REFLINKCLASSNAME, REFLINKCOLUMNCLASSNAME, this.replaceLookup, this.conflictCollection, this.parentVsChildVsRefLinks, ftToGeneric, genericToInstances, docsById);

    replaceCollection.addAll(validator.validate());

    return replaceCollection;
  }

  private void collectFTInformation(Map<Long, Set<Long>> genericToInstances, Map<Long, Long> ftToGeneric, Map<Long, Long> masterIdToDocId)
    throws WTException
  {
    HashSet fmembers = checkIfFTIsComplete(ftToGeneric);

    // Incomplete families stop the generic lookup, since the caller returns early anyway.
    if (this.conflictCollection.size() > 0)
    {
      return;
    }
    collectGenerics(fmembers, genericToInstances, masterIdToDocId);
  }

  private HashSet checkIfFTIsComplete(Map<Long, Long> ftToGeneric)
    throws WTException
  {
    QueryResult members = EPMHelper.toQueryResult(this.parentFTMembers);
    QueryResult families = null;

    // Families are found with access enforcement off; the finally block restores the previous
    // setting even if findFamilies throws.
    boolean accessEnforced = true;
    try
    {
      accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      if (logger.isDebugEnabled())
        logger.debug("collectFTInformation() : Call to EPMFamily.findFamilies() started...");
      families = EPMFamily.findFamilies(members, true);
      if (logger.isDebugEnabled())
        logger.debug("collectFTInformation() : Call to EPMFamily.findFamilies() finished...");
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(accessEnforced);
    }
    HashSet fmembers = new HashSet();

    while (families.hasMoreElements())
    {
      EPMFamily family = (EPMFamily)families.nextElement();
      // An incomplete family yields one error element holding all its members, and its instances
      // are not collected.
      if (!family.isComplete())
      {
        WTMessage message = new WTMessage("wt.epm.util.EPMResource", EPMResource.FAMILY_TABLE_INCOMPLETE, null);
        WTHashSet familyMembers = new WTHashSet(family.getFamilyMembers());
        EPMErrorElement errorElement = new EPMErrorElement(familyMembers, message);

        this.conflictCollection.add(errorElement);
      }
      else
      {
        List instances = family.getInstances();
        long ftId = family.getFamilyTable().getPersistInfo().getObjectIdentifier().getId();

        long genericId = PersistenceHelper.getObjectIdentifier(family.getGeneric()).getId();

        // Keyed by family table id, valued by the generic document id.
        ftToGeneric.put(ftId, genericId);
        fmembers.addAll(instances);
      }
    }

    return fmembers;
  }

  /**
   * Reads variant links from each instance (role A) to a master (role B), maps that master to a
   * parent member's document id and records the instance under it; for instance 5, master 9 and
   * masterToDocMap {9: 12}, genericToInstances gains {12: {5}}.
   */
  private void collectGenerics(Set instancesWithFT, Map<Long, Set<Long>> genericToInstances, Map<Long, Long> masterToDocMap)
    throws QueryException, WTException
  {
    long[] ids = EPMQueryHelper.extractIds(instancesWithFT);

    String queryString = "select  l.roleAObjectRef.key.id, l.roleBObjectRef.key.id from wt.epm.structure.EPMVariantLink l where l.roleAObjectRef.key.id in (:allInstances) ";
    Query query = new Query(queryString);

    query.setUseAuthorization(false);
    // The id array is wrapped in an Object array as the single value of the parameter.
    query.setParam("allInstances", new Object[] { ids });
    QuerySpec qs = query.prepareQuerySpec();
    if (logger.isDebugEnabled()) {
      logger.debug("Query for collecting generic of the given instances  = " + qs);
    }

    long time = logger.starttiming("Query for collecting generic of the given instances started  ");

    QueryResult qr = PersistenceHelper.manager.find(qs);

    logger.elapsedTime("Time required for collecting generic of the given instances ", time);

    if ((qr.size() == 0) || (qr == null))
    {
      // With no variant links, genericToInstances stays unchanged.
      return;
    }

    Object[] row = null;

    long instanceId = 0L; long masterId = 0L;

    while (qr.hasMoreElements())
    {
      row = (Object[])qr.nextElement();
      instanceId = ((Number)row[0]).longValue();

      masterId = ((Number)row[1]).longValue();
      // Links whose master is not a parent member are skipped.
      if (masterToDocMap.containsKey(masterId))
      {
        Long genericId = (Long)masterToDocMap.get(masterId);

        Set objs = (Set)genericToInstances.get(genericId);
        if (objs == null)
        {
          objs = new HashSet();
          genericToInstances.put(genericId, objs);
        }
        objs.add(instanceId);
      }
    }
  }
}
