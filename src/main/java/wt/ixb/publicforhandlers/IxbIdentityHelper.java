package wt.ixb.publicforhandlers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.facade.ixb.IxbElement;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.introspection.WTIntrospector;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForOrgIdAttr;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictSet;
import wt.log4j.LogR;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;

/**
 * Utility class to process Master identity attributes.
 *
 *
 *
 */
public class IxbIdentityHelper {
    private static final String CLASS_NAME = IxbIdentityHelper.class.getName();
    private static final Logger logger = LogR.getLogger(CLASS_NAME);

    private static final Map<Class<?>, MasterIdentityInfo> MASTER_INFO_CACHE = new ConcurrentHashMap<Class<?>, MasterIdentityInfo>();

    /**
     * Simplified version of
     * {@link #importMasterIdentities(List, Importer, boolean, MasterIdentityValidator)}.
     *
     * @param pairs
     *            iterated/element pairs
     * @param importer
     *            {@code Importer}
     * @param checkConflicts
     *            whether to change the identities of persistent masters
     * @throws WTException
     *             if an exceptional condition prevents the import
     */
    public static void importMasterIdentities(List<ElementObjectPair> pairs, Importer importer, boolean checkConflicts)
            throws WTException {
        importMasterIdentities(pairs, importer, checkConflicts, new MasterIdentityValidator());
    }

    /**
     *
     * For each pair whose {@link ElementObjectPair#object} is an {@code Iterated},
     * apply the identity information of {@link ElementObjectPair#element} to its
     * {@code Mastered}. Non-persistent masters get the identity attributes set
     * directly; persistent masters get their identities changed when
     * {@code checkConflicts} is {@code true}.
     *
     *
     * @param pairs
     *            iterated/element pairs
     * @param importer
     *            {@code Importer}
     * @param checkConflicts
     *            whether to change the identities of persistent masters
     * @param validator
     *            {@link MasterIdentityValidator} instance that can be
     *            used to validate and modify generated identity attribute
     *            information
     * @throws WTException
     *             if an exceptional condition prevents the import
     */
    public static void importMasterIdentities(List<ElementObjectPair> pairs, Importer importer, boolean checkConflicts,
            MasterIdentityValidator validator) throws WTException {
        if (pairs.isEmpty()) {
            // none of the pairs includes master information
            return;
        }
        // The identity map is only created when conflicts are checked. The private overload skips
        // persistent masters when idMap is null, so without conflict checking only non-persistent
        // masters are changed.
        WTKeyedMap idMap = checkConflicts ? new WTKeyedHashMap() : null;
        importMasterIdentities(pairs, importer, true, validator, idMap);
        // idMap is non-null here because checkConflicts is true. It is empty when no persistent
        // master had an identity that differs from the imported values.
        if (checkConflicts && !idMap.isEmpty()) {
            changeIdentities(pairs, idMap);
        }
    }

