package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.part.PartType;
import wt.part.Source;
import wt.part.WTPart;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTPartAttr extends AttributeExporterImporterTemplate
{
	private static final String PART_TYPE = "partType";
	private static final String SOURCE = "source";
	private static final String CONTRACT_NUMBER = "contractNumber";
	private static final String JOB_AUTHORIZATION_NUMBER = "jobAuthorizationNumber";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		WTPart part = (WTPart) ob;
		if (part.getPartType() != null)
			element.addValue(PART_TYPE, part.getPartType().toString());
		if (part.getSource() != null)
			element.addValue(SOURCE, part.getSource().toString());
		if (part.getContractNumber() != null)
			element.addValue(CONTRACT_NUMBER, part.getContractNumber());
		if (part.getJobAuthorizationNumber() != null)
			element.addValue(JOB_AUTHORIZATION_NUMBER, part.getJobAuthorizationNumber());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		WTPart part = (WTPart) ob;
		try {
			if (element.getValue(PART_TYPE) != null)
				part.setPartType(PartType.toPartType(element.getValue(PART_TYPE)));
			if (element.getValue(SOURCE) != null)
				part.setSource(Source.toSource(element.getValue(SOURCE)));
			part.setContractNumber(element.getValue(CONTRACT_NUMBER));
			part.setJobAuthorizationNumber(element.getValue(JOB_AUTHORIZATION_NUMBER));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return part;
	}
}
