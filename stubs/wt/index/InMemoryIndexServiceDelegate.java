package wt.index;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;
import com.ptc.core.lwc.server.cache.AbstractExternalTypeValidator;
import com.ptc.core.lwc.server.cache.ExternalTypeValidatorHelper;
import com.ptc.core.meta.common.AttributeDefinitionReadViewInterface;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifierHelper;
import com.ptc.core.meta.type.common.TypeInstance;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Stand-in for the site's search engine (an outside search server and its indexing adapter): a plain
 * in-memory index per core of the indexable objects handed to it, keyed by their reference strings.
 * The indexing service reaches it through service.properties as the IndexServiceDelegate.
 */
public class InMemoryIndexServiceDelegate implements IndexServiceDelegate {

	public static final String OID = "oid";
	public static final String TYPE = "type";
	public static final String IDENTITY = "identity";
	public static final String INDEXERS = "indexers";
	public static final String CONTENT = "content";
	public static final String STATUS = "status";
	public static final String MODIFY_STAMP = "modifyStamp";

	private static final String REFERENCE_PREFIX = "OR:";

	private static final Map<String, Map<String, IndexingObject>> cores = new ConcurrentHashMap<String, Map<String, IndexingObject>>();

	private static final AbstractExternalTypeValidator typeValidator = new AbstractExternalTypeValidator() {

		public void registerValidator() throws WTException {
			ExternalTypeValidatorHelper.register(this);
		}

		public void validatePreCreate(TypeDefinitionWriteView type) throws WTException {
		}

		public void validatePostCreate(TypeDefinitionReadView type) throws WTException {
		}

		public void validatePreUpdate(TypeDefinitionWriteView type) throws WTException {
		}

		public void validatePostUpdate(TypeDefinitionReadView type) throws WTException {
		}

		public void validatePreDelete(TypeDefinitionReadView type) throws WTException {
			String typeName = type.getTypeIdentifier().toExternalForm();
			for (Map<String, IndexingObject> core : cores.values()) {
				core.values().removeIf(entry -> typeName.equals(entry.get(TYPE)));
			}
		}
	};

	private boolean indexContent;

	public static Map<String, IndexingObject> getCore(String coreName) {
		return cores.computeIfAbsent(coreName, name -> new ConcurrentHashMap<String, IndexingObject>());
	}

	public boolean isIndexContent() {
		return indexContent;
	}

	public void setIndexContent(boolean indexContent) {
		this.indexContent = indexContent;
	}

	public WTCollection index(WTCollection objs, boolean containsObjects) throws WTException {
		WTCollection failed = new WTArrayList();
		for (Iterator i = objs.persistableIterator(); i.hasNext();) {
			Persistable obj = (Persistable) i.next();
			try {
				store(obj);
			}
			catch (WTException e) {
				failed.add(obj);
			}
		}
		return failed;
	}

	private void store(Persistable obj) throws WTException {
		if (!(obj instanceof Indexable)) {
			throw new IndexingException();
		}
		IndexerSet indexers = ((Indexable) obj).getIndexerSet();
		List<String> coreNames = new ArrayList<String>();
		if (indexers != null) {
			for (java.util.Enumeration<String> e = indexers.elements(); e.hasMoreElements();) {
				coreNames.add(e.nextElement());
			}
		}
		if (coreNames.isEmpty()) {
			coreNames.add(SolrIndexConstants.DEFAULT_CORE);
		}
		IndexingObject entry = new IndexingObject();
		entry.put(OID, new ReferenceFactory().getReferenceString(obj));
		entry.put(TYPE, TypeIdentifierHelper.getType(obj).toExternalForm());
		entry.put(IDENTITY, obj instanceof WTObject ? ((WTObject) obj).getIdentity() : obj.toString());
		entry.put(INDEXERS, String.join(",", coreNames));
		entry.put(CONTENT, indexContent);
		Timestamp stamp = PersistenceHelper.getModifyStamp(obj);
		if (stamp != null) {
			entry.put(MODIFY_STAMP, stamp.getTime());
		}
		for (String coreName : coreNames) {
			getCore(coreName).put((String) entry.get(OID), entry);
		}
	}