    /**
     *
     * @param pairs
     *            iterated/element pairs
     * @param importer
     *            {@code Importer}
     * @param setIdAttributes whether to call the setter method on the  {@code Mastered} for each {@code ElementObjectPair}
     * @param validator
     *            {@link MasterIdentityValidator} instance that can be
     *            used to validate and modify generated identity attribute
     *            information
     * @param idMap map from {@code ObjectReference} to {@code IdentificationObject}
     * @return List of {@code IteratedPairWithMaster} for pairs
     * @throws WTException
     */
    private static List<IteratedPairWithMaster> importMasterIdentities(List<ElementObjectPair> pairs, Importer importer,
            boolean setIdAttributes, MasterIdentityValidator validator, WTKeyedMap idMap) throws WTException {
        List<IteratedPairWithMaster> masterPairs = getPairsWithMasters(pairs);
        WTSet masterRefs = new WTHashSet(masterPairs.size());
        for (IteratedPairWithMaster masterPair : masterPairs) {
            // skip pairs without a master and masters already processed
            if (masterPair.masterRef == null || masterRefs.contains(masterPair.masterRef)) {
                continue;
            }
            masterRefs.add(masterPair.masterRef);
            Mastered master = (Mastered) masterPair.masterRef.getObject();
            boolean persistent = PersistenceHelper.isPersistent(master);
            // Persistent masters can only change identity through an IdentificationObject
            // collected in idMap, never by calling setters directly.
            if (persistent && (idMap == null)) {
                // identity attributes of persistent master cannot be processed
                // without identity map
                continue;
            }
            Class<?> masterType = master.getClass();
            String methodName = CLASS_NAME + ".importMasterIdentities()";
            if (!(master instanceof Identified)) {
                throw new IllegalArgumentException(methodName + " can only be called for Identified masters: "
                        + masterType);
            }
            MasterIdentityInfo masterInfo = getMasterIdentityInfo(master);
            if (validator.usesName() && !masterInfo.supportsNameAttr()) {
                throw new IllegalArgumentException(methodName + ": class does not support name identity attribute: "
                        + masterType);
            }
            if (validator.usesNumber() && !masterInfo.supportsNumberAttr()) {
                throw new IllegalArgumentException(methodName + ": class does not support number identity attribute: "
                        + masterType);
            }
            if (validator.usesOrg() && !masterInfo.supportsOrgAttr()) {
                throw new IllegalArgumentException(methodName
                        + ": class does not support owning organization attribute: " + masterType);
            }
            // generate and validate name/number/organization to be set
            MasterIdentityValidatorResult nameResult = null;
            MasterIdentityValidatorResult numberResult = null;
            MasterIdentityValidatorResult orgResult = null;
            try {
                Iterated iterated = (Iterated) masterPair.pair.object;
                IxbElement element = masterPair.pair.element;
                if (validator.usesName()) {
                    String name = element.getValue("name");
                    nameResult = validator.validateName(name, master, iterated, element, importer);
                    if (nameResult.useValue()) {
                        // Only the name is checked as an integrity attribute here; number and
                        // organization values are not checked at this point.
                        IxbHndHelper.checkIntegrityAttributeXml((String) nameResult.getValue(), "name");
                    }
                }
                if (validator.usesNumber()) {
                    String number = element.getValue("number");
                    numberResult = validator.validateNumber(number, master, iterated, element, importer);
                }
                if (validator.usesOrg()) {
                    // The organization is resolved by importing the org attribute onto a throwaway
                    // master and iteration, so the same handler logic as a normal import is
                    // reused.
                    WTOrganization org = getOrg(element, importer, masterInfo);
                    orgResult = validator.validateOrg(org, master, iterated, element, importer);
                }
                if (persistent) {
                    // only change the identity attributes related to those specified by the
                    // validator method results
                    IdentificationObject idObj = createIDObject(master, nameResult, numberResult, orgResult, masterInfo);
                    // createIDObject returns null when every validated value equals the current
                    // one, so unchanged masters never reach changeIdentities.
                    if (idObj != null) {
                        idMap.put(masterPair.masterRef, idObj);
                    }
                } else if (setIdAttributes) {
                    // only set the identity attributes related to those specified by the
                    // validator method results
                    setMasterIdentity(master, nameResult, numberResult, orgResult, masterInfo);
                }
            } catch (Exception e) {
                // No separator is put between the method name and the class, so the message runs
                // them together.
                StringBuilder msg = new StringBuilder(methodName).append(masterType);
                if (numberResult != null) {
                    msg.append(", number = ").append(numberResult.getValue());
                }
                if (nameResult != null) {
                    msg.append(", name = ").append(nameResult.getValue());
                }
                if (orgResult != null) {
                    msg.append(", org = ").append(orgResult.getValue());
                }
                LogHelper.devExc(e, msg.toString());
            }
        } // for
        return masterPairs;
    }

    /**
     * Check for conflict and private security roles on master identity attributes.
     *
     * @param pairs iterated/element pairs
     * @param importer {@code Importer}
     * @param elementImporter {@code ElementImporter}
     * @param checkConflicts boolean set to {@code true} if conflict checking is being performed
     * @throws WTException if general error occurs
     */
    public static void checkConflictForMasterIdentities(List<ElementObjectPair> pairs, Importer importer,
            ElementImporter elementImporter, boolean checkConflicts) throws WTException {
        checkConflictForMasterIdentities(pairs, importer, elementImporter, checkConflicts, new MasterIdentityValidator());
    }

