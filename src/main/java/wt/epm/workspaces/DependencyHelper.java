/*
 * Works out which CAD documents, documents and parts must be brought into an EPM workspace
 * together with a given set of objects. The public entry point first collects direct dependencies
 * by part-centric or doc-centric navigation, as the option bits select. It then adds members of
 * compatible family tables and, on request, the drawings that reference the collected objects.
 * Dependencies are found by building query strings from static maps of link classes and their end
 * classes, and by running them round after round until no new objects appear. Every method reads
 * its configuration spec from the workspace.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.doc.DocumentMaster;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.doc.WTDocumentUsageLink;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.DocCentricDependents;
import wt.epm.navigator.relationship.PartCentricDependents;
import wt.epm.query.Query;
import wt.epm.structure.AssociatedObjects;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMFilters;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainer;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;

/**
 * Has no instance state; each call builds its own collections. The static maps and lists below are
 * the defaults used by the short getDependencies overload and by the processing methods.
 */
public class DependencyHelper {

    /**
     * Sentinel recursion depth meaning no limit: the traversal loop never counts rounds and stops
     * only when a round finds nothing new.
     */
    private static final int RECURSION_INFINITE = -1;

    /**
     * Maps each link class to a two-element array, the class at the document end and the master
     * class at the other end. The query builder reads them as epClasses[0] and epClasses[1].
     */
    protected static Map defaultDependencyLinksClassesMap = new HashMap();
    /**
     * Link classes that get the "link.required = 1" filter when option bit 0x10 is set. The two
     * usage link classes are not in this list, so they are never filtered this way.
     */
    protected static Collection defaultRequiredLinks = new ArrayList();
    /**
     * Classes treated as documents when the input is split, and when parts are converted to
     * documents and back.
     */
    protected static Collection defaultDocClasses = new ArrayList();
    protected static Collection defaultPartClasses = new ArrayList();
    /**
     * For each object class, the link classes followed from it. WTPart only follows
     * WTPartUsageLink.
     */
    protected static Map defaultLinksForClasses = new HashMap();

    static {
        defaultDependencyLinksClassesMap.put(EPMReferenceLink.class,
                new Class[] {EPMDocument.class, DocumentMaster.class});
        defaultDependencyLinksClassesMap.put(EPMVariantLink.class,
                new Class[] {EPMDocument.class, EPMDocumentMaster.class});
        defaultDependencyLinksClassesMap.put(EPMMemberLink.class,
                new Class[] {EPMDocument.class, EPMDocumentMaster.class});
        defaultDependencyLinksClassesMap.put(WTPartUsageLink.class,
                new Class[] {WTPart.class, WTPartMaster.class});
        defaultDependencyLinksClassesMap.put(WTDocumentUsageLink.class,
                new Class[] {WTDocument.class, WTDocumentMaster.class});
        defaultRequiredLinks.add(EPMMemberLink.class);
        defaultRequiredLinks.add(EPMReferenceLink.class);
        defaultRequiredLinks.add(EPMVariantLink.class);
        defaultPartClasses.add(WTPart.class);
        defaultDocClasses.add(EPMDocument.class);
        defaultDocClasses.add(WTDocument.class);
        defaultLinksForClasses.put(EPMDocument.class,
                new Class[] {EPMMemberLink.class, EPMReferenceLink.class});
        defaultLinksForClasses.put(WTDocument.class,
                new Class[] {EPMReferenceLink.class, WTDocumentUsageLink.class});
        defaultLinksForClasses.put(WTPart.class, new Class[] {WTPartUsageLink.class});
    }

    private static final EPMLogger logger = EPMLogger.getLogger(DependencyHelper.class);

