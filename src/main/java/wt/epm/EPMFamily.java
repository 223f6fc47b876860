package wt.epm;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.epm.familytable.CompatibleFamilyTables;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMFamilyTableMaster;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.EPMVariantLink;
import wt.epm.structure.LinkProxy;
import wt.epm.structure.NavigateToMasterQuery;
import wt.epm.structure.PLSQLNavigator;
import wt.epm.util.EPMCache;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerRef;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;

/**
 * This class represents an EPMDocument-based family table.
 * A family table defines the instance/generic structure for
 * a set of EPMDocuments.  A family table is comprised of a
 * family table object, one top-level generic EPMDocument,
 * and any number of instances.  This class provides a way
 * for preliminary family table determination.
 */
public class EPMFamily implements Serializable {
    private EPMDocument topLevelGeneric;
    private EPMFamilyTable familyTable;
    private List instances;
    private List incompatibles;
    private boolean complete;
    private List compatibleLinks;
    
    /**
     * Construct a new family object, finding the top-level generic
     * and all instances of the family for the specified family table.
     *
     * @param table The family table.
     * @throws WTException
     */
    public EPMFamily(EPMFamilyTable table) throws WTException {  
        familyTable = table;
        FamilyTableSnapshot snapshot = findFamilyTableMembers(familyTable);
        
        topLevelGeneric = snapshot.topGeneric;
        instances = snapshot.instances;
        
        // assume compatible and complete without validating
        incompatibles = new ArrayList();
        complete = true;
        compatibleLinks = null;
    }
    
    /**
     * Construct a new family object for the specified family table
     * containing the specified objects, without checking the members'
     * masters for completeness.
     *
     * @param table The family table.
     * @param objects The family table objects.
     * @throws WTException
     */
    public EPMFamily(EPMFamilyTable table, Collection objects) throws WTException {
        this(table, objects, false);
    }

    /**
     * Construct a new family object for the specified family table
     * containing the specified objects.  The specified objects may
     * or may not define an actual family table definition.  If the
     * specified objects do not represent a complete family table
     * definition, the completeness of this family object is marked
     * as <em>false</em>.  In either case, the <code>isCompatible()</code>
     * method will indicate whether or not the family is internally
     * compatible.
     *
     * @param table The family table.
     * @param objects The family table objects.
     * @param masters If <em>true</em>, checks the masters
     *          of the referenced members to also determine completeness.
     * @throws WTException
     */
    public EPMFamily(EPMFamilyTable table, Collection objects, boolean masters) throws WTException {
        familyTable = table;
          // A family table that is itself an EPMDocument is its own top-level generic. It is taken
          // out of the caller's collection, which is changed in place, so that it is not also
          // listed as an instance.
          if (table instanceof EPMDocument) {
            topLevelGeneric = (EPMDocument) table;
            if (objects != null) {
                objects.remove(table);
            }
        }
        else {
            EPMDocument topTable = findFamilyTableTopGeneric(table);
            // The table's top generic becomes this family's generic only when the caller supplied
            // it; otherwise the generic stays null. The remove also takes it out of the caller's
            // collection.
            if (objects != null && objects.remove(topTable)) {
                topLevelGeneric = topTable;
            }
            else {
                topLevelGeneric = null;
            }
        }
        // The list is copied, so later changes to it do not reach the caller's collection.
        instances = objects == null ? new ArrayList() : new ArrayList(objects);
        updateIncompatiblesAndCompleteness(masters);
    }

    /**
     * Construct a new family object for the specified family table
     * containing the specified objects.  The specified objects may
     * or may not define an actual family table definition.  If the
     * specified objects do not represent a complete family table
     * definition, the completeness of this family object is marked
     * as <em>false</em>.  In either case, the <code>isCompatible()</code>
     * method will indicate whether or not the family is internally
     * compatible.
     *
     * @param table The family table.
     * @param generic The main generic (maybe <em>null</em>)
     * @param objects The family table objects.
     * @param masters If <em>true</em>, checks the masters
     *          of the referenced members to also determine completeness.
     * @throws WTException
     */
    public EPMFamily(EPMFamilyTable table, EPMDocument generic, Collection objects, boolean masters) throws WTException {
        familyTable = table;
        topLevelGeneric = generic;
        
        instances = objects == null ? new ArrayList() : new ArrayList(objects);
        updateIncompatiblesAndCompleteness(masters);
    }
    
    /**
     * Construct a new family object, the family is defined by the passed in snapshot.
     * If the snapshot data is not a complete family, the family
     * may be marked as not complete.
     *
     * @param snapshot The family table snapshot to define this family.
     * @param masters If <em>true</em>, checks the masters
     *          of the referenced members to also determine completeness.
     * @throws WTException
     */
    public EPMFamily(FamilyTableSnapshot snapshot, boolean masters) throws WTException {
        familyTable = snapshot.familyTable;
        topLevelGeneric = snapshot.topGeneric;
        
        instances = new ArrayList(snapshot.instances);
        updateIncompatiblesAndCompleteness(masters);
    }
     
    
    /**
     * Construct an existing family object from link proxies.
     * @param links The <code>LinkProxy</code> objects.
     * @param autoComplete If <em>true</em>, assume completeness.
     * @throws WTException
     */
    private EPMFamily(Collection links, boolean autoComplete) throws WTException {
        instances = new ArrayList();
        incompatibles = new ArrayList();
        compatibleLinks = null;
        complete = autoComplete;
        Iterator iterator = links.iterator();
        while (iterator.hasNext()) {
            LinkProxy link = (LinkProxy) iterator.next();
            // When roleA resolves only to a master, no iteration passed the config spec. The
            // family is then marked incomplete and the member is skipped rather than cast.
            if (link.getRoleAObject() instanceof EPMDocumentMaster) {
                // roleA object may be an EPMDocumentMaster, not an EPMDocument
                complete = false;
                continue;
            }
            EPMDocument instance = (EPMDocument) link.getRoleAObject();
            instances.add(instance);
            // A link marked as missing still adds its instance, but that instance also counts as
            // incompatible.
            if (link.isMissingLink()) {
                incompatibles.add(instance);
            }
            // The map grouping the links is built by roleB, so every link in one group is expected
            // to have the same roleB; the last one seen becomes the generic.
            topLevelGeneric = (EPMDocument) link.getRoleBObject();
        }
    }
    
    /**
     * Get the family table object itself.
     * @return The family table object.
     */
    public EPMFamilyTable getFamilyTable() {
        return familyTable;
    }
    
    /**
     * Get the top-level generic for this family.
     * The result may be <em>null</em>.
     * @return The top-level generic as an EPMDocument.
     */
    public EPMDocument getGeneric() {
        return topLevelGeneric;
    }
    
    /**
     * Get the instances with this family.
     * @return The list of EPMDocument instances.
     */
    public List getInstances() {
        return instances;
    }
    
    /**
     * Retrieve the family table definition for an EPMDocument.
     * @param object The EPMDocument.
     * @return The EPMFamily definition, or <em>null</em>.
     * @throws WTException
     */
    public static EPMFamily getEPMFamily(EPMDocument object) throws WTException {
        QueryResult links = EPMStructureHelper.service.navigateBothRoles(object, EPMContainedIn.class);
        if (!links.hasMoreElements()) {
            return null;
        }
        EPMContainedIn old = (EPMContainedIn) links.nextElement();
        
        WTCollection doc = new WTArrayList(links.size());
        doc.add(old.getRoleBObjectId());
        
        while (links.hasMoreElements()) {
            old = (EPMContainedIn) links.nextElement();
            doc.add(old.getRoleBObjectId());
        }
        
        Collection separates = new ArrayList();
        Vector all = new Vector();
        splitFamilyTables(doc, all, separates);
        
        // A separate family table wins over any document-based (single) family tables found for
        // the same object.
        if (!separates.isEmpty()) {
            // Taking the latest family table means the family is built from that table's current
            // members, not from the links just navigated.
            return new EPMFamily(EPMFamilyTableHelper.getLatestFamilyTable(separates));
        }
        
        QueryResult fams = new QueryResult(new ObjectVector(all));
        fams = EPMQueryHelper.getLatestCompatible(fams);
        
        // This assumes getLatestCompatible returns at least one element whenever links were found.
        return new EPMFamily((EPMFamilyTable) fams.nextElement());
    }
    
    /**
     * Tests the completeness of this family.
     * @return <em>true</em> if this family is complete.
     */
    public boolean isComplete() {
        return complete;
    }
    
    /**
     * Tests the compatibility of this family.
     * @return <em>true</em> if this family is compatible.
     */
    public boolean isCompatible() {
        return incompatibles.size() == 0;
    }
    