    /**
     * See {@link #checkConflictForMasterIdentities(List, Importer, ElementImporter, boolean)} javadoc. This
     * variant uses the given {@code validator} instead of a default {@link MasterIdentityValidator}; the
     * organization attribute is only checked when {@link MasterIdentityValidator#usesOrg()} returns true.
     *
     * @param pairs iterated/element pairs
     * @param importer {@code Importer}
     * @param elementImporter {@code ElementImporter}
     * @param checkConflicts boolean set to {@code true} if conflict checking is being performed
     * @param validator {@code MasterIdentityValidator} to validate and modify generated identity attribute
     * @throws WTException if general error occurs
     */
    public static void checkConflictForMasterIdentities(List<ElementObjectPair> pairs, Importer importer,
            ElementImporter elementImporter, boolean checkConflicts, MasterIdentityValidator validator)
                    throws WTException {
        if (pairs.isEmpty()) {
            // none of the pairs includes master information
            return;
        }
        // The organization attribute check runs even when checkConflicts is false. The identity
        // and permission checks below run only when it is true.
        if (validator.usesOrg()) {
            IxbHndHelper.checkConflictForAttributeBatch(ExpImpForOrgIdAttr.class, pairs, importer, elementImporter);
        }
        if (!checkConflicts) {
            return;
        }
        WTKeyedMap idMap = new WTKeyedHashMap(); // map from masterRef to idObj
        // Passing true makes non-persistent masters get their attributes set as a side effect of
        // this conflict check.
        List<IteratedPairWithMaster> masterPairs =
                importMasterIdentities(pairs, importer, true, validator, idMap);
        if (idMap.isEmpty()) {
            return;
        }
        WTArrayList identCheckError = new WTArrayList();
        // findChanges narrows idMap to the real changes. getPermissionMap then groups the changed
        // objects by the access permission each change requires.
        Map identChanges = IdentityHelper.service.findChanges(idMap, identCheckError);
        Map permissionMap = IdentityHelper.service.getPermissionMap(identChanges);
        // invert permissionMap to get required permissions for each masterRef
        Map<ObjectReference, List<AccessPermission>> identityMap = new HashMap<ObjectReference, List<AccessPermission>>();
        // permission mostly the same over many objects so keep List small for efficiency
        for (Map.Entry mapEntry: (Set<Map.Entry>) permissionMap.entrySet()) {
            AccessPermission permission = (AccessPermission) mapEntry.getKey();
            // Only masters where the session principal lacks the permission on every latest
            // version are kept, so each yields one conflict per missing permission.
            for (Object objRef: filterMasters((WTCollection) mapEntry.getValue(), permission)) {
                List<AccessPermission> permissionList = identityMap.get(objRef);
                if (permissionList == null) {
                    permissionList = new ArrayList<AccessPermission>(4);
                    identityMap.put((ObjectReference) objRef, permissionList);
                }
                permissionList.add(permission);
            }
        }
        try {
            // add errors for conflicts and private security roles
            for (IteratedPairWithMaster masterPair : masterPairs) {
                if (masterPair.masterRef == null) {
                    continue;
                }
                List<AccessPermission> permissions = identityMap.get(masterPair.masterRef);
                if (permissions != null && !permissions.isEmpty()) {
                    IxbElement element = masterPair.pair.element;
                    // Without an ElementImporter the current object ID keeps whatever value the
                    // conflict set already has.
                    if (elementImporter != null) {
                        importer.generalConflictSet.setCurrentObjectID(elementImporter.getObjectDisplayID(element, importer));
                    }
                    importer.setCurrentObjId(element);
                    String objID = importer.generalConflictSet.getCurrentObjectID();
                    for (AccessPermission permission : permissions) {
                        IXBImpConflict conflict = new IXBImpConflict(IXBImpConflictSet.CONFLICT_RB, getConflictKey(permission),
                                new Object[] {objID}, "ObjectID/localId",
                                        null, objID, false);

                        importer.generalConflictSet.addConflict(getConflictType(permission), conflict, element,
                                importer, new Object[] {objID});
                    }
                }
            }
        }
        finally {
            importer.generalConflictSet.setCurrentObjectID("");
            importer.setCurrentObjId(null);
        }
    }

    /**
     * Find the masters among the given objects for which no latest version grants the
     * session principal the given permission.
     *
     * @param objects objects
     * @param permission permission required on the latest versions
     * @return masters from {@code objects} without the permission on any latest version
     * @throws WTException if there is an error loading objects
     */
    private static WTSet filterMasters(WTCollection objects, AccessPermission permission) throws WTException {
        if (objects == null || objects.isEmpty()) {
            return CollectionsHelper.EMPTY_SET;
        }
        WTSet masterRefs = new WTHashSet(objects.size());
        // The true flag limits the result to latest versions. The permission is then checked on
        // those iterations rather than on the masters themselves.
        QueryResult latestObjects = VersionControlHelper.service.allVersionsOf(objects, true);
        if (latestObjects == null || latestObjects.size() == 0) {
            return CollectionsHelper.EMPTY_SET;
        }
        // Despite its name, masterRefs holds the latest iterations at this point; access is
        // filtered on them.
        masterRefs.addAll(latestObjects);

        // latest versions the principal has the permission on
        WTPrincipal user = SessionHelper.manager.getPrincipal();
        WTSet secObjs = AccessControlHelper.manager.filterObjects(user, masterRefs, new AccessPermissionSet(permission));

        // Every input master starts out as lacking access, and each master with at least one
        // permitted latest version is removed.
        WTSet insecureMasters = new WTHashSet(objects);
        if (secObjs != null) {
            for (Iterated obj : (Collection<Iterated>) secObjs.persistableCollection()) {
                insecureMasters.remove(obj.getMasterReference());
            }
        }
        return insecureMasters;
    }

