package wt.ixb.actor.delegates;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.actor.Actor;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.util.WTException;

public class DefaultActorDelegate implements ActorDelegate {

	public void checkConflicts(ClassExporterImporter exporterImporter, IxbElement element, Importer importer, Actor actor) throws WTException {
	}

	public Object findObject(ClassExporterImporter exporterImporter, IxbElement element, Importer importer, Actor actor) throws WTException {
		return exporterImporter instanceof ClassExporterImporterTemplate
				? ((ClassExporterImporterTemplate) exporterImporter)._findAmongExistingObjects(element, importer)
				: null;
	}

	public List<ElementObjectPair> getObjectsToUpdate(ClassExporterImporterTemplate exporterImporter, List<ElementObjectPair> elementObjectPairs,
			Importer importer, Actor actor) throws WTException {
		List<ElementObjectPair> objectsToUpdate = new ArrayList<ElementObjectPair>();
		for (ElementObjectPair pair : elementObjectPairs) {
			if (pair.object != null && !exporterImporter.isObjectNew(pair.object)) {
				objectsToUpdate.add(pair);
			}
		}
		return objectsToUpdate;
	}

	public List<ElementObjectPair> preImportObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> elementObjectPairs,
			Importer importer, Actor actor) throws WTException {
		return elementObjectPairs;
	}

	public List<ElementObjectPair> preUpdateObjectsAttributes(ClassExporterImporter exporterImporter, List<ElementObjectPair> elementObjectPairs,
			Importer importer, Actor actor) throws WTException {
		return elementObjectPairs;
	}

	public void preStore(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer, Actor actor) throws WTException {
	}

	public void postStore(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer, Actor actor) throws WTException {
	}

	public void preUpdate(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer, Actor actor) throws WTException {
	}

	public void postUpdate(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer, Actor actor) throws WTException {
	}

	public void finalizeImportObject(ClassExporterImporter exporterImporter, boolean isNew, Object object, IxbElement element, Importer importer)
			throws WTException {
	}

	public void finalizeImportObject(ClassExporterImporter exporterImporter, boolean saveLinks, List<ElementObjectPair> elementObjectPairs,
			Importer importer) throws WTException {
	}
}
