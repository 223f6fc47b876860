package wt.epm.upload;

import java.util.Iterator;
import java.util.Objects;

import wt.enterprise.CopyObjectInfo;
import wt.epm.EPMDocument;

import wt.epm.attributes.EPMParameterData;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAHolderReference;
import wt.pds.PersistenceCloner;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.Workable;

public class EPMParameterDataEventsHandler {

	private static final Class[] PARAMETER_DATA_CLASSES = { EPMParameterMap.class, EPMParameterUnitInfo.class };

	public static void copyAllParameterData(WTValuedMap copiesMap) throws WTException {
		if (copiesMap == null || copiesMap.isEmpty()) {
			return;
		}
		WTSet copies = new WTHashSet();
		try {
			for (Class dataClass : PARAMETER_DATA_CLASSES) {
				QuerySpec spec = new QuerySpec(dataClass);
				spec.appendWhere(new SearchCondition(new ClassAttribute(dataClass, "theIBAHolderReference.key.id"), "IN",
						new ArrayExpression(copiesMap.wtKeySet().toIdArray())), new int[] { 0 });
				WTCollection found = PersistenceHelper.manager.find(spec, new WTHashSet());
				for (Iterator iterator = found.persistableIterator(); iterator.hasNext();) {
					EPMParameterData original = (EPMParameterData) iterator.next();
					WTReference holderCopy = copiesMap.getReference(original.getIBAHolderReference());
					if (holderCopy == null) {
						continue;
					}
					EPMParameterData copy = (EPMParameterData) new PersistenceCloner(original).getClone();
					PersistenceHelper.makeNonPersistent(copy);
					copy.setIBAHolderReference(IBAHolderReference.newIBAHolderReference((ObjectReference) holderCopy));
					copies.add(copy);
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		if (!copies.isEmpty()) {
			PersistenceHelper.manager.store(copies);
		}
	}

	public static void deleteAllParameterData(WTCollection deleted) throws WTException {
		removeParameterData(deleted.subCollection(IBAHolder.class));
	}

	public static void processCleanupLinkEvent(WTKeyedMap cleanedLinks) throws WTException {
		WTSet links = new WTHashSet();
		for (Object each : cleanedLinks.values()) {
			links.addAll((WTCollection) each);
		}
		removeParameterData(links.subCollection(IBAHolder.class));
	}

	public static void checkParameterDataModifiability(WTCollection objects) throws WTException {
		WTSet holders = new WTHashSet();
		for (Iterator iterator = objects.persistableIterator(EPMParameterData.class, true); iterator.hasNext();) {
			IBAHolderReference holder = ((EPMParameterData) iterator.next()).getIBAHolderReference();
			if (holder != null) {
				holders.add(holder);
			}
		}
		if (!holders.isEmpty()) {
			PersistenceHelper.manager.prepareForModification(holders);
		}
	}

	public static void processPreModifyEvent(WTCollection objects) throws WTException {
		try {
			for (Iterator iterator = objects.persistableIterator(EPMParameterData.class, true); iterator.hasNext();) {
				EPMParameterData data = (EPMParameterData) iterator.next();
				AttributeDefinitionReference reference = data.getDefinitionReference();
				Persistable definition = reference == null ? null : reference.getObject();
				if (definition instanceof AbstractAttributeDefinition
						&& !Objects.equals(((AbstractAttributeDefinition) definition).getHierarchyID(), reference.getHierarchyID())) {
					data.setDefinitionReference(((AbstractAttributeDefinition) definition).getAttributeDefinitionReference());
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public static void processNewIterationEvent(WTCollection iterations) throws WTException {
		WTValuedMap predecessors = new WTValuedHashMap();
		for (Iterator iterator = iterations.subCollection(IBAHolder.class).persistableIterator(); iterator.hasNext();) {
			Persistable iteration = (Persistable) iterator.next();
			if (!(iteration instanceof Iterated) || ((Iterated) iteration).getIterationInfo() == null) {
				continue;
			}
			ObjectReference predecessor = (iteration instanceof Workable && ((Workable) iteration).getCheckoutInfo() != null)
					? VersionControlHelper.getDerivedFrom((Iterated) iteration)
					: ((Iterated) iteration).getIterationInfo().getPredecessor();
			if (predecessor != null && predecessor.getKey() != null && predecessor.getKey().isAssigned()) {
				predecessors.put(predecessor, iteration);
			}
		}
		copyAllParameterData(predecessors);
	}

	public static void processPostCopyEvent(EPMDocument original, EPMDocument copy) throws WTException {
		WTValuedMap copies = new WTValuedHashMap();
		copies.put(original, copy);
		copyAllParameterData(copies);
	}

	public static void processPostMultiCopyEvent(CopyObjectInfo[] infos) throws WTException {
		WTValuedMap copies = new WTValuedHashMap();
		if (infos != null) {
			for (CopyObjectInfo info : infos) {
				if (info.getOriginal() instanceof EPMDocument && info.getCopy() instanceof EPMDocument) {
					copies.put(info.getOriginal(), info.getCopy());
				}
			}
		}
		copyAllParameterData(copies);
	}

	public static void updateDefinitionReference(Object target) throws WTException {
		if (!(target instanceof AbstractAttributeDefinition) || !PersistenceHelper.isPersistent((Persistable) target)) {
			return;
		}
		AbstractAttributeDefinition definition = (AbstractAttributeDefinition) target;
		WTCollection updated = new WTArrayList();
		try {
			for (Class dataClass : PARAMETER_DATA_CLASSES) {
				QuerySpec spec = new QuerySpec(dataClass);
				spec.appendWhere(new SearchCondition(dataClass, "definitionReference.key.id", SearchCondition.EQUAL,
						PersistenceHelper.getObjectIdentifier(definition).getId()), new int[] { 0 });
				WTCollection found = PersistenceHelper.manager.find(spec, new WTHashSet());
				for (Iterator iterator = found.persistableIterator(); iterator.hasNext();) {
					EPMParameterData data = (EPMParameterData) iterator.next();
					data.setDefinitionReference(definition.getAttributeDefinitionReference());
					updated.add(data);
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		if (!updated.isEmpty()) {
			PersistenceServerHelper.manager.update(updated);
		}
	}

	private static void removeParameterData(WTCollection holders) throws WTException {
		if (holders == null || holders.isEmpty()) {
			return;
		}
		WTCollection data = new WTHashSet();
		for (Class dataClass : PARAMETER_DATA_CLASSES) {
			QuerySpec spec = new QuerySpec(dataClass);
			spec.appendWhere(new SearchCondition(new ClassAttribute(dataClass, "theIBAHolderReference.key.id"), "IN",
					new ArrayExpression(holders.toIdArray())), new int[] { 0 });
			data.addAll(PersistenceHelper.manager.find(spec, new WTHashSet()));
		}
		if (!data.isEmpty()) {
			PersistenceServerHelper.manager.remove(data);
		}
	}
}
