/*
 * Copies object-to-object links when their objects are copied, both one link at a time and in
 * bulk. copyRelationship duplicates a link only when the link's other side is the new object; it
 * then re-points the roles, may clear the source identification of a built BuildableLink, checks
 * create access, inserts the link and copies its IBA values. copyRelationships builds a map from
 * new links to the links they came from, clears source identification on built BuildableLinks
 * unless the copy rules or the transaction's global map say to keep it, checks access and copies
 * the links. Both paths read one static CopyRules loaded when the class initialises, and the
 * externalized form holds only a version UID.
 */
package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildHelper;
import wt.build.BuildRule;
import wt.build.BuildableLink;
import wt.fc.BinaryLink;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.IBAValueHelper;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CopyObjectToObjectLinkDelegate implements CopyBinaryLinkDelegate, Externalizable {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    private static final String CLASSNAME = CopyObjectToObjectLinkDelegate.class.getName();

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = 6316472649512367594L;

    /**
     * Loaded once when the class loads and shared by every instance. If it fails to load, the
     * class cannot be used.
     */
    private static final CopyRules RULES;

    static {
        try {
            RULES = new CopyRules();
        } catch (Throwable _throwable) {
            System.err.println("wt.enterprise.StandardEnterpriseService: Error reading wt.enterprise.* properties");
            _throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(_throwable);
        }
    }

    /**
     * No state is written, only the UID, because the delegate has no instance fields.
     */
    public void writeExternal(ObjectOutput output)
            throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(CopyObjectToObjectLinkDelegate obj, ObjectInput input, long uid, boolean in_jdkVersion, boolean isRetrievedForm)
            throws IOException, ClassNotFoundException {
        if (uid == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(input, uid, isRetrievedForm);

        boolean result = readOldVersion(input, uid, in_jdkVersion, isRetrievedForm);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    /**
     * The old format carries no data either, so a matching UID needs nothing more to be read.
     */
    private boolean readOldVersion(ObjectInput input, long uid, boolean in_jdkVersion, boolean isRetrievedForm)
            throws IOException, ClassNotFoundException {
        if (uid == OLD_FORMAT_VERSION_UID) {
            return true;
        } else
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + uid + " local class externalizationVersionUID=" + CopyObjectToObjectLinkDelegate.EXTERNALIZATION_VERSION_UID);
    }

    public CopyObjectToObjectLinkDelegate() {
    }

    public BinaryLink copyRelationship(WTObject newObject, WTObject objectToCopy, BinaryLink linkToCopy, String side)
            throws WTException {
        return copyRelationship(newObject, objectToCopy, null, linkToCopy, side);
    }

    public BinaryLink copyRelationship(WTObject newObject, WTObject objectToCopy, WTObject newVersionedObject, BinaryLink linkToCopy, String side)
            throws WTException {
        // bothSides is the object in the given role and otherSide the object at the link's other
        // end. The copy goes ahead only when otherSide has the same object identifier as
        // newObject; otherwise null is returned and nothing is written.
        Persistable bothSides = (Persistable) linkToCopy.getRoleObject(side);
        Persistable otherSide = linkToCopy.getOtherObject(bothSides);
        if (otherSide.getPersistInfo().getObjectIdentifier().equals(newObject.getPersistInfo().getObjectIdentifier())) {
            // The new link starts as a duplicate of the source link, with the same role objects.
            ObjectToObjectLink newLink = (ObjectToObjectLink) ((ObjectToObjectLink) linkToCopy).duplicate();

            // need to clear source information in BuildableLinks
            if (newLink instanceof BuildableLink && BuildHelper.isMarkedAsBuilt((BuildableLink) newLink)) {
                boolean clearIdentificationInformation = true;

                // we might have to keep the description links if the "otherSide" one was also copied with BuildRule information
                Vector relationships = RULES.getRelationships(objectToCopy.getClass());
                for (int i = 0; i < relationships.size(); i++) {
                    if (BuildRule.class.isAssignableFrom((Class) relationships.elementAt(i))) {
                        clearIdentificationInformation = false;
                        break;
                    }
                }

                // also if the object already has been copied (e.g. by a previous consumer) we also want to keep the links
                if (newObject.getClass() == WTPart.class) {
                    Set partsWithOwner = (Set) Transaction.getGlobalMap().get("PARTS_WITH_OWNER_CAD_DOCS_COPIED_SET");
                    if (partsWithOwner != null && partsWithOwner.contains(newObject)) {
                        clearIdentificationInformation = false;
                    }
                }

                if (clearIdentificationInformation) {
                    // clear the sourceIdentification from CAD Docs, etc...
                    try {
                        ((BuildableLink) newLink).setSourceIdentification(null);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
            }

            // The role that held otherSide now points to objectToCopy, while the other role keeps
            // bothSides unless newVersionedObject replaces it next.
            newLink.setRoleObject(objectToCopy, linkToCopy.getRole(otherSide));

            if (newVersionedObject != null) {
                // overriding the side that we would normally duplicate so that we may
                // use a different version value
                newLink.setRoleObject(newVersionedObject, linkToCopy.getRole(bothSides));
            }
            // Roles are final at this point: create access is checked on the link as it is stored,
            // before the insert, so a refusal leaves nothing persisted.
            AccessControlHelper.manager.checkAccess(newLink, AccessPermission.CREATE);
            PersistenceServerHelper.manager.insert(newLink);

            // copy IBA's on the link
            if (linkToCopy instanceof IBAHolder) {
                try {
                    WTValuedHashMap valuedMap = new WTValuedHashMap();
                    valuedMap.put(newLink, linkToCopy);
                    IBAValueHelper.service.copyAttributes(valuedMap, false);
                } catch (RemoteException e) {
                    throw new WTException(e);
                }
            }
            return newLink;
        } else {
            return null;
        }
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long uid, boolean in_jdkVersion)
            throws IOException, ClassNotFoundException {
        return true;
    }

    /**
     * The order is build the copy map, adjust built BuildableLinks, check CREATE access on the
     * map's values, then copy. The first entry of roles is the role name passed to
     * processBuildableLinks.
     */
    public WTValuedHashMap copyRelationships(WTList instanceOfClass, WTList objectToCopy, List roles, WTList copiedObjects)
            throws WTException {
        WTValuedHashMap valuedMap = PersistenceServerHelper.buildCopyLinkMap(instanceOfClass, objectToCopy, roles, copiedObjects);
        processBuildableLinks(valuedMap, (String) roles.get(0));

        AccessControlHelper.manager.checkAccess(valuedMap.wtValues(), AccessPermission.CREATE);

        // copy initial links, could be any flavor
        PersistenceServerHelper.manager.copyLink(valuedMap);

        return valuedMap;
    }

    private void processBuildableLinks(WTValuedHashMap map, String textToFind)
            throws WTException {
        // The iterator walks the map's values, the links being copied from, keeping only
        // BuildableLink and its subtypes.
        Iterator itor = map.wtValues().subCollection(BuildableLink.class, true).persistableIterator();

        // the global map tells whether this is a multi-owner session, in which case
        // the processing below is skipped
        boolean isMLSession =
                ((Boolean) Transaction.getGlobalMap().get("IS_MULTIOWNER_SET")).booleanValue();
        while (itor.hasNext()) {
            BuildableLink link = (BuildableLink) itor.next();
            if (BuildHelper.isMarkedAsBuilt(link)) {
                // process only if it is not a multi-owner session
                if (!isMLSession) {
                    // The object is taken from the role named by textToFind, and its class decides
                    // which copy rules apply.
                    Persistable oppositeTo = (Persistable) link.getRoleObject(textToFind);
                    boolean clearIdentificationInformation = true;

                    Vector relationships = RULES.getRelationships(oppositeTo.getClass());
                    for (int i = 0; i < relationships.size(); i++) {
                        if (BuildRule.class.isAssignableFrom((Class) relationships.elementAt(i))) {
                            clearIdentificationInformation = false;
                            break;
                        }
                    }

                    // also if the object already has been copied (e.g. by a previous consumer) we also want to keep the links
                    if (oppositeTo.getClass() == WTPart.class) {
                        Set partsWithOwner = (Set) Transaction.getGlobalMap().get("PARTS_WITH_OWNER_CAD_DOCS_COPIED_SET");
                        // find the new link that was copied from this one
                        BuildableLink buildLink = null;

                        // A linear scan of the keys finds the new link whose value is this source
                        // link, so the cost grows with the map's size for each WTPart link.
                        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
                            ObjectReference element = (ObjectReference) i.next();
                            if (((ObjectReference) map.get(element)).getObject().equals(link)) {
                                buildLink = (BuildableLink) element.getObject();
                                break;
                            }
                        }

                        // The set is checked against role A of the new link, not against
                        // oppositeTo.
                        if (partsWithOwner != null && partsWithOwner.contains(buildLink.getRoleAObject())) {
                            clearIdentificationInformation = false;
                        }
                    }


                    if (clearIdentificationInformation) {
                        // clear the sourceIdentification from BuildableLinks (from CAD Docs to main part link), etc...
                        try {
                            // Source identification is cleared on the source link object in
                            // memory, before copyRelationships calls copyLink.
                            link.setSourceIdentification(null);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                    }
                }//end if(!isMLSession)
            }
        }
    }
}
