/*
 * Validates and completes Save As copies of CAD documents, their family tables, build rules and
 * build history. Before copying, processPreMultiCopyEvent checks baseline membership, annotated
 * member links, target containers and family completeness, and builds a tree of Instance, Generic
 * and TopGeneric nodes to find generics that must also be copied. It also sets family table status
 * on the copies. After copying, processPostMultiCopyEvent copies family table links and cells
 * through Cache, duplicates parameter and feature values, and creates as-stored configurations and
 * model item copies. It then repoints copied build rules, build history and build references from
 * original ids to copied ids.
 */
package wt.epm.structure;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildHelper;
import wt.build.BuildReference;
import wt.build.BuildServiceUtility;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.build.BuildableLink;
import wt.build.BuildableOccurrence;
import wt.conflict.MessageServerHelper;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessHelper;
import wt.content.ContentHelper;
import wt.enterprise.CopyObjectInfo;
import wt.enterprise.EnterpriseHelper;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMFamily;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableAttribute;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFamilyTableFeature;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMFamilyTableMember;
import wt.epm.familytable.EPMFamilyTableParameter;
import wt.epm.familytable.EPMFamilyTableReference;
import wt.epm.familytable.EPMFeatureContainer;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMFeatureValueContainerLink;
import wt.epm.familytable.EPMParameterContainer;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.familytable.EPMParameterValueContainerLink;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemCopyHelper;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.CopyAsStoredHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.occurrence.UsesOccurrence;
import wt.part.WTPart;
import wt.part.build.DeletedBuildReference;
import wt.part.build.WTPartBuildHelper;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Holds static entry points for pre-copy and post-copy processing plus nested helpers. Every map
 * and family tree used during a copy is created for that one call and is not kept in static
 * fields.
 */
public class CopyManagerUtility
{

    /**
     * Instance accessor for the resource bundle name; the static code below reads the constant
     * directly.
     */
    public String getEPMRESOURCE() {
        return EPMRESOURCE;
    }

    /**
     * Resource bundle that resolves every numeric message key passed to WTMessage and WTException
     * in this class, such as "188" or "272".
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * Shared logger; debug and trace strings are built only after the level check, so display
     * identities are not formatted when the level is off.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(CopyManagerUtility.class);
    /**
     * Preference client and key read when a copied part would keep a build history link whose
     * build source was not copied; a false value drops that link.
     */
    private static final String PREFERENCE_CLIENT = "WINDCHILL";
    private static final String ALLOW_MULTIPLE_REP_ASSOCIATIONS = "allow.multiple.rep.associations";

    /**
     * Single-object post-copy step. While a multi-copy is running it does nothing, because
     * processPostMultiCopyEvent handles the whole batch. Otherwise it creates the as-stored
     * configuration for a copy outside personal cabinets and then reuses the batch helpers through
     * a one-entry map.
     */
    protected static void processPostCopyEvent(EPMDocument original, EPMDocument copy) throws WTException
    {
        if (!EPMStandardStructureService.isMultiCopyInProgress())
        {
            // A copy still in a personal cabinet gets no as-stored configuration, but it still
            // receives the parameter, feature and model item copies below.
            if (!FolderHelper.inPersonalCabinet(copy))
            {
                CopyObjectInfo info = new CopyObjectInfo(original, copy, null);
                CopyAsStoredHelper.createAsStoredForSaveAs(new CopyObjectInfo[]
                {
                    info
                });
                // Re-reads the copy after the as-stored step and before it goes into the map, so
                // the map built next holds the refreshed object rather than the instance passed
                // in.
                copy = (EPMDocument) PersistenceHelper.manager.refresh(copy);
            }

            // One-entry original-to-copy map. The WTValuedMap overloads called here skip the
            // family table status filter that the CopyObjectInfo[] overloads apply, so this copy's
            // parameter and feature values are duplicated whatever its status.
            WTValuedMap map = new WTValuedHashMap();
            map.put(original, copy);
            try
            {
                copyForwardEPMParameterValues(map);
                copyForwardEPMFeatureValues(map);

                // Model items are copied after the values. The returned original-to-copy map is
                // not used here, whereas the batch path uses it to repoint build rules.
                ModelItemCopyHelper.copyModelItemsOfContainers(map);

            }
            catch (WTPropertyVetoException e)
            {
                // A property veto from any of the three copy steps reaches callers as a
                // WTException wrapping the veto.
                throw new WTException(e);
            }
        }
    }

    /**
     * Batch post-copy step, run in this order. First come family table links and cells (through
     * Cache), then parameter and feature values, then as-stored configurations and model item
     * copies. Next, build rules are pointed at copied model item masters and build history links
     * are copied onto copied parts. Finally, build references and occurrences are rewritten from
     * original ids to copied ids, and copied parts left without copied history are marked
     * non-built.
     */
    protected static void processPostMultiCopyEvent(CopyObjectInfo infos[]) throws WTException, WTPropertyVetoException
    {
        handleContainedInLinks(infos);
        copyForwardEPMParameterValues(infos);
        copyForwardEPMFeatureValues(infos);
        int infosLen = infos.length;

        ReferenceFactory rf = new ReferenceFactory();
        // epmdocCopyInfos gathers the copy infos of CAD documents outside personal cabinets for
        // the as-stored step. map only records whether at least one CAD document copy exists.
        ArrayList epmdocCopyInfos = new ArrayList(infosLen);
        HashMap map = new HashMap(infosLen);
        WTValuedMap copiedMaterialsMap = null;
        WTContainerRef containerRef = null;
        for (int i = 0; i < infosLen; i++)
        {
            Persistable obj = infos[i].getCopy();
            // Parts and other non-document copies are skipped here; they are handled by the build
            // history and build reference steps further down.
            if (!(obj instanceof EPMDocument))
            {
                continue;
            }
            EPMDocument epmDocument = (EPMDocument) obj;
            if (!FolderHelper.inPersonalCabinet((CabinetBased) obj))
            {
                epmdocCopyInfos.add(infos[i]);
            }

            // Keys are reference strings of the copies themselves; the map is only tested for
            // emptiness below.
            String masterRef = rf.getReferenceString(obj);
            map.put(masterRef, epmDocument);
            if (containerRef == null)
            {
                containerRef = ((WTContained) obj).getContainerReference();
            }
        }
        WTValuedMap materialOriginalsToCopyMap = new WTValuedHashMap();
        // With no CAD document copy, both as-stored creation and model item copying are skipped
        // and materialOriginalsToCopyMap stays empty, so every later lookup in it returns null.
        if (map.size() != 0)
        {
            if (epmdocCopyInfos.size() > 0)
            {
                // Passing a one-slot array to toArray is enough here: the list holds at least one
                // element, so toArray returns an array of exactly the list's size.
                CopyAsStoredHelper.createAsStoredForSaveAs((CopyObjectInfo[]) epmdocCopyInfos.toArray(new CopyObjectInfo[1]));
            }
            materialOriginalsToCopyMap = ModelItemCopyHelper.copyModelItemsOfContainers(infos);
        }
        // Original-to-copy map of links made by the enterprise copy. Each key is an original link
        // and each value is a collection of its copies. Only EPMBuildRule entries are read from it
        // below.
        WTKeyedMap epmBrOriginalToCopy = EnterpriseHelper.getOriginalToCopyLinkMap();

        //update the model item master reference of the copied EPMBuildRules to the copied model items
        Iterator itr;

        // Build rules name model item masters, so the item map is turned into a map from master
        // reference to master reference. Example: an original item with master M1, copied to an
        // item with master M2, gives the entry M1 to M2.
        WTValuedMap matOriginalsToCopyRefsMap = new WTValuedHashMap();
        for (Object in : materialOriginalsToCopyMap.entrySet())
        {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) in;
            ModelItem originalItem = (ModelItem) entry.getKeyAsPersistable();
            ModelItem copiedItem = (ModelItem) entry.getValueAsPersistable();
            matOriginalsToCopyRefsMap.put(originalItem.getMasterReference(), copiedItem.getMasterReference());
        }
        material_update:
        {


            WTHashSet toUpdate = new WTHashSet();
            WTKeyedMap wtKeyedMap = epmBrOriginalToCopy;


            // Each copied build rule that still names an original model item master which was
            // copied is pointed at the copied master. Rules whose master was not copied keep the
            // original. Continuing the example, a copied rule naming M1 is changed to name M2.
            itr = wtKeyedMap.wtKeySet().persistableIterator(EPMBuildRule.class, true);
            while (itr.hasNext())
            {
                EPMBuildRule buildRuleKey = (EPMBuildRule) itr.next();
                Iterator iterator = ((WTCollection) wtKeyedMap.get(buildRuleKey)).persistableIterator(EPMBuildRule.class, true);

                while (iterator.hasNext())
                {
                    EPMBuildRule buildRuleVal = (EPMBuildRule) iterator.next();
                    // Rules with no model item master, or whose reference has no key, are left
                    // untouched.
                    if (buildRuleVal.getModelItemMasterReference() != null && buildRuleVal.getModelItemMasterReference().getKey() != null)
                    {
                        //update only if the model item is in the original-to-copy map
                        if (matOriginalsToCopyRefsMap.getReference(buildRuleVal.getModelItemMaster()) != null)
                        {
                            buildRuleVal.setModelItemMasterReference((ObjectReference) matOriginalsToCopyRefsMap.getReference(buildRuleVal.getModelItemMaster()));
                            toUpdate.add(buildRuleVal);
                        }
                    }

                }
            }
            if (!toUpdate.isEmpty())
            {
                // All changed rules are written in one batch update; no update is issued when none
                // changed.
                PersistenceServerHelper.manager.update(toUpdate);

            }
        }

        // Maps every original in the batch to its copy, whatever its type. It is used to find
        // copied parts, copied build sources and copied build targets.
        WTValuedMap orignalToCopyMap = new WTValuedHashMap();

        for (int i = 0; i < infosLen; i++)
        {
            Persistable original = infos[i].getOriginal();
            Persistable copy = infos[i].getCopy();
            orignalToCopyMap.put(original, copy);
        }

        EPMBuildRule buildRule = null;
        // Maps each original build rule's unique ID to the unique ID of its first copy; if a rule
        // has several copies, only the first one returned by the iterator is recorded. Example:
        // original rule ID 10 copied to rule ID 55 gives 10 to 55.
        HashMap buildRuleIDMap = new HashMap();
        itr = epmBrOriginalToCopy.wtKeySet().persistableIterator(EPMBuildRule.class, true);

        while (itr.hasNext())
        {
            EPMBuildRule originBR = (EPMBuildRule) itr.next();
            Iterator iterator = ((WTCollection) epmBrOriginalToCopy.get(originBR)).persistableIterator(EPMBuildRule.class, true);

            if (iterator.hasNext())
            {
                buildRule = (EPMBuildRule) iterator.next();
                buildRuleIDMap.put(originBR.getUniqueID(), buildRule.getUniqueID());
            }
        }
        WTKeyedHashMap epmBrOriginalsToLinkCopyMap = new WTKeyedHashMap();

        // Despite its name, this collection holds the copied parts (the map values), which are the
        // build targets of the copied rules.
        WTCollection partOriginalsCollection = orignalToCopyMap.wtValues().subCollection(WTPart.class, true);
        if (!partOriginalsCollection.isEmpty())
        {
            //Navigate the EPMBuildRules of the copied parts: build target -> (model item master or build source -> EPMBuildRule)

            WTKeyedMap buildRulesToLinksMap;

            // The result is keyed by copied part, and each value is the set of build rules
            // reaching that part through the buildSource role.
            buildRulesToLinksMap = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(partOriginalsCollection, EPMBuildRule.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(partOriginalsCollection.size(), 2), false));


            WTValuedHashMap tmpMap2;
            // Builds, for each copied part, an index from build source to rule. The key is the
            // model item master when the rule has one and the build source object otherwise, and a
            // later rule with the same key replaces an earlier one. The history loop below looks
            // rules up with the same keying.
            itr = buildRulesToLinksMap.wtKeySet().persistableIterator(BuildTarget.class, true);

