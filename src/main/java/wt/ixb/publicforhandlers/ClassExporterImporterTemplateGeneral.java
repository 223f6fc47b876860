package wt.ixb.publicforhandlers;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.util.WTException;

public abstract class ClassExporterImporterTemplateGeneral implements ClassExporterImporter {

	public void reset() throws WTException {
	}

	public void prepareForExport(WTCollection objects, Exporter exporter) throws WTException {
	}

	public void finalizeExport(Exporter exporter) throws WTException {
	}

	public int getExportPriority() throws WTException {
		return getImportPriority();
	}

	public boolean hasAdditionalExportPriority() throws WTException {
		return false;
	}

	public int getAdditionalExportPriority(Object object) throws WTException {
		return 0;
	}

	public int getAdditionalImportPriority(IxbElement element) throws WTException {
		return 0;
	}

	public String getObjectClassName() {
		return null;
	}

	public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
		String id = element.getValue("ObjectID/ufid");
		if (id == null)
			id = element.getValue("ObjectID/localId");
		return id == null ? element.getTag() : element.getTag() + " (" + id + ")";
	}

	public void prepareForCheckConflicts(List<IxbElement> elements, Importer importer) throws WTException {
	}

	public void checkConflicts(IxbElement element, Importer importer) throws WTException {
	}

	public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
		for (IxbElement element : elements) {
			importer.setCurrentObjId(element);
			checkConflicts(element, importer);
		}
		importer.setCurrentObjId(null);
	}

	public void _checkConflicts(IxbElement element, Importer importer) throws WTException {
		checkConflicts(element, importer);
	}

	public void _checkConflicts(List<IxbElement> elements, Importer importer, String action, String tag) throws WTException {
		for (IxbElement element : elements) {
			_checkConflicts(element, importer);
		}
	}

	public void finalizeCheckConflicts(Importer importer) throws WTException {
	}

	public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
	}

	public void previewElement(IxbElement element, Importer importer) throws WTException {
		_checkConflicts(element, importer);
	}

	public List<ElementObjectPair> importElements(List<IxbElement> elements, Importer importer, String action, String tag) throws WTException {
		List<ElementObjectPair> pairs = new ArrayList<ElementObjectPair>();
		for (IxbElement element : elements) {
			importer.setCurrentObjId(element);
			pairs.add(new ElementObjectPair(element, importElement(element, importer)));
		}
		importer.setCurrentObjId(null);
		return pairs;
	}

	public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		return pairs;
	}

	public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		return pairs;
	}

	public void finalizeImport(Importer importer) throws WTException {
	}
}
