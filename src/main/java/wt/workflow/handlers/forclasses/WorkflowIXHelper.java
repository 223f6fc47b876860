/*
 * Writes and reads back the PBO reference of lightweight workflow objects during export and
 * import. On export, exportPBODetails adds a PBODetails element: a Versioned object gets its
 * version attribute plus its master's ufid, and any other object gets a ufid attribute. On import,
 * both getPBOFromXML overloads and importAttributePBO check PBODetails/ObjectID/ufid first and
 * fall back to PBODetails/masterUfid. An object ufid becomes a persistent reference. A master ufid
 * is resolved to its master and then to the matching version through IxbHndHelper. The batch
 * overload fetches all ufids in one call before resolving. Static helpers parse ids, look up
 * enabled users by name, and hold a shared table of conflict resolutions for principal references,
 * filled once at class load.
 */
package wt.workflow.handlers.forclasses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistentReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.workflow.engine.LWWfProcess;
import wt.workflow.work.LWWorkItem;

/**
 * Every member is static, and the only shared state is principalResolutions, filled in the static
 * block below.
 */
public final class WorkflowIXHelper implements WorkflowHndConstants
{

    /**
     * Returns the digits after the last colon, and 0 when vr is null or its last colon sits at
     * index 3 or lower. For example, "abcd:42" gives 42 (colon at index 4), while "ab:42" gives 0.
     * A non-numeric tail throws NumberFormatException.
     */
    private static long getIdFromVersionReference(String vr)
    {
        int delPos;
        if (vr != null && (delPos = vr.lastIndexOf(':')) > 3)
        {
            return Long.parseLong(vr.substring(delPos + 1));
        }
        return 0L;
    }