    /**
     * Get the incompatible family members.
     * @return A (possibly empty) list of objects that are not compatible
     * with any other family member.
     */
    public List getIncompatibles() {
        return incompatibles;
    }
    
    /**
     * Finds the compatible generic for this family.  If the family is
     * compatible, its top-level generic is returned; otherwise a generic
     * compatible with all instances is searched for.
     *
     * @return The compatible generic.
     * @throws WTException
     */
    public EPMDocument findCompatibleGeneric() throws WTException {
        // For an incompatible family the search runs over the instances only. The existing generic
        // is ignored, and null is possible.
        return isCompatible() ? topLevelGeneric : findCompatibleGeneric(instances);
    }
    
    /**
     * Get the string representing this family object.
     * @return The debugging string.
     */
    public String toString() {
        StringBuffer separate = new StringBuffer();
        separate.append("Family Table: ");
        separate.append(familyTable.getName());
        separate.append("\n   Generic: ");
        separate.append(getName(topLevelGeneric));
        separate.append("\n   Instances:");
        for (int i=0; i<instances.size(); i++) {
            separate.append("\n      ");
            separate.append(getName((EPMDocument) instances.get(i)));
        }
        return separate.toString();
    }
    
    /**
     * Updates the incompatibles and completeness indicators.
     */
    private void updateIncompatiblesAndCompleteness(boolean masters) throws WTException {
        // special case; no family table -- all members are incompatible
        if (familyTable == null) {
            complete = false;
            // The incompatibles list is the same list object as instances here, so adding the
            // generic below also puts it into the instance list returned by getInstances.
            incompatibles = instances;
            if (topLevelGeneric != null) {
                incompatibles.add(topLevelGeneric);
            }
            return;
        }
        // special case; no generic, no instances
        if (topLevelGeneric == null && instances.isEmpty()) {
            complete = false;
            incompatibles = new ArrayList();
            return;
        }
        // A generic with no instances is treated as incomplete but compatible, and the member
        // query is skipped.
        if (topLevelGeneric != null && instances.isEmpty()) {
        	complete = false;
        	incompatibles = new ArrayList();
        	return;
        }

        
        incompatibles = new ArrayList();
        // Each result row is [member id, member master id]. The master column forces a join to the
        // document table, so only links whose roleA is an EPMDocument are returned.
        QueryResult result = createQueryByFamilyTable(familyTable).returnMemberIds().returnMemberMasterIds().execute();
        long[] ids = new long[result.size()];
        long[] ids2 = new long[result.size()];
        int cnt = 0;
        while (result.hasMoreElements()) {
            Object[] attr = (Object[])result.nextElement();
			// buildId accepts any Number, so the code does not rely on the numeric type the
			// database returns for the id columns.
			ids[cnt] = buildId(attr[0]);
            ids2[cnt] = buildId(attr[1]);
			
			cnt++;
        }

        Collection allMembers = new ArrayList(instances);
        if (topLevelGeneric != null) {
            allMembers.add(topLevelGeneric);
        }

        Iterator iterator = allMembers.iterator();
        int matchedMasterCounter = 0;
        while (iterator.hasNext()) {
            EPMDocument doc = (EPMDocument) iterator.next();
            long docId = getObjectIdAsLong(doc);
            long docMasterId = getObjectMasterIdAsLong(doc);
            // A member whose own iteration id is not linked to the family table is incompatible,
            // even when its master is linked.
            if (!containsId(ids, docId)) {
                incompatibles.add(doc);
            }
            if (masters) {
                // cleanId, not containsId, is used here so that a matched master id is consumed
                // and cannot be counted a second time.
                if (cleanId(ids2, docMasterId)) {
                    matchedMasterCounter++;
                }
            }
        }
        // Completeness means every master the family table links to was matched by one member.
        // cleanId blanks each matched entry, so two members sharing one master count only once.
        // With masters false the masters are not checked, and the family counts as complete.
        complete = !masters || matchedMasterCounter == ids2.length;
    }
    
    private long getObjectIdAsLong(Persistable docObj) {
            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(docObj);
            return oid == null ? -1 : oid.getId();
    }

    private long getObjectMasterIdAsLong(Iterated iterDocObj) {
            if (iterDocObj == null) {
                    return -1;
            }
            WTReference ref = iterDocObj.getMasterReference();
            ObjectIdentifier oid = (ObjectIdentifier) ref.getKey();
            return oid.getId();
    }

