package com.ptc.core.lwc.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterManager;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

public class ExpImpForBusinessFieldsAttr extends AttributeExporterImporterTemplate
{
	@Override
	public void exportAttribute(Object ob, IxbElement parentElement, Exporter exporter) throws WTException
	{
		getIBAHandler(exporter.attributeExporterImporterManager).storeIbaSdasInXMLFiile(ob, parentElement, exporter);
	}

	@Override
	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		getIBAHandler(importer.attributeExporterImporterManager).compareAttributesAndAddConflicts(ob, element, importer, null, null, true);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		return getIBAHandler(importer.attributeExporterImporterManager).importIbaSda((Persistable) ob, element, importer);
	}

	private static ExpImpForIBAAttr getIBAHandler(AttributeExporterImporterManager manager) throws WTException
	{
		return (ExpImpForIBAAttr) manager.getAttributeExporterImporter(ExpImpForIBAAttr.class);
	}
}