    /**
     * Order matters: family table members are looked up from the direct dependencies only, while
     * drawings are looked up from the combined set, so drawings of family table members are
     * included. Recursion depth 0 is passed, which makes processPartDependencies take its
     * single-call branch.
     */
    public WTCollection getDependencies(WTCollection persistables, EPMWorkspace wsObj, int options)
            throws WTException {

        WTCollection all = new WTHashSet();

        WTCollection dependentObjectIds = getDependencies(persistables, options, wsObj, 0);

        all.addAll(dependentObjectIds);

        WTCollection familyTableDepObjectIds = getFamilyTableDependencies(dependentObjectIds,
                options, wsObj);

        all.addAll(familyTableDepObjectIds);

        // getDependentDrawings returns an empty set unless bit 0x100 is set in options.
        WTCollection dependentDrawings = getDependentDrawings(all, options);

        all.addAll(dependentDrawings);

        if (logger.isDebugEnabled()) {
            logger.debug("---- EPM Dependency results ---");
            // Prints the direct count and then the direct count plus the family table count;
            // drawings are not in either total.
            logger.debug("Total ("+dependentObjectIds.size()+" / " +
                    (dependentObjectIds.size()+familyTableDepObjectIds.size())+")");
            for (Iterator i = dependentObjectIds.persistableIterator(); i.hasNext() ; ) {
                WTObject obj = (WTObject) i.next();
                logger.debug("" + obj.getClass() +" %s", obj);
            }
            logger.debug("Family Table Dependencies");
            for (Iterator i = familyTableDepObjectIds.persistableIterator(); i.hasNext() ; ) {
                WTObject obj = (WTObject) i.next();
                logger.debug("" + obj.getClass() +" %s", obj);
            }
            logger.debug("And some drawings");
            for (Iterator i = dependentDrawings.persistableIterator(); i.hasNext(); ) {
                WTObject obj = (WTObject) i.next();
                logger.debug("" + obj.getClass() +" %s", obj);
            }
            logger.debug("----         ---");
        }
        return all;
    }

    /**
     * Collects the dependencies of the given objects; bit 1 of the options selects part centric
     * and bit 2 doc centric navigation.
     */
    public WTCollection getDependencies(WTCollection persistables, int options,
            EPMWorkspace wsObj, int recursionDepth) throws WTException {
        // Both collections are hash sets, so an object reached by more than one navigation path
        // appears only once in the result.
        WTCollection result = new WTHashSet();
        WTCollection input = new WTHashSet(persistables);
        EPMDocConfigSpec docConfigSpec = null;
        WTPartConfigSpec partConfigSpec = null;

        // part is either 0 or 1 and doc is either 0 or 2. For example options 3 gives part 1 and
        // doc 2, so only the combined branch runs. Options 0 runs no branch and returns an empty
        // set.
        int part = options & 1;
        int doc = options & 2;

        logger.debug("*** getDependencies mode: pc/dc = " + part + " " + doc);
        logger.debug("Input to getDependencies", persistables);

        WTArrayList p = new WTArrayList(); // objects of the default document classes
        WTArrayList d = new WTArrayList(); // objects of the default part classes

        for (Iterator iterator = defaultDocClasses.iterator(); iterator.hasNext();) {
            // subCollection with a class picks out the input objects of that class, so p receives
            // the EPMDocuments and WTDocuments in the input.
            p.addAll(input.subCollection((Class)iterator.next()));
        }
        for (Iterator iterator = defaultPartClasses.iterator(); iterator.hasNext();) {
            d.addAll(input.subCollection((Class)iterator.next()));
        }

        // only navigate if we have something to navigate from
        if (part != 0 && doc == 0) {
            result.addAll(processPartsPC(wsObj, persistables, options, recursionDepth));
            partConfigSpec = wsObj.getPartConfigSpec();
            WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj,partConfigSpec);
            if (p.size() > 0) {
                result.addAll(p);
                WTList l = EPMNavigateHelper.navigateRecursively(
                        p, new PartCentricDependents(new Configuration(cs)),
                        CollectItem.OTHERSIDE).getResults(new WTArrayList());
                logger.debug("PC Navigator Result ",l);
                result.addAll(l);
            }
        }

