package wt.ixb.actor;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.util.WTException;

public class PickingExistingObjectActorForWTTypeDefinitions extends ActorTemplateForTypeDefinition {

	@Override
	public Object createObject(ClassExporterImporter exporterImporter, IxbElement element, Importer importer) throws WTException {
		return ((ClassExporterImporterTemplate) exporterImporter).findAmongExistingObjectsInternal(element, importer);
	}

	@Override
	public Object storeObject(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer) throws WTException {
		return object;
	}
}