    // conflict type for a missing permission
    private static IXBConflictType getConflictType(AccessPermission permission) {
        if (AccessPermission.MODIFY_IDENTITY.equals(permission)) {
            return IXBConflictType.NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT;
        } else if (AccessPermission.MODIFY.equals(permission)) {
            return IXBConflictType.NO_MODIFY_ACCESS_ON_OBJECT;
        }
        return IXBConflictType.SECURED_INFO_CONFLICT;
    }

    // conflict message key for a missing permission
    private static String getConflictKey(AccessPermission permission) {
        if (AccessPermission.MODIFY_IDENTITY.equals(permission)) {
            return "NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT";
        } else if (AccessPermission.MODIFY.equals(permission)) {
            // The conflict key for MODIFY is the resource key "130"; the other permissions use the
            // conflict-type names as keys.
            return "130";
        }
        return "SECURED_INFO_CONFLICT";
    }

    // return changed attributes to the pairs
    private static void changeIdentities(List<ElementObjectPair> pairs, WTKeyedMap idMap)
            throws WTException {
        // The masters that changeIdentities returns may be new instances, so each iteration is
        // repointed to the matching returned reference.
        WTCollection changedIDMap = IdentityHelper.service.changeIdentities(idMap);

        WTHashSet changedMasters = changedIDMap instanceof WTHashSet ? (WTHashSet) changedIDMap
                : new WTHashSet(changedIDMap);
        for (ElementObjectPair pair: pairs) {
            Iterated iterated = (Iterated) pair.object;
            ObjectReference masterRef = iterated.getMasterReference();
            // Only iterations whose master reference holds a loaded object are updated; any others
            // are left unchanged.
            if (!masterRef.isObjectInflated()) {
                continue;
            }
            // see if the changed masters contain a Mastered with the same key
            masterRef = (ObjectReference) changedMasters.getReference(masterRef);
            if (masterRef != null) {
                try {
                    iterated.setMasterReference(masterRef);
                }
                catch (Exception e) {
                    throw new WTException(e);
                }
            }
        }
    }

