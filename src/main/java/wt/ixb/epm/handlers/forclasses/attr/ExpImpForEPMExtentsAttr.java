package wt.ixb.epm.handlers.forclasses.attr;

import java.util.Vector;

import wt.epm.EPMBoxExtents;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMExtentsAttr extends AttributeExporterImporterTemplate
{
	private static final String EXTENTS_VALID = "extentsValid";
	private static final String BOX_EXTENTS = "boxExtents";
	private static final String[] CORNERS = { "ax", "ay", "az", "bx", "by", "bz" };

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		EPMDocument document = (EPMDocument) ob;
		element.addValue(EXTENTS_VALID, document.isExtentsValid());
		EPMBoxExtents extents = document.getBoxExtents();
		if (extents == null)
			return;
		Vector corners = new Vector(extents.getAxyz());
		corners.addAll(extents.getBxyz());
		IxbElement extentsElement = element.addElement(BOX_EXTENTS);
		for (int i = 0; i < CORNERS.length; i++)
			extentsElement.addValue(CORNERS[i], String.valueOf(corners.get(i)));
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		EPMDocument document = (EPMDocument) ob;
		try {
			Boolean valid = element.getBooleanValue(EXTENTS_VALID);
			if (valid != null)
				document.setExtentsValid(valid.booleanValue());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		IxbElement extentsElement = element.getElement(BOX_EXTENTS);
		if (extentsElement != null) {
			double[] corners = new double[CORNERS.length];
			for (int i = 0; i < CORNERS.length; i++)
				corners[i] = Double.parseDouble(extentsElement.getValue(CORNERS[i]));
			EPMBoxExtents extents = EPMBoxExtents.newEPMBoxExtents();
			extents.setCorners(corners[0], corners[1], corners[2], corners[3], corners[4], corners[5]);
			document.setBoxExtents(extents);
		}
		return document;
	}
}
