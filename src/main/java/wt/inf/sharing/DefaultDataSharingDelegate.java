package wt.inf.sharing;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.folder.Folder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * 
 * Default Data Share Implementation. Supports share features based on ad hoc acl controls.
 * 
 */
@SuppressWarnings( { "deprecation", "serial" })
public class DefaultDataSharingDelegate extends AbstractDataSharingDelegate implements Externalizable {

	private static final String CLASSNAME = DefaultDataSharingDelegate.class.getName();
	static final long serialVersionUID = 1;
	// Streams stamped with any other value go through readOldVersion, so this must change whenever
	// the written layout changes.
	public static final long EXTERNALIZATION_VERSION_UID = 6521223852730517251L;
	/**
	 * Prior version of serial uid.
	 */
	protected final static long OLD_FORMAT_VERSION_UID = 1602434614250640486L;
	private static final Logger logger = LogR.getLogger(DefaultDataSharingDelegate.CLASSNAME);

	/**
	 * Constructor; no fields are initialized.
	 * 
	 */
	public DefaultDataSharingDelegate() {
		super();
	}

	/**
	 * Write externalized data.
	 * 
	 * @param objectoutput
	 *            The object output stream.
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		// The stamp must come before the super class data, because readExternal reads exactly one
		// long before dispatching on it.
		objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(objectoutput);
	}

	/**
	 * Read externalized data.
	 * 
	 * @param objectinput
	 *            The object input stream.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException {
		// The first long is the stamp from writeExternal; postCreate and skip are false for a
		// top-level read.
		this.readVersion(this, objectinput, objectinput.readLong(), false, false);
	}

	/**
	 * Read externalized data according to version. Implementations should handle all previous versions.
	 * 
	 * @param delegate
	 *            The delegate instance to read into.
	 * @param objectinput
	 *            The object input stream.
	 * @param version
	 *            The saved version.
	 * @param postCreate
	 *            True to not read this class's own data after old super class data.
	 * @param skip
	 *            True when the super class data has already been read.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected boolean readVersion(DefaultDataSharingDelegate delegate, ObjectInput objectinput, long version, boolean postCreate, boolean skip)
			throws IOException, ClassNotFoundException {
		boolean result = true;
		// Current format: the stamp is followed directly by the super class data, with nothing of
		// this class's own after it.
		if (version == EXTERNALIZATION_VERSION_UID) {
			result = this.readVersion6521223852730517251L(objectinput, version, skip);
		} else {
			result = this.readOldVersion(objectinput, version, postCreate, skip);
			if (objectinput instanceof PDSObjectInput) {
				// request that the evolved blobbed object be rewritten
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}

	/**
	 * Read externalized data based on earlier versions.
	 * 
	 * @param objectinput
	 *            The object input stream.
	 * @param version
	 *            The saved version.
	 * @param postCreate
	 *            True to not read this class's own data after old super class data.
	 * @param skip
	 *            True when the super class data has already been read.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private boolean readOldVersion(ObjectInput objectinput, long version, boolean postCreate, boolean skip) throws IOException,
			ClassNotFoundException {
		boolean result = true;
		// The old format carried no data after its stamp, so result stays true and nothing more is
		// read.
		if (version == OLD_FORMAT_VERSION_UID) {
			// nothing to read for the old format
		} else {
			// skip is true only on the nested read below, so a second unrecognized stamp is
			// rejected instead of being passed to the super class again.
			if (skip) {
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
						+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID + "");
			}
			// An unknown stamp is treated as one written by the super class, which reads its own
			// older data from the stream.
			result = super.readVersion(this, objectinput, version, false, false);
			// Older super class data is followed by this class's own stamp, read by a nested call
			// with skip true so the super data is not read twice. A stream stamped
			// 957977401221134810L has nothing after the super class data.
			if (result && !postCreate && version != 957977401221134810L) {
				// read this class's data that follows the super class data
				this.readVersion(this, objectinput, objectinput.readLong(), false, true);
			}
		}
		return result;
	}

	// Grants ALL under WNC_SHARING on the map to the current principal and to the administrators
	// of the target and source containers, then saves it.
	public SharedContainerMap setMapAccess(SharedContainerMap oShareMap) throws WTException {
		logger.debug("=>  setMapAccess(map)");
		// setAccessEnforced returns the previous state, which finally restores even when a grant
		// or the save throws, so nested callers keep their own setting.
		boolean accessEnf = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTPrincipalReference pr = SessionHelper.manager.getPrincipalReference();
			AccessControlServerHelper.manager.changePermissions(oShareMap, pr, new AccessPermissionSet(AccessPermission.ALL),
					new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SHARING);

			// Get target container and grant acl to administrator group.
			WTContainer oTargetContainer = (WTContainer) oShareMap.getTargetContainerRef().getObject();
			WTPrincipalReference targetAdmin = oTargetContainer.getAdministratorsReference();
			AccessControlServerHelper.manager.changePermissions(oShareMap, targetAdmin, new AccessPermissionSet(AccessPermission.ALL),
					new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SHARING);

			// Get source container and grant acl to administrator group.
			WTContainer oSourceContainer = (WTContainer) oShareMap.getSourceContainerRef().getObject();
			WTPrincipalReference sourceAdmin = oSourceContainer.getAdministratorsReference();
			AccessControlServerHelper.manager.changePermissions(oShareMap, sourceAdmin, new AccessPermissionSet(AccessPermission.ALL),
					new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SHARING);
			// Callers should use the returned map rather than the argument.
			return (SharedContainerMap) PersistenceHelper.manager.save(oShareMap);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnf);
			logger.debug("    setMapAccess -- OUT");
		}
	}

	// Objects that are not AdHocControlled are returned unchanged, before any transaction starts
	// or access enforcement changes.
	public Persistable setObjectAccess(Persistable oPersist, WTContainer oContainer, boolean bAddIte) throws WTException {
		logger.debug("=>  setObjectAccess");
		if (!(oPersist instanceof AdHocControlled))
			return oPersist;
		// tx is cleared after commit, so finally rolls back only when a step before the commit
		// threw.
		Transaction tx = new Transaction();
		boolean accessEnf = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			tx.start();
			// The grants and update apply to the locked object returned here, which is also what
			// gets returned.
			oPersist = DataSharingServerHelper.lock(oPersist);
			WTPrincipal pr = SessionHelper.manager.getPrincipal();
			// Get the admin that has rights over the ad hoc acls
			WTPrincipalReference oAdminRef = oContainer.getAdministratorsReference();
			// The target container's id is the owner id on every grant made here;
			// removeSharingAdHocAccess removes grants by that same id.
			long targetContainerId = ((ObjectIdentifier) WTContainerRef.newWTContainerRef(oContainer).getKey()).getId();
			setObjectAdHocAccess((AdHocControlled) oPersist, pr, oAdminRef, targetContainerId);
			if (bAddIte) {
				setIterationAdHocAccess((AdHocControlled) oPersist, pr, oAdminRef, targetContainerId); // never the case for non-VCable!!
			}
			PersistenceServerHelper.manager.update(oPersist, false);
			tx.commit();
			tx = null;
			logger.debug("    setObjectAccess -- OUT");
			return oPersist;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(accessEnf);
		}
	}

	// Same three grants per map as the single-map variant, but all maps are stored in one call
	// after the loop, so a failing grant stops the method before any map is stored. Each element
	// must be a SharedContainerMap.
	public WTCollection setMapAccess(WTCollection srcMaps) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> setMapAccess: " + srcMaps.size());
		}
		boolean accessEnf = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTPrincipalReference pr = SessionHelper.manager.getPrincipalReference();
			Iterator it = srcMaps.persistableIterator();
			SharedContainerMap tMap = null;
			while (it.hasNext()) {
				tMap = (SharedContainerMap) it.next();
				AccessControlServerHelper.manager.changePermissions(tMap, pr, new AccessPermissionSet(AccessPermission.ALL),
						new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SHARING);

				// Get target container and grant acl to administrator group.
				WTContainer oTargetContainer = (WTContainer) tMap.getTargetContainerRef().getObject();
				WTPrincipalReference sharedContainerAdmin = oTargetContainer.getAdministratorsReference();
				AccessControlServerHelper.manager.changePermissions(tMap, sharedContainerAdmin, new AccessPermissionSet(AccessPermission.ALL),
						new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SHARING);

				// Get source container and grant acl to administrator group.
				WTContainer oSourceContainer = (WTContainer) tMap.getSourceContainerRef().getObject();
				WTPrincipalReference sourceContainerAdmin = oSourceContainer.getAdministratorsReference();
				AccessControlServerHelper.manager.changePermissions(tMap, sourceContainerAdmin, new AccessPermissionSet(AccessPermission.ALL),
						new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SHARING);
			}
			WTCollection oResults = PersistenceHelper.manager.store(srcMaps);
			if (logger.isDebugEnabled()) {
				logger.debug("   setMapAccess - OUT: " + this.showCollection(oResults));
			}
			return oResults;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnf);
		}
	}

	// Unlike the single-object variant, objects are not locked and no transaction is opened here.
	// The admin reference and container id are computed once because the container is fixed.
	public WTCollection setObjectAccess(WTCollection srcPersist, WTContainer oContainer, boolean bAddIte) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> setObjectAccess: " + srcPersist.size() + ", container = " + oContainer.getName());
		}
		boolean accessEnf = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTPrincipal pr = SessionHelper.manager.getPrincipal();
			Iterator it = srcPersist.persistableIterator();
			Persistable tPersist = null;
			// Get the admin that has rights over the ad hoc acls
			WTPrincipalReference oAdminRef = oContainer.getAdministratorsReference();
			long targetContainerId = ((ObjectIdentifier) WTContainerRef.newWTContainerRef(oContainer).getKey()).getId();
			while (it.hasNext()) {
				tPersist = (Persistable) it.next();
				if (!(tPersist instanceof AdHocControlled)) {
					continue;
				}
				setObjectAdHocAccess((AdHocControlled) tPersist, pr, oAdminRef, targetContainerId);
				if (bAddIte) {
					setIterationAdHocAccess((AdHocControlled) tPersist, pr, oAdminRef, targetContainerId); // never the case for non-VCable!!

				}
			}
			// The whole collection is updated in one call, including elements the loop skipped.
			PersistenceServerHelper.manager.update(srcPersist, false);
			logger.debug("   setObjectAccess - OUT");
			return srcPersist;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnf);
		}
	}

	// skip is true when an old-format path has already read the super class data.
	private boolean readVersion6521223852730517251L(ObjectInput objectinput, long version, boolean skip) throws IOException,
			ClassNotFoundException {
		if (!skip) {
			super.readExternal(objectinput);
		}
		return true;
	}

	/**
	 * Add ad hoc read / download access to given target container administrator group for object of interest.
	 * 
	 */
	private void setObjectAdHocAccess(AdHocControlled oPersist, WTPrincipal pr, WTPrincipalReference oAdminRef, long targetContainerId)
			throws WTException {

		// Read and download are granted as separate entries, both under WNC_SHARING and owned by
		// the target container id.
		AccessControlServerHelper.manager.addPermissions(oPersist, oAdminRef,
				new AccessPermissionSet(AccessPermission.READ), AdHocAccessKey.WNC_SHARING, targetContainerId);
		AccessControlServerHelper.manager.addPermissions(oPersist, oAdminRef, new AccessPermissionSet(AccessPermission.DOWNLOAD),
				AdHocAccessKey.WNC_SHARING, targetContainerId);
	}