    /**
     * ida3a4ObjectMap must already hold the exported objects keyed by the numeric id parsed from
     * pboCompo. A null pboCompo writes no PBODetails element at all.
     */
    static void exportPBODetails(String pboCompo, IxbElement ixbElement, Exporter exporter,
        Map<Long, LifeCycleManaged> ida3a4ObjectMap) throws WTException//NOSONAR:Unused local variable
    {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_WorkflowIXHelper_exportPBODetails"))
        {
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.exportPBODetails => IN, pboRef=" + pboCompo);
            if (pboCompo != null)
            {
                // The parsed long is autoboxed to Long so it matches the map's key type; an
                // unknown id or a 0 from a malformed reference yields null.
                final LifeCycleManaged pboObj = ida3a4ObjectMap.get(getIdFromVersionReference(pboCompo));
                IxbElement pboDetailsElem = ixbElement.addElement("PBODetails");
                ObjectReference mastRef = null;

                // The two branches produce the two shapes the import methods test for: version
                // data plus a master ufid, or a plain ufid.
                if (pboObj instanceof Versioned) {
                    IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, pboObj, pboDetailsElem,
                            exporter);
                    mastRef = ((Versioned) pboObj).getMasterReference();
                } else {
                    IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, pboObj, pboDetailsElem,
                            exporter);
                }

                // mastRef is only set in the Versioned branch, so non-versioned objects get no
                // master ufid.
                if (mastRef != null) {
                    IxbHndHelper.addMasterUfidInfoToExport((Mastered)mastRef.getObject(),
                        pboDetailsElem, exporter);
                }
            }
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.exportPBODetails => OUT");
        }
    }

    /**
     * Returns one entry for each distinct input element, whose value is null when no object could
     * be resolved. Control passes through three stages: collect every ufid, fetch them in one bulk
     * call, then resolve versions for all master-based elements together.
     */
    public static Map<IxbElement,WTReference> getPBOFromXML(List<IxbElement> ixbElemList, Importer imp) throws WTException
    {
        try (final ProfilePoint pp = ProfilePoint.profileAction("ProfAction__WorkflowIXHelper_getPBOFromXMLMulti"))
        {
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi => IN " + ixbElemList.size());

            Map<IxbElement,WTReference> pboMaps = new HashMap<>();

            Map<Mastered, List<IxbElement>> ufidPersistUfidObjMap = new HashMap<>();
            Map<IxbElement, IxbElement> ixbMap = new HashMap<>();
            // A set is used so a ufid shared by several elements is fetched only once.
            Collection<String> ufids = new HashSet<>();

            //pre-load all objects from ufids
            for (IxbElement ixbElement : ixbElemList)
            {
                //PBOref can be Federatable or Versioned
                if (ixbElement.getElement("PBODetails/ObjectID/ufid") != null)
                {
                    // The object ufid wins over masterUfid when both exist, the same precedence
                    // the second loop and the single-element methods use.
                    ufids.add(ixbElement.getElement("PBODetails/ObjectID/ufid").getValue());
                }
                else if (ixbElement.getElement("PBODetails/masterUfid") != null)
                {
                    ufids.add(ixbElement.getElement("PBODetails/masterUfid").getValue());
                }
            }
            // One bulk lookup replaces a per-element fetch; ufids with no stored object are absent
            // from the result map.
            HashMap<String, Object> ufidObjMap = IxbHndHelper.getObjectsOfUfids(ufids);

            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi => Ufids " + ufids.size() +
                    ", federatables " + ufidObjMap.size());

            for (IxbElement ixbElement : ixbElemList)
            {
                // Seeding null first keeps unresolved elements in the result as keys with a null
                // reference.
                pboMaps.put(ixbElement, null);
                //PBOref can be Federatable or Versioned
                if (ixbElement.getElement("PBODetails/ObjectID/ufid") != null)
                {
                    String ufid = ixbElement.getElement("PBODetails/ObjectID/ufid").getValue();
                    Federatable fedObj = (Federatable) ufidObjMap.get(ufid);
                    if (fedObj != null)
                    {
                        pboMaps.put(ixbElement,PersistentReference.newPersistentReference(fedObj));
                    }
                    else
                    {
                        if (LogHelper.isDevLogEnabled())
                            LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi- No federatable object " +
                                "found for ufid " + ufid);
                    }
                }
                else if (ixbElement.getElement("PBODetails/masterUfid") != null)
                {
                    String ufid = ixbElement.getElement("PBODetails/masterUfid").getValue();
                    Mastered master = (Mastered) ufidObjMap.get(ufid);
                    if (master != null)
                    {
                        IxbElement pboElem = ixbElement.getElement("PBODetails");
                        //CAUTION: There may be multiple IxbElements having same master. In this case we need to add multiple mappings
                        if (ufidPersistUfidObjMap.containsKey(master)) {
                            List<IxbElement> pboDetailsList = ufidPersistUfidObjMap.get(master);
                            pboDetailsList.add(pboElem);
                            ufidPersistUfidObjMap.put(master, pboDetailsList);
                        } else {
                            List<IxbElement> pboDetailsList = new ArrayList<>();
                            pboDetailsList.add(pboElem);
                            ufidPersistUfidObjMap.put(master, pboDetailsList);
                        }
                        // The version lookup keys its results by the inner PBODetails element,
                        // while pboMaps is keyed by the outer element, so this map translates
                        // back.
                        ixbMap.put(pboElem, ixbElement);
                    }
                    else
                    {
                        if(LogHelper.isDevLogEnabled())
                        {
                            LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi- No federatable master " +
                                "found for ufid " + ufid);
                        }
                    }
                }
            }

            //find the corresponding persisted version for the pbodetail in the xml
            Map<Mastered, Map<IxbElement,Versioned>> mapPboDetToVersion =
                    IxbHndHelper.getMatchingVersionedObject(ufidPersistUfidObjMap, imp);

            // Elements missing from the lookup result keep their null value from the seeding step.
            for (Mastered master : mapPboDetToVersion.keySet())
            {
                Map<IxbElement,Versioned> verMap = mapPboDetToVersion.get(master);
                for (IxbElement ixbElem : verMap.keySet())
                {
                    Versioned verObj = verMap.get(ixbElem);
                    pboMaps.put(ixbMap.get(ixbElem),VersionReference.newVersionReference(verObj));
                }
            }

            if (LogHelper.isDevLogEnabled())
            {
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi => OUT " + pboMaps.size() +
                        ", " + pboMaps.values().size());
            }
            return pboMaps;
        }
    }

    /**
     * Resolves a single element the same way as the batch overload but with per-ufid lookups. It
     * returns null when neither the ufid path nor the masterUfid path is present.
     */
    public static WTReference getPBOFromXML(IxbElement ixbElement, Importer imp)
        throws WTException
    {
        try (final ProfilePoint pp = ProfilePoint.profileAction("ProfAction__WorkflowIXHelper_getPBOFromXML"))
        {
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML => IN");

            //PBOref can be Federatable or Versioned
            WTReference pboRef = null;
            if (ixbElement.getElement("PBODetails/ObjectID/ufid") != null)
            {
                pboRef = PersistentReference.newPersistentReference(IxbHndHelper.getObjectOfUfid(
                        ixbElement.getElement("PBODetails/ObjectID/ufid").getValue(), false));
            }
            else if (ixbElement.getElement("PBODetails/masterUfid") != null)
            {
                Mastered master = (Mastered) IxbHndHelper.getObjectOfUfid(
                        ixbElement.getElement("PBODetails/masterUfid").getValue());
                pboRef = VersionReference.newVersionReference(IxbHndHelper.getMatchingVersionedObject(master,
                        ixbElement.getElement("PBODetails"), imp));
            }
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML => OUT");
            return pboRef;
        }
    }

    /**
     * Sets the resolved reference on perOrVer. An LWWfProcess receives it as a ReferenceFactory
     * string and an LWWorkItem as a reference object; other types are left unchanged. The else
     * branch assumes PBODetails/masterUfid is present.
     */
    static void importAttributePBO(IxbElement ixbElement, Importer imp, Persistable perOrVer)
        throws WTException
    {
        try (final ProfilePoint pp = ProfilePoint.profileAction(
            "ProfAction__WorkflowIXHelper_importAttributePBO"))
        {
            if (ixbElement.getElement("PBODetails/ObjectID/ufid") != null)
            {
                PersistentReference perRef = PersistentReference.newPersistentReference(IxbHndHelper.getObjectOfUfid(
                    ixbElement.getElement("PBODetails/ObjectID/ufid").getValue(), false));

                // The two type checks are independent, so an object matching both would get both
                // setters.
                if (perOrVer instanceof LWWfProcess)
                {
                    ((LWWfProcess) perOrVer).setBusinessObjReference(new ReferenceFactory().getReferenceString(perRef));
                }
                if (perOrVer instanceof LWWorkItem)
                {
                    ((LWWorkItem) perOrVer).setPrimaryBusinessObject(perRef);
                }
            }
            else
            {
                Mastered master = (Mastered) IxbHndHelper.getObjectOfUfid(
                    ixbElement.getElement("PBODetails/masterUfid").getValue());
                VersionReference verRef = VersionReference.newVersionReference(
                    IxbHndHelper.getMatchingVersionedObject(master, ixbElement.getElement(
                        "PBODetails"), imp));
                // The reference is applied only when the version lookup gave a non-null reference;
                // otherwise perOrVer is left untouched.
                if (verRef != null)
                {
                    if (perOrVer instanceof LWWfProcess)
                    {
                        ((LWWfProcess) perOrVer).setBusinessObjReference(new ReferenceFactory().getReferenceString(verRef));
                    }
                    // A work item stores a PersistentReference, so the version reference is
                    // wrapped first.
                    if (perOrVer instanceof LWWorkItem)
                    {
                        ((LWWorkItem) perOrVer).setPrimaryBusinessObject(PersistentReference.newPersistentReference(verRef));
                    }
                }
            }
        }
    }

    /**
     * Parses the digits after the last colon of ObjectID/localId. With no colon, lastIndexOf gives
     * -1, so the whole string is parsed: "abc:57" and "57" both give 57. A missing or empty
     * localId yields 0.
     */
    static long getIda2a2FromLocalId(IxbElement ixbElem) throws WTException
    {
        try (final ProfilePoint pp = ProfilePoint.profileAction("ProfAction_WorkflowIXHelper_getIda2a2FromLocalId"))
        {
            long ida2a2 =0;
            String localId = ixbElem.getValue("ObjectID/localId");
            if (localId != null && !localId.isEmpty())
                ida2a2 = Long.parseLong(localId.substring(localId.lastIndexOf(':') + 1));
            return ida2a2;
        }
    }

    /**
     * Returns the numeric object id of the importer's last known repository, as resolved by
     * FederatableServerHelper.
     */
    static long getLastKnownRepositoryIdA2A2(Importer imp) throws WTException
    {
        //object id of the repository the importer last knew for mapping
        return FederatableServerHelper.getRepository(imp.getLastKnownRepositoryForMapping()).getPersistInfo()
                .getObjectIdentifier().getId();
    }
    /**
     * Returns the principal reference of the enabled user with the given name, or null if none is found.
     * @param  userName the user name
     */
    public static WTPrincipalReference getUserPrinRef(String userName) throws WTException
    {
        try (final ProfilePoint pp = ProfilePoint.profileAction("ProfAction_WorkflowIXHelper_getUserPrinRef"))
        {
            WTPrincipalReference prinRef = null;
            WTUser chosenUser = null;
            DirectoryContextProvider ctxProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, null);
            // The query also returns disabled users, and its name match may differ in case, so the
            // loop below filters again.
            Enumeration userEnum = OrganizationServicesHelper.manager.findLikeActiveAndDisabledUsers(WTUser.class, "name='" + userName + "'", new DirectoryContextProvider[]{ctxProvider});
            while(userEnum.hasMoreElements())
            {
                WTUser user = (WTUser) userEnum.nextElement();
                // Only an enabled user whose name equals userName ignoring case is kept; if
                // several match, the last one enumerated wins.
                if (user.getName().equalsIgnoreCase(userName) && !user.isDisabled())
                {
                    chosenUser = user;
                }
            }
            if(chosenUser != null)
            {
                prinRef = WTPrincipalReference.newWTPrincipalReference(chosenUser);
            }
            return prinRef;
        }
    }

    /**
     * Shared, static table of allowed and default resolutions per principal-reference conflict
     * type, filled once by the static block.
     */
    static ConflictResolutions principalResolutions = new ConflictResolutions();

    static {
        try {
            //allowed and default resolutions for principal reference conflicts
            Set resolutions = new HashSet<>();
            resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
            // For secured-info conflicts, SET_CURRENT_USER is both the only allowed resolution and
            // the default.
            principalResolutions.setResolutions(IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT,
                    resolutions, IXBConflictResolution.SET_CURRENT_USER);

            // A fresh set is built for the second conflict type. There, both resolutions are
            // allowed and CREATE_REPLICATED_USER is the default.
            resolutions = new HashSet<>();
            resolutions.add(IXBConflictResolution.CREATE_REPLICATED_USER);
            resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
            principalResolutions.setResolutions(IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED,
                    resolutions, IXBConflictResolution.CREATE_REPLICATED_USER);
        } catch (Throwable e) {//NOSONAR:Either log or rethrow this exception
            // A failure here is only printed, so the class still loads, possibly with a partly
            // filled table.
            e.printStackTrace();
        }
    }

}
