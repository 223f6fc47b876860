package wt.ixb.epm.handlers.forclasses.attr;

import wt.epm.EPMCADReferenceControl;
import wt.epm.EPMDocument;
import wt.epm.structure.EPMMemberLink;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMCADReferenceControlAttr extends AttributeExporterImporterTemplate
{
	private static final String REFERENCE_CONTROL = "referenceControl";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		EPMCADReferenceControl control = (ob instanceof EPMMemberLink) ? ((EPMMemberLink) ob).getReferenceControl() : ((EPMDocument) ob).getReferenceControl();
		if (control == null)
			return;
		IxbElement controlElement = element.addElement(REFERENCE_CONTROL);
		controlElement.addValue("geomRestr", String.valueOf(control.getGeomRestr()));
		controlElement.addValue("geomRestrRecursive", control.isGeomRestrRecursive());
		controlElement.addValue("scope", String.valueOf(control.getScope()));
		controlElement.addValue("violRestriction", String.valueOf(control.getViolRestriction()));
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		IxbElement controlElement = element.getElement(REFERENCE_CONTROL);
		if (controlElement == null)
			return ob;
		try {
			EPMCADReferenceControl control = EPMCADReferenceControl.newEPMCADReferenceControl(Integer.parseInt(controlElement.getValue("geomRestr")),
					Boolean.TRUE.equals(controlElement.getBooleanValue("geomRestrRecursive")), Integer.parseInt(controlElement.getValue("scope")),
					Integer.parseInt(controlElement.getValue("violRestriction")));
			if (ob instanceof EPMMemberLink)
				((EPMMemberLink) ob).setReferenceControl(control);
			else
				((EPMDocument) ob).setReferenceControl(control);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return ob;
	}
}