    private static List<IteratedPairWithMaster> getPairsWithMasters(List<ElementObjectPair> pairs)
            throws WTException {
        List<IteratedPairWithMaster> masterPairs = new ArrayList<IteratedPairWithMaster>(pairs.size());
        Map<Ufid, ObjectReference> ufidRefMap = new HashMap<Ufid, ObjectReference>(pairs.size());
        Set<Ufid> ufidSet = new HashSet<Ufid>();
        // The size hint is taken from masterPairs, which is still empty here, so the set starts at
        // its default capacity.
        WTHashSet masterSet = new WTHashSet(masterPairs.size());
        for (ElementObjectPair pair: pairs) {
            IteratedPairWithMaster masterPair = new IteratedPairWithMaster(pair);
            masterPairs.add(masterPair);
            String ufidXmlImage = pair.element.getValue("masterUfid");
            masterPair.masterUfid = ufidXmlImage == null ? null : IxbHndHelper.getUfidOfUfidXmlImage(ufidXmlImage);
            // A Ufid already resolved for an earlier pair is reused, so pairs sharing a master
            // Ufid end up sharing one ObjectReference and the master is processed once.
            if (ufidRefMap.containsKey(masterPair.masterUfid)) {
                // reference to a Mastered with the right Ufid already resolved
                masterPair.masterRef = ufidRefMap.get(masterPair.masterUfid);
                masterPair.setIteratedMasterRef();
                continue;
            }
            // An existing master reference is accepted only if it has a key or an inflated object;
            // a bare reference falls through to Ufid resolution.
            ObjectReference masterRef = masterPair.getIteratedMasterRef();
            if (masterRef != null) {
                // reference to a Mastered with the right Ufid already exists
                masterPair.masterRef = masterRef;
                masterSet.add(masterPair.masterRef);
                if (masterPair.masterUfid != null) {
                    ufidRefMap.put(masterPair.masterUfid, masterPair.masterRef);
                }
                continue;
            }
            if (masterPair.hasUnresolvedUfid()) {
                ufidSet.add(masterPair.masterUfid);
            }
        } // masterPairs
        // Second pass: a pair whose Ufid was still unresolved may share it with a later pair whose
        // iterated already carried a master reference. Those Ufids are removed from ufidSet so
        // they are not looked up remotely.
        if (!ufidSet.isEmpty()) {
            for (IteratedPairWithMaster masterPair: masterPairs) {
                if (masterPair.hasUnresolvedUfid()) {
                    masterPair.masterRef = ufidRefMap.get(masterPair.masterUfid);
                    if (masterPair.masterRef != null) {
                        masterPair.setIteratedMasterRef();
                        ufidSet.remove(masterPair.masterUfid);
                    }
                }
            }
        }
        if (!ufidSet.isEmpty()) {
            // Remaining Ufids are resolved in a single batch call rather than once per pair.
            Map<?, ?> mastersMap = FederatableServerHelper.service.findCorrespondingObjectSet(new Vector<Ufid>(ufidSet));
            if (mastersMap != null && !mastersMap.isEmpty()) {
                for (IteratedPairWithMaster masterPair: masterPairs) {
                    if (masterPair.hasUnresolvedUfid()) {
                        masterPair.masterRef = ufidRefMap.get(masterPair.masterUfid);
                        if (masterPair.masterRef == null) {
                            Mastered master = (Mastered) mastersMap.get(masterPair.masterUfid);
                            if (master != null) {
                                masterPair.masterRef = ObjectReference.newObjectReference(master);
                                masterSet.add(masterPair.masterRef);
                                ufidRefMap.put(masterPair.masterUfid, masterPair.masterRef);
                            }
                        }
                        // Called even when no master was found; setIteratedMasterRef does nothing
                        // while masterRef is null.
                        masterPair.setIteratedMasterRef();
                    }
                }
            }
        }

        // Masters are inflated together so that the later getObject() calls in
        // importMasterIdentities find loaded objects.
        if (!masterSet.isEmpty()) {
            CollectionsHelper.inflate(masterSet);
        }
        return masterPairs;
    }

    private static WTOrganization getOrg(IxbElement element, Importer importer, MasterIdentityInfo info)
            throws WTException {
        try {
            // The scratch master and iteration are built through their static new<SimpleName>()
            // factories and are never persisted.
            Mastered master = (Mastered) newObject(info.masterType);
            Iterated iterated = (Iterated) newObject(info.iteratedType);
            iterated.setMaster(master);
            IxbHndHelper.importAttribute(ExpImpForOrgIdAttr.class, iterated, element, importer);
            WTPrincipalReference orgRef =
                    (WTPrincipalReference) info.getOrgMethod.invoke(iterated.getMaster());
            return orgRef != null ? (WTOrganization) orgRef.getObject() : null;
        }
        catch (Exception e) {
            throw e instanceof WTException ? (WTException) e : new WTException(e);
        }
    }

    private static Object newObject(Class<?> objClass) {
        try {
            // The class is expected to have a public static no-argument factory named "new" plus
            // its simple name, for example newWTPartMaster for WTPartMaster. Any lookup or
            // invocation failure becomes a runtime exception.
            return objClass.getMethod("new" + objClass.getSimpleName()).invoke(null);
        }
        catch (Exception e) {
            throw new WTRuntimeException(e);
        }
    }

    private static Mastered setMasterIdentity(Mastered master, MasterIdentityValidatorResult nameResult,
            MasterIdentityValidatorResult numberResult, MasterIdentityValidatorResult orgResult, MasterIdentityInfo info)
                    throws WTException {
        try {
            if (nameResult != null && nameResult.useValue()) {
                String name = (String) nameResult.getValue();
                info.setNameMethod.invoke(master, name);
                if (logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(CLASS_NAME);
                    sb.append(", set name of ").append(master.getClass());
                    sb.append(", name = ").append(name);
                    logger.debug(sb.toString());
                }
            }
            if (numberResult != null && numberResult.useValue()) {
                String number = (String) numberResult.getValue();
                info.setNumberMethod.invoke(master, number);
                if (logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(CLASS_NAME);
                    sb.append(", set number of ").append(master.getClass());
                    sb.append(", number = ").append(number);
                    logger.debug(sb.toString());
                }
            }
            if (orgResult != null && orgResult.useValue()) {
                WTOrganization org = (WTOrganization) orgResult.getValue();
                WTPrincipalReference orgRef = WTPrincipalReference.newWTPrincipalReference(org);
                info.setOrgMethod.invoke(master, orgRef);
                if (logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(CLASS_NAME);
                    sb.append(", set owning org of ").append(master.getClass());
                    sb.append(", org = ").append(org.getName());
                    logger.debug(sb.toString());
                }
            }
            return master;
        } catch (Exception e) {
            throw e instanceof WTException ? (WTException) e : new WTException(e);
        }
    }

