package wt.ixb.publicforhandlers;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTCollection;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.util.WTException;

public abstract class AttributeExporterImporterTemplate implements AttributeExporterImporter {

	private static final String CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
	private static final String SECURED_INFORMATION = "(Secured information)";

	protected boolean areObjsAttributesPreparedForExp;

	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
	}

	public void prepareAttributeForExport(WTCollection collection, Exporter exporter) throws WTException {
		areObjsAttributesPreparedForExp = true;
	}

	public void finalizeExport(Exporter exporter) throws WTException {
	}

	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
	}

	public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
		for (IxbHndHelper.ElementObjectPair pair : list) {
			checkConflictForAttribute(pair.object, pair.element, importer);
		}
	}

	public void finalizeCheckConflicts(Importer importer) throws WTException {
	}

	public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
	}

	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		return ob;
	}

	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
		for (IxbHndHelper.ElementObjectPair pair : list) {
			pair.object = importAttribute(pair.object, pair.element, importer);
		}
	}

	public void finalizeImport(Importer importer) throws WTException {
	}

	public void reset() throws WTException {
		areObjsAttributesPreparedForExp = false;
	}

	protected boolean isConflictCheckRequired(String path, IxbElement element, Importer importer, IXBConflictType conflictType,
			String securedKey, String defaultKey, String defaultValue) throws WTException {
		if (!SECURED_INFORMATION.equalsIgnoreCase(element.getValue(path))) {
			return true;
		}
		String objectId = importer.generalConflictSet.getCurrentObjectID();
		if (defaultValue != null) {
			element.setValue(path, defaultValue);
			LogHelper.userWarning(CONFLICT_RESOURCE, defaultKey, new Object[] { path, objectId, defaultValue });
			return true;
		}
		importer.generalConflictSet.addConflict(conflictType, new IXBImpConflict(CONFLICT_RESOURCE, securedKey, new Object[] { objectId },
				objectId, false), element, importer, null);
		return false;
	}
}
