package wt.ixb.epm.handlers.forclasses.attr;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Enumeration;

import wt.epm.attributes.EPMParameterData;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.util.EPMQueryHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAHolderReference;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

public class ExpImpForEPMParameterDataAttr extends AttributeExporterImporterTemplate
{
	private static final String PARAMETER_DATA = "EPMParameterData";
	private static final String DEFINITION = "definitionName";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		if (!PersistenceHelper.isPersistent(ob))
			return;
		QueryResult data = EPMQueryHelper.lookupEPMParameterUnitInfoAndParameterMap(Collections.singleton(ob));
		while (data.hasMoreElements()) {
			EPMParameterData parameter = (EPMParameterData) data.nextElement();
			IxbElement dataElement = element.addElement(PARAMETER_DATA);
			dataElement.addValue(DEFINITION, ((AbstractAttributeDefinition) parameter.getDefinitionReference().getObject()).getName());
			if (parameter instanceof EPMParameterMap) {
				dataElement.addValue("parameterName", ((EPMParameterMap) parameter).getParameterName());
			}
			else {
				EPMParameterUnitInfo unit = (EPMParameterUnitInfo) parameter;
				dataElement.addValue("baseUnitSymbol", unit.getBaseUnitSymbol());
				dataElement.addValue("scaleFactor", unit.getScaleFactor());
				dataElement.addValue("offset", unit.getOffset());
				dataElement.addValue("unitSystem", unit.getUnitSystem());
				dataElement.addValue("notation", unit.getNotation());
			}
		}
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		Enumeration elements = element.getElements(PARAMETER_DATA);
		if (elements == null || !elements.hasMoreElements())
			return ob;
		IBAHolderReference holder = IBAHolderReference.newIBAHolderReference((IBAHolder) ob);
		WTArrayList save = new WTArrayList();
		try {
			while (elements.hasMoreElements()) {
				IxbElement dataElement = (IxbElement) elements.nextElement();
				AttributeDefDefaultView definition = IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(dataElement.getValue(DEFINITION));
				if (definition == null) {
					LogHelper.devLog("ExpImpForEPMParameterDataAttr.importAttribute: no attribute definition " + dataElement.getValue(DEFINITION));
					continue;
				}
				AttributeDefinitionReference definitionReference = AttributeDefinitionReference.newAttributeDefinitionReference(definition);
				if (dataElement.getValue("parameterName") != null)
					save.add(EPMParameterMap.newEPMParameterMap(holder, definitionReference, dataElement.getValue("parameterName")));
				else
					save.add(EPMParameterUnitInfo.newEPMParameterUnitInfo(holder, definitionReference, dataElement.getValue("baseUnitSymbol"),
							Double.parseDouble(dataElement.getValue("scaleFactor")), Double.parseDouble(dataElement.getValue("offset")),
							dataElement.getValue("unitSystem"), dataElement.getValue("notation")));
			}
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
		if (!save.isEmpty())
			PersistenceHelper.manager.save(save);
		return ob;
	}
}
