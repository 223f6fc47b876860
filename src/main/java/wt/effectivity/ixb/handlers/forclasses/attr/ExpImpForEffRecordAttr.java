package wt.effectivity.ixb.handlers.forclasses.attr;

import java.util.HashMap;
import java.util.List;

import wt.eff.EffContext;
import wt.eff.EffRecord;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.effectivity.ixb.handlers.forclasses.EffectivityIxbHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTKeyedHashMap;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEffRecordAttr extends AttributeExporterImporterTemplate {

	private static final String TARGET = "effTarget";
	private static final String CONTEXT = "effContext";
	private static final String TYPE_MODIFIER = "effTypeModifier";
	private static final String DELETION = "deletionReference";

	private HashMap<String, Federatable> objectFromUfidCache = new HashMap<String, Federatable>();
	private WTKeyedHashMap ufidFromObjectCache = new WTKeyedHashMap();

	public void setObjectFromUfidCache(HashMap<String, Federatable> objectFromUfidCache) {
		this.objectFromUfidCache = objectFromUfidCache;
	}

	public void setUfidFromObjectCache(WTKeyedHashMap ufidFromObjectCache) {
		this.ufidFromObjectCache = ufidFromObjectCache;
	}

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		EffRecord eff = (EffRecord) ob;
		element.addValue(TARGET, ufidOf((Federatable) eff.getTarget(), exporter));
		if (eff.getEffContext() != null)
			element.addValue(CONTEXT, ufidOf((Federatable) eff.getEffContext(), exporter));
		if (eff.getEffTypeModifier() != null)
			element.addValue(TYPE_MODIFIER, eff.getEffTypeModifier().toString());
		if (eff.getDeletionReference() != null && eff.getDeletionReference().getKey() != null)
			element.addValue(DELETION, eff.getDeletionReference().getKey().toString());
	}

	private String ufidOf(Federatable object, Exporter exporter) throws WTException {
		String ufid = (String) ufidFromObjectCache.get(object);
		return (ufid != null) ? ufid : IxbHndHelper.getUfidString(object, exporter);
	}

	@Override
	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
		for (IxbHndHelper.ElementObjectPair pair : list) {
			EffRecord eff = (EffRecord) pair.object;
			try {
				eff.setTarget((EffRecordable) objectOf(pair.element.getValue(TARGET)));
				String context = pair.element.getValue(CONTEXT);
				eff.setEffContext(context == null ? null : (EffContext) objectOf(context));
				String modifier = pair.element.getValue(TYPE_MODIFIER);
				if (modifier != null)
					eff.setEffTypeModifier(EffTypeModifier.toEffTypeModifier(modifier));
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			if (eff.getCreationReference() == null)
				EffectivityIxbHelper.initializeEffChangeAuditValue(eff, pair.element);
		}
	}

	private Federatable objectOf(String ufid) throws WTException {
		Federatable object = objectFromUfidCache.get(ufid);
		return (object != null) ? object : IxbHndHelper.getObjectOfUfid(ufid);
	}
}
