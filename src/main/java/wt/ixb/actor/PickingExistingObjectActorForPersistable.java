package wt.ixb.actor;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.util.WTException;

public class PickingExistingObjectActorForPersistable extends ActorTemplateForPersistable {

	@Override
	public Object createObject(ClassExporterImporter exporterImporter, IxbElement element, Importer importer, Object preObject) throws WTException {
		Object existing = preObject;
		if (existing == null) {
			existing = ((ClassExporterImporterTemplate) exporterImporter)._findAmongExistingObjects(element, importer);
		}
		return existing != null ? existing : createObject(exporterImporter, element, importer);
	}
}
