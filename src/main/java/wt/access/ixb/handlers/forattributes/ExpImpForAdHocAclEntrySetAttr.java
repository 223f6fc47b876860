/*
 * Exports and imports the ad hoc ACL entries of AdHocControlled objects as XML. On export,
 * exportAttribute reads the object's entries from the access control manager and filters them
 * using flags in exporter.generalContext. It records the object's identifier in a shared set, then
 * exportAdHocAclEntrySet drops entries that have no permissions or a principal that cannot be
 * exported, and writes each remaining entry as an AdHocACLEntry. On import, each AdHocACLEntry is
 * parsed into a four-slot list (owner key, owner id, principal, permission set).
 * setImportedPermissions then either records conflicts (check-only mode) or replaces the existing
 * permissions inside a transaction. Static name maps translate owner keys and permissions to XML
 * names and back, and values with no mapped name fall back to their string forms.
 */
package wt.access.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.access.ixb.handlers.forclasses.forclassesResource;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.Transaction;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Export/Import WTAclEntries on AdHocControlled objects.
 */
@ExportableType(handlerType = "Attribute", className = AdHocControlled.class, generateCode = false)
public class ExpImpForAdHocAclEntrySetAttr extends _ExpImpForAdHocAclEntrySetAttr {

    /**
     *  Node names in XML file.
     */
    public static String ADHOC_ACL_ENTRY_NAME = "AdHocACLEntry";
    /**
     * Wrapper element written under the exported object; the public importAttribute marks the
     * object and reads entries only when this child is present.
     */
    public static String ADHOC_ACL_ENTRY_SET_NAME = "AdHocACLEntrySet";
    /**
     * ownerField carries a name from adHocAccessKeysByName, while ownerKey carries
     * AdHocAccessKey.toString() and is written only when the key has no mapped name.
     */
    public static String ADHOC_ACL_OWNER_FIELD_NAME = "ownerField";
    public static String ADHOC_ACL_OWNER_KEY_NAME = "ownerKey";

    /**
     *  Attribute and element names in XML file.
     */
    public static String ADHOC_ACL_OWNER_FIELD_NAME_NAME = "name";
    /**
     * Attribute of the ownerKey element that holds the key's string form.
     */
    public static String ADHOC_ACL_OWNER_KEY_VALUE_NAME = "value";
    /**
     * Element whose text is the owner id; it is written only for nonzero ids.
     */
    public static String ADHOC_ACL_OWNER_ID_NAME = "ownerId";
    /**
     * permissionField holds a mapped permission name in its name attribute, and permissionKey
     * holds AccessPermission.toString() in its value attribute when the permission has no mapped
     * name.
     */
    public static String PERMISSION_FIELD_NAME = "permissionField";
    public static String PERMISSION_FIELD_NAME_NAME = "name";
    public static String PERMISSION_KEY_NAME = "permissionKey";
    public static String PERMISSION_KEY_VALUE_NAME = "value";
    /**
     * Element grouping the permission children of one entry; it is omitted when the set is empty.
     */
    public static String PERMISSION_SET_NAME = "AccessPermissionSet";

    /**
     *  GeneralContext keys.
     */
    public static String ENTRYS_TO_EXPORT = "wt.access.adhocperms.entrys_to_export"; //not enforced
    /**
     * When the generalContext value is a Collection, only entries whose owner key it contains are
     * exported; any other value, including absence, limits export to WNC_ACCESS_CONTROL entries.
     */
    public static String OWNERS_TO_EXPORT = "wt.access.adhocperms.owners_to_export";
    /**
     * Only the string "true", compared case-insensitively, disables ad hoc export; an absent key
     * or any other value leaves it on.
     */
    public static String DISABLE_ADHOC_EXPORT = "wt.access.adhocperms.disable_adhoc_export";
    /**
     * Only the string "true", compared case-insensitively, lets entries with a nonzero owner id be
     * exported; otherwise those entries are dropped.
     */
    public static String EXPORT_NON_NULL_OWNER_IDS =
            "wt.access.adhocperms.export_non_null_owner_ids";

    /**
     *  Maps for Export/Import String name(s) of internal value(s).
     */
    static Hashtable<String, AdHocAccessKey> adHocAccessKeysByName =
            new Hashtable<String, AdHocAccessKey>();
    /**
     * Keys are the names written in permissionField elements; the static block builds
     * permIXNamesByValue by inverting this map, so a permission added here gets exported by name
     * automatically.
     */
    public static final Hashtable<String, AccessPermission> accessPermissionsByName =
            new Hashtable<String, AccessPermission>();
    /**
     *  Maps for Export String name(s) of internal value(s).
     */
    public static final Hashtable<AccessPermission, String> permIXNamesByValue =
            new Hashtable<AccessPermission, String>();
    /**
     * Filled only by inverting adHocAccessKeysByName; exportOwner falls back to the ownerKey
     * element for any key missing here.
     */
    public static final Hashtable<AdHocAccessKey, String> ownerIXNamesByValue =
            new Hashtable<AdHocAccessKey, String>();

