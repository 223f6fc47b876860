package wt.ixb.publicforhandlers;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class AttributeExporterImporterTemplate implements AttributeExporterImporter {

	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
	}

	public void prepareAttributeForExport(WTCollection collection, Exporter exporter) throws WTException {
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
	}
}