            while (itr.hasNext())
            {
                Object entry = itr.next();
                tmpMap2 = new WTValuedHashMap();
                Object entryKey = entry;
                WTCollection brColl = (WTCollection) buildRulesToLinksMap.get(entryKey);
                Iterator iterator = brColl.persistableIterator(EPMBuildRule.class, true);
                while (iterator.hasNext())
                {
                    EPMBuildRule brKey = (EPMBuildRule) iterator.next();
                    //key on the model item master if the build rule has one, else on the build source
                    Object keyObject = (brKey.getModelItemMasterReference() == null) || (brKey.getModelItemMasterReference().getKey() == null)
                                       ? brKey.getBuildSource() : brKey.getModelItemMaster();
                    tmpMap2.put(keyObject, brKey);
                }
                epmBrOriginalsToLinkCopyMap.put(entry, tmpMap2);
            }

        }
        // Build history is read from the original parts, since the copied parts have none of their
        // own yet.
        WTHashSet partOriginalsForBHSet = new WTHashSet();
        partOriginalsForBHSet.addAll(orignalToCopyMap.wtKeySet().subCollection(WTPart.class, true));

        WTKeyedMap linksListBHMap;

        QuerySpec querySpec = new QuerySpec(EPMBuildHistory.class);
        // Only history links whose status is not 1 are navigated through the builtBy role.
        querySpec.appendWhere(new SearchCondition(EPMBuildHistory.class, "status", "<>", 1), 0);
        linksListBHMap = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(partOriginalsForBHSet, EPMBuildHistory.class, "builtBy", querySpec, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

        //copy EPMBuildHistory if the built part was copied
        WTValuedHashMap linkOriginalToCopyMap = new WTValuedHashMap();

        // For each history link of an original part, decides whether a copy is made and between
        // which objects. The result goes into linkOriginalToCopyMap.
        itr = linksListBHMap.wtKeySet().persistableIterator();

        while (itr.hasNext())
        {
            Persistable origKey = (Persistable) itr.next();
            Iterator iterator = ((WTCollection) linksListBHMap.get(origKey)).persistableIterator();

            while (iterator.hasNext())
            {
                EPMBuildHistory link = (EPMBuildHistory) iterator.next();
                BuildSource builtBy = link.getBuiltBy();
                BuildTarget built = link.getBuilt();

                // The source's copy is the copied object from the batch if there is one, else the
                // copied model item; null means the source was not copied.
                BuildSource builtByCopy = orignalToCopyMap.getPersistable(builtBy) != null ? (BuildSource) orignalToCopyMap.getPersistable(builtBy) : (BuildSource) materialOriginalsToCopyMap.getPersistable(builtBy);
                BuildTarget builtCopy = (BuildTarget) orignalToCopyMap.getPersistable(built);


                // The two tests together reduce to builtCopy != null, so a link is skipped exactly
                // when its built part was not copied, whether or not its source was. Example: if
                // part P was copied and source S was not, the link goes on to the preference
                // check; if P was not copied, the link is skipped.
                if (!((builtByCopy != null) && (builtCopy != null)) && !((builtByCopy == null) && (builtCopy != null)))
                {
                    continue;
                }

                // When the source was not copied, the preference in the built part's container
                // decides. When it is true, the link copy joins the copied part to the original
                // source; when it is false, the link is dropped.
                if (builtByCopy == null && builtCopy != null)//build source not copied
                {
                    //check whether multiple associations are allowed. If allowed copy the BH to the original build source, else ignore
                    WTContainerRef cref = ((WTContained) built).getContainerReference();
                    Boolean bHandleMultipleAssociations = (Boolean) PreferenceHelper.service.getValue(cref, ALLOW_MULTIPLE_REP_ASSOCIATIONS, PREFERENCE_CLIENT, null);
                    if (!bHandleMultipleAssociations)
                    {
                        continue;
                    }
                    else
                    {
                        builtByCopy = builtBy;
                    }
                }

                // A link copy is made only when the source, if cabinet-based, is not in a personal
                // cabinet, and, if it is a model item, is not workable.
                if (builtByCopy != null && (!(builtByCopy instanceof CabinetBased) || !FolderHelper.inPersonalCabinet((CabinetBased) builtByCopy)) && (!(builtByCopy instanceof ModelItem) || !((ModelItem) builtByCopy).isWorkable()))
                {
                    //Get EPMBR to copy to
                    EPMBuildRule buildRuleValue = null;
                    // Finds the copied part's rule for this source using the same key the index
                    // was built with: the master for model items, and the source object otherwise.
                    // No matching rule means no history copy.
                    WTValuedHashMap valueHashMap = (WTValuedHashMap) epmBrOriginalsToLinkCopyMap.get(builtCopy);
                    if (valueHashMap != null)
                    {
                        if (builtByCopy instanceof ModelItem)
                            buildRuleValue = (EPMBuildRule) valueHashMap.getPersistable(((ModelItem) builtByCopy).getMaster());
                        else
                            buildRuleValue = (EPMBuildRule) valueHashMap.getPersistable(builtByCopy);
                    }

                    if (buildRuleValue != null)
                    {
                        // The history link stores the unique ID of its build rule, which is
                        // translated to the copied rule's ID through buildRuleIDMap (for example
                        // 10 becomes 55). An untranslatable ID means no copy.
                        Long tempId = (Long) buildRuleIDMap.get(link.getBuildRuleID());
                        // if the build rule ID is null skip the creation of the EPMBuildHistory copy
                        if (tempId != null)
                        {
                            EPMBuildHistory linkClone = (EPMBuildHistory) PersistenceServerHelper.newCopyLink(link, (Persistable) builtByCopy, "builtBy", (Persistable) builtCopy);
                            try
                            {
                                linkClone.setBuildRuleID(tempId);
                            }
                            catch (WTPropertyVetoException e)
                            {
                                throw new WTException(e);
                            }
                            // The new link is collected here and persisted with all the others in
                            // one copyLink call after the loop.
                            linkOriginalToCopyMap.put(link, linkClone);
                        }
                    }
                }
            }
        }
        if (linkOriginalToCopyMap.size() > 0)
        {
            PersistenceServerHelper.manager.copyLink(linkOriginalToCopyMap);
        }

        // map of original master ids to copied master ids
        HashMap objectIdMap = new HashMap();
        itr = materialOriginalsToCopyMap.wtKeySet().persistableIterator();

        while (itr.hasNext())
        {
            ModelItem originalItem = (ModelItem) itr.next();
            ModelItem copiedItem = (ModelItem) materialOriginalsToCopyMap.getPersistable(originalItem);

            objectIdMap.put(((ObjectIdentifier) originalItem.getMasterReference().getKey()).getId() + "", ((ObjectIdentifier) copiedItem.getMasterReference().getKey()).getId() + "");
        }

        for (int i = 0; i < infosLen; i++)
        {
            Object oldCopy = infos[i].getOriginal();
            Object newCopy = infos[i].getCopy();
            if (!(newCopy instanceof EPMDocument))
            {
                continue;
            }
            EPMDocument newEpmDocumentCopy = (EPMDocument) newCopy;
            EPMDocument oldEpmDocumentCopy = (EPMDocument) oldCopy;
            // Both ids come from the master references, so a document copy is recorded as original
            // master id to copied master id.
            long id1 = ((ObjectIdentifier) newEpmDocumentCopy.getMasterReference().getKey()).getId();
            long id2 = ((ObjectIdentifier) oldEpmDocumentCopy.getMasterReference().getKey()).getId();
            objectIdMap.put(id2 + "", id1 + "");
        }

        //set of WTParts the BH has been copied to
        WTHashSet partCopySet = new WTHashSet();
        itr = linkOriginalToCopyMap.wtKeySet().persistableIterator();
        while (itr.hasNext())
        {
            // Records the part each copied history link builds. These parts already have a build,
            // so their build references are rewritten instead of the parts being marked non-built.
            EPMBuildHistory link = (EPMBuildHistory) linkOriginalToCopyMap.getPersistable((EPMBuildHistory) itr.next());

            partCopySet.add(link.getBuilt());
        }

        //set of newly created parts in save as.
        WTHashSet newWTPartSet = new WTHashSet();
        for (int i = 0; i < infosLen; i++)
        {
            Persistable copy = infos[i].getCopy();
            if (copy instanceof WTPart)
            {
                newWTPartSet.add(copy);
            }
        }

        //newWTPartSet - partCopy set = parts to be marked as non-built
        WTHashSet partsToMarkNonBuilt = new WTHashSet();
        partsToMarkNonBuilt.addAll(newWTPartSet);
        partsToMarkNonBuilt.removeAll(partCopySet);

        //already built parts
        if (!partCopySet.isEmpty())
        {
            // Application tags are matched as the build rule class name, a colon and the rule ID,
            // so the rule ID map is rewritten into that form. Example: 10 to 55 becomes
            // "wt.epm.build.EPMBuildRule:10" to "wt.epm.build.EPMBuildRule:55".
            HashMap uniqueIdMap = new HashMap();
            for (Object epmBrKey : buildRuleIDMap.keySet())
            {
                Object copiedEpmBrId = buildRuleIDMap.get(epmBrKey);
                String copiedIdWithTypeName = EPMBuildRule.class.getName() + ":" + copiedEpmBrId;
                String origIdWithTypeName = EPMBuildRule.class.getName() + ":" + epmBrKey;

                uniqueIdMap.put(origIdWithTypeName, copiedIdWithTypeName);
            }

            WTCollection productDeliverables = new WTHashSet();
            // Finds the buildable links of the parts that got copied history, through the
            // thePersistable role.
            WTCollection dependants = BuildServiceUtility.expand(partCopySet, BuildableLink.class, "thePersistable", null, true, true);

            for (Iterator i = dependants.persistableIterator(); i.hasNext(); )
            {
                BuildableLink bl = (BuildableLink) i.next();

                // Links not marked as built keep their references unchanged.
                if (!BuildHelper.isMarkedAsBuilt(bl))
                {
                    continue;
                }

                BuildReference refer = bl.getSourceIdentification();
                Object id = refer.getUniqueId();
                String idString = id + "";
                Object newId = null;

                // A reference whose unique id is an original master id in objectIdMap is pointed
                // at the copied master. A reference whose tag names a copied rule gets the copied
                // rule's tag. Either change queues the link once, since productDeliverables is a
                // set.
                if (objectIdMap.get(idString + "") != null)
                {
                    newId = objectIdMap.get(idString);
                }

                String newIdString = null;

                if (newId != null)
                {
                    newIdString = newId + "";
                    refer.setUniqueId(newIdString);
                    productDeliverables.add(bl);
                }

                String tag = refer.getApplicationTag();
                String newTag = (String) uniqueIdMap.get(tag);
                if (newTag != null)
                {
                    refer.setApplicationTag(newTag);
                    productDeliverables.add(bl);
                }
            }

            if (productDeliverables.size() > 0)
            {
                PersistenceServerHelper.manager.update(productDeliverables);
            }

            // Occurrences that hang off the same buildable links get only their application tag
            // rewritten; their unique id is not touched.
            if (!dependants.isEmpty())
            {
                // modify those occurrences
                QuerySpec querySpec2 = new QuerySpec(UsesOccurrence.class);
                // Selects the occurrences whose linkReference id is any of the dependants' ids.
                SearchCondition sc = new SearchCondition(UsesOccurrence.class, "linkReference.key.id", dependants.toIdArray());
                querySpec2.appendWhere(sc, 0);

                QueryResult qr2 = PersistenceHelper.manager.find(querySpec2);
                WTHashSet occurrencesToUpdate = new WTHashSet();

                while (qr2.hasMoreElements())
                {
                    UsesOccurrence occ = (UsesOccurrence) qr2.nextElement();

                    if (!(occ instanceof BuildableOccurrence))
                    {
                        continue;
                    }

                    BuildableOccurrence buildOcc = (BuildableOccurrence) occ;

                    if (!BuildHelper.isMarkedAsBuilt(buildOcc))
                    {
                        continue;
                    }

                    BuildReference refer = buildOcc.getSourceIdentification();
                    String tag = refer.getApplicationTag();
                    String newTag = (String) uniqueIdMap.get(tag);

                    if (newTag != null)
                    {
                        refer.setApplicationTag(newTag);
                        occurrencesToUpdate.add(buildOcc);
                    }
                }

                if (occurrencesToUpdate.size() > 0)
                {
                    PersistenceServerHelper.manager.update(occurrencesToUpdate);
                }
            }

            WTHashSet deletedBRs = new WTHashSet();
            // Deleted build references recorded on the copied parts get the same tag rewrite, so
            // they keep matching the copied rules.
            WTKeyedMap deletedBuildReferenceMap = WTPartBuildHelper.service.getDeletedBuildReferences2(partCopySet);
            Iterator iItr = deletedBuildReferenceMap.wtKeySet().persistableIterator(WTPart.class, true);
            while (iItr.hasNext())
            {
                WTPart key = (WTPart) iItr.next();
                Iterator iItr1 = ((WTCollection) deletedBuildReferenceMap.get(key)).persistableIterator(DeletedBuildReference.class, true);

                while (iItr1.hasNext())
                {
                    DeletedBuildReference delBR = (DeletedBuildReference) iItr1.next();
                    BuildReference refer = delBR.getSourceIdentification();
                    String tag = refer.getApplicationTag();
                    String newTag = (String) uniqueIdMap.get(tag);
                    if (newTag != null)
                    {
                        refer.setApplicationTag(newTag);
                        deletedBRs.add(delBR);
                    }
                }
            }

            if (deletedBRs.size() > 0)
            {
                PersistenceServerHelper.manager.update(deletedBRs);
            }

        }

        // Runs last, after all build references were rewritten, on the copied parts that received
        // no copied history.
        if (!(partsToMarkNonBuilt.isEmpty()))
        {
            BuildServiceUtility.markAsNonBuilt(partsToMarkNonBuilt);
        }
    }

    /**
     * Collects the originals that are CAD documents into a QueryResult, in input order. Other
     * originals are skipped, and an empty input gives an empty result.
     */
    protected static QueryResult getOriginalEPMDocuments(CopyObjectInfo infos[])
    {
        ObjectVector epmDocumentVector = new ObjectVector();
        ObjectIdentifier epmDocumentOid = null;
        for (CopyObjectInfo info : infos)
        {
            Object original = info.getOriginal();
            if (original instanceof EPMDocument)
            {
                epmDocumentVector.addElement(original);
            }
        }
        return new QueryResult(epmDocumentVector);
    }

    /**
     * Single-object pre-copy step. During a multi-copy it does nothing; otherwise it runs the
     * batch validation on a one-entry map from original to copy.
     */
    protected static void processPreCopyEvent(EPMDocument original, EPMDocument copy) throws WTException, WTPropertyVetoException
    {
        if (!EPMStandardStructureService.isMultiCopyInProgress())
        {
            WTValuedMap map = new WTValuedHashMap();
            map.put(original, copy);
            processPreMultiCopyEvent(map);
        }
    }

    /**
     * Finds the family tables that contain the given documents and are members of the workspace's
     * checkpoint baseline, groups the documents by table and wraps each group in an EPMFamily. It
     * returns null, not an empty result, when no table matches, and callers test for null.
     */
    protected static QueryResult getFamilyTablesFromWorkspace(QueryResult fromObjectsQR, EPMWorkspace workspace) throws WTException, WTPropertyVetoException
    {

        QueryResult familyTablesQR = null;
        QuerySpec spec = new QuerySpec();
        // Only the contained-in link and the family table are selected; BaselineMember is joined
        // only to restrict rows to the checkpoint.
        int idx1 = spec.appendClassList(EPMContainedIn.class, true);
        int idx2 = spec.appendClassList(EPMFamilyTable.class, true);
        int idx3 = spec.appendClassList(BaselineMember.class, false);

        // Role A of the contained-in link is the CAD document and role B the family table; for
        // BaselineMember, role A is the baseline and role B the member.
        spec.appendWhere(new SearchCondition(EPMContainedIn.class, "roleAObjectRef.key.id", EPMQueryHelper.extractIds(fromObjectsQR.getObjectVectorIfc().getVector())), new int[] {idx1});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(new ClassAttribute(EPMContainedIn.class, "roleBObjectRef.key.id"), "=", new ClassAttribute(EPMFamilyTable.class, "thePersistInfo.theObjectIdentifier.id")), new int[] {idx1, idx2});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id"), "=", new ClassAttribute(EPMFamilyTable.class, "thePersistInfo.theObjectIdentifier.id")), new int[] {idx3, idx2});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", new long[]
                                             {
                                                 ((ObjectIdentifier) workspace.getCheckpointReference().getKey()).getId()
                                             }), new int[] {idx3});

        QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
        WTKeyedMap familyTables = new WTKeyedHashMap();
        while (result.hasMoreElements())
        {
            // Each row is {EPMContainedIn, EPMFamilyTable} in class-list order. Documents are
            // appended per table, so a table that contains three of the given documents gets a
            // three-element list.
            Object[] values = (Object[]) result.nextElement();
            EPMContainedIn ci = (EPMContainedIn) values[0];
            EPMFamilyTable ft = (EPMFamilyTable) values[1];
            EPMDocument cadDoc = (EPMDocument) ci.getRoleAObject();
            List instances = (List) familyTables.get(ft);
            if (instances == null)
            {
                instances = new ArrayList();
                familyTables.put(ft, instances);
            }
            instances.add(cadDoc);
        }

        if (!familyTables.wtKeySet().isEmpty())
        {
            Vector families = new Vector(familyTables.size());
            Iterator iter = familyTables.wtKeySet().persistableIterator();
            boolean orig = true;

            try
            {
                // Access enforcement is switched off while the EPMFamily objects are built and is
                // restored to its previous value in finally, even when building fails.
                orig = SessionServerHelper.manager.setAccessEnforced(false);
                //create an EPMFamily for each family table with its documents
                while (iter.hasNext())
                {
                    // The cast expects every table found here to be a separate family table.
                    EPMSepFamilyTable ft = (EPMSepFamilyTable) iter.next();
                    EPMFamily famObj = new EPMFamily(ft, (List) familyTables.get(ft), true);
                    families.add(famObj);
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(orig);
            }
            familyTablesQR = new QueryResult(new ObjectVector(families));
        }

        return familyTablesQR;
    }

    /**
     * Returns true when every generic or instance among the given CAD documents is in the
     * workspace checkpoint baseline, or when there are none to check. It counts BaselineMember
     * rows for those documents in that baseline and compares the count with the number of
     * documents, which relies on each document appearing at most once. Example: three family
     * documents with two in the baseline gives 2 != 3, so false.
     */
    protected static boolean checkAllCadDocumentsInWorkspace(WTCollection fromSet, EPMWorkspace workspace) throws WTException
    {

        WTCollection workset = fromSet.subCollection(EPMDocument.class);
        if (workset.isEmpty())
        {
            return true;
        }

        WTCollection workable = new WTHashSet();

        Iterator iterator = workset.persistableIterator();
        EPMDocument epm = null;

        while (iterator.hasNext())
        {
            epm = (EPMDocument) iterator.next();

            // Plain documents that are neither generic nor instance are not required to be in the
            // baseline.
            if (epm.isGeneric() || epm.isInstance())
            {
                workable.add(epm);
            }
        }

        if (workable.isEmpty())
        {
            return true;
        }

        ObjectIdentifier baseline = workspace.getCheckpointReference().getObjectId();

        QuerySpec spec = new QuerySpec();
        spec.setAdvancedQueryEnabled(true);
        int idx = spec.appendClassList(BaselineMember.class, false);
        spec.appendSelect(new SQLFunction("COUNT", new ClassAttribute(BaselineMember.class,
                                                                      "roleBObjectRef.key.id")), idx, false);
        spec.appendWhere(EPMQueryHelper.buildExpression(BaselineMember.class, "roleBObjectRef.key.id",
                                                        EPMQueryHelper.extractIds(workable)), new int[] {idx});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", baseline.getId()), new int[] {idx});

        // The advanced query returns a single row whose first column holds the COUNT.
        Number aResult = (Number) ((Object[]) (Object[]) PersistenceServerHelper.manager.query(spec).nextElement())[0];
        return (aResult.intValue() == workable.size());
    }

    /**
     * Validates a Save As that copies only part of one or more families. It builds family trees
     * keyed by document master and adds conflicts when an instance's immediate generic is not
     * copied or is missing. It throws at once for invalid component or reference links that no
     * copied generic covers, checks top generics for missing intermediate generics, then sets
     * family table status on the copies. conflictList may already hold the caller's conflicts and
     * is thrown here when it is not empty.
     */
    private static void validatePartialFamilyCopy(List partialFamilies, WTValuedMap docMap, ArrayList conflictList, WTContainerRef copyProjectContRef)
            throws WTException, WTPropertyVetoException
    {

        WTArrayList fts = new WTArrayList();
        WTArrayList allInstances = new WTArrayList();
        WTCollection modifiedGenerics = new WTHashSet();

        Instance instance = null;

        List topGenerics = new ArrayList();

        Iterator itr = partialFamilies.iterator();
        while (itr.hasNext())
        {
            // Families with no generic, or with instances, are examined. A family that has a
            // generic but no instances only has the generic's copy set to family table status 0.
            EPMFamily famObj = (EPMFamily) itr.next();
            if (famObj.getGeneric() == null || famObj.getInstances().size() != 0)
            {
                fts.add(famObj.getFamilyTable());
                // Only families without a generic contribute their instances, so the per-instance
                // checks below cover separate family tables.
                if (famObj.getGeneric() == null && famObj.getInstances() != null && famObj.getInstances().size() > 0)
                {
                    allInstances.addAll(famObj.getInstances());
                }
            }
            else
            {
                ((EPMDocument) docMap.getPersistable(famObj.getGeneric())).setFamilyTableStatus(0);
            }
        }
        // Nothing is left to validate; the status change above is all that happens.
        if (fts.size() == 0)
        {
            return;
        }

        // Finds, for each family table, the set of documents it contains; all of them are
        // flattened into allCroppedCopyEPMDocuments for the generic lookup.
        WTKeyedMap ftToEpmId = EPMStructureHelper.service.navigateContains(fts, null, true);

        ObjectVector epmMasters = new ObjectVector();

        WTList allCroppedCopyEPMDocuments = new WTArrayList();
        Iterator iter = null;
        Iterator ftIter = ftToEpmId.values().iterator();
        while (ftIter.hasNext())
        {
            iter = ((WTSet) ftIter.next()).persistableIterator();
            while (iter.hasNext())
            {
                EPMDocument epmDocument = (EPMDocument) iter.next();
                allCroppedCopyEPMDocuments.add(epmDocument);
                epmMasters.addElement(epmDocument.getMaster());
            }
        }


        // Both maps are keyed by instance identifier. Each holds masters of documents being copied
        // that the instance uses or references without a family table cell dependency naming the
        // child; see getInvalidReplaceComponents.
        WTKeyedMap invalidReplaceComponents = getInvalidReplaceComponents(allInstances, docMap);

        WTKeyedMap invalidReplaceReferences = getInvalidReplaceReferences(allInstances, docMap);

        // Maps each contained document to the master of its generic; used below to link the tree
        // nodes.
        WTKeyedMap instanceToGeneric = EPMStructureHelper.service.navigateGeneric(allCroppedCopyEPMDocuments, null, true);

        Map id2Copy = new WTKeyedHashMap();

        ftIter = ftToEpmId.values().iterator();
        while (ftIter.hasNext())
        {
            iter = ((WTSet) ftIter.next()).persistableIterator();
            while (iter.hasNext())
            {
                EPMDocument epmDocument = (EPMDocument) iter.next();
                instance = null;

                // A document that is both generic and instance becomes an intermediate Generic, a
                // generic that is not an instance becomes a TopGeneric, and a plain instance
                // becomes an Instance. The copy passed in is null for documents not being copied,
                // which makes the node unselected. Other documents map to null.
                if (epmDocument.isGeneric())
                {
                    if (epmDocument.isInstance())
                    {
                        instance = new Generic(epmDocument, (EPMDocument) docMap.getPersistable(epmDocument));
                    }
                    else
                    {
                        instance = new TopGeneric(epmDocument, (EPMDocument) docMap.getPersistable(epmDocument), null);
                        topGenerics.add(instance);
                    }
                    instance.setInvalidComponents((WTCollection) invalidReplaceComponents.get(epmDocument));
                    instance.setInvalidReferences((WTCollection) invalidReplaceReferences.get(epmDocument));
                }
                else if (epmDocument.isInstance())
                {
                    instance = new Instance(epmDocument, (EPMDocument) docMap.getPersistable(epmDocument));
                    instance.setInvalidComponents((WTCollection) invalidReplaceComponents.get(epmDocument));
                    instance.setInvalidReferences((WTCollection) invalidReplaceReferences.get(epmDocument));
                }
                id2Copy.put(epmDocument.getMaster(), instance);
            }
        }

        Generic generic = null;
        // Links each instance node under the node of its generic's master. Entries whose generic
        // master has no node are skipped, and addInstance ignores a null child.
        ftIter = instanceToGeneric.entrySet().iterator();
        while (ftIter.hasNext())
        {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) ftIter.next();
            generic = (Generic) id2Copy.get((EPMDocumentMaster) (((WTSet) entry.getValue()).persistableIterator().next()));
            if (generic == null)
            {
                continue;
            }
            generic.addInstance((Instance) id2Copy.get(((EPMDocument) entry.getKeyAsPersistable()).getMaster()));
        }


        iter = allInstances.persistableIterator();
        while (iter.hasNext())
        {
            // Each document in allInstances belongs to one of the navigated family tables, so its
            // master is expected to have a node.
            instance = (Instance) id2Copy.get(((EPMDocument) iter.next()).getMaster());


            Instance instanceItr = instance;
            // If the immediate generic is not copied, it must be updated in place, so it is marked
            // modified. Unless it is a top generic, the user needs MODIFY on it, and when copying
            // into a project it must be in that project's container. Failures become conflicts,
            // not exceptions.
            if (instanceItr.getImmGeneric() != null && !instanceItr.getImmGeneric().isSelectedForCopy())
            {
                modifiedGenerics.add(instanceItr.getImmGeneric().getEPMDocument());
                if (!instanceItr.getImmGeneric().getEPMDocument().isTopGeneric())
                {
                    boolean modifyAccess = AccessControlHelper.manager.hasAccess(instanceItr.getImmGeneric().getEPMDocument(),
                                                                                 AccessPermission.MODIFY);
                    if (!modifyAccess)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Generic = " + instanceItr.getImmGeneric().getEPMDocument().getDisplayIdentity() + " of Instance = " + instanceItr.getEPMDocument().getDisplayIdentity() + " does not have MODIFY permissions.");
                        }

                        // The instance's identity goes into a message collection; the generic's
                        // identity is the second argument.
                        List instanceList = new ArrayList();
                        instanceList.add(instanceItr.getEPMDocument().getDisplayIdentity());
                        Object[] objs = new Object[]
                        {
                            new LocalizableMessageCollection(instanceList), instanceItr.getImmGeneric().getEPMDocument().getDisplayIdentity()
                        };
                        conflictList.add(new EPMErrorElement(instanceItr.getEPMDocument(), new WTMessage(EPMRESOURCE, "349", objs)));
                    }
                    else if (copyProjectContRef != null &&
                             !EPMContainerHelper.isSameContainer(instanceItr.getImmGeneric().getEPMDocument().getContainerReference(), copyProjectContRef))
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Generic = " + instanceItr.getImmGeneric().getEPMDocument().getDisplayIdentity() + " of Instance = " + instanceItr.getEPMDocument().getDisplayIdentity() + " should be PDM checked out or created in project.");
                        }
                        Object[] objs = new Object[]
                        {
                            instanceItr.getEPMDocument().getCADName()
                        };
                        conflictList.add(new EPMErrorElement(instanceItr.getEPMDocument(), new WTMessage(EPMRESOURCE, "397", objs)));
                    }
                }
            }
            else if (instanceItr.getImmGeneric() == null)
            {
                List instanceList = new ArrayList();
                instanceList.add(instanceItr.getEPMDocument().getDisplayIdentity());
                conflictList.add(new EPMErrorElement(instanceItr.getEPMDocument(), new WTMessage(EPMRESOURCE, "350", new Object[]
                                                             {
                                                                 new LocalizableMessageCollection(instanceList)
                                                             })));
            }

            boolean checked = instance.getInvalidComponents() != null ? false : true;

            while (!checked)
            {
                if (instanceItr.getImmGeneric() != null && instanceItr.getImmGeneric().isSelectedForCopy())
                {
                    if (instanceItr.getImmGeneric().getInvalidComponents() == null)
                    {
                        checked = true;
                    }
                    instanceItr = instanceItr.getImmGeneric();
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Instance = " + instanceItr.getEPMDocument().getDisplayIdentity() + " has invalid components " + instanceItr.getInvalidComponents());
                    }

                    List masterList = new ArrayList();

                    itr = instanceItr.getInvalidComponents().persistableIterator();

                    while (itr.hasNext())
                    {
                        masterList.add(((EPMDocumentMaster) itr.next()).getDisplayIdentity());
                    }

                    Object[] objs = new Object[]
                    {
                        new LocalizableMessageCollection(masterList), instanceItr.getEPMDocument().getDisplayIdentity()
                    };
                    throw new WTException(EPMRESOURCE, "219", objs);
                }
            }

        }

        // Collected conflicts are thrown together only after all instances were checked, and only
        // if no invalid component check threw first.
        if (!conflictList.isEmpty())
        {
            throw new EPMNonOverrideableConflictException(conflictList);
        }

        // Same upward walk as above, for invalid reference links instead of components.
        iter = allInstances.persistableIterator();
        while (iter.hasNext())
        {
            instance = (Instance) id2Copy.get(((EPMDocument) iter.next()).getMaster());


            Instance instanceItr = instance;

            boolean checked = instance.getInvalidReferences() != null ? false : true;

            while (!checked)
            {
                if (instanceItr.getImmGeneric() != null && instanceItr.getImmGeneric().isSelectedForCopy())
                {
                    if (instanceItr.getImmGeneric().getInvalidReferences() == null)
                    {
                        checked = true;
                    }
                    instanceItr = instanceItr.getImmGeneric();
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Instance = " + instanceItr.getEPMDocument().getDisplayIdentity() + " has invalid references " + instanceItr.getInvalidReferences());
                    }

                    List masterList = new ArrayList();

                    itr = instanceItr.getInvalidReferences().persistableIterator();

                    while (itr.hasNext())
                    {
                        masterList.add(((EPMDocumentMaster) itr.next()).getDisplayIdentity());
                    }

                    Object[] objs = new Object[]
                    {
                        new LocalizableMessageCollection(masterList), instanceItr.getEPMDocument().getDisplayIdentity()
                    };
                    throw new WTException(EPMRESOURCE, "255", objs);
                }
            }
        }


        // Handles each top generic in turn. An uncopied one is marked modified. A family with
        // missing intermediate generics is rejected, with a message that depends on whether the
        // top generic itself is copied. Otherwise prepareForCopy sets family table status on the
        // copies down the tree.
        TopGeneric topGeneric = null;
        itr = topGenerics.iterator();
        while (itr.hasNext())
        {
            topGeneric = (TopGeneric) itr.next();

            if (!topGeneric.isSelectedForCopy())
            {
                modifiedGenerics.add(topGeneric.getEPMDocument());
            }

            if (!topGeneric.canCopyFamily())
            {
                if (topGeneric.isSelectedForCopy())
                {
                    // Missing generics are those not copied that sit between a copied ancestor and
                    // a copied descendant. Their display identities go into the message together
                    // with the family table's name.
                    Set missingGenerics = topGeneric.getMissingIntermediateGenerics();
                    List mgList = new ArrayList();
                    Iterator iterator2 = missingGenerics.iterator();
                    EPMDocument epmDocument = null;
                    while (iterator2.hasNext())
                    {
                        epmDocument = (EPMDocument) iterator2.next();
                        mgList.add(epmDocument.getDisplayIdentity());
                    }
                    Object[] objs = new Object[]
                    {
                        getFamilyTable(topGeneric.getEPMDocument()).getName(), new LocalizableMessageCollection(mgList)
                    };
                    throw new WTException(EPMRESOURCE, "141", objs);
                }

                Set missingGenerics = topGeneric.getMissingIntermediateGenerics();
                if (missingGenerics.size() > 0)
                {
                    List mgList = new ArrayList();
                    Iterator iterator2 = missingGenerics.iterator();
                    EPMDocument epmDocument = null;
                    while (iterator2.hasNext())
                    {
                        epmDocument = (EPMDocument) iterator2.next();
                        mgList.add(epmDocument.getDisplayIdentity());
                    }

                    // Lists every document selected for copy in this family, to show which
                    // selection needs the missing generics.
                    Set objectsToCopy = topGeneric.getObjectsSelectedForCopy();
                    List objectsToCopyList = new ArrayList();

                    iterator2 = objectsToCopy.iterator();
                    while (iterator2.hasNext())
                    {
                        epmDocument = (EPMDocument) iterator2.next();
                        objectsToCopyList.add(epmDocument.getDisplayIdentity());
                    }
                    Object[] objs = new Object[]
                    {
                        new LocalizableMessageCollection(objectsToCopyList), getFamilyTable(epmDocument).getName(),
                        new LocalizableMessageCollection(mgList)
                    };
                    throw new WTException(EPMRESOURCE, "143", objs);
                }

            }
            topGeneric.prepareForCopy();
        }

        // All generics left uncopied are marked modified in the workspace in one call.
        if (!modifiedGenerics.isEmpty() && modifiedGenerics.size() > 0)
        {
            EPMWorkspaceHelper.manager.markAsModified(modifiedGenerics);
        }
    }

    /**
     * Batch pre-copy validation on a map from each original document to its planned copy. It
     * checks baseline membership, annotated member links, already persistent copies, the target
     * project container and family compatibility. It then propagates family table status to
     * persistent copies and validates partial families. Any failure throws a WTException or an
     * EPMNonOverrideableConflictException before the copy happens.
     */
    protected static void processPreMultiCopyEvent(WTValuedMap docMap) throws WTException, WTPropertyVetoException
    {
        // The source workspace is taken from the first copy only. An empty map, or a copy outside
        // any workspace, leaves it null, which selects the common-space path below.
        Iterator iterator = docMap.wtValues().persistableIterator();
        EPMWorkspace fromWorkspace = null;
        if (iterator.hasNext())
        {
            Workable sample = (Workable) iterator.next();
            fromWorkspace = BaselineServiceUtility.getAssociatedWorkspace(sample);
        }

        WTCollection allCopiesfromSet = docMap.wtKeySet();

        // In a workspace, every generic or instance being copied must be in its checkpoint
        // baseline.
        if (fromWorkspace != null)
        {
            boolean result = checkAllCadDocumentsInWorkspace(allCopiesfromSet, fromWorkspace);

            if (!result)
            {
                Object obj[] = new Object[]
                {
                    fromWorkspace.getDisplayIdentity()
                };
                throw new WTException(EPMRESOURCE, "188", obj);
            }
        }

        // Any original assembly with an annotated member link blocks the copy. One conflict is
        // raised per assembly, and all of them are thrown together.
        Set<Persistable> assembliesWithModifiableConflicts = getAssembliesWithAnnotatedMemberLink(allCopiesfromSet);
        Collection annotationConflicts = new HashSet();
        for (Persistable conflictsP : assembliesWithModifiableConflicts)
        {
            EPMDocument epm = (EPMDocument) conflictsP;
            WTMessage conflictMsg = new WTMessage(EPMRESOURCE, "306", new Object[]
                                                  {
                                                      epm.getDisplayIdentity()
                                                  });
            annotationConflicts.add(new EPMErrorElement(conflictsP, conflictMsg));
        }
        if (!annotationConflicts.isEmpty())
        {


            throw new EPMNonOverrideableConflictException(annotationConflicts);

        }


        QueryResult familyTables = null;

        ArrayList newlyCreatedDocsList = null;
        WTCollection docSet = new WTArrayList();
        // Copies that are already persistent are collected. If any of them has a non-zero family
        // table status, the whole copy is refused with a message listing those copies.
        Iterator docIterator = (docMap.wtValues().subCollection(EPMDocument.class)).persistableIterator();
        while (docIterator.hasNext())
        {
            EPMDocument sampleDoc = (EPMDocument) docIterator.next();
            if (PersistenceHelper.isPersistent(sampleDoc))
            {
                docSet.add(sampleDoc);
                if (sampleDoc.getFamilyTableStatus() != 0)
                {
                    if (newlyCreatedDocsList == null)
                    {
                        newlyCreatedDocsList = new ArrayList();
                    }
                    newlyCreatedDocsList.add(sampleDoc.getDisplayIdentity());
                }
            }
        }

        if (newlyCreatedDocsList != null)
        {
            Object[] objs = new Object[]
            {
                new LocalizableMessageCollection(newlyCreatedDocsList)
            };

            throw new WTException(EPMRESOURCE, "272", objs);
        }

        // Otherwise the persistent copies are marked modified in the workspace.
        if (docSet.size() > 0)
        {
            EPMWorkspaceHelper.manager.markAsModified(docSet);
        }

        WTCollection epmDocSet = docMap.wtKeySet();



        QueryResult fromObjectsQueryResult;
        fromObjectsQueryResult = EPMHelper.toQueryResult(epmDocSet);

        // Throws a conflict when copies go into both PDM and project containers, or into several
        // projects. Otherwise returns the project container, or null.
        WTContainerRef copyContainerRef = getCopyProjectRef(docMap, fromWorkspace);

        QueryResult temp_familyTables = null;

        // In common space, families are found with access enforcement off, restored afterwards. In
        // a workspace, the copy must be allowed there and families come from the checkpoint
        // baseline.
        if (fromWorkspace == null)
        {
            boolean orig = true;
            try
            {
                orig = SessionServerHelper.manager.setAccessEnforced(false);
                temp_familyTables = EPMFamily.findFamilies(fromObjectsQueryResult, true, true, copyContainerRef);
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(orig);
            }
        }

        else
        {
            EPMOperationWrapper.checkCopyInWorkspaceAllowed(epmDocSet);

            temp_familyTables = CopyManagerUtility.getFamilyTablesFromWorkspace(fromObjectsQueryResult, fromWorkspace);
        }
        familyTables = temp_familyTables;

        // With no families involved, status propagation and partial family checks are skipped.
        if (familyTables == null || familyTables.size() == 0)
        {
            return;
        }

        EPMFamily familyObj = null;
        HashMap sepFamilyTablesMap = new HashMap();
        List partialFamilies = new ArrayList();

        ArrayList conflictList = new ArrayList();


        // A compatible but incomplete family is kept for partial-copy validation, and one without
        // a generic is also kept by family table for the access checks. An incompatible family
        // stops the copy, naming its generic or, when it has none, its instances.
        while (familyTables.hasMoreElements())
        {
            familyObj = (EPMFamily) familyTables.nextElement();
            if (familyObj.isCompatible())
            {
                if ((!familyObj.isComplete()))
                {
                    partialFamilies.add(familyObj);
                    if (familyObj.getGeneric() == null)
                    {
                        sepFamilyTablesMap.put(((EPMSepFamilyTable) familyObj.getFamilyTable()), familyObj);
                    }
                    WTArrayList instances = new WTArrayList();
                    instances.addAll(familyObj.getFamilyMembers());
                    // Every member of a partial family is handed to
                    // checkPartialFamilyTableCopyAllowed.
                    EPMOperationWrapper.checkPartialFamilyTableCopyAllowed(instances);
                }
            }
            else
            {
                if (familyObj.getGeneric() != null)
                {
                    throw new WTException(EPMRESOURCE, "99", new Object[]{familyObj.getGeneric().getDisplayIdentity()});
                }
                else
                {
                    List instances = familyObj.getInstances();
                    List<Object> cadNames = new ArrayList<Object>();
                    for (int i = 0; i < instances.size(); i++)
                    {
                        EPMDocument instance = (EPMDocument) instances.get(i);
                        cadNames.add(instance.getDisplayIdentity());
                    }

                    throw new WTException(EPMRESOURCE, "100", new Object[]{new LocalizableMessageCollection(cadNames)});
                }
            }
        }

        // Finds each separate family table's top generic with access enforcement off. Without
        // MODIFY on the top generic, one conflict covers all instances of the family. When copying
        // into a project and the top generic lives in another container, each instance gets its
        // own conflict.
        if (sepFamilyTablesMap.size() > 0)
        {
            WTKeyedHashMap ftMap = new WTKeyedHashMap();
            boolean prevSetting = true;
            try
            {
                prevSetting = SessionServerHelper.manager.setAccessEnforced(false);
                ftMap = (WTKeyedHashMap) EPMFamily.findFamilyTableTopGenerics(sepFamilyTablesMap.keySet());

            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(prevSetting);
            }
            WTKeyedMap.WTEntry entry;
            Iterator iter = ftMap.entrySet().iterator();
            EPMDocument gen_doc = null;

            while (iter.hasNext())
            {
                entry = (WTKeyedMap.WTEntry) iter.next();
                EPMSepFamilyTable fTable = (EPMSepFamilyTable) entry.getKeyAsPersistable();
                gen_doc = (EPMDocument) entry.getValue();
                if (!AccessControlHelper.manager.hasAccess(gen_doc, AccessPermission.MODIFY))
                {
                    List instances = ((EPMFamily) sepFamilyTablesMap.get(fTable)).getInstances();
                    WTArrayList docFilterList = new WTArrayList(instances);
                    List instanceNames = new ArrayList();
                    for (Iterator instanceIter = instances.iterator(); instanceIter.hasNext(); )
                    {
                        EPMDocument doc = (EPMDocument) instanceIter.next();
                        instanceNames.add(doc.getDisplayIdentity());
                    }
                    Object[] obj = {new LocalizableMessageCollection(instanceNames), gen_doc.getDisplayIdentity()};
                    conflictList.add(new EPMErrorElement(docFilterList, new WTMessage(EPMRESOURCE, "265", obj)));
                }
                else if (copyContainerRef != null && !EPMContainerHelper.isSameContainer(gen_doc.getContainerReference(), copyContainerRef))
                {
                    reportTopGenericAccessErrors(conflictList, "397", fTable, sepFamilyTablesMap);
                }
            }

        }

        // Copies that already exist take the family table status of their original; copies that
        // are not persistent are left alone. Example: an original with status 2 gives its
        // persistent copy status 2.
        iterator = docMap.wtKeySet().subCollection(EPMDocument.class).persistableIterator();
        EPMDocument tempSource = null;
        while (iterator.hasNext())
        {
            tempSource = (EPMDocument) iterator.next();
            int genericStatus = tempSource.getFamilyTableStatus();
            if (genericStatus != 0)
            {
                EPMDocument originalDoc = (EPMDocument) docMap.getPersistable(tempSource);
                if (PersistenceHelper.isPersistent(originalDoc))
                {
                    originalDoc.setFamilyTableStatus(genericStatus);
                }
            }
        }


        // Every separate family table put into sepFamilyTablesMap is also a partial family with no
        // generic, so the conflicts gathered above reach validatePartialFamilyCopy. It throws them
        // together with its own, unless an earlier check there throws first.
        if (partialFamilies.size() > 0)
        {
            validatePartialFamilyCopy(partialFamilies, docMap, conflictList, copyContainerRef);
        }

    }

    /**
     * Adds one conflict per instance of the given family, each carrying the instance's CAD name as
     * its message argument.
     */
    private static void reportTopGenericAccessErrors(ArrayList conflictList, String messageId, EPMSepFamilyTable familyTableToCopy, Map<EPMSepFamilyTable, EPMFamily> saveAsFamilies)
    {
        List instances = saveAsFamilies.get(familyTableToCopy).getInstances();
        for (Iterator iter = instances.iterator(); iter.hasNext(); )
        {
            EPMDocument instance = (EPMDocument) iter.next();
            Object[] obj = new Object[]
            {
                instance.getCADName()
            };
            conflictList.add(new EPMErrorElement(instance, new WTMessage(EPMRESOURCE, messageId, obj)));
        }
    }

    /**
     * Works out the single project container the copies go into. Each original is classified by
     * its copy's container as PDM, the first project seen, another project or the same project
     * again; other containers are ignored. Mixing PDM and project copies, or using two projects,
     * throws conflicts listing the objects involved. Returns the project container, or null when
     * no copy goes into a project.
     */
    private static WTContainerRef getCopyProjectRef(WTValuedMap docMap, EPMWorkspace workspace) throws WTException
    {
        WTCollection origTopGenericsCollection = docMap.wtKeySet();
        WTContainerRef copyProjectContRef = null;
        WTCollection pdmLinkObjects = new WTHashSet();
        WTContained firstObject = null;
        WTCollection projectObjects = new WTHashSet();
        WTCollection firstProject = new WTHashSet();

        //case 1: This is if we are copying from Workspace so we know the target container
        WTContainerRef workspaceContainerRef = workspace != null ? WTContainerRef.newWTContainerRef(workspace.getContainer()) : null;

        // Folder lookups are needed only in common space, and only for copies that lack a
        // container.
        WTCollection copiedObjectsWithNullContainer = (workspace == null) ? findCopiesWithoutContainers(docMap.wtValues()) : null;

        //Case 2: Copying in common space, so we need to find folder to which copy will be assigned and use that as target container
        WTValuedMap copyToFolderMap = workspace == null && !copiedObjectsWithNullContainer.isEmpty() ? FolderHelper.getCabinetBasedToFolderMap(copiedObjectsWithNullContainer) : null;

        for (Iterator iterator = origTopGenericsCollection.persistableIterator(WTContained.class, true);
             iterator.hasNext(); )
        {
            WTContained principalObject = (WTContained) iterator.next();
            WTContained copiedObject = (WTContained) docMap.getPersistable(principalObject);

            WTContainerRef containerRef = getCopyContainerReference(copiedObject, workspaceContainerRef, copyToFolderMap, principalObject);

            boolean isPDMProject = EPMContainerHelper.isPDMLinkContainer(containerRef);
            if (isPDMProject)
            {
                pdmLinkObjects.add(principalObject);
            }
            else if (EPMContainerHelper.isProject(containerRef))
            {
                if (copyProjectContRef == null)
                {
                    copyProjectContRef = containerRef;
                    firstObject = principalObject;
                }
                else if (!EPMContainerHelper.isSameContainer(copyProjectContRef, containerRef))
                {
                    projectObjects.add(principalObject);
                }
                else
                {
                    firstProject.add(principalObject);
                }
            }
            else
            {
                continue;
            }

        }
        Collection conflictList = new ArrayList();

        // This conflict needs at least one project copy (firstObject set) besides PDM copies, and
        // it then lists all of them.
        if (!pdmLinkObjects.isEmpty() && firstObject != null)
        {
            pdmLinkObjects.add(firstObject);
            pdmLinkObjects.addAll(projectObjects);
            pdmLinkObjects.addAll(firstProject);
            Object[] objs = null;
            conflictList.add(new EPMErrorElement(pdmLinkObjects, new WTMessage(EPMRESOURCE, "398", objs)));
        }
        // A second project was seen, so the first project's object and its companions join this
        // conflict's list.
        if (!projectObjects.isEmpty())
        {
            projectObjects.add(firstObject);
            projectObjects.addAll(firstProject);
            Object[] objs = null;
            conflictList.add(new EPMErrorElement(projectObjects, new WTMessage(EPMRESOURCE, "399", objs)));
        }

        if (!conflictList.isEmpty())
        {

            throw new EPMNonOverrideableConflictException(conflictList);


        }
        return copyProjectContRef;
    }

    /**
     * Resolves the container the copy will be placed in.
     *
     * @param copiedObject            object that is copied (the copy)
     * @param workspaceCopyTargetRef  target container reference of a workspace in case copy is done into workspace
     * @param copyDestinationFolders  map of destination folders for new copies
     * @param originalObject          original object
     * @return resolved container reference
     * @throws WTException in case we could not resolve any container reference
     */
    private static WTContainerRef getCopyContainerReference(WTContained copiedObject, WTContainerRef workspaceCopyTargetRef, WTValuedMap copyDestinationFolders,
                                                            WTContained originalObject)
            throws WTException
    {
        WTContainerRef containerRef = copiedObject.getContainerReference();
        //Base case, the container has been set on new copy
        if (containerRef != null)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Returning container reference for " + ((EPMDocument) copiedObject).getCADName());
            }
            return containerRef;
        }
        //Fallback case: the container has not been set on the object, check if copy to workspace, and use that
        if (workspaceCopyTargetRef != null)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Fallback #1: Returning workspace container reference as Save As is being done from workspace");
            }

            return workspaceCopyTargetRef;
        }
        //Fallback case 2: the target folder was provided by user, check whether we can obtain their container (and thus container reference)
        if (copyDestinationFolders != null)
        {
            // The folder map holds only copies that had no container, so a missing entry falls
            // through to the original's container.
            Folder targetFolder = (Folder) copyDestinationFolders.getPersistable(copiedObject);
            if (targetFolder != null)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("Fallback #2: Returning container reference of assigned folder as Save As is being done from common space");
                }
                return targetFolder.getContainerReference();
            }
        }
        //Fallback case 3: the previous options failed, since copy has no container nor can be assigned new container, we will use container of original
        if (logger.isTraceEnabled())
        {
            logger.trace("Fallback #3: Returning container reference of original object as Save As is being done from common space and no container has been set on the copy.");
        }
        return originalObject.getContainerReference();


    }

    /**
     * Filters out copies that have no container reference.
     *
     * @param allCopies all copies
     * @return collection of copies with no container
     */
    private static WTCollection findCopiesWithoutContainers(WTCollection allCopies) throws WTException
    {
        WTCollection copiesWithoutContainers = new WTHashSet();
        for (Iterator iter = allCopies.persistableIterator(); iter.hasNext(); )
        {
            // Every copy must implement WTContained, or this cast fails.
            WTContained copy = (WTContained) iter.next();
            if (copy.getContainerReference() == null)
            {
                copiesWithoutContainers.add(copy);
            }
        }
        return copiesWithoutContainers;
    }


    /**
     * Returns the role A documents of annotated member links that start from any document in the
     * set; several links from one assembly give one entry. A QueryException is wrapped in a
     * WTException.
     */
    private static Set<Persistable> getAssembliesWithAnnotatedMemberLink(WTCollection fromSet) throws WTException
    {
        Set sources = new HashSet();
        try
        {
            QuerySpec qs = new QuerySpec(EPMMemberLink.class);
            qs.appendWhere(EPMQueryHelper.buildExpression(EPMMemberLink.class, "roleAObjectRef.key.id", EPMQueryHelper.extractIds(fromSet)), new int[] {0});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(EPMMemberLink.class, "annotated", "TRUE"), new int[] {0});
            QueryResult result = PersistenceHelper.manager.find(qs);
            while (result.hasMoreElements())
            {
                EPMMemberLink link = (EPMMemberLink) result.nextElement();
                sources.add(link.getRoleAObject());
                if (logger.isTraceEnabled())
                {
                    logger.trace("annotated member link : " + link);
                }
            }
        }
        catch (QueryException fe)
        {
            throw new WTException(fe);
        }
        return sources;
    }

    /**
     * Returns the first family table the document is contained in; the query is expected to yield
     * at least one.
     */
    private static EPMFamilyTable getFamilyTable(EPMDocument gen) throws WTException
    {
        QueryResult ftQR =
                EPMStructureHelper.service.navigateContainedIn(gen, null, true);
        return (EPMFamilyTable) ftQR.nextElement();
    }

    /**
     * Building the Cache loads the families and their table data; copy then creates the new or
     * iterated tables, contained-in links and cells.
     */
    private static void handleContainedInLinks(CopyObjectInfo infos[]) throws WTException, WTPropertyVetoException
    {
        new Cache(infos).copy();
    }

    /**
     * For each instance, finds the masters of documents being copied that it uses through member
     * links without a family table cell dependency naming a child. Returns a map from instance
     * identifier to a set of master identifiers, and an empty map for empty input. The result is
     * the set difference between the (instance, master) pairs of the first query and those of the
     * second.
     */
    private static WTKeyedMap getInvalidReplaceComponents(WTCollection fromSet,
                                                          WTValuedMap fromToMap) throws WTException
    {
        if (fromSet == null || fromSet.size() == 0)
        {
            return new WTKeyedHashMap(0);
        }

        if (fromToMap == null || fromToMap.size() == 0)
        {
            return new WTKeyedHashMap();
        }


        // The first query returns distinct (instance id, master id) pairs of member links from the
        // instances to the originals' masters. It keeps only links with no cell dependency, on the
        // instance's contained-in link, that has the link's uniqueNDId and a child name.
        String queryStr =
                "SELECT distinct ml.roleAObjectRef.key.id, ml.roleBObjectRef.key.id  FROM       wt.epm.structure.EPMMemberLink ml  WHERE ml.roleAObjectRef.key.id IN (:allInstances)       AND ml.roleBObjectRef.key.id IN (:docMasters)        AND NOT EXISTS (                SELECT 'x' FROM wt.epm.structure.EPMContainedIn ci,                              wt.epm.familytable.EPMFamilyTableCellDependency cd              WHERE   ci.roleAObjectRef.key.id=ml.roleAObjectRef.key.id                  AND cd.containerReference.key.id =ci.thePersistInfo.theObjectIdentifier.id                  AND cd.uniqueId=ml.uniqueNDId                  AND cd.childName is NOT NULL               ) ";

        // The second query returns pairs for member links that do have such a cell dependency, in
        // a member column with columnType 8; MINUS removes these pairs from the first result.
        String queryStrMem =
                "SELECT ml.roleAObjectRef.key.id, ml.roleBObjectRef.key.id  FROM       wt.epm.structure.EPMMemberLink ml,       wt.epm.structure.EPMContainedIn ci,       wt.epm.familytable.EPMFamilyTableCellDependency cd,       wt.epm.familytable.EPMFamilyTableMember ftm  WHERE ml.roleAObjectRef.key.id IN (:allInstances)       AND ml.roleBObjectRef.key.id IN (:docMasters)       AND ci.roleAObjectRef.key.id=ml.roleAObjectRef.key.id       AND cd.containerReference.key.id =ci.thePersistInfo.theObjectIdentifier.id       AND cd.uniqueId=ml.uniqueNDId       AND cd.childName is NOT NULL       AND ftm.thePersistInfo.theObjectIdentifier.id=cd.columnReference.key.id       AND ftm.columnType=8";


        long[] allInstancesIds = EPMQueryHelper.extractIds(fromSet);
        long[] allMastersIds = EPMQueryHelper.extractMasterIds(fromToMap.wtKeySet());
        Query q1 = new Query(queryStr);
        q1.setParam("allInstances", new Object[] {allInstancesIds});
        q1.setParam("docMasters", new Object[] {allMastersIds});
        QuerySpec qs1 = q1.prepareQuerySpec();


        Query q1Mem = new Query(queryStrMem);
        q1Mem.setParam("allInstances", new Object[] {allInstancesIds});
        q1Mem.setParam("docMasters", new Object[] {allMastersIds});
        QuerySpec qs1Mem = q1Mem.prepareQuerySpec();

        CompoundQuerySpec cQs = new CompoundQuerySpec();
        cQs.setAdvancedQueryEnabled(true);
        try
        {
            cQs.setSetOperator(SetOperator.MINUS);
            cQs.addComponent(qs1);
            cQs.addComponent(qs1Mem);
        }
        catch (WTPropertyVetoException err)
        {
            throw new WTException(err);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Invalid component query = " + cQs);
        }

        QueryResult qr = PersistenceHelper.manager.find(cQs);
        if (qr.size() == 0 || qr == null)
        {
            return new WTKeyedHashMap();
        }
        else
        {
            WTKeyedMap invalidComponentMap = new WTKeyedHashMap(qr.size());
            Object[] entry = null;
            long a = 0;
            long b = 0;
            while (qr.hasMoreElements())
            {
                // Row columns are numbers and become identifiers for EPMDocument and
                // EPMDocumentMaster. Example: row (5001, 7001) adds master 7001 to the set for
                // instance 5001.
                entry = (Object[]) qr.nextElement();
                a = ((Number) entry[0]).longValue();
                b = ((Number) entry[1]).longValue();
                ObjectIdentifier instiId =
                        ObjectIdentifier.newObjectIdentifier(EPMDocument.class, a);
                ObjectIdentifier masterId =
                        ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class,
                                                             b);
                WTCollection componentList =
                        (WTCollection)invalidComponentMap.get(instiId);
                if (componentList == null)
                {
                    componentList = new WTHashSet();
                    invalidComponentMap.put(instiId, componentList);
                }
                componentList.add(masterId);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Invalid components map = " + invalidComponentMap);
            }
            return invalidComponentMap;
        }
    }

    /**
     * Same as getInvalidReplaceComponents, but for reference links. It uses only the query for
     * links without a cell dependency naming a child; there is no subtraction step.
     */
    private static WTKeyedMap getInvalidReplaceReferences(WTCollection fromSet,
                                                          WTValuedMap fromToMap) throws WTException
    {
        if (fromSet == null || fromSet.size() == 0)
        {
            return new WTKeyedHashMap(0);
        }

        if (fromToMap == null || fromToMap.size() == 0)
        {
            return new WTKeyedHashMap();
        }


        String queryStr =
                "SELECT distinct ml.roleAObjectRef.key.id, ml.roleBObjectRef.key.id  FROM       wt.epm.structure.EPMReferenceLink ml  WHERE ml.roleAObjectRef.key.id IN (:allInstances)       AND ml.roleBObjectRef.key.id IN (:docMasters)        AND NOT EXISTS (                SELECT 'x' FROM wt.epm.structure.EPMContainedIn ci,                              wt.epm.familytable.EPMFamilyTableCellDependency cd              WHERE   ci.roleAObjectRef.key.id=ml.roleAObjectRef.key.id                  AND cd.containerReference.key.id =ci.thePersistInfo.theObjectIdentifier.id                  AND cd.uniqueId=ml.uniqueNDId                  AND cd.childName is NOT NULL               ) ";


        long[] allInstancesIds = EPMQueryHelper.extractIds(fromSet);
        long[] allMastersIds = EPMQueryHelper.extractMasterIds(fromToMap.wtKeySet());
        Query q1 = new Query(queryStr);
        q1.setParam("allInstances", new Object[] {allInstancesIds});
        q1.setParam("docMasters", new Object[] {allMastersIds});
        QuerySpec qs1 = q1.prepareQuerySpec();

        if (logger.isDebugEnabled())
        {
            logger.debug("Invalid component query = " + qs1);
        }

        QueryResult qr = PersistenceHelper.manager.find(qs1);
        if (qr.size() == 0 || qr == null)
        {
            return new WTKeyedHashMap();
        }
        else
        {
            WTKeyedMap invalidComponentMap = new WTKeyedHashMap(qr.size());
            Object[] entry = null;
            long a = 0;
            long b = 0;
            while (qr.hasMoreElements())
            {
                entry = (Object[]) qr.nextElement();
                a = ((Number) entry[0]).longValue();
                b = ((Number) entry[1]).longValue();
                ObjectIdentifier instiId =
                        ObjectIdentifier.newObjectIdentifier(EPMDocument.class, a);
                ObjectIdentifier masterId =
                        ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class,
                                                             b);
                WTCollection componentList =
                        (WTCollection)invalidComponentMap.get(instiId);
                if (componentList == null)
                {
                    componentList = new WTHashSet();
                    invalidComponentMap.put(instiId, componentList);
                }
                componentList.add(masterId);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Invalid components map = " + invalidComponentMap);
            }
            return invalidComponentMap;
        }
    }


    /**
     * Filters the batch before parameter values are copied. Entries whose copy is not a CAD
     * document pass, and CAD document copies pass only with a non-zero family table status; the
     * map overload then keeps only CAD document originals. Nothing is done when no entry passes.
     */
    private static void copyForwardEPMParameterValues(CopyObjectInfo infos[]) throws WTException, WTPropertyVetoException
    {
        WTValuedMap brOriginalToCopyMap = new WTValuedHashMap();
        for (int i = 0; i < infos.length; i++)
        {
            Persistable copy = infos[i].getCopy();
            if (!(copy instanceof EPMDocument))
            {
                brOriginalToCopyMap.put(infos[i].getOriginal(), copy);
                continue;
            }
            EPMDocument copyEpmDoc = (EPMDocument) copy;
            if (copyEpmDoc.getFamilyTableStatus() != 0)
            {
                brOriginalToCopyMap.put(infos[i].getOriginal(), copy);
            }
        }
        if (brOriginalToCopyMap.size() == 0)
        {
            return;
        }
        copyForwardEPMParameterValues(brOriginalToCopyMap);

    }

    /**
     * For each original CAD document, duplicates every parameter value linked to it, attaches each
     * duplicate to the document's copy, and inserts all duplicates in one call. Originals without
     * value links are skipped, and the map must give a copy for each original.
     */
    private static void copyForwardEPMParameterValues(WTValuedMap origToCopyMap) throws WTException, WTPropertyVetoException
    {
        WTCollection principal;
        principal = origToCopyMap.wtKeySet().subCollection(EPMDocument.class, true);
        if (principal.size() == 0)
        {
            return;
        }
        Iterator iter;
        // Maps each original to the set of its parameter value container links, reached through
        // the roleBObject role.
        WTKeyedMap containerMap = (WTKeyedMap) EPMSrvStructureHelper.service.expand(principal, EPMParameterValueContainerLink.class, "roleBObject", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

        iter = principal.persistableIterator();
        Iterated origContainer;
        Iterated targetContainer;
        WTSet parmValueLinks;
        WTArrayList valuesCopy = new WTArrayList();
        while (iter.hasNext())
        {
            origContainer = (Iterated) iter.next();
            targetContainer = (Iterated) origToCopyMap.getPersistable(origContainer);
            parmValueLinks = (WTSet) containerMap.get(origContainer);
            if (parmValueLinks == null)
            {
                continue;
            }

            Iterator pvIter = parmValueLinks.persistableIterator();
            while (pvIter.hasNext())
            {
                EPMParameterValue parmVal =
                        ((EPMParameterValueContainerLink) pvIter.next()).getParameterValue();
                // The duplicate is a new unsaved object; only its container changes, so the copy
                // gets the same values as the original.
                parmVal = (EPMParameterValue) parmVal.duplicate();
                parmVal.setContainer((EPMParameterContainer) targetContainer);
                valuesCopy.add(parmVal);
            }

        }

        PersistenceServerHelper.manager.insert(valuesCopy);

    }

    /**
     * Same filter as for parameter values, applied before feature values are copied.
     */
    private static void copyForwardEPMFeatureValues(CopyObjectInfo infos[]) throws WTException, WTPropertyVetoException
    {
        WTValuedMap brOriginalToCopyMap = new WTValuedHashMap();
        for (int i = 0; i < infos.length; i++)
        {
            Persistable copy = infos[i].getCopy();
            if (!(copy instanceof EPMDocument))
            {
                brOriginalToCopyMap.put(infos[i].getOriginal(), copy);
                continue;
            }
            EPMDocument copyEpmDoc = (EPMDocument) copy;
            if (copyEpmDoc.getFamilyTableStatus() != 0)
            {
                brOriginalToCopyMap.put(infos[i].getOriginal(), copy);
            }
        }
        if (brOriginalToCopyMap.size() == 0)
        {
            return;
        }
        copyForwardEPMFeatureValues(brOriginalToCopyMap);

    }

    /**
     * Feature value counterpart of the parameter value copy: each value is duplicated, pointed at
     * the copy, and all are inserted at once.
     */
    private static void copyForwardEPMFeatureValues(WTValuedMap origToCopyMap) throws WTException, WTPropertyVetoException
    {
        WTCollection principal;
        principal = origToCopyMap.wtKeySet().subCollection(EPMDocument.class, true);
        if (principal.size() == 0)
        {
            return;
        }
        Iterator iter;
        WTKeyedMap containerMap = (WTKeyedMap) EPMSrvStructureHelper.service.expand(principal, EPMFeatureValueContainerLink.class, "roleBObject", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

        iter = principal.persistableIterator();
        Iterated origContainer;
        Iterated targetContainer;
        WTSet parmValueLinks;
        WTArrayList valuesCopy = new WTArrayList();
        while (iter.hasNext())
        {
            origContainer = (Iterated) iter.next();
            targetContainer = (Iterated) origToCopyMap.getPersistable(origContainer);
            parmValueLinks = (WTSet) containerMap.get(origContainer);
            if (parmValueLinks == null)
            {
                continue;
            }

            Iterator pvIter = parmValueLinks.persistableIterator();
            while (pvIter.hasNext())
            {
                EPMFeatureValue parmVal =
                        ((EPMFeatureValueContainerLink) pvIter.next()).getFeatureValue();
                parmVal = (EPMFeatureValue) parmVal.duplicate();
                parmVal.setContainer((EPMFeatureContainer) targetContainer);
                valuesCopy.add(parmVal);
            }

        }

        PersistenceServerHelper.manager.insert(valuesCopy);

    }

    /**
     * Per-call state for copying family table data in a Save As batch. The constructor maps
     * originals to copies, records CAD name renames, finds the families and bulk-loads their
     * definitions, columns, links and cells. copy then makes each family new, iterated or
     * standalone and persists contained-in links and cells; it adds new or iterated tables to
     * original2copyMap so link copies point at them.
     */
    private static class Cache
    {
        /**
         * epmFamilies holds one CacheFamily per family found. original2copyMap maps originals, and
         * later family tables, to their copies. originalName2NewName maps upper-case CAD names,
         * with and without extension, to upper-case new names.
         */
        private List epmFamilies = new ArrayList();
        private WTKeyedMap original2copyMap = new WTKeyedHashMap();
        private HashMap originalName2NewName = new HashMap();
        private QueryResult families = null;
        /**
         * Operation types a CacheFamily chooses from: copy only the table content to the generic,
         * build a new family table, or update the existing table.
         */
        private static int STANDALONE = 0;
        private static int NEW_FAMILY = 1;
        private static int UPDATE = 2;
        private ReferenceFactory refFactory = new ReferenceFactory();
        private EPMWorkspace toWs = null;

        /** set of conflicting names (names sans type extension) on originals in this copy operation */
        private Set<String> conflictingNames = new HashSet<String>();
        /** map from family tables to their top generic documents */
        private WTKeyedMap families2topGenerics = new WTKeyedHashMap();
        /** separate family tables keyed by object id, with their contents loaded */
        private HashMap contentHolderMap = new HashMap();

        /**
         * The target workspace is taken from the first copy only. The container used for the
         * family search comes from the folder of the first CAD document copy.
         */
        public Cache(CopyObjectInfo infos[]) throws WTException, WTPropertyVetoException
        {
            ObjectVector verifyNameList = new ObjectVector();
            WTContainerRef docContainerRef = null;
            RevisionControlled original = null;
            RevisionControlled copy = null;

            for (int i = 0; i < infos.length; i++)
            {
                original = (RevisionControlled) infos[i].getOriginal();
                copy = (RevisionControlled) infos[i].getCopy();


                if (docContainerRef == null && (copy instanceof EPMDocument))
                {
                    EPMDocument epmDocCopy = (EPMDocument) copy;
                    docContainerRef =
                            epmDocCopy.getFolderingInfo().getFolder().getContainerReference();
                }

                original2copyMap.put(original, copy);
                verifyNameList.addElement(original);
                cacheNewName(original, copy);
                if (i == 0)
                {
                    toWs = BaselineServiceUtility.getAssociatedWorkspace((Workable) copy);
                    if (logger.isDebugEnabled())
                    {
                        if (toWs != null)
                        {
                            logger.debug("Cache constructor :: ToWorkspace = " + toWs.getName());
                        }
                        else
                        {
                            logger.debug("Cache constructor :: ToWorkspace =  = null");
                        }
                    }
                }
            }
            // Outside a workspace, families are searched with access enforcement off, restored in
            // finally. In a workspace they come from its checkpoint baseline, and the result may
            // be null when none match.
            if (toWs == null)
            {
                boolean orig = true;
                try
                {
                    orig = SessionServerHelper.manager.setAccessEnforced(false);
                    families = EPMFamily.findFamilies(new QueryResult(verifyNameList),
                                                      true, true, docContainerRef);
                }
                finally
                {
                    SessionServerHelper.manager.setAccessEnforced(orig);
                }
            }
            else
            {
                families = getFamilyTablesFromWorkspace(new QueryResult(verifyNameList), toWs);
            }
            cacheFamilies(families);
        }


        protected void copy() throws WTException, WTPropertyVetoException
        {
            // When no families were found, links and cells are left untouched.
            if (families == null || families.size() == 0)
            {
                return;
            }

            Iterator iterator = epmFamilies.iterator();
            CacheFamily oneFamily = null;
            WTCollection allContainedInLinksOrig = new WTArrayList();
            Map containedInLinksMap = new HashMap();
            while (iterator.hasNext())
            {
                oneFamily = (CacheFamily) iterator.next();
                // Separate family tables (families without a generic) are keyed by object id cast
                // to int, so their contents can be loaded in one call.
                List containedInLinks = oneFamily.getEPMFamily().getCompatibleLinks();
                if (oneFamily.getEPMFamily().getGeneric() == null)
                {
                    EPMSepFamilyTable ft = (EPMSepFamilyTable) oneFamily.getFamilyTable();
                    contentHolderMap.put(new Integer((int) PersistenceHelper.getObjectIdentifier(ft).getId()), ft);
                }
                containedInLinksMap.put(oneFamily, containedInLinks);
                allContainedInLinksOrig.addAll(containedInLinks);
            }

            if (contentHolderMap.size() > 0)
            {
                try
                {
                    // Contents are loaded in bulk and the map is replaced by the loaded objects;
                    // iterateFamilyTable reads them back with the same int key. Top generics are
                    // looked up for the same tables.
                    contentHolderMap = ContentHelper.service.getContents(contentHolderMap);
                }
                catch (PropertyVetoException e)
                {
                    throw new WTException(e);
                }
                families2topGenerics = (WTKeyedHashMap) EPMFamily.findFamilyTableTopGenerics(contentHolderMap.values());
            }

            // Referenced CAD names are resolved per cell only when name conflicts exist, since
            // then a name alone cannot tell which renamed document a cell points to.
            Set conflictingNames = getConflictingNames();
            Map<Long, String> newCADNamesById = new HashMap<Long, String>();
            if (conflictingNames != null && conflictingNames.size() > 0 && allContainedInLinksOrig != null && allContainedInLinksOrig.size() > 0)
            {
                newCADNamesById = prepareDataForCellDeps(allContainedInLinksOrig, conflictingNames);
            }

            iterator = epmFamilies.iterator();
            WTValuedHashMap allMap = new WTValuedHashMap();
            List allCells = new ArrayList();
            while (iterator.hasNext())
            {
                oneFamily = (CacheFamily) iterator.next();
                // buildCopyLinkMap first creates or iterates the family table, so the table's copy
                // is in original2copyMap before the links are built.
                WTKeyedMap cILinksmap = oneFamily.buildCopyLinkMap((List) containedInLinksMap.get(oneFamily), newCADNamesById);
                allMap.putAll(cILinksmap);
                allCells.addAll(oneFamily.getCopiedCells());
            }

            // Links are persisted first, in one call; the copied cells refer to those link objects
            // and are stored afterwards.
            if (allMap.size() > 0)
            {
                PersistenceServerHelper.manager.copyLink(allMap);
            }
            if (allCells.size() > 0)
            {
                PersistenceHelper.manager.store(new WTArrayList(allCells));
            }
        }

        /**
         * Returns the copy recorded for an original, or null; the overload below accepts a
         * reference instead.
         */
        private Object getObject(Persistable wtObject)
        {
            return original2copyMap.get(wtObject);
        }

        private Object getObject(WTReference wtRef)
        {
            return original2copyMap.get(wtRef);
        }

        /**
         * Records the rename under the upper-case full name and under the name cut at its first
         * dot, and marks a base name seen before as conflicting. Example: BOLT.PRT then BOLT.ASM
         * both cut to BOLT, so BOLT becomes conflicting and maps to the later base name. A name
         * without a dot is put under the same key twice, so it is always marked conflicting.
         */
        private void cacheNewName(Persistable origDoc, Persistable copy)
        {
            if (!(origDoc instanceof EPMDocument))
            {
                return;
            }
            EPMDocument origEpmDoc = (EPMDocument) origDoc;
            EPMDocument copyEpmDoc = (EPMDocument) copy;
            //make names case-insensitive
            String origName = origEpmDoc.getCADName().toUpperCase();
            String newName = copyEpmDoc.getCADName().toUpperCase();
            originalName2NewName.put(origName, newName);
            int origIndex = origName.indexOf('.');
            if (origIndex >= 0)
            {
                origName = origName.substring(0, origIndex);
            }
            int newIndex = newName.indexOf('.');
            if (newIndex >= 0)
            {
                newName = newName.substring(0, newIndex);
            }
            if (originalName2NewName.containsKey(origName))
            {
                conflictingNames.add(origName);
            }
            originalName2NewName.put(origName, newName);
        }

        /**
         * retrieve conflicting names, i.e., original names (without extension) that are already known when cached
         */
        private Set<String> getConflictingNames()
        {
            return conflictingNames;
        }


        /**
         * Case-insensitive lookup of the new name for a full or dotless original name. Returns
         * null for null or unknown names, and the result is upper-case as stored.
         */
        private String getNewName(String origName)
        {
            if (origName == null)
            {
                return null;
            }
            //make names case-insensitive
            String searchName = origName.toUpperCase();
            return (String) originalName2NewName.get(searchName);
        }


        private void addObject(Persistable orig, Persistable copy)
        {
            original2copyMap.put(orig, copy);
        }

        public QueryResult getFamilies()
        {
            return families;
        }

        //loads the family table data (links, definitions, columns, cells) of all families in bulk

        private void cacheFamilies(QueryResult queryResult) throws WTException
        {
            // Families whose table is not a separate family table get a CacheFamily with no table
            // data. For separate tables, the contained-in links, parameter and feature
            // definitions, columns and cells are each fetched in one query and grouped per table
            // or link. A CacheFamily is then built per table, and the references gathered in
            // stateLoadRefSet are inflated in one call at the end.
            Map familyListMap = new HashMap();
            Map parmDefListMap = new HashMap();
            Map featureDefListMap = new HashMap();
            WTKeyedMap columnListMap = new WTKeyedHashMap();

            List containedInLinks = new ArrayList();

            WTKeyedMap cellListMap = new WTKeyedHashMap();
            WTSet stateLoadRefSet = new WTHashSet();

            WTHashSet newFamilyTables = new WTHashSet();

            if (queryResult == null || queryResult.size() == 0)
            {
                return;
            }

            EPMFamily family;
            EPMFamilyTable family_table;

            while (queryResult.hasMoreElements())
            {
                family = (EPMFamily) queryResult.nextElement();
                family_table = family.getFamilyTable();
                if (family_table instanceof EPMSepFamilyTable)
                {
                    familyListMap.put(family_table, family);
                }
                else
                {
                    CacheFamily cacheFamily = new CacheFamily(family, toWs);
                    epmFamilies.add(cacheFamily);
                }
            }

            if (familyListMap.size() > 0)
            {
                // Collects every contained-in link of the separate family tables through the
                // contains role.
                WTKeyedMap containmentMap = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(new WTHashSet(familyListMap.keySet()), EPMContainedIn.class, "contains", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), true));


                Iterator iter = containmentMap.values().iterator();

                while (iter.hasNext())
                {
                    Iterator iter1 = ((WTSet) iter.next()).persistableIterator();
                    while (iter1.hasNext())
                    {
                        containedInLinks.add((EPMContainedIn) iter1.next());
                    }
                }

                // In a workspace, a table counts as new only when the table itself is new and its
                // top generic is among the workspace's new objects. Such tables are later used as
                // they are instead of being checked out.
                if (toWs != null)
                {
                    WTKeyedMap newFamilyTableStatus = EPMFamilyTableHelper.isFamilyTableNew(new WTHashSet(familyListMap.keySet()));
                    WTHashSet newFamilyTableSet = new WTHashSet();

                    Iterator iter2 = newFamilyTableStatus.wtKeySet().persistableIterator();
                    while (iter2.hasNext())
                    {
                        EPMSepFamilyTable ft = (EPMSepFamilyTable) iter2.next();
                        if (((Boolean) newFamilyTableStatus.get(ft)).booleanValue())
                        {
                            newFamilyTableSet.add(ft);
                        }
                    }

                    if (newFamilyTableSet != null)
                    {
                        WTKeyedMap generics = EPMFamily.findFamilyTableTopGenerics(newFamilyTableSet);

                        WTCollection cadDocList = new WTHashSet();
                        cadDocList.addAll(generics.values());

                        WTSet newObjects = EPMWorkspaceHelper.manager.getNewObjects(cadDocList);

                        Iterator iter3 = newFamilyTableSet.persistableIterator();
                        while (iter3.hasNext())
                        {
                            EPMSepFamilyTable ft = (EPMSepFamilyTable) iter3.next();
                            if (newObjects.contains((EPMDocument) generics.get(ft)))
                            {
                                newFamilyTables.add(ft);
                            }
                        }
                    }
                }

            }

            QueryResult parameterDefinitions;

            parameterDefinitions = EPMQueryHelper.lookupParameterDefinitions(familyListMap.keySet());

            EPMParameterDefinition parmDef;
            List existingList;
            ObjectReference familyTableRef;

            if (parameterDefinitions != null)
            {
                while (parameterDefinitions.hasMoreElements())
                {
                    // Definitions are grouped by their container reference, which points at the
                    // family table master; the per-table lookup below uses the master reference.
                    parmDef = (EPMParameterDefinition) parameterDefinitions.nextElement();
                    familyTableRef = parmDef.getContainerReference();
                    existingList = (List) parmDefListMap.get(familyTableRef);
                    if (existingList == null)
                    {
                        existingList = new ArrayList();
                        parmDefListMap.put(familyTableRef, existingList);
                    }
                    existingList.add(parmDef);
                }
            }


            QueryResult featureDefinitions;

            featureDefinitions = EPMQueryHelper.lookupFeatureDefinitions(familyListMap.keySet());

            EPMFeatureDefinition featureDef;

            if (featureDefinitions != null)
            {
                while (featureDefinitions.hasMoreElements())
                {
                    featureDef = (EPMFeatureDefinition) featureDefinitions.nextElement();
                    familyTableRef = featureDef.getContainerReference();
                    existingList = (List) featureDefListMap.get(familyTableRef);
                    if (existingList == null)
                    {
                        existingList = new ArrayList();
                        featureDefListMap.put(familyTableRef, existingList);
                    }
                    existingList.add(featureDef);
                }
            }


            QueryResult columns = EPMQueryHelper.lookupFamilyTableColumns(familyListMap.keySet());

            EPMFamilyTableColumn column;

            //family table reference -> list of columns
            if (columns != null)
            {
                while (columns.hasMoreElements())
                {
                    // Columns are grouped by their family table reference, and cells by their
                    // container, which is the contained-in link.
                    column = (EPMFamilyTableColumn) columns.nextElement();
                    ObjectReference or = column.getFamilyTableReference();
                    stateLoadRefSet.add(or);
                    existingList = (List) columnListMap.get(or);
                    if (existingList == null)
                    {
                        existingList = new ArrayList();
                        columnListMap.put(or, existingList);
                    }
                    existingList.add(column);
                }
            }


            QueryResult cells = EPMQueryHelper.lookupFamilyTableCells(containedInLinks);
            EPMFamilyTableCell cell;
            ObjectReference containedInRef = null;

            if (cells != null)
            {
                while (cells.hasMoreElements())
                {
                    cell = (EPMFamilyTableCell) cells.nextElement();
                    containedInRef = cell.getContainerReference();
                    stateLoadRefSet.add(cell.getContainerReference());
                    stateLoadRefSet.add(cell.getColumnReference());
                    existingList = (List) cellListMap.get(containedInRef);
                    if (existingList == null)
                    {
                        existingList = new ArrayList();
                        cellListMap.put(containedInRef, existingList);
                    }
                    existingList.add(cell);
                }
            }


            Iterator keys = familyListMap.entrySet().iterator();

            Map.Entry entry;

            EPMSepFamilyTable sepFamilyTable;

            List parameterDefinitionList;
            List featureDefinitionList;
            List columnList;

            WTKeyedMap specificContainedInLinks;

            while (keys.hasNext())
            {
                entry = (Map.Entry) keys.next();
                sepFamilyTable = (EPMSepFamilyTable) entry.getKey();
                family = (EPMFamily) entry.getValue();

                parameterDefinitionList =
                        (List) parmDefListMap.get(sepFamilyTable.getFamilyTableMasterReference());
                featureDefinitionList =
                        (List) featureDefListMap.get(sepFamilyTable.getFamilyTableMasterReference());

                columnList = (List) columnListMap.get(sepFamilyTable);

                specificContainedInLinks = new WTKeyedHashMap();
                // Only links whose role B is this table are kept, and only those that have cells
                // enter the map, keyed by link reference.
                for (Object containedInLink : containedInLinks)
                {
                    EPMContainedIn clink = (EPMContainedIn) containedInLink;
                    if (PersistenceHelper.getObjectIdentifier(sepFamilyTable).
                            equals(clink.getRoleBObjectId()))
                    {
                        ObjectReference clinkRef = refFactory.getReference(clink);
                        List constraintList = (List) cellListMap.get(clinkRef);
                        stateLoadRefSet.add(clink.getRoleAObjectRef());
                        stateLoadRefSet.add(clink.getRoleBObjectRef());
                        if (constraintList != null)
                        {
                            specificContainedInLinks.put(clinkRef, constraintList);
                        }
                    }
                }

                CacheFamily fam = new CacheFamily(family, toWs);

                fam.initParameterDefinitions(parameterDefinitionList);
                fam.initFeatureDefinitions(featureDefinitionList);

                fam.initColumns(columnList);
                fam.initCells(specificContainedInLinks);

                // The new-table flag only matters in a workspace; in common space it is always
                // false.
                if (toWs != null && newFamilyTables.contains(sepFamilyTable))
                {
                    fam.setNewFT(true);
                }
                else
                {
                    fam.setNewFT(false);
                }

                epmFamilies.add(fam);
            }

            // Loads all collected referenced objects in one call, so later getters on links, cells
            // and columns need no single-object fetches.
            stateLoadRefSet.inflate();

        }

        /**
         * loads cad names for family table cells referencing possibly conflicting names on the cache classes
         *
         * @return map with keys cell ids and values the CAD name of the referenced document
         */
        private Map<Long, String> prepareDataForCellDeps(WTCollection srcContainedInLkSet, Set<String> conflictingNames) throws WTException
        {
            // For cell dependencies whose child name is conflicting, resolves the actual CAD name
            // of the referenced master. Cells in member columns are resolved through member links
            // and cells in reference columns through reference links; other cells are ignored.
            // Returns a map from cell id to CAD name, empty for empty input.
            if (srcContainedInLkSet == null || srcContainedInLkSet.size() == 0)
            {
                return new HashMap<Long, String>();
            }

            QueryResult cells = EPMQueryHelper.lookupFamilyTableCells(srcContainedInLkSet);
            //containedInRefsListMember and containedInRefsListRef are populated with cells depending on the columns called EPMFamilyTableMember or EPMFamilyTableReference
            WTCollection containedInRefsListMember = new WTArrayList();
            WTCollection containedInRefsListRef = new WTArrayList();
            EPMFamilyTableCell cell;
            ObjectReference containedInRef = null;
            String columnRefKey;

            //check if childName of cellDeps are contained in conflictingNames
            if (cells != null && cells.size() > 0)
            {
                while (cells.hasMoreElements())
                {
                    cell = (EPMFamilyTableCell) cells.nextElement();
                    if (!(cell instanceof EPMFamilyTableCellDependency))
                    {
                        continue;
                    }

                    EPMFamilyTableCellDependency cellDep = (EPMFamilyTableCellDependency) cell;
                    String cadName = cellDep.getChildName();
                    if (cadName != null && conflictingNames.contains(cadName.toUpperCase()))
                    {
                        // The column type is read from the class name in the column reference's
                        // key, without loading the column.
                        columnRefKey = cell.getColumnReference().getKey().getClassname();

                        containedInRef = cell.getContainerReference();
                        if (columnRefKey.equals("wt.epm.familytable.EPMFamilyTableMember"))
                        {
                            containedInRefsListMember.add(containedInRef);
                        }
                        else if (columnRefKey.equals("wt.epm.familytable.EPMFamilyTableReference"))
                        {
                            containedInRefsListRef.add(containedInRef);
                        }
                    }
                }
            }
            //pass lists of containerref to get complete names of the referenced members
            Map<Long, String> origCellId2NewChildNames = getCADNamesForCellDeps(containedInRefsListMember, EPMMemberLink.class);
            origCellId2NewChildNames.putAll(getCADNamesForCellDeps(containedInRefsListRef, EPMReferenceLink.class));
            return origCellId2NewChildNames;
        }

        /**
         * looks up the cad names of the documents referenced by cell dependencies through the given link type
         *
         * @param links  collection of {@link EPMContainedIn} link references
         * @param linkCl type of link {@link EPMMemberLink } or {@link EPMReferenceLink}
         * @return cad names in map, key is cell id, value is the cad name of the referenced document
         */
        private Map<Long, String> getCADNamesForCellDeps(WTCollection links, Class linkCl) throws WTException
        {
            // Matches each cell dependency to the link of the given class that has the same role A
            // document as the cell's contained-in link and a uniqueNDId equal to the cell's
            // uniqueId, then reads the master's CAD name. Only the contained-in links passed in
            // are considered.
            Map<Long, String> instDeps = new HashMap<Long, String>();
            if (links == null || links.isEmpty())
            {
                return instDeps;
            }

            long[] ids = EPMQueryHelper.extractIds(links);
            try
            {
                Query q1 = new Query(" select cell.id,master.CADName cadname      from wt.epm.familytable.EPMFamilyTableCellDependency cell,wt.epm.EPMDocumentMaster master,      wt.epm.structure.EPMContainedIn cLink, " + linkCl.getName() + " mLink " + "     where master.id = mLink.roleBObjectRef.key.id " + "     and cell.uniqueId = mLink.uniqueNDId " + "     and cell.containerReference.key.id = cLink.id " + "     and cLink.roleAObjectRef.key.id = mLink.roleAObjectRef.key.id " + "     and cLink.id in (:clinks)");
                q1.setParam("clinks", new Object[] {ids});

                QueryResult res = q1.execute();
                while (res.hasMoreElements())
                {
                    Object[] o = (Object[]) res.nextElement();
                    instDeps.put(new Long(((Number) o[0]).longValue()), (String) o[1]);
                }
                return instDeps;
            }
            catch (WTException e)
            {
                throw new WTException(e);
            }
        }

        /**
         * Wraps one EPMFamily with its columns and definitions by name and its cells per
         * contained-in link, and performs that family's part of the copy. familyTable starts as
         * the original table and is replaced by the new or iterated table in
         * prepareForCILinksCopy; columns and definitions are replaced along with it.
         */
        class CacheFamily
        {
            private EPMFamily family = null;
            private Map columnsByName = null;
            private Map parameterDefsByName = null;
            private Map featureDefsByName = null;

            //key is EPMContainedIn
            //value list of EPMFamilyTableCell
            private WTKeyedMap clink2cellMap = new WTKeyedHashMap();
            //list of created cells; needed for storing
            private List copiedCells = new ArrayList();
            private EPMFamilyTable familyTable = null;
            private int operation_type = STANDALONE;
            private EPMWorkspace workspace = null;
            private boolean familyTableIsNew;

            /**
             * A complete family, or one whose generic has instances, becomes NEW_FAMILY. An
             * incomplete family without a generic becomes UPDATE, and a generic without instances
             * becomes STANDALONE. Example: a family with its generic and two instances becomes
             * NEW_FAMILY.
             */
            public CacheFamily(EPMFamily family, EPMWorkspace ws) throws WTException
            {
                this.family = family;

                if (family.isComplete())
                {
                    operation_type = Cache.NEW_FAMILY;
                }
                else if (family.getGeneric() == null)
                {
                    operation_type = Cache.UPDATE;
                }
                else if (family.getInstances() != null &&
                         family.getInstances().size() != 0)
                {
                    operation_type = Cache.NEW_FAMILY;
                }
                else
                {
                    operation_type = Cache.STANDALONE;
                }

                familyTable = family.getFamilyTable();

                this.workspace = ws;

            }


            protected int getOpterationType()
            {
                return operation_type;
            }

            protected EPMFamilyTable getFamilyTable()
            {
                return familyTable;
            }

            protected EPMFamily getEPMFamily()
            {
                return family;
            }

            protected void setFamilyTable(EPMFamilyTable familyTable)
            {
                this.familyTable = familyTable;
            }

            private void setNewFT(boolean newFT)
            {
                this.familyTableIsNew = newFT;
            }

            /**
             * Ignores its argument and returns the flag set in cacheFamilies.
             */
            private boolean isNewFT(EPMFamilyTable ft)
            {
                return this.familyTableIsNew;
            }


            /**
             * Skipped when the family table is itself a CAD document. Otherwise it creates a new
             * table, iterates the existing one, or copies the table content to the generic's copy;
             * the last two also add a warning message.
             */
            public void prepareForCILinksCopy() throws WTException, WTPropertyVetoException
            {
                if (familyTable instanceof EPMDocument)
                {
                    return;
                }

                EPMDocument top_generic = family.getGeneric();

                if (operation_type == Cache.NEW_FAMILY)
                {
                    createNewFamilyTable();
                }
                else if (operation_type == Cache.UPDATE)
                {
                    iterateFamilyTable();
                    Object[] arg =
                    {
                        familyTable.getName()
                    };
                    WTCollection targetObject = new WTHashSet();

                    targetObject.add(familyTable);
                    MessageServerHelper.addWarningMessage(new WTMessage("wt.epm.util.EPMResource", "218", arg), targetObject);
                }
                else if (operation_type == Cache.STANDALONE)
                {
                    makeStandalone();
                    Object arg[] =
                    {
                        top_generic.getDisplayIdentity()
                    };
                    WTCollection targetObject = new WTHashSet();

                    targetObject.add(top_generic);
                    MessageServerHelper.addWarningMessage(new WTMessage("wt.epm.util.EPMResource", "217", arg), targetObject);
                }
            }


            /**
             * Creates a separate family table for the copied top generic. It makes a new master
             * named after the copy's CAD name with the original's authoring application, then a
             * table in the copy's folder and container with the original table's content.
             * Parameter and feature definitions are then recreated against the new master and
             * columns against the new table, replacing the by-name maps so cells built later
             * resolve to the new columns.
             */
            public void createNewFamilyTable() throws WTException, WTPropertyVetoException
            {
                WTList toStoreTemp = new WTArrayList();

                // prepareForCILinksCopy already returns for tables that are CAD documents; this
                // assert, checked only when assertions are enabled, restates that precondition.
                assert !(familyTable instanceof EPMDocument) : "Old FT model for " + familyTable.getName();

                EPMSepFamilyTableMaster original_master = (EPMSepFamilyTableMaster) familyTable.getFamilyTableMaster();

                // The copy of the top generic must already be in original2copyMap.
                EPMDocument top_generic = (EPMDocument) Cache.this.getObject(family.getGeneric());
                EPMSepFamilyTableMaster new_master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster(top_generic.getCADName(), original_master.getAuthoringApplication());
                WTContainerRef tContainerRef = top_generic.getContainerReference();


                new_master.setContainerReference(tContainerRef);
                new_master = (EPMSepFamilyTableMaster) PersistenceHelper.manager.save(new_master);

                Folder folder = top_generic.getFolderingInfo().getFolder();

                EPMFamilyTable new_familyTable = EPMSepFamilyTable.newEPMSepFamilyTable(new_master, folder);

                new_familyTable.setContainerReference(tContainerRef);

                new_familyTable = (EPMFamilyTable) PersistenceHelper.manager.save(new_familyTable);
                //new_familyTable has to be saved before calling the copyContent method.
                try
                {
                    ContentHelper.service.copyContent(familyTable, new_familyTable);
                }
                catch (PropertyVetoException e)
                {
                    throw new WTException(e);
                }
                if (workspace != null)
                {
                    WTArrayList ftTemp = new WTArrayList();

                    ftTemp.add(new_familyTable);
                    workspace = EPMWorkspaceHelper.manager.addToWorkspace(workspace, ftTemp);
                }

                // The original table now maps to the new one, so buildCopyLinkMap points role B of
                // the copied links at it.
                Cache.this.addObject(familyTable, new_familyTable);
                familyTable = new_familyTable;

                Map parmDefs = getParameterDefinitions();
                EPMParameterDefinition origParmDef;
                EPMParameterDefinition newParmDef = null;
                if (parmDefs != null)
                {
                    Map.Entry entry;
                    Iterator iterator = parmDefs.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        entry = (Map.Entry) iterator.next();
                        String name = (String) entry.getKey();
                        origParmDef = (EPMParameterDefinition) entry.getValue();
                        newParmDef = createNewParameterDefinition(name,
                                                                  origParmDef.getInternalId(),
                                                                  origParmDef.getValueType(),
                                                                  origParmDef.getParameterType());
                        toStoreTemp.add(newParmDef);
                    }
                }

                Map featureDefs = getFeatureDefinitions();
                EPMFeatureDefinition origFeatureDef;
                EPMFeatureDefinition newFeatureDef = null;
                if (featureDefs != null)
                {
                    Map.Entry entry;
                    Iterator iterator = featureDefs.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        entry = (Map.Entry) iterator.next();
                        origFeatureDef = (EPMFeatureDefinition) entry.getValue();
                        newFeatureDef = createNewFeatureDefinition(origFeatureDef.getName(),
                                                                   origFeatureDef.getInternalId(),
                                                                   origFeatureDef.getValueType(),
                                                                   origFeatureDef.getFeatureType());
                        toStoreTemp.add(newFeatureDef);
                    }
                }

                // Definitions are stored before columns because parameter and feature columns look
                // their definitions up by name. The stored new definitions replace the originals
                // under the same names.
                Iterator iter = PersistenceHelper.manager.store(toStoreTemp).persistableIterator();
                Object obj;
                while (iter.hasNext())
                {
                    obj = iter.next();
                    if (obj instanceof EPMParameterDefinition)
                    {
                        addParameterDefinition((EPMParameterDefinition) obj);
                    }
                    else if (obj instanceof EPMFeatureDefinition)
                    {
                        addFeatureDefinition((EPMFeatureDefinition) obj);
                    }
                }


                WTList toStoreTemp2 = new WTArrayList();

                Map columns = getFamilyTableColumns();

                Map.Entry entry;
                EPMFamilyTableColumn origColumn;
                EPMFamilyTableColumn newColumn = null;

                // Each original column is rebuilt with the same name, title, type and attribute;
                // parameter and feature columns are tied to the new definition with the same name.
                if (columns != null)
                {
                    Iterator iterator = columns.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        entry = (Map.Entry) iterator.next();
                        origColumn = (EPMFamilyTableColumn) entry.getValue();
                        if (origColumn instanceof EPMFamilyTableAttribute)
                        {
                            newColumn = createNewAttributeColumn(origColumn.getName(),
                                                                 origColumn.getTitle(),
                                                                 origColumn.getColumnType(),
                                                                 origColumn.getAttribute(),
                                                                 null);
                        }
                        else if (origColumn instanceof EPMFamilyTableParameter)
                        {
                            newColumn = createNewParameterColumn(origColumn.getName(),
                                                                 origColumn.getTitle(),
                                                                 origColumn.getColumnType(),
                                                                 origColumn.getAttribute(),
                                                                 ((EPMFamilyTableParameter) origColumn).getDefinition().getName());
                        }
                        else if (origColumn instanceof EPMFamilyTableFeature)
                        {
                            newColumn = createNewFeatureColumn(origColumn.getName(),
                                                               origColumn.getTitle(),
                                                               origColumn.getColumnType(),
                                                               origColumn.getAttribute(),
                                                               ((EPMFamilyTableFeature) origColumn).getDefinition().getName());
                        }
                        else if (origColumn instanceof EPMFamilyTableMember)
                        {
                            newColumn = createNewMemberColumn(origColumn.getName(),
                                                              origColumn.getTitle(),
                                                              origColumn.getColumnType(),
                                                              origColumn.getAttribute());
                        }
                        else if (origColumn instanceof EPMFamilyTableReference)
                        {
                            newColumn = createNewReferenceColumn(origColumn.getName(),
                                                                 origColumn.getTitle(),
                                                                 origColumn.getColumnType(),
                                                                 origColumn.getAttribute());
                        }
                        toStoreTemp2.add(newColumn);
                    }
                }
                // Stored columns replace the originals by name in columnsByName.
                Iterator iter2 = PersistenceHelper.manager.store(toStoreTemp2).persistableIterator();
                while (iter2.hasNext())
                {
                    obj = iter2.next();
                    if (obj instanceof EPMFamilyTableColumn)
                    {
                        addFamilyTableColumn((EPMFamilyTableColumn) obj);
                    }
                }
            }


            /**
             * Updates an existing separate family table. Each content item must pass a download
             * check against the table's top generic. A table that is not a working copy, and is
             * not new in a workspace, is iterated: copied forward in common space or checked out
             * into the workspace. Otherwise the working copy is reused, which only a workspace
             * allows. The original table is mapped to the result, and the result's columns are
             * loaded.
             */
            public void iterateFamilyTable() throws WTException
            {
                WTArrayList alr = new WTArrayList();

                // Both lookups use the original table, so they must run before familyTable is
                // replaced.
                EPMDocument topGenerics = (EPMDocument) families2topGenerics.get(familyTable);
                Integer familyTableKey = new Integer((int) PersistenceHelper.getObjectIdentifier(familyTable).getId());
                EPMSepFamilyTable ft = (EPMSepFamilyTable) contentHolderMap.get(familyTableKey);
                Vector content = ContentHelper.getContentListAll(ft);

                ApplicationData ad = null;
                Iterator itr = content.iterator();

                while (itr.hasNext())
                {
                    ad = (ApplicationData) itr.next();
                    ContentDownloadAccessHelper.checkDownloadAccess(topGenerics, ad, null);
                }

                if ((!WorkInProgressHelper.isWorkingCopy(familyTable)) && (workspace == null || !this.isNewFT(familyTable)))
                {
                    EPMFamilyTable iteratedFt;
                    if (this.workspace == null)
                    {
                        // In common space the table gets a new iteration, never a new version.
                        iteratedFt = EPMFamilyTableHelper.copyForwardFamilyTable(this.familyTable, EPMFamilyTableHelper.CreateNewVesionInsteadOfNewIteration.NEVER);
                    }

                    else
                    {
                        alr.add(this.familyTable);
                        iteratedFt = (EPMFamilyTable) EPMWorkspaceHelper.manager.checkout(this.workspace, alr).getPersistable(this.familyTable);
                    }
                    //add iteratedFT to original2copyMap
                    Cache.this.addObject(this.familyTable, iteratedFt);
                    this.familyTable = iteratedFt;
                }
                else
                {//working copy of family table associated with, use that
                    if (this.workspace == null)
                    {
                        throw new WTException("Got working family of family table for save as to commonspace. Error.");
                    }
                    Cache.this.addObject(this.familyTable, this.familyTable);
                }

                //populate columns for familytable

                WTArrayList ftTemp = new WTArrayList(1);

                // Columns are read from the iterated table and overwrite, by name, the original
                // columns loaded earlier.
                ftTemp.add(this.familyTable);
                QueryResult qColumns = EPMQueryHelper.lookupFamilyTableColumns(ftTemp);
                EPMFamilyTableColumn column;

                while (qColumns.hasMoreElements())
                {
                    column = (EPMFamilyTableColumn) qColumns.nextElement();
                    addFamilyTableColumn(column);
                }
            }

            /**
             * Copies the family table's content onto the copy of the top generic; skipped when the
             * table is a CAD document.
             */
            public void makeStandalone() throws WTException
            {
                if (familyTable instanceof EPMDocument)
                {
                    return;
                }
                EPMDocument top_generic = family.getGeneric();
                try
                {
                    WTValuedHashMap map = new WTValuedHashMap();
                    map.put(familyTable, Cache.this.getObject(top_generic));
                    ContentHelper.service.copyContent(map);
                }
                catch (PropertyVetoException e)
                {
                    throw new WTException(e);
                }
            }

            /**
             * Runs prepareForCILinksCopy first; STANDALONE families then produce no links.
             * Otherwise each contained-in link is copied between the copied document (role A) and
             * the new or iterated table (role B). Its cells are copied onto the new link, except
             * cells defined here when the contained document is not a generic, and the child names
             * of dependency cells are renamed.
             */
            public WTKeyedMap buildCopyLinkMap(List contained, Map<Long, String> origCellId2NewChildNames) throws WTException, WTPropertyVetoException
            {
                this.prepareForCILinksCopy();
                if (operation_type == Cache.STANDALONE)
                {
                    return new WTKeyedHashMap();
                }
                else
                {
                    WTKeyedMap linkOriginalToCopyMap;
                    linkOriginalToCopyMap = new WTKeyedHashMap();
                    Iterator cil_iter = contained.iterator();
                    while (cil_iter.hasNext())
                    {
                        EPMContainedIn containedInLink = (EPMContainedIn) cil_iter.next();
                        Object role_B = Cache.this.getObject(containedInLink.getRoleBObjectRef());

                        BinaryLink link = PersistenceServerHelper.newCopyLink(containedInLink,
                                                                              (Persistable) role_B,
                                                                              "containedIn",
                                                                              (Persistable) Cache.this.getObject(containedInLink.getRoleAObjectRef()));
                        // For updates, the copied link's identifier is cleared.
                        if (operation_type == Cache.UPDATE)
                        {
                            ((EPMContainedIn) link).setIdentifier(null);
                        }


                        linkOriginalToCopyMap.put(containedInLink, link);

                        List cellList = (List) clink2cellMap.get(Cache.this.refFactory.getReference(containedInLink));

                        if (cellList != null && cellList.size() > 0)
                        {
                            Iterator cells = cellList.iterator();
                            EPMFamilyTableCell origCell;
                            EPMFamilyTableCell copyCell = null;
                            boolean isGeneric = ((EPMContainedIn) link).getContains().isGeneric();


                            while (cells.hasNext())
                            {
                                origCell = (EPMFamilyTableCell) cells.next();

                                if (!isGeneric && origCell.isDefinedHere())
                                {
                                    continue;//copy cells defined here only for generics
                                }
                                copyCell = null;
                                if (origCell instanceof EPMFamilyTableCellDependency)
                                {
                                    EPMFamilyTableCellDependency origCellDep =
                                            (EPMFamilyTableCellDependency) origCell;

                                    // The column is the cached column with the same name, which
                                    // after prepareForCILinksCopy belongs to the new or iterated
                                    // table.
                                    copyCell = EPMFamilyTableCellDependency.newEPMFamilyTableCellDependency(origCellDep.isInherited(), origCellDep.isDefinedHere(), this.getFamilyTableColumn(origCellDep.getColumn().getName()), (EPMContainedIn) link);

                                    try
                                    {
                                        ((EPMFamilyTableCellDependency) copyCell).setUniqueId(origCellDep.getUniqueId());
                                        ((EPMFamilyTableCellDependency) copyCell).setSuppressed(origCellDep.isSuppressed());
                                        String newValue = null;
                                        //here we check for conflicting names
                                        String cadName = ((EPMFamilyTableCellDependency) origCell).getChildName();
                                        String newName = null;
                                        // A conflicting child name cannot be resolved by name, so
                                        // the name found for this cell by query is mapped instead;
                                        // if the original child name had no extension, the new
                                        // name is cut at its dot. Example: child BOLT resolves to
                                        // BOLT.PRT, renamed NUT.PRT, and is stored as NUT. When no
                                        // rename is found, the original child name is kept.
                                        if (cadName != null && conflictingNames.contains(cadName.toUpperCase()))
                                        {
                                            newValue = origCellId2NewChildNames.get(getObjectIdAsLong(origCellDep));
                                            newName = getNewName(newValue);
                                            if (!(cadName.indexOf('.') != -1) && newName != null)
                                            {
                                                int newIndex = newName.indexOf('.');
                                                if (newIndex >= 0)
                                                {
                                                    newName = newName.substring(0, newIndex);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            newName = getNewName(((EPMFamilyTableCellDependency) origCell).getChildName());
                                        }

                                        newValue = (newName != null) ? newName : ((EPMFamilyTableCellDependency) origCell).getChildName();
                                        ((EPMFamilyTableCellDependency) copyCell).setChildName(newValue);
                                    }
                                    catch (WTPropertyVetoException wtpve)
                                    {
                                        throw new WTException(wtpve);
                                    }
                                }
                                else
                                {
                                    copyCell =
                                            EPMFamilyTableCell.newEPMFamilyTableCell(origCell.isInherited(),
                                                                                     origCell.isDefinedHere(),
                                                                                     this.getFamilyTableColumn(origCell.getColumn().getName()),
                                                                                     (EPMContainedIn) link);
                                }
                                // Cells are only collected here; Cache.copy stores them after the
                                // links.
                                copiedCells.add(copyCell);
                            }
                        }
                    }
                    return linkOriginalToCopyMap;
                }
            }

            /**
             * Returns the object id of the persistable, or -1 when it has none; used as the key
             * into the query-resolved names.
             */
            private long getObjectIdAsLong(Persistable wtObject)
            {
                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(wtObject);
                return (oid == null) ? -1 : oid.getId();
            }

            protected List getCopiedCells()
            {
                return copiedCells;
            }

            //------- INITIALIZATION METHODS

            //use query results to initialize columns, definition, and cells data


            public void initCells(WTKeyedMap ciLinksMap)
            {
                clink2cellMap.putAll(ciLinksMap);
            }

            public void initColumns(List columns)
            {
                if (columns != null)
                {
                    EPMFamilyTableColumn column;
                    Iterator iterator = columns.iterator();
                    while (iterator.hasNext())
                    {
                        column = (EPMFamilyTableColumn) iterator.next();
                        addFamilyTableColumn(column);
                    }
                }
            }

            public Map getFamilyTableColumns()
            {
                return columnsByName;
            }

            public EPMFamilyTableColumn getFamilyTableColumn(String columnName)
            {
                return columnsByName == null ? null : (EPMFamilyTableColumn)
                        columnsByName.get(columnName);
            }

            /**
             * Columns are keyed by name, and a later column with the same name replaces an earlier
             * one. The map is created on first add, so the getters return null until then.
             */
            public void addFamilyTableColumn(EPMFamilyTableColumn newColumn)
            {
                if (newColumn != null)
                {
                    if (columnsByName == null)
                    {
                        columnsByName = new HashMap();
                    }
                    String name = newColumn.getName();
                    columnsByName.put(name, newColumn);
                }
            }

            /**
             * Each column factory attaches the new column to the current family table, so it must
             * run after familyTable has been replaced by the new table.
             */
            public EPMFamilyTableColumn createNewAttributeColumn(String name,
                                                                 String title,
                                                                 int columnType,
                                                                 int attribute,
                                                                 Object method)
                    throws WTException
            {
                return EPMFamilyTableAttribute.newEPMFamilyTableAttribute(name, title,
                                                                          columnType,
                                                                          attribute,
                                                                          method,
                                                                          getFamilyTable());

            }

            public EPMFamilyTableColumn createNewReferenceColumn(String name,
                                                                 String title,
                                                                 int columnType,
                                                                 int attribute)
                    throws WTException
            {
                return EPMFamilyTableReference.newEPMFamilyTableReference(name, title,
                                                                          columnType,
                                                                          attribute,
                                                                          getFamilyTable());
            }

            public EPMFamilyTableColumn createNewMemberColumn(String name,
                                                              String title,
                                                              int columnType,
                                                              int attribute)
                    throws WTException
            {
                return EPMFamilyTableMember.newEPMFamilyTableMember(name, title,
                                                                    columnType,
                                                                    attribute,
                                                                    getFamilyTable());

            }

            /**
             * The definition is looked up by name in the current map. After createNewFamilyTable
             * stores the new definitions this returns the new one, or null when none has that
             * name.
             */
            public EPMFamilyTableColumn createNewParameterColumn(String name,
                                                                 String title,
                                                                 int columnType,
                                                                 int attribute,
                                                                 String definition)
                    throws WTException
            {
                return EPMFamilyTableParameter.newEPMFamilyTableParameter(name,
                                                                          title,
                                                                          columnType,
                                                                          attribute,
                                                                          getParameterDefinition(definition),
                                                                          getFamilyTable());
            }

            public EPMFamilyTableColumn createNewFeatureColumn(String name,
                                                               String title,
                                                               int columnType,
                                                               int attribute,
                                                               String definition)
                    throws WTException
            {
                return EPMFamilyTableFeature.newEPMFamilyTableFeature(name,
                                                                      title,
                                                                      columnType,
                                                                      attribute,
                                                                      getFeatureDefinition(definition),
                                                                      getFamilyTable());
            }

            public void initParameterDefinitions(List definitions)
            {
                if (definitions != null)
                {
                    EPMParameterDefinition definition;
                    Iterator iterator = definitions.iterator();
                    while (iterator.hasNext())
                    {
                        definition = (EPMParameterDefinition) iterator.next();
                        addParameterDefinition(definition);
                    }
                }
            }

            public EPMParameterDefinition getParameterDefinition(String name)
            {
                return parameterDefsByName == null ? null : (EPMParameterDefinition)
                        parameterDefsByName.get(name);
            }

            public Map getParameterDefinitions()
            {
                return parameterDefsByName;
            }

            public void addParameterDefinition(EPMParameterDefinition newDefinition)
            {
                if (newDefinition != null)
                {
                    if (parameterDefsByName == null)
                    {
                        parameterDefsByName = new HashMap();
                    }
                    String name = newDefinition.getName();
                    parameterDefsByName.put(name, newDefinition);
                }
            }

            /**
             * New definitions belong to the family table master of the current table, which is the
             * new master once createNewFamilyTable has run.
             */
            public EPMParameterDefinition createNewParameterDefinition(String name,
                                                                       int internalId,
                                                                       int valueType,
                                                                       int parameterType)
                    throws WTException
            {
                return EPMParameterDefinition.newEPMParameterDefinition(name, internalId,
                                                                        valueType,
                                                                        parameterType,
                                                                        getFamilyTable().getFamilyTableMaster());
            }

            public void initFeatureDefinitions(List definitions)
            {
                if (definitions != null)
                {
                    EPMFeatureDefinition definition;
                    Iterator iterator = definitions.iterator();
                    while (iterator.hasNext())
                    {
                        definition = (EPMFeatureDefinition) iterator.next();
                        addFeatureDefinition(definition);
                    }
                }
            }

            public EPMFeatureDefinition getFeatureDefinition(String name)
            {
                return featureDefsByName == null ? null : (EPMFeatureDefinition)
                        featureDefsByName.get(name);
            }

            public Map getFeatureDefinitions()
            {
                return featureDefsByName;
            }

            public void addFeatureDefinition(EPMFeatureDefinition newDefinition)
            {
                if (newDefinition != null)
                {
                    if (featureDefsByName == null)
                    {
                        featureDefsByName = new HashMap();
                    }
                    String name = newDefinition.getName();
                    featureDefsByName.put(name, newDefinition);
                }
            }

            public EPMFeatureDefinition createNewFeatureDefinition(String name,
                                                                   int internalId,
                                                                   int valueType,
                                                                   int featureType)
                    throws WTException
            {
                return EPMFeatureDefinition.newEPMFeatureDefinition(name, internalId,
                                                                    valueType,
                                                                    featureType,
                                                                    getFamilyTable().getFamilyTableMaster());
            }
        }

    }


    /**
     * Node of the family tree used in validatePartialFamilyCopy. A document is selected for copy
     * exactly when it was given a copy. Invalid components and references come from the query maps
     * and stay null when the document has none.
     */
    private static class FamilyDocument
    {
        private EPMDocument document;
        private boolean selectedForCopy = false;
        private EPMDocument newCopy = null;
        private WTCollection invalidComponents = null;
        private WTCollection invalidReferences = null;

        public FamilyDocument(EPMDocument epmDoc, EPMDocument copy)
        {
            this.document = epmDoc;
            this.newCopy = copy;
            selectedForCopy = (copy != null);
        }

        public EPMDocument getEPMDocument()
        {
            return document;
        }

        public EPMDocument newCopy()
        {
            return newCopy;
        }

        public boolean isSelectedForCopy()
        {
            return selectedForCopy;
        }

        /**
         * A plain instance has no status to set; Generic and TopGeneric override this.
         */
        public void prepareForCopy() throws WTPropertyVetoException {
        }

        public void setInvalidComponents(WTCollection components)
        {
            this.invalidComponents = components;
        }

        public WTCollection getInvalidComponents()
        {
            return invalidComponents;
        }

        public void setInvalidReferences(WTCollection references)
        {
            this.invalidReferences = references;
        }

        public WTCollection getInvalidReferences()
        {
            return invalidReferences;
        }
    }


    /**
     * Family tree node for an instance; its immediate generic is set when a Generic adds it.
     */
    private static class Instance extends FamilyDocument
    {
        private Generic immediateGeneric;

        public Instance(EPMDocument epmDoc, EPMDocument copy, Generic immediateGeneric)
        {
            super(epmDoc, copy);
            this.immediateGeneric = immediateGeneric;
        }

        public Instance(EPMDocument epmDoc, EPMDocument copy)
        {
            super(epmDoc, copy);
        }

        public Generic getImmGeneric()
        {
            return immediateGeneric;
        }

        public void setImmGeneric(Generic newGeneric)
        {
            this.immediateGeneric = newGeneric;
        }

        /**
         * True when any generic above this node, up to the top, is selected for copy.
         */
        public boolean anyParentSelectedForCopy()
        {
            Instance parent = this;
            boolean anyParentSelected = false;
            while (parent.getImmGeneric() != null)
            {
                parent = parent.getImmGeneric();
                anyParentSelected = anyParentSelected || parent.isSelectedForCopy();
            }
            return anyParentSelected;
        }

        /**
         * A plain instance has no children.
         */
        public boolean anyChildSelectedForCopy()
        {
            return false;
        }

        public Set getMissingIntermediateGenerics()
        {
            return new HashSet();
        }

        /**
         * Returns a set holding this document when it is selected for copy, and an empty set
         * otherwise.
         */
        public Set getObjectsSelectedForCopy()
        {
            Set objectsToCopy = new HashSet();
            if (isSelectedForCopy()) {
                objectsToCopy.add(getEPMDocument());
            }
            return objectsToCopy;
        }

    }

    /**
     * Intermediate generic: it is an instance of the generic above it and a generic of the
     * instances below it.
     */
    private static class Generic extends Instance
    {
        List instances = new ArrayList();

        public Generic(EPMDocument epmDoc, EPMDocument copy, Generic parent)
        {
            super(epmDoc, copy, parent);
        }

        public Generic(EPMDocument epmDoc, EPMDocument copy)
        {
            super(epmDoc, copy);
        }

        public List getInstances()
        {
            return instances;
        }

        /**
         * Null children are ignored; the child's back-link is set so upward walks reach this node.
         */
        public void addInstance(Instance newClink)
        {
            if (newClink == null)
            {
                return;
            }

            instances.add(newClink);
            newClink.setImmGeneric(this);
        }

        /**
         * True when any node below, at any depth, is selected for copy.
         */
        public boolean anyChildSelectedForCopy()
        {
            boolean anyChildSelected = false;
            Instance oneInstance = null;
            Iterator instanceItr = instances.iterator();
            while (instanceItr.hasNext())
            {
                oneInstance = (Instance) instanceItr.next();
                anyChildSelected =
                anyChildSelected || oneInstance.isSelectedForCopy() || oneInstance.anyChildSelectedForCopy();
            }
            return anyChildSelected;
        }

        public boolean anyParentSelectedForCopy()
        {
            Instance parent = this;
            boolean anyParentSelected = false;
            while (parent.getImmGeneric() != null)
            {
                parent = parent.getImmGeneric();
                anyParentSelected = anyParentSelected || parent.isSelectedForCopy();
            }
            return anyParentSelected;
        }

        public Set getMissingIntermediateGenerics()
        {
            Set thisSet = new HashSet();
            if (!isSelectedForCopy() && anyParentSelectedForCopy() &&
                anyChildSelectedForCopy())
            {
                thisSet.add(getEPMDocument());
            }

            Instance oneInstance = null;
            Iterator instanceItr = getInstances().iterator();
            while (instanceItr.hasNext())
            {
                oneInstance = (Instance) instanceItr.next();
                thisSet.addAll(oneInstance.getMissingIntermediateGenerics());
            }

            return thisSet;
        }

        /**
         * Collects the selected documents in this subtree, this node included.
         */
        public Set getObjectsSelectedForCopy()
        {
            Set objectsToCopy = new HashSet();
            
            if (isSelectedForCopy()) {
                objectsToCopy.add(getEPMDocument());
            }

            Instance oneInstance = null;
            Iterator instanceItr = instances.iterator();
            while (instanceItr.hasNext())
            {
                oneInstance = (Instance) instanceItr.next();
                objectsToCopy.addAll(oneInstance.getObjectsSelectedForCopy());
            }

            return objectsToCopy;
        }

        /**
         * If this generic is copied and none of its direct instances is, its copy gets family
         * table status 1; the same step then runs on every child.
         */
        public void prepareForCopy() throws WTPropertyVetoException
        {

            if (isSelectedForCopy())
            {
                EPMDocument copy = newCopy();
                Iterator instanceItr = getInstances().iterator();
                boolean setFtOrig = false;
                Instance checkInstance = null;
                while (instanceItr.hasNext())
                {
                    checkInstance = (Instance) instanceItr.next();
                    if (checkInstance.isSelectedForCopy())
                    {
                        setFtOrig = true;
                        break;
                    }
                }

                if (!setFtOrig)
                {
                    copy.setFamilyTableStatus(1);
                }
            }
            Instance oneInstance = null;
            Iterator instanceItr = getInstances().iterator();
            while (instanceItr.hasNext())
            {
                oneInstance = (Instance) instanceItr.next();
                oneInstance.prepareForCopy();
            }
        }
    }

    /**
     * Root of the family tree; since it has no parent, it is never reported as missing itself.
     */
    private static class TopGeneric extends Generic
    {
        EPMFamilyTable familyTable = null;
        Set missingGenerics = new HashSet();
        Set checkoutGenerics = new HashSet();

        public TopGeneric(EPMDocument epmDoc, EPMDocument copy, Generic parent)
        {
            super(epmDoc, copy, parent);
        }

        /**
         * Only descendants can be missing intermediate generics.
         */
        public Set getMissingIntermediateGenerics()
        {

            Set thisSet = new HashSet();
            Instance oneInstance = null;
            Iterator instanceItr = getInstances().iterator();
            while (instanceItr.hasNext())
            {
                oneInstance = (Instance) instanceItr.next();
                thisSet.addAll(oneInstance.getMissingIntermediateGenerics());
            }
            return thisSet;
        }

        /**
         * A family can be copied only when no intermediate generic is missing.
         */
        public boolean canCopyFamily() throws WTException
        {
            if (getMissingIntermediateGenerics().size() > 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }


        /**
         * Works like Generic.prepareForCopy, except that a copied top generic with no copied
         * direct instance gets family table status 0; the children are processed the same way.
         */
        public void prepareForCopy() throws WTPropertyVetoException
        {

            if (isSelectedForCopy())
            {
                EPMDocument copy = newCopy();
                Iterator instanceItr = getInstances().iterator();
                boolean setFtOrig = false;
                Instance checkInstance = null;
                while (instanceItr.hasNext())
                {
                    checkInstance = (Instance) instanceItr.next();
                    if (checkInstance.isSelectedForCopy())
                    {
                        setFtOrig = true;
                        break;
                    }
                }

                if (!setFtOrig)
                {
                    copy.setFamilyTableStatus(0);
                }
            }
            Instance oneInstance = null;
            Iterator instanceItr = getInstances().iterator();
            while (instanceItr.hasNext())
            {
                oneInstance = (Instance) instanceItr.next();
                oneInstance.prepareForCopy();
            }
        }
    }

}
