package wt.ixb.archive;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveHndHelper {

	public static final String OIDS_FOR_REUSE = "wt.ixb.archive.OIDS_FOR_REUSE";

	private static final String LOCAL_ID = "ObjectID/localId";

	public static Object findAmongExistingObjectsForRestore(IxbElement element, Importer importer) throws WTException {
		String localId = element.getValue(LOCAL_ID);
		if (localId == null) {
			return null;
		}
		return IxbHndHelper.getObjectOfObjId(localId);
	}

	public static Object restoreObjectId(Object object, IxbElement element, Importer importer) throws WTException {
		String localId = element.getValue(LOCAL_ID);
		if (localId == null || !(object instanceof Persistable)) {
			return object;
		}
		ObjectIdentifier oid = IxbHndHelper.getObjectIdentifierOfString(localId);
		if (oid != null) {
			Persistable persistable = (Persistable) object;
			if (persistable.getPersistInfo() == null) {
				persistable.setPersistInfo(PersistInfo.newPersistInfo());
			}
			persistable.getPersistInfo().setObjectIdentifier(oid);
		}
		return object;
	}

	public static void addOidForReuse(Transaction trxn, ObjectIdentifier oid) throws WTException {
		if (trxn == null || oid == null) {
			return;
		}
		Map localMap = trxn.getLocalMap();
		synchronized (localMap) {
			Set<ObjectIdentifier> oids = (Set<ObjectIdentifier>) localMap.get(OIDS_FOR_REUSE);
			if (oids == null) {
				oids = new HashSet<ObjectIdentifier>();
				localMap.put(OIDS_FOR_REUSE, oids);
			}
			oids.add(oid);
		}
	}
}