        // Doc-centric only. This mirrors the branch above: processDocsDC expands the input, and
        // the part inputs in d are navigated with DocCentricDependents under the workspace doc
        // config spec.
        if (doc != 0 && part == 0) {
            result.addAll(processDocsDC(wsObj, persistables, options, recursionDepth));
            docConfigSpec = wsObj.getDocConfigSpec();
            WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj, docConfigSpec);
            if (d.size() > 0) {
                result.addAll(d);
                WTList l = EPMNavigateHelper.navigateRecursively(
                        d,
                        new DocCentricDependents(new Configuration(cs)),
                        CollectItem.OTHERSIDE).getResults(new WTArrayList());
                logger.debug("DC Navigator Result ",l);
                result.addAll(l);
            }
        }

        // Both bits set: neither processPartsPC nor processDocsDC is called. The parts in d are
        // navigated doc-centric and the documents in p part-centric, each under its own workspace
        // config spec.
        if (doc != 0 && part != 0) {
            if (d.size() > 0) {
                docConfigSpec = wsObj.getDocConfigSpec();
                WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj, docConfigSpec);
                result.addAll(d);
                WTList l = EPMNavigateHelper.navigateRecursively(
                        d, new DocCentricDependents(new Configuration(cs)),
                        CollectItem.OTHERSIDE).getResults(new WTArrayList());
                logger.debug("DC Navigator Result ",l);
                result.addAll(l);
            }
            partConfigSpec = wsObj.getPartConfigSpec();
            WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj,partConfigSpec);
            if (p.size() > 0) {
                result.addAll(p);
                WTList l = EPMNavigateHelper.navigateRecursively(
                        p, new PartCentricDependents(new Configuration(cs)),
                        CollectItem.OTHERSIDE).getResults(new WTArrayList());
                logger.debug("PC Navigator Result ",l);
                result.addAll(l);
            }
        }
        return result;
    }


    /**
     * Replaces every document in the input with its associated parts, then collects link
     * dependencies for each part class. The original documents are not part of this method's
     * result.
     */
    private WTCollection processPartsPC(EPMWorkspace wsObj, WTCollection persistables, int options, int recursionDepth) throws WTException {
        WTCollection result = new WTHashSet();
        WTCollection input = new WTHashSet(persistables);
        WTPartConfigSpec partConfigSpec = wsObj.getPartConfigSpec();
        WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj,partConfigSpec);

        // convert docs to parts
        for (Iterator iterator = defaultDocClasses.iterator(); iterator.hasNext();) {
            WTArrayList docs = new WTArrayList(input.subCollection((Class)iterator.next()));
            // The documents are removed before their parts are added, so later steps see only
            // parts of the configured part classes.
            input.removeAll(docs);
            input.addAll(getAssociatedParts(docs));
        }
        for (Iterator iterator = defaultPartClasses.iterator(); iterator.hasNext();) {
          Class cls = (Class)iterator.next();
          WTCollection parts = input.subCollection(cls);
          result.addAll(processPartDependencies(cls, parts, options, cs,recursionDepth));
       }
        logger.debug("processPartsPC Result ",result);
        return result;
    }

    /**
     * The mirror of processPartsPC: parts are swapped for their associated documents, and each
     * document class is traversed with its own default link classes under the workspace doc config
     * spec.
     */
    private WTCollection processDocsDC(EPMWorkspace wsObj, WTCollection persistables, int options, int recursionDepth) throws WTException {
        WTCollection result = new WTHashSet();
        WTCollection input = new WTHashSet(persistables);
        EPMDocConfigSpec docConfigSpec = wsObj.getDocConfigSpec();
        WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj, docConfigSpec);

        // convert parts to docs
        for (Iterator iterator = defaultPartClasses.iterator(); iterator.hasNext();) {
            WTArrayList parts = new WTArrayList(input.subCollection((Class)iterator.next()));
            input.removeAll(parts);
            input.addAll(getAssociatedDocs(parts));
        }
        for (Iterator iterator = defaultDocClasses.iterator(); iterator.hasNext();) {
            Class cls= (Class)iterator.next();
            WTCollection docs = input.subCollection(cls);
            result.addAll(getDependencies((Class[]) defaultLinksForClasses.get(cls), cls, docs, options, cs));
         }
        logger.debug("processDocsDC Result ",result);
        return result;
    }

    /**
     * With recursionDepth above 0, alternates between parts and documents. Link dependencies of
     * the current parts are mapped to documents, their EPMDocument link dependencies are mapped
     * back to parts, and only parts not seen before start the next round. For example, depth 2
     * with a round-one part A leading to new part B runs at most two rounds and stops earlier once
     * a round yields no new parts.
     */
    private WTCollection processPartDependencies(Class cls, WTCollection wtparts, int options, ConfigSpec cs, int recursionDepth) throws WTException {
        WTCollection result = new WTHashSet();
        if (recursionDepth > 0) {
            WTCollection curdep = wtparts;
            int count = 0;
            while ((curdep != null) && (count < recursionDepth) && (curdep.size() > 0)) {
                // Each inner getDependencies call uses the unlimited overload, so recursionDepth
                // only bounds the number of part and document alternations, not the link traversal
                // within a round.
                WTCollection docs = getAssociatedDocs(getDependencies((Class[]) defaultLinksForClasses.get(cls), cls, curdep, options, cs));
                WTCollection parts = getAssociatedParts(getDependencies((Class[]) defaultLinksForClasses.get(EPMDocument.class), EPMDocument.class, docs, options, cs));
                // Removing the parts already collected keeps the next frontier to new parts only,
                // which ends the loop once a round adds nothing.
                parts.removeAll(result);
                result.addAll(parts);
                curdep = parts;
                count++;
            }
        } else {
            // Reached for depth 0 or below, including every call from the public entry point: a
            // single unlimited link traversal from the given parts.
            result.addAll(getDependencies((Class[]) defaultLinksForClasses.get(cls), cls, wtparts, options, cs));
        }
        return result;
    }

    public WTCollection getDependentDrawings(WTCollection input, int options) throws WTException {
        WTCollection drawings = new WTHashSet();

        // option bit 0x100 requests the drawings referencing the given documents
        if ((options & 0x100) == 0x100) {
            // Selects, under the latest configuration, the documents whose master has the
            // CADDRAWING document type and that reach the masters of the given documents through
            // an EPMReferenceLink.
            Query query = new Query(
                    "SELECT drw FROM     (wt.epm.EPMDocumentMaster drwMaster,      wt.epm.MasterIteration drwMLink,      wt.epm.EPMDocument drw),     (drw,      wt.epm.structure.EPMReferenceLink refLink,      wt.epm.EPMDocumentMaster master),     (master,      wt.epm.MasterIteration mLink,      wt.epm.EPMDocument doc) WHERE doc IN(:ids) and       drwMaster.docType = '"
                            + EPMDocumentType.toEPMDocumentType("CADDRAWING")+"' "
                            +
                            "config spec drw "
                            +
                            "       latest");

            // The whole input collection is bound to :ids, so the drawing lookup sees everything
            // collected so far in one query.
            query.setParam("ids", input);
            drawings.addAll(query.executeList("drw"));
        }

        return drawings;
    }


    /**
     * Collects the members of the family tables compatible with the given workspace objects.
     * @param wsObjs a collection of WorkspaceObjects to get compatible family table members of.
     * @param options Dependency options
     * @param wsObj the workspace
     * @return the ObjectIdentifiers and QueryKeys of the selected family table members
     * @throws WTException
     */
    protected static WTCollection getFamilyTableDependencies(WTCollection wsObjs, int options,
            EPMWorkspace wsObj) throws WTException {

        WTCollection fTabDeps = new WTHashSet();

        WTContainer container = wsObj.getContainer();
        EPMDocConfigSpec docConfigSpec = wsObj.getDocConfigSpec();
        WorkspaceConfigSpec cs = new WorkspaceConfigSpec(wsObj, docConfigSpec);

        // Any of bits 0x20, 0x40 or 0x200 asks for family table members. Bit 0x80 on its own only
        // checks compatibility and can throw, but adds no members.
        boolean checkIn = (options & 0x20) == 0x20 ||
                        (options & 0x40) == 0x40 ||
                        (options & 0x200) == 0x200;

        boolean warnOnIncompat = (options & 0x80) == 0x80;

        logger.debug("from getFamilyTableDependencies " + container.getName());

        // With none of those bits set, the method returns an empty set and does no family table
        // work.
        if (!warnOnIncompat && !checkIn) {
            //Not interested in family tables. Get out of here.
            return fTabDeps;
        }

        WTCollection ftabs = new WTHashSet();

        // Only inputs that are family table members are passed on. With none, nothing is queried
        // and the result stays empty.
        Collection familyMembers = EPMFilters.ONLY_FAMILY_MEMBERS.filter(wsObjs);
        if (!familyMembers.isEmpty()) {
            logger.debug("     familyMembers ", familyMembers);

            // Each map value carries the compatible family table for that input; a null table
            // marks an input with no compatible table.
            WTKeyedMap compatibleTables = EPMFamilyTableHelper.getCompatibleFamilyTables(
                    wsObj.getCheckpoint(), null, familyMembers, container,
                    null);

            if (compatibleTables != null && !compatibleTables.isEmpty()) {
                for (Iterator it = compatibleTables.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    EPMSepFamilyTable ft = ((EPMFamilyTableHelper.FamilyTableAndFlags) entry.getValue())
                            .getFamilyTable();

                    // Only non-null tables are added to ftabs; a null table is handled by the
                    // check below.
                    if (ft != null) {
                        ftabs.add(ft);
                    }
                    logger.debug("     Compatible FT ", ft);

                    // When 0x80 is set, the first entry without a compatible table ends the whole
                    // call with an exception, and no partial result is returned.
                    if (warnOnIncompat && ft == null) {
                        //warn the user with an exception
                        throw new WTException("EPM dependency tracer found incompatible family table members.");
                    }
                }

            }

            // Status codes are collected from the bits in a fixed order, and 0x40 is checked last,
            // so it always switches full retrieval off. For example, options 0x240 gives states
            // [2, 1, 3, 1, 3] with retrieveFullObjects false, while 0x220 gives [2, 2, 1, 3] with
            // retrieveFullObjects and checkInIncludeAdded both true.
            if (checkIn && !ftabs.isEmpty()) {
                boolean retrieveFullObjects = false;
                boolean checkInIncludeAdded = false;

                List selectedFtStates = new ArrayList();
                if ((options & 0x20) == 0x20) {
                    selectedFtStates.add(new Integer (2));
                    checkInIncludeAdded = true;
                }
                if ((options & 0x200) == 0x200) {
                    retrieveFullObjects = true;
                    selectedFtStates.add(new Integer (2));
                    selectedFtStates.add(new Integer (1));
                    selectedFtStates.add(new Integer (3));
                }
                if ((options & 0x40) == 0x40) {
                    selectedFtStates.add(new Integer (1));
                    selectedFtStates.add(new Integer (3));
                    retrieveFullObjects = false;
                }

                WTValuedMap fullObjs = null;

                //now select all EPMDocuments that are member of the compatible family tables.
                if (familyMembers.size() > 0) {
                    StringBuffer qStr = new StringBuffer();

                    // In full mode each row has the member id at index 0, its master id at index 1
                    // and its family table status at index 2, which is the layout read in the loop
                    // below.
                    if (retrieveFullObjects) {
                        qStr.append("SELECT members.id, members.masterReference.key.id, members.familyTableStatus, ");
                    } else {
                        qStr.append("SELECT members.id, ");
                    }

                    // Selects the EPMDocuments contained in the compatible tables whose
                    // familyTableStatus is one of the collected codes, restricted by the workspace
                    // doc config spec.
                    qStr.append(" members FROM     (wt.epm.EPMDocument members,      wt.epm.structure.EPMContainedIn ciLink2,      wt.epm.familytable.EPMSepFamilyTable ft) WHERE ft IN(:ids) AND       members.familyTableStatus IN (:ftStats)config spec members            configSpec(:cs)");


                    Query query = new Query(qStr.toString());
                    query.setParam("ids", ftabs);
                    query.setParam("ftStats", selectedFtStates);
                    query.setParam("cs", cs);

                    Collection c = null;
                    if (retrieveFullObjects) {
                        // Without a column name, executeList returns whole rows as Object arrays,
                        // which the full-mode branch below casts to Object[].
                        c = query.executeList();
                    } else {
                        c = query.executeList("members.id");
                    }

                    if (c != null && c.size() > 0) {
                        // Keyed by master id with the member document id as value; when two
                        // members share a master, the later row overwrites the earlier one.
                        fullObjs = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(c.size()));
                        //map the family member masters to their documents
                        for (Iterator it = c.iterator(); it.hasNext();) {
                            ObjectIdentifier docId;

                            if (retrieveFullObjects) {
                                Object obj[] = (Object[]) it.next();
                                docId = ObjectIdentifier.newObjectIdentifier(EPMDocument.class,
                                        ((Number) obj[0]).longValue());
                                ObjectIdentifier masterId = ObjectIdentifier.newObjectIdentifier(
                                        EPMDocumentMaster.class, ((Number) obj[1]).longValue());

                                fullObjs.put(masterId, docId);

                                // In full mode a member is added directly only if 0x20 was set and
                                // its status is 2; other members are added only through the
                                // workspace check below.
                                if (checkInIncludeAdded && ((Number) obj[2]).intValue() == 2) {
                                    logger.debug("     adding "+docId);
                                    fTabDeps.add(docId);
                                }
                            } else {
                                // In id-only mode every returned member id is added without any
                                // further filter.
                                Number docNum = (Number) it.next();
                                docId = ObjectIdentifier.newObjectIdentifier(EPMDocument.class,
                                        docNum.longValue());
                                logger.debug("     adding "+docId);
                                fTabDeps.add(docId);
                            }
                        }
                    }
                }
                // add the members whose masters are part of the workspace
                if (retrieveFullObjects && fullObjs != null) {
                    WTCollection workspaceObjs = getWorkspaceObjsDocMasters(fullObjs.wtKeySet(), wsObj);
                    for (Iterator it = workspaceObjs.queryKeyIterator(); it.hasNext();) {
                        ObjectIdentifier key = (ObjectIdentifier) it.next();

                        QueryKey ref = fullObjs.getQueryKey(key);
                        if (ref != null) {
                            logger.debug("     adding "+ref);
                            fTabDeps.add(ref);
                        }
                    }
                }
            }
        }

        return fTabDeps;
    }

    /**
     * Returns the master ids, from the given set, of EPMDocuments linked to the workspace
     * checkpoint by a BaselineMember link. The result is a list, so a master can appear more than
     * once.
     */
    private static WTCollection getWorkspaceObjsDocMasters(WTCollection workspaceObjects, EPMWorkspace wsObj) throws WTException {
        WTCollection docMasterRefs = new WTArrayList();

        long wsObjsRefId = ((ObjectIdentifier) wsObj.getCheckpointReference().getKey()).getId();
        QuerySpec qs = new QuerySpec();

        int epmDocIdx = qs.addClassList(EPMDocument.class, false);
        int bmlinkIdx = qs.addClassList(BaselineMember.class, false);

        try {
            // Excludes subclasses of BaselineMember from the link side of the query; the property
            // veto it can throw is rethrown as a WTException.
            qs.setDescendantsIncluded(false, bmlinkIdx);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        // Only the master id column is selected, so each row is a one-element array read at index
        // 0.
        qs.appendSelect(new ClassAttribute(EPMDocument.class, "masterReference.key.id"), false);

        // Role A of the baseline link is the workspace checkpoint; role B is joined to the
        // document id in the next condition.
        qs.appendWhere(
                new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", wsObjsRefId),
                new int[] {bmlinkIdx});

        qs.appendAnd();

        qs.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", EPMDocument.class,
                "thePersistInfo.theObjectIdentifier.id"), new int[] {bmlinkIdx, epmDocIdx});

        qs.appendAnd();
        // Limits the documents to those whose master id is in the given collection, passed as an
        // id array.
        qs.appendWhere(new SearchCondition(EPMDocument.class, "masterReference.key.id", workspaceObjects.toIdArray()),
                new int[] {epmDocIdx});

        QueryResult qr = PersistenceHelper.manager.find(qs);
        while(qr.hasMoreElements()) {
            Object obj[] = (Object[]) qr.nextElement();

            ObjectIdentifier docId = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class,
                    ((Number) obj[0]).longValue());
            docMasterRefs.add(docId);
        }

        return docMasterRefs;
    }

    private WTCollection getAssociatedParts(WTCollection docs) throws WTException {
        AssociatedObjects associatedObjs = new AssociatedObjects();
        // findEPMRelated is called with the same false argument in both conversion helpers; the
        // result is wrapped in a hash set to drop duplicates.
        Collection partcoll = associatedObjs.findEPMRelated(docs, false);
        return new WTHashSet(partcoll);
    }

    private WTCollection getAssociatedDocs(WTCollection parts) throws WTException {
        AssociatedObjects associatedObjs = new AssociatedObjects();
        Collection doccoll = associatedObjs.findEPMRelated(parts, false);
        return new WTHashSet(doccoll);
    }


    /**
     * Convenience overload: unlimited recursion with the default required links and the default
     * link end classes.
     */
    public static WTCollection getDependencies(Class[] depLinks, Class depCls, WTCollection input, int options, ConfigSpec cs) throws WTException {
        return getDependencies(depLinks, depCls, input, options, cs, RECURSION_INFINITE, defaultRequiredLinks, defaultDependencyLinksClassesMap);
    }


    /**
     * Returns the results of a recursive traversal, of the specified variety of dependencies,
     * across the dependency web, starting with the supplied WTCollection of dependents.
     * @param linkClasses An array of link Class objects representing the classes of inter-object links
     *                    to be followed
     * @param cls The Class representing the type of dependent objects we are returning
     * @param input The objects from which we will begin the dependency navigation, in the format of WTCollection
     * @param options The int defining the dependency options
     * @param cs The configspec applied to the dependent objects
     * @param recursionDepth The number of levels to traverse through the dependency network. '-1'
     *                       represents unlimited recursion; any other value limits the traversal,
     *                       with at least one level always traversed.
     * @param depReqLinks The link classes for which only required links are followed when requested
     * @param depLinkEndClassesMap Maps each link class to its document and master end classes
     */
    public static WTCollection getDependencies(Class[] linkClasses, Class cls, WTCollection input,
            int options, ConfigSpec cs, int recursionDepth, Collection depReqLinks, Map depLinkEndClassesMap)
                throws WTException {

        //SELECT <link endpoint2>
        //FROM       <ep2Cls> ep2,
        //      <ep1Cls> ep1,
        //      <linkCls> link,
        //      masterLink masterLink,
        //      <ep2MasterCls> master,
        //WHERE     (ep1, link, master),
        //      (master, masterLink, ep2)
        //AND   ep1.id in (:ids)

        //find relationships
        Map linkClassQueryMap = new HashMap();
        // The input objects are seeded into the result, so a non-empty input always comes back
        // inside the returned set, with the found dependencies added as ObjectIdentifiers.
        WTSet dependencyKeys = new WTHashSet();
        // A null or empty input returns an empty set before any query is built.
        if (input != null && input.size() > 0) {
            dependencyKeys.addAll(input);
        } else {
            //input WTCollection is empty, return our empty result.
            return dependencyKeys;
        }

        // Option bit 4 skips all navigation; the result then holds only the input objects.
        boolean onlyDeps = (options & 4) == 4;

        if (!onlyDeps) {

            Collection roundObjectIds = input;

            //create queries for the different types of links
            for (int i = 0; i < linkClasses.length; i++) {
                Class linkCls = linkClasses[i];
                Class[] epClasses = (Class[]) depLinkEndClassesMap.get(linkCls);
                // A link class without a two-element end class entry gets no query and is skipped
                // in every round.
                if (epClasses != null && epClasses.length > 1) {
                    // For EPMReferenceLink this builds a query from EPMDocument documents through
                    // the link to a DocumentMaster, then through MasterIteration to the iterations
                    // of cls. The config spec then chooses which iteration of each master is
                    // returned.
                    String query = "SELECT dependsOn FROM "
                            + cls.getName()
                            + " dependsOn, "
                            //the document (ep1)
                            + "     "
                            + epClasses[0].getName()
                            + " document, "
                            + "     wt.vc.MasterIteration masterIteration, "
                            //dependsOn master
                            + "     "
                            + epClasses[1].getName()
                            + " master, "
                            + "     "
                            + linkCls.getName()
                            + " link, "
                            +
                            //join
                            "     ( document, link, master ), "
                            +
                            //join
                            "     ( master, masterIteration, dependsOn ) "
                            //whereclause
                            +
                            "WHERE document.id in (:ids) ";

                    // The required-link filter needs both bit 0x10 and a link class listed in
                    // depReqLinks.
                    if ((options & 0x10) == 0x10 &&
                            depReqLinks.contains(linkCls)) {
                        query += "      and link.required = 1 ";
                    }
                    query += "config spec dependsOn            configSpec(:cs)";

                    linkClassQueryMap.put(linkCls, query);
                } //if there's a problem with the link classes, just forget about those links.
            }

            boolean recurse = true;
            int depth = 0;
            int depthMax = recursionDepth;

            // Each round queries only the frontier of objects found in the previous round; the
            // first round uses the input.
            while (roundObjectIds != null && roundObjectIds.size() > 0 && recurse) {
                Collection newObjectIds = new HashSet();
                //we will itterate though the pre-defined links looking for the specified dependencies
                    for (int i = 0; i < linkClasses.length; i++) {
                    //query using the defined query for the link class
                    Object query = linkClassQueryMap.get(linkClasses[i]);
                    if (query != null) {
                        Query dependencyQuery = new Query((String) query);
                        dependencyQuery.setUseAuthorization(false);
                        // The same query strings are reused each round, and only the :ids and :cs
                        // parameters are rebound.
                        dependencyQuery.setParam("ids", roundObjectIds);
                        dependencyQuery.setParam("cs", cs);
                        List dependentObjects = dependencyQuery.executeList("dependsOn");

                        logger.debug(linkClasses[i].getName() + " dependencies for " + roundObjectIds + " are: ");

                       if (dependentObjects != null && dependentObjects.size() > 0) {

                           for (Iterator j = dependentObjects.iterator(); j.hasNext(); ) {
                            // The result is cast to RevisionControlled, so the cls passed in must
                            // resolve to revision controlled objects.
                            RevisionControlled obj = (RevisionControlled) j.next();
                            logger.debug("   " + obj.getDisplayIdentity().toString());
                            ObjectIdentifier depOid = obj.getPersistInfo().getObjectIdentifier();
                            // add returns false for ids already collected, so known objects never
                            // enter the next frontier; this is what ends unlimited recursion once
                            // no new ids are found.
                            if (dependencyKeys.add(depOid)) {
                                newObjectIds.add(depOid);
                            }
                        }

                    }
                }
            }
                //increment recursion counter

                if (recursionDepth != RECURSION_INFINITE) {
                    depth += 1;
                }

                //reset the roundObjectIds and recursion flag
                roundObjectIds = newObjectIds;
                // Worked cases: depth 2 stops after the second round; depth 0 or any negative
                // other than -1 runs exactly one round, since depthMax <= 0 after the first
                // increment; -1 never reaches this check and runs until a round finds nothing new.
                if (recursionDepth != RECURSION_INFINITE && (depth >= depthMax || depthMax <= 0 )) {
                    recurse = false;
                }
            }
        }
        return dependencyKeys;
    }
}
