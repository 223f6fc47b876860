package wt.ixb.actor;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.util.WTException;

public interface Actor {

	public Object createObject(ClassExporterImporter exporterImporter, IxbElement element, Importer importer) throws WTException;

	public Object storeObject(ClassExporterImporter exporterImporter, Object object, IxbElement element, Importer importer) throws WTException;
}
