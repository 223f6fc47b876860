package wt.ixb.actor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.util.WTException;

public abstract class ActorTemplate implements Actor {

	protected static final Logger LOGGER = LogR.getLogger("wt.ixb.actor");

	protected static final Logger LOGGER_DEPRECATION = LogR.getLogger("wt.ixb.actor.deprecationwarning");

	public abstract Object importObjectAttributes(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer)
			throws WTException;

	public abstract List<ElementObjectPair> importObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> egList,
			Importer importer) throws WTException;

	public abstract List<ElementObjectPair> updateObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> egList,
			Importer importer) throws WTException;

	public abstract Object importObjectAttributesAfterStore(ClassExporterImporter exporterImporter, Object object, IxbElement element,
			Importer importer) throws WTException;

	public abstract List<ElementObjectPair> importObjectsAttributesAfterStore(ClassExporterImporter exporterImporter,
			List<ElementObjectPair> egList, Importer importer) throws WTException;

	public void checkConflicts(ClassExporterImporter exporterImporter, IxbElement element, Importer importer) throws WTException {
		exporterImporter.checkConflicts(element, importer);
	}

	public void checkConflicts(ClassExporterImporter exporterImporter, List<IxbElement> elements, Importer importer) throws WTException {
		exporterImporter.checkConflicts(elements, importer);
	}

	public Object createObject(ClassExporterImporter exporterImporter, IxbElement element, Importer importer) throws WTException {
		return ((ClassExporterImporterTemplate) exporterImporter).createObject(element, importer);
	}

	public void previewObject(ClassExporterImporter exporterImporter, IxbElement element, Importer importer) throws WTException {
		checkConflicts(exporterImporter, element, importer);
	}

	public Object storeObject(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer) throws WTException {
		return ((ClassExporterImporterTemplate) exporterImporter).storeObject(object, element, importer);
	}

	public WTList storeObjects(ClassExporterImporter exporterImporter, WTList objects, List<ElementObjectPair> elementObjectPairs, Importer importer)
			throws WTException {
		List<ElementObjectPair> stored = ((ClassExporterImporterTemplate) exporterImporter).storeObjects(elementObjectPairs, importer);
		WTList result = new WTArrayList();
		for (ElementObjectPair pair : stored) {
			result.add(pair.object);
		}
		return result;
	}

	public WTList updateObjects(ClassExporterImporter exporterImporter, WTList objects, List<ElementObjectPair> elementObjectPairs, Importer importer)
			throws WTException {
		return ((ClassExporterImporterTemplate) exporterImporter).updateObjects(elementObjectPairs, importer);
	}

	public List<ElementObjectPair> getObjectsToUpdate(ClassExporterImporterTemplate exporterImporter, List<ElementObjectPair> elementObjectPairs,
			Importer importer) throws WTException {
		return new ArrayList<ElementObjectPair>(elementObjectPairs);
	}

	public Object finalizeImportObject(boolean isNew, Object object, IxbElement element, Importer importer) throws WTException {
		return object;
	}

	public List<ElementObjectPair> finalizeImportObject(boolean isNew, List<ElementObjectPair> completedObjects, Importer importer) throws WTException {
		return completedObjects;
	}

	public void performPreExportAction(ClassExporterImporter handler, Exporter exporter, Object object) throws WTException {
	}

	public void performPostExportAction(ClassExporterImporter handler, Exporter exporter, Object object, IxbDocument fileXML) throws WTException {
	}
}