	@Deprecated
	public boolean delete(LinkedList objs, String docType, List attributes) throws WTException {
		List<IndexDeleteInfo> infos = new ArrayList<IndexDeleteInfo>();
		ReferenceFactory factory = new ReferenceFactory();
		for (Object obj : objs) {
			infos.add(new IndexDeleteInfo(obj instanceof Persistable ? factory.getReferenceString((Persistable) obj) : String.valueOf(obj)));
		}
		return delete(infos, docType);
	}

	public boolean delete(List<IndexDeleteInfo> objs, String docType) throws WTException {
		boolean all = true;
		for (IndexDeleteInfo info : objs) {
			String key = info.getReferenceString();
			if (!key.startsWith(REFERENCE_PREFIX)) {
				key = REFERENCE_PREFIX + key;
			}
			boolean removed = false;
			for (Map<String, IndexingObject> core : coresOf(docType)) {
				removed |= core.remove(key) != null;
			}
			all &= removed;
		}
		return all;
	}

	public boolean updateIndexerSet(List objs, String docType, String indexName, String identifier, IndexerSet update) throws WTException {
		boolean all = true;
		ReferenceFactory factory = new ReferenceFactory();
		for (Object obj : objs) {
			String key = factory.getReferenceString((Persistable) obj);
			boolean found = false;
			for (Map<String, IndexingObject> core : coresOf(docType)) {
				IndexingObject entry = core.get(key);
				if (entry != null) {
					entry.put(STATUS, identifier);
					entry.put(INDEXERS, update == null ? "" : update.getIndexers());
					found = true;
				}
			}
			all &= found;
		}
		return all;
	}

	private Collection<Map<String, IndexingObject>> coresOf(String docType) {
		if (docType == null) {
			return cores.values();
		}
		List<Map<String, IndexingObject>> one = new ArrayList<Map<String, IndexingObject>>();
		one.add(getCore(docType));
		return one;
	}

	public String translateType(Class type) {
		if (Number.class.isAssignableFrom(type) || type.isPrimitive() && type != boolean.class && type != char.class) {
			return type == Float.class || type == Double.class || type == float.class || type == double.class ? "double" : "long";
		}
		if (java.util.Date.class.isAssignableFrom(type)) {
			return "date";
		}
		if (type == Boolean.class || type == boolean.class) {
			return "boolean";
		}
		return "string";
	}

	public String translateValue(Object value) {
		if (value instanceof java.util.Date) {
			return ((java.util.Date) value).toInstant().toString();
		}
		return value == null ? "" : value.toString();
	}

	public void custom_getClassificationData(Indexable indexElement, IndexingObject object, TypeInstance instance) throws WTException {
		object.put(TYPE, TypeIdentifierHelper.getType(indexElement).toExternalForm());
	}

	public void registerIndexingExternalTypeValidator() {
		try {
			typeValidator.registerValidator();
		}
		catch (WTException e) {
			throw new IllegalStateException(e);
		}
	}

	public void indexAffectedObjects(Set<AttributeDefinitionReadViewInterface> attributes) throws Exception {
		ReferenceFactory factory = new ReferenceFactory();
		WTCollection affected = new WTArrayList();
		for (AttributeDefinitionReadViewInterface attribute : attributes) {
			TypeIdentifier context = attribute.getAttributeTypeIdentifier().getContext();
			for (Map<String, IndexingObject> core : cores.values()) {
				for (IndexingObject entry : core.values()) {
					if (context.toExternalForm().equals(entry.get(TYPE))) {
						affected.add(factory.getReference((String) entry.get(OID)));
					}
				}
			}
		}
		index(affected, false);
	}
}