    private static IdentificationObject createIDObject(Mastered master, MasterIdentityValidatorResult nameResult,
            MasterIdentityValidatorResult numberResult, MasterIdentityValidatorResult orgResult, MasterIdentityInfo info)
                    throws WTException {
        try {
            boolean diff = false;
            // Only the attributes whose value differs are put on the identification object, which
            // leaves the other identity attributes as they are.
            IdentificationObject idObj = ((Identified) master).getIdentificationObject();
            if (nameResult != null && nameResult.useValue()) {
                String name = (String) nameResult.getValue();
                String oldName = (String) info.getNameMethod.invoke(master);
                if (!equal(name, oldName)) {
                    diff = true;
                    info.idObjSetNameMethod.invoke(idObj, name);
                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder(CLASS_NAME);
                        sb.append(", change name of ").append(master);
                        sb.append(", old name = ").append(oldName);
                        sb.append(", new name = ").append(name);
                        logger.debug(sb.toString());
                    }
                }
            }
            if (numberResult != null && numberResult.useValue()) {
                String number = (String) numberResult.getValue();
                String oldNumber = (String) info.getNumberMethod.invoke(master);
                if (!equal(number, oldNumber)) {
                    diff = true;
                    info.idObjSetNumberMethod.invoke(idObj, number);
                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder(CLASS_NAME);
                        sb.append(", change number of ").append(master);
                        sb.append(", old number = ").append(oldNumber);
                        sb.append(", new number = ").append(number);
                        logger.debug(sb.toString());
                    }
                }
            }
            if (orgResult != null && orgResult.useValue()) {
                WTOrganization org = (WTOrganization) orgResult.getValue();
                WTPrincipalReference oldOrgRef =
                        (WTPrincipalReference) info.getOrgMethod.invoke(master);
                WTOrganization oldOrg = oldOrgRef != null ? (WTOrganization) oldOrgRef.getObject() : null;
                if (!equal(org, oldOrg)) {
                    diff = true;
                    WTPrincipalReference orgRef = WTPrincipalReference.newWTPrincipalReference(org);
                    info.idObjSetOrgMethod.invoke(idObj, orgRef);
                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder(CLASS_NAME);
                        sb.append(", change owning org of ").append(master);
                        sb.append(", old org = ").append(oldOrg == null ? null: oldOrg.getName());
                        // org is non-null here, because equal(null, oldOrg) with a null oldOrg
                        // would have returned true.
                        sb.append(", new org = ").append(org.getName());
                        logger.debug(sb.toString());
                    }
                }
            }
            return diff ? idObj : null;
        } catch (Exception e) {
            throw e instanceof WTException ? (WTException) e : new WTException(e);
        }
    }

    private static boolean equal(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 != null) {
            return obj1.equals(obj2);
        }
        // Reached only when obj1 is null and obj2 is not, since identical references (including
        // both null) returned above; the call then compares obj2 with null.
        return obj2.equals(obj1);
    }

    /**
     * Returns null when the method is absent or cannot be reached. Callers read null as meaning
     * that attribute is not supported, instead of failing.
     */
    private static Method getMethod(Class<?> methodClass, String name, Class<?>... args) {
        if (methodClass == null || name == null) {
            return null;
        }
        try {
            return methodClass.getMethod(name, args);
        }
        catch (Throwable e) {
            logger.debug(e.getLocalizedMessage(), e);
            return null;
        }
    }

    private static MasterIdentityInfo getMasterIdentityInfo(Mastered master) {
        Class<?> masterType = master.getClass();
        MasterIdentityInfo info = MASTER_INFO_CACHE.get(masterType);
        if (info != null) {
            return info;
        }
        // Double-checked lookup: the unsynchronized read above may miss, so the cache is checked
        // again under the lock to build at most one MasterIdentityInfo per master class.
        synchronized (MASTER_INFO_CACHE) {
            info = MASTER_INFO_CACHE.get(masterType);
            if (info == null) {
                info = new MasterIdentityInfo(master);
                MASTER_INFO_CACHE.put(masterType, info);
            }
            return info;
        }
    }

    /**
     * Links an import pair to its resolved master reference and to the master Ufid taken from the
     * element's "masterUfid" value.
     */
    private static final class IteratedPairWithMaster {
        ElementObjectPair pair;
        ObjectReference masterRef;
        Ufid masterUfid;

        IteratedPairWithMaster(ElementObjectPair pair) {
            if (pair == null) {
                throw new NullPointerException();
            }
            this.pair = pair;
            this.masterRef = null;
            this.masterUfid = null;
        }

        /**
         * True when the element named a master Ufid that has not been mapped to a reference yet.
         */
        boolean hasUnresolvedUfid() {
            return masterRef == null && masterUfid != null;
        }

        ObjectReference getIteratedMasterRef() {
            ObjectReference masterRef = null;
            if (pair.object instanceof Iterated) {
                masterRef = ((Iterated) pair.object).getMasterReference();
                if (masterRef != null && (masterRef.getKey() != null || masterRef.isObjectInflated())) {
                    return masterRef;
                }
            }
            return null;
        }

        void setIteratedMasterRef() {
            try {
                if (pair.object instanceof Iterated && masterRef != null) {
                    ((Iterated) pair.object).setMasterReference(masterRef);
                }
            }
            catch (Exception e) {
                throw new WTRuntimeException(e);
            }
        }
    }

    /**
     * Reflective accessors for the identity attributes of one master class, cached per class. A
     * null Method means the attribute is not supported.
     */
    private static final class MasterIdentityInfo {
        final Class<?> masterType;
        final Class<?> iteratedType;
        final Method getNameMethod;
        final Method setNameMethod;
        final Method idObjSetNameMethod;
        final Method getNumberMethod;
        final Method setNumberMethod;
        final Method idObjSetNumberMethod;
        final Method getOrgMethod;
        final Method setOrgMethod;
        final Method idObjSetOrgMethod;

        MasterIdentityInfo(Mastered master) {
            try {
                masterType = master.getClass();
                // The iteration class is taken from the other side of the master's "iteration"
                // role. getOrg needs it to build a scratch iteration.
                iteratedType = WTIntrospector.getClassInfo(masterType).getOtherSideRole("iteration").getValidClass();
                getNameMethod = getMethod(masterType, "getName");
                setNameMethod = getMethod(masterType, "setName", String.class);
                getNumberMethod = getMethod(masterType, "getNumber");
                setNumberMethod = getMethod(masterType, "setNumber", String.class);
                // The organization accessors are only looked up for OrganizationOwnedMaster types;
                // for any other type supportsOrgAttr() is false.
                boolean useOrg = OrganizationOwnedMaster.class.isAssignableFrom(masterType);
                getOrgMethod = useOrg ? getMethod(masterType, "getOrganizationReference") : null;
                setOrgMethod = useOrg ? getMethod(masterType, "setOrganizationReference", WTPrincipalReference.class) : null;
                if (!(master instanceof Identified)) {
                    idObjSetNameMethod = null;
                    idObjSetNumberMethod = null;
                    idObjSetOrgMethod = null;
                    return;
                }
                Identified id = (Identified) master;
                // A master whose name or number getter returns null is treated as an empty
                // skeleton, whose identification object may not expose the right setters. A fresh
                // instance with placeholder name and number "x" is built so the identification
                // object class can be introspected instead.
                if ((getNameMethod != null && getNameMethod.invoke(master) == null)
                        || (getNumberMethod != null && getNumberMethod.invoke(master) == null)) {
                    // master must be an empty skeleton object
                    id = (Identified) newObject(masterType);
                    if (setNameMethod != null) {
                        setNameMethod.invoke(id, "x");
                    }
                    if (setNumberMethod != null) {
                        setNumberMethod.invoke(id, "x");
                    }
                }
                // The setters are looked up on the runtime class of the identification object, so
                // supportsNameAttr() and the others depend on what that class exposes, not only on
                // the master class.
                Class<?> idObj = id.getIdentificationObject().getClass();
                idObjSetNameMethod = getMethod(idObj, "setName", String.class);
                idObjSetNumberMethod = getMethod(idObj, "setNumber", String.class);
                idObjSetOrgMethod = useOrg ? getMethod(idObj, "setOrganizationReference", WTPrincipalReference.class) : null;
                if (logger.isDebugEnabled()) {
                    StringBuilder config = new StringBuilder(CLASS_NAME);
                    config.append('.').append(MasterIdentityInfo.class.getSimpleName());
                    config.append(", ").append(masterType);
                    config.append(", supportsNameAttr() = ").append(supportsNameAttr());
                    config.append(", supportsNumberAttr() = ").append(supportsNumberAttr());
                    config.append(", supportsOrgAttr() = ").append(supportsOrgAttr());
                    logger.debug(config.toString());
                }
            } catch (Exception e) {
                throw new WTRuntimeException(e);
            }
        }

        /**
         * Name support needs all three: the master getter, the master setter and the
         * identification object setter.
         */
        boolean supportsNameAttr() {
            return getNameMethod != null && setNameMethod != null && idObjSetNameMethod != null;
        }

        boolean supportsNumberAttr() {
            return getNumberMethod != null && setNumberMethod != null && idObjSetNumberMethod != null;
        }

        boolean supportsOrgAttr() {
            return getOrgMethod != null && setOrgMethod != null && idObjSetOrgMethod != null;
        }
    }

    /**
     * Holds result of validation of name/number/organization.
     *
     *
     */
    public static class MasterIdentityValidatorResult {
        /** Boolean that indicates whether the value should be set on the {@code Mastered} */
        protected boolean useValue;

        /** Value to be set on the {@code Mastered} */
        protected Object value;

        /**
         * Constructor.
         *
         * @param useValue Boolean that indicates whether the value should be set on the {@code Mastered}
         * @param value Value to be set on the {@code Mastered}
         */
        protected MasterIdentityValidatorResult(boolean useValue, Object value) {
            this.useValue = useValue;
            this.value = value;
        }

        /**
         * @return Boolean that indicates whether the value should be set on the {@code Mastered}
         */
        protected boolean useValue() {
            return useValue;
        }

        /**
         * @return Value to be set on the {@code Mastered}
         */
        protected Object getValue() {
            return value;
        }
    }

    /**
     * Contains methods for validating and transforming strings to be set on the
     * {@code Mastered} of a {@code Iterated}. Subclasses may override any of the
     * methods.
     *
     *
     */
    public static class MasterIdentityValidator {
        /**
         * Whether the name identity attribute is processed.
         */
        protected boolean usesName() {
            return true;
        }

        /**
         * Whether the number identity attribute is processed.
         */
        protected boolean usesNumber() {
            return true;
        }

        /**
         * Whether the owning organization attribute is processed.
         */
        protected boolean usesOrg() {
            return true;
        }

        /**
         * Validates name and modifies it if needed
         *
         * @param name name of
         *            {@code Iterated} to be imported.
         * @param master
         *            {@code Mastered} of the {@code Iterated} to be imported.
         * @param iterated
         *            {@code Iterated} to be imported.
         * @param element
         *            {@code IxbElement} to be imported
         * @param importer
         *            {@code Importer}
         *
         * @throws WTException
         *             for validation errors
         */
        protected MasterIdentityValidatorResult validateName(String name, Mastered master, Iterated iterated,
                IxbElement element, Importer importer) throws WTException {
            // With an empty or missing name, useValue is false, so the master's current name is
            // kept.
            boolean useName = name != null && !name.isEmpty();
            return new MasterIdentityValidatorResult(useName, name);
        }

        /**
         * Validates number and modifies it if needed
         *
         * @param number number of
         *            {@code Iterated} to be imported.
         * @param master
         *            {@code Mastered} of the {@code Iterated} to be imported.
         * @param iterated
         *            {@code Iterated} to be imported.
         * @param element
         *            {@code IxbElement} to be imported
         * @param importer
         *            {@code Importer}
         *
         * @throws WTException
         *             for validation errors
         */
        protected MasterIdentityValidatorResult validateNumber(String number, Mastered master, Iterated iterated,
                IxbElement element, Importer importer) throws WTException {
            boolean useNumber = number != null && !number.isEmpty();
            return new MasterIdentityValidatorResult(useNumber, number);
        }

        /**
         * Validates organization and modifies it if needed
         *
         * @param org organization {@code Iterated} to be imported.
         * @param master
         *            {@code Mastered} of the {@code Iterated} to be imported.
         * @param iterated
         *            {@code Iterated} to be imported.
         * @param element
         *            {@code IxbElement} to be imported
         * @param importer
         *            {@code Importer}
         *
         * @throws WTException
         *             for validation errors
         */
        protected MasterIdentityValidatorResult validateOrg(WTOrganization org, Mastered master, Iterated iterated,
                IxbElement element, Importer importer) throws WTException {
            // A null organization is not applied, so the current owning organization stays.
            return new MasterIdentityValidatorResult(org != null, org);
        }
    }
}