    static {
        // Both forward maps are filled before they are inverted, because the reverse maps are
        // derived from them; any failure is printed to standard error and rethrown as
        // ExceptionInInitializerError, so the class does not load with half-filled maps.
        try {
            adHocAccessKeysByName.put("WNC_LIFECYCLE", AdHocAccessKey.WNC_LIFECYCLE);
            adHocAccessKeysByName.put("WNC_NOTIFY", AdHocAccessKey.WNC_NOTIFY);
            adHocAccessKeysByName.put("WNC_WORK_ITEM", AdHocAccessKey.WNC_WORK_ITEM);
            adHocAccessKeysByName.put("WNC_ACCESS_CONTROL", AdHocAccessKey.WNC_ACCESS_CONTROL);
            adHocAccessKeysByName.put("WNC_TEAM", AdHocAccessKey.WNC_TEAM);
            adHocAccessKeysByName.put("WNC_MEETING", AdHocAccessKey.WNC_MEETING);
            adHocAccessKeysByName.put("WNC_SESSION_ITERATION",
                    AdHocAccessKey.WNC_SESSION_ITERATION);
            adHocAccessKeysByName.put("WNC_CONTAINER", AdHocAccessKey.WNC_CONTAINER);
            adHocAccessKeysByName.put("WNC_SHARING", AdHocAccessKey.WNC_SHARING);
            accessPermissionsByName.put("ALL", AccessPermission.ALL);
            accessPermissionsByName.put("READ", AccessPermission.READ);
            accessPermissionsByName.put("MODIFY", AccessPermission.MODIFY);
            accessPermissionsByName.put("CREATE", AccessPermission.CREATE);
            accessPermissionsByName.put("DELETE", AccessPermission.DELETE);
            accessPermissionsByName.put("ADMINISTRATIVE", AccessPermission.ADMINISTRATIVE);
            accessPermissionsByName.put("REVISE", AccessPermission.REVISE);

            accessPermissionsByName.put("NEW_VIEW_VERSION", AccessPermission.NEW_VIEW_VERSION);
            accessPermissionsByName.put("CHANGE_PERMISSIONS", AccessPermission.CHANGE_PERMISSIONS);
            accessPermissionsByName.put("DOWNLOAD", AccessPermission.DOWNLOAD);
            accessPermissionsByName.put("MODIFY_CONTENT", AccessPermission.MODIFY_CONTENT);
            accessPermissionsByName.put("CHANGE_DOMAIN", AccessPermission.CHANGE_DOMAIN);
            accessPermissionsByName.put("CREATE_BY_MOVE", AccessPermission.CREATE_BY_MOVE);
            accessPermissionsByName.put("CHANGE_CONTEXT", AccessPermission.CHANGE_CONTEXT);
            accessPermissionsByName.put("SET_STATE", AccessPermission.SET_STATE);
            accessPermissionsByName.put("MODIFY_IDENTITY", AccessPermission.MODIFY_IDENTITY);

            //Initialize reverse lookup maps.
            Iterator permissionValues = adHocAccessKeysByName.entrySet().iterator();
            // The inversion assumes each value appears under one name; if two names shared a
            // value, whichever entry Hashtable iterated last would win.
            while (permissionValues.hasNext()) {
                java.util.Map.Entry val = (java.util.Map.Entry) permissionValues.next();
                ownerIXNamesByValue.put((AdHocAccessKey) val.getValue(), (String) val.getKey());
            }
            Iterator permissions = accessPermissionsByName.entrySet().iterator();
            while (permissions.hasNext()) {
                java.util.Map.Entry val = (java.util.Map.Entry) permissions.next();
                permIXNamesByValue.put((AccessPermission) val.getValue(), (String) val.getKey());
            }
        } catch (Throwable ex) {//Catch Everything
            System.err.println("Error initializing " + ExpImpForAdHocAclEntrySetAttr.class.getName());
            ex.printStackTrace(System.err);
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * GeneralContext key of the collection holding the object identifiers of the
     * objects whose ad hoc entries were exported.
     */
    public static final String EXPORTED_OBJECT_IDENTIFIERS = "wt.access.ixb.exportedObjectIdentifiers";

    /**
     * string locator to the resource bundle for this package
     */
    private static final String RESOURCE =
            "wt.access.ixb.handlers.forattributes.forattributesResource";

    /**
     * Bundle for the principal, group and ufid not-found messages used by
     * importWTPrincipalReference, kept apart from RESOURCE, which holds this handler's own message
     * keys.
     */
    private static final String FORCLASSES_RESOURCE = "wt.access.ixb.handlers.forclasses.forclassesResource";
    
    /**
     * Lock for the GeneralContext HashMap.  Only 1 thread can use this context at a time.
     */
    private static final Lock generalContextLock = new ReentrantLock();

    public ExpImpForAdHocAclEntrySetAttr() {
        super();
    }

    /**
     * Writes the object's selected ad hoc entries under element. Each selected entry is copied
     * into a list in the order owner key, owner id, principal reference, permission set, and
     * exportAdHocAclEntrySet reads the slots back by those indexes. Any failure is logged and
     * surfaces as a WTException.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void exportAttribute(final Object obj, final IxbElement element, final Exporter exporter)
            throws WTException {
        IXApplicationContext ixc = exporter.getContextData().getIXApplicationContext();
        // The comparison uses the static PACKAGE constant reached through the instance, and no
        // AdHocACLEntrySet element is written for that context.
        if (ixc.PACKAGE.equals(ixc)) {//Package export skips ad hoc entries
            return;
        }
        // Objects that are not AdHocControlled are ignored without any output or error.
        if (obj instanceof AdHocControlled && !"true".equalsIgnoreCase((String) exporter.generalContext.get(ExpImpForAdHocAclEntrySetAttr.DISABLE_ADHOC_EXPORT))) {
            AdHocControlled ah = (AdHocControlled) obj;
            try {
                //AdHocAclEntrys
                Enumeration aes = AccessControlHelper.manager.getEntries(ah);
                // A null enumeration writes nothing and records no identifier, but an empty one
                // still records the identifier and writes an empty AdHocACLEntrySet element.
                if (aes != null) {
                    ArrayList<ArrayList> aas = new ArrayList<ArrayList>();
                    while (aes.hasMoreElements()) {//For each Entry ... add some stuff to an array.
                        WTAclEntry ae = (WTAclEntry) aes.nextElement();
                        if (adHocSelectedForExport(ah, ae, exporter)) {
                            ArrayList aelist = new ArrayList(4);
                            aelist.add(ae.getOwnerKey());
                            // A zero id is still boxed here; exportOwnerId later omits zero, so on
                            // import the id reads back as null.
                            aelist.add(new Long(ae.getOwnerId()));
                            aelist.add(ae.getPrincipalReference());
                            aelist.add(ae.getPermissionSet());
                            aas.add(aelist);
                        }
                    }
                    // write to collection the oid of the AdHocControlled to track what object
                    //has been exported
                    //
                    addObjectIdentifierToExportedList(ah, exporter);
                    // Entries are only collected at this point; the principal and permission
                    // filters run inside exportAdHocAclEntrySet.
                    exportAdHocAclEntrySet(aas, element, exporter);
                }
            } catch (Exception e) {
                // WTExceptions are rethrown unchanged and any other exception is wrapped, so
                // callers only ever see WTException.
                LogHelper.devExc(e, "Exception exporting adhoc permissions for object: " + obj);
                if (e instanceof WTException) {
                   throw (WTException) e;
                }
                throw new WTException(e);
            }
        }
    }

     /**
     * Whether or not an adhoc ACL should be exported. If the owner ID is not null
     * then it won't be exported unless the general context value
     * wt.access.adhocperms.export_non_null_owner_ids is set to true.
     *
     * @param ah the AdHocControlled object
     * @param ae the adhoc ACL
     * @param exporter the exporter
     * @return true if the adhoc ACL should be exported.
     * @throws WTException
     */
    boolean adHocSelectedForExport(AdHocControlled ah, WTAclEntry ae,
            Exporter exporter) throws WTException {
        // Example: an entry with owner id 42 is rejected unless EXPORT_NON_NULL_OWNER_IDS is
        // "true"; with owner id 0 this check passes and the owner key filter below decides.
        if (ae.getOwnerId() != 0l && !"true".equalsIgnoreCase((String) exporter.generalContext.get(ExpImpForAdHocAclEntrySetAttr.EXPORT_NON_NULL_OWNER_IDS))) {
            return false;
        }
        Object oto = exporter.generalContext.get(ExpImpForAdHocAclEntrySetAttr.OWNERS_TO_EXPORT);
        // An empty Collection selects no entries at all, whereas a missing or non-Collection value
        // falls back to the default key.
        if (oto instanceof Collection) {
            return ((Collection) oto).contains(ae.getOwnerKey());
        } else {
            //WNC_ACCESS_CONTROL is the default.
            return AdHocAccessKey.WNC_ACCESS_CONTROL.equals(ae.getOwnerKey());
        }
    }

    /**
     * add the object identifier to the exported identifiers collection
     * @param ah
     * @param exporter
     */
    static void addObjectIdentifierToExportedList(AdHocControlled ah, Exporter exporter) {
        // Objects without persist info are not recorded, and no lock is taken for them.
        if (ah != null && ah.getPersistInfo() != null) {
            try {
                // The static lock serializes the lookup, creation and update of the shared set, so
                // two threads using one generalContext cannot each install their own set and lose
                // identifiers.
                generalContextLock.lock();
                Collection list =
                    (Collection) exporter.generalContext.get(EXPORTED_OBJECT_IDENTIFIERS);
                if (list == null) {
                    list = new HashSet();
                    exporter.generalContext.put(EXPORTED_OBJECT_IDENTIFIERS, list);
                } 
                // The HashSet removes duplicates, so exporting the same object twice records its
                // identifier once.
                list.add(ah.getPersistInfo().getObjectIdentifier());
            } finally {
                generalContextLock.unlock();
            }
        }
    }

    /**
     * Entry point for a real import. It marks the object in the transaction's global map when an
     * entry set is present, then applies the entries with isCheckOnly false. The returned object
     * must replace the caller's reference, because entry import can hand back a different
     * instance.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Object importAttribute(final Object obj, final IxbElement element, final Importer importer)
            throws WTException {
        // mark the object only if the element carries an ad hoc entry set
        if (element.getElement(ADHOC_ACL_ENTRY_SET_NAME) != null) {
            // The mark is added even if the set holds no AdHocACLEntry children; conflict checking
            // goes through the private overload and never marks.
            setAccessControlAlreadySet((AdHocControlled) obj);
        }
        return importAttribute(obj, element, importer, false);
    }
    
    /**
     * Imports AdHocAclEntry from AdHocAclEntrySet
     * 
     * @param obj
     * @param element
     * @param importer
     * @return
     * @throws WTException
     */    
    @SuppressWarnings("deprecation")
    private  Object importAttribute(Object obj, final IxbElement element, final Importer importer, boolean isCheckOnly)
            throws WTException {
        // Shared by import and conflict checking. Both parse every entry the same way, and only
        // setImportedPermissions and importWTPrincipalReference behave differently when
        // isCheckOnly is true.
        IxbElement adEntryset = element.getElement(ADHOC_ACL_ENTRY_SET_NAME);
        if (adEntryset != null) {
            Enumeration entries = adEntryset.getElements(ADHOC_ACL_ENTRY_NAME);
            while (entries.hasMoreElements()) {
                IxbElement entry = (IxbElement) entries.nextElement();
                // obj is reassigned on each pass, so every entry is applied to the object returned
                // by the previous one, and the caller gets the last result.
                obj = importAdHocAclEntry((AdHocControlled) obj, entry, importer, isCheckOnly);
            }
        }
                
        return obj;
    }
    
    /**
     * Imports a AdHocAclEntry and assigns it to the given obj
     * 
     * @param adhocControlledObject
     * @param element
     * @param importer
     * @return
     * @throws WTException
     */
    public static AdHocControlled importAdHocAclEntry(AdHocControlled adhocControlledObject, 
            IxbElement element, Importer importer) throws WTException {
        // An object is marked only when an element is given; the entry is then applied with
        // isCheckOnly false.
        if (element != null) {
            setAccessControlAlreadySet(adhocControlledObject);
        }
        return importAdHocAclEntry(adhocControlledObject, element, importer, false);
    }

    /**
     * Imports a AdHocAclEntry and assigns it to the given adhocControlledObject
     * 
     * @param adhocControlledObject
     * @param element
     * @param importer
     * @return
     * @throws WTException
     */
    static AdHocControlled importAdHocAclEntry(AdHocControlled adhocControlledObject, 
                                               IxbElement element, Importer importer,
                                               boolean isCheckOnly) throws WTException {
        // When shouldOverride is true, an unresolved principal yields null instead of an
        // exception, and the entry is skipped with the object left unchanged.
        boolean isUpdateOrCreateMode = importer.generalConflictSet.shouldOverride();
        // object may be null and must be replaced by the returned value
        ArrayList adhocProps = importAdHocAclEntry(element, importer, isUpdateOrCreateMode, isCheckOnly);
        // Slot 2 is the principal. Null means it was not resolved in a mode that does not fail, so
        // no permissions are touched for this entry.
        if (adhocProps.get(2) == null) {
            return adhocControlledObject;
        } else {
            // The slots are unpacked by position: 2 principal, 3 permission set, 0 owner key, 1
            // owner id (which may be null).
            adhocControlledObject =
                    setImportedPermissions(adhocControlledObject, importer, (WTPrincipalReference) adhocProps.get(2),
                                           (AccessPermissionSet) adhocProps.get(3),
                                           (AdHocAccessKey) adhocProps.get(0), (Long) adhocProps.get(1), isCheckOnly,  isUpdateOrCreateMode);
            return adhocControlledObject;
        }
    }

    /**
     * Imports the element and obj's properties
     */
    @SuppressWarnings("deprecation")
    public static ArrayList importAdHocAclEntry(IxbElement element, Importer importer, boolean isUpdateOrCreate, boolean isCheckOnly)
            throws WTException {
        // Returns a four-slot list: 0 owner key (never null), 1 owner id or null, 2 principal or
        // null, 3 permission set (null only when the principal is null). The owner key and owner
        // id are parsed before the principal, so a bad owner key fails even when the principal
        // would not resolve.
        Object obj = null;
        AccessPermissionSet ps = null;
        AdHocAccessKey ahak = null;
        ArrayList adhocProps = new ArrayList(4);
        ////////////////////////////////////
        ahak = importOwnerKey(element, importer);
        // importOwnerKey already throws for unknown keys; this guard only covers a null result.
        if (ahak == null) {
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "0", new Object[] {}));
        }
        adhocProps.add(0, ahak);

        adhocProps.add(1, importOwnerId(element, importer));
        obj = importWTPrincipalReference(element, importer, isUpdateOrCreate, isCheckOnly);
        adhocProps.add(2, obj);
        /////////////////////////////////////
        if (obj != null) {
            // The permission set is read only for a resolved principal, and an absent or empty set
            // is then an error, so an entry can never be applied with no rights.
            ps = importPermissionSet(element, importer);
            if (ps == null || ps.isEmpty()) {
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "2", new Object[] {}));
            }
        }
        adhocProps.add(3, ps);
        return adhocProps;
    }

    /**
     * Reads the ownerField name through adHocAccessKeysByName when that element is present;
     * otherwise it converts the ownerKey element's value attribute with
     * AdHocAccessKey.toAdHocAccessKey. Either path throws a localized WTException carrying the bad
     * value instead of returning null.
     */
    static AdHocAccessKey importOwnerKey(IxbElement element,
                                         Importer importer) throws WTException {
        AdHocAccessKey ahak = null;
        IxbElement f = element.getElement(ADHOC_ACL_OWNER_FIELD_NAME);
        if (f == null) {//fall back on older format.
            IxbElement ownerKeyElem =
                element.getElement(ADHOC_ACL_OWNER_KEY_NAME);
            String ahks =
                ownerKeyElem.getAttribute(ADHOC_ACL_OWNER_KEY_VALUE_NAME);
            ahak = AdHocAccessKey.toAdHocAccessKey(ahks);
            if (ahak == null) {
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,
                                                                    "8",
                                                                    new Object[] {
                                                                        ahks }));
            }
        } else {
            String dispName = f.getAttribute(ADHOC_ACL_OWNER_FIELD_NAME_NAME);
            ahak = getAdHocAccessKeyByName(dispName);
            if (ahak == null) {
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,
                                                                    "7",
                                                                    new Object[] {
                                                                        dispName }));
            }
        }
        return ahak;
    }

    /**
     * Parses the ownerId text with Long.valueOf, which throws NumberFormatException for
     * non-numeric text. An absent element and a value of 0 both give null, so later code treats
     * them the same way.
     */
    static Long importOwnerId(IxbElement element,
                              Importer importer) throws WTException {
        Long oid = null;
        IxbElement idelem = element.getElement(ADHOC_ACL_OWNER_ID_NAME);
        if (idelem != null) {//could be old format file
            oid = Long.valueOf(idelem.getValue());
            if (oid.longValue() == 0) {
                oid = null;
            }
        }
        return oid;
    }

    /**
     * Adds a reference to obj to a WTHashSet stored in Transaction's global map under
     * ACCESS_CONTROL_ALREADY_SET, creating the set on first use; because the set is keyed by
     * reference, marking the same object twice has no further effect.
     */
    static void setAccessControlAlreadySet(AdHocControlled obj)
            throws WTException {
        Map gc = Transaction.getGlobalMap();
        WTHashSet objSet =
            (WTHashSet) gc.get(AccessControlServerHelper.ACCESS_CONTROL_ALREADY_SET);
        if (objSet == null) {
            objSet = new WTHashSet();
            gc.put(AccessControlServerHelper.ACCESS_CONTROL_ALREADY_SET, objSet);
        }
        ObjectReference orf = ObjectReference.newObjectReference(obj);
        objSet.add(orf);

    }

    /**
     * Applies or checks one entry. It first fetches the existing permissions for this principal
     * and owner key, narrowed to the owner id when one is given. In check mode a differing
     * non-empty set is recorded as a conflict; otherwise the existing permissions are removed and
     * the imported set is added, which makes the result equal to the file rather than a union.
     */
    static AdHocControlled setImportedPermissions(AdHocControlled obj,
                                                  Importer importer,
                                                  WTPrincipalReference pr,
                                                  AccessPermissionSet ps,
                                                  AdHocAccessKey ahak, Long oid, boolean isCheckOnly, boolean isUpdateOrCreate)
        throws WTException {
        // With no target object there is nothing to compare or apply, so null is passed back and
        // the caller keeps null.
        if (obj == null) {
            return obj;
        }
        EnumeratorVector ev = null;
        if (oid == null) {
            // A null id uses the overload without an id; importOwnerId has already turned 0 into
            // null.
            ev =
                    AccessControlHelper.manager.getPermissions(obj, pr, ahak);
        } else {
            ev =
                    AccessControlHelper.manager.getPermissions(obj, pr, ahak, oid.longValue());
        }

        // No existing permissions, or identical ones, count as no conflict. Example: existing READ
        // against imported READ and MODIFY is a conflict, while existing READ against imported
        // READ is not.
        if (isCheckOnly && ev != null && !ev.isEmpty() && !comparePermissions(ev, ps))  {
            // conflict 
            IXBImpConflict conflict = null;
            String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
            // The message key is chosen here: the variant without an owner id when the id is null
            // or 0, and the one that also lists the id otherwise.
            if (oid == null || oid.longValue() == 0 ){
                conflict = new IXBImpConflict(RESOURCE, "3",new Object[]{obj, pr, ahak}, currentObjectID, true);
            }else{
                conflict = new IXBImpConflict(RESOURCE, "4",new Object[]{obj, pr, ahak, oid}, currentObjectID, true);
            }
            importer.generalConflictSet.addConflictDesc(conflict);
        }
        if (!isCheckOnly) {
            // A transaction is opened only for persistent objects; a non-persistent object is
            // changed in memory and not saved here.
            boolean objIsPersistent = PersistenceHelper.isPersistent(obj);
            Transaction trx = null;
            try {
                if (objIsPersistent) {
                    trx = new Transaction();
                    trx.start();
                }
                // Removal is skipped when nothing exists, so a fresh object only gets the add
                // call.
                if (ev != null && !ev.isEmpty()) {
                    obj = removeExistingPermissions(obj, pr, ahak, oid, ev);
                }

                if (oid == null || oid.longValue() == 0) {
                    AccessControlServerHelper.manager.addPermissions(obj, pr, ps,
                                                                     ahak);
                } else {
                    AccessControlServerHelper.manager.addPermissions(obj, pr, ps,
                                                                     ahak,
                                                                     oid.longValue());
                }
                // The object is saved and committed, then trx is cleared so the finally block does
                // not roll back work that is already committed.
                if (objIsPersistent) {
                    PersistenceServerHelper.manager.update(obj, false);
                    trx.commit();
                    trx = null;
                }
            } finally {
                // Any exception before the commit leaves trx set, so the removal and the addition
                // are rolled back together.
                if (trx != null) {
                    trx.rollback();
                }
            }
        }
        return obj;
    }
    
    
    /**
     * Whether the given permissions equal the permission set.
     */
    private static boolean comparePermissions(Collection collection, AccessPermissionSet ps) {
        // A null collection matches a null or empty set, and a null set matches an empty
        // collection. Otherwise the permissions are collected into an AccessPermissionSet, so
        // order and duplicates in the collection do not affect equality.
        if (collection == null) {
            return ps == null || ps.isEmpty();
        }
        if (ps == null) {
            return collection.isEmpty();
        }
        AccessPermissionSet existingPermissions = new AccessPermissionSet();
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            AccessPermission permission = (AccessPermission) iterator.next();
            existingPermissions.add(permission);
        }
        return existingPermissions.equals(ps);
    }
    
    /**
     * Removes the existing permissions
     * 
     * @param obj
     * @param pr
     * @param ahak
     * @param oid
     * @param ev
     * @return
     * @throws WTException
     */
    @SuppressWarnings("deprecation")
    private static AdHocControlled removeExistingPermissions(AdHocControlled obj, WTPrincipalReference pr, AdHocAccessKey ahak,
            Long oid, Vector ev) throws WTException {
        // Removes exactly the permissions fetched a moment earlier, converted into the set type
        // that removePermissions takes.
        AccessPermissionSet permissionsToRemove = new AccessPermissionSet();
        for (Iterator iterator = ev.iterator(); iterator.hasNext();) {
            AccessPermission permission = (AccessPermission) iterator.next();
            permissionsToRemove.add(permission);
        }
        // The overload is chosen by whether oid is null, matching the lookup that produced ev.
        if (oid == null) {
            AccessControlServerHelper.manager.removePermissions(obj, pr, permissionsToRemove, ahak);
        } else {
            AccessControlServerHelper.manager.removePermissions(obj, pr, permissionsToRemove, ahak, oid.longValue());
        }
        return obj;
    }

    /**
     * Collects the permissionField children (by mapped name) and the permissionKey children (via
     * toAccessPermission) into one set, throwing for any name or key that cannot be resolved. A
     * missing AccessPermissionSet element yields an empty set, which importAdHocAclEntry rejects.
     */
    public static AccessPermissionSet importPermissionSet(IxbElement element,
                                                          Importer importer) throws WTException {
        String permNameStr = null;
        String permKey = null;
        AccessPermission ap = null;
        AccessPermissionSet ps = new AccessPermissionSet();
        IxbElement permSetElem = element.getElement(PERMISSION_SET_NAME);
        if (permSetElem != null) {
            Enumeration permFields =
                permSetElem.getElements(PERMISSION_FIELD_NAME);
            while (permFields.hasMoreElements()) {
                IxbElement permField = (IxbElement) permFields.nextElement();
                permNameStr = permField.getAttribute(PERMISSION_FIELD_NAME_NAME);
                ap = getAccessPermissionByName(permNameStr);
                if (ap == null) {
                    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,
                                                                        "5",
                                                                        new Object[] {
                                                                            permNameStr }));
                }
                ps.add(ap);
            }
            //Older format using permission keys.
            Enumeration permKeys = permSetElem.getElements(PERMISSION_KEY_NAME);
            while (permKeys.hasMoreElements()) {
                IxbElement permKeyElem =
                    (IxbElement) permKeys.nextElement();
                permKey =
                        permKeyElem.getAttribute(PERMISSION_KEY_VALUE_NAME);
                ap = AccessPermission.toAccessPermission(permKey);
                if (ap == null) {
                    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,
                                                                        "5",
                                                                        new Object[] {
                                                                            permKey }));
                }
                ps.add(ap);
            }
        }
        return ps;
    }

    /**
     * Returns null for a null or unknown name; importOwnerKey turns that null into an exception.
     */
    static AdHocAccessKey getAdHocAccessKeyByName(String name) {
        AdHocAccessKey ahakb = null;
        if (name != null) {
            ahakb = adHocAccessKeysByName.get(name);
        }
        return ahakb;
    }

    /**
     * Finds the name by scanning every entry of adHocAccessKeysByName; it returns null when the
     * key is not mapped, and a null argument throws NullPointerException.
     */
    static String getAdHocAccessKeyName(AdHocAccessKey ahak) {
        Iterator dKeysI = adHocAccessKeysByName.keySet().iterator();
        while (dKeysI.hasNext()) {
            String dKey = (String) dKeysI.next();
            if (ahak.equals(adHocAccessKeysByName.get(dKey))) {
                return dKey;
            }
        }
        return null;
    }

    /**
     * Returns null for a null or unknown name and writes a developer log line; importPermissionSet
     * turns that null into an exception.
     */
    static AccessPermission getAccessPermissionByName(String name) {
        AccessPermission ap = null;

        if (name != null) {
            ap = accessPermissionsByName.get(name);
        }
        if (ap == null) {
            PP(" AccessPermission " + name + " NOT FOUND!!!");
        }
        return ap;
    }

    /**
     * Finds the name by scanning every entry of accessPermissionsByName; it returns null when the
     * permission is not mapped.
     */
    static String getAccessPermissionName(AccessPermission ap) {
        Iterator dKeysI = accessPermissionsByName.keySet().iterator();
        while (dKeysI.hasNext()) {
            String dKey = (String) dKeysI.next();
            if (ap.equals(accessPermissionsByName.get(dKey))) {
                return dKey;
            }
        }
        return null;
    }


    /**
     * Filtering runs over every entry before the wrapper element is added, so an AdHocACLEntrySet
     * element is written even when all entries are dropped.
     */
    public static void exportAdHocAclEntrySet(ArrayList<ArrayList> aas,
                                              IxbElement element,
                                              Exporter exporter) throws WTException {
        // Export the AdHocAclEntry set only if the entry list is not null;
        // entries with an empty permission set or a non-exportable principal are skipped.
        if (aas == null) {
            return;
        }
        Iterator aase = aas.iterator();
        ArrayList exportList = new ArrayList();
        while (aase.hasNext()) {
            ArrayList adl = (ArrayList) aase.next();
            AccessPermissionSet ps = (AccessPermissionSet) adl.get(3);
            if (ps.isEmpty()) {
                LogHelper.devLog("Skipping export of AdHocAclEntry with empty AccessPermissionSet!!");
                continue;
            }
            // isPrincipalExportable logs a user warning for each principal it rejects.
            if (!isPrincipalExportable((WTPrincipalReference) adl.get(2))) {
                continue;
            }
            exportList.add(adl);
        }                
        IxbElement e = element.addElement(ADHOC_ACL_ENTRY_SET_NAME);
        aase = exportList.iterator();
        while (aase.hasNext()) {
            ArrayList aae = (ArrayList) aase.next();
            exportAdHocAclEntry((AccessPermissionSet) aae.get(3),
                                (AdHocAccessKey) aae.get(0),
                                (Long) aae.get(1),
                                (WTPrincipalReference) aae.get(2),
                                e, exporter);
        }
    }

    /**
     * Writes one AdHocACLEntry holding the principal, the permission set, the owner key and the
     * owner id if there is one. An empty permission set writes nothing, which matches the import
     * rule that rejects entries without permissions.
     */
    static void exportAdHocAclEntry(AccessPermissionSet ps,
                                    AdHocAccessKey ahak, Long oid,
                                    WTPrincipalReference pr, IxbElement element,
                                    Exporter exporter) throws WTException {
        Iterator pe = ps.iterator();
        if (pe.hasNext()) {
            IxbElement e =
                element.addElement(ADHOC_ACL_ENTRY_NAME);
            // The principal is written by the principal reference attribute handler rather than by
            // this class.
            IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                                         pr, e, exporter);
            exportAccessPermissionSet(ps, e, exporter);
            exportOwner(ahak, e, exporter);
            if (oid != null) {
                exportOwnerId(oid, e, exporter);
            }
        }
    }


    /**
     * An empty set writes no AccessPermissionSet element at all.
     */
    public static void exportAccessPermissionSet(AccessPermissionSet ps,
                                                 IxbElement element,
                                                 Exporter exporter) throws WTException {
        Iterator pe = ps.iterator();
        if (pe.hasNext()) {
            IxbElement e =
                element.addElement(PERMISSION_SET_NAME);
            while (pe.hasNext()) {
                exportPermission((AccessPermission) pe.next(), e, exporter);
            }
        }
    }

    public static void exportPermission(AccessPermission p,
                                        IxbElement element,
                                        Exporter exporter) throws WTException {
        // A permission found in permIXNamesByValue is written by name in a permissionField
        // element; any other permission falls back to a permissionKey element holding its toString
        // form, which import reads back through AccessPermission.toAccessPermission.
        String perm = permIXNamesByValue.get(p);
        IxbElement permKeyElem;
        if (perm == null) {//fall back strategy
            permKeyElem = element.addElement(PERMISSION_KEY_NAME);
            String pKey = p.toString();
            permKeyElem.addAttribute(PERMISSION_KEY_VALUE_NAME, pKey);
        } else {
            IxbElement permFieldElem =
                element.addElement(PERMISSION_FIELD_NAME);
            permFieldElem.addAttribute(PERMISSION_FIELD_NAME_NAME, perm);
        }
    }

    /**
     * A null key writes no owner element. A key with a mapped name is written as ownerField, and
     * any other key is written as ownerKey with its toString form.
     */
    protected static void exportOwner(AdHocAccessKey ownerKey, final IxbElement parentElement,
                                      final Exporter exporter) throws WTException {
        if (ownerKey != null) {
            IxbElement e = null;
            String dispName = ownerIXNamesByValue.get(ownerKey);
            if (dispName == null) {//fall back strategy for older format.
                e = parentElement.addElement(ADHOC_ACL_OWNER_KEY_NAME);
                String key = ownerKey.toString();
                e.addAttribute(ADHOC_ACL_OWNER_KEY_VALUE_NAME, key);
            } else {
                e = parentElement.addElement(ADHOC_ACL_OWNER_FIELD_NAME);
                e.addAttribute(ADHOC_ACL_OWNER_FIELD_NAME_NAME, dispName);
            }
        }
    }

    /**
     * Zero ids are omitted; because importOwnerId also maps 0 to null, a zero id and a missing one
     * import the same way.
     */
    protected static void exportOwnerId(Long oid, final IxbElement parentElement,
                                        final Exporter exporter) throws WTException {
        if (oid != null && oid.longValue() != 0l) {
            String ids = oid.toString();
            parentElement.addValue(ADHOC_ACL_OWNER_ID_NAME, ids);
        }
    }
    
    /**
     * Checks the ad hoc entries for conflicts without importing them.
     */
    @Override
    public void checkConflictForAttribute(Object obj, IxbElement element,
                                          Importer importer) throws WTException {
      // Runs the full parse in check mode: principals that do not resolve and differing existing
      // permissions are added to generalConflictSet instead of throwing or changing anything. The
      // object is not marked in the transaction map.
      importAttribute(obj, element, importer, true);
    }

    /**
     * Conflicts are added to generalConflictSet per entry during checkConflictForAttribute, so no
     * deferred work remains.
     */
    @Override
    public void finalizeCheckConflicts(Importer importer) throws WTException {
      // Nothing to do here
    }


    /**
     * Prefixes developer log lines with the class name.
     */
    private static void PP(String msg) {
        LogHelper.devLog("****ExpImpForAdHocAclEntrySetAttr: " + msg);
    }

    
    /**
     * imports the WTPrincipalReference
     * 
     * @param e
     * @param importer
     * @param isUpdateOrCreate 
     * @param isCheckOnly
     * @return
     * @throws WTException
     */
    private static WTPrincipalReference importWTPrincipalReference( IxbElement e, final Importer importer, boolean isUpdateOrCreate, boolean isCheckOnly) throws WTException {
        // Resolves the WTPrincipalReference child through the principal reference handler. While
        // it does so, the container found from the grandparent element is placed in the
        // MethodContext under IXB_CONTAINER_REFERENCE, so resolution uses that container. A null
        // result either records a conflict, throws, or is returned, depending on the two flags.
        IxbElement principalEntry =
            e.getElement( "WTPrincipalReference" );
        WTPrincipalReference obj = null;

        if( principalEntry != null ) {
            // get the parent container oid so the IXBImporterResolver can check whether
            // the obj is defined in a container outside the context (just outside of the list)
            // then context reference has higher priority
            //
            WTContainerRef ref = null;
            WTContainerRef parentCtnRef = null;
            // The context is captured once so the finally block restores the same map that was
            // changed.
            final MethodContext ctx = MethodContext.getContext();
            try {
                final IxbElement parentOfParentIX =
                        e.getParent().getParent();
                if( parentOfParentIX != null )
                {
                    // UOC mode: the container is defined in the parentIX parent XML Element ref
                    //           as long the object is not outside of it's own context
                    ref =
                            (WTContainerRef) IxbHndHelper.getContainerRefFromImporter( parentOfParentIX, importer );
                }
                if( ref != null )
                {
                    // Any earlier value is saved so the finally block can put it back, or remove
                    // the key when none existed, leaving the MethodContext as it was before the
                    // call.
                    parentCtnRef =
                            (WTContainerRef) ctx.get( OrganizationServicesHelper.IXB_CONTAINER_REFERENCE );
                    MethodContext.getContext().put( OrganizationServicesHelper.IXB_CONTAINER_REFERENCE,
                                                    ref );
                }
                obj =
                        (WTPrincipalReference) IxbHndHelper.importAttribute( ExpImpForWTPrincipalReferenceAttr.class,
                                                                             obj,
                                                                             principalEntry, importer );
            }finally {
                if( ref != null ) {
                    if( parentCtnRef == null ) {
                        ctx.remove( OrganizationServicesHelper.IXB_CONTAINER_REFERENCE );
                    }else {
                        ctx.put( OrganizationServicesHelper.IXB_CONTAINER_REFERENCE, parentCtnRef );
                    }
                }
            }
        }

        // The message is chosen by what the element carries: the name first, then groupName with
        // groupType, then ufid. In check mode a conflict is recorded; otherwise an exception is
        // thrown unless isUpdateOrCreate is set, in which case null is returned and the entry is
        // skipped.
        if( obj == null ) {
            if (isCheckOnly) {
                //conflict
                String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
                String name = principalEntry.getValue("name");
                IXBImpConflict conflict = null;
                if( name != null ){
                  conflict = new IXBImpConflict(FORCLASSES_RESOURCE, forclassesResource.PRINCIPAL_NAME_NOT_FOUND,
                                                new Object[] { name }, currentObjectID, true);
                }else{
                    String groupName = principalEntry.getValue("groupName");
                    String groupType = principalEntry.getValue("groupType");
                    if( groupName != null ){
                        conflict = new IXBImpConflict(FORCLASSES_RESOURCE, forclassesResource.GROUP_NOT_FOUND,
                                                      new Object[] { groupName, groupType }, currentObjectID, true);
                    }else{
                      String ufid = principalEntry.getValue("ufid");
                      conflict = new IXBImpConflict(FORCLASSES_RESOURCE, forclassesResource.UFID_NOT_FOUND,
                                                    new Object[] { ufid }, currentObjectID, true);
                    }
                }
                importer.generalConflictSet.addConflictDesc(conflict);
            }else{
                //explain failure
                if (!isUpdateOrCreate) {
                    String name = principalEntry.getValue("name");
                    if( name != null ){
                      throw new WTException(
                              WTMessage.getLocalizedMessage(FORCLASSES_RESOURCE, forclassesResource.PRINCIPAL_NAME_NOT_FOUND,
                                                            new Object[] { name }));
                    }else{
                        String groupName = principalEntry.getValue("groupName");
                        String groupType = principalEntry.getValue("groupType");
                        if( groupName != null ){
                            throw new WTException(
                                    WTMessage.getLocalizedMessage(FORCLASSES_RESOURCE, forclassesResource.GROUP_NOT_FOUND,
                                                                  new Object[] { groupName, groupType }));
                        }else{
                          String ufid = principalEntry.getValue("ufid");
                          throw new WTException(
                                  WTMessage.getLocalizedMessage(FORCLASSES_RESOURCE, forclassesResource.UFID_NOT_FOUND,
                                                                new Object[] { ufid }));
                        }
                    }
                }
            }
        }
        return obj;
    }
    
    /**
     * Return whether or not the principal reference should be exported.
     * The method is public and static to allow reuse of the code.
     *
     * @param comp
     * @return true if the reference should be exported.
     * @throws WTException
     */
    public static boolean isPrincipalExportable(WTPrincipalReference comp) throws WTException {
        // A null, disabled or no-longer-existing principal is reported with a user warning and
        // excluded. A persistent principal must survive a refresh, while a non-persistent one
        // passes without a check.
        if (comp == null) {
            LogHelper.userWarning("12", new String[0]);
            return false;
        }
        try {
            if (comp.isDisabled()) {
                LogHelper.userWarning("13",new String[] {comp.toString()});
                return false;
            } else if (PersistenceHelper.isPersistent(comp.getObject())) {
                if (PersistenceHelper.manager.refresh(comp.getObject()) == null) {
                    LogHelper.userWarning("14",new String[] {comp.toString()});
                    return false;
                }
            }
        } catch (ObjectNoLongerExistsException e) {
            // The warning is retried with an empty argument if formatting the reference throws the
            // same exception again.
            try {
                LogHelper.userWarning("14",new String[] {comp.toString()});
            } catch (ObjectNoLongerExistsException ee) {
                LogHelper.userWarning("14",new String[] {""});
            }
            return false;
        }
        return true;
    }
}
