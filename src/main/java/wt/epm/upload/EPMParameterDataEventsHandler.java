package wt.epm.upload;

import java.util.Iterator;

import wt.epm.attributes.EPMParameterData;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolderReference;
import wt.pds.PersistenceCloner;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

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
}