    private boolean containsId(long[] ids, long id) {
        // Ids of zero or less come from getObjectIdAsLong for objects that have no identifier yet,
        // and must never count as members.
        if (ids == null || id <= 0) {
            return false;
        }
        for(int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
    
    /** Removes the given ID from a list of IDs.
     * 
     * @param ids The list of IDs
     * @param id The ID to be removed
     * @return <code>true</code> if the ID was removed, <code>false</code> otherwise
     */
    private boolean cleanId(long[] ids, long id) {
        if (ids == null || id <= 0) {
            return false;
        }
        for(int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                // Marking the slot with -1 removes it from later matches without shrinking the
                // array; -1 can never match, because ids of zero or less are rejected above.
                ids[i] = -1;
                return true;
            }
        }
        return false;
    }
    
    private boolean isOldFamilyTable() {
        return familyTable != null && familyTable == topLevelGeneric;
    }
    
    /**
     * Finds a generic that all of the given documents belong to.
     * Compatible family tables are considered first; otherwise the
     * generics containing every given document are searched and the
     * latest compatible one is returned.
     *
     * @param doc The documents to find the generic for.
     * @return The compatible generic, or <em>null</em>.
     * @throws WTException
     */
    private static EPMDocument findCompatibleGeneric(Collection doc) throws WTException {
        if (doc == null || doc.size() == 0) {
            return null;
        }
        
        // If the manager reports compatible family tables, the first entry decides. Its latest
        // table's top generic is returned without checking the other entries.
        Map getCompatibles = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(doc, null);
        if (getCompatibles != null && !getCompatibles.isEmpty()) {
            // just take the first entry
            Iterator iterator = EPMHelper.persistableIterator(getCompatibles.values());
            CompatibleFamilyTables compatibles = (CompatibleFamilyTables) iterator.next();
            return findFamilyTableTopGeneric(EPMFamilyTableHelper.getLatestFamilyTable(compatibles.getCompatibleFamilyTables()));
        }
        
        QuerySpec spec = new QuerySpec(EPMContainedIn.class);
        // Sorting the links by roleB id puts links to the same generic next to each other, which
        // the counting loop below depends on.
        spec.appendOrderBy(new OrderBy(new ClassAttribute(EPMContainedIn.class, "roleBObjectRef.key.id"), false),new int[] {0});
        QueryResult result = EPMStructureHelper.service.navigate(new QueryResult(new ObjectVector(new Vector(doc))), EPMContainedIn.class, "containedIn", spec, false);
        if (result.size() == 0) {
            return null;
        }
        int cnt = 1;
        EPMContainedIn curr = (EPMContainedIn) result.nextElement();
        EPMContainedIn prev = null;
        ArrayList genericList = new ArrayList();
        while (result.hasMoreElements()) {
            prev = curr;
            curr = (EPMContainedIn) result.nextElement();
            // groups same id together
            if (curr.getRoleBObjectRef().getKey().equals(prev.getRoleBObjectRef().getKey())) {
                cnt++;
                continue;
            }
            // Example: for three documents, the sorted roleB ids 7,7,7,9,9 add only generic 7.
            if (cnt == doc.size()) {
                genericList.add(prev.getRoleBObjectRef().getKey());
            }
            cnt = 1;
        }
        // The last group has no following element to close it, so it is checked here after the
        // loop.
        if (cnt == doc.size()) {
            genericList.add(curr.getRoleBObjectRef().getKey());
        }
        if (genericList.size() == 0) {
        	return null;
        }
        
        ObjectIdentifier[] oids = (ObjectIdentifier[]) genericList.toArray(new ObjectIdentifier[0]);
        QueryResult docs = EPMQueryHelper.findObjects(oids);
        // Several generics may contain all the documents; only the latest compatible one is
        // returned.
        QueryResult compatible = EPMQueryHelper.getLatestCompatible(docs);
        return (EPMDocument) compatible.nextElement();
    }
    
    /**
     * Generates the EPMFamily objects from all of the EPMDocuments in
     * the specified query result.
     * @param result A query result containing EPMDocument objects.
     * @return The query result containing EPMFamily objects.
     * @throws WTException
     */
    public static QueryResult findFamilies(QueryResult result) throws WTException {
        return findFamilies(result, false);
    }
    
    /**
     * Generates the EPMFamily objects from all of the EPMDocuments in
     * the specified query result.
     * @param result A query result containing EPMDocument objects.
     * @param masters If <em>true</em>, checks the masters
     *          of the referenced members to also determine completeness.
     * @return The query result containing EPMFamily objects.
     * @throws WTException
     */
    public static QueryResult findFamilies(QueryResult result, boolean masters) throws WTException {
    	return findFamilies(result, masters, false);
    }

    /**
     * Generates the EPMFamily objects from all of the EPMDocuments in
     * the specified query result.
     * @param result A query result containing EPMDocument objects.
     * @param masters If <em>true</em>, checks the masters
     *          of the referenced members to also determine completeness.
     * @param considerAll If <em>true</em>, <code>Boolean.FALSE</code> is passed
     *          to the selection of the latest family table, otherwise <em>null</em>.
     * @return The query result containing EPMFamily objects.
     * @throws WTException
     */
    public static QueryResult findFamilies(QueryResult result, boolean masters, boolean considerAll) throws WTException {
    	return findFamilies(result,  masters,  considerAll, null);
    }
    /**
     * Generates the EPMFamily objects from all of the EPMDocuments in
     * the specified query result.
     * @param result A query result containing EPMDocument objects.
     * @param masters If <em>true</em>, checks the masters
     *          of the referenced members to also determine completeness.
     * @param considerAll If <em>true</em>, <code>Boolean.FALSE</code> is passed
     *          to the selection of the latest family table, otherwise <em>null</em>.
     * @param containerRef if containerRef is not null, project family tables are only
     *          considered when they are in the same project container
     * 
     * @return The query result containing EPMFamily objects.
     * @throws WTException
     */
    public static QueryResult findFamilies(QueryResult result, boolean masters, boolean considerAll, WTContainerRef containerRef) throws WTException {
        result = EPMQueryHelper.filterObjects(result, EPMDocument.class);
        if (!result.hasMoreElements()) {
            return new QueryResult();
        }
        QueryResult again = new QueryResult();
        
        // Link to Family Table.
        QuerySpec spec = new QuerySpec();
        int link = spec.addClassList(EPMContainedIn.class, true);
        int fam = spec.addClassList(EPMSepFamilyTable.class, true);
        // The roleA condition takes every document id in the input, so the query joins each
        // document to its separate family tables in one round trip.
        SearchCondition sc = new SearchCondition(EPMContainedIn.class, "roleAObjectRef.key.id", EPMQueryHelper.extractIds(result.getObjectVectorIfc().getVector()));
        spec.appendWhere(sc, new int[] { link });
        spec.appendAnd();
        sc = new SearchCondition(new ClassAttribute(EPMContainedIn.class, "roleBObjectRef.key.id"), "=", new ClassAttribute(EPMSepFamilyTable.class, "thePersistInfo.theObjectIdentifier.id"));
        spec.appendWhere(sc, new int[] { link, fam });
        
        // Can be multiple members with same ft.
        // There can be other members in the same family.
        
        QueryResult fams = PersistenceHelper.manager.find(spec);
        
        // mapping used to get the EPMDocument object by id.
        Map docmap = EPMHelper.indexById(result.getObjectVectorIfc().getVector());
        
        Map singleDocMap = new WTKeyedHashMap();  // family table master -> member documents
        Map singleDocMap2 = new WTKeyedHashMap(); // member document -> family tables
        while (fams.hasMoreElements()) {
            Object[] attr = (Object[])fams.nextElement();
            EPMContainedIn conLink = (EPMContainedIn)attr[0];
            EPMFamilyTable ft = (EPMFamilyTable)attr[1];
            
            // Grouping is done by family table master rather than by iteration, so documents
            // linked to different iterations of one table end up in the same family.
            EPMFamilyTableMaster ftMaster = ft.getFamilyTableMaster();
            if (ftMaster == null)
            {
                // skip family tables without a master
            	continue;
            }
            // doc is null if the link's roleA id is not in the input; such a null would then go
            // into both maps.
            EPMDocument doc = (EPMDocument)docmap.get(conLink.getRoleAObjectRef().getKey());
            WTList singleDocs = (WTList)singleDocMap.get(ftMaster);
            if (singleDocs == null) {
                singleDocs = new WTArrayList();
                singleDocMap.put(ftMaster, singleDocs);
            }
            singleDocs.add(doc);
            
            WTList ftsPerSingleDoc = (WTList)singleDocMap2.get(doc);
            if (ftsPerSingleDoc == null) {
            	ftsPerSingleDoc = new WTArrayList();
            	singleDocMap2.put(doc, ftsPerSingleDoc);
            }
            ftsPerSingleDoc.add(ft);
        }
        boolean checkCnt = false;
        if (containerRef != null) {
        	checkCnt = EPMContainerHelper.isProject(containerRef);
        }
        
        for (Iterator i = singleDocMap.entrySet().iterator(); i.hasNext(); ) {
        	// keep the family tables shared by all members of this family
        	
        	Map.Entry value = (Map.Entry)i.next();
        	WTList doclist = (WTList)value.getValue();
        	
        	// The first member's tables serve as the candidates; a table is kept only if every
        	// other member in the group also links to it.
        	WTList ftsPerDocFirstMemberOfFamily = (WTList)singleDocMap2.get((EPMDocument)((WTReference)doclist.get(0)).getObject());
        	
        	Iterator singleDocMapFTCount = ftsPerDocFirstMemberOfFamily.persistableIterator();
        	
        	// take the first member's family tables and check that each other member has them too
        	WTList fts = new WTArrayList();
        	while (singleDocMapFTCount.hasNext()) {
        		EPMFamilyTable ft = (EPMFamilyTable) singleDocMapFTCount.next();
        		
        		boolean compatibleFTInFamily = true;
        		// So FT is compatible for all documents in ftm set for this family
        		for (int docCnt = 1; docCnt < doclist.size(); ++docCnt) {
        			WTList ftsForDoc = (WTList)singleDocMap2.get((EPMDocument)((WTReference)doclist.get(docCnt)).getObject());
        			compatibleFTInFamily = compatibleFTInFamily && ftsForDoc.contains(ft);
        		}
        		boolean isProjectFT = false;
        		WTContainerRef ftCnt = ft.getContainerReference(); 
        		if (containerRef != null) {
        		   isProjectFT = EPMContainerHelper.isProject(ft.getContainerReference());
        		}
        		// project family tables only count when in the same project as containerRef
        		if (compatibleFTInFamily && (containerRef == null || !isProjectFT || (checkCnt && isProjectFT && EPMContainerHelper.isSameContainer(containerRef, ftCnt)) )) {
        			fts.add(ft);
        		}
        	}
        	// fts may be empty when no table passes the filters. chosenFT is then whatever
        	// getLatestFamilyTable returns for an empty list, and the family is built with it.
        	EPMSepFamilyTable chosenFT = EPMFamilyTableHelper.getLatestFamilyTable(fts,(considerAll ? new Boolean(false): null));
        	FamilyTableSnapshot familyTableSnapshot = new FamilyTableSnapshot();
        	familyTableSnapshot.familyTable = chosenFT;
        	Iterator docitr = doclist.persistableIterator();
        	while( docitr.hasNext()) {
        		EPMDocument doc = (EPMDocument) docitr.next();
        		// A document that is both generic and instance is a nested generic and goes into
        		// the instance list. If several top generics appear, the last one wins.
        		if (doc.isGeneric() && ! doc.isInstance()) {
        			familyTableSnapshot.topGeneric = doc;
        		}else {
        			familyTableSnapshot.instances.add(doc);
        		}
        	}
        	again.getObjectVectorIfc().getVector().add(new EPMFamily(familyTableSnapshot, masters));

        }

        return again;
    }
    
    /**
     * Retrieves all of the EPMContainedIn links for the members of this
     * family.
     * @return The list of EPMContainedIn links.
     * @throws WTException
     */
    public List getCompatibleLinks() throws WTException {
        // The links are cached only for a compatible family. For an incompatible family an empty
        // list is rebuilt on every call and is not stored.
        if (compatibleLinks != null) {
            return compatibleLinks;
        }
        List links = new ArrayList();
        if (isCompatible()) {
            QuerySpec spec = new QuerySpec();
            int link = spec.addClassList(EPMContainedIn.class, true);
            // Links are limited to those pointing at this family table and whose roleA is one of
            // the current members.
            SearchCondition sc = new SearchCondition(EPMContainedIn.class, "roleBObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(familyTable).getId());
            spec.appendWhere(sc, new int[] { link });
            List members = getAllMembers(Collections.singleton(this));
           
            spec.appendAnd();
            sc = new SearchCondition(EPMContainedIn.class, "roleAObjectRef.key.id", EPMQueryHelper.extractIds(members));
            spec.appendWhere(sc, new int[] { link });
            links.addAll(EPMQueryHelper.extractObjects(PersistenceHelper.manager.find(spec), 0).getObjectVectorIfc().getVector());
            this.compatibleLinks = links;
        }
        return links;
    }
    
    /**
     * Get the current top-level generic.
     *
     * @param doc The member of a family.
     * @param containerRef A container context.
     * @return The top-level generic.
     * @throws WTException
     */
    public static EPMDocument getGeneric(EPMDocument doc, WTContainerRef containerRef) throws WTException {
        QueryResult result = EPMStructureHelper.service.navigateContainedIn(doc, null, true);
        // Only a null result returns early; an empty result goes on and yields null from the final
        // check.
        if (result == null) {
            return null;
        }
        
        Vector singles = new Vector();
        Collection separates = new ArrayList();
        QueryResult fams;
        splitFamilyTables(result, singles, separates);
        // Separate family tables are replaced by their top generics, so that only documents are
        // compared when choosing the latest compatible generic.
        if (separates.size() > 0) {
            singles.addAll(findFamilyTableTopGenerics(separates).values());
        }
        
        result = new QueryResult(new ObjectVector(singles));
        if (containerRef == null) {
            fams = EPMQueryHelper.getLatestCompatible(result);
        }
        else {
            fams = EPMQueryHelper.getLatestCompatible(result, containerRef);
        }
        
        return fams.hasMoreElements() ? (EPMDocument) fams.nextElement() : null;
    }
    
    /**
     * Get all of the members of each specified family.
     *
     * @param families The families to get all members for.
     * @return The combined list of family members.
     */
    public static List getAllMembers(Collection families) {
        List all = new ArrayList();
        Iterator iterator = families.iterator();
        while (iterator.hasNext()) {
            EPMFamily family = (EPMFamily) iterator.next();
            all.addAll(family.getInstances());
            if (family.getGeneric() != null) {
                all.add(family.getGeneric());
            }
        }
        return all;
    }
    
    /**
     * Get all of the instances for each specified family.
     *
     * @param families The families to get all instances for.
     * @return The combined list of family instances.
     */
    public static List getAllInstances(Collection families) {
        List all = new ArrayList();
        Iterator iterator = families.iterator();
        while (iterator.hasNext()) {
            EPMFamily family = (EPMFamily) iterator.next();
            all.addAll(family.getInstances());
        }
        return all;
    }
    
    /**
     * Returns a list of EPMFamily with generic and instances for the given documents.
     *
     * @param inPairs The list of EPMDocuments.
     * @param configSpec The configuration context for searching.
     * @return The list of found family structures.
     * @throws WTException
     */
    public static List findFamilies(Collection inPairs, ConfigSpec configSpec) throws WTException {
        List documents = EPMHelper.filterObjects(inPairs, EPMDocument.class);
        
        List inInstances = findInstances(documents, configSpec);   // returns List<EPMFamily>
        // Documents already found as generics of their own families are removed, so only the
        // remaining ones are looked up as possible instances.
        List outGenerics = findGenerics(EPMHelper.difference(documents, getAllMembers(inInstances)), configSpec); // documents not yet found as members
       
        
        if (outGenerics.size() > 0) {
            // Both ends of each instance-to-generic link are collected, and their families are
            // then built as generics. This way a document found as an instance brings in its
            // generic's whole family.
            List generics = LinkProxy.getRoleObjects(outGenerics, LinkProxy.RoleB);
            generics.addAll(LinkProxy.getRoleObjects(outGenerics, LinkProxy.RoleA));
            
            inInstances.addAll(findInstances(generics, configSpec));
        }
        return inInstances;
    }
    
    /**
     * Builds the families of the given documents as generics.
     *
     * @param doc The EPMDocuments to find instances for.
     * @param configSpec The configuration context for searching.
     * @return The families per generic.
     * @throws WTException
     */
    private static List findInstances(Collection doc, ConfigSpec configSpec) throws WTException {
        // do not call Iteration fcns on an empty list!!!!
        if (doc.size() == 0) {
            return new ArrayList();
        }
        List links = PLSQLNavigator.navigateIterationToMaster(new NavigateToMasterQuery(EPMQueryHelper.extractIds(doc), EPMContainedIn.class, LinkProxy.RoleA));
        if (links.size() == 0) {
            return new ArrayList();
        }
        // Only the input documents whose master appears in the navigated links are cached, so the
        // config spec filter checks only those candidates.
        List docs = filterByMaster(doc, EPMHelper.extractObjects(links, 1));
        
        EPMCache.IterationCache cachedDocuments = new EPMCache.IterationCache(configSpec);
        cachedDocuments.add(docs);
        
        // Filtering on roleA keeps, for each master, the iteration chosen by the config spec. The
        // cache is then filled with those objects so that the families use them without reloading.
        Collection newLinks = PLSQLNavigator.filterByConfigSpec(links, LinkProxy.RoleA, cachedDocuments, true);
        LinkProxy.cacheRoleObjects(newLinks, LinkProxy.RoleA, cachedDocuments.objects());
        // roleB is the input document itself, so each family is grouped under the given generic.
        LinkProxy.cacheRoleObjects(newLinks, LinkProxy.RoleB, doc);
        return buildFamilies(newLinks, true);
    }
    
    /**
     * Get the links to the generics of the given documents.
     *
     * @param doc The EPMDocuments to find generics for.
     * @param configSpec The configuration context for searching.
     * @return The links filtered by the config spec.
     * @throws WTException
     */
    private static List findGenerics(Collection doc, ConfigSpec configSpec) throws WTException {
        // do not call Iteration fcns on an empty list!!!!
        if (doc.size() == 0) {
            return new ArrayList();
        }
        List links = navigateIterationToMaster(doc);
        if (links.size() == 0) {
            return new ArrayList();
        }
        // The input documents are filtered by roleB master ids. A document is cached only when it
        // is also the generic master of some link.
        List docs = filterByMaster(doc, EPMHelper.extractObjects(links, 1));
        
        EPMCache.IterationCache cachedDocuments = new EPMCache.IterationCache(configSpec);
        cachedDocuments.add(docs);
        // Here roleB is filtered, so the generic's iteration is picked by the config spec while
        // roleA keeps the given instance.
        Collection newLinks = PLSQLNavigator.filterByConfigSpec(links, LinkProxy.RoleB, cachedDocuments, true);
        
        LinkProxy.cacheRoleObjects(newLinks, LinkProxy.RoleA, doc);
        LinkProxy.cacheRoleObjects(newLinks, LinkProxy.RoleB, cachedDocuments.objects());
        
        return (List) newLinks;
    }
    
    /**
     * Navigates the EPMContainedIn links from the given documents (roleA)
     * to the masters of the roleB documents.
     *
     * @param instances Collection of EPMDocument to be navigated to master.
     * @return List of pairs of a link proxy and the roleB document's master id.
     * @throws WTException
     */
    public static List navigateIterationToMaster(Collection instances) throws WTException {
        List links = new ArrayList();
        if (instances.size() > 0) {
            long[] ids = EPMQueryHelper.extractIds(instances);
            Class conLinkClass = EPMContainedIn.class;
            Class docClass = EPMDocument.class;
            QuerySpec spec = new QuerySpec();
            int linkIndex = spec.addClassList(conLinkClass, false);
            int docIndex = spec.addClassList(docClass, false);
            // select the link's role ids, the link id and the roleB master id
            spec.appendSelectAttribute("roleAObjectRef.key.id", linkIndex, false);
            spec.appendSelectAttribute("roleBObjectRef.key.id", linkIndex, false);
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", linkIndex, false); 
            spec.appendSelectAttribute("masterReference.key.id", docIndex, false);
            // join roleB of the con link to the document
            SearchCondition sc = new SearchCondition(new ClassAttribute(conLinkClass, "roleBObjectRef.key.id"), "=",
                                                 new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id"));
            spec.appendWhere(sc, new int[]{ linkIndex, docIndex });
            
            spec.appendAnd();
            // restrict to links whose roleA is one of the given documents
            sc = new SearchCondition(conLinkClass, "roleAObjectRef.key.id", ids);
            
            spec.appendWhere(sc, new int[] { linkIndex });
            QueryResult result = PersistenceHelper.manager.find(spec);
            if (result != null) {
                while (result.hasMoreElements()) {
                    Object[] obj = (Object[])result.nextElement();
                    // Each row is [roleA id, roleB id, link id, roleB master id]. The link proxy
                    // holds ids only, and the master id is paired with it for filterByMaster.
                    LocalLinkProxy link = new LocalLinkProxy(buildObjectId(docClass, obj[0]),
                                                             buildObjectId(docClass, obj[1]),
                                                             buildObjectId(conLinkClass, obj[2]));
                    ObjectIdentifier masterObjectId = buildObjectId(EPMDocumentMaster.class, obj[3]);
                    links.add(new Object[] {link, masterObjectId});
                }
            }
        }
        return links; 
    }
    
    /**
     * Builds an object id from a raw numeric id, which may be
     * returned as any <code>Number</code> type.
     *
     * @param rawId The raw object id.
     * @return The object id as a long primitive.
     * @throws WTException
     */
    public static long buildId(Object rawId) throws WTException {
        // Any numeric column type is accepted; a null or non-numeric value throws a runtime
        // exception here instead of a WTException.
        return ((Number)rawId).longValue();
    }
    
    /**
     * Builds an object identifier from a raw numeric id.
     *
     * @param cls object class.
     * @param rawId The raw object id.
     * @return An object identifier.
     * @throws WTException
     */
    public static ObjectIdentifier buildObjectId(Class cls, Object rawId)  throws WTException {
        long id = buildId(rawId);
        return ObjectIdentifier.newObjectIdentifier(cls, id);
    }
    
    private static class LocalLinkProxy extends LinkProxy {
        protected LocalLinkProxy(QueryKey roleA, QueryKey roleB, ObjectIdentifier filingLinkId) throws WTException {
            super(roleA, roleB, filingLinkId);
        }
    }
    
    /**
     * Groups the link proxies by roleB and builds a family for each group.
     *
     * @param links The LinkProxy objects.
     * @param autoComplete If <em>true</em>, assume completeness.
     * @return The built families.
     * @throws WTException
     */
    private static List buildFamilies(Collection links, boolean autoComplete) throws WTException {
        Map roleB = LinkProxy.sortByRole(links, LinkProxy.RoleB);
        List fams = new ArrayList();
        for (Iterator iterator = roleB.values().iterator(); iterator.hasNext(); ) {
            fams.add(new EPMFamily((List) iterator.next(), autoComplete));
        }
        return fams;
    }
    
    /**
     * Uses the list of master IDs to filter the list of objects.
     *
     * @param collIterable The list of objects to filter by master ID.
     * @param masterIds  The master object id for filtering.
     * @return The results of the filtering by master.
     * @throws WTException
     */
    private static List filterByMaster(Collection collIterable, Collection masterIds) throws WTException {
        List filtered = new ArrayList();
        Set masterSet = new HashSet(masterIds);
        
        Iterator toCheckIt = EPMHelper.persistableIterator(collIterable);
        while (toCheckIt.hasNext()) {
            Iterated obj = (Iterated) toCheckIt.next();
            // Matching is by master key, so any iteration of a listed master passes.
            if (masterSet.contains(obj.getMasterReference().getKey())) {
                filtered.add(obj);
            }
        }
        return filtered;
    }
    
    /**
     * Builds a map from master ids to the documents of the query results.
     *
     * @param result The result of the query, as document id / master id rows.
     * @param result2 The document results used in the query.
     * @return The documents grouped by master id.
     * @throws WTException
     */
    private static Map groupByFamily(QueryResult result, QueryResult result2) throws WTException {
        
        HashMap roleBtoRoleA = new HashMap();
        while (result2.hasMoreElements()) {
            EPMDocument obj = (EPMDocument) result2.nextElement();
            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
            roleBtoRoleA.put(oid, obj);
        }
        // result2 is reset after indexing, so the caller can iterate it again.
        result2.reset();
        
        // Build a map of master keys to documents.
        Map keysToNoMaster = new HashMap();
        while (result.hasMoreElements()) {
            Object[] attr = (Object[]) result.nextElement();
            // The ids are cast to BigDecimal, so this needs the database to return them in that
            // type; another Number type would throw ClassCastException.
            ObjectIdentifier mid = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, ((BigDecimal) attr[1]).longValue());
            ObjectIdentifier toid = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((BigDecimal) attr[0]).longValue());
            List roleAmember = (List)keysToNoMaster.get(mid);
            if (roleAmember == null)
            {
            	roleAmember = new ArrayList();
            	keysToNoMaster.put(mid, roleAmember);
            }
            
            // Rows whose document id is missing from result2 still create an empty list for their
            // master.
            if (roleBtoRoleA.get(toid) != null){
            	roleAmember.add(roleBtoRoleA.get(toid));
            }
         	
        }
        return keysToNoMaster;
    }
    
    /**
     * Gets a string representing the family object.
     *
     * @param obj The object
     * @return The object as a string.
     */
    private static String getName(EPMDocument obj) {
        if (obj == null) {
            return "";
        }
        // Any lookup failure is shown as an empty name, so toString never throws because of one
        // member.
        try {
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier(obj);
            if (versionId == null) {
                versionId = VersionIdentifier.newVersionIdentifier();
            }
            IterationIdentifier itrId = VersionControlHelper.getIterationIdentifier(obj);
            if (itrId == null) {
                itrId = IterationIdentifier.newIterationIdentifier();
            }
            StringBuffer vIterId = new StringBuffer(versionId.getValue());
            vIterId.append('.');
            vIterId.append(itrId.getValue());
            return obj.getNumber() + " " +  vIterId.toString();
        } catch (WTException wte) {
            return "";
        }
    }
    
    /**
     * Separates the query result into single (EPMDocument) family tables
     * and separate family tables.
     * @param fams The query result from which to extract.
     * @param singles The objects separated as single family tables.
     * @param separates The objects separated as separate family tables.
     * @throws WTException
     */
    public static void splitFamilyTables(QueryResult fams, Collection singles, Collection separates) throws WTException {
        splitFamilyTables(fams != null ? fams.getObjectVectorIfc().getVector() : null, singles, separates);
    }
    
    /**
     * Separates the given family tables into single (EPMDocument) family
     * tables and separate family tables.
     * @param fams The family tables to separate.
     * @param singles The optional collection of single tables, or <em>null</em>.
     * @param separates The optional collection of separate tables, or <em>null</em>.
     * @throws WTException
     */
    public static void splitFamilyTables(Collection fams, Collection singles, Collection separates) throws WTException {
        if (fams != null && fams.size() > 0) {
            Iterator iterator = EPMHelper.persistableIterator(fams);
            while (iterator.hasNext()) {
                EPMFamilyTable fam = (EPMFamilyTable) iterator.next();
                // Objects of neither kind, or with a null target collection, are dropped without
                // notice.
                if (separates != null && fam instanceof EPMSepFamilyTable) {
                    separates.add(fam);
                }
                else if (singles != null && fam instanceof EPMDocument) {
                    singles.add(fam);
                }
            }
        }
    }
    
    public static class FamilyTableSnapshot {
        public EPMFamilyTable familyTable = null;
        public EPMDocument topGeneric = null;
        public List instances = new ArrayList();
    }
    
    /**
     * Retrieves the members of the specified family tables.
     * @param familyTables The family tables to retrieve members from. 
     * @return The list of family table members.
     * @throws WTException
     */
    public static List getFamilyTableMembersList(Collection familyTables)
        throws WTException
    {
    	List familyTableMembers = new Vector();
        
        if (familyTables != null && familyTables.size() > 0) {
            FamilyTableQueryByFamilyTable query = createQueryByFamilyTables(familyTables, null, false);
            query.returnMembers();
            
            QueryResult result = query.execute();
            if (result != null && result.size() > 0) { 
                familyTableMembers = EPMHelper.extractObjects(result.getObjectVectorIfc().getVector(),
                                                                        0);
            }
            
        }
        return familyTableMembers;
    }
    
    /**
     * Find the family table members of a family table.
     *
     * @param familyTable The family table to analyze.
     * @return Family table snapshot.
     * @throws WTException
     */
    public static FamilyTableSnapshot findFamilyTableMembers(EPMFamilyTable familyTable)
        throws WTException
    {
        if (familyTable == null) {
            return null;
        }
        Map map = findFamilyTableMembers(Collections.singleton(familyTable));
        // When the table has no members, an empty snapshot with a null familyTable is returned
        // rather than null, so callers can read its fields.
        return map.size() > 0 ? (FamilyTableSnapshot)map.values().iterator().next() : new FamilyTableSnapshot();
    }
    
    /**
     * Retrieves the members of the specified family tables as snapshots.
     * @param familyTables The family tables to retrieve members from. 
     * @return The snapshots, keyed by family table.
     * @throws WTException
     */
    public static Map findFamilyTableMembers(Collection familyTables)
        throws WTException
    {
        Map map = new HashMap();
        
        if (familyTables != null && familyTables.size() > 0) {
            Map tmpMap = new HashMap();
            // tmpMap is filled by extractIds with id-to-object entries. Result rows carry only the
            // table id, and that map converts them back to the table objects.
            FamilyTableQueryByFamilyTable query = createQueryByFamilyTables(familyTables, tmpMap, true);
            query.returnMembers().
                  returnMemberStatus();
            QueryResult result = query.execute(); // 0 = family table id, 1 is members, 2 is status
            if (result != null) {
                while (result.hasMoreElements()) {
                    Object[] obj = (Object[])result.nextElement();
                    EPMFamilyTable familyTable = (EPMFamilyTable)id2Persistable(obj[0], tmpMap);
                    if (familyTable != null) {
                        FamilyTableSnapshot snapshot = (FamilyTableSnapshot)map.get(familyTable);
                        if (snapshot == null) {
                            snapshot = new FamilyTableSnapshot();
                            snapshot.familyTable = familyTable;
                            map.put(familyTable, snapshot);
                        }
                        // Column 2 is the raw familyTableStatus; a nested generic goes into
                        // instances.
                        if (isTopGeneric(obj[2])) {
                            snapshot.topGeneric = (EPMDocument)obj[1];
                        } else {
                            snapshot.instances.add(obj[1]);       	
                        }
                    }
                }
            }
        }
        return map;
    }
    
    /**
     * Retrieves the top-level generic for a family table.
     * If the specified family table does not define a family
     * object, <em>null</em> is returned.
     * @param familyTable The family table to retrieve the top generic from. 
     * @return The top level generic, or <em>null</em>.
     * @throws WTException
     */
    public static EPMDocument findFamilyTableTopGeneric(EPMFamilyTable familyTable) throws WTException {
        if (familyTable == null) {
            return null;
        }
        Map result = findFamilyTableTopGenerics( Collections.singleton(familyTable));
        // Only the first value of a one-entry map is used; null means the table has no member
        // whose status is exactly generic.
        return result.size() > 0 ? (EPMDocument)result.values().iterator().next() : null;
    }
    
    /**
     * Retrieves the top-level generic for all family tables.
     * If the specified family table does not define a family
     * object, it is not included in the results and its
     * defined top-level generic is considered to be <em>null</em>.
     * @param familyTables The family tables to retrieve the top generics from. 
     * @return The top level generics, as a collection of key/values pairs.
     * @throws WTException
     */
    public static WTKeyedMap findFamilyTableTopGenerics(Collection familyTables) throws WTException {
        WTKeyedMap topGenerics = null;
        if (familyTables != null && familyTables.size() > 0) {
            topGenerics = new WTKeyedHashMap(familyTables.size());
			HashMap tmpMap = new HashMap();
            FamilyTableQueryByFamilyTable query = createQueryByFamilyTables(familyTables, tmpMap, true);
            query.returnMembers().
                  onlyTopGenerics();
                  
       	    QueryResult fams = query.execute();
       	    if (fams != null) {
       	    	while (fams.hasMoreElements()) {
       	    		Object[] attr = (Object[]) fams.nextElement();
                    EPMFamilyTable ft = (EPMFamilyTable) id2Persistable(attr[0], tmpMap);
                    if (ft != null) {
                    	topGenerics.put(ft, (EPMDocument) attr[1]);
                    }
       	    	}
       	    }
        }
        // An empty map rather than null is returned for null or empty input.
        return topGenerics == null ? new WTKeyedHashMap() : topGenerics;
    }
    
    /**
     * Find the family table instances of a family table.
     *
     * @param familyTable The family table to analyze.
     * @return Family table snapshot.
     * @throws WTException
     */
    public static FamilyTableSnapshot findFamilyTableInstances(EPMFamilyTable familyTable)
        throws WTException
    {
        if (familyTable == null) {
            return null;
        }
        Map map = findFamilyTableInstances(Collections.singleton(familyTable));
        return map.size() > 0 ? (FamilyTableSnapshot)map.values().iterator().next() : new FamilyTableSnapshot();
    }
    
    /**
     * Retrieves all of the instances for the family tables.
     * Family tables without instances are not included; the
     * result is never <em>null</em>.
     * @param familyTables The family tables to retrieve the instances from.
     * @return The instance snapshots, keyed by family table.
     * @throws WTException
     */
    public static Map findFamilyTableInstances(Collection familyTables) throws WTException {
        Map instances = null;
        if (familyTables != null && familyTables.size() > 0) {
            instances = new HashMap();
			HashMap tmpMap = new HashMap();
            FamilyTableQueryByFamilyTable query = createQueryByFamilyTables(familyTables, tmpMap, true);
            query.returnMembers().
                  onlyInstances();
                  
       	    QueryResult fams = query.execute();
       	    if (fams != null) {
       	        while (fams.hasMoreElements()) {
       	            Object[] attr = (Object[]) fams.nextElement();
       	            EPMFamilyTable ft = (EPMFamilyTable) id2Persistable(attr[0], tmpMap);
       	            if (ft != null) {
       	                FamilyTableSnapshot snapshot = (FamilyTableSnapshot)instances.get(ft);
                        if (snapshot == null) {
                            snapshot = new FamilyTableSnapshot();
                            snapshot.familyTable = ft;
                            instances.put(ft, snapshot);
       	                }
       	                EPMDocument doc = (EPMDocument) attr[1];
       	                snapshot.instances.add(doc);
                    }
       	        }
       	    }
        }
        return instances == null ? new HashMap() : instances;
    }
    
    /**
     * Creates a family table query builder by family table.
     *
     * @param familyTable The target family table.
     * @return The family table query builder.
     * @throws WTException
     */
    public static FamilyTableQueryByFamilyTable createQueryByFamilyTable(EPMFamilyTable familyTable)
        throws WTException
    {
        return new FamilyTableQueryByFamilyTable(familyTable);
    }
    
    /**
     * Creates a family table query builder by family table.
     *
     * @param familyTables The target family tables.
     * @param tmpMap A map for temporary caching.
     * @param useIdKey <em>true</em> to select the family table id as the first result column.
     * @return The family table query builder.
     * @throws WTException
     */
    public static FamilyTableQueryByFamilyTable createQueryByFamilyTables(Collection familyTables, Map tmpMap, boolean useIdKey)
        throws WTException
    {
        return new FamilyTableQueryByFamilyTable(familyTables, tmpMap, useIdKey);
    }
    
    /**
     * Family table query builder by family table.
     */
    public static class FamilyTableQueryByFamilyTable {
        public static final Class conLinkClass = EPMContainedIn.class;
        public static final Class varLinkClass = EPMVariantLink.class;
        public static final Class familyTableClass = EPMSepFamilyTable.class;
        public static final Class documentClass = EPMDocument.class;
        
        // family table status values: generic, and instance
        private static final Integer[] GENERIC =  new Integer[] { new Integer(2) };
        /**
         * Statuses 1 and 3 both carry the instance bit, so an instance query also returns generics
         * that are nested instances; status 2 alone is the top-level generic.
         */
        private static final Integer[] INSTANCE =  new Integer[] {
                new Integer(1),
                new Integer(3)
        };
        
        protected Collection sourceCollection = null;
        protected Map sourceMap = null;
        
        protected QuerySpec query = null;
        // Join index for family table to member links.  Set by initialize().
        protected int memberConLinkIndex = -1;
        
        // Join index for member links to members.  Valid index after a call to returnMembers(). 
        private int memberIndex = -1;
        
        // Join index for variant links.
        private int varLinkIndex = -1;
        
        /**
         * Constructor.
         * @param familyTable The source family table.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable(EPMFamilyTable familyTable) throws WTException {
            // A null table gives a null source collection, and that is passed straight to
            // extractIds.
            this(familyTable == null ? null : Collections.singleton(familyTable), null, false);
        }
        
        /**
         * Constructor.
         * @param familyTables The collection of source family table.
         * @param tmpMap A map that can be used for temporary caching.
         * @param useIdKey <em>true</em> to select the family table id as the first result column.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable(Collection familyTables, Map tmpMap, boolean useIdKey)
            throws WTException
        {
            this(familyTables, tmpMap);
            initialize(useIdKey);
        }
        
        /**
         * Internal constructor for FamilyTableQueryByMember.
         * @param familyTables The collection of source family table.
         * @param tmpMap A map that can be used for temporary caching.
         * @throws WTException
         */
        protected FamilyTableQueryByFamilyTable(Collection familyTables, Map tmpMap)
            throws WTException
        {
            sourceCollection = familyTables;
            sourceMap = tmpMap;
        }
        
        /**
         * Initializes the query from family tables to members.
         * @param useIdKey <em>true</em> to select the family table id.
         * @throws WTException
         */
        protected void initialize(boolean useIdKey) throws WTException {
            long[] idArray = EPMQueryHelper.extractIds(sourceCollection, sourceMap);
            
            query = new QuerySpec();
            memberConLinkIndex = query.appendClassList(conLinkClass, false);
            
            SearchCondition searchCondition = new SearchCondition(conLinkClass,
                                                                  "roleBObjectRef.key.id",
                                                                  idArray);
            query.appendWhere(searchCondition, memberConLinkIndex);
            
            if (useIdKey) { // select key.id
                // The id column is appended before any member columns, so when useIdKey is set,
                // callers read the table id at index 0.
                query.appendSelectAttribute("roleBObjectRef.key.id", memberConLinkIndex, false);
            }
        }
        
        /**
         * Returns the query specification.
         * @return A <code>QuerySpec</code> object.
         */
        public QuerySpec getQuery() {
            return query;
        }
        
        /**
         * Returns the join index for family table links between roleB and roleA.
         * @return The join index for family table to member links.
         */
        public int getMemberConLinkIndex() {
            return memberConLinkIndex;
        }
        
        /**
         * Returns the join index for members.
         * @return The join index for members.
         */
        public int getMemberIndex() {
            return memberIndex;
        }
        
        /**
         * Specifies that the EPMContainedIn link objects should be returned
         * in the query results.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable returnMemberLinks() throws WTException {
            checkMemberLinkJoint();
            query.setSelect(memberConLinkIndex, true);
            return this;
        }
        
        /**
         * Select the object identifier for family table links between roleB and roleA.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable returnMemberLinkIds() throws WTException {
            checkMemberLinkJoint();
            query.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", memberConLinkIndex, false);
            return this;
        }
        
        /**
         * Check the joint of family table links between roleB and roleA.
         * @throws WTException if the joint has not been added to the query.
         */
        protected void checkMemberLinkJoint() throws WTException {
            if (memberConLinkIndex < 0) {
                throw new WTException("Member link is not jointed.");
            }
        }
        
        /**
         * Specifies that the EPMDocument objects should be returned
         * in the query results.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable returnMembers() throws WTException {
            checkMemberJoint();
            query.setSelect(memberIndex, true);
            return this;
        }
        
        /**
         * Select the object identifier of members between roleB and roleA.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable returnMemberIds() throws WTException {
            checkMemberLinkJoint();
            query.appendSelectAttribute("roleAObjectRef.key.id", memberConLinkIndex, false);
            return this;
        }
        
        /**
         * Select the master id of members.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable returnMemberMasterIds() throws WTException {
            checkMemberJoint();
            query.appendSelectAttribute("masterReference.key.id", memberIndex, false);
            return this;
        }
        
        /**
         * Check the join between links and members.
         * @throws WTException if the joint is not added.
         */
        private void checkMemberJoint() throws WTException {
            checkMemberLinkJoint();
            if (memberIndex < 0) {
                // The document class is joined only once, on first use, so calling several return
                // or only methods in a row adds no duplicate joins. Columns come out in the order
                // the select calls were made.
                memberIndex = query.appendClassList(documentClass, false);
                query.appendAnd();
                SearchCondition sc = new SearchCondition(new ClassAttribute(conLinkClass, "roleAObjectRef.key.id"), "=", new ClassAttribute(documentClass, "thePersistInfo.theObjectIdentifier.id"));
                query.appendWhere(sc, new int[] { memberConLinkIndex, memberIndex });
            }
        }
        
        /**
         * Specifies that the family table status should be returned
         * in the query results.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable returnMemberStatus() throws WTException {
            checkMemberJoint();
            query.appendSelectAttribute("familyTableStatus", memberIndex, false);
            return this;
        }
        
        /**
         * Adds an additional search condition to return only top-level
         * generic objects, i.e., family table members whose status is
         * generic only.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable onlyTopGenerics() throws WTException {
            checkMemberJoint();
            query.appendAnd();
            // Only status exactly 2 matches, which excludes generics that are also instances.
            SearchCondition sc = new SearchCondition(documentClass, "familyTableStatus", GENERIC, false);
            query.appendWhere(sc, memberIndex);
            return this;
        }
        
        /**
         * Adds an additional search condition to return only instance
         * objects, i.e., family table members whose status has the
         * instance flag.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByFamilyTable onlyInstances() throws WTException {
            checkMemberJoint();
            query.appendAnd();
            SearchCondition sc = new SearchCondition(documentClass, "familyTableStatus", INSTANCE, false);
            query.appendWhere(sc, memberIndex);
            return this;
        }
        
        /**
         * Executes the query statement.
         * @return A <code>QueryResult</code> object.
         * @throws WTException
         */
        public QueryResult execute() throws WTException {
            return PersistenceHelper.manager.find(query);
        }
        
        /**
         * Creates a descriptive string for the query statement.
         * @return The query statement.
         */
        public String toString() {
            return query.toString();
        }
    }
    
    /**
     * Creates a family table query builder by a family table member.
     * @param document The specified member of a family table.
     * @return The family table query builder.
     * @throws WTException
     */
    public static FamilyTableQueryByMember createQueryByMember(EPMDocument document)
        throws WTException
    {
        return new FamilyTableQueryByMember(document);
    }
    
    /**
     * Creates a family table query builder by a collection of family table member.
     * @param documents The collection of members of family tables.
     * @param tmpMap A map that can be used for temporary caching.
     * @param useIdKey <em>true</em> to select the member id as the first result column.
     * @return The family table query builder.
     * @throws WTException
     */
    public static FamilyTableQueryByMember createQueryByMembers(Collection documents, Map tmpMap, boolean useIdKey)
        throws WTException
    {
        return new FamilyTableQueryByMember(documents, tmpMap, useIdKey);
    }
    
    /**
     * Family table query builder by a member of the family table.
     */
    public static class FamilyTableQueryByMember extends FamilyTableQueryByFamilyTable {
        private static final Class familyTableBaselineLinkClass = BaselineMember.class;
        private static final Class familyTableBaselineClass = Baseline.class;
        
        // Join index for member links to family table links.  Set by initialize().
        private int familyTableConLinkIndex = -1;
        
        // Join index for family table links to family tables.  Valid index after a call to returnFamilyTables().
        private int familyTableIndex = -1;
        
        // Join index for family table baseline links.  Valid index after a call to onlyFamilyTableInBaseline().
        private int familyTableBaselineLinkIndex = -1;
        
        // Join index for family table baseline links to family table baselines.
        private int familyTableBaselineIndex = -1;
        
        /**
         * Constructor.
         * @param document The specified family table member.
         * @throws WTException
         */
        public FamilyTableQueryByMember(EPMDocument document) throws WTException {
            this(document == null ? null : Collections.singleton(document), null, false);
        }
        
        /**
         * Constructor.
         * @param documents The collection of family table members.
         * @param tmpMap A map that can be used for temporary caching.
         * @param useIdKey <em>true</em> to select the member id as the first result column.
         * @throws WTException
         */
        public FamilyTableQueryByMember(Collection documents, Map tmpMap, boolean useIdKey)
            throws WTException
        {
            super(documents, tmpMap);
            initialize(useIdKey);
        }
        
        /**
         * Initializes the query from members to family tables.
         * @param useIdKey <em>true</em> to select the member id.
         * @throws WTException
         */
        protected void initialize(boolean useIdKey) throws WTException {
            long[] idArray = EPMQueryHelper.extractIds(sourceCollection, sourceMap);
            
            query = new QuerySpec();
            familyTableConLinkIndex = query.appendClassList(conLinkClass, false);
            
            SearchCondition searchCondition = new SearchCondition(conLinkClass,
                                                                  "roleAObjectRef.key.id",
                                                                  idArray);
            query.appendWhere(searchCondition, familyTableConLinkIndex);
            
            if (useIdKey) { // select key.id
                query.appendSelectAttribute("roleAObjectRef.key.id", familyTableConLinkIndex, false);
            }            
        }
        
        /**
         * Returns the join index for member links between roleA and roleB.
         * @return The join index for member links.
         */
        public int getFamilyTableConLinkIndex() {
            return familyTableConLinkIndex;
        }
        
        /**
         * Returns the join index for family table.
         * @return The join index for family table.
         */
        public int getFamilyTableIndex() {
            return familyTableIndex;
        }
        
        /**
         * Specifies that the EPMContainedIn link objects should be returned
         * in the query results.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember returnFamilyTableLinks() throws WTException {
            checkFamilyTableLinkJoint();
            query.setSelect(familyTableConLinkIndex, true);
            return this;
        }
        
        /**
         * Select the object identifier for member links between roleA and roleB.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember returnFamilyTableLinkIds() throws WTException {
            checkFamilyTableLinkJoint();
            query.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", familyTableConLinkIndex, false);
            return this;
        }
        
        /**
         * Check the joint of member links between roleA and roleB.
         * @throws WTException if the joint has not been added to the query.
         */
        private void checkFamilyTableLinkJoint() throws WTException {
            if (familyTableConLinkIndex < 0) {
                throw new WTException("Family Table link is not jointed.");
            }
        }
        
        /**
         * A second link alias is joined on the same roleB, which reaches the other members of the
         * same family tables. Both sides of the condition name the same class attribute, so the
         * join relies on the alias indexes to tell the two apart.
         */
        protected void checkMemberLinkJoint() throws WTException {
            checkFamilyTableLinkJoint();
            if (memberConLinkIndex < 0) {
                memberConLinkIndex = query.appendClassList(conLinkClass, false);
                query.appendAnd();
                SearchCondition sc = new SearchCondition(new ClassAttribute(conLinkClass, "roleBObjectRef.key.id"), "=", new ClassAttribute(conLinkClass, "roleBObjectRef.key.id"));
                query.appendWhere(sc, new int[] { familyTableConLinkIndex, memberConLinkIndex });
            }
        }
        
        /**
         * Specifies that the EPMFamilyTable objects should be returned
         * in the query results.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember returnFamilyTables() throws WTException {
            checkFamilyTableJoint();
            query.setSelect(familyTableIndex, true);
            return this;
        }
        
        /**
         * Select the object identifier of family tables between roleA and roleB.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember returnFamilyTableIds() throws WTException {
            checkFamilyTableLinkJoint();
            query.appendSelectAttribute("roleBObjectRef.key.id", familyTableConLinkIndex, false);
            return this;
        }
        
        /**
         * Select the master id of family tables.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember returnFamilyTableMasterIds() throws WTException {
            checkFamilyTableJoint();
            query.appendSelectAttribute("masterReference.key.id", familyTableIndex, false);
            return this;
        }
        
        /**
         * Check the join between links and family tables.
         * @throws WTException if the joint is not added.
         */
        private void checkFamilyTableJoint() throws WTException {
            checkFamilyTableLinkJoint();
            if (familyTableIndex < 0) {
                // The join takes only separate family tables; document-based family tables are not
                // reached this way.
                familyTableIndex = query.appendClassList(familyTableClass, false);
                query.appendAnd();
                SearchCondition sc = new SearchCondition(new ClassAttribute(conLinkClass, "roleBObjectRef.key.id"), "=", new ClassAttribute(familyTableClass, "thePersistInfo.theObjectIdentifier.id"));
                query.appendWhere(sc, new int[] { familyTableConLinkIndex, familyTableIndex });
            }
        }
        
        /**
         * Adds an additional search condition for including only family tables
         * in the checkpoint baseline of the given workspace.
         * @param workspace A workspace for checkpoint information.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember onlyFamilyTableFromWorkspace(EPMWorkspace workspace)
            throws WTException
        {
            if (workspace != null) {
                ObjectReference checkpointRef =workspace.getCheckpointReference(); 
                if (checkpointRef != null) {
                    ObjectIdentifier bid = (ObjectIdentifier)checkpointRef.getKey();
                    // Without a workspace or checkpoint, the query is returned unchanged, with no
                    // baseline limit.
                    return onlyFamilyTableInBaseline(bid);
                }                
            }
            return this;
        }
        
        /**
         * Adds an additional search condition for including family tables
         * contained in a specified baseline object.
         * @param baseline A checkpoint operation baseline.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember onlyFamilyTableInBaseline(Baseline baseline)
            throws WTException
        {
            return onlyFamilyTableInBaseline(PersistenceHelper.getObjectIdentifier(baseline));
        }
        
        /**
         * Adds an additional search condition for including family tables
         * contained in a specified baseline object by ID.
         * @param bid An object identifier for the checkpoint operation baseline.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember onlyFamilyTableInBaseline(ObjectIdentifier bid)
            throws WTException
        {
            if (bid != null) {
                return onlyFamilyTableInBaseline(bid.getId());
            }
            return this;
        }
        
        /**
         * Adds an additional search condition for including family tables
         * contained in a specified baseline object by ID.
         * @param bid A long value for the checkpoint operation baseline.
         * @return This object.
         * @throws WTException
         */
        public FamilyTableQueryByMember onlyFamilyTableInBaseline(long bid)
            throws WTException
        {
            checkFamilyTableBaselineLinkJoint();
            query.appendAnd();  
            // Baseline membership is tested by roleA id, which limits results to family tables in
            // this baseline.
            SearchCondition sc = new SearchCondition(familyTableBaselineLinkClass, "roleAObjectRef.key.id", new long[]{bid});
            query.appendWhere(sc, familyTableBaselineLinkIndex);
            return this;
        }
        
        // Check the join of a baseline that contains the family table.
        protected void checkFamilyTableBaselineLinkJoint() throws WTException {
            checkFamilyTableJoint();
            if (familyTableBaselineLinkIndex < 0) {
                familyTableBaselineLinkIndex = query.appendClassList(familyTableBaselineLinkClass, false);
                query.appendAnd();
                SearchCondition sc = new SearchCondition(new ClassAttribute(familyTableBaselineLinkClass, "roleBObjectRef.key.id"), "=", new ClassAttribute(familyTableClass, "thePersistInfo.theObjectIdentifier.id"));
                query.appendWhere(sc, new int[] { familyTableBaselineLinkIndex, familyTableIndex });
            }
        }
        
        protected void checkFamilyTableBaselineJoint() throws WTException {
            checkFamilyTableBaselineLinkJoint();
            if (familyTableBaselineIndex < 0) {
                familyTableBaselineIndex = query.appendClassList(familyTableBaselineClass, false);
                query.appendAnd();
                SearchCondition sc = new SearchCondition(new ClassAttribute(familyTableBaselineLinkClass, "roleAObjectRef.key.id"), "=", new ClassAttribute(familyTableBaselineClass, "thePersistInfo.theObjectIdentifier.id"));
                query.appendWhere(sc, new int[] { familyTableBaselineLinkIndex, familyTableBaselineIndex });
           }
        }
    }
    
    /**
     * Retrieves a persistable from a <b>BigDecimal</b> Id.
     *
     * @param id The BigDecimal Id of the object to retrieve.
     * @param objects The map of objects to check for the found object.
     * @return the found persistable or <em>null</em>.
     */
    private static Persistable id2Persistable(Object id, Map objects) {
        // The id must be a BigDecimal, and the map must be keyed by Long; a missing map or key
        // gives null, and the caller skips that row.
        return id2Persistable( ((BigDecimal)id).longValue(), objects); 
    }
    
    /**
     * Retrieves a persistable from a <b>long</b> Id.
     *
     * @param id The Id of the object to retrieve.
     * @param objects The map of objects to check for the found object.
     * @return the found persistable or <em>null</em>.
     */
    private static Persistable id2Persistable(long id, Map objects) {
        return objects != null ? (Persistable)objects.get(new Long(id)) : null;
    }
    
    /**
     * Returns a flag indicating that an object is a generic and not
     * an instance.
     * {@link #isGeneric}.
     * @param flags The status flags.
     * @return <em>true</em> if the family table generic is not also
     *     an instance.
     */
    public static boolean isTopGeneric(int flags) {
        // Example: status 2 gives true, status 3 gives false because bit 1 is also set, and status
        // 1 gives false.
        return isGeneric(flags) && ! isInstance(flags);
    }
   
    public static boolean isTopGeneric(Object flags) {
        return isTopGeneric( ((Number)flags).intValue() );
    }

    /**
     * Returns a flag indicating that an object is a generic.
     *
     * @param flags The status flags.
     * @return <em>true</em> if the family table generic.
     */
    public static boolean isGeneric(int flags) {
        // Status bit 2 marks a generic; a member may carry both bits, so status 3 is a generic
        // that is also an instance, as in a nested family.
        return (flags & 2) != 0;
    }
    
    public static boolean isGeneric(Object flags) {
        return isGeneric( ((Number)flags ).intValue() );
    }

    /**
     * Returns a flag indicating that an object is an instance.
     *
     * @param flags The status flags.
     * @return <em>true</em> if the family table instance.
     */
    public static boolean isInstance(int flags) {
        return (flags & 1) != 0;
    }
   
    public static boolean isInstance(Object flags) {
        return isInstance( ((Number)flags ).intValue() );
    }

    public  List getContainedInLinks() throws WTException {
        QueryResult result = EPMStructureHelper.service.navigateContains(familyTable, null, false);
        // An empty result becomes a new Vector, so callers always get a list.
        return result.size() == 0 ? new Vector() : result.getObjectVectorIfc().getVector();
    }

    public List getFamilyMembers() {
        List all = new ArrayList();
        all.addAll(getInstances());
        if (getGeneric() != null) {
            all.add(getGeneric());
        }
        return all;
    }
    
}
