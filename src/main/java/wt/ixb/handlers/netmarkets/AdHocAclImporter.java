/*
 * Moves ad hoc access-control entries for objects in a team-managed container to and from an
 * AdHocAclEntrySet XML element. On export, exportObjectAcls goes through each object and each
 * access group of the container, builds a RolePermissionMap and writes AdHocAclSpec children whose
 * permissions are encoded by populatePermissionMap. On import, createObject makes two passes over
 * the specs: it first clears each referenced object's project-management ad hoc entries once, then
 * grants each spec's permissions to the access group named by its role. Each object change runs in
 * its own transaction. The two static maps translate between permission attribute names and
 * AccessPermission values, so export and import must agree on them.
 */
package wt.ixb.handlers.netmarkets;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

@ExportableType(handlerType = "Class", rootTag = "AdHocAclEntrySet", isOnlyImport = true, generateCode = false)
public class AdHocAclImporter  extends _AdHocAclImporter {
    /**
     * Static, so a single lock is shared by every exporter in the JVM; it guards only the read of
     * exporter.generalContext in adhocsExportedAsAttribute.
     */
    private static final Lock generalContextLock = new ReentrantLock();

    private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";

    private static final NMProjectConstants.AdHocAclEntrySetInfo aclTags = new NMProjectConstants.AdHocAclEntrySetInfo();

    private static final NMProjectConstants.AclPermissionInfo permAttrs = new NMProjectConstants.AclPermissionInfo();

    /**
     * Map from DTD to AccessPermission.
     */
    private static final Map dtd2APMap = new HashMap();
    static {
        // Keys are attribute names on an aclPermissionList element; getPermissionMap looks up each
        // attribute name here and skips names that have no entry.
        dtd2APMap.put("administrative", AccessPermission.ADMINISTRATIVE);
        dtd2APMap.put("ALL", AccessPermission.ALL);
        dtd2APMap.put("create", AccessPermission.CREATE);
        dtd2APMap.put("delete", AccessPermission.DELETE);
        dtd2APMap.put("modify", AccessPermission.MODIFY);
        dtd2APMap.put("read", AccessPermission.READ);
    }

    /**
     * Map from AccessPermission to DTD.
     */
    private static final Map ap2DTDMap = new HashMap();
    static {
        // Inverse of dtd2APMap. A permission missing from this map, such as REVISE, is not written
        // as an attribute but passed to processSpecialPermissions.
        ap2DTDMap.put(AccessPermission.ADMINISTRATIVE, "administrative");
        ap2DTDMap.put(AccessPermission.ALL, "ALL");
        ap2DTDMap.put(AccessPermission.CREATE, "create");
        ap2DTDMap.put(AccessPermission.DELETE, "delete");
        ap2DTDMap.put(AccessPermission.MODIFY, "modify");
        ap2DTDMap.put(AccessPermission.READ, "read");
    }

    @Override
    public void exportObject(Object target, Exporter exporter) throws WTException {
            // This handler only imports; ACL export goes through the static exportObjectAcls
            // instead of this instance method.
            throw new WTException(_rb, NMIxResources.EXPORT_NOT_SUPPORTED, new Object[] { target.getClass().getName() });
    }

    /**
     * Checks if the acls of the object are already exported as part of its
     * attributes.
     **/
    private static boolean adhocsExportedAsAttribute(AdHocControlled ahControlled, Exporter exporter) {
        // Stays false for a null or unpersisted object, so such objects are not treated as already
        // exported.
        boolean exportedAsAtt = false;
        if (ahControlled != null && ahControlled.getPersistInfo() != null) {
            try {
                generalContextLock.lock();
                // The set under this key holds ObjectIdentifiers of objects whose ACLs were
                // already written as attributes; a missing set means none were.
                Set exportedOidSet = (Set) exporter.generalContext.get("wt.access.ixb.exportedObjectIdentifiers");
                exportedAsAtt = (exportedOidSet != null
                        && exportedOidSet.contains(ahControlled.getPersistInfo().getObjectIdentifier()));
            } finally {
                generalContextLock.unlock();
            }
        }
        return exportedAsAtt;

    }

