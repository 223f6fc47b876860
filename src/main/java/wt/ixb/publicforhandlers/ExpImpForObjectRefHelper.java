package wt.ixb.publicforhandlers;

import java.util.Hashtable;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.ixb.util.IXBObjectNotFoundException;
import wt.util.WTException;

public class ExpImpForObjectRefHelper {

	private static final String CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
	private static final String FOUND_OBJECTS = ExpImpForObjectRefHelper.class.getName() + ".foundObjects";

	private ExpImpForObjectRefHelper() {
	}

	public static String getImportedObjectIdString(IxbElement element, String refTag) throws WTException {
		IxbElement reference = element.getElement(refTag);
		return reference == null ? null : IxbHndHelper.findUniqueObjectId(reference);
	}

	public static void printLog(String message) {
		LogHelper.devLog(message);
	}

	@SuppressWarnings("unchecked")
	public static Object findNCacheExistingObject(IxbElement element, Importer importer, String refTag) throws WTException {
		String id = getImportedObjectIdString(element, refTag);
		IxbElement objectId = element.getElement(refTag) == null ? null : element.getElement(refTag).getElement("ObjectID");
		if (id == null || objectId == null) {
			throw new IXBObjectNotFoundException();
		}
		Hashtable<String, Persistable> found;
		synchronized (importer.generalContext) {
			found = (Hashtable<String, Persistable>) importer.generalContext.get(FOUND_OBJECTS);
			if (found == null) {
				found = new Hashtable<String, Persistable>();
				importer.generalContext.put(FOUND_OBJECTS, found);
			}
		}
		Persistable object = found.get(id);
		if (object == null) {
			object = IxbHndHelper.getObjectByObjectReferenceElement(objectId, importer);
			if (object == null) {
				throw new IXBObjectNotFoundException();
			}
			found.put(id, object);
		}
		return object;
	}

	public static boolean doObjectExistPriorImport(IxbElement element, Importer importer, String refTag) throws WTException {
		IxbElement reference = element.getElement(refTag);
		IxbElement objectId = reference == null ? null : reference.getElement("ObjectID");
		if (objectId == null || IxbHndHelper.getObjectIsNewByObjectReferenceElement(objectId, importer)) {
			return false;
		}
		try {
			return findNCacheExistingObject(element, importer, refTag) != null;
		}
		catch (IXBObjectNotFoundException e) {
			return false;
		}
	}

	public static WTException makeObjectNotFoundException(IXBObjectNotFoundException cause, IxbElement element, String refTag) throws WTException {
		return new WTException(cause, CONFLICT_RESOURCE, "OBJECT_REF_NOT_FOUND", new Object[] { getImportedObjectIdString(element, refTag), refTag,
				IxbHndHelper.findUniqueObjectId(element) });
	}

	public static WTException makeObjectNotFoundException(IxbElement element, String refTag) throws WTException {
		return new WTException(CONFLICT_RESOURCE, "OBJECT_REF_NOT_FOUND", new Object[] { getImportedObjectIdString(element, refTag), refTag,
				IxbHndHelper.findUniqueObjectId(element) });
	}

	public static void logAndThrowWTException(WTException exception, String where) throws WTException {
		LogHelper.devExc(exception, where);
		throw exception;
	}
}
