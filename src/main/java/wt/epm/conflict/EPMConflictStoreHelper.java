package wt.epm.conflict;

import java.util.Collection;

import wt.conflict.ConflictStoreHelper;
import wt.conflict.MessageElement;
import wt.fc.Persistable;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

public class EPMConflictStoreHelper {

	/**
	 * @return the identifier of the attribute of the object's class that a stored conflict message
	 *         names: the class name and the attribute name
	 */
	public static String getAttributeIdentifier(Persistable object, String attributeName) throws WTException {
		if (WTIntrospector.getClassInfo(object.getClass()).getPropertyDescriptor(attributeName) == null) {
			throw new WTException(object.getConceptualClassname() + " has no attribute " + attributeName);
		}
		return object.getConceptualClassname() + "." + attributeName;
	}

	public static void storeOrThrowConflicts(Collection<MessageElement> messages) throws WTException {
		if (ConflictStoreHelper.isStoreMode()) {
			ConflictStoreHelper.storeMessages(messages);
		} else {
			throw new EPMNonOverrideableConflictException(messages);
		}
	}
}
