package wt.epm.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.CADNameNamespaceHelper;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.query.Query;
import wt.epm.query.StringQueryBuilder;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;

/**
 * Helper class providing the util for checking the uniqueness of document CAD names.
 */
public class EPMCadnameUniquenessHelper {
    /**
     * Creates a map that can be used to perform CAD name uniqueness checks.
     * @param cadnames The names being checked.
     * @param container The container in which the objects are being checked.
     */
    public static Map<String, EPMCadnameUniquenessObject> getUniquenessObjects(Collection<String> cadnames,
            WTContainer container) throws WTException {
        Map resultMap = new HashMap();
        //Step 1: Find latest iterations of existing objects and find new objects.
        Map iterationMap = getLatestIterationOfDocuments(cadnames, container);
        WTSet iterations = new WTHashSet();
        Set newObjectKeys = new HashSet();
        // iterationMap keys are upper-cased names for matched documents but the original spelling
        // for unmatched ones, since both come from the same map. Names not found here are looked
        // up among pending initial check-ins.
        for (Iterator iterator=iterationMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue() != null) {
                iterations.add((Persistable) entry.getValue());
            }
            else {
            newObjectKeys.add(entry.getKey());
            }
        }
        //Add new objects to the set of new objects...we will check for them in workspaces.
        WTSet newObjects = EPMWorkspaceHelper.manager.getNewObjects(iterations);
        Map newObjectMap = getNewObjects(newObjectKeys);
        for (Iterator iterator = newObjectMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // A stored document already found for the name wins over a new object; the new object
            // is still added to newObjects.
            if (iterationMap.get(entry.getKey()) == null) {
                iterationMap.put(entry.getKey(), entry.getValue());
            }
            newObjects.add((Persistable) entry.getValue());
        }
        //Find the workspaces of the new objects.
        WTValuedMap workspaces = findWorkspaceObjects(newObjects);
        //Step 2: Build up the resulting map.
        for (Iterator iterator=cadnames.iterator(); iterator.hasNext(); ) {
            String cadname = (String) iterator.next();

            //Create a blank object for each entry name.  This is done so that all
            //entries are accounted for in the map even if they are null.
            EPMDocument epmDoc = (EPMDocument) iterationMap.get(cadname.toUpperCase());
            EPMCadnameUniquenessObject uniquenessObj = new EPMCadnameUniquenessObject(epmDoc);
            resultMap.put(cadname, uniquenessObj);

            if (epmDoc != null) {
                // New objects have no stored folder yet, so their location is the workspace
                // instead.
                if (newObjects.contains(epmDoc)) {
                    //This is a new object in a workspace.
                    uniquenessObj.setWorkspace((EPMWorkspace)
                            workspaces.getPersistable(epmDoc));
                }
                else {
                    //A stored object.
                    uniquenessObj.setFolder(FolderHelper.getFolder(epmDoc));
                    uniquenessObj.setContainer(epmDoc.getContainer());
                }
            }
            else {
                //No document found for this name.
                uniquenessObj.setRestricted(true);
            }
        }
        return resultMap;
    }

    /**
     * Finds the latest iteration of EPMDocuments with the given cadnames in the container.
     * The latest iteration is resolved using the config spec of the container.
     * @param cadnames The CAD names to search for.
     * @param container The container in which to look for objects.
     * @return Map with cadnames (Strings) as Keys and EPMDocument (or null) as values.
     */
    public static Map<String, EPMDocument> getLatestIterationOfDocuments(Collection<String> cadnames,
            WTContainer container) throws WTException {
        // Every requested name is seeded with null so names without a match still appear. Matched
        // documents are added under the upper-cased CAD name, so a mixed-case input leaves both
        // its original null key and the upper-cased key.
        Map result = new HashMap();
        List searchNames = new ArrayList();
        for (Iterator iterator=cadnames.iterator(); iterator.hasNext(); ) {
            String name = (String) iterator.next();
            result.put(name, null);
            searchNames.add(name.toUpperCase());
        }
        //Performs a query to find all objects matching cadnames.
        if (cadnames.size() > 0) {
            StringQueryBuilder queryBuilder = new StringQueryBuilder();
            queryBuilder.addSelect("d");
            queryBuilder.addFromClass(EPMDocument.class,       "d");
            queryBuilder.addFromClass(EPMDocumentMaster.class, "m");
            queryBuilder.addInCondition("UPPER(m.CADName)", searchNames);
            queryBuilder.addCondition("d.mid = m.id");
            // When CAD names are unique per organization, matches are limited to this container's
            // organization.
            if (CADNameNamespaceHelper.isUniqueInOrganization()) {
                queryBuilder.addCondition("m.organization = :org");
                queryBuilder.addParameterValue("org", container.getOrganization());
            }
            WTContainerRef cref = WTContainerRef.newWTContainerRef(container);
            // In a PDMLink container, masters held in project containers are excluded from the
            // check.
            if (EPMContainerHelper.isPDMLinkContainer(cref)) {
                queryBuilder.addCondition("m.containerReference.key.classname not in (:classes) ");
                queryBuilder.addParameterValue("classes", EPMContainerHelper.getProjectClasses());
            }
            // The config spec picks one iteration per master, so each name maps to at most one
            // document.
            queryBuilder.setConfigSpecAlias("d");
            queryBuilder.addConfigSpecRule("configspec(:cs)");
            queryBuilder.addParameterValue("cs", getConfigSpec(cref));
            Query query = queryBuilder.getQuery();
            List iterations = query.executeList("d");
            //Fill in the result map.
            for (Iterator iterator=iterations.iterator(); iterator.hasNext(); ) {
                EPMDocument epmDoc = (EPMDocument) iterator.next();
                result.put(epmDoc.getCADName().toUpperCase(), epmDoc);
            }
        }
        return result;
    }

    private static ConfigSpec getConfigSpec(WTContainerRef containerRef) throws WTException {
        // Projects use a sandbox config spec, other containers the default EPM document config spec
        try {
            return EPMContainerHelper.isProject(containerRef) ?
                    SandboxConfigSpec.newSandboxConfigSpec(containerRef)
                    : EPMDocConfigSpec.newEPMDocConfigSpec();
        }
        catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
    }

    /**
     * Maps those of the given iterations that are stored in a workspace folder to the
     * identifier of that workspace.
     * @param iterations Collection of Iterated objects.
     */
    public static WTValuedMap findWorkspaceObjects(WTCollection iterations)
            throws WTException {
        // With no iterations, an empty map is returned without a query.
        if (iterations.size() == 0) {
            return new WTValuedHashMap();
        }
        long[] ids = new long[iterations.size()];
        Map iterationMap = new HashMap(ids.length);
        int count = 0;
        Iterator iterator = iterations.persistableIterator();
        while (iterator.hasNext()) {
            Iterated iterated = (Iterated) iterator.next();
            ids[count] = VersionControlHelper.getBranchIdentifier(iterated);
            // Branch ids are keyed as BigDecimal because the query returns numeric columns in that
            // type, and map lookups need matching types.
            iterationMap.put(new BigDecimal(ids[count++]), iterated);
        }
        Query query = new Query(
                " select ifml.roleBObjectRef.key.branchId, ws.id " +
                "  from wt.folder.IteratedFolderMemberLink ifml, " +
                " wt.epm.workspaces.EPMWorkspace ws " +
                " where ws.folderReference.key.id = ifml.aid " +
                "   and ifml.roleBObjectRef.key.branchId in (:branchIds) ");
        query.setParam("branchIds", new Object[] {ids});
        // Authorization is off so workspaces the caller cannot see still count as conflicts.
        query.setUseAuthorization(false);
        List result = query.executeList();
        WTValuedMap map = new WTValuedHashMap();
        for (Iterator iterator2 = result.iterator(); iterator2.hasNext(); ) {
            Object[] array = (Object[]) iterator2.next();
            ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(EPMWorkspace.class,
                    ((BigDecimal) array[1]).longValue());
            // Iterations outside any workspace folder get no row and so no entry in the map.
            map.put(iterationMap.get(array[0]), key);
        }
        return map;
    }

    /**
     * Returns documents that have initial check-in data, keyed by upper-cased CAD name; when
     * several share a name, the last one returned wins.
     */
    public static Map<String, EPMDocument> getNewObjects(final Collection<String> cadnames)
            throws WTException {
        Map result = new HashMap();
        List searchNames = new ArrayList();
        for (Iterator iterator=cadnames.iterator(); iterator.hasNext(); ) {
            String name = (String) iterator.next();
            searchNames.add(name.toUpperCase());
        }
        //Performs a query to find all objects matching cadnames.
        if (cadnames.size() > 0) {
            Query query = new Query(
                    " select doc " +
                    " from wt.epm.EPMDocument doc, " +
                    " wt.epm.EPMDocumentMaster m, " +
                    " wt.epm.workspaces.EPMInitialCheckinData eicd " +
                    " where doc.id = eicd.newObjectReference.key.id " +
                    " and doc.mid = m.id " +
                    " and UPPER(m.CADName) in (:cadNames)");
            query.setParam("cadNames", searchNames);
            // Authorization is off so other users' uncommitted documents are found too.
            query.setUseAuthorization(false);
            //Fill in the result map.
            List results = query.executeList("doc");
            for (Iterator iterator=results.iterator(); iterator.hasNext(); ) {
                EPMDocument epmDoc = (EPMDocument) iterator.next();
                result.put(epmDoc.getCADName().toUpperCase(), epmDoc);
            }
        }
        return result;
    }
}
