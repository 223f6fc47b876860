package wt.conflict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Keeps message elements in the database for the objects they concern, so that conflicts found in
 * store mode (wt.conflict.storeMode) can be read and cleared later.
 */
public class ConflictStoreHelper {

	private static final String STORE_MODE = "wt.conflict.storeMode";

	public static boolean isStoreMode() {
		try {
			return WTProperties.getLocalProperties().getProperty(STORE_MODE, false);
		}
		catch (java.io.IOException e) {
			throw new wt.util.WTRuntimeException(e);
		}
	}

	public static void storeMessages(Collection<MessageElement> messages) throws WTException {
		WTSet stored = new WTHashSet();
		for (MessageElement message : messages) {
			if (message.getObjectCollection() == null) {
				continue;
			}
			WTCollection objects = new WTHashSet(message.getObjectCollection());
			for (Iterator it = objects.queryKeyIterator(); it.hasNext();) {
				stored.add(StoredMessage.newStoredMessage(ObjectReference.newObjectReference((ObjectIdentifier) it.next()), message));
			}
		}
		if (!stored.isEmpty()) {
			PersistenceHelper.manager.store(stored);
		}
	}

	public static WTKeyedMap getMessagesForAffectedObjects(WTCollection objects) throws WTException {
		WTKeyedMap result = new WTKeyedHashMap();
		if (objects.isEmpty()) {
			return result;
		}
		for (Iterator it = find(objects, null).persistableIterator(); it.hasNext();) {
			StoredMessage stored = (StoredMessage) it.next();
			ObjectIdentifier key = (ObjectIdentifier) stored.getAffectedObjectReference().getKey();
			Collection<MessageElement> elements = (Collection<MessageElement>) result.get(key);
			if (elements == null) {
				elements = new ArrayList<MessageElement>();
				result.put(key, elements);
			}
			elements.add(stored.getMessageElement());
		}
		return result;
	}

	public static void deleteStoredMessages(WTCollection objects, Collection<MessageType> types) throws WTException {
		if (objects.isEmpty() || types.isEmpty()) {
			return;
		}
		WTSet stored = find(objects, types);
		if (!stored.isEmpty()) {
			PersistenceHelper.manager.delete(stored);
		}
	}

	private static WTSet find(WTCollection objects, Collection<MessageType> types) throws WTException {
		QuerySpec spec = new QuerySpec(StoredMessage.class);
		spec.appendWhere(new SearchCondition(new ClassAttribute(StoredMessage.class, StoredMessage.AFFECTED_OBJECT_REFERENCE + ".key.id"), SearchCondition.IN,
				new ArrayExpression(objects.toIdArray())), new int[] { 0 });
		if (types != null) {
			String[] codes = new String[types.size()];
			int i = 0;
			for (MessageType type : types) {
				codes[i++] = StoredMessage.codeOf(type);
			}
			spec.appendAnd();
			spec.appendWhere(new SearchCondition(new ClassAttribute(StoredMessage.class, StoredMessage.CODE), SearchCondition.IN, new ArrayExpression(codes)),
					new int[] { 0 });
		}
		return (WTSet) PersistenceHelper.manager.find(spec, new WTHashSet());
	}
}