    /**
     * Appends ACL specs for the given objects to target, which must carry the AdHocAclEntrySet
     * tag. Folders and objects already covered by adhocsExportedAsAttribute are skipped.
     */
    public static void exportObjectAcls(AdHocControlled[] controlledObjects, IxbElement target, Exporter exporter) throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> exportObjectAcls");
        }
        WTContainerRef scr = exporter.getSourceContainerRef();
        WTContainer containerSrc = (WTContainer) scr.getReferencedContainer();
        // Access groups come from the container team, so a source container that is not team
        // managed exports nothing.
        if (!(containerSrc instanceof ContainerTeamManaged)) {
            if (VERBOSE) {
                System.out.println("   exportObjectAcls - OUT: not container team managed");
            }
            return;
        }

        ProjectIXUtils.checkTag(target, "AdHocAclEntrySet");
        ContainerTeamManaged containerTeamManaged = (ContainerTeamManaged) containerSrc;

        // The access groups are read once into tmpGroups and reused for every object, which avoids
        // a team lookup per object.
        Enumeration enumeration = ContainerTeamHelper.service.findContainerTeamGroups(containerTeamManaged,
                "accessGroups");
        java.util.ArrayList tmpGroups = new java.util.ArrayList();
        List listOfRole = new ArrayList();

        while (enumeration.hasMoreElements()) {
            tmpGroups.add(enumeration.nextElement());
        }

        for (int i = 0; i < controlledObjects.length; i++) {

            if ((controlledObjects[i] instanceof Folder) || (adhocsExportedAsAttribute(controlledObjects[i], exporter))) {

                continue;
            }

            for (int j = 0; j < tmpGroups.size(); j++) {

                WTGroup group = (WTGroup) tmpGroups.get(j);
                RolePermissionMap perms = new RolePermissionMap(group, controlledObjects[i], scr);

                String roleName = perms.getRoleName();
                String oid = PersistenceHelper.getObjectIdentifier(controlledObjects[i]).toString();
                // The key joins the role name with the object's OID text. Two groups that yield
                // the same role name for one object are therefore written only once, while the
                // same role on another object gets a new key.
                String roleNameWithOid = roleName + oid;

                if (!listOfRole.contains(roleNameWithOid)) {
                    writeXML(target, controlledObjects[i], perms, exporter);
                    listOfRole.add(roleNameWithOid);
                }
            }
        }
        if (VERBOSE) {
            System.out.println("   exportObjectAcls - OUT");
        }
    }

    private static void writeXML(IxbElement target, Object controlledObject, RolePermissionMap perms, Exporter exporter)
            throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> writeXML");
        }
        // Writes one AdHocAclSpec for each ad hoc key whose permission vector is non-null. Each
        // spec repeats the object's local id and role, but the key itself is not written.
        AdHocAccessKey[] adHocKeys = AdHocAccessKey.getAdHocAccessKeySet();

        for (int i = 0; i < adHocKeys.length; i++) {
            Vector pList = perms.getPermissions(adHocKeys[i]);

            if (pList != null) {
                IxbElement aclSpec = target.addElement("AdHocAclSpec");
                // Writes the object's local id attribute into the spec; on import,
                // getObjFromObjectIDElement resolves the object from the spec's ObjectID element.
                IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, controlledObject, aclSpec, exporter);

                IxbElement role = aclSpec.addElement("Role");

                role.addAttribute("roleType", perms.getRoleName());

                IxbElement newEle = aclSpec.addElement("aclPermissionList");

                populatePermissionMap(newEle, pList);
            }
        }

        if (VERBOSE) {
            System.out.println("   writeXML - OUT");
        }
    }

    @Override
    public Object createObject(IxbElement source, Importer importer) throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> createObject");
        }
        // Runs only under an NMHandler import. Every path returns null, because existing objects
        // are changed and no new object is created.
        if (!(importer.getApplicationImportHandler() instanceof NMHandler)) {
            if (VERBOSE) {
                System.out.println("   createObject - OUT: not proper handler");
            }
            return null;
        }
        WTContainerRef scr = importer.getTargetContainerRef();
        WTContainer targetContainer = scr.getReferencedContainer();

        if (!(targetContainer instanceof ContainerTeamManaged)) {
            if (VERBOSE) {
                System.out.println("   createObject - OUT: not team managed");
            }
            return null;
        }

        ContainerTeamManaged containerTeamManaged = (ContainerTeamManaged) targetContainer;

        ContainerTeam containerTeam = (ContainerTeam) containerTeamManaged.getContainerTeamReference().getObject();

        ProjectIXUtils.checkTag(source, "AdHocAclEntrySet");

        Enumeration enumeration = source.getElements("AdHocAclSpec");

        // An entry set with no AdHocAclSpec children changes nothing.
        if (!enumeration.hasMoreElements()) {
            if (VERBOSE) {
                System.out.println("   createObject - OUT: empty acl entry set");
            }
            return null;
        }
        List list = new ArrayList();
        List resetList = new ArrayList();

        // First pass: resets every referenced object before any grant is applied. Imported entries
        // therefore replace the object's existing project-management permissions instead of adding
        // to them.
        while (enumeration.hasMoreElements()) {
            IxbElement object = (IxbElement) enumeration.nextElement();

            list.add(object);
            resetObjectAcl(object, containerTeamManaged, importer, resetList);
        }

        int listSize = list.size();

        // Second pass: grants permissions for every spec, including several specs that target the
        // same object.
        for (int i = 0; i < listSize; i++) {
            IxbElement object = (IxbElement) list.get(i);

            importObjectAcl(object, containerTeamManaged, importer);
        }

        if (VERBOSE) {
            System.out.println("   createObject - OUT");
        }
        return null;
    }

    /**
     * Clears the project-management ad hoc entries of the spec's object. resetList records OIDs
     * across calls within one createObject, so each object is reset at most once.
     */
    private void resetObjectAcl(IxbElement aclEntrySpec, ContainerTeamManaged containerTeamManaged, Importer importer,
            List resetList) throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> resetObjectAcl");
        }
        WTObject controlledObject = (WTObject) ProjectIXUtils.getObjFromObjectIDElement(
                aclEntrySpec.getElement("ObjectID"), importer);

        if (resetList.contains(getOid(controlledObject))){
            
            if (VERBOSE) {
                System.out.println("   resetObjectAcl - OUT: already reset");
            }
            return;
        }
        
        // The OID is recorded before the AdHocControlled check, so an object that is not
        // controlled is also looked up only once.
        resetList.add(getOid(controlledObject));
        
        if (!(controlledObject instanceof AdHocControlled)) {
            if (VERBOSE) {
                System.out.println("   resetObjectAcl - OUT: not ad hoc controlled");
            }
            return;
        }
        
        if (VERBOSE) {
            System.out.println("      object = " + getOid(controlledObject));
        }

        AdHocControlled ahControlled = (AdHocControlled) controlledObject;

        String roleName = aclEntrySpec.getElement("Role").getAttribute("roleType");

        IxbElement permissionListElement = aclEntrySpec.getElement("aclPermissionList");

        // The object is cleared only when the spec names a role and has a permission list; a spec
        // missing either leaves the object untouched.
        if ((roleName != null) && (permissionListElement != null)) {

            // Lock, removal and update commit together. trx is set to null only after commit, so
            // any exception in between leaves it non-null and the finally block rolls back.
            Transaction trx = new Transaction();
            try {
                trx.start();
                ahControlled = (AdHocControlled) ProjMgmtServerHelper.lock(ahControlled);
          
                // The result is reassigned because the manager returns the updated object, which
                // is the instance then persisted.
                ahControlled = AccessControlHelper.manager.removePermissions(ahControlled, NMImportProperties.PROJ_MGMT_KEY);
                   
                PersistenceServerHelper.manager.update(ahControlled);
                trx.commit();
                trx = null;
            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }
            if (VERBOSE) {
                System.out.println("   resetObjectAcl - OUT");
            }
            return;
        }
        if (VERBOSE) {
            System.out.println("   resetObjectAcl - OUT: group not found");
        }
    }

    /**
     * Grants the spec's permissions on its object to the target container's access group whose
     * name matches the spec's role.
     */
    private void importObjectAcl(IxbElement aclEntrySpec, ContainerTeamManaged containerTeamManaged, Importer importer)
            throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> importObjectAcl");
        }
        WTObject controlledObject = (WTObject) ProjectIXUtils.getObjFromObjectIDElement(
                aclEntrySpec.getElement("ObjectID"), importer);

        if (VERBOSE) {
            System.out.println("      object = " + getOid(controlledObject));
        }

        if (!(controlledObject instanceof AdHocControlled)) {
            if (VERBOSE) {
                System.out.println("   importObjectAcl - OUT: not ad hoc controlled");
            }
            return;
        }

        AdHocControlled ahControlled = (AdHocControlled) controlledObject;

        String roleName = aclEntrySpec.getElement("Role").getAttribute("roleType");

        IxbElement permissionListElement = aclEntrySpec.getElement("aclPermissionList");

        if ((roleName != null) && (permissionListElement != null)) {
            WTGroup group = null;
            // A WTException from the group lookup is treated like a missing group, so a role that
            // is unknown in the target container quietly skips the spec.
            try {
                group = ContainerTeamHelper.service.findContainerTeamGroup(containerTeamManaged,
                        "accessGroups", roleName);
            } catch (WTException e) {
            }
            if (group == null) {
                if (VERBOSE) {
                    System.out.println("   importObjectAcl - OUT: group not found");
                }
                return;
            }
            WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(group);

            // get the permission lists from the xml file
            Vector grantPermissionList = getGrantPermissionList(permissionListElement);
            // An empty grant list opens no transaction and leaves the object as the reset left it.
            if (grantPermissionList.size() > 0) {

                Transaction trx = new Transaction();
                try {
                    AccessPermissionSet set = new AccessPermissionSet();
                    Iterator iter = grantPermissionList.iterator();
                    while (iter.hasNext()) {
                        set.add((AccessPermission) iter.next());
                    }

                    trx.start();
                    // Lock the object
                    ahControlled = (AdHocControlled) ProjMgmtServerHelper.lock(ahControlled);
                    // add permissions on the object
                    AccessControlServerHelper.manager.addPermissions(ahControlled, ref, set,
                            NMImportProperties.PROJ_MGMT_KEY);

                    PersistenceServerHelper.manager.update(ahControlled);

                    trx.commit();
                    trx = null;
                } finally {
                    if (trx != null) {
                        trx.rollback();
                    }
                }
            }

            if (VERBOSE) {
                System.out.println("   importObjectAcl - OUT");
            }
            return;
        }
        if (VERBOSE) {
            System.out.println("   importObjectAcl - OUT: group or permissions not specified");
        }
    }

    /**
     * Parses an aclPermissionList element into a Vector of AccessPermission values through
     * getPermissionMap.
     */
    public static final Vector getGrantPermissionList(IxbElement e) throws WTException {
        return getPermissionMap(e, true);
    }

    public static final Vector getDenyPermissionList(IxbElement e) throws WTException {
        return getPermissionMap(e, false);
    }

    private static final Vector getPermissionMap(IxbElement e, boolean grantPermission) throws WTException {
        Boolean vGrantPermission = new Boolean(grantPermission);
        NMProjectConstants.AclPermissionInfo pInfo = new NMProjectConstants.AclPermissionInfo();
        ProjectIXUtils.checkTag(e, "aclPermissionList");

        Vector permVector = new Vector();

        // ALL="true" (exact lowercase) short-circuits: the result is just [ALL], and revisePerm,
        // newViewVersionPerm and customPerm children are ignored.
        String allNode = e.getAttribute("ALL");
        Boolean aPerm = null;
        if ((allNode != null) && allNode.equals("true")) {
            aPerm = Boolean.TRUE;
        }
        if (aPerm != null) {
            permVector.add(AccessPermission.toAccessPermission("ALL"));
            return permVector;
        } else {
            // Otherwise each attribute whose name maps through dtd2APMap is kept when
            // Boolean.valueOf reads its value as true, ignoring case. Example: read="true"
            // modify="false" gives [READ]. ALL="TRUE" fails the check above but is picked up here,
            // and then special values are added too.
            Map map = e.getAttributeValuePairs();

            if (map == null) {
                return (Vector) processSpecialImportValues(e, permVector);
            }
            Set keySet = map.keySet();

            if (keySet == null) {
                return (Vector) processSpecialImportValues(e, permVector);
            }
            Iterator iter = keySet.iterator();

            while (iter.hasNext()) {
                String currPerm = (String) iter.next();
                AccessPermission vPerm = (AccessPermission) dtd2APMap.get(currPerm);

                if (vPerm == null) {
                    if (NMImportProperties.VERBOSE) {
                        System.out.println("Null currPerm " + currPerm);
                    }
                } else {
                    String bVal = (String) map.get(currPerm);

                    if ((bVal != null) && Boolean.valueOf(bVal).equals(Boolean.TRUE)) {
                        permVector.add(vPerm);
                    }
                }
            }
        }
        return (Vector) processSpecialImportValues(e, permVector);
    }

    /**
     * The method takes care of the special import like revise perm and
     * newViewVersionPermission and custom permissions
     */
    private static List processSpecialImportValues(IxbElement e, List permVector) throws WTException {

        // The child element's presence alone adds REVISE; its enabled attribute is not read.
        IxbElement innerElement = e.getElement("revisePerm");
        if (innerElement != null) {
            permVector.add(AccessPermission.REVISE);
        }
        innerElement = e.getElement("newViewVersionPerm");
        if (innerElement != null) {
            permVector.add(AccessPermission.NEW_VIEW_VERSION);
        }

        Enumeration customPermEnumeration = e.getElements("customPerm");

        String customMask = null;

        while (customPermEnumeration.hasMoreElements()) {
            IxbElement element = (IxbElement) customPermEnumeration.nextElement();

            // The mask is turned back into a permission by AccessPermission.toAccessPermission,
            // matching the toString value that processSpecialPermissions writes. An invalid mask
            // is logged and skipped, so the import does not fail.
            customMask = element.getAttribute("customMask");
            try {
                permVector.add(AccessPermission.toAccessPermission(customMask));
            } catch (WTInvalidParameterException ex) {
                System.out.println("Warning invalid parameter entry: " + customMask);
            }
        }
        return permVector;
    }

    public static RolePermissionMap computeRolePermissionMap1(ContainerTeamManaged containerTeamManaged,
            AdHocControlled controlledObject, Role role) throws WTException {

        return null;
    }

    /**
     * Returns map of ad hoc permissions that have been explicitly granted to the
     * target object for a user group.
     * 
     * @param containerTeamManaged
     *            The container team.
     * @param controlledObject
     *            The target object.
     * @param group
     *            The user group.
     * @return The map of ad-hoc permissions.
     * @throws WTException
     *             Error reading ad hoc permissions.
     * @see wt.access.AdHocControlled
     * @see wt.access.AdHocAccessKey
     */
    public static Map computeGroupPermMap(ContainerTeamManaged containerTeamManaged, AdHocControlled controlledObject,
            WTGroup group) throws WTException {
        // Holds one entry for each ad hoc key, each a new Vector copied from the manager's result.
        // A key with no permissions maps to an empty Vector, never to null.
        Map result = new HashMap();
        AdHocAccessKey[] adHocKeys = AdHocAccessKey.getAdHocAccessKeySet();
        WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(group);

        for (int i = 0; i < adHocKeys.length; i++) {
            EnumeratorVector enumVector = AccessControlHelper.manager.getPermissions(controlledObject, ref, adHocKeys[i]);
            Vector grantedPermissionList = new Vector();

            grantedPermissionList.addAll(enumVector);
            result.put(adHocKeys[i], grantedPermissionList);
        }
        return result;
    }

    /**
     * Permissions that have a name in ap2DTDMap become attributes set to "true"; the rest go to
     * processSpecialPermissions. Example: [READ, MODIFY, REVISE] gives read="true" modify="true"
     * plus a revisePerm child. notAllPerms stays null when every permission has a name.
     */
    public static void populatePermissionMap(IxbElement parentElement, Vector permList) throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> populatePermissionMap: " + permList);
        }
        NMProjectConstants.AclPermissionInfo pInfo = new NMProjectConstants.AclPermissionInfo();
        ProjectIXUtils.checkTag(parentElement, "aclPermissionList");

        List notAllPerms = null;

        int len = permList.size();

        for (int i = 0; i < len; i++) {
            AccessPermission vPerm = (AccessPermission) permList.get(i);
            String currPerm = (String) ap2DTDMap.get(vPerm);

            if (currPerm == null) {
                if (notAllPerms == null) {
                    notAllPerms = new ArrayList();
                }
                notAllPerms.add(vPerm);
            } else {
                parentElement.addAttribute(currPerm, Boolean.TRUE.toString());
            }
        }
        processSpecialPermissions(parentElement, notAllPerms);
        if (VERBOSE) {
            System.out.println("   populatePermissionMap - OUT");
        }
    }

    /**
     * Writes child elements for permissions that have no attribute name, using the element names
     * that processSpecialImportValues reads back.
     */
    private static void processSpecialPermissions(IxbElement parentElement, List notAllPerms) throws WTException {
        boolean VERBOSE = NMImportProperties.VERBOSE;
        if (VERBOSE) {
            System.out.println("=> processSpecialPermissions: " + notAllPerms);
        }

        AccessPermission accessPermission = null;
        String customPerm = "customPerm";
        String customMask = "customMask";
        String enabled = "enabled";

        if ((notAllPerms == null) || (notAllPerms.size() == 0)) {
            if (VERBOSE) {
                System.out.println("   processSpecialPermissions - OUT: no permissions");
            }
            return;
        }

        IxbElement perm;

        // REVISE and NEW_VIEW_VERSION get their own elements and are then removed, so the loop
        // below does not also write them as customPerm.
        if (notAllPerms.contains(AccessPermission.REVISE)) {
            perm = parentElement.addElement("revisePerm");
            perm.addAttribute(enabled, Boolean.TRUE.toString());
            notAllPerms.remove(AccessPermission.REVISE);
        }
        if (notAllPerms.contains(AccessPermission.NEW_VIEW_VERSION)) {
            perm = parentElement.addElement("newViewVersionPerm");
            perm.addAttribute(enabled, Boolean.TRUE.toString());
            notAllPerms.remove(AccessPermission.NEW_VIEW_VERSION);
        }
        // Every remaining permission becomes a customPerm element whose customMask is the
        // permission's toString value, with enabled set to true.
        for (int i = 0; i < notAllPerms.size(); i++) {

            perm = parentElement.addElement(customPerm);
            accessPermission = (AccessPermission) notAllPerms.get(i);
            if (VERBOSE) {
                System.out.println("   permission = " + accessPermission);
            }
            perm.addAttribute(customMask, accessPermission.toString());
            perm.addAttribute(enabled, Boolean.TRUE.toString());
        }
        if (VERBOSE) {
            System.out.println("   processSpecialPermissions - OUT");
        }
    }

    @Override
    public int getImportPriority() throws WTException {
        return 80;
    }

    /**
     * Returns null for null, which lets resetObjectAcl record an unresolved object without a
     * lookup; a non-Persistable argument fails the cast with ClassCastException.
     */
    private ObjectIdentifier getOid(Object obj) {
        if (obj == null) {
            return null;
        }
        return PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }
}