	// Acts only for an Iterated object that is not the latest iteration; for the latest, nothing
	// is granted.
	private void setIterationAdHocAccess(AdHocControlled oPersist, WTPrincipal pr, WTPrincipalReference oAdminRef, long targetContainerId)
			throws WTException {

		// is iteration and not latest, set iterations to shared state.
		if (oPersist instanceof Iterated) {
			if (!VersionControlHelper.isLatestIteration((Iterated) oPersist)) {
				List iteList = VersionControlHelper.service.iterationsOf((Iterated) oPersist).getObjectVectorIfc().getVector();
				// Entries before the given iteration in the iterationsOf list are granted; the
				// loop stops at the object itself, which the caller has already handled. If it is
				// not in the list, every entry is granted.
				for (int i = 0, len = iteList.size(); i < len; i++) {
					Persistable tIte = (Persistable) iteList.get(i);
					// Compared by object identifier rather than by instance.
					if (getOid(tIte).equals(getOid(oPersist))) {
						break;
					}
					setObjectAdHocAccess((AdHocControlled) tIte, pr, oAdminRef, targetContainerId);

				}
			}
		}
	}

	// null gives null; any type other than Persistable, ObjectIdentifier or ObjectReference throws
	// WTRuntimeException.
	public ObjectIdentifier getOid(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Persistable) {
			return PersistenceHelper.getObjectIdentifier((Persistable) obj);
		}
		if (obj instanceof ObjectIdentifier) {
			return (ObjectIdentifier) obj;
		}
		if (obj instanceof ObjectReference) {
			// Assumes the reference key is an ObjectIdentifier.
			return (ObjectIdentifier) ((ObjectReference) obj).getKey();
		}
		throw new WTRuntimeException("Class not handled: " + obj.getClass().getName());
	}

	public String getOidString(Object obj) {
		if (obj == null) {
			return "null";
		}
		String oid = null;
		if (obj instanceof ObjectReference || obj instanceof ObjectIdentifier) {
			oid = obj.toString();
		} else if (obj instanceof Persistable) {
			oid = this.getOid(obj).toString();
		} else {
			oid = obj.getClass().getName();
		}
		// Keeps only the text after the last dot, e.g. "a.b.C:7" becomes "C:7"; a non-persistable
		// object yields its simple class name.
		return oid.substring(oid.lastIndexOf('.') + 1);
	}

	// Used for debug output only, e.g. "[C:7, D:9]"; an empty collection gives "[]".
	private String showCollection(Collection oCol) throws WTException {
		if (oCol == null) {
			return "null";
		}

		StringBuffer oBuff = new StringBuffer("[");
		Iterator it = oCol.iterator();
		while (it.hasNext()) {
			Object tElem = it.next();
			oBuff.append(this.getOidString(tElem));
			if (it.hasNext()) {
				oBuff.append(", ");
			}
		}
		oBuff.append("]");
		return oBuff.toString();
	}

	/**
	 * Add ad hoc read access to given target container administrator group and the given destination folder access control list for the object of
	 * interest.
	 * 
	 */
	public Persistable setObjectAccess(Persistable oPersist, WTContainer oContainer, boolean bAddIte, Folder oDestFolder) throws WTException {

		// Delegates to the collection variant and returns its first element, or null when the
		// result is empty.
		WTArrayList oArr = new WTArrayList();
		oArr.add(oPersist);
		WTCollection oRes = this.setObjectAccess(oArr, oContainer, bAddIte, oDestFolder);

		return (oRes != null && oRes.persistableIterator().hasNext()) ? (Persistable) oRes.persistableIterator().next() : null;
	}

	/**
	 * Add ad hoc read access to given target container administrator group AND destination folder access control list for the objects of interest.
	 * 
	 */
	public WTCollection setObjectAccess(WTCollection srcPersist, WTContainer oContainer, boolean bAddIte, Folder oDestFolder) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> setObjectAccess: " + srcPersist.size() + ", container = " + oContainer.getName());
		}

		// Without a destination folder this falls back to the batch variant with no per-object
		// lock or transaction.
		if (oDestFolder == null) {
			return this.setObjectAccess(srcPersist, oContainer, bAddIte);
		}

		Iterator it = srcPersist.persistableIterator();
		Persistable tPersist = null;
		// Each element is committed in its own transaction by setObjectAdHocAccess, so a failure
		// leaves earlier elements committed. The argument collection is returned, not the locked
		// copies.
		while (it.hasNext()) {
			tPersist = (Persistable) it.next();
			if (!(tPersist instanceof AdHocControlled)) {
				continue;
			}
			this.setObjectAdHocAccess(tPersist, oContainer, oDestFolder);
			if (bAddIte) {
				this.setIterationAdHocAccess(tPersist, oContainer, oDestFolder); // never the case for non-VCable!!
			}
		}

		logger.debug("   setObjectAccess - OUT");
		return srcPersist;
	}

	/**
	 * when given persistable is iterable and has past iterations, add ad hoc read access to target container administrator group AND destination
	 * folder access control list for all iterations (latest aware acl).
	 */
	private void setIterationAdHocAccess(Persistable oPersist, WTContainer oContainer, Folder oDestFolder) throws WTException {
		if (oPersist instanceof Iterated) {
			if (!VersionControlHelper.isLatestIteration((Iterated) oPersist)) {
				List iteList = VersionControlHelper.service.iterationsOf((Iterated) oPersist).getObjectVectorIfc().getVector();
				for (int i = 0, len = iteList.size(); i < len; i++) {
					Persistable tIte = (Persistable) iteList.get(i);
					if (getOid(tIte).equals(getOid(oPersist))) {
						break;
					}
					this.setObjectAdHocAccess(tIte, oContainer, oDestFolder);
				}
			}
		}
	}

	// Grants read and download to the container administrators and to the folder's access-control
	// principals, all under WNC_SHARING owned by the target container id.
	private Persistable setObjectAdHocAccess(Persistable oPersist, WTContainer oContainer, Folder oDestFolder) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("=> setObjectAdHocAccess: object: " + IdentityFactory.getDisplayIdentity(oPersist) + "\n   object AdHocAcls: "
					+ DataSharingHelper.showAdHocAcl(oPersist) + "\n   to_container: " + IdentityFactory.getDisplayIdentity(oContainer)
					+ "\n   to_folder: " + IdentityFactory.getDisplayIdentity(oDestFolder) + "\n   to_folder AdHocAcls: "
					+ DataSharingHelper.showAdHocAcl(oDestFolder));
		}
		if (!(oPersist instanceof AdHocControlled)) {
			logger.debug("   setObjectAdHocAccess - OUT: object not ad hoc controlled");
			return oPersist;
		}
		Transaction tx = new Transaction();
		boolean accessEnf = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			tx.start();
			oPersist = (Persistable) DataSharingServerHelper.lock(oPersist);
			// Get the admin that has rights over the ad hoc acls
			WTPrincipalReference oAdminRef = oContainer.getAdministratorsReference();
			long targetContainerId = ((ObjectIdentifier) WTContainerRef.newWTContainerRef(oContainer).getKey()).getId();
			if (logger.isDebugEnabled()) {
				logger.debug("   targetContainerId: " + targetContainerId);
			}
			AccessControlServerHelper.manager.addPermissions(((AdHocControlled) oPersist), oAdminRef, new AccessPermissionSet(
					AccessPermission.READ), AdHocAccessKey.WNC_SHARING, targetContainerId);
			AccessControlServerHelper.manager.addPermissions(((AdHocControlled) oPersist), oAdminRef, new AccessPermissionSet(
					AccessPermission.DOWNLOAD), AdHocAccessKey.WNC_SHARING, targetContainerId);

			// The folder must be AdHocControlled, otherwise this cast throws ClassCastException.
			Enumeration oAclEnum = AccessControlHelper.manager.getEntries((AdHocControlled) oDestFolder);
			AdHocAccessKey acc_share_wnc_adhoc_key = null;
			long container_id = 0;
			while (oAclEnum.hasMoreElements()) {
				WTAclEntry oAclEntry = (WTAclEntry) oAclEnum.nextElement();
				// grant the folder's access control principals read / download access to the object
				acc_share_wnc_adhoc_key = oAclEntry.getOwnerKey();
				container_id = oAclEntry.getOwnerId();
				if (logger.isDebugEnabled()) {
					logger.debug("   currentAcl ownerKey: " + acc_share_wnc_adhoc_key.getDisplay() + "\tcurrentAcl ownerid: " + container_id);
				}
				// Only folder entries owned by WNC_ACCESS_CONTROL are copied; entries under other
				// keys, such as earlier sharing grants, are ignored.
				if (acc_share_wnc_adhoc_key.equals(AdHocAccessKey.WNC_ACCESS_CONTROL)) {
					WTPrincipalReference oFolderAclRef = oAclEntry.getPrincipalReference();
					AccessControlServerHelper.manager.addPermissions(((AdHocControlled) oPersist), oFolderAclRef, new AccessPermissionSet(
							AccessPermission.READ), AdHocAccessKey.WNC_SHARING, targetContainerId);
					AccessControlServerHelper.manager.addPermissions(((AdHocControlled) oPersist), oFolderAclRef, new AccessPermissionSet(
							AccessPermission.DOWNLOAD), AdHocAccessKey.WNC_SHARING, targetContainerId);
				}
			}
			PersistenceServerHelper.manager.update(oPersist, false);
			tx.commit();
			tx = null;
			if (logger.isDebugEnabled()) {
				logger.debug("   setObjectAdHocAccess - OUT: " + DataSharingHelper.showAdHocAcl(oPersist));
			}
			return oPersist;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(accessEnf);
		}
	}

	public void expandSharingAdHocAccess(WTCollection theSharedObjects, WTContainer theTargetContainer, Folder theDestinationFolder)
			throws WTException {
		logger.trace("Entering expandSharingAdHocAccess...");

		long start = System.currentTimeMillis();
		if (logger.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			logger.trace("expandSharingAdHocAccess finished in [" + (end - start) + "] ms.");
		}
	} // expandSharingAdHocAccess

	// Removes every WNC_SHARING entry owned by theTargetContId, the owner id used when the grants
	// were added.
	public void removeSharingAdHocAccess(WTCollection theShareDataCollection, long theTargetContId) throws WTException {
		logger.trace("Entering removeSharingAdHocAccess...");
		long start = System.currentTimeMillis();
		Transaction tx = new Transaction();
		// All chunks share one transaction, so a failure in any chunk rolls back the removals from
		// every chunk.
		try {
			tx.start();
			// Bounds the number of objects passed to each removal and update call.
			int chunk_size = 1024;
			for (WTList chunk : DataSharingServerHelper.chunkObjs(theShareDataCollection, chunk_size)) {
				AccessControlServerHelper.manager.removePermissions(chunk, AdHocAccessKey.WNC_SHARING, theTargetContId);
				PersistenceServerHelper.manager.update(chunk, false);
			} // for all chunks
			tx.commit();
			tx = null;
		} finally {
			if (tx != null) {
				tx.rollback();
			}
		}
		if (logger.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			logger.trace("removeSharingAdHocAccess finished in [" + (end - start) + "] ms.");
		}
	}
}
